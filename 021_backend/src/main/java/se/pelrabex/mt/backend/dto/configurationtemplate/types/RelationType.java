package se.pelrabex.mt.backend.dto.configurationtemplate.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * RelationType enum.
 */
public enum RelationType {

  /**
   * Flow.
   */
  FLOW("flow"),

  /**
   * Is Followed By.
   */
  IS_FOLLOWED_BY("isfollowedby"),

  /**
   * Consists Of.
   */
  CONSISTS_OF("consistsof"),

  /**
   * Is A Part Of.
   */
  IS_A_PART_OF("isapartof"),

  /**
   * Is A Kind Of.
   */
  IS_A_KIND_OF("isakindof"),

  /**
   * Is Specialised In.
   */
  IS_SPECIALISED_IN("isspecializedin"),

  /**
   * Interrelates With.
   */
  INTERRELATES_WITH("interrelateswith"),

  /**
   * Corresponds With.
   */
  CORRESPONDS_WITH("correspondswith"),

  /**
   * Verification Flow.
   */
  VERIFICATION_FLOW("verificationflow"),

  /**
   * Secondary Flow.
   */
  SECONDARY_FLOW("secondaryflow"),

  /**
   * Defines.
   */
  DEFINES("defines"),

  /**
   * Adresses.
   */
  ADRESSES("adresses"),

  /**
   * Handles.
   */
  HANDLES("handles"),

  /**
   * Is Used By.
   */
  IS_USED_BY("isusedby"),

  /**
   * Controls.
   */
  CONTROLS("controls"),

  /**
   * Performs.
   */
  PERFORMS("performs"),

  /**
   * Is Situated At.
   */
  IS_SITUATED_AT("issituatedat"),

  /**
   * Can Play.
   */
  CAN_PLAY("canplay"),

  /**
   * Belongs To.
   */
  BELONGS_TO("belongsto"),

  /**
   * Is Empowered.
   */
  IS_EMPOWERED("isempowered"),

  /**
   * Supports.
   */
  SUPPORTS("supports"),

  /**
   * Requires.
   */
  REQUIRES("requires"),

  /**
   * RACI Responsible.
   */
  RACI_RESPONSIBLE("raciresponsible"),

  /**
   * RACI Accountable.
   */
  RACI_ACCOUNTABLE("raciaccountable"),

  /**
   * RACI Consultant.
   */
  RACI_CONSULTANT("raciconsulted"),

  /**
   * RACI Informed.
   */
  RACI_INFORMED("raciinformed"),

  /**
   * Trigger.
   */
  TRIGGER("trigger"),

  /**
   * Realize.
   */
  REALIZE("realize");


  /**
   * Reading and writing use this token, not the constant name. For example, RACI_CONSULTANT is
   * "raciconsulted" and IS_SPECIALISED_IN is "isspecializedin".
   */
  private final String value;

  RelationType(String v) {
    this.value = v;
  }

  /**
   * Gets the value (string) of the enum.
   */
  @JsonValue
  public String toValue() {
    // Used for both JSON and XML, unlike ObjectType, whose JSON form is the constant name.
    return this.value;
  }

  /**
   * API creator.
   * @param v e.g. 'supports'
   * @return RelationType
   */
  @JsonCreator
  public static RelationType fromValue(String v) {
    // A case-insensitive scan of the tokens with no trimming. "FLOW" matches, but "IS_FOLLOWED_BY"
    // does not, because tokens have no underscores. A null throws.
    for (RelationType c: RelationType.values()) {
      if (c.value.equalsIgnoreCase(v)) {
        return c;
      }
    }
    throw new IllegalArgumentException("Unknown RelationType: " + v);
  }

}
