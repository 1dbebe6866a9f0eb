/*
 * These two hex strings are what RSACrypt.encrypt takes as modulus and exponent, parsed there with
 * radix 16.
 */
package br.com.obnelia.ps.library.api.vo;

import java.io.Serializable;

/**
 * The DF service's RSA public key, modulus and exponent in hex.
 */
public class ModulusExponentVO implements Serializable {

    private String modulus;
    private String exponent;

    public String getModulus() {
        return modulus;
    }

    public String getExponent() {
        return exponent;
    }
}
