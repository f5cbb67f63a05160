/*
 * Presents a list of chart model IDs as a ListResultTable, with one row per ID. The constructor
 * lists every possible column: a fixed set of predefined columns followed by one "attr.<uuid>"
 * column per attribute type. It narrows these with the caller's filter. It then prefetches bulk
 * cell data for all models and fetches the column titles. Rows start before the first ID, and
 * nextRow loads each model entity in turn. Every row getter reads that current model, so nextRow
 * must be called before any of them.
 */
package se.pelrabex.mt.backend.ejb.beans.query.list;

import jakarta.persistence.EntityManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Stream;

import se.pelrabex.mt.backend.dto.documents.MtbDocumentIdDto;
import se.pelrabex.mt.backend.dto.query.MtbListResultContextDto;
import se.pelrabex.mt.backend.ejb.beans.SearchSpace;
import se.pelrabex.mt.backend.ejb.beans.attributes.AttributeFormatter;
import se.pelrabex.mt.backend.ejb.beans.documents.DocumentBean;
import se.pelrabex.mt.backend.ejb.beans.query.WorkflowState;
import se.pelrabex.mt.backend.ejb.beans.relations.RelationBean;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity;
import se.pelrabex.mt.backend.web.db.entities.GroupEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.RevisionLogEntity;

public class ModelListResultTable implements ListResultTable<UUID> {
    private static final ResourceBundle langBundle = ResourceBundle.getBundle("query-builder");

    private final SearchSpace searchSpace;
    private final List<Long> modelIDs;
    private final LanguageEntity language;
    private final EntityManager em;
    private final DocumentBean documentBean;
    private final ListColumnData columnData;
    private final AttributeFormatter attributeFormatter;

    private final List<String> columnIDs;
    private final Map<String, String> columnTitles;
    /**
     * -1 means no row has been selected yet; the first nextRow moves to index 0.
     */
    private int currentRowIndex = -1;
    private ChartModelEntity currentModel;

    public ModelListResultTable(SearchSpace searchSpace,
                                List<Long> modelIDs,
                                LanguageEntity language,
                                EntityManager em,
                                DocumentBean documentBean,
                                RelationBean relationBean,
                                Function<String, Optional<Integer>> columnFilter) {
        this.searchSpace = searchSpace;
        this.modelIDs = modelIDs;
        this.language = language;
        this.em = em;
        this.documentBean = documentBean;
        // The formatter must exist before the available columns are listed, because it supplies
        // the attribute type IDs.
        this.attributeFormatter = new AttributeFormatter(em, language.getRepositoryEntity().getId());

        this.columnIDs = ListResultTable.filterAndSortColumns(getAvailableColumnIDs(this.attributeFormatter), columnFilter);
        // Built after the columns are chosen, so only the selected columns are prefetched for all
        // models.
        this.columnData = ListColumnData.forModels(em, searchSpace, relationBean, language, modelIDs, columnIDs);
        // No metadata types are passed in, so titles come only from predefined columns and the
        // attribute-title query.
        this.columnTitles = ListResultTable.fetchColumnTitles(em, language.getUuid(), columnIDs, null);
    }

    @Override
    public List<String> getColumnIDs() {
        return columnIDs;
    }

    @Override
    public Map<String, String> getColumnTitles() {
        return columnTitles;
    }

    /**
     * With 3 IDs, this is true at indexes -1, 0 and 1 and false at 2. An empty ID list yields no
     * rows at all.
     */
    @Override
    public boolean hasMoreRows() {
        return currentRowIndex < modelIDs.size() - 1;
    }

    @Override
    public void nextRow() {
        if (!hasMoreRows()) {
            throw new RuntimeException("No more rows");
        }
        currentRowIndex++;
        // Each row is loaded only when the cursor reaches it.
        this.currentModel = getModelAtRow(currentRowIndex);
    }

    @Override
    public UUID getRowId() {
        return UUID.fromString(currentModel.getUuid());
    }

    @Override
    public String getRowIcon() {
        return "icon:model/" + currentModel.getModelType();
    }

    @Override
    public String getRowWebId() {
        // Falls back to the model UUID when no reference ID is set.
        return Optional.ofNullable(currentModel.getReferenceID()).orElse(getRowId().toString());
    }

