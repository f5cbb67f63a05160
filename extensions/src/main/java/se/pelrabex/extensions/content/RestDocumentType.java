/*
 * Read-only view of a document type: numeric ID, UUID and a title per locale.
 */
package se.pelrabex.extensions.content;

import se.pelrabex.mt.rest.RestLocale;

/**
 * A document type.
 */
public interface RestDocumentType extends RestData {

    long getId();

    String getUuid();

    String getTitle(RestLocale locale);
}
