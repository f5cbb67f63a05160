/*
 * Presents a query's entity properties as list rows in the order of propertyIds. The constructor
 * chooses columns from a fixed set of nine through columnFilter. It then has ListColumnData load
 * the values of those columns for all properties up front, and fetches the column titles. After
 * construction, rows are only read from that loaded data. currentRowIndex is the cursor: it starts
 * before the first row, nextRow moves it forward, and every row getter looks up the
 * EntityPropertyColumnData of the current property.
 */
package se.pelrabex.mt.backend.ejb.beans.query.list;

import jakarta.persistence.EntityManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Stream;

import se.pelrabex.mt.backend.dto.query.MtbListResultContextDto;
import se.pelrabex.mt.backend.ejb.beans.query.QueryResult;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;

/**
 * Exposes the result of a query for entity properties as a {@link ListResultTable}.
 *
 */
public class EntityPropertyListResultTable implements ListResultTable<UUID> {
    private final List<Long> propertyIds;
    private final LanguageEntity language;
    private final EntityManager em;
    private final QueryResult queryResult;
    private final ListColumnData columnData;
    private final List<String> columnIDs;
    /**
     * -1 means no row is selected yet, so nextRow must be called before any row getter.
     */
    private int currentRowIndex = -1;
    private final Map<String, String> columnTitles;

    public EntityPropertyListResultTable(List<Long> propertyIds, LanguageEntity language,
            EntityManager em, QueryResult queryResult,
            Function<String, Optional<Integer>> columnFilter) {
        this.propertyIds = propertyIds;
        this.language = language;
        this.em = em;
        this.queryResult = queryResult;
        columnIDs = ListResultTable.filterAndSortColumns(getAvailableColumnIDs(), columnFilter);
        // Built after columnIDs because it loads values only for the chosen columns.
        columnData = ListColumnData.forEntityProperties(em, queryResult, language, propertyIds, columnIDs);
        // Null is passed for the data types because this table has no metadata types.
        columnTitles = ListResultTable.fetchColumnTitles(em, language.getUuid(), columnIDs, null);
    }

    @Override
    public List<String> getColumnIDs() {
        return columnIDs;
    }

    @Override
    public Map<String, String> getColumnTitles() {
        return columnTitles;
    }

    @Override
    public boolean hasMoreRows() {
        // With three properties, indices 0 to 2 are valid, so rows remain while the index is below
        // 2.
        return currentRowIndex < (propertyIds.size() - 1);
    }

    @Override
    public void nextRow() {
        if (!hasMoreRows()) {
            // Going past the last row throws, so the cursor never lands on an index outside
            // propertyIds.
            throw new RuntimeException("No more rows");
        }

        currentRowIndex++;
    }

    @Override
    public UUID getRowId() {
        return rowData().getUuid();
    }

    @Override
    public String getRowIcon() {
        return null;
    }

    @Override
    public String getRowWebId() {
        return getRowId().toString();
    }

    @Override
    public List<Object> getCellValue(String columnId) {
        EntityPropertyColumnData rowData = rowData();
        // An unknown column ID throws NoSuchElementException; a predefined column outside the nine
        // listed gives an empty cell.
        return switch (PredefinedColumn.valueOfId(columnId).orElseThrow()) {
            case TITLE ->
                ListBean.noNullList(rowData.getTitle());
            case DEFINITION ->
                ListBean.noNullList(rowData.getDefinition());
            case ENTITY ->
                ListBean.noNullList(rowData.getEntity());
            case HOME_MODEL ->
                ListBean.noNullList(rowData.getHomeModel());
            case PRIMARY_KEY ->
                ListBean.noNullList(rowData.isPrimaryKey());
            case ENTITY_DEFINITION ->
                ListBean.noNullList(rowData.getEntityDefinition());
            case MODELS ->
                ListBean.noNullList(rowData.getModels());
            case ENTITY_PREFIX ->
                ListBean.noNullList(rowData.getEntityPrefix());
            case MODEL_PREFIX ->
                ListBean.noNullList(rowData.getModelPrefix());
            default ->
                List.of();
        };
    }

    @Override
    public List<MtbListResultContextDto> getRowContexts() {
        return List.of();
    }

    private EntityPropertyColumnData rowData() {
        return columnData.getEntityPropertyData(propertyIds.get(currentRowIndex));
    }

    private static List<String> getAvailableColumnIDs() {
        return new ArrayList<>(Stream.of(PredefinedColumn.TITLE, PredefinedColumn.DEFINITION,
                PredefinedColumn.ENTITY, PredefinedColumn.HOME_MODEL, PredefinedColumn.PRIMARY_KEY,
                PredefinedColumn.ENTITY_DEFINITION, PredefinedColumn.MODELS, PredefinedColumn.ENTITY_PREFIX,
                PredefinedColumn.MODEL_PREFIX)
                .map(PredefinedColumn::getId)
                .toList());
    }
}
