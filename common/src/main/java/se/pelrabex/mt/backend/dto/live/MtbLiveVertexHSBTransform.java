/*
 * Immutable triple of hue, saturation and brightness values, fixed in the constructor and exposed
 * only through getters.
 */
package se.pelrabex.mt.backend.dto.live;

/**
 * The hue, saturation and brightness transform of a vertex.
 */
public class MtbLiveVertexHSBTransform {

  /**
   * Boxed Floats let each component be null. Code that unboxes a null component gets a
   * NullPointerException.
   */
  private Float hue;
  private Float saturation;
  private Float brightness;

  public MtbLiveVertexHSBTransform(Float hue, Float saturation, Float brightness) {
    this.hue = hue;
    this.saturation = saturation;
    this.brightness = brightness;
  }

  public Float getHue() {
    return hue;
  }

  public Float getSaturation() {
    return saturation;
  }

  public Float getBrightness() {
    return brightness;
  }
}
