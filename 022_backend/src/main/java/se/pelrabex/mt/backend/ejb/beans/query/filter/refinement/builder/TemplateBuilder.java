package se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.builder;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.IntFunction;

import javax.swing.Icon;

import se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.RefinementElement;
import se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.RefinementOption;
import se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.RefinementTemplate;

/**
 * Fluent builder. element or reorderableElement selects the current element and column selects the
 * current column. Later attribute calls apply to those, so call order matters.
 */
public class TemplateBuilder {

    /**
     * The template this builder builds.
     */
    private final Template template;

    /**
     * The ids of the element and column currently being configured.
     */
    private String currentElement = null, currentCol = null;
    /**
     * The localiser used to generate messages.
     */
    private Localiser localiser = null;

    /**
     * The validator used.
     */
    private Validator validator;

    /**
     * When false, build skips the validator and canBuild checks, but a localiser is still
     * required.
     */
    private boolean buildCheck;

    /**
     * Creates a builder for a template.
     *
     * @param templateId the id of the template built, this must refer to a blueprint on which the generated object is based upon.
     */
    public TemplateBuilder(String templateId) {
        // The public constructor always enables the build checks.
        this(templateId, true);
    }

    /**
     * Creates a builder for a template.
     *
     * @param templateId the id of the template built, this must refer to a blueprint on which the generated object is based upon.
     */
    TemplateBuilder(String templateId, boolean buildCheck) {
        template = new Template(templateId);
        // The localiser is still null at this point; localise sets it on the template later.
        template.setLocaliser(localiser);
        this.buildCheck = buildCheck;
    }

