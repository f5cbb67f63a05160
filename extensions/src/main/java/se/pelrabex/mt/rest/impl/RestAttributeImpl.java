/*
 * Presents the JSON data of one attribute type, as the REST layer received it, through the
 * RestAttribute interface; each getter looks up its field by name when called and stores no copy
 * of it.
 */
package se.pelrabex.mt.rest.impl;

import se.pelrabex.mt.rest.RestAttribute;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.rest.impl.endpoint.JsonData;

/**
 * Read-only attribute type. Every getter reads from the JSON data given to the constructor; the
 * title and the refinement are objects keyed by locale.
 */
public class RestAttributeImpl extends AbstractRestData implements RestAttribute {

    public RestAttributeImpl(RestContextImpl context, JsonData data) {
        super(context, data);
    }

    @Override
    public long getId() {
        return longValue("id");
    }

    @Override
    public String getUUID() {
        return stringValue("uuid");
    }

    @Override
    public String getDataType() {
        return stringValue("dataType");
    }

    @Override
    public String getInputType() {
        return stringValue("inputType");
    }

    @Override
    public String getIcon() {
        return stringValue("icon");
    }

    @Override
    public String getTitle(RestLocale locale) {
        // A missing title object gives null here rather than an error; otherwise the locale itself
        // picks the entry.
        JsonData titles = objectValue("title");
        return titles == null ? null : titles.getString(locale);
    }

    @Override
    public String getRefinement(RestLocale locale) {
        // The refinement is looked up the same way as the title, and is likewise null when absent.
        JsonData refinements = objectValue("refinement");
        return refinements == null ? null : refinements.getString(locale);
    }

    @Override
    public String toString() {
        // Only the ID and UUID are shown, both read from the data on each call.
        return "RestAttribute[id:" + getId() + ", uuid:" + getUUID() + "]";
    }
}
