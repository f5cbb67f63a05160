/*
 * Exposes one vertex of a REST model as typed values read on demand from its JSON data: geometry,
 * label bounds per locale, font, colour transform, image, layer and per-provider property maps.
 * Referenced objects and layers are stored as ids and resolved through the shared context on each
 * call. Incoming and outgoing edges are found by scanning the owning model's edges for ones whose
 * endpoints are this very instance. Attach and detach pass through to the owning model, and wrap
 * builds a store-facing view over the vertex and its model.
 */
package se.pelrabex.mt.content;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import se.pelrabex.extensions.content.RestEdge;
import se.pelrabex.extensions.content.RestLayer;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.extensions.content.RestVertex;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.mt.content.wrap.WrappedModel;
import se.pelrabex.mt.content.wrap.WrappedVertex;
import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.rest.RestLocale;

/**
 * Represents a vertex in a model.
 *
 */
public class RestVertexImpl extends AbstractRestData implements RestVertex {
    
    /**
     * Owning model; edge lookups, attach and detach, and wrapping all go through it.
     */
    private final RestModelImpl model;

    RestVertexImpl(RestModelImpl model, JsonData data) {
        // The context comes from the model, so object and layer lookups use the same context as
        // the rest of the model.
        super(model.context(), data);
        this.model = model;
    }
    
    @Override
    public synchronized void attach() {
        this.model.attach();
    }

    @Override
    public synchronized void detach() {
        this.model.detach();
    }    

    public long getId() {
        return longValue("id");
    }

    public String getUUID() {
        return stringValue("uuid");
    }

    public RestModel getModel() {
        return this.model;
    }

    @Override
    public RestObject getObject() {
        // Only the object id is stored, so the object is looked up again through the context on
        // every call.
        return context().object(longValue("object"));
    }
    
    @Override
    public Rectangle getBounds() {
        // A new Rectangle is built on each call, so a caller may change it without touching the
        // stored data.
        return new Rectangle(
                intValue("x"),intValue("y"),
                intValue("width"),
                intValue("height"));
    }
    
    @Override
    public Rectangle getLabelBounds(RestLocale langCode){
        // Label bounds are stored per locale inside the label object, keyed by the locale
        // constant's name; a constant X reads label.X.
        JsonData label = objectValue("label").object(langCode.name());
        return new Rectangle(label.getInteger("x"),label.getInteger("y"),
                label.getInteger("width"),
                label.getInteger("height"));
    }

    public boolean isOwner() {
        return booleanValue("owner");
    }

    public int getZOrder() {
        return intValue("zOrder");
    }

    public Font getFont() {
        return new Font(stringValue("fontName"),
                intValue("fontStyle"),
                intValue("fontSize"));
    }

    public Color getFontColor() {
        // The stored int is treated as packed RGB; AWT's Color(int) ignores the top byte and gives
        // full opacity.
        return new Color(intValue("fontColor"));
    }

    public VertexColor getColor() {
        // Returns null when no colour transformer is stored; otherwise each getter reads its
        // component from the stored transformer at call time.
        final JsonData transformer = objectValue("colorTransformer");
        if(transformer != null){
            return new VertexColor() {
                @Override
                public Integer getRgb() {
                    return transformer.getInteger("rgb");
                }

                @Override
                public Float getHue() {
                    return transformer.getFloat("hue");
                }

                @Override
                public Float getSaturation() {
                    return transformer.getFloat("saturation");
                }

                @Override
                public Float getBrightness() {
                    return transformer.getFloat("brightness");
                }
            };
        }
        return null;
    }

    public String getImage() {
        return stringValue("image");
    }

    public boolean isShowLabel() {
        return booleanValue("showLabel");
    }

    public boolean isFrozen() {
        return booleanValue("frozen");
    }

    public Optional<String> getBorder() {
        // Empty when no border string is stored.
        return Optional.ofNullable(stringValue("border"));
    }

    @Override
    public RestLayer getLayer() {
        // The layer, like the object, is stored by id and resolved through the context.
        return context().layer(longValue("layer"));
    }

    public boolean isCenterLabel() {
        return booleanValue("centerLabel");
    }

    public boolean isManualLabelColor() {
        return booleanValue("manualLabelColor");
    }   

    public Set<String> getPropertyProviders() {
        // The keys of the properties object are the provider names; a copy of the key set is
        // returned so callers can change it freely, or an empty set when there are no properties.
        Map<String,Object> allProps = objectValue("properties");
        return allProps == null ? new HashSet<>() : new HashSet<>(allProps.keySet());
    }

    public Map<String, String> getProperties(String provider) {
        JsonData allProps = objectValue("properties");
        if(allProps != null){
            // Returns a copy of one provider's map, or an empty map when either the properties
            // object or that provider's entry is missing.
            Map<String,String> props = allProps.object(provider);
            if(props != null){
                return new HashMap<>(props);
            }
        }
        return new HashMap<>();
    }

    public Set<RestEdge> getInputs() {
        // Scans every edge of the model and compares endpoints by identity, so an edge counts only
        // if it refers to this exact instance, not to an equal but distinct vertex object.
        return model
                .getEdges()
                .stream()
                .filter(e -> e.getTo() == this)
                .collect(Collectors.toSet());
    }

    public Set<RestEdge> getOutputs() {
        // Same scan as getInputs, matching the edge's source instead of its target.
        return model
                .getEdges()
                .stream()
                .filter(e -> e.getFrom() == this)
                .collect(Collectors.toSet());
    }

    @Override
    public String toString() {
        return "RestVertex[id:"+getId()+", uuid:"+getUUID()+"]";
    }

    public final MTCompleteVertex wrap() {
        // Builds a fresh WrappedModel and WrappedVertex on each call, both using the context's
        // wrap services.
        return new WrappedVertex(
                context().getWrapServices(),
                new WrappedModel(context().getWrapServices(), model), this);
    }

}
