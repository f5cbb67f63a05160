/*
 * Extracts a JWT credential from an HTTP request, looking first for an "access-token" cookie and
 * falling back to an "Authorization: Bearer" header; an empty Optional means neither was present.
 */
package se.pelrabex.mt.web.auth;

import jakarta.security.enterprise.credential.Credential;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

import se.pelrabex.mt.web.auth.credentials.JWTCredential;

public final class CredentialHelper {
    private static final Logger LOG = Logger.getLogger(CredentialHelper.class.getName());
  
    public static Optional<Credential> getCredentials(HttpServletRequest request) {
        // the access-token cookie takes precedence over the bearer header
        return cookieCredentials(request)
                .or(() -> bearerCredentials(request));
    }
    
    private static Optional<Credential> bearerCredentials(HttpServletRequest request) {
        String authHeader = request.getHeader("Authorization");
        // The prefix match is case-sensitive and needs the single space; "Bearer abc.def" yields
        // the token "abc.def".
        if (authHeader != null && authHeader.startsWith("Bearer ")) {
            return Optional.of(new JWTCredential(authHeader.substring("Bearer ".length())));
        }
        return Optional.empty();
    }
    
    private static Optional<Credential> cookieCredentials(HttpServletRequest request) {
        Map<String,Cookie> cookieMap = getCookies(request, "access-token");
        if (cookieMap.get("access-token") != null) {
            return Optional.of(new JWTCredential(cookieMap.get("access-token").getValue()));            
        }
        return Optional.empty();
    }
        
    /**
     * Collects the cookies whose names appear in names, keyed by name. When several cookies share
     * a name the last one in the request wins, and a request without cookies gives an empty map.
     */
    private static Map<String,Cookie> getCookies(HttpServletRequest request, String ... names) {
        Map<String, Cookie> result = new HashMap<>();

        Cookie[] cookies = request.getCookies();
        if (cookies == null || names == null) return result;
        
        for (Cookie c : cookies) {
            for (String name : names) {
                if (name.equals(c.getName())) {
                    result.put(name, c);
                }
            }
        }
        return result;
    }    
}
