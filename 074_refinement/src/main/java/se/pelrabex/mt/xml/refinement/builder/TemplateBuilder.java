/*
 * Fluent builder that fills in a Template through a cursor: element() or reorderableElement()
 * selects the current element and column() selects the current column. Most later calls apply to
 * whichever is current and throw IllegalStateException when none is selected. Settings are written
 * into the template immediately, so build only checks the template and returns it. A localiser is
 * always required at build time. The validator check and the template's own completeness check run
 * only when the build check is on, which the public constructor turns on.
 */
package se.pelrabex.mt.xml.refinement.builder;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.IntFunction;

import javax.swing.Icon;

import se.pelrabex.extensions.attribute.RefinementElement;
import se.pelrabex.extensions.attribute.RefinementOption;
import se.pelrabex.mt.xml.refinement.RefinementTemplate;

public class TemplateBuilder
{
  private final Template template;
  /**
   * Cursor fields. currentCol is not cleared when a new element is selected, so it keeps the id of
   * the last column() until the next column() call.
   */
  private String currentElement = null;
  private String currentCol = null;
  private Localiser localiser;
  /**
   * Only checked for presence in build; each element still needs its own validator for the
   * template check to pass.
   */
  private Validator validator;
  private boolean buildCheck;

  public TemplateBuilder(String templateId)
  {
    this(templateId, true);
  }

  /**
   * Passing false skips the validator check and the completeness check in build; the localiser is
   * still required.
   */
  TemplateBuilder(String templateId, boolean buildCheck)
  {
    template = new Template(templateId);
    // The localiser field is still null at this point; localise supplies the real one later.
    template.setLocaliser(localiser);
    this.buildCheck = buildCheck;
  }

  /**
   * Returns the builder's own template instance, not a copy. For example, with buildCheck false
   * and a localiser set, an incomplete template is returned as it is.
   */
  public RefinementTemplate build()
  {
    if (localiser == null) {
      throw new IllegalStateException("Cannot build without localiser" +
        (buildCheck
          ? ""
          : ", even if no build check is set."));
    }
    if (buildCheck) {
      if (validator == null) {
        throw new IllegalStateException("Cannot build without validator");
      }
      String result = template.canBuild();
      if (!result.isEmpty()) {
        throw new IllegalStateException(result);
      }
    }
    return template;
  }

  public TemplateBuilder dependent(String columnID, RefinementElement.ColumnMapper changeHandler)
  {
    if (currentElement == null) {
      throw new IllegalStateException("No element to add column on, add element first.");
    }
    if (currentCol == null) {
      throw new IllegalStateException("No column to change, add a column first.");
    }
    // The current column becomes the hidden, dependent column, and columnID is the visible column
    // it depends on.
    template.setDependentColumn(currentElement, currentCol, columnID, changeHandler);
    return this;
  }

  public TemplateBuilder name(String name)
  {
    template.setName(name);
    return this;
  }

  public TemplateBuilder description(String desc)
  {
    template.setDescription(desc);
    return this;
  }

  /**
   * Selecting an existing id makes that element current again without changing its reorder flag.
   */
  public TemplateBuilder element(String elementID)
  {
    template.addElement(elementID, false);
    this.currentElement = elementID;
    return this;
  }

  public TemplateBuilder reorderableElement(String elementID)
  {
    template.addElement(elementID, true);
    this.currentElement = elementID;
    return this;
  }

  /**
   * A repeated column id on the same element is ignored by the element, but it still becomes the
   * current column.
   */
  public TemplateBuilder column(String columnID)
  {
    if (currentElement == null) {
      throw new IllegalStateException("No element to add column on, add element first.");
    }
    template.addColumn(currentElement, columnID);
    currentCol = columnID;
    return this;
  }

  public TemplateBuilder setLeadColumn()
  {
    if (currentElement == null) {
      throw new IllegalStateException("No element to add column on, add element first.");
    }
    if (currentCol == null) {
      throw new IllegalStateException("No column to change, add a column first.");
    }
    template.setLeadColumn(currentElement, currentCol);
    return this;
  }

