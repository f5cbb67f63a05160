/*
 * Builds a color-scheme query that picks a base set of IDs by one selection mode (all, explicit
 * IDs, titles, or another named query) and can narrow that set by a title pattern. Each builder
 * method passes the current instance as the query argument of a new instance with its own final
 * fields, so a chain such as selectAll() followed by withPattern(...) yields an object carrying
 * both settings. The same fields are read from an XML element, written back to one and exposed
 * through a state view. executeSubQuery resolves the base IDs through the query service and then
 * filters them.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.query.MTColorSchemeQuery;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTPatternQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.server.QueryService;

/**
 * Implementation of the <code>MTColorSchemeQuery</code>-interface.
 *
 */
public class MTColorSchemeQueryImpl extends MTQueryImpl implements
        MTColorSchemeQuery {

    private final boolean selectAll;
    private final List<Long> selectIdList;
    private final List<String> selectTitleList;
    private final MTNamedQuery namedQuery;
    private final String titlePattern;
    private final MTLanguage titleLanguage;

    /**
     * Starts with no selection and no pattern, so hasSelection reports false until a select method
     * is used.
     */
    MTColorSchemeQueryImpl(MTQueryImpl query) {
        this(query, false, null, null, null, null, null);
    }

    /**
     * Reads each field with the same tag names that serializeSubQuery writes, so the two methods
     * must stay in step; the named query is resolved through the store's query providers and the
     * language through the store.
     */
    MTColorSchemeQueryImpl(MTQueryImpl query, Element queryElement) {
        this(query,
                readBoolean(queryElement, "select-all"),
                readLongList(queryElement, "select-id-list"),
                readStringList(queryElement, "select-title-list"),
                readNamedQuery(queryElement,
                    "select-named-query",
                    query.getStore().getQueryProviders()),
                readText(queryElement, "title-pattern"),
                readLanguage(query.getStore(), queryElement, "title-language"));
    }

    private MTColorSchemeQueryImpl(MTQueryImpl query,
            boolean selectAll,
            List<Long> selectIdList,
            List<String> selectTitleList,
            MTNamedQuery namedQuery,
            String titlePattern, MTLanguage titleLanguage) {
        // Fixes the result type to MTColorScheme and gives the parent two new empty sets.
        super(MTColorScheme.class, query, new HashSet<>(), new HashSet<>());
        this.selectAll = selectAll;
        this.selectIdList = selectIdList;
        this.selectTitleList = selectTitleList;
        this.namedQuery = namedQuery;
        this.titlePattern = titlePattern;
        this.titleLanguage = titleLanguage;
    }

    /**
     * A title pattern alone does not count as a selection; only the four selection modes do.
     */
    @Override
    protected boolean hasSelection() {
        return selectAll ||
                selectIdList != null ||
                selectTitleList != null ||
                namedQuery != null;
    }

    @Override
    public MTQuery.State getState() {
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
                // Wrapping a null list throws NullPointerException, so callers must check
                // isSelectByIDs first; getTitles has the same precondition with isSelectByTitles.
                return Collections.unmodifiableList(selectIdList);
            }

            @Override
            public boolean isSelectByTitles() {
                return selectTitleList != null;
            }

            @Override
            public List<String> getTitles() {
                return Collections.unmodifiableList(selectTitleList);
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
    public void serializeSubQuery(Element queryElement) {
        writeBoolean(queryElement, "select-all", selectAll);
        writeLongList(queryElement, "select-id-list", selectIdList);
        writeStringList(queryElement, "select-title-list", selectTitleList);
        writeNamedQuery(queryElement, "select-named-query", namedQuery);
        writeText(queryElement, "title-pattern", titlePattern);
        writeLanguage(queryElement, "title-language", titleLanguage);
    }

    /**
     * Each select method sets one mode and passes null for every other field, so any earlier
     * selection and any pattern are dropped; a withPattern call must therefore come after the
     * select call.
     */
    public MTColorSchemeQuery select(List<Long> ids) {
        return new MTColorSchemeQueryImpl(this, false, ids, null, null, null, null);
    }

    public MTColorSchemeQuery selectAll() {
        return new MTColorSchemeQueryImpl(this, true, null, null, null, null, null);
    }

    public MTColorSchemeQuery selectByTitles(List<String> titles) {
        return new MTColorSchemeQueryImpl(this, false, null, titles, null, null, null);
    }

    public MTColorSchemeQuery selectByNamedQuery(MTNamedQuery namedQuery) {
        return new MTColorSchemeQueryImpl(this, false, null, null, namedQuery, null, null);
    }

    @Override
    public MTColorSchemeQuery withPattern(String pattern,
        MTLanguage language,
        boolean exactMatch,
        boolean ignoreCase) {
        // Exact-match and case flags are not kept as separate fields; they live only in the string
        // addFlags builds, which is stored as the title pattern, while the current selection is
        // carried over unchanged.
        pattern = validate(pattern);
        return new MTColorSchemeQueryImpl(
                this,
                selectAll,
                selectIdList,
                selectTitleList,
                namedQuery,
                MTPatternQuery.addFlags(pattern, exactMatch, ignoreCase),
                language);
    }

    @Override
    public void executeSubQuery(MTQueryResultImpl result) {
        // When no mode is set, the base stays this empty list, so the filter and the result are
        // empty too.
        List<Long> colorSchemes = new ArrayList<>();
        // Modes are tested in a fixed order and the first one set wins.
        if (selectAll) {
            colorSchemes = service(QueryService.class).selectColorSchemes();
        } else if (selectIdList != null) {
            // Explicit IDs are used as given, without a lookup.
            colorSchemes = selectIdList;
        } else if (selectTitleList != null) {
            colorSchemes = service(QueryService.class).selectColorSchemesByTitles(selectTitleList);
        } else if (namedQuery != null) {
            // Runs the named query's own color-scheme query at this point and takes the
            // color-scheme IDs from its result.
            colorSchemes = namedQuery.getQuery().colorSchemes().execute().getIDs(MTColorScheme.class);
        }
        // The filter applies to whichever base list was chosen; the language is passed by its ID,
        // for example a language with ID 7 passes 7L, or null when no language was given.
        if (titlePattern != null) {
            colorSchemes = service(QueryService.class).filterColorSchemes(
                    repoID(),
                    colorSchemes,
                    titlePattern,
                    titleLanguage == null ? null : Long.valueOf(titleLanguage.getID()));
        }
        result.setIDs(MTColorScheme.class, colorSchemes);
    }
}
