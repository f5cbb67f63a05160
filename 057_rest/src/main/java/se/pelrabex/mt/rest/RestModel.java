/*
 * Describes a model and what it holds: documents, objects, vertices, edges, revision log, workflow
 * users, subscribers, ownership and timestamps. Attribute values come through RestAttributeEnabled
 * and custom data through RestData. Properties are grouped by provider, so getProperties takes a
 * provider name of the kind getPropertyProviders returns. ModelExpansions lists the keys for parts
 * that can be expanded.
 */
package se.pelrabex.mt.rest;

import java.awt.Rectangle;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A model.
 */
public interface RestModel extends RestData, RestAttributeEnabled {

    long getId();

    String getUUID();

    String getModelType();

    String getPrefix();

    String getWebId();

    int getRevision();

    /**
     * Boxed Integer, unlike getRevision's int, so it can be null; unboxing it unchecked can throw
     * NullPointerException.
     */
    Integer getParentRevision();

    boolean isRevisionLocked();

    String getWorkflowState();

    String getTitle(RestLocale locale);

    Set<String> getPropertyProviders();

    Map<String, String> getProperties(String provider);

    List<RestBasicDocument> getDocuments();

    List<RestObject> getObjects();

    List<RestVertex> getVertices();

    List<RestEdge> getEdges();

    List<RestRevisionEntry> getRevisionLog();

    List<RestUser> getMaintainers();

    List<RestUser> getReviewers();

    List<RestUser> getApprovers();

    List<RestSubscriber> getSubscribers();

    Rectangle getBounds();

    ZonedDateTime getLastModified();

    RestUser getOwner();

    RestGroup getGroup();

    ZonedDateTime getCreated();

    RestUser getLastModifiedBy();

    enum ModelExpansions {
        DOCUMENTS("documents"),
        OBJECTS("objects"),
        VERTICES("vertices"),
        EDGES("edges"),
        ATTRIBUTES("attributes"),
        REVISION_LOG("revisionLog"),
        WORKFLOW_ROLES("workflowRoles"),
        PLUGIN_DATA("pluginData"),
        PROPERTIES("properties"),
        SUBSCRIBERS("subscribers"),
        REVISION_LOG_MODEL_SVG("revisionLogModelSvg");

        private final String name;

        ModelExpansions(final String name) {
            this.name = name;
        }

        /**
         * Gives the camel-case key, e.g. REVISION_LOG gives "revisionLog"; name() still gives
         * "REVISION_LOG".
         */
        public String toString() {
            return this.name;
        }
    }
}