  public TemplateBuilder columnName(String columnName)
  {
    if (currentElement == null) {
      throw new IllegalStateException("No element to change column for, add an element first.");
    }
    if (currentCol == null) {
      throw new IllegalStateException("No column to change, add a column first.");
    }
    template.setColumnName(currentElement, currentCol, columnName);
    return this;
  }

  public TemplateBuilder elementDescription(String description)
  {
    if (currentElement == null) {
      throw new IllegalStateException("No element to change, add an element first.");
    }
    template.setElementDescription(currentElement, description);
    return this;
  }

  public TemplateBuilder type(RefinementElement.Type type)
  {
    if (currentElement == null) {
      throw new IllegalStateException("No element to change column for, add an element first.");
    }
    if (currentCol == null) {
      throw new IllegalStateException("No column to change, add a column first.");
    }
    template.setColumnType(currentElement, currentCol, type);
    return this;
  }

  /**
   * The function must not return null, since its result is converted with toString for each row.
   */
  public TemplateBuilder intDefaults(IntFunction<Number> numberDefaults)
  {
    if (currentElement == null) {
      throw new IllegalStateException("No element to change column for, add an element first.");
    }
    if (currentCol == null) {
      throw new IllegalStateException("No column to change, add a column first.");
    }
    template.setDefaults(currentElement, currentCol,
      row -> numberDefaults.apply(row).toString());
    return this;
  }

  /**
   * Like intDefaults, the function must not return null for any row, because toString is called on
   * its result.
   */
  public TemplateBuilder boolDefaults(IntFunction<Boolean> booleanDefaults)
  {
    if (currentElement == null) {
      throw new IllegalStateException("No element to change column for, add an element first.");
    }
    if (currentCol == null) {
      throw new IllegalStateException("No column to change, add a column first.");
    }
    template.setDefaults(currentElement, currentCol,
      row -> booleanDefaults.apply(row).toString());
    return this;
  }

  public TemplateBuilder stringDefaults(IntFunction<String> stringDefaults)
  {
    if (currentElement == null) {
      throw new IllegalStateException("No element to change column for, add an element first.");
    }
    if (currentCol == null) {
      throw new IllegalStateException("No column to change, add a column first.");
    }
    template.setDefaults(currentElement, currentCol,
      row -> stringDefaults.apply(row));
    return this;
  }

  /**
   * Adds one option to the current column. The label is a key that is localised when getLabel is
   * called, using the builder's localiser at that moment, so localise may be called before or
   * after this.
   */
  public TemplateBuilder options(String label, String value, Icon icon)
  {
    if (currentElement == null) {
      throw new IllegalStateException("No element to change column for, add an element first.");
    }
    if (currentCol == null) {
      throw new IllegalStateException("No column to change, add a column first.");
    }
    template.addOptions(currentElement, currentCol,
      Arrays.asList(new RefinementOption()
      {
        @Override
        public Icon getIcon()
        {
          return icon;
        }

        @Override
        public String getLabel(Locale l)
        {
          return localiser.localize(l, label);
        }

        @Override
        public String getValue()
        {
          return value;
        }
      }));
    return this;
  }

  /**
   * Appends the given options to any options added before.
   */
  public TemplateBuilder options(List<RefinementOption> options)
  {
    if (currentElement == null) {
      throw new IllegalStateException("No element to change column for, add an element first.");
    }
    if (currentCol == null) {
      throw new IllegalStateException("No column to change, add a column first.");
    }
    template.addOptions(currentElement, currentCol, options);
    return this;
  }

  public TemplateBuilder cardinality(int i)
  {
    if (currentElement == null) {
      throw new IllegalStateException("No element to change column for, add an element first.");
    }
    template.setCardinality(currentElement, i);
    return this;
  }

  /**
   * Propagates through the template to every element and column already created.
   */
  public TemplateBuilder localise(Localiser l)
  {
    this.localiser = l;
    template.setLocaliser(l);
    return this;
  }

  /**
   * Also attaches v to the current element, so call it after selecting that element; calling it
   * once per element gives each element its validator.
   */
  public TemplateBuilder validate(Validator v)
  {
    this.validator = v;
    template.setElementValidator(currentElement, v);
    return this;
  }
}
