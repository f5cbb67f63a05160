/*
 * Enumerates the element and attribute names of the repository profile XML, each constant holding
 * its name as a string code. Handlers compare parsed qualified names against getCode() and
 * register themselves under it. toString returns the same code, so a constant placed in a string
 * yields the bare XML name. Some constants take their value from XmlConstants so both sources
 * agree.
 */
package se.pelrabex.config.repository.xml;

import se.pelrabex.config.Setting;

public enum RepositorySetting implements Setting {

    LABEL_DEFAULT_FONT("defaultfont"),
    /**
     * Constants built from XmlConstants take that interface's value, so changing the string there
     * also changes the name matched through this constant.
     */
    REPOSITORY_PROFILE(XmlConstants.REPOSITORY_PROFILE),
    MODEL_TYPES("modeltypes"),
    MODEL_TYPE("modeltype"),
    OBJECT_TYPES("objecttypes"),
    OBJECT_TYPE("objecttype"),
    RELATION_TYPES("relationtypes"),
    RELATION_TYPE("relationtype"),
    RELATION_DIRECTION("relationdirection"),
    ALLOWED_TAG(XmlConstants.ALLOWED_TAG),
    REPOSITORY_PROFILE_NAME_ATTR(XmlConstants.REPOSITORY_PROFILE_NAME_ATTR),
    REPOSITORY_PROFILE_UUID_ATTR("uuid"),
    REPOSITORY_PROFILE_VERSION_ATTR("version"),
    MODEL_RULES(XmlConstants.MODEL_RULES),
    MODEL_RULE(XmlConstants.MODEL_RULE),
    MODEL_RULE_TYPE_ATTR(XmlConstants.MODEL_RULE_TYPE_ATTR),
    RELATION_RECOMMENDATIONS("relationrecommendations"),
    FORCED_ATTR(XmlConstants.FORCED_ATTR),
    FROM(XmlConstants.FROM),
    TO(XmlConstants.TO),
    NO_RELATION("norelation"),
    /**
     * Codes are not unique: OBJECT_TYPE and OBJECT_TYPE_ATTR are both "objecttype", and NAME,
     * EXPORT_DATA_NAME and REPOSITORY_PROFILE_NAME_ATTR are all "name". A code therefore cannot be
     * mapped back to a single constant, and two handlers registered with equal codes in one
     * ContainerContentHandler replace each other.
     */
    OBJECT_TYPE_ATTR("objecttype"),
    RELATION("relation"),
    TYPE_ATTR("type"),
    FONT_EDITING("fontediting"),
    LABELS("labels"),
    DESCRIPTIONS("descriptions"),
    DOCUMENTS("documents"),
    COLOR_PROFILE("colorprofiles"),
    CHANGEABLE("changeable"),
    CREATEABLE("createable"),
    SYMBOL_SIZES("symbolsizes"),
    FRAME_SIZES("framesizes"),
    DEFAULT_ALT_SYMBOLS("defaultaltsymbols"),
    DISABLED_ALT_SYMBOLS("disabledaltsymbols"),
    ALT_SYMBOL_ELEM("altsymbol"),
    ALT_SYMBOL_ATTR("altsymbol"),
    GRID_SIZE("gridsize"),
    EXPORT_DATA("exportdata"),
    EXPORT_DATA_NAME("name"),
    EXPORT_DATA_CREATE_LANGUAGES("createlanguages"),
    PAPERLAYOUTS("paperlayouts"),
    PAPERLAYOUT("paperlayout"),
    PAPERSIZE("papersize"),
    MARGIN("margin"),
    PREDEFINED_PAPERSIZE("predefined"),
    CUSTOM_PAPERSIZE("custom"),
    ID("id"),
    NAME("name"),
    ORIENTATION("orientation"),
    UNIT("unit"),
    WIDTH("width"),
    HEIGHT("height"),
    TOP("top"),
    BOTTOM("bottom"),
    LEFT("left"), 
    RIGHT("right"),
    SIZE_CAN_CHANGE(XmlConstants.SIZE_CAN_CHANGE),
    SYMBOL_ELEM(XmlConstants.SYMBOL_ELEM),
    FRAME_ELEM("frame"),
    /**
     * TRUE and FALSE hold attribute values rather than element or attribute names.
     */
    TRUE("true"),
    FALSE("false"),
    EDITABLE("editable"),
    DEFAULT("default"),
    INCLUSIVE_ATTR("inclusive"),
    REFERENCE_ID("alternativeid"),
    QUICKDRAW("quickdraw"),
    FORCE_REF_ID_ON_MODELS("forcealtidonmodels"),
    FORCE_REF_ID_ON_SYMBOLS("forcealtidonsymbols"),
    PERMISSIONS("permissions"),
    LANGUAGE("language"),
    REVISIONS("revisions"),
    EDIT_LOCKED_REVISIONS("editlockedrevisions"),
    CENTER_CENTER_EDGES("centerrelations"),
    DOCUMENT_RESPONSIBLE("documentresponsible"),
    DEFAULT_FONT_SIZE("size"),
    FORCEGRID("forcegrid"),
    LAYERS("layers"),
    LISTS("lists"),
    BREAKDOWN_SYMBOLS("breakdownsymbols"),
    COPY_BREAKDOWN_ATTRIBUTES("copybreakdownattributes"),
    SWIMLANES("swimlanes"),
    SWIMLANE("swimlane"),
    SWIMLANE_RELATION("swimlanerelation"),
    QUICKDRAW_DISTANCE("distance-to-new-symbol"),
    PATTERN("pattern");
    
    /**
     * The name given by the constructor; it is the only state of a constant and is never
     * reassigned.
     */
    private String code;

    private RepositorySetting(String code) {
        this.code = code;
    }
    
    @Override
    public String getCode() {
        return code;
    }

    /**
     * Returns the code rather than the constant name, so for example SYMBOL_SIZES prints as
     * "symbolsizes".
     */
    @Override
    public String toString() {
        return code;
    }

}
