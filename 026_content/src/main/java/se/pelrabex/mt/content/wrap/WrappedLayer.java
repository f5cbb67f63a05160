/*
 * Presents a REST layer as both a complete layer and its own layer type. Vertex membership is
 * derived by scanning the parent `WrappedModel` and keeping vertices whose layer is this exact
 * wrapper. The id, UUID, z-order and background flag come from the `RestLayerImpl`, and opacity is
 * always `1`. Setters, persistence and the type-side getters only print their method name and
 * return `null`, `false` or `0` where needed.
 */
package se.pelrabex.mt.content.wrap;

import java.net.URL;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.content.RestLayerImpl;

/**
 * Acts as its own layer type, so `getLayerType` returns this instance.
 */
public class WrappedLayer implements MTCompleteLayer, MTLayerType {
	
	private final WrapServices services;
	/**
	 * Parent model; the source of the vertices that `getVertices` filters.
	 */
	private final WrappedModel model;
	private final RestLayerImpl layer;

	public WrappedLayer(WrapServices services, WrappedModel model, RestLayerImpl layer) {
		this.services = services;
		this.model = model;
		this.layer = layer;
	}

	@Override
	public long getID() {
		return layer.getId();
	}

	@Override
	public Collection<MTCompleteVertex> getVertices() {
		// Compares by reference, so a vertex counts only if its `getLayer()` returns this very
		// wrapper. Another `WrappedLayer` around the same REST layer would not match. A new list
		// is built on every call, and it is empty when no vertex points here.
		return model.getVertices().stream().filter(v -> v.getLayer() == this).collect(Collectors.toList());
	}

	@Override
	public MTLayerType getLayerType() {
		return this;
	}

	@Override
	public int getZOrder() {
		return layer.getZOrder();
	}

	@Override
	public boolean isBackgroundLayer() {
		return layer.isBackgroundLayer();
	}

	@Override
	public String getUUID() {
		return layer.getUUID();
	}

	@Override
	public float getOpacity() {
		// Opacity is fixed at fully opaque and does not come from the REST layer.
		return 1;
	}

	@Override
	public void setOpacity(float opacity, boolean playNice) throws IllegalArgumentException {
		// Prints this method's name through the anonymous class's enclosing method. The opacity
		// stays `1` afterwards.
		System.out.println("WrappedLayer: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void setModelType(ModelType modelType) {
		System.out.println("WrappedLayer: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void setSymbolTypes(Set<SymbolType> types) {
		System.out.println("WrappedLayer: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void setIconURL(URL iconURL) {
		System.out.println("WrappedLayer: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void setTitle(String title) {
		System.out.println("WrappedLayer: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void setTitle(MTLanguage lang, String title) {
		System.out.println("WrappedLayer: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void setTranslated(MTLanguage language, boolean translated) {
		System.out.println("WrappedLayer: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void setZOrder(int zOrder) {
		System.out.println("WrappedLayer: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void save(boolean applyRules) throws MTAccessException {
		System.out.println("WrappedLayer: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public void remove() throws MTAccessException {
		System.out.println("WrappedLayer: "  + new Object() { }.getClass().getEnclosingMethod().getName());
	}

	@Override
	public ModelType getModelType() {
		System.out.println("WrappedLayer: "  + new Object() { }.getClass().getEnclosingMethod().getName());
		// Type-side getters such as this one return `null` instead of reading the REST layer.
		return null;
	}

	@Override
	public Set<SymbolType> getSymbolTypes() {
		System.out.println("WrappedLayer: "  + new Object() { }.getClass().getEnclosingMethod().getName());
		return null;
	}

	@Override
	public URL getIconURL() {
		System.out.println("WrappedLayer: "  + new Object() { }.getClass().getEnclosingMethod().getName());
		return null;
	}

	@Override
	public boolean isTranslated(MTLanguage language) {
		System.out.println("WrappedLayer: "  + new Object() { }.getClass().getEnclosingMethod().getName());
		return false;
	}

	@Override
	public boolean isBackgroundLayerType() {
		System.out.println("WrappedLayer: "  + new Object() { }.getClass().getEnclosingMethod().getName());
		return false;
	}

	@Override
	public String getTitle() {
		System.out.println("WrappedLayer: "  + new Object() { }.getClass().getEnclosingMethod().getName());
		return null;
	}

	@Override
	public String getTitle(MTLanguageHeader lang) {
		System.out.println("WrappedLayer: "  + new Object() { }.getClass().getEnclosingMethod().getName());
		return null;
	}

	@Override
	public int compareTo(MTNamedObject o) {
		System.out.println("WrappedLayer: "  + new Object() { }.getClass().getEnclosingMethod().getName());
		// Every comparison reports `0`, so sorting keeps the incoming relative order of layers.
		return 0;
	}

	@Override
	public WrappedLayer expand() throws MTAccessException {
		// Returns `null`, not this instance.
		System.out.println("WrappedLayer: "  + new Object() { }.getClass().getEnclosingMethod().getName());
		return null;
	}

}
