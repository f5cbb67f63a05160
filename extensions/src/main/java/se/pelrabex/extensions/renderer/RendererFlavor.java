package se.pelrabex.extensions.renderer;

/**
 * Names one kind of rendering output: a MIME type and the class of the target that renderers of
 * the flavor draw on.
 *
 * @param <T> the target class
 */
public interface RendererFlavor<T> {

    String getMimeType();

    Class<T> getRepresentationClass();
}
