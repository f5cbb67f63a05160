package se.pelrabex.extensions.store;

public interface MTHsbColorTransformer extends MTColorTransformer {
    float getBrightness();

    float getHue();

    float getSaturation();
}
