/*
 * Read-only view of a model. It joins RestData's context and custom data with
 * RestAttributeEnabled's attribute values per locale. Besides identity, revision, workflow and
 * audit fields, it lists its documents, objects, vertices and edges, its maintainers, reviewers,
 * approvers and subscribers, and per-provider properties. It can also render itself through a
 * ModelImageExporter to an output stream.
 */
package se.pelrabex.extensions.content;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.OutputStream;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.mt.rest.RestLocale;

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
     * Boxed, unlike getRevision, so it can be null.
     */
    Integer getParentRevision();

    boolean isRevisionLocked();

    String getWorkflowState();

    String getTitle(RestLocale locale);

    List<RestDocument> getDocuments();

    List<Document.DocumentID> getDocumentIDs();

    List<RestObject> getObjects();

    List<RestVertex> getVertices();

    List<RestEdge> getEdges();

    /**
     * Writes the rendered model, in the given locale, to output, with properties handed on to the
     * exporter; write failures come back as IOException.
     */
    void render(ModelImageExporter exporter, OutputStream output, RestLocale locale, Map<String, Object> properties) throws IOException;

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

    Set<String> getPropertyProviders();

    Map<String, String> getProperties(String provider);

    /**
     * The parts of models that are loaded besides the basic ones. The server takes each by the name toString gives.
     */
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

        /**
         * Wire name kept apart from the constant name because the two differ in style, e.g.
         * REVISION_LOG_MODEL_SVG goes out as revisionLogModelSvg.
         */
        private final String name;

        ModelExpansions(String name) {
            this.name = name;
        }

        /**
         * Overridden so that string conversion yields the wire name; name() still gives the
         * constant's own name.
         */
        @Override
        public String toString() {
            return name;
        }
    }
}
