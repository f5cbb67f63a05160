package se.pelrabex.mt.backend.dto.configurationtemplate.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Defined object types.
 * <p>
 * The value of an element has to be unique, as it is used to look up the type from XML.
 */
public enum ObjectType {

  // the values are the ones used in the XML data,
  // and the string representations are the display names

  /**
   * Adaptation.
   */
  ADAPTATION("adaptation", "Adaptation"),

  /**
   * Activity.
   */
  ACTIVITY("activity", "Activity"),

  /**
   * Application.
   */
  APPLICATION("application", "Application"),

  /**
   * Application collaboration.
   */
  APPLICATION_COLLABORATION("collaboration", "Collaboration"),

  /**
   * Application component.
   */
  APPLICATION_COMPONENT("component", "Component"),

  /**
   * Application Function.
   */
  APPLICATION_FUNCTION("function", "Function"),

  /**
   * Application interaction.
   */
  APPLICATION_INTERACTION("interaction", "Interaction"),

  /**
   * Application interface.
   */
  APPLICATION_INTERFACE("interface", "Interface"),

  /**
   * Application service.
   */
  APPLICATION_SERVICE("service", "Service"),

  /**
   * Archive.
   */
  ARCHIVE("archive", "Archive"),

  /**
   * BPMN group.
   */
  BPMN_GROUP("bpmn_group", "BPMN Group"),

  /**
   * Business object.
   */
  BUSINESS_OBJECT("businessobject", "Business Object"),

  /**
   * Capability.
   */
  CAPABILITY("capability", "Capability"),

  /**
   * Core document.
   */
  CORE_DOCUMENT("core_document", "Core Document"),

  /**
   * Decision/Gateway.
   */
  DECISION("gateway", List.of(AlternativeObjectType.OR, AlternativeObjectType.AND), "Gateway"),

  /**
   * Forum.
   */
  FORUM("forum", "Forum"),

  /**
   * Information Area.
   */
  INFO_AREA("info_area", "Info Area"),

  /**
   * Information Entity.
   */
  INFO_ENTITY("info_entity", "Info Entity"),

  /**
   * Information Frame.
   */
  INFO_FRAME("info_frame", "Info Frame"),

  /**
   * Information Group.
   */
  INFO_GROUP("info_group", "Info Group"),

  /**
   * Indicator.
   */
  INDICATOR("indicator", List.of(AlternativeObjectType.GAUGE), "Indicator"),

  /**
   * Individual.
   */
  INDIVIDUAL("individual", List.of(
      AlternativeObjectType.UNISEX,
      AlternativeObjectType.WOMAN,
      AlternativeObjectType.MAN
  ), "Individual"),

  /**
   * Interested Party.
   */
  INTERESTED_PARTY("interestedparty", "Interested Party"),

  /**
   * Join.
   */
  JOIN("join", "Join"),

  /**
   * Location.
   */
  LOCATION("location", "Location"),

  /**
   * Message.
   */
  MESSAGE("message", "Message"),

  /**
   * Note.
   */
  NOTE("note", "Note"),

  /**
   * Organisation.
   */
  ORGANISATION("organization", "Organization"),

  /**
   * Possibility.
   */
  POSSIBILITY("possibility", "Possibility"),

  /**
   * Position.
   */
  POSITION("position", List.of(
      AlternativeObjectType.FIGURE_TORSO,
      AlternativeObjectType.FIGURE_FULL
  ), "Position"),

  /**
   * Position torso.
   */
  POSITION_TORSO("positiontorso", "Position Torso"),

  /**
   * Problem.
   */
  PROBLEM("problem", "Problem"),

  /**
   * Process.
   */
  PROCESS("process", "Process"),

  /**
   * Project.
   */
  PROJECT("project", "Project"),

  /**
   * Requirement.
   */
  REQUIREMENT("requirement", "Requirement"),

  /**
   * Risk.
   */
  RISK("risk", "Risk"),

  /**
   * Role.
   */
  ROLE("role", "Role"),

  /**
   * Strength.
   */
  STRENGTH("strength", "Strength"),

  /**
   * Target.
   */
  TARGET("target", "Target"),

  /**
   * Text.
   */
  TEXT("text", "Text"),

  /**
   * Time.
   */
  TIME("time", "Time"),

  /**
   * Tool.
   */
  TOOL("tool", "Tool"),

  /**
   * Weakness.
   */
  WEAKNESS("weakness", "Weakness"),

