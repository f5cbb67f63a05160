/*
 * Describes quick-draw settings: an enabled attribute, a distance for new symbols, a default
 * button list and any number of override lists.
 */
package se.pelrabex.mt.backend.dto.configurationtemplate.types;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;

/**
 * QuickDrawType class for the element quick-draw.
 */
public class QuickDrawType {

  /**
   * Read from the enabled XML attribute, and the Boolean stays null when that attribute is
   * missing.
   */
  @JacksonXmlProperty(isAttribute = true, localName = "enabled")
  private Boolean enabled;
  private DistanceType distanceToNewSymbol;
  /**
   * Named _default because default is a Java keyword. The getter's annotation binds it as
   * 'default'.
   */
  private DefaultButtonsListType _default;
  /**
   * Overrides appear as repeated override elements with no wrapper, and each one is an
   * OverrideButtonsListType.
   */
  @JacksonXmlElementWrapper(useWrapping = false)
  private List<OverrideButtonsListType> override;

  /**
   * Bound with hyphens as 'distance-to-new-symbol'. The annotation sits on the getter, and Jackson
   * applies it to the matching setter of the same property.
   */
  @JsonProperty("distance-to-new-symbol")
  public DistanceType getDistanceToNewSymbol() {
    return this.distanceToNewSymbol;
  }

  public void setDistanceToNewSymbol(DistanceType v) {
    this.distanceToNewSymbol = v;
  }

  @JsonProperty("default")
  public DefaultButtonsListType getDefault() {
    return this._default;
  }

  public void setDefault(DefaultButtonsListType v) {
    this._default = v;
  }

  public List<OverrideButtonsListType> getOverride() {
    return this.override;
  }

  public void setOverride(List<OverrideButtonsListType> v) {
    this.override = v;
  }

  public Boolean getEnabled() {
    return this.enabled;
  }

  public void setEnabled(Boolean v) {
    this.enabled = v;
  }
}
