/*
 * Presents one REST-loaded vertex through the MTCompleteVertex store interface by reading from a
 * RestVertexImpl and from the WrappedModel that holds it. Symbol, layer and edges are looked up
 * through that model on every call, while locales, languages, image URLs, drawables and color
 * transformers come from the shared WrapServices and its REST bridge. Border color and stroke are
 * parsed from the vertex's border string each time they are asked for. The setters, copy, save and
 * remove methods only print the called method's name to standard output and leave the wrapped
 * vertex and the model unchanged.
 */
package se.pelrabex.mt.content.wrap;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import se.pelrabex.extensions.content.RestVertex;
import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.Direction;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTHistory;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTVertex;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.content.RestVertexImpl;
import se.pelrabex.mt.tools.xml.BorderParser;

/**
 * Wraps a {@link RestVertexImpl} as an {@link MTCompleteVertex}.
 *
 */
public class WrappedVertex implements MTCompleteVertex {
    /**
     * Shared lookups for locales, the store and the REST bridge, used by label bounds, languages,
     * image URL, drawable and color transformer.
     */
    private final WrapServices services;
    /**
     * Owning model; it resolves symbol and layer references and supplies the edge list that
     * in-edges and out-edges are filtered from.
     */
    private final WrappedModel model;
    /**
     * Source of all per-vertex data read by the getters.
     */
    private final RestVertexImpl vertex;



    /**
     * Stores the three references as given and does no lookup or copying, so every later getter
     * reads the current state of the model and the REST vertex.
     */
    public WrappedVertex(WrapServices services, WrappedModel model, RestVertexImpl vertex) {
        this.services = services;
        this.model = model;
        this.vertex = vertex;
    }



    public MTCompleteModel getModel() {
        return model;
    }


    @Override
    public MTCompleteSymbol getSymbol() {
        // The vertex holds only a reference to its object, so the model turns it into a symbol on
        // each call; nothing is cached here.
        return model.object(vertex.getObject());
    }



    public long getID() {
        return vertex.getId();
    }



    public String getUUID() {
        return vertex.getUUID();
    }



    public long getSymbolID() {
        // Derived through getSymbol, so it depends on the model resolving the vertex's object
        // reference rather than on a field of the vertex.
        return getSymbol().getID();
    }



    public long getModelID() {
        return model.getID();
    }



    public Rectangle getBounds() {
        return vertex.getBounds();
    }



    public Rectangle getLabelBounds() {
        // Label bounds are kept per locale; with no argument, the services' current locale picks
        // which bounds are returned.
        return vertex.getLabelBounds(services.getCurrentLocale());
    }



    public Rectangle getLabelBounds(MTLanguageHeader language) {
        // The language header is first mapped to a locale by the services, so two headers that map
        // to the same locale give the same bounds.
        return vertex.getLabelBounds(services.getLocale(language));
    }



    public Collection<MTLanguage> getLanguages() {
        // The list comes from the store's current languages, not from this vertex, so every vertex
        // returns the same collection.
        return services.getStore().getCurrentLanguages();
    }



    @Override
    public MTCompleteLayer getLayer() {
        // Like the symbol, the layer is stored as a reference and resolved through the model on
        // each call.
        return model.layer(vertex.getLayer());
    }



    public int getZOrder() {
        return vertex.getZOrder();
    }



    public boolean isOwningSymbol() {
        return vertex.isOwner();
    }



    public URL getImageURL() {
        // The vertex keeps only an image reference; the REST bridge builds the URL from it, and
        // getCachedImage uses that URL as its cache key.
        return services.getRestBridge().getVertexImageURL(vertex.getImage());
    }



    public Drawable getDrawable() {
        // Passes this wrapper rather than the raw REST vertex, so the bridge sees the vertex
        // through the MTCompleteVertex interface.
        return services.getRestBridge().getVertexDrawable(this);
    }



    public MTColorTransformer getColorTransformer() {
        // A vertex without a color gives null, meaning no transformer; otherwise its RGB, hue,
        // saturation and brightness are handed to the bridge together.
        RestVertex.VertexColor color = vertex.getColor();
        return color != null
            ? services.getRestBridge().getColorTransformer(
                color.getRgb(), color.getHue(), color.getSaturation(), color.getBrightness())
            : null;
    }



    /**
     * Variant and type are not stored on the vertex; both come from the resolved symbol.
     */
    public SymbolVariant getVariant() {
        return getSymbol().getVariant();
    }



    public SymbolType getType() {
        return getSymbol().getType();
    }



    public Color getBorderColor() {
        // The border is an optional string; a fresh BorderParser reads it on every call, and an
        // absent border gives null.
        return vertex.getBorder().map(s -> new BorderParser(s).getColor()).orElse(null);
    }



    public BasicStroke getBorderStroke() {
        // Parses the same border string again, separately from getBorderColor, so the color and
        // stroke always reflect the current string; an absent border gives null.
        return vertex.getBorder().map(s -> new BorderParser(s).getStroke()).orElse(null);
    }



    public boolean isShowLabel() {
        return vertex.isShowLabel();
    }



    public Color getLabelColor() {
        // Returns the vertex's font color with no fallback to a default.
        return vertex.getFontColor();
    }



