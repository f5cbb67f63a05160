/*
 * Read-only view of an object (a symbol). It joins RestData's context and custom data with
 * RestAttributeEnabled's attribute values per locale. Beyond identity, revision and audit fields,
 * it links outward to its documents and their IDs, the documents it is responsible for, the models
 * it appears in or breaks down into, its edges as relations, and per-provider properties. Its
 * owning model is given as a string reference rather than as a RestModel.
 */
package se.pelrabex.extensions.content;

import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.mt.rest.RestLocale;

/**
 * An object (a symbol), with its attribute values.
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
     * Boxed, unlike getRevision, so it can be null.
     */
    Integer getParentRevision();

    boolean isRevisionLocked();

    String getTitle(RestLocale locale);

    String getRawTitle(RestLocale locale);

    List<RestDocument> getDocuments();

    List<Document.DocumentID> getDocumentIDs();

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

    List<RestDocument> getResponsibleFor();

    List<Document.DocumentID> getResponsibleForIDs();

    /**
     * The parts of objects that are loaded besides the basic ones. The server takes each by the name toString gives.
     */
    enum ObjectExpansions {
        DOCUMENTS("documents"),
        ATTRIBUTES("attributes"),
        BREAKDOWNS("breakdowns"),
        MODELS("models"),
        PLUGIN_DATA("pluginData"),
        PROPERTIES("properties"),
        RESPONSIBLE_FOR("responsibleFor");

        /**
         * Wire name of the part, e.g. RESPONSIBLE_FOR goes out as responsibleFor and PLUGIN_DATA
         * as pluginData.
         */
        private final String name;

        ObjectExpansions(String name) {
            this.name = name;
        }

        /**
         * Overridden so that string conversion gives the wire name; use name() for the constant.
         */
        @Override
        public String toString() {
            return name;
        }
    }
}
