/*
 * Builds, serializes and runs an immutable query that selects documents by IDs, UUIDs, a list, a
 * named query, or all or unused documents, then narrows, sorts and enriches the result. Each
 * builder method returns a new instance that copies every field of the current one except the
 * criteria it changes, so one query can serve as the base for several variants. The Element
 * constructor and serializeSubQuery read and write the same child keys, so a query can be saved to
 * a DOM element and rebuilt from it. executeSubQuery always works in this order: pick the
 * candidate IDs, filter them through QueryService when any filter is set, sort them, store the IDs
 * and UUIDs, then load data for each requested result context.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.query.MTDocumentQuery;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTPatternQuery;
import se.pelrabex.mt.server.QueryService;

/**
 * Adds the document-specific criteria to the base query. Every field is final, so the fluent
 * methods below never change this object and only pass state forward through the private
 * constructor.
 */
public class MTDocumentQueryImpl extends MTQueryImpl implements MTDocumentQuery {

	/**
	 * Selection criteria: each selection builder sets one of these six and clears the other five.
	 * When none is set, executeSubQuery returns an empty ID list.
	 */
	private final boolean selectAll;
	private final boolean selectUnused;
	private final List<Long> selectIdList;
	private final List<String> selectUUIDList;
	private final MTList selectList;
	private final MTNamedQuery namedQuery;
	/**
	 * Result contexts whose extra data is loaded once the IDs are known. The private constructor
	 * replaces null with an empty list, so the loop at the end of executeSubQuery never sees null.
	 */
	private final List<ResultContext> contexts;
	/**
	 * Selects the locked-models loader for context data. Only storeContextsLockedRevisions sets it
	 * to true; storeContexts and every selection builder reset it to false.
	 */
	private final boolean inLockedModels;
	/**
	 * Used only when the locked-models loader runs; the plain loader ignores it.
	 */
	private final boolean includeInitialModelRevisions;

	/**
	 * Filter criteria: null means the filter is off. Any non-null value here or in the fields
	 * below, apart from the sort fields, makes executeSubQuery call filterDocuments.
	 */
	private final Date withChangesSince;
	private final List<MTDocumentTypeHeader> documentTypes;
	/**
	 * Passed to filterDocuments together with the type IDs; withTypes sets both in one call.
	 */
	private final Boolean includeNoDocumentTypes;
	/**
	 * Holds the pattern after validate and MTPatternQuery.addFlags, so the exact-match and
	 * ignore-case flags travel inside this string.
	 */
	private final String titlePattern;
	private final MTLanguage titleLanguage;
	/**
	 * Sorting applies only when both the column and the language are set, as isSort and
	 * executeSubQuery both check.
	 */
	private final SortColumn sortColumn;
	private final boolean ascending;
	private final MTLanguage sortLanguage;
	private final Locale sortLocale;
	/**
	 * Any non-null value, false included, turns the filter on and is passed to filterDocuments as
	 * is.
	 */
	private final Boolean withMissingTranslations;
	private final List<MTUserHeader> creators;
	private final List<MTUserHeader> owners;
	private final List<MTGroupHeader> groups;
	private final List<MTUserHeader> lastModifiedBy;
	private final List<MTVariable> documentRoots;
	private final Boolean includeNoDocumentRoots;

	/**
	 * Creates a query with no selection, filters, sort or contexts. Run as is, it yields an empty
	 * ID list because no selection branch in executeSubQuery fires.
	 */
	MTDocumentQueryImpl(final MTQueryImpl other) {
		this(other,
				null,
				false,
				false,
				false,
				false,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				false,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null);
	}

