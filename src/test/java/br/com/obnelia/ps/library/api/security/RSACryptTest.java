/*
 * Checks RSACrypt.encrypt against a fresh 1024-bit key: the modulus and exponent go in as hex
 * strings, and the hex it returns must decrypt to the same card number with the private key under
 * RSA/ECB/PKCS1Padding.
 */
package br.com.obnelia.ps.library.api.security;

import static org.junit.Assert.assertEquals;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.HexFormat;

import javax.crypto.Cipher;

import org.junit.Test;

public class RSACryptTest {

    @Test
    public void whatItReturnsDecryptsToTheCardNumber() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        RSAPublicKey key = (RSAPublicKey) keys.getPublic();
        String hex = new RSACrypt().encrypt("4111111111111111", key.getModulus().toString(16), key.getPublicExponent().toString(16));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        assertEquals("4111111111111111", new String(cipher.doFinal(HexFormat.of().parseHex(hex))));
    }
}
