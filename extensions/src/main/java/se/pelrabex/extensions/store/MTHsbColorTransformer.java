package se.pelrabex.extensions.store;

/**
 * Gives colors by shifting hue, saturation and brightness of the base color.
 */
public interface MTHsbColorTransformer extends MTColorTransformer {

    float getBrightness();

    float getHue();

    float getSaturation();
}
