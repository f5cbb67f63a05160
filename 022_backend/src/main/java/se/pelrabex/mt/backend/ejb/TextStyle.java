package se.pelrabex.mt.backend.ejb;

public enum TextStyle {
    PLAIN,
    BOLD,
    ITALIC,
    BOLD_ITALIC;

    /**
     * Gets the defined text style from the supplied integer.<br/>
     * 0=PLAIN, 1=BOLD, 2=ITALIC, 3=BOLD_ITALIC
     *
     * @param textStyleInteger input integer, allowed value is [0, 1, 2, 3]
     * @return a valid text style.
     */
    public static String textStyleFrom(int textStyleInteger) {
        // Returns the constant name, not the enum; values outside 0..3 throw
        // IllegalStateException.
        return switch (textStyleInteger) {
            case 0 -> TextStyle.PLAIN.name();
            case 1 -> TextStyle.BOLD.name();
            case 2 -> TextStyle.ITALIC.name();
            case 3 -> TextStyle.BOLD_ITALIC.name();
            default -> throw new IllegalStateException("Unexpected Label text style: " + textStyleInteger);
        };
    }

    public int toInt() {
        // Inverse of textStyleFrom. The numbers equal declaration order but are spelled out, so
        // they survive reordering.
        return switch (this) {
            case PLAIN -> 0;
            case BOLD -> 1;
            case ITALIC -> 2;
            case BOLD_ITALIC -> 3;
        };

    }
}
