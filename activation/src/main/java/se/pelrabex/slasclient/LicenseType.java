package se.pelrabex.slasclient;

/**
 * Kind of licence a key is for. The type is the last group of the key.
 */
public enum LicenseType {
    FULL("00"),
    DEMO("01");

    private final String code;

    LicenseType(String code) {
        this.code = code;
    }

    /**
     * @return the type whose code is given, or null when no type has it
     */
    static LicenseType fromCode(String code) {
        for (LicenseType type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
