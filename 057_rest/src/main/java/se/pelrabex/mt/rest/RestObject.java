/*
 * Describes an object, the thing a RestVertex shows in a model, with its type, variant, revision
 * data, titles, documents, per-provider properties, ownership and timestamps. Attribute values
 * come through RestAttributeEnabled. It links to models, breakdown models and relation edges.
 * ObjectExpansions lists the keys for parts that can be expanded.
 */
package se.pelrabex.mt.rest;

import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A provider of attribute values.
 */
public interface RestObject extends RestData, RestAttributeEnabled {

    long getId();

    String getUUID();

    String getObjectType();

    String getVariant();

    String getPrefix();

    String getWebId();

    int getRevision();

    /**
     * Boxed Integer, so null is possible, unlike getRevision's int; check before unboxing.
     */
    Integer getParentRevision();

    boolean isRevisionLocked();

    String getTitle(RestLocale locale);

    String getRawTitle(RestLocale locale);

    List<RestBasicDocument> getDocuments();

    Set<String> getPropertyProviders();

    Map<String, String> getProperties(String provider);

    List<RestModel> getBreakdowns();

    List<RestModel> getModels();

    Collection<RestEdge> getRelations();

    ZonedDateTime getLastModified();

    RestUser getOwner();

    RestGroup getGroup();

    ZonedDateTime getCreated();

    RestUser getLastModifiedBy();

    String getOwningModelRef();

    List<RestBasicDocument> getResponsibleFor();

    enum ObjectExpansions {
        DOCUMENTS("documents"),
        ATTRIBUTES("attributes"),
        BREAKDOWNS("breakdowns"),
        MODELS("models"),
        PLUGIN_DATA("pluginData"),
        PROPERTIES("properties"),
        RESPONSIBLE_FOR("responsibleFor");

        private final String name;

        ObjectExpansions(final String name) {
            this.name = name;
        }

        /**
         * Gives the camel-case key, e.g. RESPONSIBLE_FOR gives "responsibleFor", while name()
         * keeps the constant's own name.
         */
        public String toString() {
            return this.name;
        }
    }

}
