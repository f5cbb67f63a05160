/*
 * Collects the configuration of a refinement template: elements kept in insertion order by id,
 * plus dependency declarations in which a hidden column takes its value from a visible column
 * through a mapper. A builder calls the package-private setters, which look up the element by id
 * and throw IllegalArgumentException when it was not added, then asks canBuild for the first
 * problem found, an empty string meaning the template is complete. Dependencies may be declared
 * before their element exists; they are kept per element id and handed to the element when it is
 * created or when a new one is declared. The localiser is pushed to every element, including those
 * created later.
 */
package se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntFunction;

import se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.Refinement;
import se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.RefinementElement;
import se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.RefinementOption;
import se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.RefinementTemplate;
import se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.RefinementTemplateElement;

class Template implements RefinementTemplate {

    /**
     * Records that the column hidden gets its value from the column visible in the same element,
     * converted by mapper.
     */
    static class DependentColumn {

        final String hidden, visible;
        final RefinementElement.ColumnMapper mapper;

        public DependentColumn(String hidden, String visible, RefinementElement.ColumnMapper mapper) {
            this.hidden = hidden;
            this.visible = visible;
            this.mapper = mapper;
        }
    }
    /**
     * LinkedHashMap keeps elements in the order they were first added, which is the order
     * getRefinementElements returns.
     */
    private final Map<String, TemplateElement> elements = new LinkedHashMap<>();
    private final String id;
    /**
     * Keyed by element id; entries can exist for elements that are never added, which canBuild
     * reports as an error.
     */
    private final Map<String, List<DependentColumn>> dependentColumns = new HashMap<>();
    private Localiser localiser;
    private String descriptionKey, nameKey;

    public Template(String id) {
        this.id = id;
    }

    /**
     * Checks in a fixed order and returns only the first problem: each element's own check, then
     * the template id, localiser, element count and name, then the dependency declarations; the
     * description is not checked.
     */
    String canBuild() {
        for (TemplateElement element : elements.values()) {
            String result = element.canBuild();
            if (!result.isEmpty()) {
                return result;
            }
        }

        if (id == null || id.isEmpty()) {
            return "template missing id";
        } else if (localiser == null) {
            return id + " missing localiser";
        } else if (elements.isEmpty()) {
            return id + " has no elements";
        } else if (nameKey == null) {
            return id + " missing name";
        }

        StringBuilder error = new StringBuilder();
        // HashMap iteration order is unspecified, so when several elements have bad dependencies
        // which one is reported can vary; a non-empty error buffer stops further checks.
        dependentColumns.forEach((elem, deps) -> {
            if (!error.toString().isEmpty()) {
                return;
            }
            if (elements.get(elem) == null) {
                error.append("The element '").append(elem).append("' has dependent columns but the element is never added.");
                return;
            }
            // Both the hidden and the visible column of each dependency must exist on the element,
            // with hidden columns checked first.
            deps.stream().filter(dep -> elements.get(elem).getColumn(dep.hidden) == null).findAny().ifPresent(offender
                    -> error.append("The element '").append(elem).append("' has a dependent column '").append(offender.hidden).append("' but that column is never added."));

            if (!error.toString().isEmpty()) {
                return;
            }
            deps.stream().filter(dep -> elements.get(elem).getColumn(dep.visible) == null).findAny().ifPresent(offender
                    -> error.append("The element '").append(elem).append("' has a dependent column '").append(offender.hidden).append("' depending on '").append(offender.visible).append("' but that column is never added."));
        });

        return error.toString();
    }

    void setDescription(String desc) {
        this.descriptionKey = desc;
    }

    void setName(String name) {
        nameKey = name;
    }

    /**
     * Adding an id that already exists keeps the existing element and its columns, and the
     * canReorder flag of the later call is then ignored.
     */
    void addElement(String elementID, boolean canReorder) {
        TemplateElement element = getElement(elementID, canReorder);
        elements.put(elementID, element);
    }

    void addColumn(String elementID, String columnID) {
        TemplateElement addOn = elements.get(elementID);
        if (addOn == null) {
            throw new IllegalArgumentException("The element " + elementID + " does not exist");
        } else {
            addOn.addColumn(columnID);
        }
    }

    void setLeadColumn(String elementID, String columnID) {
        TemplateElement element = elements.get(elementID);
        if (element == null) {
            throw new IllegalArgumentException("The element " + elementID + " does not exist");
        } else {
            element.setLeadColumn(columnID);
        }
    }

    void addOptions(String elementID, String columnID, List<RefinementOption> options) {
        TemplateElement element = elements.get(elementID);
        if (element == null) {
            throw new IllegalArgumentException("The element " + elementID + " does not exist");
        } else {
            element.addOptions(columnID, options);
        }
    }