	/**
	 * Rebuilds a query from the child keys written by serializeSubQuery. The select list is
	 * resolved against the store's current repository and the named query against the store's
	 * query providers, so both must be reachable when this runs.
	 */
	MTDocumentQueryImpl(final MTQueryImpl other, final Element queryElement) {
		this(other,
				Optional.ofNullable(readContexts(queryElement, "contexts")).orElse(new ArrayList<>()),
				readBoolean(queryElement, "in-locked-models"),
				readBoolean(queryElement, "include-initial-model-revisions"),
				readBooleanObject(queryElement, "select-all"),
				readBooleanObject(queryElement, "select-unused"),
				readLongList(queryElement, "select-id-list"),
				readStringList(queryElement, "select-uuid-list"),
				readMTList(other.getStore().getCurrentRepository(), queryElement, "select-list"),
				readNamedQuery(queryElement, "select-named-query", other.getStore().getQueryProviders()),
				readDate(queryElement, "with-changes-since"),
				readDocumentTypes(queryElement, "with-document-types"),
				readBooleanObject(queryElement, "include-no-document-types"),
				readText(queryElement, "title-pattern"),
				readLanguage(other.getStore(), queryElement, "title-language"),
				readSortColumn(queryElement, "sort-column"),
				readBoolean(queryElement, "ascending"),
				readLanguage(other.getStore(), queryElement, "sort-language"),
				readLocale(queryElement, "sort-locale"),
				readBooleanObject(queryElement, "with-missing-translations"),
				readUsers(queryElement, "creators"),
				readUsers(queryElement, "owners"),
				readGroups(queryElement, "groups"),
				readUsers(queryElement, "last-modified-by"),
				readVariables(other.getStore(), queryElement, "document-roots"),
				readBooleanObject(queryElement, "include-no-document-roots"));
	}

	/**
	 * The one place where every field is set; every builder and both other constructors go through
	 * it. The base class receives the document class, the source query and two fresh empty sets.
	 */
	private MTDocumentQueryImpl(final MTQueryImpl other,
			final List<ResultContext> contexts,
			final boolean inLockedModels,
			final boolean includeInitialModelRevisions,
			final boolean selectAll,
			final boolean selectUnused,
			final List<Long> selectIdList,
			final List<String> selectUUIDList,
			final MTList selectList,
			final MTNamedQuery namedQuery,
			final Date withChangesSince,
			final List<MTDocumentTypeHeader> documentTypes,
			final Boolean includeNoDocumentTypes,
			final String titlePattern,
			final MTLanguage titleLanguage,
			final SortColumn sortColumn,
			final boolean ascending,
			final MTLanguage sortLanguage,
			final Locale sortLocale,
			final Boolean withMissingTranslations,
			final List<MTUserHeader> creators,
			final List<MTUserHeader> owners,
			final List<MTGroupHeader> groups,
			final List<MTUserHeader> lastModifiedBy,
			final List<MTVariable> documentRoots,
			final Boolean includeNoDocumentRoots) {

		super(MTDocument.class, other, new HashSet<>(), new HashSet<>());
		this.contexts = Optional.ofNullable(contexts).orElse(new ArrayList<>());
		this.inLockedModels = inLockedModels;
		this.includeInitialModelRevisions = includeInitialModelRevisions;
		this.selectAll = selectAll;
		this.selectUnused = selectUnused;
		this.selectIdList = selectIdList;
		this.selectUUIDList = selectUUIDList;
		this.selectList = selectList;
		this.namedQuery = namedQuery;
		this.withChangesSince = withChangesSince;
		if (documentTypes == null) {
			this.documentTypes = null;
		} else {
			// Copies the types into a new list without null entries, so the getID loop in
			// executeSubQuery only sees real types. A null list stays null and keeps the type
			// filter off.
			this.documentTypes = documentTypes.stream().filter((type) -> (type != null)).collect(Collectors.toList());
		}
		this.includeNoDocumentTypes = includeNoDocumentTypes;
		this.titlePattern = titlePattern;
		this.titleLanguage = titleLanguage;
		this.sortColumn = sortColumn;
		this.ascending = ascending;
		this.sortLanguage = sortLanguage;
		this.sortLocale = sortLocale;
		this.withMissingTranslations = withMissingTranslations;
		// The user, group and root lists are stored as given; from the varargs builders they are
		// fixed-size lists backed by the caller's array.
		this.creators = creators;
		this.owners = owners;
		this.groups = groups;
		this.lastModifiedBy = lastModifiedBy;
		this.documentRoots = documentRoots;
		this.includeNoDocumentRoots = includeNoDocumentRoots;
	}

	@Override
	protected boolean hasSelection() {
		// True when any selection criterion is present. Filters and sorting alone do not count as
		// a selection.
		return selectAll || selectUnused || selectIdList != null || selectUUIDList != null
				|| selectList != null || namedQuery != null;
	}

