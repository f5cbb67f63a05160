/*
 * Builds and runs a subscriber query. Each builder method returns a new instance that copies the
 * fields it does not change. The XML-reading constructor and serializeSubQuery handle the same
 * seven settings under the same element names. Execution first picks a base ID list: all
 * subscribers from QueryService, the given IDs, or an empty list. It then narrows the list in one
 * server filter call when groups, types or a non-blank pattern are set, sorts it on the server if
 * a sort column is set, and reverses it for descending order. getState exposes the settings to
 * callers.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.query.MTPatternQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTSubscriberQuery;
import se.pelrabex.mt.server.QueryService;

public class MTSubscriberQueryImpl extends MTQueryImpl implements MTSubscriberQuery, Cloneable {

  private final boolean selectAll;
  private final List<Long> selectIdList;
  private final Collection<SubscriberType> types;
  private final List<MTSubscriber> groups;
  private final String pattern;
  private final SortColumn sortColumn;
  private final boolean ascending;

  /**
   * Starts with no selection, no filters and no sort, with ascending set to true.
   */
  MTSubscriberQueryImpl(MTQueryImpl other) {
    this(other, false, null, null, null, null, null, true);
  }

  /**
   * Element names must stay in step with serializeSubQuery.
   */
  MTSubscriberQueryImpl(MTQueryImpl other, Element queryElement) {
    this(other,
            readBoolean(queryElement, "select-all"),
            readLongList(queryElement,"select-id-list"),
            readSubscriberTypes(queryElement , "types"),
            readSubscribers(other.getStore(), queryElement, "groups"),
            readText(queryElement, "pattern"),
            readSortColumn(queryElement, "sort-column"),
            readBoolean(queryElement, "ascending"));
  }

  private MTSubscriberQueryImpl(MTQueryImpl other,
          boolean selectAll, List<Long> selectIdList,
          Collection<SubscriberType> types, List<MTSubscriber> groups,
          String pattern, SortColumn sortColumn, boolean ascending) {
    super(MTSubscriber.class, other, new HashSet<>(), new HashSet<>());
    this.selectAll = selectAll;
    this.selectIdList = selectIdList;
    this.types = types;
    this.groups = groups;
    this.pattern = pattern;
    this.sortColumn = sortColumn;
    this.ascending = ascending;
  }

  @Override
  protected boolean hasSelection() {
    // Only "select all" or an ID list counts as a selection. Filters or sorting on their own do
    // not.
    return selectAll || selectIdList != null;
  }

  @Override
  public State getState() {
    return new DefaultQueryState() {
      @Override
      public boolean isSelectAll() {
        return selectAll;
      }

      @Override
      public boolean isSelectByIDs() {
        return selectIdList != null;
      }

      @Override
      public List<Long> getIDs() {
        // Copies the list. With no ID selection the list is null and the copy throws
        // NullPointerException, so check isSelectByIDs first.
        return new ArrayList<Long>(selectIdList);
      }

      @Override
      public boolean isWithSubscriberTypes() {
        return types != null && !types.isEmpty();
      }

      @Override
      public Collection<SubscriberType> getSubscriberTypes() {
        return types;
      }

      @Override
      public boolean isWithSubscriberGroups() {
        return groups != null && !groups.isEmpty();
      }

      @Override
      public Collection<MTSubscriber> getSubscriberGroups() {
        return groups;
      }

      @Override
      public boolean isSort() {
        return sortColumn != null;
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
      public boolean isWithPattern() {
        return pattern != null && !pattern.isBlank();
      }

      @Override
      public String getPattern() {
        return pattern;
      }

      @Override
      public MTLanguage getPatternLanguage() {
        // The store's current language is always used, because withPattern does not keep its
        // language argument.
        return MTSubscriberQueryImpl.this.getStore().getCurrentLanguage();
      }
    };
  }

  @Override
  public void serializeSubQuery(final Element queryElement) {
    writeBoolean(queryElement, "select-all", selectAll);
    writeLongList(queryElement, "select-id-list", selectIdList);
    writeSubscriberTypes(queryElement, "types", types);
    writeSubscribers(queryElement, "groups", groups);
    writeText(queryElement, "pattern", pattern);
    writeSortColumn(queryElement, "sort-column", sortColumn);
    writeBoolean(queryElement, "ascending", ascending);
  }

  @Override
  public MTSubscriberQueryImpl selectAll() {
    // Both selectAll and select start from defaults, dropping any earlier filters, pattern and
    // sort.
    return new MTSubscriberQueryImpl(this, true, null, null, null, null, null, true);
  }

  public MTSubscriberQuery select(final List<Long> ids) {
    // A null list gives no ID selection.
    return new MTSubscriberQueryImpl(this, false, ids == null ? null : new ArrayList<Long>(ids), null, null, null, null, true);
  }

  public MTSubscriberQuery withSubscriberTypes(final Collection<SubscriberType> types) {
    // The types collection is stored as given, while withSubscriberGroups copies its groups.
    return new MTSubscriberQueryImpl(this, selectAll, selectIdList, types, groups, pattern, sortColumn, ascending);
  }

  public MTSubscriberQuery withSubscriberGroups(final Collection<MTSubscriber> groups) {
    return new MTSubscriberQueryImpl(this, selectAll, selectIdList, types, new ArrayList<MTSubscriber>(groups), pattern, sortColumn, ascending);
  }

  @Override
  public MTQuery withPattern(final String pattern, final MTLanguage language, final boolean exactMatch, final boolean ignoreCase) {
    // addFlags folds the exact-match and ignore-case options into the pattern string itself, so
    // they survive serialization.
    return new MTSubscriberQueryImpl(this, selectAll, selectIdList, types, groups,
          MTPatternQuery.addFlags(pattern, exactMatch, ignoreCase), sortColumn, ascending);
  }

  @Override
  public MTQuery sort(final SortColumn sortColumn, final boolean ascending, final MTLanguage language, final Locale locale) {
    return new MTSubscriberQueryImpl(this, selectAll, selectIdList, types, groups, pattern, sortColumn, ascending);
  }

  @Override
  public void executeSubQuery(MTQueryResultImpl result) {
    // Stays empty when neither kind of selection is set.
    List<Long> subscribers = new ArrayList<Long>();
    if (selectAll) {
      subscribers = service(QueryService.class).selectSubscribers();
    } else if (selectIdList != null) {
      subscribers = selectIdList;
    }
    final boolean filterGroups = groups != null && !groups.isEmpty();
    final boolean filterTypes = types != null && !types.isEmpty();
    // A group filter, a type filter or a non-blank pattern each trigger one filterSubscribers
    // call. Null is passed for unset types or groups. Types are sent by enum constant name and
    // groups by ID.
    if (filterGroups || filterTypes || pattern != null && !pattern.isBlank()) {
      Collection<String> typeNames = types == null ? null : types.stream().map(Enum::name).collect(Collectors.toList());
      final Collection<Long> groupIds = groups == null ? null : groups.stream().map(MTSubscriber::getId).collect(Collectors.toList());
      subscribers = service(QueryService.class).filterSubscribers(subscribers, pattern, typeNames, groupIds);
    }
    if (sortColumn != null) {
      // SortColumn in MTQuery and QueryService SortColumn must have identical names
      final QueryService.SortColumn dbColumn = QueryService.SortColumn.valueOf(sortColumn.name());
      // If the server has no sort column with the same name, valueOf throws
      // IllegalArgumentException.
      subscribers = service(QueryService.class).sortSubscribers(subscribers, dbColumn);
      // The server's order is treated as ascending. For descending order the list is reversed in
      // place, so [1,2,3] becomes [3,2,1].
      if (!ascending) {
        Collections.reverse(subscribers);
      }
    }
    result.setIDs(MTSubscriber.class, subscribers);
  }
}
