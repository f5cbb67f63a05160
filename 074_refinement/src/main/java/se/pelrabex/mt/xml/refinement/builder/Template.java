/*
 * Holds a refinement template while it is being built: an ordered map of elements keyed by id,
 * name and description keys resolved through a Localiser, and dependent-column rules kept per
 * element id. The package-private setters are called by the builder. Each one looks up the element
 * by id and forwards the change, and throws IllegalArgumentException for an unknown element.
 * Dependencies may be registered before or after their element is added, because each element gets
 * a copy of its list both when it is created and on every new dependency. canBuild reports the
 * first problem as a message, or an empty string when the template is complete.
 */
package se.pelrabex.mt.xml.refinement.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntFunction;

import se.pelrabex.extensions.attribute.Refinement;
import se.pelrabex.extensions.attribute.RefinementElement;
import se.pelrabex.extensions.attribute.RefinementOption;
import se.pelrabex.mt.xml.refinement.RefinementTemplate;
import se.pelrabex.mt.xml.refinement.RefinementTemplateElement;

class Template implements RefinementTemplate
{
  /**
   * Insertion order is kept, so getRefinementElements lists elements in the order they were first
   * added, and re-adding an id keeps its original position.
   */
  private final Map<String, TemplateElement> elements = new LinkedHashMap<>();
  private final String id;
  /**
   * Keyed by element id. It may hold entries for ids that are never added as elements, and
   * canBuild reports those.
   */
  private final Map<String, List<DependentColumn>> dependentColumns = new HashMap<>();
  private Localiser localiser;
  private String descriptionKey;
  private String nameKey;

  public Template(String id)
  {
    this.id = id;
  }

  /**
   * Elements are checked first, so a column or element fault is reported before any template-level
   * fault; for example, an element missing its validator is reported instead of a missing template
   * name. Dependencies are then checked per element: the hidden column of each dependency must
   * exist, then the visible one.
   */
  String canBuild()
  {
    for(TemplateElement element : elements.values()) {
      String result = element.canBuild();
      if (!result.isEmpty()) {
        return result;
      }
    }
    if (id == null || id.isEmpty()) {
      return "template missing id";
    }
    if (localiser == null) {
      return id + " missing localiser";
    }
    if (elements.isEmpty()) {
      return id + " has no elements";
    }
    if (nameKey == null) {
      return id + " missing name";
    }
    // The lambda cannot assign a local variable, so a StringBuilder carries the first error out;
    // each step returns early once it is non-empty, so at most one message is built.
    StringBuilder error = new StringBuilder();
    dependentColumns.forEach((elem, deps) -> {
      if (!error.toString().isEmpty()) {
        return;
      }
      if (elements.get(elem) == null) {
        error.append("The element '").
          append(elem).
          append("' has dependent columns but the element is never added.");
        return;
      }
      // For element 'e' with columns a and b, a dependency of b on c passes this hidden-column
      // check and then fails the visible-column check below, which names b and c.
      deps.stream().
        filter(dep -> elements.get(elem).getColumnIndex(dep.hidden) == -1).
        findAny().
        ifPresent(offender -> error.
          append("The element '").
          append(elem).
          append("' has a dependent column '").
          append(offender.hidden).
          append("' but that column is never added.")
        );
      if (!error.toString().isEmpty()) {
        return;
      }
      deps.stream().
        filter(dep -> elements.get(elem).getColumnIndex(dep.visible) == -1).
        findAny().
        ifPresent(offender -> error.
          append("The element '").
          append(elem).
          append("' has a dependent column '").
          append(offender.hidden).
          append("' depending on '").
          append(offender.visible).
          append("' but that column is never added.")
        );
    });
    return error.toString();
  }

  void setDescription(String desc)
  {
    this.descriptionKey = desc;
  }

  void setName(String name)
  {
    this.nameKey = name;
  }

  /**
   * If the id is already present, getElement returns the existing element, so its reorder flag and
   * settings stay unchanged.
   */
  void addElement(String elementID, boolean canReorder)
  {
    TemplateElement element = getElement(elementID, canReorder);
    elements.put(elementID, element);
  }

  void addColumn(String elementID, String columnID)
  {
    TemplateElement addOn = elements.get(elementID);
    if (addOn == null) {
      throw new IllegalArgumentException("The element " + elementID + " does not exist");
    }
    addOn.addColumn(columnID);
  }

  void setLeadColumn(String elementID, String columnID)
  {
    TemplateElement element = elements.get(elementID);
    if (element == null) {
      throw new IllegalArgumentException("The element " + elementID + " does not exist");
    }
    element.setLeadColumn(columnID);
  }

  void addOptions(String elementID, String columnID, List<RefinementOption> options)
  {
    TemplateElement element = elements.get(elementID);
    if (element == null) {
      throw new IllegalArgumentException("The element " + elementID + " does not exist");
    }
    element.addOptions(columnID,options);
  }

