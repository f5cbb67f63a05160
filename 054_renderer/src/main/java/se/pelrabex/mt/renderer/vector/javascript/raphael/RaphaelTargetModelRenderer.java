/*
 * Adapts the generic vector model renderer to a RaphaelTarget by sending each vertex, edge and
 * label to its own scope before the shared drawing code runs. Vertex parts go to a vertex scope
 * keyed by layer type and vertex id, and edge parts go to an edge scope that records both
 * endpoints' layer type ids. Labels get a fresh scope per language and object. The drawable
 * renderer it creates is kept so vertex decorations can be tagged.
 */
package se.pelrabex.mt.renderer.vector.javascript.raphael;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableSupport;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.mt.renderer.DrawableFactoryLookup;
import se.pelrabex.mt.renderer.LookAndFeelLookup;
import se.pelrabex.mt.renderer.vector.AbstractVectorModelRenderer;

public class RaphaelTargetModelRenderer extends AbstractVectorModelRenderer<RaphaelTarget> {
    
    /**
     * Kept from the factory method so decoration rendering can set and clear its global
     * annotation; it stays null until that method runs.
     */
    private RaphaelTargetDrawableRenderer renderer;
    
    public RaphaelTargetModelRenderer(final DrawableSupport ds, final DrawableFactoryLookup lut,
            final LookAndFeelLookup lafLookup) {
        super(ds, lut, lafLookup);
    }

    @Override
    protected DrawableRenderer<RaphaelTarget> createVectorDrawableRenderer() {
        // Stores the same instance it returns, so renderVertexDecoration acts on the renderer
        // handed out here.
        return renderer = new RaphaelTargetDrawableRenderer();
    }

    /**
     * Draws nothing, so no background ops are produced; the root target's addOp would throw if one
     * were added.
     */
    @Override
    protected void renderBackground(RaphaelTarget target, Color backgroundColor) {
    }

    @Override
    public void render(RaphaelTarget target) {
        // The size is set first, so serialize writes the model's dimension instead of the default.
        target.setDimension(getDimension());
        super.render(target);
    }

    @Override
    protected void renderVertex(RaphaelTarget target, MTCompleteVertex vertex) {
        final MTLayerType layerType = vertex.getLayer().getLayerType();
        super.renderVertex(
                target.vertexScope(layerType.getID(), layerType.getZOrder(), vertex.getUUID()), 
                vertex);
    }

    @Override
    protected void renderVertexDecoration(RaphaelTarget target, Drawable drawable, MTCompleteVertex vertex, Rectangle bounds, MTLanguage language) {
        final MTLayerType layerType = vertex.getLayer().getLayerType();
        // The same vertex id returns the vertex's existing canvas, so decoration ops are appended
        // to that vertex's function.
        target = target.vertexScope(layerType.getID(), layerType.getZOrder(), vertex.getUUID());
        // Ops drawn during the decoration without their own annotation are tagged "decorator"; the
        // tag is cleared afterwards so later drawing is untagged.
        renderer.setGlobalAnnotation("decorator");
        super.renderVertexDecoration(target, drawable, vertex, bounds, language);
        renderer.setGlobalAnnotation(null);
    }

    @Override
    protected void renderEdgeDecoration(RaphaelTarget target, Drawable drawable, MTCompleteEdge edge, Rectangle bounds, MTLanguage language) {
        final long layer1 = edge.getFrom().getLayer().getLayerType().getID();
        final long layer2 = edge.getTo().getLayer().getLayerType().getID();
        // The edge id maps to the edge's existing canvas, so decoration ops join the edge's own
        // function.
        target = target.edgeScope(edge.getUUID(), layer1, layer2);
        super.renderEdgeDecoration(target, drawable, edge, bounds, language);
    }

    @Override
    protected void renderEdge(final RaphaelTarget target, MTCompleteEdge edge, 
            final boolean isHeadless) {
        final long layer1 = edge.getFrom().getLayer().getLayerType().getID();
        final long layer2 = edge.getTo().getLayer().getLayerType().getID();
        super.renderEdge(
                target.edgeScope(edge.getUUID(), layer1, layer2), 
                edge, isHeadless);
    }

    @Override
    protected void renderVertexLabel(RaphaelTarget target, MTCompleteVertex vertex, 
            Drawable drawable, Rectangle bounds, MTLanguage language, 
            MTColorTransformer transf, Paint override) {
        // Each call gets a new label canvas keyed by language and vertex id.
        super.renderVertexLabel(
                target.labelScope(language.getUUID(), vertex.getUUID()), 
                vertex, drawable, bounds, language, transf, override);
    }

    @Override
    protected void renderEdgeLabel(RaphaelTarget target, MTCompleteEdge edge, 
            Drawable drawable, Rectangle bounds, MTLanguage language, 
            MTColorTransformer transf, Paint override) {
        super.renderEdgeLabel(
                target.labelScope(language.getUUID(), edge.getUUID()), 
                edge, drawable, bounds, language, transf, override);
    }

}
