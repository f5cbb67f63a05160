/*
 * Turns an HTTP request into exactly one credential. It tries a bearer token first, then an API
 * key header, and finally falls back to an anonymous credential built from the request path.
 */
package se.pelrabex.mt.backend.web.auth;

import jakarta.security.enterprise.credential.Credential;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

import se.pelrabex.mt.backend.web.auth.credentials.AnonymousCredential;
import se.pelrabex.mt.backend.web.auth.credentials.ApiKeyCredential;
import se.pelrabex.mt.backend.web.auth.credentials.JWTCredential;

public final class CredentialHelper {

  private static final String API_KEY_HEADER = "x-api-key";

  /**
   * Each later source runs only when the earlier Optional is empty, so a request carrying both
   * headers yields a JWT credential. Because of the anonymous fallback, the result is never empty.
   */
  public static Optional<Credential> getCredentials(HttpServletRequest request) {
    return bearerCredentials(request)
        .or(() -> apiKeyCredentials(request))
        .or(() -> anonymousCredentials(request));
  }

  private static Optional<Credential> bearerCredentials(HttpServletRequest request) {
    String authHeader = request.getHeader("Authorization");

    // The prefix match is case-sensitive. A header of just "Bearer " produces an empty token
    // rather than falling through.
    if (authHeader != null && authHeader.startsWith("Bearer ")) {
      return Optional.of(new JWTCredential(authHeader.substring("Bearer ".length())));
    }

    return Optional.empty();
  }

  private static Optional<Credential> apiKeyCredentials(HttpServletRequest request) {
    String authHeader = request.getHeader(API_KEY_HEADER);

    // A present but blank key header is ignored, so the request becomes anonymous.
    if (authHeader != null && !authHeader.isBlank()) {
      return Optional.of(new ApiKeyCredential(authHeader));
    }

    return Optional.empty();
  }

  private static Optional<Credential> anonymousCredentials(HttpServletRequest request) {
    return Optional.of(new AnonymousCredential(request));
  }
}