    @Override
    public String getRowPrefix() {
        return currentModel.getPrefix();
    }

    @Override
    public List<Object> getCellValue(String columnId) {
        // The type UUID follows the "attr." prefix. Its value comes from the prefetched column
        // data and is then formatted for display; a blank or unformatted value becomes a single
        // empty string.
        if (columnId.startsWith("attr.")) {
            final UUID typeId = UUID.fromString(columnId.substring("attr.".length()));
            final UUID languageId = UUID.fromString(language.getUuid());
            String value = columnData.getAttributeValue(currentModel.getId(), typeId);

            if (value == null || value.isBlank()) {
                return List.of("");
            }
            value = attributeFormatter.getStringValue(searchSpace, typeId, languageId, value);
            return (value == null) ? List.of("") : List.of(value);
        } else {
            // orElseThrow fails for an ID that is neither "attr."-prefixed nor predefined.
            // DOCUMENT reaches the default branch and yields an empty list, because documents are
            // served by getDocuments instead.
            return switch (PredefinedColumn.valueOfId(columnId).orElseThrow()) {
                case ID -> ListBean.noNullList(currentModel.getId());
                case ID_FOR_WEBB -> ListBean.noNullList(getPresentableWebId(currentModel));
                case PREFIX -> ListBean.noNullList(currentModel.getPrefix());
                case TITLE -> ListBean.noNullList(currentModel.getTitle(language));
                case REVISION -> ListBean.noNullList(currentModel.getRevision());
                case CREATED -> ListBean.noNullList(ListBean.getUserDateString(
                        currentModel.getCreatedBy(), currentModel.getCreated()));
                case LAST_APPROVED_BY ->
                        ListBean.noNullList(this.getLastApprovedBy(currentModel));
                case LAST_APPROVED -> ListBean.noNullList(this.getLastApproved(currentModel));
                case LAST_MODIFIED -> ListBean.noNullList(
                        ListBean.getUserDateString(currentModel.getLastModifiedBy(), currentModel.getLastModified()));
                case LAST_MODIFIED_BY ->
                        ListBean.noNullList(currentModel.getLastModifiedBy().getFirstName() + " " + currentModel.getLastModifiedBy().getLastName());
                case LAST_MODIFIED_DATE -> ListBean.noNullList(currentModel.getLastModified());
                case GROUP ->
                        ListBean.noNullList(Optional.ofNullable(currentModel.getGroup()).map(GroupEntity::getName).orElse("All users"));
                case WORKFLOW_STATE ->
                        ListBean.noNullList(this.getStateTitle(WorkflowState.valueOf(currentModel.getWorkflowState())));
                case MAINTAINERS -> ListBean.noNullList(columnData.getMaintainers(currentModel.getId()));
                case APPROVERS -> ListBean.noNullList(columnData.getApprovers(currentModel.getId()));
                case REVIEWERS -> ListBean.noNullList(columnData.getReviewers(currentModel.getId()));
                case SUBSCRIBERS -> ListBean.noNullList(columnData.getSubscribers(currentModel.getId()));
                default -> List.of();
            };
        }
    }

    @Override
    public List<MtbDocumentIdDto> getDocuments(String columnId) {
        // Returns the current model's prefetched documents for the DOCUMENT column and null for
        // every other column.
        return PredefinedColumn.valueOfId(columnId)
                .filter(PredefinedColumn.DOCUMENT::equals)
                .map(id -> columnData.getDocuments(currentModel.getId()))
                .orElse(null);
    }

    @Override
    public List<MtbListResultContextDto> getRowContexts() {
        return List.of();
    }

    private ChartModelEntity getModelAtRow(int rowIndex) {
        long modelId = modelIDs.get(rowIndex);
        return em.find(ChartModelEntity.class, modelId);
    }

    /**
     * Example: if the reference ID and the UUID are both "a1b2", the web ID shown is "".
     */
    private String getPresentableWebId(ChartModelEntity result) {
        // A reference ID that merely repeats the UUID is shown as empty.
        return Objects.equals(result.getReferenceID(), result.getUuid())? "" : result.getReferenceID();
    }

