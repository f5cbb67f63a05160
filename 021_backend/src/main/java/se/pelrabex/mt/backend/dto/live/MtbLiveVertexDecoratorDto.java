/*
 * A decorator attached to a vertex: the UUID of a provider, an icon name and a placement string,
 * all stored exactly as passed in.
 */
package se.pelrabex.mt.backend.dto.live;

import java.util.UUID;

public class MtbLiveVertexDecoratorDto {
  private UUID providerId;
  private String iconName;
  private String placement;

  public MtbLiveVertexDecoratorDto() {}

  /**
   * Assigns all three values with no checks, so any of them may be null.
   */
  public MtbLiveVertexDecoratorDto(UUID providerId, String iconName, String placement) {
    this.providerId = providerId;
    this.iconName = iconName;
    this.placement = placement;
  }

  public UUID getProviderId() {
    return providerId;
  }

  public void setProviderId(UUID providerId) {
    this.providerId = providerId;
  }

  public String getIconName() {
    return iconName;
  }

  public void setIconName(String iconName) {
    this.iconName = iconName;
  }

  public String getPlacement() {
    return placement;
  }

  public void setPlacement(String placement) {
    this.placement = placement;
  }

}
