/*
 * Holds the string names of repository profile XML elements and attributes as interface constants,
 * which are implicitly public, static and final. RepositorySetting builds several of its constants
 * from these values.
 */
package se.pelrabex.config.repository.xml;

public interface XmlConstants {

    /**
     * Name of the profile's root element.
     */
    static final String REPOSITORY_PROFILE = "repository-profile";
    
    // elements
    static final String ALLOWED_MODELS = "allowedmodels";
    static final String ALLOWED_OBJECTS = "allowedobjects";
    static final String ALLOWED_RELATIONS = "allowedrelations";
    static final String ALLOWED_TAG = "allow";
    // attributes
    static final String REPOSITORY_PROFILE_NAME_ATTR = "name";
    // elements
    static final String MODEL_RULES = "modelrules";
    static final String MODEL_RULE = "model";
    // attributes
    static final String MODEL_RULE_TYPE_ATTR = "type";
    // elements
    static final String RECOMMENDATIONS = "recommendations";
    // children elements
    static final String RELATION_RECOMMENDATIONS = "relationrecommendations";
    // attributes
    static final String FORCED_ATTR = "forced";
    // tags
    static final String FROM = "from";
    static final String TO = "to";
    // attributes
    static final String SYMBOL_ATTR = "symbol";
    /**
     * SYMBOL_ATTR and SYMBOL_ELEM share "symbol", and TYPE_ATTR matches MODEL_RULE_TYPE_ATTR, so
     * an element and an attribute can carry the same name.
     */
    static final String DEFAULT = "default";
    static final String EDGE = "edge";
    static final String TYPE_ATTR = "type";

    // elements
    static final String FONT_EDITING = "fontediting";
    static final String LABELS = "labels";
    static final String DESCRIPTIONS = "descriptions";
    static final String DOCUMENTS = "documents";
    static final String COLOR_PROFILE = "colorprofiles";
    static final String EDITABLE = "editable";
    static final String CHANGEABLE = "changeable";
    static final String CREATEABLE = "createable";

    // elements
    static final String SYMBOL_SIZES = "symbolsizes";

    // child/attributes
    static final String WIDTH = "width";
    static final String HEIGHT = "height";

    /**
     * Name of the child element of a symbol entry whose text sets whether that size may be
     * changed, as read by SymbolSizesHandler.
     */
    static final String SIZE_CAN_CHANGE = "canchange";

    /**
     * Element name that SymbolSizesHandler, through RepositorySetting.SYMBOL_ELEM, uses to start
     * and finish each symbol size entry.
     */
    static final String SYMBOL_ELEM = "symbol";
}
