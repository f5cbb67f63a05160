package se.pelrabex.config.repository;

import static java.util.Map.entry;

import java.util.Map;
import java.util.Objects;

/**
 * Represents mapping between configuration object names and object names in metadata xml files
 */
public final class ObjectTypeMapping {
    //key - object type name in configuration
    //value  - object type name in metadata XML
    private static final Map<String, String> CONFIGURATION_OBJECT_TYPES = Map.ofEntries(
        entry("FIGURE_FULL", "position"),
        entry("GAUGE", "indicator"),
        entry("TEXT", "text"),
        entry("FORUM", "forum"),
        entry("REQUIREMENT", "requirement"),
        entry("MAN", "individual"),
        entry("WOMAN", "individual"),
        entry("UNISEX", "individual"),
        entry("AND", "gateway"),
        entry("OR", "gateway"),
        entry("LOCATION", "location"),
        entry("WEB_COMPONENT", "webcomponent"),
        entry("POSSIBILITY", "possibility"),
        entry("PROBLEM", "problem"),
        entry("JOIN", "join"),
        entry("INTERESTED_PARTY", "interestedparty"),
        entry("PROCESS", "process"),
        entry("BUSINESS_OBJECT", "businessobject"),
        entry("RISK", "risk"),
        entry("PROJECT", "project"),
        entry("ORGANISATION", "organization"),
        entry("TIME", "time"),
        entry("TARGET", "target"),
        entry("ROLE", "role"),
        entry("ACTIVITY", "activity"),
        entry("FIGURE_TORSO", "positiontorso"),
        entry("STRENGTH", "strength"),
        entry("WEAKNESS", "weakness"),
        entry("CORE_DOCUMENT", "core_document"),
        entry("MESSAGE", "message"),
        entry("TOOL", "tool"),
        entry("APPLICATION", "application"),
        entry("ARCHIVE", "archive"),
        entry("NOTE", "note"),
        entry("APPLICATION_COLLABORATION", "collaboration"),
        entry("APPLICATION_COMPONENT", "component"),
        entry("APPLICATION_INTERFACE", "interface"),
        entry("APPLICATION_INTERACTION", "interaction"),
        entry("APPLICATION_FUNCTION", "function"),
        entry("APPLICATION_SERVICE", "service"),
        entry("ADAPTATION", "adaptation"),
        entry("CAPABILITY", "capability")
    );

    /**
     * Holds only a static lookup and is never instantiated.
     */
    private ObjectTypeMapping() {
    }
    
    /**
     * Get configuration object type name to metadata object type names mapping
     * @param objectType object type name
     * @return mapped object type name, or the given name if it has no mapping
     */
    public static String getConfigurationObjectType(String objectType) {
        // A map built with Map.ofEntries throws on a null key in getOrDefault anyway. This check
        // fails first with the parameter name.
        Objects.requireNonNull(objectType, "objectType");
        // Several configuration names share one metadata name, so the map cannot be reversed. For
        // example, MAN, WOMAN and UNISEX all give "individual". Unknown names pass through
        // unchanged, so "FOO" returns "FOO".
        return CONFIGURATION_OBJECT_TYPES.getOrDefault(objectType, objectType);
    }
}
