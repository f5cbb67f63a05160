package se.pelrabex.mt.rest;

import java.util.Date;

/**
 * Entries describes revisioning data - comments and rendered SVG of revision.
 */
public interface RestRevisionEntry {

    String getType();

    String getMessage();

    /**
     * Uses java.util.Date, unlike the ZonedDateTime timestamps on models and objects.
     */
    Date getTime();

    RestUser getUser();

    /**
     * @return SVG representation of the revision.
     */
    String getModelSvg(RestLocale locale);
}
