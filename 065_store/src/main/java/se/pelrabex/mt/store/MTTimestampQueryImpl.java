/*
 * Builds and runs a timestamp query for the current repository. Each select method replaces the
 * whole selection with one kind: all, IDs, UUIDs, a type or a named query. withPattern adds a
 * title filter while keeping the selection. executeSubQuery resolves the selection through
 * QueryService or by running the named query, then optionally filters the IDs by title on the
 * server. The XML constructor and serializeSubQuery use matching element names.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTPatternQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTTimestampQuery;
import se.pelrabex.mt.server.QueryService;

public class MTTimestampQueryImpl extends MTQueryImpl implements MTTimestampQuery {

  private final String type;
  private final boolean selectAll;
  private final List<Long> selectIdList;
  private final List<String> selectUUIDList;
  private final MTNamedQuery namedQuery;
  private final String titlePattern;
  private final MTLanguage titleLanguage;

  /**
   * Starts with no selection and no title filter.
   */
  MTTimestampQueryImpl(MTQueryImpl other) {
    this(other, null, false, null, null, null, null, null);
  }

  MTTimestampQueryImpl(MTQueryImpl other, Element queryElement) {
    this(other,
            readText(queryElement,"type"),
            readBoolean(queryElement,"select-all"),
            readLongList(queryElement,"select-id-list"),
            readStringList(queryElement, "select-uuid-list"),
            readNamedQuery(queryElement, "select-named-query", other.getStore().getQueryProviders()),
            readText(queryElement,"title-pattern"),
            readLanguage(other.getStore(), queryElement,"title-language"));
  }

  private MTTimestampQueryImpl(MTQueryImpl other,
          String type, boolean selectAll, List<Long> selectIdList,
          List<String> selectUUIDList, MTNamedQuery namedQuery,
          String titlePattern, MTLanguage titleLanguage) {
    super(MTTimestamp.class, other, new HashSet<>(), new HashSet<>());
    this.type = type;
    this.selectAll = selectAll;
    this.selectIdList = selectIdList;
    this.selectUUIDList = selectUUIDList;
    this.namedQuery = namedQuery;
    this.titlePattern = titlePattern;
    this.titleLanguage = titleLanguage;
  }

  @Override
  protected boolean hasSelection() {
    // Any of the five selection kinds counts as a selection, but the title pattern alone does not.
    return selectAll || selectIdList != null || selectUUIDList != null || type != null || namedQuery != null;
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
        // Returns a read-only view of the stored list. Wrapping a null list throws
        // NullPointerException, so check isSelectByIDs first.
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
      public boolean isSelectByType() {
        return type != null;
      }

      @Override
      public String getType() {
        return type;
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
      public boolean isWithPattern() {
        // Unlike the subscriber query, any non-null pattern counts here, even a blank one.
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
    };
  }

  @Override
  public void serializeSubQuery(final Element queryElement) {
    writeText(queryElement, "type", type);
    writeBoolean(queryElement, "select-all", selectAll);
    writeLongList(queryElement, "select-id-list", selectIdList);
    writeStringList(queryElement, "select-uuid-list", selectUUIDList);
    writeNamedQuery(queryElement, "select-named-query", namedQuery);
    writeText(queryElement, "title-pattern", titlePattern);
    writeLanguage(queryElement, "title-language", titleLanguage);
  }

  public MTTimestampQuery select(List<Long> ids) {
    return new MTTimestampQueryImpl(this, null, false, ids == null ? null : new ArrayList<Long>(ids), null, null, null, null);
  }

  public MTTimestampQuery selectAll() {
    return new MTTimestampQueryImpl(this, null, true, null, null, null, null, null);
  }

  public MTTimestampQuery selectByType(String type) {
    // The value returned by validate is what gets stored.
    type = validate(type);
    return new MTTimestampQueryImpl(this, type, false, null, null, null, null, null);
  }

  public MTTimestampQuery selectByUUID(List<String> uuids) {
    return new MTTimestampQueryImpl(this, null, false, null, uuids == null ? null : new ArrayList<String>(uuids), null, null, null);
  }

  public MTTimestampQuery selectByNamedQuery(MTNamedQuery namedQuery) {
    // Serialized through writeNamedQuery. When read back, the query is resolved through the
    // store's query providers.
    return new MTTimestampQueryImpl(this, null, false, null, null, namedQuery, null, null);
  }

  @Override
  public MTTimestampQuery withPattern(String pattern, MTLanguage language, boolean exactMatch, boolean ignoreCase) {
    // The pattern is validated before the flags are added. The language is kept and later sent by
    // its ID.
    pattern = validate(pattern);
    return new MTTimestampQueryImpl(this, type, selectAll, selectIdList, selectUUIDList, namedQuery,
            MTPatternQuery.addFlags(pattern, exactMatch, ignoreCase), language);
  }

  @Override
  public void executeSubQuery(MTQueryResultImpl result) {
    List<Long> timestamps = new ArrayList<Long>();
    // Only the first set kind is used, in this order: all, IDs, UUIDs, type, named query. With
    // none set the list stays empty.
    if (selectAll) {
      timestamps = service(QueryService.class).selectTimestamps(repoID());
    } else if (selectIdList != null) {
      timestamps = selectIdList;
    } else if (selectUUIDList != null) {
      timestamps = service(QueryService.class).selectTimestampsByUUID(repoID(), selectUUIDList);
    } else if (type != null) {
      timestamps = service(QueryService.class).selectTimestampsByType(repoID(), type);
    } else if (namedQuery != null) {
      // The named query is run at once as a timestamp query, and its timestamp IDs become the base
      // list.
      timestamps = namedQuery.getQuery().timestamps().execute().getIDs(MTTimestamp.class);
    }
    if (titlePattern != null) {
      // The language is passed as its ID, or null when no title language is set.
      timestamps = service(QueryService.class).filterTimestamps(repoID(), timestamps, titlePattern,
              titleLanguage == null ? null : Long.valueOf(titleLanguage.getID()));
    }
    result.setIDs(MTTimestamp.class, timestamps);
  }

}
