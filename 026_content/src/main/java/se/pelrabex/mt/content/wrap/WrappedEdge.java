/*
 * Adapts a REST edge to the store's complete-edge interface, linking it to an already wrapped
 * model and two wrapped endpoint vertices. Identity, geometry, styling and titles are read from
 * the `RestEdgeImpl`. Localized values use the current locale from `WrapServices` or a locale
 * mapped from a language header. The rest bridge from `WrapServices` resolves the edge path,
 * router and edge type from the REST data. Equality and hashing use only the UUID. Mutating,
 * copying and persistence methods only print their method name and return `null`, `false` or `0`
 * where a result is needed.
 */
package se.pelrabex.mt.content.wrap;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collection;
import java.util.List;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdge;
import se.pelrabex.extensions.store.MTEdgePath;
import se.pelrabex.extensions.store.MTHistory;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.mt.content.RestEdgeImpl;
import se.pelrabex.mt.tools.xml.BorderParser;

/**
 * Holds no state of its own besides references; each getter reads the wrapped objects at call
 * time, so changes in `edge` show up immediately.
 */
public class WrappedEdge implements MTCompleteEdge {
	
	private final WrapServices services;
	/**
	 * Parent model supplied by the caller; `getModel` and `getModelID` answer from it instead of
	 * from the REST edge.
	 */
	private final WrappedModel model;
	/**
	 * Start and end vertices are stored as wrapped vertices, so the symbol-id getters can ask them
	 * directly.
	 */
	private final WrappedVertex from;
	private final WrappedVertex to;
	private final RestEdgeImpl edge;
	/**
	 * The only value computed at construction; every other getter computes on demand.
	 */
	private final MTEdgePath path;
	
	public WrappedEdge(WrapServices services, WrappedModel model, WrappedVertex from, WrappedVertex to, RestEdgeImpl edge) {
		this.services = services;
		this.model = model;
		this.from = from;
		this.to = to;
		this.edge = edge;
		// Runs after all other fields are assigned, so the bridge receives an edge whose model,
		// endpoints and REST data are already set. The lambda reads `edge.getPoints()` each time
		// it is invoked, so the path reports the edge's current points, not a snapshot.
		this.path = services.getRestBridge().createEdgePath(this, e -> edge.getPoints());
	}

	@Override
	public MTCompleteModel getModel() {
		return model;
	}

	@Override
	public MTCompleteVertex getFrom() {
		return from;
	}

	@Override
	public MTCompleteVertex getTo() {
		return to;
	}

	@Override
	public long getFromSymbolID() {
		// Symbol ids come from the wrapped endpoint vertices, not from the REST edge.
		return from.getSymbolID();
	}

	@Override
	public long getToSymbolID() {
		return to.getSymbolID();
	}

	@Override
	public long getModelID() {
		return model.getID();
	}

	@Override
	public String getUUID() {
		return edge.getUUID();
	}

	@Override
	public long getID() {
		return edge.getId();
	}

	@Override
	public MTEdgePath getPath() {
		return path;
	}

	@Override
	public Rectangle getLabelBounds() {
		// Label bounds are stored per locale. This form uses the current locale; the next form
		// uses the locale mapped from the given language.
		return edge.getLabelBounds(services.getCurrentLocale());
	}

	@Override
	public Rectangle getLabelBounds(MTLanguageHeader lang) {
		return edge.getLabelBounds(services.getLocale(lang));
	}

	@Override
	public EdgeRouter getEdgeRouter() {
		// The REST edge stores only a router identifier string; the bridge turns it into an
		// `EdgeRouter`.
		return services.getRestBridge().getEdgeRouter(edge.getRouter());
	}

	@Override
	public boolean isVisible() {
		List<Point> points = edge.getPoints();
		// Three conditions must all hold: the point list is not null, it has at least one point,
		// and the router is not `"swimlane.router"`. For example, three points with router
		// `"swimlane.router"` give `false`. Two points with a null router give `true`, because
		// `equals(null)` is false.
		return points != null && !points.isEmpty() && !"swimlane.router".equals(edge.getRouter());
	}

	@Override
	public EdgeType getType() {
		// The stored type id is resolved to an `EdgeType` through the bridge on every call.
		return services.getRestBridge().getEdgeType(getTypeID());
	}

	@Override
	public String getTypeID() {
		return edge.getEdgeType();
	}

	@Override
	public boolean isHideArrows() {
		return edge.isHideArrows();
	}

	@Override
	public Color getStrokeColor() {
		// The stroke is an optional string. When present, a new `BorderParser` extracts the
		// colour; when absent, the result is `null`. The string is parsed again on every call.
		return edge.getStroke().map(s -> new BorderParser(s).getColor()).orElse(null);
	}

	@Override
	public BasicStroke getStroke() {
		// Same parsing as `getStrokeColor`, but takes the `BasicStroke` from the parsed border;
		// `null` when the edge has no stroke string.
		return edge.getStroke().map(s -> new BorderParser(s).getStroke()).orElse(null);
	}

	@Override
	public Color getLabelColor() {
		return edge.getFontColor();
	}

	@Override
	public String getTitle() {
		return edge.getTitle(services.getCurrentLocale());
	}

	@Override
	public String getTitle(MTLanguageHeader lang) {
		return edge.getTitle(services.getLocale(lang));
	}

	@Override
	public String getRawTitle(MTLanguageHeader lang) {
		return edge.getRawTitle(services.getLocale(lang));
	}

	@Override
	public String getRawTitle() {
		return edge.getRawTitle(services.getCurrentLocale());
	}

