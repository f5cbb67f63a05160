/*
 * Adapts one layer's JSON data, or, through the one-argument constructor, a synthetic background
 * layer that has no server data. For the background layer each getter here returns a fixed value
 * instead of reading the empty JSON: -1 for id and z-order, a fixed UUID, icon and title, no model
 * type and no object types.
 */
package se.pelrabex.mt.content;

import java.util.ArrayList;
import java.util.Collection;

import se.pelrabex.extensions.content.RestLayer;
import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.rest.RestLocale;

/**
 * Implementation of {@link RestLayer}.
 */
public class RestLayerImpl extends AbstractRestData implements RestLayer {

	/**
	 * True only for the synthetic background layer; each getter checks it before reading data.
	 */
	private final boolean bg;

	public RestLayerImpl(RestContextImpl context) {
		super(context, new JsonData());

		this.bg = true;
	}

	public RestLayerImpl(RestContextImpl context, JsonData data) {
		super(context, data);

		this.bg = false;
	}

	@Override
	public boolean isBackgroundLayer() {
		return bg;
	}

	@Override
	public long getId() {
		if (bg) {
			return -1;
		} else {
			return longValue("id");
		}
	}

	@Override
	public String getUUID() {
		return (bg)
			? "031b4d07-931e-4ca1-8dfd-c74a697f01f9"
			: stringValue("uuid");
	}

	@Override
	public int getZOrder() {
		if (bg) {
			return -1;
		} else {
			return intValue("zOrder");
		}
	}

	@Override
	public String getModelType() {
		return (bg)
			? null
			: stringValue("modelType");
	}

	@Override
	public Collection<String> getObjectTypes() {
		return (bg)
				? new ArrayList<>()
				: listValue("objectTypes");
	}

	@Override
	public String getIcon() {
		return (bg)
			? "icon:t16/layers.png"
			: stringValue("icon");
	}

	@Override
	public String getTitle(RestLocale locale) {
		return (bg)
			? "Background"
			: objectValue("title").getString(locale);
	}

	@Override
	public String toString() {
		return "RestLayer[" + "id:" + getId() + "]";
	}
}