	@Override
	public State getState() {
		// Returns a view that reads this query's fields on every call. The list getters wrap the
		// stored lists in unmodifiable views rather than copying them.
		return new DefaultQueryState() {

			@Override
			public List<ResultContext> getContexts() {
				return Collections.unmodifiableList(contexts);
			}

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
				return Collections.unmodifiableList(selectIdList);
			}

			@Override
			public boolean isSelectByUUIDs() {
				return selectUUIDList != null;
			}

			@Override
			public List<String> getUUIDs() {
				return Collections.unmodifiableList(selectUUIDList);
			}

			@Override
			public boolean isSelectList() {
				return selectList != null;
			}

			@Override
			public MTList getList() {
				return selectList;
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
			public boolean isWithDocumentTypes() {
				return documentTypes != null;
			}

			@Override
			public boolean isIncludeNoDocumentTypes() {
				return includeNoDocumentTypes;
			}

			@Override
			public List<MTDocumentTypeHeader> getDocumentTypes() {
				return Collections.unmodifiableList(documentTypes);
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
				// Uses the same condition as executeSubQuery, so a column without a language
				// reports no sort.
				return sortColumn != null && sortLanguage != null;
			}

			@Override
			public boolean isSortAscending() {
				return ascending;
			}

			@Override
			public SortColumn getSortColumn() {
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
				// Reports true for any stored value, including false.
				return withMissingTranslations != null;
			}

			@Override
			public boolean isWithCreators() {
				// Counts only non-empty lists. executeSubQuery filters whenever the list is
				// non-null, so an empty list still reaches the service as an empty ID list.
				return creators != null && !creators.isEmpty();
			}

			@Override
			public List<MTUserHeader> getCreators() {
				return Collections.unmodifiableList(creators);
			}

			@Override
			public boolean isWithOwners() {
				return owners != null && !owners.isEmpty();
			}

			@Override
			public List<MTUserHeader> getOwners() {
				return Collections.unmodifiableList(owners);
			}

			@Override
			public boolean isWithGroups() {
				return groups != null && !groups.isEmpty();
			}

			@Override
			public List<MTGroupHeader> getGroups() {
				return Collections.unmodifiableList(groups);
			}

			@Override
			public boolean isWithLastModifiedBy() {
				return lastModifiedBy != null && !lastModifiedBy.isEmpty();
			}

			@Override
			public List<MTUserHeader> getLastModifiedBy() {
				return Collections.unmodifiableList(lastModifiedBy);
			}

			@Override
			public boolean isWithDocumentRoots() {
				// Non-null is enough here, unlike creators, owners, groups and last-modified-by,
				// which must also be non-empty to report true.
				return documentRoots != null;
			}

			@Override
			public boolean isIncludeNoDocumentRoots() {
				return includeNoDocumentRoots;
			}

			@Override
			public List<MTVariable> getDocumentRoots() {
				return Collections.unmodifiableList(documentRoots);
			}

			@Override
			public boolean isInLockedModels() {
				return inLockedModels;
			}

			@Override
			public boolean isIncludeInitialModelRevisions() {
				return includeInitialModelRevisions;
			}
		};
	}

	@Override
	public void serializeSubQuery(final Element queryElement) {
		// Each key must match the one read by the Element constructor, or that value is lost when
		// the query is rebuilt.
		writeContexts(queryElement, "contexts", contexts);
		writeBoolean(queryElement, "in-locked-models", inLockedModels);
		writeBoolean(queryElement, "include-initial-model-revisions", includeInitialModelRevisions);
		writeBoolean(queryElement, "select-all", selectAll);
		writeBoolean(queryElement, "select-unused", selectUnused);
		writeLongList(queryElement, "select-id-list", selectIdList);
		writeStringList(queryElement, "select-uuid-list", selectUUIDList);
		writeMTList(queryElement, "select-list", selectList);
		writeNamedQuery(queryElement, "select-named-query", namedQuery);
		writeDate(queryElement, "with-changes-since", withChangesSince);
		writeDocumentTypes(queryElement, "with-document-types", documentTypes);
		writeBoolean(queryElement, "include-no-document-types", includeNoDocumentTypes);
		writeText(queryElement, "title-pattern", titlePattern);
		writeLanguage(queryElement, "title-language", titleLanguage);
		writeSortColumn(queryElement, "sort-column", sortColumn);
		writeBoolean(queryElement, "ascending", ascending);
		writeLanguage(queryElement, "sort-language", sortLanguage);
		writeLocale(queryElement, "sort-locale", sortLocale);
		writeBoolean(queryElement, "with-missing-translations", withMissingTranslations);
		writeUsers(queryElement, "creators", creators);
		writeUsers(queryElement, "owners", owners);
		writeGroups(queryElement, "groups", groups);
		writeUsers(queryElement, "last-modified-by", lastModifiedBy);
		writeVariables(queryElement, "document-roots", documentRoots);
		writeBoolean(queryElement, "include-no-document-roots", includeNoDocumentRoots);
	}

