/*
 * Presents one vertex record of a model as a RestVertex. Plain getters read named fields of the
 * vertex's JsonData, while the object and the layer are resolved by id through the shared context.
 * Edges are found by scanning the owning model's edge list. Attach and detach go to the model
 * rather than to the vertex, so every vertex of a model shares that state. Bounds, fonts and
 * colors are built anew from several fields on each call.
 */
package se.pelrabex.mt.rest.impl;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import se.pelrabex.mt.rest.RestEdge;
import se.pelrabex.mt.rest.RestLayer;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.rest.RestModel;
import se.pelrabex.mt.rest.RestObject;
import se.pelrabex.mt.rest.RestVertex;
import se.pelrabex.mt.rest.impl.endpoint.JsonData;

public class RestVertexImpl extends AbstractRestData implements RestVertex {
    /**
     * The owning model supplies the context, the edge list and the attach state.
     */
    private final RestModelImpl model;

    RestVertexImpl(RestModelImpl model, JsonData data) {
        super(model.context(), data);
        this.model = model;
    }

    @Override
    public synchronized void attach() {
        // This call delegates to the owning model; the lock held is this vertex's monitor, not the
        // model's.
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
    public RestModel getModel() {
        return model;
    }

    @Override
    public RestObject getObject() {
        // Only the id is stored, and the context maps it to the object on each call.
        return context().object(longValue("object"));
    }

    @Override
    public Rectangle getBounds() {
        return new Rectangle(intValue("x"), intValue("y"), intValue("width"), intValue("height"));
    }

    @Override
    public Rectangle getLabelBounds(RestLocale langCode) {
        // Label geometry is kept per locale under "label", keyed by the locale's enum name. Each
        // coordinate is read as an Integer and unboxed into the Rectangle.
        JsonData label = objectValue("label").object(langCode.name());
        return new Rectangle(label.getInteger("x"), label.getInteger("y"), label.getInteger("width"), label.getInteger("height"));
    }

    @Override
    public boolean isOwner() {
        return booleanValue("owner");
    }

    @Override
    public int getZOrder() {
        return intValue("zOrder");
    }

    @Override
    public Font getFont() {
        // Font reads fontStyle as AWT style bits: 0 is plain, 1 bold, 2 italic and 3 both.
        return new Font(stringValue("fontName"), intValue("fontStyle"), intValue("fontSize"));
    }

    @Override
    public Color getFontColor() {
        // Color(int) takes the low 24 bits as RGB and makes the color fully opaque, so 0xFF8000
        // gives red 255, green 128, blue 0.
        return new Color(intValue("fontColor"));
    }

    @Override
    public VertexColor getColor() {
        final JsonData transformer = objectValue("colorTransformer");
        if (transformer != null) {
            // The returned view reads the transformer map on every call instead of copying it. Any
            // of its four values is null when its key is absent, because the JsonData getters
            // return null then.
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
        } else {
            // Without a colorTransformer the method returns null, not an empty view.
            return null;
        }
    }

    @Override
    public String getImage() {
        return stringValue("image");
    }

    @Override
    public boolean isShowLabel() {
        return booleanValue("showLabel");
    }

    @Override
    public boolean isFrozen() {
        return booleanValue("frozen");
    }

    @Override
    public Optional<String> getBorder() {
        // A null border value yields Optional.empty().
        return Optional.ofNullable(stringValue("border"));
    }

    @Override
    public RestLayer getLayer() {
        return context().layer(longValue("layer"));
    }

    @Override
    public boolean isCenterLabel() {
        return booleanValue("centerLabel");
    }

    @Override
    public boolean isManualLabelColor() {
        return booleanValue("manualLabelColor");
    }

    @Override
    public Set<String> getPropertyProviders() {
        Map<String, Object> allProps = objectValue("properties");
        // The keys of the properties object name the providers. The set is a fresh copy, and it is
        // empty when properties is absent.
        return allProps == null ? new HashSet<>() : new HashSet(allProps.keySet());
    }

    @Override
    public Map<String, String> getProperties(String provider) {
        JsonData allProps = objectValue("properties");
        if (allProps != null) {
            // Each provider maps to its own object of string values. A missing provider or missing
            // properties both give an empty map, and a found map is copied, so edits do not reach
            // the JSON.
            Map<String, String> props = allProps.object(provider);
            if (props != null) {
                return new HashMap<>(props);
            }
        }
        return new HashMap<>();
    }

    @Override
    public Set<RestEdge> getInputs() {
        // Every edge of the model is scanned on each call and matched by identity. Only edges
        // whose target is this very instance count, so another RestVertexImpl for the same id
        // would not match.
        return model.getEdges().stream().filter((RestEdge e) -> e.getTo() == this).collect(Collectors.toSet());
    }

    @Override
    public Set<RestEdge> getOutputs() {
        // This is the same identity scan as getInputs, keyed on the edge source.
        return model.getEdges().stream().filter((RestEdge e) -> e.getFrom() == this).collect(Collectors.toSet());
    }
    
    @Override
    public String toString() {
        return "RestVertex[id:" + getId() + ", uuid:" + getUUID() + "]";
    }
}
