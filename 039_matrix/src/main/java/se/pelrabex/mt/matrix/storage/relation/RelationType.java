/*
 * Lists the relation kinds a matrix can show, each with a localized display name from the "i18n"
 * resource bundle and a default icon resource used when a relation keeps its default icon. The
 * names are read once when the enum is initialized, so a missing bundle key fails initialization
 * of the whole enum.
 */
package se.pelrabex.mt.matrix.storage.relation;

import java.util.ResourceBundle;

public enum RelationType {

    PARTICIPATES_IN(ResourceBundle.getBundle("i18n").getString("Relation.usedIn"),
                    "icon:t16/check.png"),
    RELATIONS(ResourceBundle.getBundle("i18n").getString("Relation.relations"),
                    "icon:edge/16/FLOW"),
    CUSTOM_RELATIONS(ResourceBundle.getBundle("i18n").getString("Relation.customRelations"),
                    "icon:t16/check.png"),
    CONNECTED_TO(ResourceBundle.getBundle("i18n").getString("Relation.connectedTo"),
                    "icon:t16/check.png"),
    MAINTAINER(ResourceBundle.getBundle("i18n").getString("Relation.modeler"), "icon:t16/wf_small_maintenance.png"),
    REVIEWER(ResourceBundle.getBundle("i18n").getString("Relation.reviewer"), "icon:t16/wf_small_under_review.png"),
    APPROVER(ResourceBundle.getBundle("i18n").getString("Relation.approver"), "icon:t16/wf_small_under_approval.png");

    /**
     * Localized display name, returned by Relation.getName unless a subclass overrides it.
     */
    private final String name;
    /**
     * Resource string that Relation.getDefaultIcon turns into an icon URL.
     */
    private final String defaultIcon;

    private RelationType(String name, String defaultIcon) {
        this.name = name;
        this.defaultIcon = defaultIcon;
    }

    public String getName() {
        return name;
    }

    public String getDefaultIcon() {
        return defaultIcon;
    }

}
