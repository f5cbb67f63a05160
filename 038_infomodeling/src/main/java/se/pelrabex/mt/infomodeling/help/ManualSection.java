package se.pelrabex.mt.infomodeling.help;

/**
 * List of sections in the manual. Use these constants to direct the user
 * to the right manual section.
 */
public enum ManualSection {
    /**
     * Each constant carries a manual entry id. Because toString returns that id, a constant can be
     * used directly wherever an entry id string is expected.
     */
    INTRODUCTION("N10016"),
    CREATE("N10021"),
    OBJECT_TYPES("N1005F"),
    RELATION_TYPES("N100B1"),
    MODEL_SETTINGS("N1011B"),
    ENTITY_SETTINGS("N10159"),
    RELATION_SETTINGS("N10200"),
    PUBLISH("N102B6"),
    OBJECT_TYPES_ENTITY("N1006F"),
    OBJECT_TYPES_MODEL_AREA("N10086"),
    OBJECT_TYPES_OBJECT_GROUP("N10094"),
    OBJECT_TYPES_OBJECT_FRAME("N100A2"),
    RELATION_TYPES_ONE_TO_ONE("N100BB"),
    RELATION_TYPES_ONE_TO_MANY("N100D5"),
    RELATION_TYPES_MANY_TO_MANY("N100F5"),
    RELATION_TYPES_RELATION_TO("N10109"),
    ENTITY_SETTINGS_PROPERTIES("N1016F"),
    ENTITY_SETTINGS_PRIMARY_KEYS("N1018F"),
    ENTITY_SETTINGS_PARENTS("N101A0"),
    ENTITY_SETTINGS_FOREIGN_KEYS("N101C0"),
    ENTITY_SETTINGS_DEFINITION("N101D7"),
    ENTITY_SETTINGS_TABLE_EXAMPLES("N101E2"),
    RELATION_SETTINGS_FORCED("N10210"),
    RELATION_SETTINGS_MANY_TO_MANY("N1022D"),
    RELATION_SETTINGS_KEY_GENERATION("N1025F");
    
    private String id;
    
    private ManualSection(String id) {
        this.id = id;
    }
    
    /**
     * Get the manual entry id as a string
     * 
     * @return a manual entry id
     */
    @Override
    public String toString() {
        // This returns the id rather than the constant name, so use name() where the enum name is
        // needed.
        return id;
    }
}
