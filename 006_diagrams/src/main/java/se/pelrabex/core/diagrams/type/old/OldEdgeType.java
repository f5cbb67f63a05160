/*
 * Lists the relationship kinds of the older edge type model. Each kind has a language key for its
 * label, and some also have a separate forward-label key. Forward and reverse label keys are
 * derived from these: forward falls back to the base key, and reverse appends "Rev". getReciprocal
 * pairs kinds that name the same link read from the other end, and a static table keyed by name
 * supplies optional description keys.
 */
package se.pelrabex.core.diagrams.type.old;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public enum OldEdgeType{

    IS_FOLLOWED_BY("CoreEdgeTypes.isFollowedBy"),
    CONSISTS_OF("CoreEdgeTypes.consistsOf"),
    IS_A_PART_OF("CoreEdgeTypes.isAPartOf"),

    IS_A_KIND_OF("CoreEdgeTypes.isAKindOf"),
    IS_SPECIALISED_IN("CoreEdgeTypes.isSpecializedIn"),
    INTERRELATES_WITH("CoreEdgeTypes.interrelatesWith"),
    CORRESPONDS_WITH("CoreEdgeTypes.correspondsWith"),
    VERIFICATION_FLOW("CoreEdgeTypes.verificationFlow", "CoreEdgeTypes.verificationFlowFwd"),
    SECONDARY_FLOW("CoreEdgeTypes.secondaryFlow", "CoreEdgeTypes.secondaryFlowFwd"),

    DEFINES("CoreEdgeTypes.defines"),
    ADRESSES("CoreEdgeTypes.addresses"),
    HANDLES("CoreEdgeTypes.handles"),
    FLOW("CoreEdgeTypes.flow","CoreEdgeTypes.flowFwd"),
    IS_USED_BY("CoreEdgeTypes.isUsedBy"),
    CONTROLS("CoreEdgeTypes.controls"),
    IS_SITUATED_AT("CoreEdgeTypes.isSituatedAt"),
    CAN_PLAY("CoreEdgeTypes.canPlay"),
    BELONGS_TO("CoreEdgeTypes.belongsTo"),
    IS_EMPOWERED("CoreEdgeTypes.isEmpowered"),
    SUPPORTS("CoreEdgeTypes.supports"),
    REQUIRES("CoreEdgeTypes.requires"),

    RACI_RESPONSIBLE("CoreEdgeTypes.raciResponsible", "CoreEdgeTypes.raciResponsibleFwd"),
    RACI_ACCOUNTABLE("CoreEdgeTypes.raciAccountable", "CoreEdgeTypes.raciAccountableFwd"),
    RACI_CONSULTANT("CoreEdgeTypes.raciConsultant", "CoreEdgeTypes.raciConsultantFwd"),
    RACI_INFORMED("CoreEdgeTypes.raciInformed", "CoreEdgeTypes.raciInformedFwd"),

    TRIGGER("CoreEdgeTypes.trigger","CoreEdgeTypes.triggerFwd"),

    REALIZE("CoreEdgeTypes.realize","CoreEdgeTypes.realizeFwd");
    
    private String langBundleKey;
    /**
     * Null for constants built with the one-argument constructor. It is read through
     * getForwardLangBundleKey, which substitutes langBundleKey in that case.
     */
    private String fwdLangBundleKey;
    
    /**
     * Keyed by constant name strings, so renaming a constant without updating its entry drops its
     * description. It is filled by the static block, which runs only after all constants are
     * built, so the constructors cannot use it.
     */
    private static final Map<String, String> descriptionMap;

    static {
        descriptionMap = new HashMap<>();
        
        descriptionMap.put("IS_FOLLOWED_BY", "isfollowedby.description");
        descriptionMap.put("CONSISTS_OF", "consistsof.description");
        descriptionMap.put("IS_A_PART_OF", "isapartof.description");
        descriptionMap.put("IS_A_KIND_OF", "isakindof.description");
        descriptionMap.put("IS_SPECIALISED_IN", "isspecialisedin.description");
        descriptionMap.put("INTERRELATES_WITH", "interrelateswith.description");
        descriptionMap.put("DEFINES", "defines.description");
        descriptionMap.put("ADRESSES", "addresses.description");
        descriptionMap.put("HANDLES", "handles.description");
        descriptionMap.put("FLOW", "flow.description");
        descriptionMap.put("IS_USED_BY", "isusedby.description");
        descriptionMap.put("CONTROLS", "controls.description");
        descriptionMap.put("IS_SITUATED_AT", "issituatedat.description");
        descriptionMap.put("CAN_PLAY", "canplay.description");
        descriptionMap.put("BELONGS_TO", "belongsto.description");
        descriptionMap.put("IS_EMPOWERED", "isempowered.description");
        descriptionMap.put("SUPPORTS", "supports.description");
        descriptionMap.put("REQUIRES", "requires.description");

        descriptionMap.put("RACI_RESPONSIBLE", "raciresponsible.description");
        descriptionMap.put("RACI_ACCOUNTABLE", "raciaccountable.description");
        descriptionMap.put("RACI_CONSULTANT", "raciconsultant.description");
        descriptionMap.put("RACI_INFORMED", "raciinformed.description");
    }
    
    OldEdgeType(String langBundleKey, String fwdLangBundleKey){
        this.langBundleKey = langBundleKey;
        this.fwdLangBundleKey = fwdLangBundleKey;
    }
    
    OldEdgeType(String langBundleKey){
        this(langBundleKey, null);
    }
    
    public String getLangBundleKey(){
        return langBundleKey;
    }
    
    public String getForwardLangBundleKey(){
        // For example, FLOW gives CoreEdgeTypes.flowFwd, while DEFINES falls back to its base key
        // CoreEdgeTypes.defines.
        return fwdLangBundleKey == null ? langBundleKey : fwdLangBundleKey;
    }

    public String getReverseLangBundleKey(){
        // Built from the base key, never stored, and ignores any forward key: FLOW gives
        // CoreEdgeTypes.flowRev, and VERIFICATION_FLOW gives CoreEdgeTypes.verificationFlowRev.
        return langBundleKey+"Rev";
    }

    /**
     * Returns the kind that names the same link from the other end, or null for any kind not
     * listed, so callers must check for null. INTERRELATES_WITH and CORRESPONDS_WITH are their own
     * reciprocals. BELONGS_TO maps to CONSISTS_OF, whose reciprocal is IS_A_PART_OF, so applying
     * this twice does not lead back to BELONGS_TO.
     */
    public OldEdgeType getReciprocal(){
        switch(this){
            case CONSISTS_OF:
                return IS_A_PART_OF;
            case IS_A_PART_OF:
                return CONSISTS_OF;
            
            case IS_A_KIND_OF:
                return IS_SPECIALISED_IN;
                
            case IS_SPECIALISED_IN:
                return IS_A_KIND_OF;
                
            case INTERRELATES_WITH:
                return INTERRELATES_WITH;

            case CORRESPONDS_WITH:
                return CORRESPONDS_WITH;
                
            case BELONGS_TO:
                return CONSISTS_OF;
        }
        return null; // No reciprocal for the rest of the types
    }
    
    public Optional<String> getDescriptionLangBundleKey(){
        // Present for 22 of the 27 constants. CORRESPONDS_WITH, VERIFICATION_FLOW, SECONDARY_FLOW,
        // TRIGGER and REALIZE have no entry and yield an empty Optional.
        return descriptionMap.containsKey(this.name()) ? Optional.of(descriptionMap.get(this.name())) : Optional.empty();
    }
}
