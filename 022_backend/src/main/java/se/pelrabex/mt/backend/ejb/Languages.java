package se.pelrabex.mt.backend.ejb;

public enum Languages {
    EN,
    SV;

    /**
     * Parse string to Languages, case-insensitive.
     * Defaults to EN if input is null.
     *
     * @param lang the language string
     * @return corresponding Languages enum, or EN if null
     * @throws IllegalArgumentException if unsupported (like "de") or empty
     */
    public static Languages fromString(String lang) {
        if (lang == null) {
            // Only null defaults; empty or blank input reaches valueOf and throws.
            return EN; // default
        }

        try {
            // Uppercasing uses the default locale, and the rethrow below drops the original
            // exception as cause.
            return Languages.valueOf(lang.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Unsupported language: " + lang);
        }
    }

    @Override
    public String toString() {
        // Yields "en" or "sv", which valueOf rejects, so parse these back through fromString.
        return name().toLowerCase();
    }
}
