/*
 * Describes the radial mind-map model type, ID "RADIAL_MIND_MAP". It ties the type to the
 * extension that defines it and to the family it belongs to; both are passed in and returned
 * unchanged.
 */
package se.pelrabex.mt.mindmapping.type;

import java.util.Locale;

import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelFamily;
import se.pelrabex.extensions.type.ModelType;

public class RadialMapType implements ModelType {

  public static final String ID = "RADIAL_MIND_MAP";
  
  private final ModelExtension extension;
  private final ModelFamily    family;
  
  public RadialMapType(ModelExtension extension, ModelFamily family) {
    this.extension = extension;
    this.family    = family;
  }
  
  @Override
  public ModelFamily getFamily() {
    return family;
  }

  @Override
  public String getID() {
    return ID;
  }

  @Override
  public String getName() {
    return getName(Locale.getDefault());
  }

  @Override
  public String getName(Locale locale) {
    // The display name is the same for every locale.
    return "Mind map";
  }

  @Override
  public ModelExtension definedBy() {
    return extension;
  }
  
}
