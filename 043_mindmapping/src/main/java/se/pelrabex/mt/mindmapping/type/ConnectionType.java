/*
 * Defines the one edge kind that links mind-map topics, identified by "TOPIC_CONNECTION". Forward
 * and reverse names are the same fixed English string, and the reverse type is the instance
 * itself, so the link reads the same both ways. Every name ignores the locale it is given.
 */
package se.pelrabex.mt.mindmapping.type;

import java.util.Locale;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;

public class ConnectionType implements EdgeType {

  public static final String ID = "TOPIC_CONNECTION";
  
  private final ModelExtension extension;

  public ConnectionType(ModelExtension extension) {
    this.extension = extension;
  }
  
  @Override
  public String getForwardName() {
    return getForwardName(Locale.getDefault());
  }

  @Override
  public String getForwardName(Locale locale) {
    return "Connected to";
  }

  @Override
  public String getReverseName() {
    return getReverseName(Locale.getDefault());
  }

  @Override
  public String getReverseName(Locale locale) {
    return "Connected to";
  }

  /**
   * Returning itself makes reversing a connection give the same type.
   */
  @Override
  public EdgeType getReverseType() {
    return this;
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
    return "Topic connection";
  }

  @Override
  public ModelExtension definedBy() {
    return extension;
  }
   
}
