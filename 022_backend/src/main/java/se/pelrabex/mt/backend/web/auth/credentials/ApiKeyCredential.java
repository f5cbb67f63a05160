/*
 * Keeps an API key as a clearable Password; getApiKey builds a new String from its characters on
 * each call.
 */
package se.pelrabex.mt.backend.web.auth.credentials;

import jakarta.security.enterprise.credential.AbstractClearableCredential;
import jakarta.security.enterprise.credential.Password;

public class ApiKeyCredential extends AbstractClearableCredential {

  private final Password apiKey;

  public ApiKeyCredential(String apiKey) {
    this.apiKey = new Password(apiKey);
  }

  public String getApiKey() {
    return String.valueOf(apiKey.getValue());
  }

  @Override
  protected void clearCredential() {
    // Clearing wipes the stored characters, so the original key is gone afterwards.
    this.apiKey.clear();
  }
}
