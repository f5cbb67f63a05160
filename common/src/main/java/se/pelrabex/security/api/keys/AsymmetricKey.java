/*
 * Holds an RSA private key together with its public key, built either from two given keys or from
 * a fresh 2048-bit pair made by the platform's key generator.
 */
package se.pelrabex.security.api.keys;

import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import se.pelrabex.security.api.JWTException;

/**
 * A private key and its public key (RSA) used to sign tokens.
 */
public record AsymmetricKey(PrivateKey privateKey, PublicKey publicKey) {

    private static final int RSA_BITS = 2048;

    public static AsymmetricKey from(PrivateKey privateKey, PublicKey publicKey) {
        return new AsymmetricKey(privateKey, publicKey);
    }

    /**
     * @return a new 2048 bit RSA key pair
     */
    public static AsymmetricKey create() throws JWTException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // The bit length must be set before generateKeyPair is called; otherwise the
            // provider's default size would be used.
            generator.initialize(RSA_BITS);
            KeyPair pair = generator.generateKeyPair();
            return new AsymmetricKey(pair.getPrivate(), pair.getPublic());
        } catch (NoSuchAlgorithmException ex) {
            // The checked lookup failure becomes a JWTException, the only checked exception that
            // create declares.
            throw new JWTException("RSA keys are not available", ex);
        }
    }
}