	/**
	 * Each selection builder clears the other selection fields and resets inLockedModels and
	 * includeInitialModelRevisions to false. Filters, sort and contexts carry over unchanged.
	 */
	public MTDocumentQuery selectUnused() {
		return new MTDocumentQueryImpl(this, contexts, false, false, false, true, null, null, null, null, withChangesSince, documentTypes, includeNoDocumentTypes, titlePattern, titleLanguage, sortColumn, ascending, sortLanguage, sortLocale, withMissingTranslations, creators, owners, groups, lastModifiedBy, documentRoots, includeNoDocumentRoots);
	}

	/**
	 * The id list is copied, as selectByUUID copies its list.
	 */
	public MTDocumentQuery select(final List<Long> ids) {
		// Copying keeps later changes to the caller's list out of this query; a null list leaves
		// ID selection off.
		return new MTDocumentQueryImpl(this, contexts, false, false, false, false, ids == null ? null : new ArrayList<Long>(ids), null, null, null, withChangesSince, documentTypes, includeNoDocumentTypes, titlePattern, titleLanguage, sortColumn, ascending, sortLanguage, sortLocale, withMissingTranslations, creators, owners, groups, lastModifiedBy, documentRoots, includeNoDocumentRoots);
	}

	public MTDocumentQuery selectByUUID(List<String> uuids) {
		// Copies the UUIDs for the same reason; the list must not be null here.
		return new MTDocumentQueryImpl(this, contexts, false, false, false, false, null, new ArrayList<>(uuids), null, null, withChangesSince, documentTypes, includeNoDocumentTypes, titlePattern, titleLanguage, sortColumn, ascending, sortLanguage, sortLocale, withMissingTranslations, creators, owners, groups, lastModifiedBy, documentRoots, includeNoDocumentRoots);
	}

	@Override
	public MTDocumentQuery select(final MTList list) {
		// The list's result type is checked only when the query runs, not here.
		return new MTDocumentQueryImpl(this, contexts, false, false, false, false, null, null, list, null, withChangesSince, documentTypes, includeNoDocumentTypes, titlePattern, titleLanguage, sortColumn, ascending, sortLanguage, sortLocale, withMissingTranslations, creators, owners, groups, lastModifiedBy, documentRoots, includeNoDocumentRoots);
	}

	public MTDocumentQuery selectAll() {
		return new MTDocumentQueryImpl(this, contexts, false, false, true, false, null, null, null, null, withChangesSince, documentTypes, includeNoDocumentTypes, titlePattern, titleLanguage, sortColumn, ascending, sortLanguage, sortLocale, withMissingTranslations, creators, owners, groups, lastModifiedBy, documentRoots, includeNoDocumentRoots);
	}

	public MTDocumentQuery selectByNamedQuery(final MTNamedQuery namedQuery) {
		// The named query is stored by reference and runs only when this query executes.
		return new MTDocumentQueryImpl(this, contexts, false, false, false, false, null, null, null, namedQuery, withChangesSince, documentTypes, includeNoDocumentTypes, titlePattern, titleLanguage, sortColumn, ascending, sortLanguage, sortLocale, withMissingTranslations, creators, owners, groups, lastModifiedBy, documentRoots, includeNoDocumentRoots);
	}

	@Override
	public MTDocumentQuery withPattern(String pattern, MTLanguage language,
			boolean exactMatch, boolean ignoreCase) {
		// Example: withPattern(p, lang, true, false) stores addFlags(validated p, true, false) as
		// the title pattern and lang as the title language. All other criteria carry over.
		pattern = validate(pattern);
		return new MTDocumentQueryImpl(this, contexts, inLockedModels, includeInitialModelRevisions, selectAll, selectUnused, selectIdList, selectUUIDList, selectList, namedQuery, withChangesSince, documentTypes, includeNoDocumentTypes, MTPatternQuery.addFlags(pattern, exactMatch, ignoreCase), language, sortColumn, ascending, sortLanguage, sortLocale, withMissingTranslations, creators, owners, groups, lastModifiedBy, documentRoots, includeNoDocumentRoots);
	}

