package se.pelrabex.mt.queries.ui.models;

import java.util.Optional;

import se.pelrabex.mt.queries.ui.Babel;

/**
 * The fixed columns of query results. Each column has an id, which is what column filters and
 * stored queries hold, and a translated title. Attribute columns are not listed here; their ids
 * are "attr." followed by the attribute type's UUID.
 */
public enum Column {
    TITLE("title", 250, null),
    ID("id", 60, 120),
    ID_FOR_WEBB("idForWeb", 80, 200),
    PREFIX("prefix", 60, 150),
    REVISION("revision", 60, 120),
    CREATED("created", 150, null),
    LAST_APPROVED("lastApproved", 150, null),
    LAST_APPROVED_BY("lastApprovedBy", 150, null),
    LAST_MODIFIED("lastModified", 150, null),
    LAST_MODIFIED_BY("lastModifiedBy", 150, null),
    LAST_MODIFIED_DATE("lastModifiedDate", 120, 200),
    DOCUMENT("document", 150, null),
    GROUP("group", 120, null),
    WORKFLOW_STATE("workflowState", 120, null),
    MAINTAINERS("maintainers", 150, null),
    REVIEWERS("reviewers", 150, null),
    SUBSCRIBERS("subscribers", 150, null),
    APPROVERS("approvers", 150, null),
    CONTENT("content", 250, null),
    TYPES("types", 150, null),
    USAGES("usages", 80, null),
    RESULT_TYPE("resultType", 120, null),
    FIELD_TYPE("fieldType", 120, null),
    CONNECTED_TO("connectedTo", 200, null);

    private final String id;
    private final Integer minWidth;
    private final Integer maxWidth;

    Column(String id, Integer minWidth, Integer maxWidth) {
        this.id = id;
        this.minWidth = minWidth;
        this.maxWidth = maxWidth;
    }

    /**
     * @return the column with the id, if any
     */
    public static Optional<Column> valueOfId(String id) {
        for (Column column : values()) {
            if (column.id.equals(id)) {
                return Optional.of(column);
            }
        }
        return Optional.empty();
    }

    public String getId() {
        return id;
    }

    public boolean equalsId(String id) {
        return this.id.equals(id);
    }

    public String getTitle() {
        return Babel.getInstance().getString("Column." + id);
    }

    public Optional<Integer> getMinWidth() {
        return Optional.ofNullable(minWidth);
    }

    public Optional<Integer> getMaxWidth() {
        return Optional.ofNullable(maxWidth);
    }
}