  /**
   * Web Component.
   */
  WEB_COMPONENT("webcomponent", "Web Component");

  /**
   * The XML token. LOOKUP keys on it in lower case, so no two constants may share a value ignoring
   * case. A clash makes Collectors.toMap throw while the class loads.
   */
  private final String value;
  /**
   * Empty for most constants. Only DECISION, INDICATOR, INDIVIDUAL and POSITION list alternatives.
   */
  private final List<AlternativeObjectType> alternativeObjectTypes;
  private final String stringRepresentation;

  /**
   * Chains through the two-argument list constructor, so the display name ends up empty.
   */
  ObjectType(String v) {
    this(v, List.of());
  }

  ObjectType(String v, String sr) {
    this(v, List.of(), sr);
  }

  /**
   * Entries built through this constructor get an empty display name.
   */
  ObjectType(String v, List<AlternativeObjectType> aot) {
    this(v, aot, "");
  }

  ObjectType(String v, List<AlternativeObjectType> aot, String sr) {
    this.value = v;
    this.alternativeObjectTypes = aot;
    this.stringRepresentation = sr;
  }

  /**
   * Value representation.
   * @return the value, e.g. 'businessobject'
   */
  public String toValue() {
    return this.value;
  }

  /**
   * String representation.
   * @return the String representation.
   */
  public String toStringRepresentation() {
    return this.stringRepresentation;
  }

  /**
   * API representation.
   * @return the value for the API
   */
  @JsonValue
  public String toApiValue() {
    // JSON carries the constant name, e.g. BUSINESS_OBJECT, not the XML token. fromValue reads it
    // back.
    return this.name();
  }

  /**
   * XML representation.
   * @return the value for XML
   */
  public String toXmlValue() {
    return this.value;
  }

  /**
   * Get the alternative object types for this object type.
   * @return List of alternative object types for this object type
   */
  public List<AlternativeObjectType> getAlternativeObjectTypes() {
    return this.alternativeObjectTypes;
  }

  /**
   * Does this object type has the alternative object type.
   * @return whether the object type has the alternative object type
   */
  public boolean hasAlternativeObjectType(AlternativeObjectType alternativeObjectType) {
    // Compares by identity. Every list here comes from List.of, which holds no nulls, so a null
    // argument gives false.
    return this.alternativeObjectTypes.stream().anyMatch(t -> t == alternativeObjectType);
  }

  /**
   * Declared after the constants, so values() is already filled when this runs. Keys are
   * lower-cased so that fromXmlValue matches without regard to case.
   */
  private static final Map<String, ObjectType> LOOKUP = Arrays.stream(values())
      .collect(Collectors.toMap(e -> e.value.toLowerCase(Locale.ROOT), e -> e));

  /**
   * API creator.
   * @param v The API value, e.g. 'BUSINESS_OBJECT'
   * @return the corresponding ObjectType
   */
  @JsonCreator
  public static ObjectType fromValue(String v) {
    // Rejected here because trim() would otherwise throw a NullPointerException.
    if (v == null) {
      throw new IllegalArgumentException("ObjectType value must not be null");
    }
    String t = v.trim();

    try {
      // Matches constant names only, after trimming and upper-casing. " business_object " gives
      // BUSINESS_OBJECT, but the XML token "businessobject" is rejected.
      return ObjectType.valueOf(t.toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException ignored) {
      // The message shows the untrimmed input, and the original exception is not kept as the
      // cause.
      throw new IllegalArgumentException("Unknown ObjectType: " + v);
    }
  }

  /**
   * XML creator.
   * @param v The XML value, e.g. 'businessobject'
   * @return the corresponding ObjectType
   */
  public static ObjectType fromXmlValue(String v) {
    if (v == null) {
      throw new IllegalArgumentException("ObjectType value must not be null");
    }
    String t = v.trim();

    // Try to find a value by XML value
    ObjectType byValue = LOOKUP.get(t.toLowerCase(Locale.ROOT));
    // An XML token wins over a constant name that lower-cases to the same text. "gateway" gives
    // DECISION through the token, and "decision" gives DECISION through the name below.
    if (byValue != null) {
      return byValue;
    }

    // Then try to find by name, e.g. 'BUSINESS_OBJECT'
    try {
      // The fallback also accepts API names here, so XML may use either form.
      return ObjectType.valueOf(t.toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException ignored) {
      throw new IllegalArgumentException("Unknown ObjectType: " + v);
    }
  }
}
