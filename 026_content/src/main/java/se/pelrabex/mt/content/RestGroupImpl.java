/*
 * Reads a group's id, UUID and name from its JSON data, held together with the context passed in.
 */
package se.pelrabex.mt.content;

import se.pelrabex.extensions.content.RestGroup;
import se.pelrabex.mt.rest.JsonData;

/**
 * Implementation of  {@link RestGroup}.
 */
public class RestGroupImpl extends AbstractRestData implements RestGroup {

	public RestGroupImpl(RestContextImpl context, JsonData data) {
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
	public String getName() {
		return stringValue("name");
	}
}
