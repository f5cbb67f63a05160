/*
 * Presents a list of symbol ids as a table of rows and columns for list query results. The
 * constructor fixes the column set: the predefined symbol columns, then one attr.<type UUID>
 * column per attribute type from the AttributeFormatter, passed through the column filter. It then
 * prefetches column data and titles for those ids. Rows are read with a cursor: nextRow loads the
 * next symbol through the EntityManager, and every row and cell getter reads that current symbol,
 * so nextRow must be called before any of them.
 */
package se.pelrabex.mt.backend.ejb.beans.query.list;

import jakarta.persistence.EntityManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.pelrabex.mt.backend.dto.documents.MtbDocumentIdDto;
import se.pelrabex.mt.backend.dto.query.MtbListResultContextDto;
import se.pelrabex.mt.backend.dto.query.MtbQueryContextType;
import se.pelrabex.mt.backend.dto.query.MtbQueryType;
import se.pelrabex.mt.backend.ejb.beans.SearchSpace;
import se.pelrabex.mt.backend.ejb.beans.attributes.AttributeFormatter;
import se.pelrabex.mt.backend.ejb.beans.documents.DocumentBean;
import se.pelrabex.mt.backend.ejb.beans.query.QueryResult;
import se.pelrabex.mt.backend.ejb.beans.relations.RelationBean;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity;
import se.pelrabex.mt.backend.web.db.entities.GroupEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.SymbolEntity;

public class SymbolListResultTable implements ListResultTable<UUID> {

    private final SearchSpace searchSpace;
    private final List<Long> symbolIDs;
    private final LanguageEntity language;
    private final EntityManager em;
    private final QueryResult queryResult;
    private final DocumentBean documentBean;
    private final ListColumnData columnData;
    private final AttributeFormatter attributeFormatter;

    private final List<String> columnIDs;
    private final Map<String, String> columnTitles;
    /**
     * Starts before the first row; nextRow advances it and loads currentSymbol, which stays null
     * until then.
     */
    private int currentRowIndex = -1;
    private SymbolEntity currentSymbol;

    /**
     * relationBean is used only to build the column data and is not kept.
     */
    public SymbolListResultTable(SearchSpace searchSpace, List<Long> symbolIDs, LanguageEntity language, EntityManager em, QueryResult queryResult, DocumentBean documentBean, RelationBean relationBean, Function<String, Optional<Integer>> columnFilter) {
        this.searchSpace = searchSpace;
        this.symbolIDs = symbolIDs;
        this.language = language;
        this.em = em;
        this.queryResult = queryResult;
        this.documentBean = documentBean;

        // Must be built first, since getAvailableColumnIDs asks it for the attribute type ids.
        this.attributeFormatter = new AttributeFormatter(em, language.getRepositoryEntity().getId());

        // The filtered column list is computed before the column data and titles, which both
        // receive it.
        this.columnIDs = ListResultTable.filterAndSortColumns(getAvailableColumnIDs(this.attributeFormatter), columnFilter);
        this.columnData = ListColumnData.forSymbols(em, queryResult, searchSpace, relationBean, language, symbolIDs, this.columnIDs);
        this.columnTitles = ListResultTable.fetchColumnTitles(em, language.getUuid(), this.columnIDs, null);
    }

    @Override
    public List<String> getColumnIDs() {
        return this.columnIDs;
    }

    @Override
    public Map<String, String> getColumnTitles() {
        return this.columnTitles;
    }

    @Override
    public boolean hasMoreRows() {
        // Example: with three ids this stays true at indices -1, 0 and 1 and becomes false at 2;
        // with no ids it is false from the start.
        return this.currentRowIndex < this.symbolIDs.size()-1;
    }

    @Override
    public void nextRow() {
        // Reading past the list throws before the index is advanced.
        if(!hasMoreRows())
            throw new RuntimeException("No more rows");

        this.currentRowIndex++;
        this.currentSymbol = getSymbolAtRow(this.currentRowIndex);
    }

    @Override
    public UUID getRowId() {
        // Throws if the stored uuid string is not a valid UUID.
        return UUID.fromString(currentSymbol.getUuid());
    }

    @Override
    public String getRowIcon() {
        return "icon:symbol/" + currentSymbol.getAlternativeSymbol();
    }

    @Override
    public String getRowWebId() {
        // Falls back to the UUID string when the symbol has no reference id.
        return Optional.ofNullable(this.currentSymbol.getReferenceId()).orElse(getRowId().toString());
    }

    @Override
    public String getRowPrefix() {
        return this.currentSymbol.getPrefix();
    }

