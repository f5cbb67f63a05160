/*
 * Lists the column kinds a list result can show. Each has a stable string ID, a key for its
 * localized title in the query-builder bundle, and optional minimum and maximum widths. valueOfId
 * maps an ID string back to its constant. Attribute columns are not listed here; callers handle
 * those through an "attr." prefix.
 */
package se.pelrabex.mt.backend.ejb.beans.query.list;

import java.util.Optional;
import java.util.ResourceBundle;

public enum PredefinedColumn {
    /**
     * Constants given a single width have a minimum width but no maximum; constants given two
     * widths are bounded on both sides.
     */
    ID("id", "QueryResult.id", 75, 75),
    TITLE("title", "QueryResult.title", 350),
    ID_FOR_WEBB("id-for-web", "QueryResult.idForWeb", 130),
    PREFIX("mt.prefix", "QueryResult.prefix", 130),
    REVISION("revision", "QueryResult.revision", 130, 130),
    CREATED("created", "QueryResult.created", 240),
    LAST_APPROVED("last-approved", "QueryResult.lastApproved", 240),
    LAST_APPROVED_BY("last-approved-by", "QueryResult.lastApprovedBy", 120),
    LAST_MODIFIED("last-modified", "QueryResult.lastModified", 240),
    LAST_MODIFIED_BY("last-modified-by", "QueryResult.lastModifiedBy", 120),
    LAST_MODIFIED_DATE("last-modified-date", "QueryResult.lastModifiedDate", 240),
    GROUP("group", "QueryResult.group", 130),
    WORKFLOW_STATE("workflow-state", "QueryResult.maintenance", 160, 160),
    MAINTAINERS("maintainers", "QueryResult.modelers", 160),
    REVIEWERS("reviewers", "QueryResult.reviewer", 160),
    SUBSCRIBERS("subscribers", "QueryResult.subscribers", 160),
    DOCUMENT("document", "QueryResult.document", 100),

    APPROVERS("approvers", "QueryResult.approver", 160),

    FIELD_TYPE("data-type", "QueryResult.fieldType", 150),

    TYPES("types", "QueryResult.types", 170),

    CONTENT("content", "QueryResult.content", 300),
    Z_ORDER("z-order", "QueryResult.zOrder", 100, 100),
    MODEL_TYPE("model-type", "QueryResult.modelType", 150),
    RESULT_TYPE("result-type", "QueryResult.resultType", 150),
    DESCRIPTION("description", "QueryResult.description", 300),

    TYPE("type", "QueryResult.type", 180),

    TIME("time", "QueryResult.time", 180),

    E_MAIL("e-mail", "QueryResult.email", 400),

    VALUE("value", "QueryResult.path", 400),

    DEFINITION("definition", "QueryResult.definition", 200),
    PRIMARY_KEY("primary-key", "QueryResult.primaryKey", 120, 120),
    ENTITY("entity", "QueryResult.entity", 200),
    ENTITY_DEFINITION("entity-definition", "QueryResult.entityDefinition", 200),

    MODELS("models", "QueryResult.models", 200),

    HOME_MODEL("home-model", "QueryResult.homeModel", 200),

    SUBSCRIBER_GROUPS("subscriber-groups", "QueryResult.subscriberGroups", 400),
    GROUPS("groups", "QueryResult.groups", 400),
    USAGES("usages", "QueryResult.usages", 400),
    ENTITY_PREFIX("entity-prefix", "QueryResult.entityPrefix", 100),
    MODEL_PREFIX("model-prefix", "QueryResult.modelPrefix", 100),

    CONNECTED_TO("connected-to", "QueryResult.connectedTo", 400),;

    private final String id;
    private final String babelKey;
    private final Optional<Integer> minWidth;
    private final Optional<Integer> maxWidth;

    /**
     * Enum constants are built before this static field is set, so no constructor may use it. Only
     * getTitle reads it, at call time.
     */
    private static final ResourceBundle langBundle = ResourceBundle.getBundle("query-builder");

    /**
     * The width arguments are nullable and become empty Optionals when omitted.
     */
    PredefinedColumn(String id, String babelKey) {
        this(id, babelKey, null, null);
    }

    PredefinedColumn(String id, String babelKey, Integer minWidth) {
        this(id, babelKey, minWidth, null);
    }

    PredefinedColumn(String id, String babelKey, Integer minWidth, Integer maxWidth) {
        this.id = id;
        this.babelKey = babelKey;
        this.minWidth = Optional.ofNullable(minWidth);
        this.maxWidth = Optional.ofNullable(maxWidth);
    }

    public String getId() {
        return id;
    }

    public boolean equalsId(String id) {
        return getId().equals(id);
    }

    /**
     * The title is looked up in the bundle on each call. ResourceBundle.getString throws
     * MissingResourceException if the key is absent.
     */
    public String getTitle() {
        return langBundle.getString(babelKey);
    }

    public Optional<Integer> getMinWidth() {
        return minWidth;
    }

    public Optional<Integer> getMaxWidth() {
        return maxWidth;
    }

    /**
     * A linear scan that returns the first constant whose ID matches. This relies on IDs being
     * unique. An unknown or null ID gives an empty Optional, because String.equals(null) is false.
     */
    public static Optional<PredefinedColumn> valueOfId(String id) {
        for (PredefinedColumn col : values()) {
            if (col.getId().equals(id)) {
                return Optional.of(col);
            }
        }
        return Optional.empty();
    }
}
