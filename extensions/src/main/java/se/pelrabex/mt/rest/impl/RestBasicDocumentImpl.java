package se.pelrabex.mt.rest.impl;

import se.pelrabex.mt.rest.RestBasicDocument;
import se.pelrabex.mt.rest.RestDocumentID;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.rest.impl.endpoint.JsonData;

/**
 * Read-only document as the documents endpoint gives it: the source and the ID, and, for
 * documents of the built-in source, the type, icon, prefix and the titles and contents keyed by
 * combined ISO locale code.
 */
public class RestBasicDocumentImpl extends AbstractRestData implements RestBasicDocument {

    private final RestDocumentID id;

    public RestBasicDocumentImpl(RestContextImpl context, JsonData data) {
        super(context, data);
        this.id = new RestDocumentIDImpl(data.getString("source"), data.getString("id"));
    }

    @Override
    public RestDocumentID getId() {
        return id;
    }

    @Override
    public String getPrefix() {
        return stringValue("prefix");
    }

    @Override
    public String getContentType() {
        return stringValue("type");
    }

    @Override
    public String getIcon() {
        return stringValue("icon");
    }

    @Override
    public Boolean showInPanel() {
        return booleanValue("showInPanel");
    }

    @Override
    public String getTitle(RestLocale locale) {
        JsonData titles = getTitles();
        return titles == null ? null : titles.getString(locale.getCombinedISOCode());
    }

    @Override
    public JsonData getTitles() {
        return objectValue("titles");
    }

    @Override
    public String getContent(RestLocale locale) {
        JsonData contents = getContents();
        return contents == null ? null : contents.getString(locale.getCombinedISOCode());
    }

    @Override
    public JsonData getContents() {
        return objectValue("contents");
    }

    @Override
    public String toString() {
        return "RestBasicDocument[" + id.getSource() + ":" + id.getID() + "]";
    }
}
