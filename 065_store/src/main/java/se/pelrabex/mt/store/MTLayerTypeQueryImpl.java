/*
 * Builds immutable, chainable queries over layer types. Each selection or refinement method
 * returns a new instance that holds the combined settings and passes `this` as its base query. A
 * query can be rebuilt from an XML element and written back under the same element names.
 * Execution takes IDs from the first selection source that is set, in a fixed priority order. It
 * then optionally filters them by title pattern or missing translations through QueryService,
 * optionally sorts them, and stores the final ID list on the result.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.query.MTLayerTypeQuery;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTPatternQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.server.QueryService;

/**
 * Query implementation for {@link MTLayerType}.
 * 
 */
public class MTLayerTypeQueryImpl extends MTQueryImpl implements MTLayerTypeQuery {

	/** Select all elements. */
	private final boolean selectAll;

	/** Select all unused elements. */
	private final boolean selectUnused;

	/** Select by IDs. */
	private final List<Long> selectIdList;

	/** Select by Item UUIDs. */
	private final List<String> selectUUIDList;

	/** Select from a named query. */
	private final MTNamedQuery namedQuery;

	/** Pattern selection. */
	private final String titlePattern;

	/** Pattern selection language. */
	private final MTLanguage titleLanguage;

	/** Sort column. */
	private final MTQuery.SortColumn sortColumn;

	/** Sort ascending or descending. */
	private final boolean ascending;

	/** Sort language. */
	private final MTLanguage sortLanguage;

	/** Sort locale. */
	private final Locale sortLocale;

	/**
	 * Select layer type with missing title translations.
	 */
	private final Boolean withMissingTranslations;

	/**
	 * Constructor for empty query.
	 * 
	 * @param other
	 *            the base query.
	 */
	MTLayerTypeQueryImpl(MTQueryImpl other) {
		// Every criterion is left unset, so hasSelection returns false and execution stores an
		// empty ID list.
		this(other, false, false, null, null, null, null, (MTLanguage) null, null, false, (MTLanguage) null,
				(Locale) null, (Boolean) null);
	}

	/**
	 * Constructor from XML.
	 * 
	 * @param other
	 *            the base query.
	 * @param queryElement
	 *            the preserialized query.
	 */
	MTLayerTypeQueryImpl(MTQueryImpl other, Element queryElement) {
		// Each setting is read back under the element name that serializeSubQuery writes, so a
		// written query round-trips through this constructor. Languages are resolved through the
		// base query's store, and named queries through that store's query providers.
		this(other, readBoolean(queryElement, "select-all"), readBoolean(queryElement, "select-unused"), readLongList(
				queryElement, "select-id-list"), readStringList(queryElement, "select-uuid-list"), readNamedQuery(
				queryElement, "select-named-query", other.getStore().getQueryProviders()), readText(queryElement,
				"title-pattern"), readLanguage(other.getStore(), queryElement, "title-language"), readSortColumn(
				queryElement, "sort-column"), readBoolean(queryElement, "ascending"), readLanguage(other.getStore(),
				queryElement, "sort-language"), readLocale(queryElement, "sort-locale"), readBooleanObject(
				queryElement, "with-missing-translations"));
	}

	/**
	 * Internal constructor.
	 * 
	 * @param other
	 *            the initial query.
	 * @param selectAll
	 *            select all query workspace artifacts.
	 * @param selectUnused
	 *            select all unused query workspace artifacts.
	 * @param selectIdList
	 *            select by IDs.
	 * @param selectUUIDList
	 *            select by UUIDs.
	 * @param namedQuery
	 *            select from a named query.
	 * @param selectPattern
	 *            select query workspace items matching a name pattern.
	 * @param selectLanguage
	 *            the language used for the initial pattern match.
	 * @param selectColumn
	 *            the query workspace result sort column.
	 * @param ascending
	 *            ascending or descending sorting.
	 * @param sortLanguage
	 *            the language used for sorting.
	 * @param sortLocale
	 *            the locale used for sorting.
	 * @param withMissingTranslations
	 *            if set to <code>TRUE</code>, select items with missing title
	 *            translations.
	 */
	private MTLayerTypeQueryImpl(MTQueryImpl other, boolean selectAll, boolean selectUnused, List<Long> selectIdList,
			List<String> selectUUIDList, MTNamedQuery namedQuery, String selectPattern, MTLanguage selectLanguage,
			MTQuery.SortColumn selectColumn, boolean ascending, MTLanguage sortLanguage, Locale sortLocale,
			Boolean withMissingTranslations) {
		super(MTLayerType.class, other, new HashSet(), new HashSet());
		this.selectAll = selectAll;
		this.selectUnused = selectUnused;
		this.selectIdList = selectIdList;
		this.selectUUIDList = selectUUIDList;
		this.namedQuery = namedQuery;
		this.titlePattern = selectPattern;
		this.titleLanguage = selectLanguage;
		this.sortColumn = selectColumn;
		this.ascending = ascending;
		this.sortLanguage = sortLanguage;
		this.sortLocale = sortLocale;
		this.withMissingTranslations = withMissingTranslations;
	}

