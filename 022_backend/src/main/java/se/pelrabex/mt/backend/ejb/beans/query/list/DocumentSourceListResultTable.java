/*
 * Presents the documents found by a query as the rows of a list table. The constructor pairs each
 * source with its requested document IDs, matched by source ID, and builds a
 * DocumentSourceIterator over them. It also collects the list-column metadata types of all sources
 * to derive the column IDs and titles. Rows come in the iterator's title order: nextRow advances
 * currentDocument and every row getter reads from it, so nextRow must be called before the first
 * getter. Cell values are looked up through the metadata types, while row contexts are loaded
 * through the entity manager.
 */
package se.pelrabex.mt.backend.ejb.beans.query.list;

import jakarta.persistence.EntityManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.mt.backend.dto.query.MtbListResultContextDto;
import se.pelrabex.mt.backend.dto.query.MtbQueryContextType;
import se.pelrabex.mt.backend.dto.query.MtbQueryType;
import se.pelrabex.mt.backend.ejb.beans.SqlUtils;
import se.pelrabex.mt.backend.ejb.beans.documents.DocumentBean;
import se.pelrabex.mt.backend.ejb.beans.query.QueryResult;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity;
import se.pelrabex.mt.backend.web.db.entities.ExternalDocEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.SymbolEntity;

/**
 * Exposes the result of a query for documents as a {@link ListResultTable}.
 *
 */
public class DocumentSourceListResultTable implements ListResultTable<Document.DocumentID>{
    private final DocumentSourceIterator it;
    private final Map<String, MetaDataType> dataTypes;
    private final QueryResult queryResult;
    private final EntityManager em;
    private final DocumentBean documentBean;
    private final LanguageEntity language;
    private final List<String> columnIDs;
    private final Map<String, String> columnTitles;
    private Document currentDocument;

    public DocumentSourceListResultTable(Map<String, List<String>> documentIDs,
            Collection<DocumentSource> documentSources,
            DocumentBean documentBean, QueryResult queryResult,
            EntityManager entityManager, LanguageEntity language,
            Function<String, Optional<Integer>> columnFilter) {
        this.queryResult = queryResult;
        this.em = entityManager;
        this.documentBean = documentBean;
        this.language = language;
        Map<DocumentSource, List<String>> sourceToDocId = documentSources.stream()
                .collect(Collectors.toMap(Function.identity(), source -> documentIDs.getOrDefault(source.getID(), List.of())));
        this.it = new DocumentSourceIterator(sourceToDocId);
        // Keyed by metadata type ID across all sources; toMap throws IllegalStateException if two
        // list-column types share an ID.
        this.dataTypes = documentSources.stream()
                .flatMap(source -> source.getMetaDataTypes().stream())
                .filter(MetaDataType::isListColumn)
                .collect(Collectors.toMap(MetaDataType::getID, Function.identity()));
        // The columns are chosen before the titles are fetched, because titles are fetched only
        // for the chosen column IDs.
        columnIDs = ListResultTable.filterAndSortColumns(getAvailableColumnIDs(dataTypes), columnFilter);
        columnTitles = ListResultTable.fetchColumnTitles(em, language.getUuid(), columnIDs, dataTypes);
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
        return it.hasNext();
    }

    @Override
    public void nextRow() {
        this.currentDocument = it.next();
    }

    @Override
    public Document.DocumentID getRowId() {
        return currentDocument.getGlobalID();
    }

    @Override
    public String getRowIcon() {
        // Null when the document has no icon; otherwise the icon's string form.
        return currentDocument.getIcon() != null ? currentDocument.getIcon().toString() : null;
    }

    @Override
    public String getRowPrefix() {
        // Null when documentBean does not map the document to an external document entity.
        return documentBean.asMTDocument(currentDocument)
                .map(ExternalDocEntity::getPrefix).orElse(null);
    }