    public boolean isManualLabelColor() {
        return vertex.isManualLabelColor();
    }



    public Font getLabelFont() {
        return vertex.getFont();
    }



    public boolean isCenterLabel() {
        return vertex.isCenterLabel();
    }



    public Set<String> getPropertyProviders() {
        return vertex.getPropertyProviders();
    }



    public Set<String> getPropertyKeys(String provider) {
        // Properties are grouped by provider; a provider with no map gives null, which is
        // different from an empty set of keys.
        Map<String, String> props = vertex.getProperties(provider);
        // keySet is a view backed by the provider's map, so later changes to that map show through
        // it.
        return props == null ? null : props.keySet();
    }



    public String getProperty(String provider, String name) {
        // Null is returned both when the provider has no properties and when the provider lacks
        // the name, so callers cannot tell the two cases apart.
        Map<String, String> props = vertex.getProperties(provider);
        return props == null ? null : props.get(name);
    }


    public BufferedImage getCachedImage() {
        // Looks the image up in the vertex's context by the URL built in getImageURL, so vertices
        // that share an image reference share the cached image.
        return vertex.context().image(getImageURL());
    }


    public BufferedImage getCachedImage(boolean block) {
        // Creating an anonymous class inside the method and asking for its enclosing method yields
        // this method's own name, so the printed line names whichever method was called without
        // hard-coding it.
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
        return null;
    }


    public Collection<MTCompleteEdge> getInEdges() {
        // Scans every edge in the model on each call and compares the target by identity, so an
        // edge only counts if it holds this same wrapper instance; for edges A→B and B→C, calling
        // on B gives [A→B].
        return model.getEdges().stream().filter(e -> e.getTo() == this).collect(Collectors.toList());
    }



    public Collection<MTCompleteEdge> getOutEdges() {
        // Mirrors getInEdges on the source end: for edges A→B and B→C, calling on B gives [B→C],
        // and a self-loop B→B would appear in both lists. Each call returns a new list.
        return model.getEdges().stream().filter(e -> e.getFrom() == this).collect(Collectors.toList());
    }



    public MTCompleteVertex copy(MTCompleteModel model, MTCompleteSymbol symbol)
            throws IllegalArgumentException, NullPointerException {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
        return null;
    }



    public MTCompleteVertex copy(MTCompleteModel model) {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
        return null;
    }


    public MTCompleteVertex copy(MTCompleteModel model, boolean keepIdentity) {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
        return null;
    }


    public void copyAttributes(MTVertex vertex) {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
    }


    public void queueRemove(MTRemoteChangeHandler exceptionHandler) {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
    }


    public void remove() throws MTRemoteChangeException {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
    }


    public String getTitle() {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
        return null;
    }


    public String getTitle(MTLanguageHeader lang) {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
        return null;
    }


    public void setSymbol(MTSymbol symbol) {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
    }


    public void setSize(Dimension size) {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
    }


    public void setSize(Dimension size, boolean moveLabels) {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
    }


    public void setBounds(Rectangle bounds) {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
    }


    public void setBounds(Rectangle bounds, boolean moveLabels) {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
    }


    public void setDefaultLabelBounds() {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
    }


    public void setDefaultLabelBounds(MTLanguage language) {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
    }


    public void setDefaultLabelBounds(MTLanguage language, Optional<Direction> forceSide) {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
    }


    public void setLabelBounds(Rectangle bounds) {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
    }


    public void setLabelBounds(MTLanguageHeader language, Rectangle bounds) {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
    }


    public void setLabelColor(Color color) {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
    }


    public void setLabelFont(Font font) {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
    }


    public void setCenterLabel(boolean centerLabel) {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
    }


    public void setHolder(boolean holder) {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
    }


    public void setFrozen(boolean frozen) {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
    }


    public void setLockedProportions(boolean lockedProportions) {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
    }


    public void setSizeRatio(float sizeRatio) {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
    }


    public void setZOrder(int zOrder) {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
    }


    public void setShowLabel(boolean showLabel) {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
    }


    public void setColorTransformer(MTColorTransformer transf) {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
    }


    public void setImageURL(URL imageURL) {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
    }


    public void setOwningSymbol() {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
    }


    public void setOwningSymbol(boolean owning) {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
    }


    public void queueSave(MTRemoteChangeHandler exceptionHandler) {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
    }


    public void save() throws MTAccessException, MTRemoteChangeException {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
    }


    public void setBorderColor(Color color) {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
    }


    public void setBorderStroke(BasicStroke stroke) {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
    }


    public void setProperty(String provider, String name, String value) {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
    }


    public void removeProperty(String provider, String name) {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
    }


    public boolean isHolder() {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
        return false;
    }


    public boolean isFrozen() {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
        return false;
    }


    public boolean isLockedProportions() {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
        return false;
    }


    public float getSizeRatio() {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
        return 1f;
    }


    public boolean isBreakdownSymbol() {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
        return false;
    }


    public MTVertex expand() throws MTAccessException {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
        return null;
    }


    public MTHistory getHistory() {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
        return null;
    }



    @Override
    public int compareTo(MTNamedObject o) {
        System.out.println("WrappedVertex: " + new Object(){}.getClass().getEnclosingMethod().getName());
        return 0;
    }


}