  void setColumnName(String elementID, String columnID, String name)
  {
    TemplateElement element = elements.get(elementID);
    if (element == null) {
      throw new IllegalArgumentException("The element " + elementID + " does not exist");
    }
    // Only existing columns can be named; an unknown column id throws here before the element is
    // touched.
    for(int i = 0; i < element.getColumnSize(); ++i) {
      if (columnID.equals(element.getColumnID(i))) {
        element.setColumnName(columnID, name);
        return;
      }
    }
    throw new IllegalArgumentException("The column " + columnID + " is not a column on element " + elementID);
  }

  void setElementDescription(String elementID, String description)
  {
    TemplateElement element = elements.get(elementID);
    if (element == null) {
      throw new IllegalArgumentException("The element " + elementID + " does not exist");
    }
    element.setDescription(description);
  }

  void setElementValidator(String elementID, Validator v)
  {
    TemplateElement element = elements.get(elementID);
    if (element == null) {
      throw new IllegalArgumentException("The element " + elementID + " does not exist");
    }
    element.setValidator(v);
  }

  void setColumnType(String elementID, String columnID, RefinementElement.Type type)
  {
    TemplateElement element = elements.get(elementID);
    if (element == null) {
      throw new IllegalArgumentException("The element " + elementID + " does not exist");
    }
    element.setColumnType(columnID,type);
  }

  void setDefaults(String elementID, String columnID, IntFunction<String> defaults)
  {
    TemplateElement element = elements.get(elementID);
    if (element == null) {
      throw new IllegalArgumentException("The element " + elementID + " does not exist");
    }
    element.setDefaults(columnID,defaults);
  }

  void setCardinality(String elementID, int i)
  {
    TemplateElement element = elements.get(elementID);
    if (element == null) {
      throw new IllegalArgumentException("The element " + elementID + " does not exist");
    }
    element.setCardinality(i);
  }

  @Override
  public String getID()
  {
    // A null id falls back to a fixed generic id, but canBuild still rejects a null or empty id.
    return id == null
      ? "xml.generic.refinement"
      : id;
  }

  @Override
  public String getDescription(Locale locale)
  {
    return localiser.localize(locale, descriptionKey);
  }

  @Override
  public String getName(Locale locale)
  {
    return localiser.localize(locale, nameKey);
  }

  @Override
  public List<RefinementTemplateElement> getRefinementElements()
  {
    // Returns a fresh list on each call, in element insertion order; changing it does not affect
    // the template's map.
    return new ArrayList<>(elements.values());
  }

  @Override
  public Refinement create()
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public Refinement create(String serialized)
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  /**
   * The dependency list is read with getOrDefault and not stored, so an element with no
   * dependencies gets an empty list without creating a map entry. New elements inherit the
   * template's current localiser, which may still be null until setLocaliser is called.
   */
  private TemplateElement getElement(String elementID, boolean canReorder)
  {
    TemplateElement result = elements.get(elementID);
    if (result == null) {
      List<DependentColumn> deps = dependentColumns.
        getOrDefault(elementID, new ArrayList<>());
      result = new TemplateElement(canReorder);
      result.setDependentColumns(deps);
      result.setID(elementID);
      result.setLocaliser(localiser);
    }
    return result;
  }

  /**
   * Pushes the localiser down to every existing element, and each element updates its columns;
   * elements added later pick it up in getElement.
   */
  void setLocaliser(Localiser l)
  {
    localiser = l;
    for(TemplateElement element : elements.values()) {
      element.setLocaliser(l);
    }
  }

  /**
   * hidden is the column being changed and visible is the column it depends on. Within an element,
   * each hidden column may depend on only one visible column; a second dependency throws
   * IllegalStateException.
   */
  void setDependentColumn(String element, String hidden, String visible, RefinementElement.ColumnMapper changeHandler)
  {
    List<DependentColumn> deps = dependentColumns.
      computeIfAbsent(element, k -> new ArrayList<>());
    Optional<DependentColumn> existing = deps.stream().
      filter(dep -> dep.hidden.equals(hidden)).
      findAny();
    if (existing.isPresent()) {
      throw new IllegalStateException("A column can not depend on multiple other columns " +
        "and the column '" +
        hidden + "' already depends on '" + existing.get().visible +
        "'.");
    }
    deps.add(new DependentColumn(hidden, visible, changeHandler));
    // If the element already exists, its copy is refreshed with the whole list; otherwise
    // getElement hands the list over when the element is added.
    TemplateElement elem = elements.get(element);
    if (elem != null) {
      elem.setDependentColumns(deps);
    }
  }

  /**
   * One dependency: hidden names the dependent column, visible names the column it follows, and
   * mapper is the handler passed with it.
   */
  static class DependentColumn
  {
    final String hidden;
    final String visible;
    final RefinementElement.ColumnMapper mapper;

    public DependentColumn(String hidden, String visible, RefinementElement.ColumnMapper mapper)
    {
      this.hidden = hidden;
      this.visible = visible;
      this.mapper = mapper;
    }
  }
}
