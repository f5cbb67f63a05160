package se.pelrabex.security.api;

/**
 * A password or key in plain text, with the hash version to use when it is hashed.
 */
public record UnhashedPassword(String password, int hashVersion) {

    @Override
    public String toString() {
        // The plain text is never printed.
        return "UnhashedPassword[hashVersion=" + hashVersion + "]";
    }
}
