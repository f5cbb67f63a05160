/*
 * Reads the user attributes that the authentication code stores in the HTTP session into an
 * immutable record. Missing or wrongly typed values fall back to null, false or an empty group set
 * instead of failing.
 */
package se.pelrabex.mt.backend.web.auth;

import static se.pelrabex.mt.backend.web.auth.Constants.SESSION_USER_ACCEPT_DRAFTS;
import static se.pelrabex.mt.backend.web.auth.Constants.SESSION_USER_CONTENT_ADMIN;
import static se.pelrabex.mt.backend.web.auth.Constants.SESSION_USER_EMAIL;
import static se.pelrabex.mt.backend.web.auth.Constants.SESSION_USER_FIRST_NAME;
import static se.pelrabex.mt.backend.web.auth.Constants.SESSION_USER_GROUPS;
import static se.pelrabex.mt.backend.web.auth.Constants.SESSION_USER_LAST_NAME;
import static se.pelrabex.mt.backend.web.auth.Constants.SESSION_USER_MANAGE_REPOS;

import jakarta.servlet.http.HttpSession;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public record AuthenticatedUserSession(String email, String firstName, String lastName,
                                       boolean contentAdmin, boolean manageRepositories,
                                       boolean acceptDrafts, Set<String> groups) {

    public static AuthenticatedUserSession from(HttpSession session) {
        // A null session gives a null record, so callers must check for null before calling
        // hasProvisioningState.
        if (session == null) {
            return null;
        }
        return new AuthenticatedUserSession(
                stringAttribute(session, SESSION_USER_EMAIL),
                stringAttribute(session, SESSION_USER_FIRST_NAME),
                stringAttribute(session, SESSION_USER_LAST_NAME),
                booleanAttribute(session, SESSION_USER_CONTENT_ADMIN),
                booleanAttribute(session, SESSION_USER_MANAGE_REPOS),
                booleanAttribute(session, SESSION_USER_ACCEPT_DRAFTS),
                groupsAttribute(session)
        );
    }

    /**
     * True when any attribute carries information: a non-null name or email, any flag set, or at
     * least one group.
     */
    public boolean hasProvisioningState() {
        return firstName != null || lastName != null || email != null
                || manageRepositories || acceptDrafts || contentAdmin
                || !groups.isEmpty();
    }

    private static String stringAttribute(HttpSession session, String name) {
        Object value = session.getAttribute(name);
        return value instanceof String string ? string : null;
    }

    private static boolean booleanAttribute(HttpSession session, String name) {
        Object value = session.getAttribute(name);
        // Only a stored Boolean TRUE counts; a String "true" or any other type gives false.
        return Boolean.TRUE.equals(value);
    }

    private static Set<String> groupsAttribute(HttpSession session) {
        String groups = stringAttribute(session, SESSION_USER_GROUPS);
        if (groups == null || groups.isBlank()) {
            return Set.of();
        }
        // Splits on commas, trims each part and drops blank ones, so " a, ,b " becomes {a, b};
        // repeated names collapse because the result is a set.
        return Stream.of(groups.split(","))
                .map(String::trim)
                .filter(group -> !group.isBlank())
                .collect(Collectors.toUnmodifiableSet());
    }
}
