/*
 * Credential for requests without a token or key, keeping only the request path.
 */
package se.pelrabex.mt.backend.web.auth.credentials;

import jakarta.security.enterprise.credential.AbstractClearableCredential;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

public class AnonymousCredential extends AbstractClearableCredential {

  private String endpoint;

  public AnonymousCredential(HttpServletRequest request) {
    // A null path becomes an empty string, and one leading version segment is removed, so
    // "/v12/models" becomes "/models".
    endpoint = Optional.ofNullable(request.getPathInfo()).orElse("").replaceFirst("^/v\\d+", "");
  }

  public String getEndpoint() {
    return endpoint;
  }

  @Override
  protected void clearCredential() {
    endpoint = null;
  }
}
