/*
 * Reads one model edge from its JSON data and resolves its endpoints through the owning model and
 * its breakdown models through the context. attach and detach act on the owning RestModelImpl, so
 * an edge shares its model's attachment. Geometry is decoded on each call: label bounds from
 * per-locale JSON and route points from a comma-separated string.
 */
package se.pelrabex.mt.content;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import se.pelrabex.extensions.content.RestEdge;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.content.RestVertex;
import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.rest.RestLocale;

public class RestEdgeImpl extends AbstractRestData implements RestEdge {
	private final RestModelImpl model;

	RestEdgeImpl(RestModelImpl model, JsonData data) {
		super(model.context(), data);
		this.model = model;
	}

	@Override
	public synchronized void attach() {
		model.attach();
	}

	@Override
	public synchronized void detach() {
		model.detach();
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
	public String getEdgeType() {
		return stringValue("edgeType");
	}

	@Override
	public RestModel getModel() {
		return model;
	}

	@Override
	public Rectangle getLabelBounds(RestLocale langCode) {
        // Label geometry is stored per locale, keyed by the locale's name.
        JsonData label = objectValue("label").object(langCode.name());

		return new Rectangle(
                label.getInteger("x"),
                label.getInteger("y"),
                label.getInteger("width"),
                label.getInteger("height")
        );
	}

	@Override
	public Font getFont() {
		return new Font(
				stringValue("fontName"),
				intValue("fontStyle"),
				intValue("fontSize"));
	}

	@Override
	public Color getFontColor() {
		// Color(int) reads the low 24 bits as RGB with full opacity; for example, 0xFF0000 is
		// opaque red.
		return new Color(intValue("fontColor"));
	}

	@Override
	public RestVertex getFrom() {
		// Endpoints are looked up by vertex id in the owning model on each call and are not
		// cached.
		return model.vertex(longValue("from"));
	}

	@Override
	public RestVertex getTo() {
		return model.vertex(longValue("to"));
	}

	@Override
	public boolean isHideArrows() {
		return booleanValue("hideArrows");
	}

	@Override
	public Optional<String> getStroke() {
		return Optional.ofNullable(stringValue("stroke"));
	}

	@Override
	public List<Point> getPoints() {
		// Points are a flat comma list of x,y pairs: 10,20,30,40 gives (10,20) and (30,40). An odd
		// trailing value is dropped, an empty string gives an empty list, and a non-integer part
		// throws NumberFormatException.
		return Optional.ofNullable(stringValue("points"))
				.map(s -> {
					List<Point> points = new ArrayList<>();

					if (!s.isEmpty()) {
						List<Integer> parts = Arrays.asList(s.split(",")).stream()
								.map(Integer::parseInt)
								.collect(Collectors.toList());

						for (int i = 0; i < parts.size() - 1; i += 2) {
							points.add(new Point(parts.get(i), parts.get(i + 1)));
						}
					}

					return points;
				})
				.orElse(new ArrayList<Point>());
	}

	@Override
	public String getRouter() {
		return stringValue("router");
	}

	@Override
	public String getTitle(RestLocale locale) {
		return objectValue("title").getString(locale);
	}

	@Override
	public String getRawTitle(RestLocale locale) {
		// Falls back to the title when no raw title exists for the locale.
		String s = objectValue("rawTitle").getString(locale);
		return (s == null)
				? getTitle(locale)
				: s;
	}

	@Override
	public boolean isRotateLabel() {
		return booleanValue("rotateLabel");
	}

	@Override
	public List<RestModel> getBreakdowns() {
		// Breakdown model ids that are not loaded in this context are dropped.
		return ((List<Long>) listValue("breakdowns")).stream()
				.map(context()::model)
				.filter(m -> m != null)
				.collect(Collectors.toList());
	}

	@Override
	public String toString() {
		return "RestEdge[" + "id:" + getId() + ", uuid:" + getUUID() + "]";
	}
}