    /**
     * Constructs the template.
     *
     * @return the constructed template.
     * @throws IllegalStateException If the template hasn't been correctly constructed.
     */
    public RefinementTemplate build() {
        // Checked before buildCheck because a localiser is needed either way.
        if (localiser == null) {
            throw new IllegalStateException("Cannot build without localiser" + (buildCheck ? "" : ", even if no build check is set."));
        }
        if (buildCheck) {
            // Only checks that validate was called at least once, for any element.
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

    /**
     * Marks the current column as hidden, with its value derived from columnID through
     * changeHandler. Throws IllegalStateException if the current column already depends on another
     * column.
     */
    public TemplateBuilder dependent(String columnID, RefinementElement.ColumnMapper changeHandler) {
        if (currentElement == null) {
            throw new IllegalStateException("No element to add column on, add element first.");
        }
        if (currentCol == null) {
            throw new IllegalStateException("No column to change, add a column first.");
        }

        template.setDependentColumn(currentElement, currentCol, columnID, changeHandler);

        return this;
    }

    /**
     * Sets the name of this template.
     *
     * @param name the new name.
     * @return this inorder for methods to be invoked consecutivly.
     *
     */
    public TemplateBuilder name(String name) {
        template.setName(name);
        return this;
    }

    /**
     * Sets the description of this template.
     *
     * @param desc the new description.
     * @return this inorder for methods to be invoked consecutivly.
     *
     */
    public TemplateBuilder description(String desc) {
        template.setDescription(desc);
        return this;
    }

    /**
     * Sets the element on which the succeeding columns will be added.
     *
     * @param elementID the id of the element
     * @return this inorder for methods to be invoked consecutivly.
     */
    public TemplateBuilder element(String elementID) {
        // currentCol keeps its previous value until column is called again, so column attributes
        // still target that id.
        template.addElement(elementID, false);
        currentElement = elementID;
        return this;
    }

    /**
     * Sets the element on which the succeeding columns will be added.
     *
     * @param elementID the id of the element
     * @return this inorder for methods to be invoked consecutivly.
     */
    public TemplateBuilder reorderableElement(String elementID) {
        template.addElement(elementID, true);
        currentElement = elementID;
        return this;
    }

    /**
     * A column will be added to the current element.
     *
     * @param columnID the id of the column
     * @return this inorder for methods to be invoked consecutivly.
     *
     */
    public TemplateBuilder column(String columnID) {
        if (currentElement == null) {
            throw new IllegalStateException("No element to add column on, add element first.");
        }

        template.addColumn(currentElement, columnID);
        // This column stays current for the following attribute calls until the next column call.
        this.currentCol = columnID;

        return this;

    }

    /**
     * Sets the current column as the lead column. The treatment of a "lead column" varies depending on the type of element.
     *
     * @return this inorder for methods to be invoked consecutivly.
     *
     */
    public TemplateBuilder setLeadColumn() {
        if (currentElement == null) {
            throw new IllegalStateException("No element to add column on, add element first.");
        }
        if (currentCol == null) {
            throw new IllegalStateException("No column to change, add a column first.");
        }

        template.setLeadColumn(currentElement, currentCol);
        return this;
    }

    /**
     * The name of a column, typically shown to the user.
     * <p>
     * Attribute names handled by this builder apply to the current column, if none exists an IllegalStateException will be thrown.
     *
     * @param columnName the string to be shown to the user.
     * @return this inorder for methods to be invoked consecutivly.
     * @throws IllegalStateException, if no column is currently added.
     */
    public TemplateBuilder columnName(String columnName) {
        if (currentElement == null) {
            throw new IllegalStateException("No element to change column for, add an element first.");
        }
        if (currentCol == null) {
            throw new IllegalStateException("No column to change, add a column first.");
        }
        template.setColumnName(currentElement, currentCol, columnName);
        return this;
    }

    /**
     * Sets the description of the current element.
     *
     * @param description the description
     * @return this inorder for methods to be invoked consecutivly.
     * @throws IllegalStateException, if no element is currently added.
     */
    public TemplateBuilder elementDescription(String description) {
        if (currentElement == null) {
            throw new IllegalStateException("No element to change, add an element first.");
        }
        template.setElementDescription(currentElement, description);
        return this;
    }

    /**
     * Sets the type of the current column.
     * <p>
     * Attributes handled by this builder apply to the current column, if none exists an IllegalStateException will be thrown.
     *
     * @param type the type
     * @return this inorder for methods to be invoked consecutivly.
     * @throws IllegalStateException, if no column is currently added.
     */
    public TemplateBuilder type(RefinementElement.Type type) {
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
     * Sets the default function used to generate defaults.
     * <p>
     * Attributes handled by this builder apply to the current column, if none exists an IllegalStateException will be thrown.
     *
     * @param numberDefaults the default function, applied to the row index when a new row is being added.
     * @return this inorder for methods to be invoked consecutivly.
     * @throws IllegalStateException, if no column is currently added.
     */
    public TemplateBuilder intDefaults(IntFunction<Number> numberDefaults) {
        if (currentElement == null) {
            throw new IllegalStateException("No element to change column for, add an element first.");
        }
        if (currentCol == null) {
            throw new IllegalStateException("No column to change, add a column first.");
        }

        // Defaults are stored as text; a function returning 5 for a row gives "5". A null result
        // throws NullPointerException when the default is generated.
        template.setDefaults(currentElement, currentCol, row -> numberDefaults.apply(row).toString());
        return this;
    }

    /**
     * Sets the default function used to generate defaults.
     * <p>
     * Attributes handled by this builder apply to the current column, if none exists an IllegalStateException will be thrown.
     *
     * @param booleanDefaults the default function, applied to the row index when a new row is being added.
     * @return this inorder for methods to be invoked consecutivly.
     * @throws IllegalStateException, if no column is currently added.
     */
    public TemplateBuilder boolDefaults(IntFunction<Boolean> booleanDefaults) {
        if (currentElement == null) {
            throw new IllegalStateException("No element to change column for, add an element first.");
        }
        if (currentCol == null) {
            throw new IllegalStateException("No column to change, add a column first.");
        }
        // A null result throws NullPointerException when the default is generated.
        template.setDefaults(currentElement, currentCol, row -> booleanDefaults.apply(row).toString());
        return this;
    }

    /**
     * Sets the default function used to generate defaults.
     * <p>
     * Attributes handled by this builder apply to the current column, if none exists an IllegalStateException will be thrown.
     *
     * @param stringDefaults the default function, applied to the row index when a new row is being added.
     * @return this inorder for methods to be invoked consecutivly.
     * @throws IllegalStateException, if no column is currently added.
     */
    public TemplateBuilder stringDefaults(IntFunction<String> stringDefaults) {
        if (currentElement == null) {
            throw new IllegalStateException("No element to change column for, add an element first.");
        }
        if (currentCol == null) {
            throw new IllegalStateException("No column to change, add a column first.");
        }

        // Passed through unchanged, so a null default stays null.
        template.setDefaults(currentElement, currentCol, row -> stringDefaults.apply(row));
        return this;
    }

    /**
     * Adds an option to the possible values of the current column.
     *
     * @param label the label of the value, typically displayed to the user.
     * @param value the value of the option, typically not display to the user inthat raw form.
     * @param icon the icon that can be associated with the label, note,can be null.
     * @return this inorder for methods to be invoked consecutivly.
     * @throws IllegalStateException, if no column is currently added.
     */
    public TemplateBuilder options(String label, String value, Icon icon) {
        if (currentElement == null) {
            throw new IllegalStateException("No element to change column for, add an element first.");
        }
        if (currentCol == null) {
            throw new IllegalStateException("No column to change, add a column first.");
        }
        // The label is a key localised when getLabel runs, using the builder's localiser at that
        // time, so a later localise call still applies.
        template.addOptions(currentElement, currentCol, Arrays.asList(new RefinementOption() {

            @Override
            public Icon getIcon() {
                return icon;
            }

            @Override
            public String getLabel(Locale l) {
                return localiser.localize(l, label);
            }

            @Override
            public String getValue() {
                return value;
            }

        }
        ));
        return this;
    }

    /**
     * Adds options to the possible values of the current column.
     *
     * @param options the list of possible values.
     * @return this inorder for methods to be invoked consecutivly.
     * @throws IllegalStateException, if no column is currently added.
     */
    public TemplateBuilder options(List<RefinementOption> options) {
        if (currentElement == null) {
            throw new IllegalStateException("No element to change column for, add an element first.");
        }
        if (currentCol == null) {
            throw new IllegalStateException("No column to change, add a column first.");
        }

        // Options accumulate; repeated calls append to the column's list.
        template.addOptions(currentElement, currentCol, options);

        return this;
    }

    /**
     * How many instances (Rows) the created element instances can have.
     * <p>
     * This applies to the current element, if none exists an IllegalStateException will be thrown.
     *
     * @param i the cardinality, its absolute value limits the number of rows.
     * @return this inorder for methods to be invoked consecutivly.
     * @throws IllegalStateException, if no element is currently added.
     */
    public TemplateBuilder cardinality(int i) {
        if (currentElement == null) {
            throw new IllegalStateException("No element to change column for, add an element first.");
        }
        // Any int is accepted. Row limits use its absolute value, so 2 and -2 both cap an element
        // at 2 rows.
        template.setCardinality(currentElement, i);
        return this;
    }

    /**
     * Sets the method for localising.
     *
     * @param l localisation method.
     * @return this inorder for methods to be invoked consecutivly.
     */
    public TemplateBuilder localise(Localiser l) {
        // May be called at any point before build; it updates the template and every element
        // already added.
        this.localiser = l;
        this.template.setLocaliser(l);
        return this;
    }

    /**
     * Sets the validator of the current element.
     *
     * @param v the validator.
     * @return this inorder for methods to be invoked consecutivly.
     */
    public TemplateBuilder validate(Validator v) {
        // Applies to the current element. With no element selected, the template is asked for a
        // null id and throws IllegalArgumentException.
        this.validator = v;
        template.setElementValidator(currentElement, v);
        return this;
    }
}