	@Override
	public MTDocumentQuery withChangesSince(final Date date) {
		// Passing null turns the change-date filter off again.
		return new MTDocumentQueryImpl(this, contexts, inLockedModels, includeInitialModelRevisions, selectAll, selectUnused, selectIdList, selectUUIDList, selectList, namedQuery, date, documentTypes, includeNoDocumentTypes, titlePattern, titleLanguage, sortColumn, ascending, sortLanguage, sortLocale, withMissingTranslations, creators, owners, groups, lastModifiedBy, documentRoots, includeNoDocumentRoots);
	}

	public MTDocumentQuery withTypes(boolean includeNoDocumentTypes,
			MTDocumentTypeHeader... types) {
		// A call with no types gives an empty, non-null list, which still turns the type filter on
		// with an empty type-ID list.
		return new MTDocumentQueryImpl(this, contexts, inLockedModels, includeInitialModelRevisions, selectAll, selectUnused, selectIdList, selectUUIDList, selectList, namedQuery, withChangesSince, Arrays.asList(types), includeNoDocumentTypes, titlePattern, titleLanguage, sortColumn, ascending, sortLanguage, sortLocale, withMissingTranslations, creators, owners, groups, lastModifiedBy, documentRoots, includeNoDocumentRoots);
	}

	@Override
	public MTDocumentQuery withMissingTranslations() {
		// No method here sets this back to null, so once set it is copied into every later
		// variant.
		return new MTDocumentQueryImpl(this, contexts, inLockedModels, includeInitialModelRevisions, selectAll, selectUnused, selectIdList, selectUUIDList, selectList, namedQuery, withChangesSince, documentTypes, includeNoDocumentTypes, titlePattern, titleLanguage, sortColumn, ascending, sortLanguage, sortLocale, true, creators, owners, groups, lastModifiedBy, documentRoots, includeNoDocumentRoots);
	}

	@Override
	public MTDocumentQuery sort(SortColumn sortColumn, boolean ascending,
			MTLanguage sortLanguage, Locale sortLocale) {
		// Replaces column, direction, language and locale as a set; a null column or language
		// turns sorting off.
		return new MTDocumentQueryImpl(this, contexts, inLockedModels, includeInitialModelRevisions, selectAll, selectUnused, selectIdList, selectUUIDList, selectList, namedQuery, withChangesSince, documentTypes, includeNoDocumentTypes, titlePattern, titleLanguage, sortColumn, ascending, sortLanguage, sortLocale, withMissingTranslations, creators, owners, groups, lastModifiedBy, documentRoots, includeNoDocumentRoots);
	}

	public MTDocumentQuery withOwners(final MTUserHeader... owners) {
		// Replaces any earlier owners. With no arguments the list is empty: isWithOwners reports
		// false, but executeSubQuery still passes an empty owner list to the filter.
		return new MTDocumentQueryImpl(this, contexts, inLockedModels, includeInitialModelRevisions, selectAll, selectUnused, selectIdList, selectUUIDList, selectList, namedQuery, withChangesSince, documentTypes, includeNoDocumentTypes, titlePattern, titleLanguage, sortColumn, ascending, sortLanguage, sortLocale, withMissingTranslations, creators, Arrays.asList(owners), groups, lastModifiedBy, documentRoots, includeNoDocumentRoots);
	}

	public MTDocumentQuery withGroups(final MTGroupHeader... groups) {
		return new MTDocumentQueryImpl(this, contexts, inLockedModels, includeInitialModelRevisions, selectAll, selectUnused, selectIdList, selectUUIDList, selectList, namedQuery, withChangesSince, documentTypes, includeNoDocumentTypes, titlePattern, titleLanguage, sortColumn, ascending, sortLanguage, sortLocale, withMissingTranslations, creators, owners, Arrays.asList(groups), lastModifiedBy, documentRoots, includeNoDocumentRoots);
	}

	public MTDocumentQuery withCreators(final MTUserHeader... creators) {
		return new MTDocumentQueryImpl(this, contexts, inLockedModels, includeInitialModelRevisions, selectAll, selectUnused, selectIdList, selectUUIDList, selectList, namedQuery, withChangesSince, documentTypes, includeNoDocumentTypes, titlePattern, titleLanguage, sortColumn, ascending, sortLanguage, sortLocale, withMissingTranslations, Arrays.asList(creators), owners, groups, lastModifiedBy, documentRoots, includeNoDocumentRoots);
	}

