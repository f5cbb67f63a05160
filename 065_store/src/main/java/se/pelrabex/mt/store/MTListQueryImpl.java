/*
 * Builds, serializes and runs queries that produce an ordered list of MTList IDs. Each instance is
 * immutable. The select methods start a fresh query that keeps only the new selection, while
 * withPattern, withChangesSince and sort copy every other field into a new instance whose parent
 * is the current one. The Element constructor and serializeSubQuery use the same element names, so
 * a saved query loads back only while the two stay in step. executeSubQuery picks one selection,
 * narrows it by title pattern or change date, sorts it, and stores the IDs in the result.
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
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.query.MTListQuery;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTPatternQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.server.QueryService;

public class MTListQueryImpl extends MTQueryImpl implements MTListQuery
{
    /**
     * Selection sources. executeSubQuery honours only the first one that is set, in the order all,
     * IDs, UUIDs, named query.
     */
    private final boolean selectAll;
    private final List<Long> selectIdList;
    private final List<String> selectUUIDList;
    private final MTNamedQuery namedQuery;
    private final Date withChangesSince;
    private final String titlePattern;
    private final MTLanguage titleLanguage;
    /**
     * Sorting happens only when both sortColumn and sortLanguage are non-null. Otherwise ascending
     * and sortLocale have no effect.
     */
    private final MTQuery.SortColumn sortColumn;
    private final boolean ascending;
    private final MTLanguage sortLanguage;
    private final Locale sortLocale;
    
    /**
     * Starts with no selection, no filter and no sort, so hasSelection is false and execution
     * yields an empty ID list.
     */
    MTListQueryImpl(MTQueryImpl query)
    {
        this(query, false, null, null, null, null, null, null, null, false, null, null);    
    }
    /**
     * Each value is read under the name that serializeSubQuery writes. The named query is resolved
     * against the store's query providers, and both languages against the store itself.
     */
    MTListQueryImpl(MTQueryImpl query, Element element)
    {
        this(query, 
            readBoolean(element, "select-all"),
            readLongList(element, "select-id-list"),
            readStringList(element, "select-uuid-list"),
            readNamedQuery(element, "select-named-query", query.getStore().getQueryProviders()),
            readDate(element, "with-changes-since"),
            readText(element, "title-pattern"),
            readLanguage(query.getStore(), element, "title-language"),
            readSortColumn(element, "sort-column"),
            readBoolean(element, "ascending"),
            readLanguage(query.getStore(), element, "sort-language"),
            readLocale(element, "sort-locale"));
    }
    
    private MTListQueryImpl(MTQueryImpl parent, boolean selectAll, 
        List<Long> selectIdList,
        List<String> selectUUIDList, MTNamedQuery namedQuery,
        Date withChangesSince, String titlePattern, MTLanguage titleLanguage,
        MTQuery.SortColumn sortColumn, boolean ascending, MTLanguage sortLanguage,
        Locale sortLocale)
    {
        super(MTList.class, parent, new HashSet<>(), new HashSet<>());
        this.selectAll = selectAll;
        this.selectIdList = selectIdList;
        this.selectUUIDList = selectUUIDList;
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
    protected boolean hasSelection()
    {
        // True once any of the four sources is set, even an empty ID or UUID list, because only
        // null counts as absent.
        return selectAll || selectIdList != null || selectUUIDList != null || namedQuery != null;
    }
    @Override
    public MTQuery.State getState()
    {
        // Exposes the fields read-only through an anonymous DefaultQueryState. The list getters
        // return the stored list objects themselves.
        return new DefaultQueryState()
        {
            @Override
            public boolean isSelectAll()
            {
                return selectAll;
            }

            @Override
            public boolean isSelectByIDs()
            {
                return selectIdList != null;
            }

            @Override
            public List<Long> getIDs()
            {
                return selectIdList;
            }

            @Override
            public boolean isSelectByUUIDs()
            {
                return selectUUIDList != null;
            }

            @Override
            public List<String> getUUIDs()
            {
                return selectUUIDList;
            }
            
            @Override
            public boolean isSelectNamedQuery()
            {
                return namedQuery != null;
            }
            
            @Override
            public MTNamedQuery getNamedQuery()
            {
                return namedQuery;
            }
            
            @Override
            public boolean isWithChangesSince()
            {
                return withChangesSince != null;
            }

            @Override
            public Date getChangesDate()
            {
                return withChangesSince;
            }

            @Override
            public boolean isWithPattern()
            {
                return titlePattern != null;
            }

            @Override
            public String getPattern()
            {
                return titlePattern;
            }

            @Override
            public MTLanguage getPatternLanguage()
            {
                return titleLanguage;
            }
            @Override
            public boolean isSort()
            {
                // Uses the same condition as executeSubQuery, so a column without a language
                // reports no sort.
                return sortColumn != null && sortLanguage != null;
            }

            @Override
            public boolean isSortAscending()
            {
                return ascending;
            }

            @Override
            public MTQuery.SortColumn getSortColumn()
            {
                return sortColumn;
            }

            @Override
            public MTLanguage getSortLanguage()
            {
                return sortLanguage;
            }
            @Override
            public Locale getSortLocale()
            {
                return sortLocale;
            }
        };
    }
    
    @Override
    public void serializeSubQuery(Element element)
    {
        // These element names must match those read by the Element constructor.
        writeBoolean(element, "select-all", selectAll);
        writeLongList(element, "select-id-list", selectIdList);
        writeStringList(element, "select-uuid-list", selectUUIDList);
        writeNamedQuery(element, "select-named-query", namedQuery);
        writeDate(element, "with-changes-since", withChangesSince);
        writeText(element, "title-pattern", titlePattern);
        writeLanguage(element, "title-language", titleLanguage);
        writeSortColumn(element, "sort-column", sortColumn);
        writeBoolean(element, "ascending", ascending);
        writeLanguage(element, "sort-language", sortLanguage);
        writeLocale(element, "sort-locale", sortLocale);
    }
    
    /**
     * Copies the caller's list so that later changes to it do not alter this query. A null list
     * means no ID selection. Any pattern, change date or sort set earlier is dropped, so those
     * must be applied after choosing the selection.
     */
    public MTListQuery select(List<Long> ids)
    {
        return new MTListQueryImpl(this, false, 
            ids == null ? null : new ArrayList<Long>(ids), null, null,
            null, null, null, null,
            false, null, null);
    }
    
    /**
     * Works like select but keyed by UUID. The query service turns the UUIDs into list IDs when
     * the query runs.
     */
    public MTListQuery selectByUUID(List<String> uuids)
    {
        return new MTListQueryImpl(this, false, 
            null, uuids == null ? null : new ArrayList<String>(uuids), null, 
            null, null, null, null, 
            false, null, null);
    }
    
    public MTListQuery selectAll()
    {
        // Selects every list of the current repository. Earlier filters and sort are dropped here
        // too.
        return new MTListQueryImpl(this, true, 
            null, null, null,
            null, null, null, null,
            false, null, null);
    }
    
    public MTListQuery selectByNamedQuery(MTNamedQuery query)
    {
        // Only the query object is stored here. It is executed later, when this query runs.
        return new MTListQueryImpl(this, false, 
            null, null, query, 
            null, null, null, null, 
            false, null, null);
    }
    
    @Override
    public MTListQuery withPattern(String pattern, 
        MTLanguage language,
        boolean exactMatch, boolean ignoreCase)
    {
        // The pattern is validated first. MTPatternQuery.addFlags then folds exactMatch and
        // ignoreCase into the stored pattern string, so no separate flag fields exist. A null
        // language filters without a language ID.
        pattern = validate(pattern);
        return new MTListQueryImpl(this, selectAll, selectIdList, selectUUIDList, namedQuery,
            withChangesSince, 
            MTPatternQuery.addFlags(pattern, exactMatch, ignoreCase), language, sortColumn, ascending, sortLanguage, sortLocale);
    }

    @Override
    public MTListQuery withChangesSince(Date date)
    {
        // Passing null removes an earlier change-date filter and keeps everything else.
        return new MTListQueryImpl(this, selectAll, selectIdList, selectUUIDList, namedQuery,
            date, titlePattern, titleLanguage, sortColumn, ascending, sortLanguage, sortLocale);
    }
    
    @Override
    public MTListQuery sort(SortColumn sortColumn, boolean ascending, MTLanguage language,
        Locale locale)
    {
        // Replaces the whole sort setting. A null column or null language turns sorting off.
        return new MTListQueryImpl(this, selectAll, selectIdList, selectUUIDList, namedQuery,
            withChangesSince, titlePattern, titleLanguage, sortColumn, ascending,
            language, locale);
    }

    @Override
    public void executeSubQuery(MTQueryResultImpl result)
    {
        // Starts empty, so with no selection the filter and sort steps run on an empty list.
        List<Long> lists = new ArrayList<>();
        // The first set source wins, in this order: all lists of the repository, then the explicit
        // IDs as given without a service call, then UUIDs resolved by the service, then the named
        // query. The named query is executed at this point by running its list query and taking
        // its MTList IDs.
        if(selectAll)
            lists = service(QueryService.class).selectLists(repoID());
        else if(selectIdList != null)
            lists = selectIdList;
        else if(selectUUIDList != null)
            lists = service(QueryService.class).selectListsByUUID(repoID(), selectUUIDList);
        else if(namedQuery != null)
            lists = namedQuery.getQuery().lists().execute().getIDs(MTList.class);
         // Title pattern and change date are applied in a single service call, and either may be
         // null. For example, a pattern with no date passes null as the date.
         if(titlePattern != null || withChangesSince != null)
         {
             lists = service(QueryService.class).filterLists(repoID(),
                lists, titlePattern, 
                titleLanguage == null ? null : titleLanguage.getID(),
                withChangesSince);
         }
         if(sortColumn != null && sortLanguage != null)
         {
             // Maps the public sort column to the service enum by constant name. Both enums
             // therefore need a constant with the same name, or valueOf throws
             // IllegalArgumentException.
             QueryService.SortColumn dbColumn = QueryService.SortColumn.valueOf(sortColumn.name());
             // Sorting is requested by workspace ID. Selection and filtering use the repository ID
             // instead.
             lists = service(QueryService.class).sortLists(workspaceID(), 
                lists, dbColumn, 
                sortLanguage.getID(), sortLocale);
             // Descending order comes from reversing the list the service returns. For example,
             // [3, 1, 2] becomes [2, 1, 3].
             if(!ascending)
                Collections.reverse(lists);
         }
        // Hands the final order to the result. Callers read it back with getIDs(MTList.class), as
        // the named-query branch does.
        result.setIDs(MTList.class, lists);
    }
}
