package se.pelrabex.mt.backend.dto.configurationtemplate.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * PaperOrientation enum.
 */
public enum PaperOrientation {

  /**
   * Portrait.
   */
  PORTRAIT("Portrait"),

  /**
   * Landscape.
   */
  LANDSCAPE("Landscape");

  private final String value;

  PaperOrientation(String v) {
    this.value = v;
  }

  /**
   * Gets the value (string) of the enum.
   */
  @JsonValue
  public String toValue() {
    // Always written capitalised, e.g. "Landscape", even when read as "landscape".
    return this.value;
  }

  /**
   * API creator.
   * @param v e.g. 'Landscape'
   * @return PaperOrientation
   */
  @JsonCreator
  public static PaperOrientation fromValue(String v) {
    // Case-insensitive with no trimming. A null never matches and ends in the exception.
    for (PaperOrientation c : PaperOrientation.values()) {
      if (c.value.equalsIgnoreCase(v)) {
        return c;
      }
    }
    throw new IllegalArgumentException("Unknown PaperOrientation: " + v);
  }

}