	/**
	 * {@inheritDoc}
	 */
	protected boolean hasSelection() {
		// Pattern, missing translations and sort do not count as a selection, since they only
		// refine or order what a selection produced. An ID or UUID list counts even when empty,
		// because only null is checked.
		return selectAll || selectUnused || selectIdList != null || selectUUIDList != null || namedQuery != null;
	}

	/**
	 * {@inheritDoc}
	 */
	public MTQuery.State getState() {
		// A fresh anonymous view is returned on each call, and it reads this instance's final
		// fields, so its answers never change for a given query.
		return new DefaultQueryState() {

			public boolean isSelectAll() {
				return selectAll;
			}

			public boolean isSelectUnused() {
				return selectUnused;
			}

			public boolean isSelectByIDs() {
				return selectIdList != null;
			}

			public List<Long> getIDs() {
				return selectIdList;
			}

			public boolean isSelectByUUIDs() {
				return selectUUIDList != null;
			}

			public List<String> getUUIDs() {
				return selectUUIDList;
			}

			public boolean isSelectNamedQuery() {
				return namedQuery != null;
			}

			public MTNamedQuery getNamedQuery() {
				return namedQuery;
			}

			public boolean isWithPattern() {
				return titlePattern != null;
			}

			public String getPattern() {
				return titlePattern;
			}

			@Override
			public MTLanguage getPatternLanguage() {
				return titleLanguage;
			}

			public boolean isSort() {
				// Sorting is reported only when both column and language are set, the same
				// condition executeSubQuery uses; a null locale does not disable it.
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

			@Override
			public boolean isWithMissingTranslations() {
				// Any non-null value reports true, including Boolean.FALSE, which matches
				// executeSubQuery passing the value to the filter whenever it is non-null.
				return withMissingTranslations != null;
			}
		};
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void serializeSubQuery(Element queryElement) {
		writeBoolean(queryElement, "select-all", selectAll);
		writeBoolean(queryElement, "select-unused", selectUnused);
		writeLongList(queryElement, "select-id-list", selectIdList);
		writeStringList(queryElement, "select-uuid-list", selectUUIDList);
		writeNamedQuery(queryElement, "select-named-query", namedQuery);
		writeText(queryElement, "title-pattern", titlePattern);
		writeLanguage(queryElement, "title-language", titleLanguage);
		writeSortColumn(queryElement, "sort-column", sortColumn);
		writeBoolean(queryElement, "ascending", ascending);
		writeLanguage(queryElement, "sort-language", sortLanguage);
		writeLocale(queryElement, "sort-locale", sortLocale);
		writeBoolean(queryElement, "with-missing-translations", withMissingTranslations);
	}

	/**
	 * {@inheritDoc}
	 */
	public MTLayerTypeQuery select(List<Long> ids) {
		// Each selection method starts over: it keeps only the base query link and clears pattern,
		// missing translations and sort. Those refinements must therefore be applied after the
		// selection, or they are lost.
		return new MTLayerTypeQueryImpl(this, false, false, ids, null, null, null, (MTLanguage) null, null, false,
				(MTLanguage) null, (Locale) null, (Boolean) null);
	}

	/**
	 * {@inheritDoc}
	 */
	public MTLayerTypeQuery selectByUUID(List<String> uuids) {
		return new MTLayerTypeQueryImpl(this, false, false, null, uuids, null, null, (MTLanguage) null, null, false,
				(MTLanguage) null, (Locale) null, (Boolean) null);
	}

	/**
	 * {@inheritDoc}
	 */
	public MTLayerTypeQuery selectAll() {
		return new MTLayerTypeQueryImpl(this, true, false, null, null, null, null, (MTLanguage) null, null, false,
				(MTLanguage) null, (Locale) null, (Boolean) null);
	}

	/**
	 * {@inheritDoc}
	 */
	public MTLayerTypeQuery selectUnused() {
		return new MTLayerTypeQueryImpl(this, false, true, null, null, null, null, (MTLanguage) null, null, false,
				(MTLanguage) null, (Locale) null, (Boolean) null);
	}

	/**
	 * {@inheritDoc}
	 */
	public MTLayerTypeQuery selectByNamedQuery(MTNamedQuery namedQuery) {
		return new MTLayerTypeQueryImpl(this, false, false, null, null, namedQuery, null, (MTLanguage) null, null,
				false, (MTLanguage) null, (Locale) null, (Boolean) null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public MTLayerTypeQuery withPattern(String pattern, MTLanguage language, boolean exactMatch,
			boolean ignoreCase) {
		// The pattern is validated before the match flags are encoded into it, so the stored
		// titlePattern carries those flags. The title language is replaced even when the given
		// language is null.
		pattern = validate(pattern);
		return new MTLayerTypeQueryImpl(this, selectAll, selectUnused, selectIdList, selectUUIDList, namedQuery,
				MTPatternQuery.addFlags(pattern, exactMatch, ignoreCase), language, sortColumn, ascending,
				sortLanguage, sortLocale, withMissingTranslations);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public MTLayerTypeQuery withMissingTranslations() {
		// Sets the flag to TRUE and keeps the selection, pattern and sort settings unchanged.
		return new MTLayerTypeQueryImpl(this, selectAll, selectUnused, selectIdList, selectUUIDList, namedQuery,
				titlePattern, titleLanguage, sortColumn, ascending, sortLanguage, sortLocale, true);
	}

	/**
	 * {@inheritDoc}
	 */
	public MTLayerTypeQuery sort(MTQuery.SortColumn sortColumn, boolean ascending, MTLanguage language,
			Locale locale) {
		// Only the sort settings are replaced. Passing a null column or language turns sorting off
		// at execution time.
		return new MTLayerTypeQueryImpl(this, selectAll, selectUnused, selectIdList, selectUUIDList, namedQuery,
				titlePattern, titleLanguage, sortColumn, ascending, language, locale, withMissingTranslations);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void executeSubQuery(MTQueryResultImpl result) {
		// The list starts empty, so a query with no selection source yields no IDs even when a
		// filter or sort follows.
		List<Long> layerTypes = new ArrayList<Long>();
		if (selectAll || selectUnused) {
			// One service call covers both selectAll and selectUnused through its two flags. This
			// branch takes precedence over IDs, UUIDs and a named query.
			layerTypes = service(QueryService.class).selectLayerTypes(repoID(), selectAll, selectUnused);
		} else {
			if (selectIdList != null) {
				// The caller's IDs are taken as given, with no lookup against the repository.
				layerTypes = selectIdList;
			} else if (selectUUIDList != null) {
				layerTypes = service(QueryService.class).selectLayerTypesByUUID(repoID(), selectUUIDList);
			} else if (namedQuery != null) {
				// The named query's layer-type subquery runs now, so its IDs reflect the store at
				// the time this query executes.
				layerTypes = namedQuery.getQuery().layerTypes().execute().getIDs(MTLayerType.class);
			}
		}
		if (titlePattern != null || withMissingTranslations != null) {
			// The language is passed as its ID, or as null when no title language was set.
			layerTypes = service(QueryService.class).filterLayerTypes(repoID(), layerTypes, titlePattern,
					titleLanguage == null ? null : Long.valueOf(titleLanguage.getID()), withMissingTranslations);
		}
		if (sortColumn != null && sortLanguage != null) {
			// The public sort column is mapped to the service enum by constant name. valueOf
			// throws IllegalArgumentException if the service enum has no constant with the same
			// name.
			QueryService.SortColumn queryColumn = QueryService.SortColumn.valueOf(sortColumn.name());
			// Sorting is keyed by workspaceID, while selection and filtering use repoID.
			layerTypes = service(QueryService.class).sortLayerTypes(workspaceID(), layerTypes, queryColumn,
					sortLanguage.getID(), sortLocale);
			if (!ascending) {
				// Descending order comes from reversing the ascending result in place. For
				// example, [3, 1, 2] sorted to [1, 2, 3] becomes [3, 2, 1]. Collections.reverse
				// needs a modifiable list here.
				Collections.reverse(layerTypes);
			}
		}
		// The IDs are stored under MTLayerType.class, the same key the named-query branch reads
		// through getIDs(MTLayerType.class).
		result.setIDs(MTLayerType.class, layerTypes);
	}

}
