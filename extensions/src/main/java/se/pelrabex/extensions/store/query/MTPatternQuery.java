package se.pelrabex.extensions.store.query;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * A query that can be narrowed by a text pattern.
 */
public interface MTPatternQuery {

    MTQuery withPattern(String pattern, MTLanguage language, boolean exactMatch, boolean ignoreCase);

    /**
     * The pattern with its match flags, as the store takes it: every "/" doubled, then "/=" for an
     * exact match, "/i" to ignore case or "/=i" for both. For example, "a/b" with exact match
     * only gives "a//b/=".
     *
     * @return null for a null pattern
     */
    static String addFlags(String pattern, boolean exactMatch, boolean ignoreCase) {
        if (pattern == null) {
            return null;
        }
        String flags = "";
        if (exactMatch && ignoreCase) {
            flags = "/=i";
        } else if (exactMatch) {
            flags = "/=";
        } else if (ignoreCase) {
            flags = "/i";
        }
        return pattern.replace("/", "//") + flags;
    }
}
