package se.pelrabex.extensions.store.query;

import java.util.List;
import java.util.Locale;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.extensions.type.SymbolType;

/**
 * A query on the symbols of a workspace.
 */
public interface MTSymbolQuery extends MTQuery, MTPatternQuery, MTSortableQuery {

    MTSymbolQuery select(List<Long> ids);

    MTSymbolQuery selectByUUID(List<String> uuids);

    MTSymbolQuery selectAll();

    /**
     * Selects the symbols that no model uses.
     */
    MTSymbolQuery selectUnused();

    MTSymbolQuery selectByNamedQuery(MTNamedQuery namedQuery);

    /**
     * Selects the symbols that appear in the models.
     */
    MTSymbolQuery selectByModels(MTModelHeader... models);

    MTSymbolQuery withTypes(SymbolType... types);

    MTSymbolQuery withAttributeTypeUUIDs(List<String> attributeTypeUUIDs);

    MTSymbolQuery withAttributeDataTypes(List<String> dataTypes);

    MTSymbolQuery withAttributeValues(MTAttributeFilter filter);

    /**
     * Keeps what has one of the categories. A store that keeps no categories throws
     * UnsupportedOperationException.
     */
    default MTSymbolQuery withCategories(boolean includeNoCategory, MTCategoryHeader... categories) {
        throw new UnsupportedOperationException();
    }

    /**
     * Keeps what has one of the statuses. A store that keeps no statuses throws
     * UnsupportedOperationException.
     */
    default MTSymbolQuery withStatuses(boolean includeNoStatus, MTStatusHeader... statuses) {
        throw new UnsupportedOperationException();
    }

    /**
     * Keeps the symbols connected to the documents.
     */
    MTSymbolQuery withDocuments(Document.DocumentID... documents);

    MTSymbolQuery withCurrentRevisions();

    MTSymbolQuery withLockedRevisions(boolean includeInitialRevisions);

    /**
     * Keeps the symbols of locked model revisions only (true) or of current ones only (false).
     */
    MTSymbolQuery inLockedModels(boolean includeInitialModelRevisions);

    @Override
    MTSymbolQuery withPattern(String pattern, MTLanguage language, boolean exactMatch, boolean ignoreCase);

    /**
     * Titles containing the pattern, in any case.
     */
    default MTSymbolQuery withPattern(String pattern, MTLanguage language) {
        return withPattern(pattern, language, false, true);
    }

    @Override
    MTSymbolQuery sort(SortColumn column, boolean ascending, MTLanguage language, Locale sortLocale);
}
