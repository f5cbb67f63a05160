/*
 * Wraps a token string as a clearable Jakarta Security credential, kept in a Password whose
 * characters clearCredential wipes.
 */
package se.pelrabex.mt.web.auth.credentials;

import jakarta.security.enterprise.credential.AbstractClearableCredential;
import jakarta.security.enterprise.credential.Password;

public class JWTCredential extends AbstractClearableCredential {
    private final Password token;

    public JWTCredential(String token) {
        this.token = new Password(token);
    }

    public String getToken() {
        // Each call builds a new String from the stored characters.
        return String.valueOf(token.getValue());
    }

    @Override
    protected void clearCredential() {
        this.token.clear();
    }
}
