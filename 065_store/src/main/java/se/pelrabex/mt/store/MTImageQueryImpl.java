/*
 * Describes an image query as an immutable value: each builder method returns a new instance
 * chained to this one and never changes the current object. A query picks one source of image IDs
 * (all images, explicit IDs, UUIDs or another named query), optionally narrowed by a title
 * pattern. executeSubQuery resolves the IDs through QueryService and stores them in the result.
 * serializeSubQuery writes the same six keys that the Element constructor reads back, so a query
 * survives a round trip through XML.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.query.MTImageQuery;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTPatternQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.server.QueryService;

public class MTImageQueryImpl
    extends MTQueryImpl
    implements MTImageQuery
{
    private final boolean selectAll;
    private final List<Long> selectIdList;
    private final List<String> selectUUIDList;
    private final MTNamedQuery namedQuery;
    private final String titlePattern;
    private final MTLanguage titleLanguage;

    /**
     * Starts with no selection and no pattern, so hasSelection is false.
     */
    MTImageQueryImpl(MTQueryImpl other)
    {
        this(other, false, null, null, null, null, null);
    }

    /**
     * The named query and the language are resolved against the store of the query it chains from.
     */
    MTImageQueryImpl(MTQueryImpl other, Element queryElement)
    {
        this(other,
             readBoolean(queryElement, "select-all"),
             readLongList(queryElement, "select-id-list"),
             readStringList(queryElement, "select-uuid-list"),
             readNamedQuery(
                     queryElement, "select-named-query",
                     other.getStore().getQueryProviders()),
             readText(queryElement, "title-pattern"),
             readLanguage(other.getStore(), queryElement, "title-language"));
    }

    private MTImageQueryImpl(
        MTQueryImpl other, boolean selectAll,
        List<Long> selectIdList, List<String> selectUUIDList,
        MTNamedQuery namedQuery,
        String titlePattern, MTLanguage titleLanguage)
    {
        super(MTImage.class, other, new HashSet(), new HashSet());

        this.selectAll = selectAll;
        this.selectIdList = selectIdList;
        this.selectUUIDList = selectUUIDList;
        this.namedQuery = namedQuery;
        this.titlePattern = titlePattern;
        this.titleLanguage = titleLanguage;
    }

    /**
     * A title pattern alone does not count as a selection; one of the four sources must be set.
     */
    protected boolean hasSelection() {
        return selectAll || selectIdList != null || selectUUIDList != null ||
               namedQuery != null;
    }

    /**
     * The state view reads the final fields on demand, and the ID and UUID lists are handed out as
     * stored.
     */
    public MTQuery.State getState() {
        return new DefaultQueryState() {
            public boolean isSelectAll() {
                return selectAll;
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

            public MTLanguage getPatternLanguage() {
                return titleLanguage;
            }
        };
    }

    public void serializeSubQuery(Element queryElement) {
        writeBoolean(queryElement, "select-all", selectAll);
        writeLongList(queryElement, "select-id-list", selectIdList);
        writeStringList(queryElement, "select-uuid-list", selectUUIDList);
        writeNamedQuery(queryElement, "select-named-query", namedQuery);
        writeText(queryElement, "title-pattern", titlePattern);
        writeLanguage(queryElement, "title-language", titleLanguage);
    }

    /**
     * select, selectByUUID, selectAll and selectByNamedQuery each clear every other source and
     * also drop any earlier title pattern. So a pattern must be added after the selection.
     */
    public MTImageQuery select(List<Long> ids) {
        return new MTImageQueryImpl(
                this, false, ids, null, null,
                null, null);
    }

    public MTImageQuery selectByUUID(List<String> uuids) {
        return new MTImageQueryImpl(
                this, false, null, uuids, null,
                null, null);
    }

    public MTImageQuery selectAll() {
        return new MTImageQueryImpl(this, true, null, null, null, null, null);
    }

    public MTImageQuery selectByNamedQuery(MTNamedQuery namedQuery) {
        return new MTImageQueryImpl(
                this, false, null, null, namedQuery, null, null);
    }

    /**
     * The pattern is validated first. exactMatch and ignoreCase are then folded into the stored
     * pattern string by MTPatternQuery.addFlags rather than kept as fields, and the current
     * selection is carried over unchanged.
     */
    public MTImageQuery withPattern(String pattern, MTLanguage language,
                                    boolean exactMatch, boolean ignoreCase)
    {
        pattern = validate(pattern);
        return new MTImageQueryImpl(
                this, selectAll, selectIdList, selectUUIDList, namedQuery,
                MTPatternQuery.addFlags(pattern, exactMatch, ignoreCase),
                language);
    }

    /**
     * The sources are checked in a fixed order: all images, then IDs, then UUIDs, then the named
     * query. With none set, the list stays empty.
     */
    public void executeSubQuery(MTQueryResultImpl result) {
        List<Long> images = new ArrayList<Long>();
        if (selectAll) {
            images = service(QueryService.class).selectImages(repoID());
        } else if (selectIdList != null) {
            images = selectIdList;
        } else if (selectUUIDList != null) {
            images = service(QueryService.class).selectImagesByUUID(
                    repoID(), selectUUIDList);
        } else if (namedQuery != null) {
            // A named query is run as a full query of its own, and only its image IDs are kept.
            images = namedQuery.getQuery().images().execute()
                    .getIDs(MTImage.class);
        }

        // The filter runs on the server over the IDs already chosen. A missing language is passed
        // as a null ID, not as a default language.
        if (titlePattern != null) {
            images = service(QueryService.class).filterImages(
                    repoID(), images, titlePattern,
                    titleLanguage == null ? null : Long.valueOf(titleLanguage.getID()));
        }

        result.setIDs(MTImage.class, images);
    }
}
