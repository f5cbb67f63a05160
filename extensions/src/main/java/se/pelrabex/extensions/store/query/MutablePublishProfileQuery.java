/*
 * Declares how publish profiles are picked: by ID, all, title or title pattern. Each method
 * declared here returns MutablePublishProfileQuery, so the calls chain into one query.
 */
package se.pelrabex.extensions.store.query;

import java.util.List;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * A query on the publish profiles of a workspace.
 */
public interface MutablePublishProfileQuery extends MTQuery, MTPatternQuery {

    MutablePublishProfileQuery select(List<Long> ids);

    MutablePublishProfileQuery selectAll();

    MutablePublishProfileQuery selectByTitles(List<String> titles);

    MutablePublishProfileQuery withPattern(String pattern, MTLanguage language, boolean exactMatch, boolean ignoreCase);
}