	public MTDocumentQuery withLastModifiedBy(final MTUserHeader... modifiers) {
		return new MTDocumentQueryImpl(this, contexts, inLockedModels, includeInitialModelRevisions, selectAll, selectUnused, selectIdList, selectUUIDList, selectList, namedQuery, withChangesSince, documentTypes, includeNoDocumentTypes, titlePattern, titleLanguage, sortColumn, ascending, sortLanguage, sortLocale, withMissingTranslations, creators, owners, groups, Arrays.asList(modifiers), documentRoots, includeNoDocumentRoots);
	}

	public MTDocumentQuery withDocumentRoots(final boolean includeNoDocumentRoots,
			final MTVariable... roots) {
		// Sets the roots and the include-no-roots flag together. With no roots the list is empty
		// but non-null, so the root filter still runs.
		return new MTDocumentQueryImpl(this, contexts, inLockedModels, includeInitialModelRevisions, selectAll, selectUnused, selectIdList, selectUUIDList, selectList, namedQuery, withChangesSince, documentTypes, includeNoDocumentTypes, titlePattern, titleLanguage, sortColumn, ascending, sortLanguage, sortLocale, withMissingTranslations, creators, owners, groups, lastModifiedBy, Arrays.asList(roots), includeNoDocumentRoots);
	}

	@Override
	public MTDocumentQuery storeContexts(final ResultContext... contexts) {
		// Replaces the context list and returns to the plain context loader by clearing both
		// locked-model flags.
		return new MTDocumentQueryImpl(this, Arrays.asList(contexts), false, false, selectAll, selectUnused, selectIdList, selectUUIDList, selectList, namedQuery, withChangesSince, documentTypes, includeNoDocumentTypes, titlePattern, titleLanguage, sortColumn, ascending, sortLanguage, sortLocale, withMissingTranslations, creators, owners, groups, lastModifiedBy, documentRoots, includeNoDocumentRoots);
	}

	@Override
	public MTDocumentQuery storeContextsLockedRevisions(boolean includeInitialRevisions,
			ResultContext... contexts) {
		// Requests the locked-models loader. It is used only if the service offers it when the
		// query runs.
		return new MTDocumentQueryImpl(this, Arrays.asList(contexts), true, includeInitialRevisions, selectAll, selectUnused, selectIdList, selectUUIDList, selectList, namedQuery, withChangesSince, documentTypes, includeNoDocumentTypes, titlePattern, titleLanguage, sortColumn, ascending, sortLanguage, sortLocale, withMissingTranslations, creators, owners, groups, lastModifiedBy, documentRoots, includeNoDocumentRoots);
	}