	@Override
	public boolean isLabelAlongLine() {
		// Maps the REST flag for rotating the label onto the interface's "label along line"
		// property.
		return edge.isRotateLabel();
	}

	@Override
	public Font getLabelFont() {
		return edge.getFont();
	}

	@Override
	public boolean equals(Object obj) {
		// Two edges are equal when their UUIDs match, and this holds for any `MTCompleteEdge`
		// implementation, not only `WrappedEdge`. Model and endpoints are not compared.
		if(obj instanceof MTCompleteEdge)
			return getUUID().equals(((MTCompleteEdge) obj).getUUID());
		else
			return false;
	}

	@Override
	public int hashCode() {
		// Uses the UUID hash, consistent with `equals`, so a wrapped edge and another edge with
		// the same UUID land in the same hash bucket.
		return getUUID().hashCode();
	}

	@Override
	public MTCompleteEdge copy(MTCompleteModel model, MTCompleteVertex from, MTCompleteVertex to)
			throws IllegalArgumentException, NullPointerException {
		// The anonymous class's enclosing method supplies the printed name; no copy is made, and
		// `null` is returned.
		System.out.println("WrappedEdge: "  + new Object() { }.getClass().getEnclosingMethod().getName());
		return null;
	}

	@Override
	public MTCompleteEdge copy(MTCompleteModel model, MTCompleteVertex from, MTCompleteVertex to, boolean keepIdentity)
			throws IllegalArgumentException, NullPointerException {
		System.out.println("WrappedEdge: "  + new Object() { }.getClass().getEnclosingMethod().getName());
		return null;
	}

	@Override
	public void queueRemove(MTRemoteChangeHandler exceptionHandler) {
		System.out.println("WrappedEdge: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void remove() throws MTAccessException, MTRemoteChangeException {
		System.out.println("WrappedEdge: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void setLabelAlongLine(boolean followLine) {
		System.out.println("WrappedEdge: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public Collection<MTLanguage> getLanguages() {
		System.out.println("WrappedEdge: "  + new Object() { }.getClass().getEnclosingMethod().getName());
		return null;
	}

	@Override
	public String getUserData(String uuid) {
		System.out.println("WrappedEdge: "  + new Object() { }.getClass().getEnclosingMethod().getName());
		return null;
	}

	@Override
	public void setEdgeRouter(EdgeRouter router) {
		System.out.println("WrappedEdge: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public Collection<String> getBreakdownUUIDs() {
		System.out.println("WrappedEdge: "  + new Object() { }.getClass().getEnclosingMethod().getName());
		return null;
	}

	@Override
	public void setBreakdownUUIDs(Collection<String> models) {
		System.out.println("WrappedEdge: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void setTitle(String title) {
		System.out.println("WrappedEdge: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void setTitle(MTLanguageHeader lang, String title) {
		System.out.println("WrappedEdge: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void setType(EdgeType type) {
		System.out.println("WrappedEdge: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void setLabelFont(Font font) {
		System.out.println("WrappedEdge: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void setLabelColor(Color color) {
		System.out.println("WrappedEdge: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void setLabelBounds(Rectangle bounds) {
		System.out.println("WrappedEdge: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void setLabelBounds(MTLanguageHeader language, Rectangle bounds) {
		System.out.println("WrappedEdge: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void setUserData(String uuid, String data) {
		System.out.println("WrappedEdge: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void setTranslated(MTLanguage lang, boolean translated) {
		System.out.println("WrappedEdge: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void setHideArrows(boolean hideArrows) {
		System.out.println("WrappedEdge: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void setStrokeColor(Color color) {
		System.out.println("WrappedEdge: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void setStroke(BasicStroke stroke) {
		System.out.println("WrappedEdge: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void setDefaultLabelBounds(MTLanguage language) {
		System.out.println("WrappedEdge: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void removeUserData(String uuid) {
		System.out.println("WrappedEdge: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void queueSave(MTRemoteChangeHandler errorHandler) {
		System.out.println("WrappedEdge: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void save() throws MTAccessException, MTRemoteChangeException {
		System.out.println("WrappedEdge: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void reverse() {
		System.out.println("WrappedEdge: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public MTEdge expand() throws MTAccessException {
		System.out.println("WrappedEdge: "  + new Object() { }.getClass().getEnclosingMethod().getName());
		return null;
	}

	@Override
	public List<MTModel> findBreakdowns() throws MTAccessException {
		System.out.println("WrappedEdge: "  + new Object() { }.getClass().getEnclosingMethod().getName());
		return null;
	}

	@Override
	public List<MTModelHeader> findBreakdownHeaders() throws MTAccessException {
		System.out.println("WrappedEdge: "  + new Object() { }.getClass().getEnclosingMethod().getName());
		return null;
	}

	@Override
	public boolean isTranslated() {
		System.out.println("WrappedEdge: "  + new Object() { }.getClass().getEnclosingMethod().getName());
		return false;
	}

	@Override
	public boolean isTranslated(MTLanguage lang) {
		System.out.println("WrappedEdge: "  + new Object() { }.getClass().getEnclosingMethod().getName());
		return false;
	}

	@Override
	public int compareTo(MTNamedObject o) {
		System.out.println("WrappedEdge: "  + new Object() { }.getClass().getEnclosingMethod().getName());
		// Every comparison reports `0`, so sorting leaves wrapped edges in their incoming relative
		// order.
		return 0;
	}

	@Override
	public MTHistory getHistory() {
		System.out.println("WrappedEdge: "  + new Object() { }.getClass().getEnclosingMethod().getName());
		return null;
	}

}
