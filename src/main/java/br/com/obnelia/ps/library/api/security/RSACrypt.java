/*
 * Builds an RSA public key from a hex modulus and exponent, and encrypts the text's bytes with
 * PKCS#1 v1.5 padding. It returns the cipher bytes as lower-case hex, two digits per byte.
 */
package br.com.obnelia.ps.library.api.security;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts the card number with the gateway's RSA public key.
 */
public class RSACrypt {

    /**
     * @param text the plain text
     * @param modulus the public key's modulus, in hex
     * @param exponent the public key's exponent, in hex
     * @return the cipher text, in hex
     */
    public String encrypt(String text, String modulus, String exponent) throws GeneralSecurityException {
        // A modulus or exponent that is not valid hex throws an unchecked NumberFormatException
        // here.
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(modulus, 16), new BigInteger(exponent, 16)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        StringBuilder hex = new StringBuilder();
        // getBytes uses the platform default charset. With PKCS#1 padding the input may be at most
        // the key size in bytes minus 11, such as 245 bytes for a 2048-bit key; longer input
        // throws.
        for (byte b : cipher.doFinal(text.getBytes())) {
            // %02x keeps leading zeros, so byte 0x05 becomes 05 and the hex is always twice the
            // cipher's byte length.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
