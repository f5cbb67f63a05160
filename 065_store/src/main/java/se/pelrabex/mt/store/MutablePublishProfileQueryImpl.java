/*
 * Builds an immutable query over publish profile ids in the same style as the variable query:
 * builder methods return new instances. executeSubQuery selects ids (all profiles, given ids, or
 * by titles, in that order of precedence) and then narrows them by a title pattern when one is
 * set. The state is written to and read back from an XML element, and getState exposes it
 * read-only. There is no date filter and no sort.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Element;

import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.query.MTPatternQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MutablePublishProfileQuery;
import se.pelrabex.mt.server.QueryService;

public class MutablePublishProfileQueryImpl extends MTQueryImpl implements MutablePublishProfileQuery, Cloneable {
    /**
     * hasSelection counts only the three selection fields; a pattern alone is not a selection.
     */
    private final boolean selectAll;
    private final List<Long> selectIdList;
    private final List<String> selectTitleList;
    private final String titlePattern;
    private final MTLanguage titleLanguage;


    MutablePublishProfileQueryImpl(MTQueryImpl other) {
        this(other, false, null, null, null, null);
    }

    MutablePublishProfileQueryImpl(MTQueryImpl other, Element queryElement) {
        // Element names match those written by serializeSubQuery.
        this(other, readBoolean(queryElement, "select-all"), readLongList(queryElement, "select-id-list"), readStringList(queryElement, "select-title-list"), readText(queryElement, "title-pattern"), readLanguage(other.getStore(), queryElement, "title-language"));
    }

    private MutablePublishProfileQueryImpl(MTQueryImpl other, boolean selectAll, List<Long> selectIDList, List<String> selectTitleList, String titlePattern, MTLanguage titleLanguage) {
        super(MutablePublishProfile.class, other, new HashSet(), new HashSet());
        this.selectAll = selectAll;
        this.selectIdList = selectIDList;
        this.selectTitleList = selectTitleList;
        this.titlePattern = titlePattern;
        this.titleLanguage = titleLanguage;
    }

    @Override
    protected boolean hasSelection() {
        return this.selectAll || this.selectIdList != null || this.selectTitleList != null;
    }


    public MTQuery.State getState() {
        return new DefaultQueryState() {
            public boolean isSelectAll() {
                return selectAll;
            }

            public boolean isSelectByIDs() {
                return selectIdList != null;
            }

            public List<Long> getIDs() {
                // Throws NullPointerException unless ids were selected; getTitles has the same
                // precondition.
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

    public void serializeSubQuery( Element queryElement ) {
        writeBoolean(queryElement, "select-all", selectAll );
        writeLongList(queryElement, "select-id-list", selectIdList);
        writeStringList(queryElement, "select-title-list", selectTitleList);
        writeText(   queryElement, "title-pattern", titlePattern);
        writeLanguage(queryElement, "title-language", titleLanguage);
    }

    public MutablePublishProfileQuery select( List<Long> ids ) {
        // Each select method copies the caller's list and clears any pattern set earlier, so
        // select must come before withPattern.
        return new MutablePublishProfileQueryImpl(this, false, ids == null ? null : new ArrayList<Long>(ids), null, null, null);
    }

    public MutablePublishProfileQuery selectAll() {
        return new MutablePublishProfileQueryImpl(this, true, null, null , null, null);
    }

    public MutablePublishProfileQuery selectByTitles( List<String> titles ) {
        return new MutablePublishProfileQueryImpl(this, false, null, titles == null ? null : new ArrayList<String>(titles), null, null);
    }

    @Override
    public MutablePublishProfileQuery withPattern(String pattern, MTLanguage language, boolean exactMatch, boolean ignoreCase) {
        pattern = validate(pattern);
        // Keeps the current selection; the exact-match and ignore-case flags are merged into the
        // pattern string.
        return new MutablePublishProfileQueryImpl(this, this.selectAll, this.selectIdList, this.selectTitleList,
            MTPatternQuery.addFlags( pattern, exactMatch, ignoreCase ), language);
    }

    public void executeSubQuery( MTQueryResultImpl result ) {
        // Stays empty when no selection is set, and a pattern filter then runs over an empty list.
        List<Long> profiles = new ArrayList<Long>();
        if (selectAll) {
            profiles = service(QueryService.class).selectPublishProfiles(repoID());
        } else if (selectIdList != null) {
            profiles = selectIdList;
        } else if (selectTitleList != null) {
            profiles = service(QueryService.class).selectPublishProfilesByTitles(repoID(), selectTitleList);
        }
        // The title pattern filter is done by the service, which receives null as the language id
        // when none was given.
        if (titlePattern != null) {
            profiles = service(QueryService.class).filterPublishProfiles(repoID(), profiles,
                    titlePattern, (titleLanguage == null) ? null : titleLanguage.getID());
        }
        result.setIDs( MutablePublishProfile.class, profiles );
    }
}
