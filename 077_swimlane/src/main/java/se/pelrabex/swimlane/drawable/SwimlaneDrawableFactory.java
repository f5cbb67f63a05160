/*
 * Plugs swimlane rendering into the drawable framework: it supplies an icon drawable for swimlane
 * models and replaces the drawables of vertices that the SwimlaneController marks as swimlanes.
 * transformDrawable picks BpmnSwimlaneDrawable for vertices in BPMN models, and for other vertices
 * SwimlaneDrawable, which embeds the incoming drawable. Both the vertex and prototype paths report
 * HIGHEST priority for the same controller checks they transform on. The support and the
 * controller arrive through the protected bind methods and must be bound before
 * createDrawable(ModelType) or any transform or priority call, all of which dereference them. No
 * symbol variants or edge types are handled; their create methods throw IllegalArgumentException.
 */
package se.pelrabex.swimlane.drawable;

import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableSupport;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.swimlane.ui.SwimlaneController;

public class SwimlaneDrawableFactory implements DrawableFactory {

    /**
     * Guards support, which the bind methods write and createDrawable(ModelType) reads.
     */
    private final Object lock = new Object();
    private final Icon tinyModelIcon;
    private final Icon smallModelIcon;
    private final Icon mediumModelIcon;
    private final Icon largeModelIcon;
    /**
     * Kept in an atomic reference so bindController needs no lock.
     */
    private final AtomicReference<SwimlaneController> controller = new AtomicReference<>();
    private DrawableSupport support;

    private static final String IDENTIFIER = "mt-swimlane-drawables";

    public SwimlaneDrawableFactory() {
        // The swimlane model icon in four variants from the classpath: 16 and 24 pixels, each at
        // normal and 2x resolution.
        tinyModelIcon = new HiDpiIcon(getClass().getResource("/icons/16/model_swimlane.png"));
        smallModelIcon = new HiDpiIcon(getClass().getResource("/icons/24/model_swimlane.png"));
        mediumModelIcon = new HiDpiIcon(getClass().getResource("/icons/16/model_swimlane@2x.png"));
        largeModelIcon = new HiDpiIcon(getClass().getResource("/icons/24/model_swimlane@2x.png"));
    }

    protected void bindDrawableSupport(DrawableSupport support) {
        synchronized(lock) {
            this.support = support;
        }
    }

    /**
     * Clears the support under the same lock without comparing it to the argument.
     */
    protected void unbindDrawableSupport(DrawableSupport support) {
        synchronized(lock) {
            this.support = null;
        }
    }

    protected void bindController(SwimlaneController swimlaneController) {
        controller.set(swimlaneController);
    }

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public String getType() {
        return "swimlane";
    }

    @Override
    public boolean supportsModelType(ModelType modelType) {
        // Matches on the model type ID alone.
        return modelType.getID().equals("SWIMLANE_MODEL");
    }

    @Override
    public boolean supportsVertexTransform(ModelType type) {
        // UUIDs of the definitions whose model types allow the swimlane transform
        return Arrays.asList(
                "f81e0670-082e-11e0-81e0-0800200c9a66",
                "82bf0190-9c9a-11e4-bd06-0800200c9a66",
                "e8aa3028-1359-4999-abd4-8021efe39cac"
            ).contains(type.definedBy().getUUID().toString());
    }

    @Override
    public Drawable createDrawable(ModelType modelType) {
        // Reads support under the lock; the 16-pixel icon is the main one and the other three are
        // passed as the extra icons.
        synchronized(lock) {
            return support.createIconDrawable(
                tinyModelIcon, new Icon[]{smallModelIcon, mediumModelIcon, largeModelIcon});
        }
    }

    @Override
    public boolean supportsSymbolVariant(SymbolVariant variant) {
        // Reporting no support here goes with createDrawable(SymbolVariant) always throwing.
        return false;
    }

    @Override
    public Drawable createDrawable(SymbolVariant symbolVariant) {
        throw new IllegalArgumentException(
            "Swimlane drawable factory not able to handle: " + getNameFor(symbolVariant));
    }

    @Override
    public boolean supportsEdgeType(EdgeType edgeType) {
        return false;
    }

    @Override
    public Drawable createDrawable(EdgeType edgeType) {
        throw new IllegalArgumentException(
            "Swimlane drawable factory not able to handle: " + getNameFor(edgeType));
    }

    @Override
    public Drawable createDrawable(MTCompleteEdge edge) {
        // Names the edge by its title, or "null" when no edge is given.
        throw new IllegalArgumentException(
            "Swimlane drawable factory not able to handle the edge: " + 
                (edge == null ? "null" : edge.getTitle()));
    }

    @Override
    public TransformPriority getTransformPriority(MTCompleteVertex vertex) {
        // Swimlane vertices get HIGHEST, all others DEFAULT.
        if(controller.get().isSwimlane(vertex))
            return TransformPriority.HIGHEST;
        else
            return TransformPriority.DEFAULT;
    }

    @Override
    public Drawable transformDrawable(Drawable drawable, MTCompleteVertex vertex,
        DrawableRenderer<Graphics2D> renderer, MTColorScheme colorScheme) {
        // The BPMN test uses the model's type ID; the BPMN lane ignores the incoming drawable and
        // renderer, while SwimlaneDrawable renders that drawable into its header.
        if(controller.get().isSwimlane(vertex)) {
            if ("BPMN_MODEL".equals(vertex.getModel().getTypeID())) {
                return new BpmnSwimlaneDrawable(
                        vertex,
                        colorScheme,
                        controller.get().getOrientation(vertex),
                        controller.get().getTextAlignment(vertex));
            }
            else {
                return new SwimlaneDrawable(renderer, vertex, drawable, colorScheme,
                    controller.get().getOrientation(vertex), controller.get().getTextAlignment(vertex));
            }
        }
        else {
            // Vertices that are not swimlanes keep their drawable unchanged.
            return drawable;
        }
    }

    @Override
    public TransformPriority getTransformPriority(MTCompleteModel model, SymbolVariant variant) {
        if(controller.get().isDefaultSwimlane(model, variant))
            return TransformPriority.HIGHEST;
        else
            return TransformPriority.DEFAULT;
    }

    @Override
    public Drawable transformPrototypeDrawable(Drawable drawable, SymbolVariant variant,
        MTCompleteModel model, DrawableRenderer<Graphics2D> renderer, MTColorScheme colorScheme) {
        // Default swimlane variants get a SwimlanePrototypeDrawable; the incoming drawable,
        // renderer and colour scheme are not used.
        if(controller.get().isDefaultSwimlane(model, variant))
            return new SwimlanePrototypeDrawable();
        else
            return drawable;
    }

    @Override
    public Drawable decorateDrawable(Drawable drawable, MTCompleteVertex vertex) {
        // Adds no decoration.
        return drawable;
    }

    private String getNameFor(Type type) {
        // Tolerates null so the error messages above never fail while being built.
        return (type==null ? "null" : type.getName());
    }

}
