/*
 * Holds an immutable query over document types. Each builder method returns a new instance and
 * never changes the current one. Selection methods start a fresh query and drop any filters and
 * sort, while the filter and sort methods copy every other field across. executeSubQuery first
 * builds an ID list from a single selection, then sends it through one QueryService filter call
 * and an optional sort, and stores the IDs in the result. serializeSubQuery and the Element
 * constructor use the same element names, so a query written to XML can be read back.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.query.MTDocumentTypeQuery;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTPatternQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.server.QueryService;

public class MTDocumentTypeQueryImpl extends MTQueryImpl implements MTDocumentTypeQuery {
    
    /**
     * Only one selection kind is meant to be active. executeSubQuery checks them in this order:
     * all or unused, then the ID list, then the UUID list, then the named query.
     */
    private final boolean selectAll;
    private final boolean selectUnused;
    private final List<Long> selectIdList;
    private final List<String> selectUUIDList;
    private final MTNamedQuery namedQuery;
    private final Date withChangesSince;
    private final String titlePattern;
    private final MTLanguage titleLanguage;
    private final SortColumn sortColumn;
    private final boolean ascending;
    private final MTLanguage sortLanguage;
    private final Locale sortLocale;
    /**
     * Null means no missing-translations filter. The builder only ever sets it to true, and a
     * non-null value makes executeSubQuery run the filter step.
     */
    private final Boolean withMissingTranslations;

    MTDocumentTypeQueryImpl(MTQueryImpl other) {
        // Derives an empty query from other, with no selection, filter or sort, and ascending set
        // to false.
        this(other, false, false, null, null, null, null, null, null, null, false, null, null, null);
    }

    /**
     * Rebuilds a query from the XML written by serializeSubQuery. Language elements are resolved
     * through other's store, and the named query is resolved through that store's query providers.
     */
    MTDocumentTypeQueryImpl(MTQueryImpl other, Element queryElement) {
        this(other, readBoolean(queryElement, "select-all"), 
                readBoolean(queryElement, "select-unused"), 
                readLongList(queryElement, "select-id-list"),
                readStringList(queryElement, "select-uuid-list"),
                readNamedQuery(queryElement, "select-named-query", other.getStore().getQueryProviders()),
                readDate(queryElement, "with-changes-since"),
                readText(queryElement, "title-pattern"),
                readLanguage(other.getStore(), queryElement, "title-language"),
                readSortColumn(queryElement, "sort-column"),
                readBoolean(queryElement, "ascending"),
                readLanguage(other.getStore(), queryElement, "sort-language"),
                readLocale(queryElement, "sort-locale"),
                readBooleanObject(queryElement, "with-missing-translations"));
    }
    
    private MTDocumentTypeQueryImpl(MTQueryImpl other, boolean selectAll,
                boolean selectUnused, List<Long> selectIDList,
                List<String> selectUUIDList,
                MTNamedQuery namedQuery,
                Date withChangesSince, String titlePattern,
                MTLanguage titleLanguage,
                SortColumn sortColumn, boolean ascending,
                MTLanguage sortLanguage, Locale sortLocale,
                Boolean withMissingTranslations) {
        super(MTDocumentType.class, other,
              new HashSet<>(), new HashSet<>());
        this.selectAll = selectAll;
        this.selectUnused = selectUnused;
        this.selectIdList = selectIDList;
        this.selectUUIDList = selectUUIDList;
        this.namedQuery = namedQuery;
        this.withChangesSince = withChangesSince;
        this.titlePattern = titlePattern;
        this.titleLanguage = titleLanguage;
        this.sortColumn = sortColumn;
        this.ascending = ascending;
        this.sortLanguage = sortLanguage;
        this.sortLocale = sortLocale;
        this.withMissingTranslations = withMissingTranslations;
    }

    @Override
    protected boolean hasSelection() {
        // Only the five selection kinds count here. A query that has only a pattern, a change date
        // or a sort reports no selection.
        return selectAll || selectUnused || selectIdList != null
                || selectUUIDList != null || namedQuery != null;
    }

    @Override
    public MTQuery.State getState() {
        // Every getter reads the enclosing final fields, so the returned state always matches this
        // query.
        return new DefaultQueryState() {
            @Override
            public boolean isSelectAll() {
                return selectAll;
            }

            @Override
            public boolean isSelectUnused() {
                return selectUnused;
            }

            @Override
            public boolean isSelectByIDs() {
                return selectIdList != null;
            }

            @Override
            public List<Long> getIDs() {
                return selectIdList;
            }

            @Override
            public boolean isSelectByUUIDs() {
                return selectUUIDList != null;
            }

            @Override
            public List<String> getUUIDs() {
                return selectUUIDList;
            }

            @Override
            public boolean isSelectNamedQuery() {
                return namedQuery != null;
            }

            @Override
            public MTNamedQuery getNamedQuery() {
                return namedQuery;
            }

            @Override
            public boolean isWithChangesSince() {
                return withChangesSince != null;
            }

            @Override
            public Date getChangesDate() {
                return withChangesSince;
            }

            @Override
            public boolean isWithPattern() {
                return titlePattern != null;
            }
            
            @Override
            public String getPattern() {
                return titlePattern;
            }

            @Override
            public MTLanguage getPatternLanguage() {
                return titleLanguage;
            }

            @Override
            public boolean isSort() {
                // Needs both a column and a language, the same test executeSubQuery applies. A
                // column with a null language means the query is not sorted.
                return sortColumn != null && sortLanguage != null;
            }

            @Override
            public boolean isSortAscending() {
                return ascending;
            }

            @Override
            public MTQuery.SortColumn getSortColumn() {
                return sortColumn;
            }

            @Override
            public MTLanguage getSortLanguage() {
                return sortLanguage;
            }

            @Override
            public Locale getSortLocale() {
                return sortLocale;
            }

            @Override
            public boolean isWithMissingTranslations() {
                // Reports only whether the filter was requested, not the Boolean value itself.
                return withMissingTranslations != null;
            }
            
        };
    }

    @Override
    public void serializeSubQuery(Element queryElement) {
        writeBoolean(queryElement, "select-all", selectAll);
        writeBoolean(queryElement, "select-unused", selectUnused);
        writeLongList(queryElement, "select-id-list", selectIdList);
        writeStringList(queryElement, "select-uuid-list", selectUUIDList);
        writeNamedQuery(queryElement, "select-named-query", namedQuery);
        writeDate(queryElement, "with-changes-since", withChangesSince);
        writeText(queryElement, "title-pattern", titlePattern);
        writeLanguage(queryElement, "title-language", titleLanguage);
        writeSortColumn(queryElement, "sort-column", sortColumn);
        writeBoolean(queryElement, "ascending", ascending);
        writeLanguage(queryElement, "sort-language", sortLanguage);
        writeLocale(queryElement, "sort-locale", sortLocale);
        writeBoolean(queryElement, "with-missing-translations", withMissingTranslations);
    }

    public MTDocumentTypeQuery select(List<Long> ids) {
        // Copies the list, so later changes the caller makes to ids do not reach this query. A
        // null list leaves no ID selection. Like the other selection methods, it clears the
        // pattern, change date, missing-translations filter and sort.
        return new MTDocumentTypeQueryImpl(this, false, 
                false, ids == null ? null : new ArrayList<Long>(ids), null, null, null, null, null, null,
                false, null, null, null);
    }

    @Override
    public MTDocumentTypeQuery selectByUUID(List<String> uuids) {
        // Behaves like select(List), but the copied list selects by UUID, and the UUIDs are turned
        // into IDs only when the query is executed.
        return new MTDocumentTypeQueryImpl(this, false, false, 
                null, uuids == null ? null : new ArrayList<String>(uuids), null, null, null, null, null, false,
                null, null, null);
    }

    public MTDocumentTypeQuery selectAll() {
        return new MTDocumentTypeQueryImpl(this, true,
                   false, null, null, null, null, null, null, null, false,
                   null, null, null);
    }

    public MTDocumentTypeQuery selectUnused() {
        return new MTDocumentTypeQueryImpl(this, false,
                true, null, null, null, null, null, null, null, false,
                null, null, null);
    }

    /**
     * The named query is executed only in executeSubQuery, and only its document-type IDs are
     * used.
     */
    public MTDocumentTypeQuery selectByNamedQuery(MTNamedQuery namedQuery) {
        return new MTDocumentTypeQueryImpl(this, false, false, null, null,
                                namedQuery, null, null, null, null, false,
                                null, null, null);
    }

    @Override
    public MTDocumentTypeQuery withPattern(String pattern, MTLanguage language, boolean exactMatch,
            boolean ignoreCase)
    {
        // The pattern is validated before the flags are added, and MTPatternQuery.addFlags encodes
        // exactMatch and ignoreCase into the stored pattern string. The language given becomes
        // titleLanguage, and a null language is passed to the filter as a null language ID.
        pattern = validate(pattern);
        return new MTDocumentTypeQueryImpl(this, selectAll, selectUnused, selectIdList,
            selectUUIDList, namedQuery, withChangesSince,
                MTPatternQuery.addFlags(pattern, exactMatch, ignoreCase),
            language, sortColumn, ascending, sortLanguage, sortLocale, withMissingTranslations);
    }

    @Override
    public MTDocumentTypeQuery withChangesSince(Date date) {
        // Replaces any earlier change date and keeps the selection, pattern and sort. A null date
        // removes this criterion from the filter condition.
        return new MTDocumentTypeQueryImpl(this, selectAll, selectUnused, selectIdList,
            selectUUIDList, namedQuery, date, titlePattern, titleLanguage,
            sortColumn, ascending, sortLanguage, sortLocale, withMissingTranslations);
    }

    @Override
    public MTDocumentTypeQuery withMissingTranslations() {
        return new MTDocumentTypeQueryImpl(this, selectAll, selectUnused, selectIdList,
            selectUUIDList, namedQuery, withChangesSince, titlePattern, titleLanguage,
            sortColumn, ascending, sortLanguage, sortLocale, true);
    }

    @Override
    public MTDocumentTypeQuery sort(SortColumn sortColumn, boolean ascending,
            MTLanguage language, Locale locale) {
        // Replaces the whole previous sort setting. If language is null, executeSubQuery skips
        // sorting even when a column is given.
        return new MTDocumentTypeQueryImpl(this, selectAll, selectUnused, selectIdList,
            selectUUIDList, namedQuery, withChangesSince, titlePattern, titleLanguage,
            sortColumn, ascending, language, locale, withMissingTranslations);
    }

    @Override
    public void executeSubQuery(MTQueryResultImpl result) {
        // With no selection the list stays empty, so the filter and sort steps that follow also
        // work on an empty list.
        List<Long> documentTypes = new ArrayList<Long>();
        if (selectAll || selectUnused) {
            // selectAll and selectUnused are passed together in one service call, and the service
            // decides what both flags mean.
            documentTypes = service(QueryService.class).selectDocumentTypes(repoID(), selectAll, selectUnused);
        } else if (selectIdList != null) {
            // The stored list is used as it is. select() made a copy of the caller's list, but
            // this list reaches the filter and sort calls and, without them, the result, and the
            // reverse step below reorders in place whatever list it gets.
            documentTypes = selectIdList;
        } else if (selectUUIDList != null) {
            documentTypes = service(QueryService.class).selectDocumentTypesByUUID(repoID(), selectUUIDList);
        } else if (namedQuery != null) {
            // Runs the named query's own document-type query recursively and takes the IDs it
            // finds.
            documentTypes = namedQuery.getQuery().documentTypes().execute().getIDs(MTDocumentType.class);
        }
        // Applies all three filter criteria in one call, and any that are null are passed on as
        // null.
        if (titlePattern != null || withChangesSince != null || withMissingTranslations != null) {
            documentTypes = service(QueryService.class).filterDocumentTypes(repoID(), documentTypes, 
                    titlePattern, titleLanguage == null ? null : titleLanguage.getID(), withChangesSince,
                    withMissingTranslations);
        }
        if (sortColumn != null && sortLanguage != null) {
            // Maps between the two enums by constant name. valueOf throws IllegalArgumentException
            // if QueryService.SortColumn has no constant with that name.
            QueryService.SortColumn dbColumn = QueryService.SortColumn.valueOf(sortColumn.name());
            // Sorting is scoped by workspaceID(), while selection and filtering use repoID().
            documentTypes = service(QueryService.class).sortDocumentTypes(workspaceID(),
                    documentTypes, dbColumn, sortLanguage.getID(), sortLocale);
            // A descending order comes from reversing the ascending result in place. For example,
            // [3, 1, 2] sorted to [1, 2, 3] becomes [3, 2, 1].
            if (!ascending) Collections.reverse(documentTypes);
        }
        // The IDs are stored under MTDocumentType.class, the same key the named-query branch reads
        // back with getIDs.
        result.setIDs(MTDocumentType.class, documentTypes);
    }    
}
