/*
 * Implements one refinement element: an ordered list of columns, addressed by index for readers
 * and by id for the builder, a validator that cell checks are passed to, and a copy of the
 * template's dependent-column rules. The column-level setters find the column by id, so a column
 * must be added before it is configured. canBuild checks every column first, then the element's
 * own id, localiser, validator, description and column count, and returns the first problem or an
 * empty string.
 */
package se.pelrabex.mt.xml.refinement.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.IntFunction;

import se.pelrabex.extensions.attribute.RefinementElement;
import se.pelrabex.extensions.attribute.RefinementOption;
import se.pelrabex.mt.xml.refinement.RefinementTemplateElement;

class TemplateElement implements RefinementTemplateElement
{
  private final List<TemplateColumn> columns = new ArrayList<>();
  private final boolean canReorder;
  private String id;
  private String descriptionKey;
  private Localiser localiser;
  private Validator validator;
  private int cardinality;
  private String leadColumn;
  private final List<Template.DependentColumn> dependentColumns = new ArrayList<>();

  public TemplateElement(boolean canReorder)
  {
    this.canReorder = canReorder;
  }

  /**
   * Replaces the contents with a copy of the template's list instead of keeping the list itself,
   * so the template must call this again after each new dependency.
   */
  void setDependentColumns(List<Template.DependentColumn> deps)
  {
    dependentColumns.clear();
    dependentColumns.addAll(deps);
  }
  
  String canBuild()
  {
    for(TemplateColumn column : columns) {
      String result = column.canBuild();
      if (!result.isEmpty()) {
        return result;
      }
    }
    if (id == null || id.isEmpty()) {
      return "element missing id";
    }
    if (localiser == null) {
      return id + " missing localiser";
    }
    if (validator == null) {
      return id + " missing validator";
    }
    if (descriptionKey == null) {
      return id + " missing description";
    }
    if (columns.isEmpty()) {
      return id + " has no columns";
    }
    return "";
  }

  void setID(String id)
  {
    this.id = id;
  }

  /**
   * A duplicate id is ignored, which keeps the first column and its settings; new columns take the
   * element's current localiser.
   */
  void addColumn(String columnID)
  {
    for(TemplateColumn column : columns) {
      if (column.getID().equals(columnID)) {
        // Column with this ID already exists
        return;
      }
    }
    TemplateColumn column = new TemplateColumn();
    column.setLocaliser(localiser);
    column.setID(columnID);
    columns.add(column);
  }
  
  void setColumnName(String columnID, String name)
  {
    TemplateColumn column = getColumn(columnID);
    column.setName(name);
  }
  
  void setDescription(String description)
  {
    this.descriptionKey = description;
  }

  void setColumnType(String columnID, RefinementElement.Type type)
  {
    TemplateColumn column = getColumn(columnID);
    column.setType(type);
  }
  
  /**
   * Unlike getColumn, an unknown id gives index -1 here, and the list lookup then throws
   * IndexOutOfBoundsException.
   */
  void setDefaults(String columnID, IntFunction<String> defaults)
  {
    columns.get(getColumnIndex(columnID)).setDefaultFunction(defaults);
  }
  
  void setCardinality(int i)
  {
    this.cardinality = i;
  }
  
  /**
   * Each column holds its own localiser reference, so the change is pushed to every existing
   * column.
   */
  void setLocaliser(Localiser l)
  {
    this.localiser = l;
    for(TemplateColumn column : columns) {
      column.setLocaliser(localiser);
    }
  }
  
  void setValidator(Validator v)
  {
    this.validator = v;
  }
  
  void addOptions(String columnID, List<RefinementOption> options)
  {
    getColumn(columnID).addOptions(options);
  }
  
  void setLeadColumn(String columnId)
  {
    leadColumn = columnId;
  }
  
  @Override
  public String getID()
  {
    return id;
  }

  @Override
  public String getColumnID(int column)
  {
    return columns.get(column).getID();
  }

  @Override
  public int getColumnSize()
  {
    return columns.size();
  }

  @Override
  public String getColumnName(int column, Locale locale)
  {
    return columns.get(column).getName(locale);
  }

  @Override
  public String getDescription(Locale locale)
  {
    return localiser.localize(locale, descriptionKey);
  }

  /**
   * Uses the interface's default function when no default was set for the column.
   */
  @Override
  public IntFunction<String> getDefaultFunction(int column)
  {
    IntFunction<String> result = columns.get(column).getDefaultFunction();
    return result == null
      ? RefinementTemplateElement.super.getDefaultFunction(column)
      : result;
  }

  @Override
  public int getCardinality()
  {
    return cardinality;
  }

  @Override
  public List<RefinementOption> getOptions(int column)
  {
    return columns.get(column).getOptions();
  }

  @Override
  public RefinementElement.Type getType(int column)
  {
    return columns.get(column).getType();
  }

  @Override
  public String validate(int row, int column, String value, boolean isNew, Validator.ValueLookup valueLookup, Locale locale)
  {
    return validator.validate(row, column, value, isNew, valueLookup, locale);
  }

  /**
   * The template allows only one visible column per hidden column, so at most one entry matches
   * here.
   */
  @Override
  public Optional<String> isDependent(String hidden)
  {
    return dependentColumns.stream().
      filter(dep -> dep.hidden.equals(hidden)).
      findAny().
      map(dep -> dep.visible);
  }

  /**
   * Several hidden columns may depend on the same visible column; findAny then returns just one of
   * them.
   */
  @Override
  public Optional<String> hasDependent(String visible)
  {
    return dependentColumns.stream().
      filter(dep -> dep.visible.equals(visible)).
      findAny().
      map(dep -> dep.hidden);
  }

  /**
   * Returns null when no dependency links this exact pair of columns.
   */
  @Override
  public RefinementElement.ColumnMapper dependencyMapper(String hidden, String visible)
  {
    return dependentColumns.stream().
      filter(dep -> dep.hidden.equals(hidden) &&
        dep.visible.equals(visible)).
      findAny().
      map(dep -> dep.mapper).
      orElse(null);
  }
  
  /**
   * The index is the column's position in order of addition, or -1 when no column has the id.
   */
  @Override
  public int getColumnIndex(String id)
  {
    int i = 0;
    for(TemplateColumn column : columns) {
      if (column.getID().equals(id)) {
        return i;
      }
      ++i;
    }
    return -1;
  }

  @Override
  public boolean canReorder()
  {
    return canReorder;
  }

  /**
   * Falls back to the first column when no lead was set or the lead id is not a column; for
   * example, a null leadColumn gives -1 and so 0.
   */
  @Override
  public int getLeadColumn() {
    int lead = getColumnIndex(leadColumn);
    return lead == -1 ? 0 : lead;
  }
  
  TemplateColumn getColumn(String columnID)
  {
    for(TemplateColumn column : columns) {
      if (column.getID().equals(columnID)) {
        return column;
      }
    }
    throw new IllegalArgumentException("The column " + columnID + " does not exist");
  }
}