    void setColumnName(String elementID, String columnID, String name) {
        TemplateElement element = elements.get(elementID);
        if (element == null) {
            throw new IllegalArgumentException("The element " + elementID + " does not exist");
        }
        // Unlike the other setters, this one checks that the column exists on the element before
        // changing it, by scanning the column ids.
        for (int i = 0; i < element.getColumnSize(); i++) {
            if (columnID.equals(element.getColumnID(i))) {
                element.setColumnName(columnID, name);
                return;
            }
        }
        throw new IllegalArgumentException("The column " + columnID + " is not a column on element " + elementID);
    }

    void setElementDescription(String elementID, String description) {
        TemplateElement element = elements.get(elementID);
        if (element == null) {
            throw new IllegalArgumentException("The element " + elementID + " does not exist");
        } else {
            element.setDescription(description);
        }
    }

    void setElementValidator(String elementID, Validator v) {
        TemplateElement element = elements.get(elementID);
        if (element == null) {
            throw new IllegalArgumentException("The element " + elementID + " does not exist");
        } else {
            element.setValidator(v);
        }
    }

    void setColumnType(String elementID, String columnID, RefinementElement.Type type) {
        TemplateElement element = elements.get(elementID);
        if (element == null) {
            throw new IllegalArgumentException("The element " + elementID + " does not exist");
        }
        element.setColumnType(columnID, type);
    }

    void setDefaults(String elementID, String columnID, IntFunction<String> defaults) {
        TemplateElement element = elements.get(elementID);
        if (element == null) {
            throw new IllegalArgumentException("The element " + elementID + " does not exist");
        }
        element.setDefaults(columnID, defaults);
    }

    void setCardinality(String elementID, int i) {
        TemplateElement element = elements.get(elementID);
        if (element == null) {
            throw new IllegalArgumentException("The element " + elementID + " does not exist");
        }
        element.setCardinality(i);
    }

    @Override
    public String getID() {
        // A template without an id still reports a fixed generic id here, although canBuild
        // rejects a null or empty id.
        return id == null ? "xml.generic.refinement" : id;
    }

    /**
     * Description and name are stored as keys and localised on each call, so a localiser must be
     * set before these are used.
     */
    @Override
    public String getDescription(Locale locale) {
        return localiser.localize(locale, descriptionKey);
    }

    @Override
    public String getName(Locale locale) {
        return localiser.localize(locale, nameKey);
    }

    @Override
    public List<RefinementTemplateElement> getRefinementElements() {
        // Returns a new list, so callers can change it without affecting the template, but the
        // elements in it are the template's own.
        return new ArrayList<>(elements.values());
    }

    @Override
    public Refinement create() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Refinement create(String serialized) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * A new element gets the dependency list already declared for its id, or an empty list if
     * none; that empty list is not stored in the map, and setDependentColumn later replaces it
     * through setDependentColumns.
     */
    private TemplateElement getElement(String elementID, boolean canReorder) {
        TemplateElement result = elements.get(elementID);
        if (result == null) {
            List<DependentColumn> deps = dependentColumns.getOrDefault(elementID, new ArrayList<>());
            result = new TemplateElement(canReorder);
            result.setDependentColumns(deps);
            result.setID(elementID);
            result.setLocaliser(localiser);
        }
        return result;
    }

    /**
     * Pushes the localiser to existing elements; elements added afterwards pick it up in
     * getElement.
     */
    void setLocaliser(Localiser l) {
        this.localiser = l;
        for (TemplateElement element : elements.values()) {
            element.setLocaliser(l);
        }
    }

    /**
     * Each hidden column may depend on only one visible column per element: declaring hidden b on
     * a and then b on c throws IllegalStateException. The updated list is handed again to an
     * already-added element, while elements added later get it from getElement.
     */
    void setDependentColumn(String element, String hidden, String visible, RefinementElement.ColumnMapper changeHandler) {
        List<DependentColumn> deps = dependentColumns.computeIfAbsent(element, k -> new ArrayList<>());
        Optional<DependentColumn> existing = deps.stream().filter(dep -> dep.hidden.equals(hidden)).findAny();
        if (existing.isPresent()) {
            throw new IllegalStateException("A column can not depend on multiple other columns "
                    + "and the column '" + hidden + "' already depends on '" + existing.get().visible + "'.");
        }

        deps.add(new DependentColumn(hidden, visible, changeHandler));
        TemplateElement elem = elements.get(element);
        if (elem != null) {
            elem.setDependentColumns(deps);
        }
    }
}
