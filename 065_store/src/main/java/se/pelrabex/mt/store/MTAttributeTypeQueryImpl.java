/*
 * Builds and runs immutable queries over attribute types. Every builder method returns a new
 * instance that carries the earlier settings plus one change, so a query can be shared and refined
 * without side effects. Settings fall into three groups: a selection (all, unused, an ID list, a
 * UUID list or a named query), optional filters (title pattern, change date, missing translations)
 * and an optional sort. The Element constructor and serializeSubQuery use the same keys.
 * executeSubQuery applies the selection, then the filters, then the sort, and stores the final IDs
 * in the query result.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.query.MTAttributeTypeQuery;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTPatternQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.server.QueryService;

/**
 * Implements {@link MTAttributeTypeQuery}.
 */
public class MTAttributeTypeQueryImpl extends MTQueryImpl
        implements MTAttributeTypeQuery {

    /**
     * Each select method sets exactly one selection source. A query read from XML may carry
     * several, and then the branch order in executeSubQuery decides which one is used.
     */
    private final boolean selectAll;
    private final boolean selectUnused;
    private final List<Long> selectIdList;
    private final List<String> selectUUIDList;
    private final MTNamedQuery namedQuery;

    /**
     * Filter and sort settings, where null means the filter or sort is not applied.
     */
    private final Date withChangesSince;
    /**
     * Holds the pattern with the exact-match and ignore-case flags already folded in by
     * MTPatternQuery.addFlags. No separate flag fields exist, and serialization writes only this
     * string.
     */
    private final String titlePattern;
    private final MTLanguage titleLanguage;
    private final SortColumn sortColumn;
    private final boolean ascending;
    private final MTLanguage sortLanguage;
    private final Locale sortLocale;
    private final Boolean withMissingTranslations;

    /**
     * Starts with no selection, filters or sort, so hasSelection stays false until a select method
     * is called.
     */
    MTAttributeTypeQueryImpl(MTQueryImpl other) {
        this(other, false, false, null, null, null, null, null, null, null, 
                false, null, null, null);
    }
    
    /**
     * Rebuilds a query from the keys that serializeSubQuery writes, and the key strings in both
     * places must stay identical for a query to read back with the same settings. Languages and
     * named queries are resolved through the store of the other query.
     */
    MTAttributeTypeQueryImpl(MTQueryImpl other, Element queryElement) {
        this(other, 
            readBoolean(queryElement, "select-all"), 
            readBoolean(queryElement, "select-unused"), 
            readLongList(queryElement, "select-id-list"), 
            readStringList(queryElement, "select-uuid-list"), 
            readNamedQuery(queryElement, "select-named-query", 
                    other.getStore().getQueryProviders()), 
            readDate(queryElement, "with-changes-since"), 
            readText(queryElement, "title-pattern"), 
            readLanguage(other.getStore(), queryElement, "title-language"), 
            readSortColumn(queryElement, "sort-column"), 
            readBoolean(queryElement, "ascending"), 
            readLanguage(other.getStore(), queryElement, "sort-language"), 
            readLocale(queryElement, "sort-locale"),            
            readBooleanObject(queryElement, "with-missing-translations"));
    }
    
    private MTAttributeTypeQueryImpl(MTQueryImpl other, boolean selectAll, 
    		boolean selectUnused, List<Long> selectIdList, 
    		List<String> selectUUIDList, MTNamedQuery namedQuery, 
    		Date withChangesSince, String titlePattern, 
    		MTLanguage titleLanguage, SortColumn sortColumn, boolean ascending, 
    		MTLanguage sortLanguage, Locale sortLocale,
    		Boolean withMissingTranslations) {
        // Each instance passes fresh empty sets to the superclass, so a refined query does not
        // share them with the query it came from.
        super(MTAttributeType.class, other, new HashSet<>(), new HashSet<>());
        this.selectAll = selectAll;
        this.selectUnused = selectUnused;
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
        this.withMissingTranslations = withMissingTranslations;
    }

    @Override
    protected boolean hasSelection() {
        // A query counts as selected when any selection source is set, even an empty ID list.
        // Filters and sort alone do not count.
        return this.selectAll || this.selectUnused
                || this.selectIdList != null || this.selectUUIDList != null
                || this.namedQuery != null;
    }

    @Override
    public State getState() {
        // Returns a view whose answers come straight from this query's final fields.
        return new DefaultQueryState() {

            @Override
            public boolean isSelectAll() {
                return MTAttributeTypeQueryImpl.this.selectAll;
            }

            @Override
            public boolean isSelectUnused() {
                return MTAttributeTypeQueryImpl.this.selectUnused;
            }

            @Override
            public boolean isSelectByIDs() {
                return MTAttributeTypeQueryImpl.this.selectIdList != null;
            }

            @Override
            public List<Long> getIDs() {
                // Call only after isSelectByIDs returns true, because Collections.unmodifiableList
                // throws NullPointerException for a null list. The wrapper stops callers from
                // changing the stored IDs.
                return Collections.unmodifiableList(
                        MTAttributeTypeQueryImpl.this.selectIdList);
            }

			@Override
			public boolean isSelectByUUIDs() {
                return MTAttributeTypeQueryImpl.this.selectUUIDList != null;
			}

			@Override
			public List<String> getUUIDs() {
                // Same precondition as getIDs, this time with isSelectByUUIDs.
                return Collections.unmodifiableList(
                        MTAttributeTypeQueryImpl.this.selectUUIDList);
			}
			
            @Override
            public boolean isSelectNamedQuery() {
                return MTAttributeTypeQueryImpl.this.namedQuery != null;
            }

            @Override
            public MTNamedQuery getNamedQuery() {
                return MTAttributeTypeQueryImpl.this.namedQuery;
            }
            
            @Override
            public boolean isWithChangesSince() {
                return MTAttributeTypeQueryImpl.this.withChangesSince != null;
            }

            @Override
            public Date getChangesDate() {
                return MTAttributeTypeQueryImpl.this.withChangesSince;
            }

            @Override
            public boolean isWithPattern() {
                return MTAttributeTypeQueryImpl.this.titlePattern != null;
            }

            @Override
            public String getPattern() {
                return MTAttributeTypeQueryImpl.this.titlePattern;
            }

            @Override
            public MTLanguage getPatternLanguage() {
                return MTAttributeTypeQueryImpl.this.titleLanguage;
            }

            @Override
            public boolean isSort() {
                // Sorting needs both a column and a language, so a column alone is reported as no
                // sort. This matches the check in executeSubQuery.
                return MTAttributeTypeQueryImpl.this.sortColumn != null
                && MTAttributeTypeQueryImpl.this.sortLanguage != null;
            }

            @Override
            public boolean isSortAscending() {
                return MTAttributeTypeQueryImpl.this.ascending;
            }

            @Override
            public SortColumn getSortColumn() {
                return MTAttributeTypeQueryImpl.this.sortColumn;
            }

            @Override
            public MTLanguage getSortLanguage() {
                return MTAttributeTypeQueryImpl.this.sortLanguage;
            }

            @Override
            public Locale getSortLocale() {
                return MTAttributeTypeQueryImpl.this.sortLocale;
            }

            @Override
            public boolean isWithMissingTranslations() {
                // Reports whether the filter was requested at all, so a stored false still counts
                // as requested.
                return MTAttributeTypeQueryImpl.this.withMissingTranslations 
                		!= null;
            }
            
        };
    }    
    
	@Override
	public void serializeSubQuery(Element queryElement) {
        // Writes every field, including unset ones, under the keys that the Element constructor
        // reads.
        writeBoolean(queryElement, "select-all", this.selectAll);
        writeBoolean(queryElement, "select-unused", this.selectUnused);
        writeLongList(queryElement, "select-id-list", this.selectIdList);
        writeStringList(queryElement, "select-uuid-list", this.selectUUIDList);
        writeNamedQuery(queryElement, "select-named-query", this.namedQuery);
		writeDate(queryElement, "with-changes-since", this.withChangesSince);
		writeText(queryElement, "title-pattern", this.titlePattern);
		writeLanguage(queryElement, "title-language", this.titleLanguage);
		writeSortColumn(queryElement, "sort-column", this.sortColumn);
		writeBoolean(queryElement, "ascending", this.ascending);
		writeLanguage(queryElement, "sort-language", this.sortLanguage);
		writeLocale(queryElement, "sort-locale", this.sortLocale);
		writeBoolean(queryElement, "with-missing-translations", 
				this.withMissingTranslations);
	}	
	
    @Override
    public MTAttributeTypeQuery select(List<Long> ids) {
        // Each select method drops every filter and sort, so select must come before withPattern,
        // withChangesSince, sort or withMissingTranslations. For example,
        // selectAll().withPattern(p, ...) keeps the pattern, while withPattern(p, ...).selectAll()
        // loses it. The list is copied, so later changes by the caller do not reach the query. A
        // null list leaves no ID selection.
        return new MTAttributeTypeQueryImpl(this, false, false, ids == null ? null : new ArrayList<Long>(ids), null, null, 
        		null, null, null, null, false, null, null, null);
    }
    
    @Override
    public MTAttributeTypeQuery selectAll() {
        return new MTAttributeTypeQueryImpl(this, true, false, null, null, null, 
        		null, null, null, null, false, null, null, null);
    }

    @Override
    public MTAttributeTypeQuery selectUnused() {
        return new MTAttributeTypeQueryImpl(this, false, true, null, null, null, 
        		null, null, null, null, false, null, null, null);
    }

	@Override
	public MTAttributeTypeQuery selectByUUID(List<String> uuids) {
        // Copies the UUID list in the same way as select, and a null list leaves no UUID
        // selection.
        return new MTAttributeTypeQueryImpl(this, false, false, null, uuids == null ? null : new ArrayList<String>(uuids), 
        		null, null, null, null, null, false, null, null, null);
	}
	
    @Override
    public MTAttributeTypeQuery selectByNamedQuery(MTNamedQuery namedQuery) {
        return new MTAttributeTypeQueryImpl(this, false, false, null, null, 
        		namedQuery, null, null, null, null, false, null, null, null);
    }
    
    @Override
    public MTAttributeTypeQuery withPattern(String pattern, MTLanguage language,
            boolean exactMatch, boolean ignoreCase) {
        // validate runs before the flags are added, so it sees the raw pattern.
        pattern = validate(pattern);
        // Keeps the selection, date, sort and translation settings and replaces only the pattern
        // and its language.
        return new MTAttributeTypeQueryImpl(this, this.selectAll, 
        		this.selectUnused, this.selectIdList, this.selectUUIDList, 
        		this.namedQuery, this.withChangesSince,
        		MTPatternQuery.addFlags(pattern, exactMatch, ignoreCase), language,
        		this.sortColumn, this.ascending, this.sortLanguage, this.sortLocale,
        		this.withMissingTranslations);
    }
    
    @Override
    public MTAttributeTypeQuery withChangesSince(Date date) {
        return new MTAttributeTypeQueryImpl(this, this.selectAll, 
        		this.selectUnused, this.selectIdList, this.selectUUIDList, 
        		this.namedQuery, date, this.titlePattern, this.titleLanguage, 
        		this.sortColumn, this.ascending, this.sortLanguage, this.sortLocale,
        		this.withMissingTranslations);
    }
    
    @Override
    public MTAttributeTypeQuery sort(SortColumn sortColumn, boolean ascending,
            MTLanguage language, Locale locale) {
        // Replaces column, direction, language and locale together. A null language turns sorting
        // off even when a column is given.
        return new MTAttributeTypeQueryImpl(this, this.selectAll, 
        		this.selectUnused, this.selectIdList, this.selectUUIDList, 
        		this.namedQuery, this.withChangesSince, 
        		this.titlePattern, this.titleLanguage, sortColumn, ascending, 
        		language, locale, this.withMissingTranslations);
    }

    @Override
    public MTAttributeTypeQuery withMissingTranslations() {
        // Sets the flag to true. Only a select method clears it, and that also resets every other
        // filter.
        return new MTAttributeTypeQueryImpl(this, this.selectAll, 
            	this.selectUnused, this.selectIdList, this.selectUUIDList, 
            	this.namedQuery, this.withChangesSince, this.titlePattern, 
            	this.titleLanguage, this.sortColumn, this.ascending, 
            	this.sortLanguage, this.sortLocale, true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void executeSubQuery(MTQueryResultImpl result) {
        // Stays empty when no selection is set. Filtering and sorting then run on an empty list,
        // and the result holds no IDs.
        List<Long> attributeTypes = new ArrayList<>();
        
        // selectAll and selectUnused share one service call that receives both flags.
        if (this.selectAll || this.selectUnused) {
            attributeTypes = service(QueryService.class)
                .selectDescriptionTypes(repoID(), this.selectAll, this.selectUnused);
        } else {
        	// Only one branch runs: an ID list wins over a UUID list, and a UUID list wins over a
        	// named query.
        	if (this.selectIdList != null) {
				// The IDs are used as given, without a service lookup.
				attributeTypes = 
						this.selectIdList;
        	} else if (this.selectUUIDList != null) {
				attributeTypes = service(QueryService.class)
						.selectDescriptionTypesByUUID(repoID(), 
								this.selectUUIDList);
        	} else if (this.namedQuery != null) {
        		// Runs the named query's own attribute-type query and takes the attribute type IDs
        		// it yields.
        		attributeTypes = this.namedQuery.getQuery().attributeTypes().execute()
        				.getIDs(MTAttributeType.class);
        	}        	
        }

        // filter and sort
        if (this.titlePattern != null || this.withChangesSince != null ||
        		this.withMissingTranslations != null) {
            // Filtering runs when any filter is set and narrows the selected IDs within the
            // repository. The title language is passed as its ID, or as null when none was given.
            attributeTypes = service(QueryService.class).filterDescriptionTypes(
                    repoID(), 
                    attributeTypes, 
                    this.titlePattern,
                    this.titleLanguage == null ? null : this.titleLanguage.getID(),
                    this.withChangesSince,
                    this.withMissingTranslations);
        }
        
        if (this.sortColumn != null && this.sortLanguage != null) {
        	// Maps the API sort column to the service enum by constant name, so both enums must
        	// declare the same names. Otherwise valueOf throws IllegalArgumentException.
        	QueryService.SortColumn dbColumn =
        			QueryService.SortColumn.valueOf(this.sortColumn.name());
            // Sorting is scoped by the workspace ID, while selection and filtering use the
            // repository ID.
            attributeTypes = service(QueryService.class).sortDescriptionTypes(
                    workspaceID(), 
                    attributeTypes, 
                    dbColumn,
                    this.sortLanguage.getID(),
                    this.sortLocale);
            // Descending order comes from reversing the list the service returns. For example, a
            // returned [3, 1, 2] becomes [2, 1, 3].
            if (!this.ascending) {
            	Collections.reverse(attributeTypes);
            }
        }
        
        // Stores the final IDs in the result under the attribute type class.
        result.setIDs(MTAttributeType.class, attributeTypes);
    }

}
