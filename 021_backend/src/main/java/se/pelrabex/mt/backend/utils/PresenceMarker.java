/*
 * Serializes every instance as the JSON literal true through its @JsonValue method.
 */
package se.pelrabex.mt.backend.utils;

import com.fasterxml.jackson.annotation.JsonValue;

public class PresenceMarker {
  @JsonValue
  public boolean asBoolean() {
    return true;
  }
}
