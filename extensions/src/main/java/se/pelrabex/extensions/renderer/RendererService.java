package se.pelrabex.extensions.renderer;

/**
 * Service that hands out model and drawable renderers for the registered flavors.
 */
public interface RendererService {

    /**
     * @return a new model renderer of the flavor, or null if none is registered
     */
    <G> ModelRenderer<G> createModelRenderer(RendererFlavor flavor);

    /**
     * @return a new drawable renderer of the flavor, or null if none is registered
     */
    <G> DrawableRenderer<G> createDrawableRenderer(RendererFlavor flavor);

    /**
     * @return the flavor for Graphics2D targets
     */
    RendererFlavor getDefaultFlavor();

    /**
     * @return the registered flavor with the MIME type and representation class, or null
     */
    RendererFlavor getFlavor(String mimeType, Class representationClass);
}
