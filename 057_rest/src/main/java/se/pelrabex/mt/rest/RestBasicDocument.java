/*
 * Describes a document keyed by a RestDocumentID; title and content come either for one RestLocale
 * or as a whole JsonData value.
 */
package se.pelrabex.mt.rest;

import se.pelrabex.mt.rest.impl.endpoint.JsonData;

public interface RestBasicDocument extends RestData {

    RestDocumentID getId();

    String getPrefix();

    String getContentType();

    String getIcon();

    /**
     * Boxed Boolean, so null is possible, unlike RestDocument.showInPanel.
     */
    Boolean showInPanel();

    String getTitle(RestLocale locale);

    JsonData getTitles();

    String getContent(RestLocale locale);

    JsonData getContents();
}
