package se.pelrabex.extensions.drawable;

/**
 * Marker service whose "setting" property names the drawables a drawable factory should use.
 */
public interface DrawableSetting {
}
