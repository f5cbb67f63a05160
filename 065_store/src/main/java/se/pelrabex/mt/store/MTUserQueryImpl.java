/*
 * Builds immutable user queries: each builder returns a new instance holding the selection (all
 * users or given IDs), an optional pattern and an optional sort, passing the previous query into
 * the superclass. The same five fields are written to an XML element by serializeSubQuery and read
 * back by the element constructor. executeSubQuery runs the steps in order through QueryService
 * (select, then filter by pattern, then sort, reversing for descending) and stores the user IDs in
 * the result.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.query.MTPatternQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTUserQuery;
import se.pelrabex.mt.server.QueryService;

public class MTUserQueryImpl extends MTQueryImpl implements MTUserQuery,
	Cloneable
{
	private final boolean selectAll;
	private final List<String> selectIdList;
	private final String pattern;
	private final SortColumn sortColumn;
	private final boolean ascending;
	
	/**
	 * Starts a query with no selection and ascending order.
	 */
	MTUserQueryImpl(MTQueryImpl other)
	{
		this(other, false, null, null, null, true);
	}

	/**
	 * Reads the same element names that serializeSubQuery writes, so the two must change together.
	 */
	MTUserQueryImpl(MTQueryImpl other, Element queryElement)
	{
		this(other, readBoolean(queryElement, "select-all"),
			readStringList(queryElement, "select-id-list"),
			readText(queryElement, "pattern"),
			readSortColumn(queryElement, "sort-column"),
			readBoolean(queryElement, "ascending"));
	}
	
	private MTUserQueryImpl(MTQueryImpl other, boolean selectAll,
		List<String> selectIdList, String pattern, SortColumn sortColumn,
		boolean ascending)
	{
		super(MTUser.class, other, new HashSet<>(), new HashSet<>());
		this.selectAll = selectAll;
		this.selectIdList = selectIdList;
		this.pattern = pattern;
		this.sortColumn = sortColumn;
		this.ascending = ascending;
	}

	@Override
	protected boolean hasSelection()
	{
		// A query with neither select-all nor an ID list has no selection.
		return selectAll || selectIdList != null;
	}
	
	@Override
	public MTQuery.State getState()
	{
		return new DefaultQueryState()
		{
			@Override
			public boolean isSelectAll()
			{
				return MTUserQueryImpl.this.selectAll;
			}

			@Override
			public boolean isSelectByUUIDs()
			{
				return MTUserQueryImpl.this.selectIdList != null;
			}

			@Override
			public List<String> getUUIDs()
			{
				return new ArrayList<>(MTUserQueryImpl.this.selectIdList);
			}

			@Override
			public boolean isSort()
			{
				return MTUserQueryImpl.this.sortColumn != null;
			}

			@Override
			public boolean isSortAscending()
			{
				return MTUserQueryImpl.this.ascending;
			}

			@Override
			public SortColumn getSortColumn()
			{
				return MTUserQueryImpl.this.sortColumn;
			}

			@Override
			public boolean isWithPattern()
			{
				return MTUserQueryImpl.this.pattern != null
					&& !MTUserQueryImpl.this.pattern.isBlank();
			}

			@Override
			public String getPattern()
			{
				return MTUserQueryImpl.this.pattern;
			}
			
			@Override
			public MTLanguage getPatternLanguage()
			{
				return MTUserQueryImpl.this.getStore().getCurrentLanguage();
			}
		};
	}

	@Override
	public void serializeSubQuery(Element queryElement)
	{
		writeBoolean(queryElement, "select-all", selectAll);
		writeStringList(queryElement, "select-id-list", selectIdList);
		writeText(queryElement, "pattern", pattern);
		writeSortColumn(queryElement, "sort-column", sortColumn);
		writeBoolean(queryElement, "ascending", ascending);
	}
	
	public MTUserQuery selectAll()
	{
		return new MTUserQueryImpl(this, true, null, null, null, true);
	}
	
	public MTUserQuery select(List<String> usernames)
	{
		// Copies the list so later changes by the caller do not affect this query.
		return new MTUserQueryImpl(this, false, usernames == null ? null : new ArrayList<String>(usernames), null, null, true);
	}
	
	@Override
	public MTQuery withPattern(String pattern, MTLanguage language,
		boolean exactMatch, boolean ignoreCase)
	{
		// Exact-match and ignore-case options are folded into the pattern string itself; the
		// language argument is not stored, and the state reports the store's current language
		// instead.
		pattern = MTPatternQuery.addFlags(pattern, exactMatch, ignoreCase);
		return new MTUserQueryImpl(this, selectAll, selectIdList, pattern,
			sortColumn, ascending);
	}
	
	@Override
	public MTQuery sort(SortColumn sortColumn, boolean ascending,
		MTLanguage language, Locale locale)
	{
		// The language and locale arguments are not used; only column and direction are kept.
		return new MTUserQueryImpl(this, selectAll, selectIdList, pattern,
			sortColumn, ascending);
	}
	
	@Override
	public void executeSubQuery(MTQueryResultImpl result)
	{
		List<String> users = new ArrayList<>();
		// Without a selection the list starts empty, so filtering and sorting yield no users.
		if (selectAll)
			users = service(QueryService.class).selectUsers(repoID());
		else if (selectIdList != null)
			users = selectIdList;
		
		if (pattern != null && !pattern.isBlank())
			users = service(QueryService.class).filterUsers(users, pattern);
			
		if (sortColumn != null)
		{
			// Maps by constant name, so each SortColumn constant needs a QueryService.SortColumn
			// of the same name or valueOf throws IllegalArgumentException.
			QueryService.SortColumn dbColumn =
				QueryService.SortColumn.valueOf(sortColumn.name());
			users = service(QueryService.class).sortUsers(users, dbColumn);
			if (!ascending)
				Collections.reverse(users);
		}
		
		result.setStringIDs(MTUser.class, users);
	}
}
