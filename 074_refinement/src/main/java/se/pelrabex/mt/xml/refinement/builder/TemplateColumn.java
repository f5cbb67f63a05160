/*
 * Holds one column's settings: its id, a name key localised on demand, a value type, an optional
 * per-row default function and a growing list of options. canBuild returns the first missing
 * setting as a message, or an empty string when id, localiser, name and type are all present.
 */
package se.pelrabex.mt.xml.refinement.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntFunction;

import se.pelrabex.extensions.attribute.RefinementElement;
import se.pelrabex.extensions.attribute.RefinementOption;

class TemplateColumn
{
  private IntFunction<String> defaultFunction;
  private String id;
  private RefinementElement.Type type;
  private Localiser localiser;
  private String nameKey;
  private final List<RefinementOption> options = new ArrayList<>();

  public TemplateColumn()
  {
  }

  String canBuild()
  {
    if (id == null || id.isEmpty()) {
      return "column missing id";
    }
    if (localiser == null) {
      return id + " missing localier";
    }
    if (nameKey == null) {
      return id + " missing name";
    }
    if (type == null) {
      return id + " missing type";
    }
    return "";
  }

  public String getID() {
    return id;
  }

  public String getName(Locale l) {
    return localiser.localize(l, nameKey);
  }

  RefinementElement.Type getType() {
    return type;
  }

  public IntFunction<String> getDefaultFunction()
  {
    return defaultFunction;
  }

  /**
   * Returns the live list, so callers see the column's options and can change them.
   */
  List<RefinementOption> getOptions()
  {
    return options;
  }

  public void setID(String id)
  {
    this.id = id;
  }

  public void setName(String name)
  {
    this.nameKey = name;
  }

  void setType(RefinementElement.Type type)
  {
    this.type = type;
  }

  /**
   * Appends to the list, so repeated calls accumulate options.
   */
  void addOptions(List<RefinementOption> optionList)
  {
    this.options.addAll(optionList);
  }

  void setLocaliser(Localiser localiser)
  {
    this.localiser = localiser;
  }

  void setDefaultFunction(IntFunction<String> defaults)
  {
    this.defaultFunction = defaults;
  }
}