    @Override
    public List<Object> getCellValue(String columnId) {

        // Attribute columns have the form attr.<type UUID>, as produced by getAvailableColumnIDs.
        if(columnId.startsWith("attr.")) {

            UUID typeId = UUID.fromString(columnId.substring("attr.".length()));
            UUID languageId = UUID.fromString(this.language.getUuid());
            String value = this.columnData.getAttributeValue(this.currentSymbol.getId(), typeId);

            // A missing or blank raw value skips formatting and gives a single empty string, as
            // does a null result from the formatter.
            if(value == null || value.isBlank())
                return List.of("");

            value = attributeFormatter.getStringValue(this.searchSpace, typeId, languageId, value);
            return value == null ? List.of("") : List.of(value);
        }


        // An id that is neither an attribute column nor a predefined column throws
        // NoSuchElementException.
        PredefinedColumn column = PredefinedColumn.valueOfId(columnId).orElseThrow();
        switch(column){
            case ID:
                return ListBean.noNullList(this.currentSymbol.getId());
            case TITLE:
                return ListBean.noNullList(this.currentSymbol.getTitle(this.language));
            case ID_FOR_WEBB:
                return ListBean.noNullList(getPresentableWebId(this.currentSymbol));
            case PREFIX:
                return ListBean.noNullList(this.currentSymbol.getPrefix());
            case CREATED:
                return ListBean.noNullList(ListBean.getUserDateString(this.currentSymbol.getCreatedBy(), this.currentSymbol.getCreated()));
            case LAST_MODIFIED:
                return ListBean.noNullList(ListBean.getUserDateString(this.currentSymbol.getLastModifiedBy(), this.currentSymbol.getLastModified()));
            case LAST_MODIFIED_BY:
                return ListBean.noNullList(this.currentSymbol.getLastModifiedBy().getFirstName() + " " + this.currentSymbol.getLastModifiedBy().getLastName());
            case LAST_MODIFIED_DATE:
                return ListBean.noNullList(this.currentSymbol.getLastModified());
            case GROUP:
                // Symbols with no group show as All users.
                return ListBean.noNullList(Optional.ofNullable(this.currentSymbol.getGroup()).map(GroupEntity::getName).orElse("All users"));
            case USAGES:
                // Joins the titles of the models that use this symbol; two models A and B give "A,
                // B".
                return ListBean.noNullList(getUsages().stream().map(m -> m.getTitle(this.language)).collect(Collectors.joining(", ")));
            case HOME_MODEL:
                return ListBean.noNullList(this.columnData.getHomeModel(this.currentSymbol.getId()));
            case ENTITY_DEFINITION:
                return ListBean.noNullList(this.columnData.getEntityDefinition(this.currentSymbol.getId()));
            default:
                // Reached by columns with no case here, such as DOCUMENT, whose content comes from
                // getDocuments instead.
                return List.of();
        }
    }

    @Override
    public List<MtbDocumentIdDto> getDocuments(String columnId) {

        // Returns documents only for the DOCUMENT column; every other column, including unknown
        // ids, gives null.
        return PredefinedColumn.valueOfId(columnId)
                .filter(PredefinedColumn.DOCUMENT::equals)
                .map(id -> this.columnData.getDocuments(this.currentSymbol.getId()))
                .orElse(null);
    }

    @Override
    public List<MtbListResultContextDto> getRowContexts() {
        // The only type of applicable context is a model (where this symbol is used)
        return getUsages().stream().map(modelEntity ->
                new MtbListResultContextDto(MtbQueryContextType.MODEL, UUID.fromString(modelEntity.getUuid()), modelEntity.getWebID(), modelEntity.getPrefix(), modelEntity.getTitle(this.language), "icon:model/" + modelEntity.getModelType() )
        ).toList();
    }

    /**
     * Gives the default column order before filtering: twelve predefined columns, then one column
     * per attribute type. The predefined ids are copied into an ArrayList because Stream.toList is
     * unmodifiable and attribute columns are appended afterwards.
     */
    private static List<String> getAvailableColumnIDs(AttributeFormatter attributeFormatter){

        // Ensure predefined columns
        List<String> columns = new ArrayList<>(Stream.of(PredefinedColumn.TITLE,PredefinedColumn.ID_FOR_WEBB,PredefinedColumn.PREFIX,PredefinedColumn.CREATED,PredefinedColumn.LAST_MODIFIED,PredefinedColumn.LAST_MODIFIED_BY,PredefinedColumn.LAST_MODIFIED_DATE,PredefinedColumn.DOCUMENT,PredefinedColumn.GROUP,PredefinedColumn.USAGES,PredefinedColumn.ENTITY_DEFINITION,PredefinedColumn.HOME_MODEL).map(PredefinedColumn::getId).toList());

        // Ensure attribute types as an attr.$attr_id
        attributeFormatter.getTypeIds().stream().map(uuid -> "attr." + uuid.toString()).forEach(columns::add);

        return columns;
    }

    private List<ChartModelEntity> getUsages(){
        // Uses the id at the cursor, so it reflects the current row. Model contexts from the query
        // result are resolved through the prefetched column data, and ids it cannot resolve are
        // dropped.
        long symbolId = symbolIDs.get(this.currentRowIndex);
        return this.queryResult.getResultContexts(MtbQueryType.SYMBOL, MtbQueryContextType.MODEL, symbolId).stream().map(this.columnData::getModel)
                .filter(Objects::nonNull)
                .toList();
    }

    private SymbolEntity getSymbolAtRow(int rowIndex) {
        long symbolID = this.symbolIDs.get(rowIndex);

        // One lookup per row; em.find returns null if no symbol has this id.
        return em.find(SymbolEntity.class, symbolID);
    }

    // Returns a readable web-id, or empty if this is a non-identifiable object
    private String getPresentableWebId(SymbolEntity result) {
        String ref = result.getReferenceId();
        if (ref == null)
            return "";

        // A reference id equal to the symbol's own UUID counts as no readable id and gives an
        // empty cell.
        return ref.equals(result.getUuid()) ? "" : result.getReferenceId();
    }

}
