/*
 * Defines a forward-only cursor over a tabular list result, along with helpers that pick the
 * columns and resolve their titles. A caller reads the column IDs and titles, then calls nextRow
 * while hasMoreRows is true. After each step the per-row getters describe the current row.
 * filterAndSortColumns picks and orders the columns, and fetchColumnTitles labels them from three
 * sources in turn: predefined columns, metadata types, then attribute titles from the database.
 */
package se.pelrabex.mt.backend.ejb.beans.query.list;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.mt.backend.dto.documents.MtbDocumentIdDto;
import se.pelrabex.mt.backend.dto.query.MtbListResultContextDto;
import se.pelrabex.mt.backend.web.utils.JPQLResultSet;

public interface ListResultTable<IdType> {
    List<String> getColumnIDs();
    Map<String, String> getColumnTitles();

    boolean hasMoreRows();
    void nextRow();

    IdType getRowId();
    default String getRowWebId() {
        return null;
    }
    default String getRowPrefix() {
        return null;
    }

    List<Object> getCellValue(String columnId);
    List<MtbListResultContextDto> getRowContexts();

    /**
     * Returns null unless an implementation overrides it for a document column.
     */
    default List<MtbDocumentIdDto> getDocuments(String columnId) {
        return null;
    }
    String getRowIcon();

    /**
     * With no filter, the result is just the title column. Otherwise a column is kept only when
     * the filter gives it a position, and columns are sorted by that position. Example: with
     * title→0, id→1 and all else empty, the result is [title, id].
     */
    static List<String> filterAndSortColumns(List<String> listOfColumnIDs,
                                             Function<String, Optional<Integer>> columnFilter) {
        if (columnFilter == null) {
            return List.of(PredefinedColumn.TITLE.getId());
        }

        final Predicate<? super String> filter = c -> columnFilter.apply(c).isPresent();
        final Comparator<? super String> sorter = Comparator.comparingInt(c -> columnFilter.apply(c).get());

        return listOfColumnIDs.stream()
                .filter(filter)
                .sorted(sorter)
                .toList();
    }

    /**
     * Columns that match none of the three sources get no entry in the returned map.
     */
    static Map<String, String> fetchColumnTitles(EntityManager em,
                                                 String languageUUID,
                                                 List<String> columnIDs,
                                                 Map<String, MetaDataType> dataTypes) {
        Map<String, String> titles = new HashMap<>();
        // Works on a copy so that removing resolved IDs leaves the caller's list untouched.
        List<String> columnIDsCopy = new ArrayList<>(columnIDs);

        columnIDsCopy.forEach(columnID ->
                PredefinedColumn.valueOfId(columnID)
                        .ifPresent(value -> titles.put(columnID, value.getTitle())));
        columnIDsCopy.removeAll(titles.keySet());
        if (!columnIDsCopy.isEmpty() && dataTypes != null && !dataTypes.isEmpty()) {
            dataTypes.values().stream()
                    .filter(metaDataType -> columnIDsCopy.contains(metaDataType.getID()))
                    .forEach(metaDataType -> titles.put(metaDataType.getID(), metaDataType.getTitle()));
            columnIDsCopy.removeAll(titles.keySet());
        }

        // Only "attr."-prefixed columns can be resolved by the query.
        columnIDsCopy.removeIf(id -> !id.startsWith("attr."));
        if (!columnIDsCopy.isEmpty()) {
            final Query q = em.createNamedQuery("attributes.titles")
                    .setParameter("uuids", columnIDsCopy.stream()
                            .map(columnID -> columnID.replace("attr.", "")).toList())
                    .setParameter("langUUID", languageUUID);
            final JPQLResultSet rs = new JPQLResultSet(q.getResultList());

            // Each result row holds two values, read in order: the attribute UUID, which gets its
            // "attr." prefix restored, and then its title.
            while (rs.nextRow()) {
                titles.put("attr." + rs.nextString(), rs.nextString());
            }
        }

        return titles;
    }
}