	@Override
	public void executeSubQuery(final MTQueryResultImpl result) {

		// Starts empty, so a query with no selection ends in the early return below.
		List<Long> documents = new ArrayList<Long>();
		// selectAll and selectUnused are resolved together by one service call. Otherwise the
		// first non-null of IDs, UUIDs, list and named query is used, in that order.
		if (!selectAll && !selectUnused) {
			if (selectIdList != null) {
				// Uses the stored ID list itself, without a copy.
				documents = selectIdList;
			} else if (selectUUIDList != null) {
				documents = service(QueryService.class).selectDocumentsByUUID(repoID(), new ArrayList<>(selectUUIDList));
			} else if (selectList != null) {
				// Only lists that yield document IDs are accepted; any other result type stops the
				// query.
				if (selectList.getResultType() != MTListHeader.ResultType.DOCUMENT) {
					throw new IllegalArgumentException("The list has the wrong result type: " + selectList.getResultType().name());
				}
				documents = new ArrayList<Long>();
				// If iteration throws, the error is logged and rethrown, so a partial selection is
				// never used.
				try {
					final MTIterator<Long> it = selectList.execute(Long.class);
					while (it.hasNext()) {
						documents.add(it.next());
					}
				} catch (final Exception ex) {
					Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
					// The cause is kept inside the IllegalStateException, so callers can still
					// reach the first error.
					throw new IllegalStateException("Failed to execute the selected list", ex);
				}
			} else if (namedQuery != null) {
				// Runs the named query's document query and takes the document IDs from its
				// result.
				documents = namedQuery.getQuery().documents().execute().getIDs(MTDocument.class);
			}
		} else {
			documents = service(QueryService.class).selectDocuments(repoID(), selectAll, selectUnused);
		}

		// Filter the result based on the local criteria (if there are any)
		if (documents.isEmpty()) {
			// With nothing selected, the query returns at once: no UUIDs and no context data are
			// set.
			result.setIDs(MTDocument.class, new ArrayList<>());
			return;
		} else if (titlePattern != null || withChangesSince != null || documentTypes != null || withMissingTranslations != null || creators != null || owners != null || groups != null || lastModifiedBy != null || documentRoots != null) {

			// Each criterion list is reduced to the IDs or keys the service takes. A null list
			// stays null and is passed as null.
			List<Long> typeIDs = null;
			if (documentTypes != null) {
				typeIDs = new ArrayList<Long>();
				for (final MTDocumentTypeHeader type : documentTypes) {
					typeIDs.add(type.getID());
				}
			}

			List<String> creatorIDs = null;
			if (creators != null) {
				creatorIDs = new ArrayList<String>();
				for (final MTUserHeader user : creators) {
					creatorIDs.add(user.getUserId());
				}
			}

			List<String> ownerIDs = null;
			if (owners != null) {
				ownerIDs = new ArrayList<String>();
				for (final MTUserHeader user : owners) {
					ownerIDs.add(user.getUserId());
				}
			}

			List<Long> groupIDs = null;
			if (groups != null) {
				groupIDs = new ArrayList<Long>();
				for (final MTGroupHeader group : groups) {
					groupIDs.add(group.getID());
				}
			}

			List<String> lastModifiedByIds = null;
			if (lastModifiedBy != null) {
				lastModifiedByIds = new ArrayList<String>();
				for (final MTUserHeader user : lastModifiedBy) {
					lastModifiedByIds.add(user.getUserId());
				}
			}

			List<String> rootKeys = null;
			if (documentRoots != null) {
				rootKeys = new ArrayList<String>();
				for (final MTVariable variable : documentRoots) {
					rootKeys.add(variable.getKey());
				}
			}

			// Filtering uses the repository ID, while sorting and context loading below use the
			// workspace ID.
			documents = service(QueryService.class).filterDocuments(
					repoID(), documents, typeIDs, includeNoDocumentTypes, titlePattern,
					titleLanguage == null ? null : titleLanguage.getID(), withChangesSince,
					withMissingTranslations, creatorIDs, ownerIDs, groupIDs,
					lastModifiedByIds, rootKeys, includeNoDocumentRoots);
		}

		// Sort the result, if necessary
		if (sortColumn != null && sortLanguage != null) {
			// The two SortColumn enums are matched by constant name, so valueOf throws
			// IllegalArgumentException for a name that has no counterpart in QueryService.
			QueryService.SortColumn dbColumn = QueryService.SortColumn.valueOf(sortColumn.name());
			documents = service(QueryService.class).sortDocuments(workspaceID(), documents, dbColumn, sortLanguage.getID(), sortLocale);
			// Descending order comes from reversing the ascending result: for example, sorted [3,
			// 7, 9] becomes [9, 7, 3].
			if (!ascending) {
				Collections.reverse(documents);
			}
		}

		result.setIDs(MTDocument.class, documents);

		// Skips the UUID lookup when selection or filtering left no IDs.
		if (documents.isEmpty()) {
			result.setStringIDs(MTDocument.class, new ArrayList<>());
		} else {
			result.setStringIDs(MTDocument.class, service(QueryService.class).findDocumentUUIDs(repoID(), documents));
		}

		// load data for result contexts
		for (final ResultContext context : contexts) {
			// The locked-models loader runs only when it was requested and the service has a
			// method of that name. Otherwise the plain loader runs and
			// includeInitialModelRevisions has no effect.
			if (inLockedModels && hasServiceMethod(QueryService.class, "loadDocumentContextLockedModels")) {
				result.setContextData(MTDocument.class, context,
						service(QueryService.class).loadDocumentContextLockedModels(workspaceID(), documents,
								context.name(), includeInitialModelRevisions));
			} else {
				result.setContextData(MTDocument.class, context,
						service(QueryService.class).loadDocumentContext(workspaceID(), documents,
								context.name()));
			}
		}
	}
}
