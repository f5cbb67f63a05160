/*
 * Selects entity property IDs for a query. The constructor reads the selection, title pattern,
 * sort settings and symbol and model filters from a query XML element. executeQuery fetches IDs
 * through QueryBean, narrows them by title, sorts them, and stores them in the QueryResult under
 * EntityPropertyEntity.
 */
package se.pelrabex.mt.backend.ejb.beans.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;

import se.pelrabex.mt.backend.ejb.beans.SearchSpace;
import se.pelrabex.mt.backend.ejb.beans.SortColumn;
import se.pelrabex.mt.backend.ejb.beans.SqlBean;
import se.pelrabex.mt.backend.ejb.beans.query.plugin.MTNamedQuery;
import se.pelrabex.mt.backend.ejb.beans.query.plugin.MTQueryProvider;
import se.pelrabex.mt.backend.web.db.entities.EntityPropertyEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;

public class EntityPropertySubQuery extends SubQuery {

    private final QueryBean queryBean;
    private final SqlBean sqlBean;
    private final SearchSpace searchSpace;
    private final boolean selectAll;
    private final List<String> selectUUIDList;
    private final String titlePattern;
    private final LanguageEntity titleLanguage;
    private final SortColumn sortColumn;
    private final boolean ascending;
    private final LanguageEntity sortLanguage;
    private final Locale sortLocale;
    private final List<MTNamedQuery> symbolFilter;
    private final List<MTNamedQuery> modelFilter;

    EntityPropertySubQuery(final QueryBean queryBean,
                           final SqlBean sqlBean,
                           final SearchSpace searchSpace,
                           final LanguageEntity language,
                           final Collection<MTQueryProvider> queryProviders,
                           final Element queryElement
    ) {
        // Unlike the document query, ascending here is read without a true fallback. The symbol
        // and model filters are resolved against the given query providers.
        this(queryBean, sqlBean, searchSpace, language,
             QueryXMLReader.readBoolean(queryElement, "select-all"),
             QueryXMLReader.readStringList(queryElement, "select-uuid-list"),
             QueryXMLReader.readText(queryElement, "title-pattern"),
             QueryXMLReader.readLanguage(searchSpace.getRepository(), queryElement, "title-language"),
             QueryXMLReader.readSortColumn(queryElement, "sort-column"),
             QueryXMLReader.readBoolean(queryElement, "ascending"),
             QueryXMLReader.readLanguage(searchSpace.getRepository(), queryElement, "sort-language"),
             QueryXMLReader.readLocale(queryElement, "sort-locale"),
             QueryXMLReader.readNamedQueryList(queryElement, "symbol-filter", queryProviders),
             QueryXMLReader.readNamedQueryList(queryElement, "model-filter", queryProviders)
        );
    }

    private EntityPropertySubQuery(
            final QueryBean queryBean,
            final SqlBean sqlBean,
            final SearchSpace searchSpace,
            final LanguageEntity language,
            final boolean selectAll,
            final List<String> selectUUIDList,
            final String titlePattern,
            final LanguageEntity titleLanguage,
            final SortColumn sortColumn,
            final boolean ascending,
            final LanguageEntity sortLanguage,
            final Locale sortLocale,
            final List<MTNamedQuery> symbolFilter,
            final List<MTNamedQuery> modelFilter
    ) {
        super(language);
        this.queryBean = queryBean;
        this.sqlBean = sqlBean;
        this.searchSpace = searchSpace;
        this.selectAll = selectAll;
        this.selectUUIDList = selectUUIDList;
        this.titlePattern = titlePattern;
        this.titleLanguage = titleLanguage;
        this.sortColumn = sortColumn;
        this.ascending = ascending;
        this.sortLanguage = sortLanguage;
        this.sortLocale = sortLocale;
        this.symbolFilter = symbolFilter;
        this.modelFilter = modelFilter;
    }

    @Override
    protected void executeQuery(final QueryResult result) {
        // Stays empty when neither selection mode is set, so nothing further is fetched and an
        // empty list is stored.
        List<Long> properties = new ArrayList<>();

        // select-all takes precedence over the UUID list, and the UUID list is passed as a fresh
        // copy.
        if (selectAll) {
            properties = queryBean.selectEntityProperties(searchSpace);
        } else if (selectUUIDList != null) {
            properties = queryBean.selectEntityPropertiesByUUID(searchSpace, new ArrayList<>(selectUUIDList));
        }

        // Filtering is skipped entirely for an empty selection.
        if (!properties.isEmpty()) {
            List<Long> onSymbols = null;
            if (symbolFilter != null && !symbolFilter.isEmpty()) {
                throw new RuntimeException("Not yet implemented");

            }

            List<Long> onModels = null;
            if (modelFilter != null && !modelFilter.isEmpty()) {
                throw new RuntimeException("Not yet implemented");
            }

            if (titlePattern != null || (symbolFilter != null)
                || (modelFilter != null)) {
                // The title language is passed as its id, or as null when none was given. The
                // symbol and model ID lists reach this call as null.
                properties = queryBean.filterEntityProperties(properties, titlePattern,
                                                              titleLanguage == null ? null : titleLanguage.getId(),
                                                              onSymbols, onModels);
            }
        }

        // Sorting needs both a column and a language and is skipped for zero or one property,
        // since the order cannot change.
        if (sortColumn != null && sortLanguage != null && properties.size() > 1) {
            final SortColumn dbColumn = SortColumn.valueOf(sortColumn.name());
            properties = queryBean.sortEntityProperties(properties, dbColumn, sortLanguage.getId(), sortLocale);

            // QueryBean sorts ascending, so descending order is produced by reversing that result.
            if (!ascending) {
                Collections.reverse(properties);
            }
        }

        result.setIDs(EntityPropertyEntity.class, properties);
    }

    @Override
    protected boolean hasSelection() {
        // Only select-all or a UUID list count as a selection; a title pattern or filters alone do
        // not.
        return selectAll || selectUUIDList != null;
    }

}
