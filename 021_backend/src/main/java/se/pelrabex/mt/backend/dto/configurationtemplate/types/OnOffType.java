/*
 * Maps the strings 'on' and 'off', in any letter case, to two constants that each carry a boolean,
 * and writes them back as lowercase 'on' or 'off'.
 */
package se.pelrabex.mt.backend.dto.configurationtemplate.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Enum type for on/off.
 */
public enum OnOffType {

  /**
   * On.
   */
  ON(true),

  /**
   * Off.
   */
  OFF(false);

  private final boolean asBoolean;

  OnOffType(boolean b) {
    this.asBoolean = b;
  }

  public boolean asBoolean() {
    return this.asBoolean;
  }

  @JsonCreator
  public static OnOffType fromValue(String value) {
    if ("on".equalsIgnoreCase(value)) {
      return ON;
    } else if ("off".equalsIgnoreCase(value)) {
      return OFF;
    }
    // Any other text, including null, ends here with IllegalArgumentException, because
    // equalsIgnoreCase returns false for null.
    throw new IllegalArgumentException("Unexpected value: " + value);
  }

  @JsonValue
  public String toValue() {
    return this == ON ? "on" : "off";
  }
}