    /**
     * Sorts a copy of the revision log newest first. It returns the timestamp of the most recent
     * entry in state "APPROVED", or "" if there is none; entries without a state are skipped.
     */
    private String getLastApproved(ChartModelEntity model) {
        var entries = new ArrayList<>(model.getRevisionLog());
        entries.sort(
                new Comparator<RevisionLogEntity>() {
                    @Override
                    public int compare(RevisionLogEntity o1, RevisionLogEntity o2) {
                        return o1.getTimestamp().compareTo(o2.getTimestamp());
                    }
                }.reversed()
        );
        return entries.stream().filter( e -> {
                    if (e.getWorkflowState() != null ) {
                        return e.getWorkflowState().equals("APPROVED");
                    }
                    return false;} )
                .map( ee -> ee.getTimestamp().toString() )
                .findFirst().orElse("");
    }

    /**
     * Uses the same newest-first search as getLastApproved, but returns the approving user's first
     * and last name.
     */
    private String getLastApprovedBy(ChartModelEntity model) {
        var entries = new ArrayList<>(model.getRevisionLog());
        entries.sort(
                new Comparator<RevisionLogEntity>() {
                    @Override
                    public int compare(RevisionLogEntity o1, RevisionLogEntity o2) {
                        return o1.getTimestamp().compareTo(o2.getTimestamp());
                    }
                }.reversed()
        );
        return entries.stream().filter( e -> {
                    if (e.getWorkflowState() != null ) {
                        return e.getWorkflowState().equals("APPROVED");
                    }
                    return false;} )
                .map( ee -> ee.getUser().getFirstName()+" "+ee.getUser().getLastName() )
                .findFirst().orElse("");
    }

    /**
     * Some states use keys with different names: EDITABLE shows the maintenance text and
     * UNDER_REVISION shows the rejected text. Any state not listed gives an empty title.
     */
    private String getStateTitle(WorkflowState state) {
        return switch (state) {
            case APPROVED -> langBundle.getString("WorkflowState.approved");
            case ARCHIVED -> langBundle.getString("WorkflowState.archived");
            case DRAFT -> langBundle.getString("WorkflowState.draft");
            case EDITABLE -> langBundle.getString("WorkflowState.maintenance");
            case NEW -> langBundle.getString("WorkflowState.new");
            case UNDER_REVIEW -> langBundle.getString("WorkflowState.underReview");
            case UNDER_APPROVAL -> langBundle.getString("WorkflowState.underApproval");
            case UNDER_REVISION -> langBundle.getString("WorkflowState.rejected");
            default -> "";
        };
    }

    /**
     * The result is copied into a mutable list, because toList returns an unmodifiable one. The
     * sort in filterAndSortColumns is stable, so columns given equal positions keep the order
     * listed here. Attribute columns follow the predefined ones as "attr.<uuid>".
     */
    private static List<String> getAvailableColumnIDs(AttributeFormatter attributeFormatter) {
        List<String> columns = new ArrayList<>(Stream.of(
                        PredefinedColumn.ID,
                        PredefinedColumn.ID_FOR_WEBB,
                        PredefinedColumn.PREFIX,
                        PredefinedColumn.TITLE,
                        PredefinedColumn.REVISION,
                        PredefinedColumn.CREATED,
                        PredefinedColumn.LAST_APPROVED_BY,
                        PredefinedColumn.LAST_APPROVED,
                        PredefinedColumn.LAST_MODIFIED,
                        PredefinedColumn.LAST_MODIFIED_BY,
                        PredefinedColumn.LAST_MODIFIED_DATE,
                        PredefinedColumn.DOCUMENT,
                        PredefinedColumn.GROUP,
                        PredefinedColumn.WORKFLOW_STATE,
                        PredefinedColumn.MAINTAINERS,
                        PredefinedColumn.APPROVERS,
                        PredefinedColumn.REVIEWERS,
                        PredefinedColumn.SUBSCRIBERS)
                .map(PredefinedColumn::getId)
                .toList());
        attributeFormatter.getTypeIds().stream()
                .map(uuid -> "attr." + uuid.toString())
                .forEach(columns::add);
        return columns;
    }
}
