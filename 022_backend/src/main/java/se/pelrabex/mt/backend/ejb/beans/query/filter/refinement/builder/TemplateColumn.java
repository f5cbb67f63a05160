/*
 * Holds the settings of one column: its id, a name key localised on request, its type, a default
 * function of the row index, and its options. canBuild reports the first missing setting in the
 * order id, localiser, name, type, or an empty string when all are set; the default function and
 * options are not checked.
 */
package se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntFunction;

import se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.RefinementElement;
import se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.RefinementOption;

class TemplateColumn {

    private IntFunction<String> defaultFunction;
    private String id;
    private RefinementElement.Type type;
    private Localiser localiser;
    private String nameKey;
    private final List<RefinementOption> options = new ArrayList<>();

    public TemplateColumn() {
    }

    String canBuild() {
        if (id == null || id.isEmpty()) {
            return "column missing id";
        } else if (localiser == null) {
            return id + " missing localier";
        } else if (nameKey == null) {
            return id + " missing name";
        } else if (type == null) {
            return id + " missing type";
        }

        return "";
    }

    public String getID() {
        return id;
    }

    public String getName(Locale l) {
        // Needs the localiser to be set, otherwise it throws NullPointerException.
        return localiser.localize(l, nameKey);
    }

    RefinementElement.Type getType() {
        return type;
    }

    public IntFunction<String> getDefaultFunction() {
        return defaultFunction;
    }

    /**
     * Returns the live list, so changes made by the caller alter this column's options.
     */
    List<RefinementOption> getOptions() {
        return options;
    }

    public void setID(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.nameKey = name;
    }

    void setType(RefinementElement.Type type) {
        this.type = type;
    }

    /**
     * Appends to any options already present, so repeated calls accumulate.
     */
    void addOptions(List<RefinementOption> optionList) {
        options.addAll(optionList);
    }

    void setLocaliser(Localiser localiser) {
        this.localiser = localiser;
    }

    void setDefaultFunction(IntFunction<String> defaults) {
        this.defaultFunction = defaults;
    }

}
