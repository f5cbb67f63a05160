/*
 * Holds the role name constants; all() returns the five names as an immutable set.
 */
package se.pelrabex.mt.backend.web.auth;

import java.util.Set;

public interface Roles {
  public static final String ADMIN = "admin";
  public static final String APPLICATION = "application";
  public static final String USER = "user";
  public static final String CONFIG = "config";
  public static final String ANONYMOUS = "anonymous";

  public static Set<String> all() {
    return Set.of(ADMIN, APPLICATION, USER, CONFIG, ANONYMOUS);
  }
}
