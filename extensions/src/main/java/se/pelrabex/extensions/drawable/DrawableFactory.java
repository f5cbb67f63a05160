package se.pelrabex.extensions.drawable;

import java.awt.Graphics2D;

import javax.swing.Icon;

import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Plug-in service that creates the drawables of the types it supports and may transform or
 * decorate the drawables of other factories.
 */
public interface DrawableFactory {

    /**
     * Order in which transforming factories run: lowest first, so the highest has the last word.
     */
    public enum TransformPriority {
        LOWEST,
        LOW,
        DEFAULT,
        HIGHEST
    }

    String getIdentifier();

    String getType();

    boolean supportsModelType(ModelType modelType);

    Drawable createDrawable(ModelType modelType);

    boolean supportsSymbolVariant(SymbolVariant variant);

    Drawable createDrawable(SymbolVariant variant);

    boolean supportsEdgeType(EdgeType edgeType);

    Drawable createDrawable(EdgeType edgeType);

    Drawable createDrawable(MTCompleteEdge edge);

    /**
     * @return whether the factory transforms the drawables of vertices in models of the type; in
     *         the models of its own types by default
     */
    default boolean supportsVertexTransform(ModelType modelType) {
        return supportsModelType(modelType);
    }

    default TransformPriority getTransformPriority(MTCompleteVertex vertex) {
        return TransformPriority.DEFAULT;
    }

    default TransformPriority getTransformPriority(MTCompleteModel model, SymbolVariant variant) {
        return TransformPriority.DEFAULT;
    }

    /**
     * @return the drawable to use for the vertex instead of the given one, or null to keep it
     */
    Drawable transformDrawable(Drawable drawable, MTCompleteVertex vertex,
            DrawableRenderer<Graphics2D> renderer, MTColorScheme colorScheme);

    /**
     * @return the drawable to use for new symbols of the variant in the model, or null to keep the
     *         given one
     */
    Drawable transformPrototypeDrawable(Drawable drawable, SymbolVariant variant, MTCompleteModel model,
            DrawableRenderer<Graphics2D> renderer, MTColorScheme colorScheme);

    /**
     * @return the icon to show for the variant in the model; the given icon by default
     */
    default Icon transformIcon(Icon icon, SymbolVariant variant, MTCompleteModel model, MTColorScheme colorScheme) {
        return icon;
    }

    Drawable decorateDrawable(Drawable drawable, MTCompleteVertex vertex);

    default boolean supportsVertexLabelTransform() {
        return false;
    }

    /**
     * @return the label drawable to use for the vertex, or null to keep the given one
     */
    default Drawable transformVertexLabelDrawable(Drawable drawable, MTCompleteVertex vertex) {
        return drawable;
    }

    default void bindDrawableSetting(DrawableSetting drawableSetting) {
    }
}
