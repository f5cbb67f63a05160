/*
 * Builds an immutable query over variable ids: each builder method returns a new instance.
 * executeSubQuery turns the query state into an id list in three stages: selection, an optional
 * filter by title pattern or change date, and an optional sort. Only one selection is used, picked
 * in a fixed order, and each select method drops any pattern, date and sort already set, so a
 * selection must be chosen before withPattern, withChangesSince or sort. The full state
 * round-trips through an XML element via serializeSubQuery and the reading constructor, and
 * getState exposes it read-only.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTPatternQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTVariableQuery;
import se.pelrabex.mt.server.QueryService;

public class MTVariableQueryImpl
    extends MTQueryImpl
    implements MTVariableQuery, Cloneable
{

    /**
     * Selection fields; hasSelection is true when any one of them is set.
     */
    private final boolean selectAll;
    private final boolean selectUnusedRoots;
    private final List<Long> selectIdList;
    private final List<String> selectKeysList;
    private final List<String> selectTypesList;
    private final MTNamedQuery namedQuery;

    /**
     * Filters applied on top of whatever the selection yields.
     */
    private final Date withChangesSince;
    private final String titlePattern;
    private final MTLanguage titleLanguage;

    /**
     * Sorting runs only when both sortColumn and sortLanguage are set; otherwise ascending has no
     * effect.
     */
    private final MTQuery.SortColumn sortColumn;
    private final boolean ascending;
    private final MTLanguage sortLanguage;
    private final Locale sortLocale;


    MTVariableQueryImpl( MTQueryImpl other ) {
        // Starts with no selection, no filter and no sort.
        this( other, false, false, null, null, null, null, null, null, null, null, false, null, null );
    }

    /**
     * Reads each field from the child element of the given name; these names must stay in step
     * with serializeSubQuery.
     */
    MTVariableQueryImpl( MTQueryImpl other, Element queryElement ) {
        this( other,
            readBoolean(queryElement, "select-all"),
            readBoolean(queryElement, "select-unused-roots"),
            readLongList(queryElement, "select-id-list"),
            readStringList(queryElement, "select-keys-list"),
            readStringList(queryElement, "select-types-list"),
            readNamedQuery(queryElement, "select-named-query", other.getStore().getQueryProviders()),
            readDate(    queryElement, "with-changes-since"),
            readText(    queryElement, "title-pattern"),
            readLanguage(other.getStore(), queryElement, "title-language"),
            readSortColumn(queryElement, "sort-column"),
            readBoolean( queryElement, "ascending"),
            readLanguage(other.getStore(), queryElement, "sort-language"),
            readLocale(queryElement, "sort-locale")
        );
    }

    private MTVariableQueryImpl(
        MTQueryImpl other,
        boolean selectAll,
        boolean selectUnusedRoots,
        List<Long> selectIdList,
        List<String> selectKeysList,
        List<String> selectTypesList,
        MTNamedQuery namedQuery,
        Date withChangesSince,
        String titlePattern,
        MTLanguage titleLanguage,
        MTQuery.SortColumn sortColumn,
        boolean ascending,
        MTLanguage sortLanguage,
        Locale sortLocale
    ) {
        // Element type is fixed to MTVariable; the two empty sets are passed to the superclass.
        super( MTVariable.class, other, new HashSet(), new HashSet() );
        this.selectAll = selectAll;
        this.selectUnusedRoots = selectUnusedRoots;
        this.selectIdList = selectIdList;
        this.selectKeysList = selectKeysList;
        this.selectTypesList = selectTypesList;
        this.namedQuery = namedQuery;
        this.withChangesSince = withChangesSince;
        this.titlePattern = titlePattern;
        this.titleLanguage = titleLanguage;
        this.sortColumn = sortColumn;
        this.ascending = ascending;
        this.sortLanguage = sortLanguage;
        this.sortLocale = sortLocale;
    }

    @Override
    protected boolean hasSelection() {
        return selectAll || selectUnusedRoots || selectIdList != null || selectKeysList != null || selectTypesList != null || namedQuery != null;
    }

    public MTQuery.State getState() {
        return new DefaultQueryState() {

            public boolean isSelectAll() {
                return selectAll;
            }

            public boolean isSelectUnused() {
                return selectUnusedRoots;
            }

            public boolean isSelectByIDs() {
                return selectIdList != null;
            }

            public List<Long> getIDs() {
                // Throws NullPointerException when no id selection is set, so check isSelectByIDs
                // first; getKeys and getTypes have the same precondition.
                return Collections.unmodifiableList(selectIdList);
            }

            public boolean isSelectByKeys() {
                return selectKeysList != null;
            }

            public boolean isSelectByTypes() {
                return selectTypesList != null;
            }
            
            public List<String> getKeys() {
                return Collections.unmodifiableList(selectKeysList);
            }

            public List<String> getTypes() {
                return Collections.unmodifiableList(selectTypesList);
            }

            public boolean isSelectNamedQuery() {
                return namedQuery != null;
            }

            public MTNamedQuery getNamedQuery() {
                return namedQuery;
            }

            public boolean isWithChangesSince() {
                return withChangesSince != null;
            }

            public Date getChangesDate() {
                return withChangesSince;
            }

            public boolean isWithPattern() {
                return titlePattern != null;
            }

            public String getPattern() {
                return titlePattern;
            }

            public MTLanguage getPatternLanguage() {
                return titleLanguage;
            }

            public boolean isSort() {
                // Matches the condition in executeSubQuery, so a query with a sort column but no
                // language reports no sort and comes back unsorted.
                return sortColumn != null && sortLanguage != null;
            }

            public boolean isSortAscending() {
                return ascending;
            }

            public MTQuery.SortColumn getSortColumn() {
                return sortColumn;
            }

            public MTLanguage getSortLanguage() {
                return sortLanguage;
            }

            public Locale getSortLocale() {
                return sortLocale;
            }
        };
    }

    @Override
    public void serializeSubQuery( Element queryElement ) {
        writeBoolean(queryElement, "select-all", selectAll);
        writeBoolean(queryElement, "select-unused-roots", selectUnusedRoots);
        writeLongList(queryElement, "select-id-list", selectIdList);
        writeStringList(queryElement, "select-keys-list", selectKeysList);
        writeStringList(queryElement, "select-types-list", selectTypesList);
        writeNamedQuery(queryElement, "select-named-query", namedQuery);
        writeDate(   queryElement, "with-changes-since", withChangesSince);
        writeText(   queryElement, "title-pattern", titlePattern);
        writeLanguage(queryElement, "title-language", titleLanguage);
        writeSortColumn(queryElement, "sort-column", sortColumn);
        writeBoolean(queryElement, "ascending", ascending);
        writeLanguage(queryElement, "sort-language", sortLanguage);
        writeLocale(queryElement, "sort-locale", sortLocale);
    }

    public MTVariableQuery select( List<Long> ids ) {
        // Copies the list, so later changes to the caller's list do not alter this query; every
        // other field is reset, including pattern and sort.
        return new MTVariableQueryImpl(
            this, false, false, ids == null ? null : new ArrayList<Long>(ids), null, null, null, null, null, null, null, false, null, null);
    }

    public MTVariableQuery selectByKeys( List<String> keys ) {
        return new MTVariableQueryImpl(
            this, false, false, null, keys == null ? null : new ArrayList<String>(keys), null, null, null, null, null, null, false, null, null);
    }

    public MTVariableQuery selectAll() {
        return new MTVariableQueryImpl(
            this, true, false, null, null, null, null, null, null, null, null, false, null, null) ;
    }

    public MTVariableQuery selectUnusedDocumentRoots() {
        return new MTVariableQueryImpl(
            this, false, true, null, null, null, null, null, null, null, null, false, null, null);
    }

    public MTVariableQuery selectByNamedQuery( MTNamedQuery namedQuery ) {
        return new MTVariableQueryImpl(
            this, false, false, null, null, null, namedQuery, null, null, null, null, false, null, null);
    }

    public MTVariableQuery selectByTypes( List<String> types ) {
        return new MTVariableQueryImpl(
            this, false, false, null, null, types == null ? null : new ArrayList<String>(types), null, null, null, null, null, false, null, null);
    }

    @Override
    public MTVariableQuery withPattern( String pattern, MTLanguage language, boolean exactMatch, boolean ignoreCase ) {
        // The exact-match and ignore-case flags are folded into the stored pattern string by
        // MTPatternQuery.addFlags rather than kept as separate fields.
        pattern = validate(pattern);
        return new MTVariableQueryImpl(
            this,selectAll, selectUnusedRoots, selectIdList, selectKeysList, selectTypesList, namedQuery, withChangesSince,
            MTPatternQuery.addFlags( pattern, exactMatch, ignoreCase ), language, sortColumn, ascending, sortLanguage, sortLocale);
    }

    @Override
    public MTVariableQuery withChangesSince( Date date ) {
        // Keeps the selection, pattern and sort; only the date changes.
        return new MTVariableQueryImpl(
            this,selectAll, selectUnusedRoots, selectIdList, selectKeysList, selectTypesList, namedQuery, date,
            titlePattern, titleLanguage, sortColumn, ascending, sortLanguage, sortLocale);
    }

    @Override
    public MTVariableQuery sort( MTQuery.SortColumn sortColumn, boolean ascending, MTLanguage language, Locale locale ) {
        return new MTVariableQueryImpl(
            this, selectAll, selectUnusedRoots, selectIdList, selectKeysList, selectTypesList, namedQuery, withChangesSince,
            titlePattern, titleLanguage, sortColumn, ascending, language, locale);
    }

    public void executeSubQuery( MTQueryResultImpl result ) {
        List<Long> variables = new ArrayList<Long>();
        // Selection precedence is: all or unused roots, then ids, then keys, then types, then
        // named query; if none is set the list stays empty. selectUnusedRoots is passed as the
        // flag, so one service call covers both of the first cases.
        if (selectAll || selectUnusedRoots) {
            variables = service(QueryService.class).selectVariables(repoID(), selectUnusedRoots);
        } else if (selectIdList != null) {
            // The given ids are used as they are, unless a filter or sort below passes them
            // through the service.
            variables = selectIdList;
        } else if (selectKeysList != null) {
            variables = service(QueryService.class).selectVariablesByKeys(repoID(), selectKeysList);
        } else if (selectTypesList != null) {
            variables = service(QueryService.class).selectVariablesByTypes(repoID(), selectTypesList);
        } else if (namedQuery != null) {
            // Runs the named query's own variable query and takes the MTVariable ids from its
            // result.
            variables = namedQuery.getQuery().variables().execute().getIDs( MTVariable.class );
        }
        if (titlePattern != null || withChangesSince != null) {
            // A null language id is sent when no title language was given.
            variables = service(QueryService.class).filterVariables(repoID(), variables,
                    titlePattern, (titleLanguage == null) ? null : titleLanguage.getID(), withChangesSince);
        }
        if (sortColumn != null && sortLanguage != null) {
            // The store's sort column is mapped to the service's by enum constant name; a name
            // missing from QueryService.SortColumn makes valueOf throw IllegalArgumentException.
            QueryService.SortColumn dbColumn = QueryService.SortColumn.valueOf(sortColumn.name());
            // Sorting uses the workspace id, while selection and filtering use the repository id.
            variables = service(QueryService.class).sortVariables(workspaceID(), variables, dbColumn, sortLanguage.getID(), sortLocale);
            if (! ascending) {
                // Descending order is made by reversing the sorted list in place; for example, ids
                // [4, 9, 2] become [2, 9, 4].
                Collections.reverse( variables );
            }
        }
        result.setIDs( MTVariable.class, variables );
    }
}
