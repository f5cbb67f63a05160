/*
 * Lists the model kinds of the older type model, each with a language key for its display name. A
 * static table maps each constant, by name, to a description key. Seven label keys share the
 * CoreModelTypes prefix, while APPLICATION_MODEL and CAPABILITY_MODEL use keys of another shape.
 */
package se.pelrabex.core.diagrams.type.old;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.swing.Icon;

public enum OldModelType{
    GENERAL_MODEL("CoreModelTypes.generalModel"),
    INTERESTED_PARTY_MODEL("CoreModelTypes.interestedPartyModel"),
    REQUIREMENT_MODEL("CoreModelTypes.requirementModel"),
    PROCESS_MODEL("CoreModelTypes.processModel"),
    PRODUCT_MODEL("CoreModelTypes.productModel"),
    PROJECT_MODEL("CoreModelTypes.projectModel"),
    ORGANISATION_MODEL("CoreModelTypes.organizationModel"),
    APPLICATION_MODEL("application.model"),
    CAPABILITY_MODEL("capability.model");

    private String langBundleKey;
    private Icon tinyIcon;
    private Icon smallIcon;
    
    /**
     * Keyed by constant name strings, so an entry must be renamed along with its constant. It is
     * filled only after the constants exist, so the constructor cannot read it.
     */
    private static final Map<String, String> descriptionMap;

    static {
        descriptionMap = new HashMap<>();

        descriptionMap.put("GENERAL_MODEL", "generalmodel.description");
        descriptionMap.put("INTERESTED_PARTY_MODEL", "interestedpartymodel.description");
        descriptionMap.put("REQUIREMENT_MODEL", "relationmodel.description");
        descriptionMap.put("PROCESS_MODEL", "processmodel.description");
        descriptionMap.put("PRODUCT_MODEL", "productmodel.description");
        descriptionMap.put("PROJECT_MODEL", "projectmodel.description");
        descriptionMap.put("ORGANISATION_MODEL", "organisationmodel.description");
        descriptionMap.put("APPLICATION_MODEL", "applicationmodel.description");
        descriptionMap.put("CAPABILITY_MODEL", "capabilitymodel.description");
    }

    OldModelType(String langBundleKey){
        this.langBundleKey = langBundleKey;
    }
    
    public String getLangBundleKey(){
        return langBundleKey;
    }
    
    public Icon getTinyIcon(){
        return tinyIcon;
    }
    
    public Icon getSmallIcon(){
        return smallIcon;
    }

    public Optional<String> getDescriptionLangBundleKey(){
        // Each of the nine constants has an entry, so the Optional is empty only for a name
        // missing from the table.
        return descriptionMap.containsKey(this.name()) ? Optional.of(descriptionMap.get(this.name())) : Optional.empty();
    }
}