    @Override
    public List<MtbListResultContextDto> getRowContexts() {
        List<MtbListResultContextDto> contexts = new ArrayList<>();

        // Copied into a mutable list because removeFirstNElements takes chunks out of it, and each
        // chunk becomes one IN query. Model contexts come before symbol contexts in the result.
        List<Long> modelIDsDocumentConnectedTo = new ArrayList<>(queryResult.getResultContexts(MtbQueryType.DOCUMENT,
                MtbQueryContextType.MODEL, currentDocument.getGlobalID()));
        if (!modelIDsDocumentConnectedTo.isEmpty()) {
            List<Long> subset;
            while (!(subset = SqlUtils.removeFirstNElements(modelIDsDocumentConnectedTo)).isEmpty()) {
                List<ChartModelEntity> models = em.createQuery("SELECT m FROM ChartModelEntity m WHERE m.id IN :modelIDs")
                        .setParameter("modelIDs", subset)
                        .getResultList();
                contexts.addAll(models.stream()
                        .map(modelEntity -> new MtbListResultContextDto(MtbQueryContextType.MODEL,
                                UUID.fromString(modelEntity.getUuid()), modelEntity.getWebID(),
                                modelEntity.getPrefix(), modelEntity.getTitle(language),
                                "icon:model/" + modelEntity.getModelType()))
                        .toList());
            }
        }

        List<Long> symbolIDsDocumentConnectedTo = new ArrayList<>(queryResult.getResultContexts(MtbQueryType.DOCUMENT,
                MtbQueryContextType.SYMBOL, currentDocument.getGlobalID()));
        if (!symbolIDsDocumentConnectedTo.isEmpty()) {
            List<Long> subset;
            while (!(subset = SqlUtils.removeFirstNElements(symbolIDsDocumentConnectedTo)).isEmpty()) {
                List<SymbolEntity> symbols = em.createQuery("SELECT s FROM SymbolEntity s WHERE s.id IN :symbolIDs")
                        .setParameter("symbolIDs", subset)
                        .getResultList();
                contexts.addAll(symbols.stream()
                        .map(symbolEntity -> new MtbListResultContextDto(MtbQueryContextType.SYMBOL,
                                UUID.fromString(symbolEntity.getUuid()), symbolEntity.getWebID(), symbolEntity.getPrefix(),
                                symbolEntity.getTitle(language),
                                "icon:symbol/" + symbolEntity.getAlternativeSymbol()))
                        .toList());
            }
        }

        return contexts;
    }

    @Override
    public List<Object> getCellValue(String columnId) {
        MetaDataType<?> type = getDataType(dataTypes, currentDocument, columnId);
        // A column with no matching metadata type for this document's source gives an empty cell.
        if (type == null) {
            return List.of();
        }

        return ListBean.noNullList(currentDocument.getMetaData(type.getID())
                .map(data -> {
                    // Only the LINK column renders URL values in the HTML link form; other columns
                    // and other value kinds use stringPresentation. When the document has no value
                    // for the type, null is passed to noNullList.
                    if (columnId.equals(MetaDataType.ColumnType.LINK.getId())
                            && (data instanceof MetaData.UrlValue)) {
                        return getLinkString((MetaData.UrlValue) data);
                    }
                    return data.stringPresentation();
                }).orElse(null));
    }

    private MetaDataType<?> getDataType(Map<String, MetaDataType> dataTypes, Document document, String columnId) {
        // A predefined column ID resolves to a type from the current document's source whose
        // column type matches and is compatible with the data type, and findAny picks one of them
        // if several qualify. If none qualifies, the mapping yields empty and the lookup falls
        // back to dataTypes.get(columnId). A custom column ID is looked up directly by metadata
        // type ID.
        return MetaDataType.ColumnType.fromId(columnId)
                .map(columnType -> dataTypes.values().stream()
                        .filter(t -> document.getSource().getID().equals(t.getDocumentSource().getID()))
                        .filter(t -> (t.getColumnType() == columnType) && columnType.isCompatibleWith(t.getDataType()))
                        .findAny().orElse(null))
                .orElseGet(() -> dataTypes.get(columnId));
    }

    private String getLinkString(MetaData.UrlValue value) {
        // With prefix "P:" and relative path "x/y" this gives
        // "<html><nobr><b>P:</b>x/y</nobr></html>"; without a prefix the plain string form is
        // used.
        return value.getPrefix().map(prefix -> "<html><nobr><b>" + prefix.getValue() 
                + "</b>" + value.getRelativePath().get() + "</nobr></html>")
                .orElse(value.stringPresentation());
    }

    private static List<String> getAvailableColumnIDs(Map<String, MetaDataType> dataTypes) {
        // Lists each predefined column type present among the non-image types once, in the natural
        // order of ColumnType.
        List<String> columns = dataTypes.values().stream()
                .filter(t -> t.getDataType() != MetaData.ImageValue.class)
                .map(MetaDataType::getColumnType)
                .filter(MetaDataType.ColumnType::isPredefined)
                .distinct()
                .sorted()
                .map(MetaDataType.ColumnType::getId)
                .collect(Collectors.toList());
        // Usages always follows the predefined columns, and the IDs of custom non-image types come
        // after it; image-valued types never become columns.
        columns.add(PredefinedColumn.USAGES.getId());
        columns.addAll(dataTypes.values().stream()
                .filter(t -> t.getDataType() != MetaData.ImageValue.class)
                .filter(t -> t.getColumnType() == MetaDataType.ColumnType.CUSTOM)
                .map(MetaDataType::getID)
                .collect(Collectors.toList()));
        return columns;
    }
}
