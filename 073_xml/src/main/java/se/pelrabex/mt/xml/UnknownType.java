/*
 * Represents a type that is known only by its id string, and one object answers as a model type,
 * edge type, symbol type and symbol variant. Its name is fixed text built from the id, forward and
 * reverse names are empty, and family, owner, reverse type and group parent are null. As a symbol
 * type it is its own type and its only variant, with an editable default size of 10 by 10.
 */
package se.pelrabex.mt.xml;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelFamily;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

public class UnknownType implements ModelType, EdgeType, SymbolType, SymbolVariant {

  private final String id;

  public UnknownType(String id) {
    this.id = id;
  }

  public ModelFamily getFamily() {
    return null;
  }

  public ModelExtension definedBy() {
    return null;
  }

  @Override
  public String getID() {
    return id;
  }

  public String getName() {
    return getName(Locale.getDefault());
  }

  public String getName(Locale locale) {
    return "Unknown type [id=" + getID() + "]";
  }

  public String getForwardName() {
    return "";
  }

  public String getForwardName(Locale locale) {
    return "";
  }

  public String getReverseName() {
    return "";
  }

  public String getReverseName(Locale locale) {
    return "";
  }

  public EdgeType getReverseType() {
    return null;
  }

  public SymbolType getGroupParent() {
    return null;
  }

  public Dimension getDefaultSize() {
    // A new Dimension is returned on each call, so a caller that changes it does not affect later
    // calls.
    return new Dimension(10, 10);
  }

  public SymbolType getType() {
    return this;
  }

  public boolean isDefaultSizeEditable() {
    return true;
  }

  @Override
  public List<SymbolVariant> getVariants() {
    // A new one-element list holding this object is built on each call.
    List<SymbolVariant> list = new ArrayList<SymbolVariant>();
    list.add(this);
    return list;
  }

  @Override
  public Optional<String> getDescription() {
    // The override is needed because several implemented interfaces supply a default; getType()
    // returns this, which is a ModelType, so the ModelType default is used.
    return getType() instanceof ModelType ? ModelType.super.getDescription()
        : getType() instanceof SymbolType ? SymbolType.super.getDescription() : EdgeType.super.getDescription();
  }
}
