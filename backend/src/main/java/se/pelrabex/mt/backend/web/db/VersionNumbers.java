package se.pelrabex.mt.backend.web.db;

/**
 * Reads dot-separated version numbers.
 */
final class VersionNumbers {

    private VersionNumbers() {
    }

    /**
     * The first count numbers of the version; missing ones are 0 and extra ones are ignored.
     * Anything after a number's digits, as in "3-SNAPSHOT", is ignored.
     *
     * @throws IllegalArgumentException for null, blank or non-numeric text
     */
    static int[] parse(String version, int count) {
        if (version == null || version.isBlank()) {
            throw new IllegalArgumentException("Missing version");
        }
        String[] texts = version.trim().split("\\.");
        int[] numbers = new int[count];
        for (int i = 0; i < count && i < texts.length; i++) {
            String digits = texts[i].replaceFirst("^(\\d+).*$", "$1");
            try {
                numbers[i] = Integer.parseInt(digits);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid version: " + version, e);
            }
        }
        return numbers;
    }
}
