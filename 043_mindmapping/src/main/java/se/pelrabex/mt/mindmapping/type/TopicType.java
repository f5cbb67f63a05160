/*
 * Describes the topic symbol, ID "TOPIC", which serves as its own symbol type, its own group
 * parent and its only variant. Topics start at 120 by 60, and that default size cannot be edited.
 */
package se.pelrabex.mt.mindmapping.type;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

public class TopicType implements SymbolType, SymbolVariant {

  public static final String ID = "TOPIC";
  
  private final ModelExtension extension;

  public TopicType(ModelExtension extension) {
    this.extension = extension;
  }
  
  @Override
  public SymbolType getGroupParent() {
    // A topic is its own group parent, so the group holds only itself.
    return this;
  }

  @Override
  public List<SymbolVariant> getVariants() {
    // Yields a one-element list holding this instance as its only variant; the identity map lets
    // the result be typed as a list of SymbolVariant.
    return Arrays.asList(this).stream()
                              .map(type -> type)
                              .collect(Collectors.toList());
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
    return "Topic";
  }

  @Override
  public ModelExtension definedBy() {
    return extension;
  }

  @Override
  public SymbolType getType() {
    // As a variant, its type is itself.
    return this;
  }

  @Override
  public Dimension getDefaultSize() {
    // New topics are 120 by 60; isDefaultSizeEditable returning false keeps this size fixed.
    return new Dimension(120, 60);
  }

  @Override
  public boolean isDefaultSizeEditable() {
    return false;
  }
  
}
