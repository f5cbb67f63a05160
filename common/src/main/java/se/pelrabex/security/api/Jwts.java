/*
 * Builds a compact RS256 JSON web token by hand. signRSA writes a fixed header and a payload whose
 * members come from JwtClaims through the append helpers. It Base64url-encodes both without
 * padding, joins them with '.', and signs that text with SHA256withRSA. The signature, encoded the
 * same way, follows after another '.'. Null claims are left out of the payload.
 */
package se.pelrabex.security.api;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.util.Base64;

import se.pelrabex.security.api.keys.AsymmetricKey;

/**
 * Creates signed JSON web tokens (compact JWS).
 */
public final class Jwts {

    private static final Base64.Encoder URL = Base64.getUrlEncoder().withoutPadding();

    private Jwts() {
    }

    /**
     * Signs the claims with the private key, RS256 (RSA with SHA-256).
     *
     * @return the token, "header.payload.signature"
     */
    public static String signRSA(JwtClaims claims, AsymmetricKey key) throws JWTException {
        String header = "{\"alg\":\"RS256\",\"typ\":\"JWT\"}";
        // With issuer "a" and issued-at second 10, the payload becomes {"iss":"a","iat":10}.
        StringBuilder payload = new StringBuilder("{");
        append(payload, "iss", claims.getIssuer());
        append(payload, "sub", claims.getSubject());
        if (claims.getIssuedAt() != null) {
            // Whole seconds since the epoch; fractions of a second are dropped.
            appendNumber(payload, "iat", claims.getIssuedAt().getEpochSecond());
        }
        if (claims.getExpiresAt() != null) {
            appendNumber(payload, "exp", claims.getExpiresAt().getEpochSecond());
        }
        payload.append('}');
        String signingInput = URL.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "."
                + URL.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key.privateKey());
            // The signing input holds only Base64url text and dots, so US-ASCII encodes it
            // exactly.
            signature.update(signingInput.getBytes(StandardCharsets.US_ASCII));
            return signingInput + "." + URL.encodeToString(signature.sign());
        } catch (GeneralSecurityException ex) {
            // Any provider, key or signing failure, such as a key that is not RSA, surfaces as the
            // checked JWTException.
            throw new JWTException("Failed to sign token", ex);
        }
    }

    private static void append(StringBuilder json, String name, String value) {
        if (value == null) {
            return;
        }
        separate(json);
        json.append('"').append(name).append("\":\"");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':
                    json.append("\\\"");
                    break;
                case '\\':
                    json.append("\\\\");
                    break;
                default:
                    if (c < 0x20) {
                        json.append(String.format("\\u%04x", (int) c));
                    } else {
                        json.append(c);
                    }
            }
        }
        json.append('"');
    }

    private static void appendNumber(StringBuilder json, String name, long value) {
        separate(json);
        json.append('"').append(name).append("\":").append(value);
    }

    private static void separate(StringBuilder json) {
        // The payload starts as "{", so a comma goes before every member except the first.
        if (json.length() > 1) {
            json.append(',');
        }
    }
}
