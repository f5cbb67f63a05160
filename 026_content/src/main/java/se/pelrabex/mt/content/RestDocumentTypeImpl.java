/*
 * Wraps one document type's JSON with no owning context and reads its id, UUID and per-locale
 * title directly from the data.
 */
package se.pelrabex.mt.content;

import se.pelrabex.extensions.content.RestDocumentType;
import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.rest.RestLocale;

/**
 *
 * Implementation of {@link RestDocumentType}.
 */
public class RestDocumentTypeImpl extends AbstractRestData implements RestDocumentType {

	public RestDocumentTypeImpl(JsonData data) {
		super(null, data);
	}

	@Override
	public long getId() {
		return longValue("id");
	}

	@Override
	public String getUuid() {
		return stringValue("uuid");
	}

	@Override
	public String getTitle(RestLocale locale) {
		return objectValue("title").getString(locale);
	}

}
