/*
 * Read-only attribute view whose fields come from the wrapped JsonData through the synchronized
 * accessors of AbstractRestData. Localized fields read a nested object and pick the entry for the
 * given locale.
 */
package se.pelrabex.mt.content;

import se.pelrabex.extensions.content.RestAttribute;
import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.rest.RestLocale;

public class RestAttributeImpl extends AbstractRestData implements RestAttribute {

    RestAttributeImpl(RestContextImpl context, JsonData data) {
        super(context, data);
    }

    @Override
    public long getId() {
        // Unboxes the Long, so a null from longValue throws NullPointerException.
        return longValue("id");
    }

    @Override
    public String getUUID() {
        return stringValue("uuid");
    }

    @Override
    public String getTitle(RestLocale locale) {
        // Calls getString on the nested "title" object directly, so a null from objectValue would
        // throw here.
        return objectValue("title").getString(locale);
    }

    @Override
    public String getIcon() {
        return stringValue("icon");
    }

    @Override
    public String getRefinement(RestLocale locale) {
        return objectValue("refinement").getString(locale);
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
    public String toString() {
        // Calls getId, so toString throws in the same case that getId does.
        return "RestAttribute[id:" + getId() + ", uuid:" + getUUID() + "]";
    }
}
