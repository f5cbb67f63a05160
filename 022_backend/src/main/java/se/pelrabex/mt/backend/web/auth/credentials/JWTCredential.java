/*
 * Keeps a bearer token as a clearable Password; getToken builds a new String from its characters
 * on each call.
 */
package se.pelrabex.mt.backend.web.auth.credentials;

import jakarta.security.enterprise.credential.AbstractClearableCredential;
import jakarta.security.enterprise.credential.Password;

public class JWTCredential extends AbstractClearableCredential {

  private final Password token;

  public JWTCredential(String token) {
    this.token = new Password(token);
  }

  public String getToken() {
    return String.valueOf(token.getValue());
  }

  @Override
  protected void clearCredential() {
    // Clearing wipes the stored characters, so the original token is gone afterwards.
    this.token.clear();
  }
}
