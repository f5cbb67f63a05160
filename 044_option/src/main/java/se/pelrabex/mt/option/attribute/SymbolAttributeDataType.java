/*
 * Defines an attribute type whose refinement is one choice among the symbol types that registered
 * model extensions contribute. Extensions add and remove their types from a shared set.
 * setIconFactory supplies the factory that each SymbolOption uses to draw its icon. The stored
 * refinement text is passed through, and the template is rebuilt from the current types on every
 * call, sorted by default-locale name.
 */
package se.pelrabex.mt.option.attribute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.Refinement;
import se.pelrabex.extensions.attribute.RefinementElement;
import se.pelrabex.extensions.attribute.RefinementOption;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.xml.refinement.RefinementTemplate;
import se.pelrabex.mt.xml.refinement.XMLRefinement;
import se.pelrabex.mt.xml.refinement.builder.Localiser;
import se.pelrabex.mt.xml.refinement.builder.TemplateBuilder;
import se.pelrabex.mt.xml.refinement.builder.Validator;

public class SymbolAttributeDataType implements AttributeDataType {
    public static final String ID = "se.pelrabex.symbol.attribute";

    /**
     * Holds the union of types from every added extension. removeAll drops each type that is equal
     * to one the extension lists.
     */
    private final Set<SymbolType> types = Collections.synchronizedSet(new CopyOnWriteArraySet<>());
    private final AtomicReference<DrawableIconFactory> icons = new AtomicReference<>();

    @Override
    public String getID() {
        return ID;
    }

    public LocalizationHint getLocalizationHint() {
        return LocalizationHint.NONE;
    }

    public String getName(final Locale l) {
        return ResourceBundle.getBundle("i18n", l).getString("symbol.data.type.name");
    }

    public Refinement createDefaultRefinement() {
        return new XMLRefinement(createSymbolRefinement(), "");
    }

    @Override
    public Refinement createRefinement(final String refinement) {
        return new XMLRefinement(createSymbolRefinement(), refinement);
    }

    public RefinementTemplate createSymbolRefinement() {
        // Accepts every cell by returning an empty message.
        Validator validationMethod = (row, column, value, isNewRow, l, locale) -> "";

        List<RefinementOption> options = new ArrayList<>();
        // Holding the set's lock keeps the copy consistent with concurrent add and remove calls
        // made through the synchronized wrapper.
        synchronized (types) {
            for (SymbolType type : types) {
                // Each option keeps the factory that was current at build time. A later
                // setIconFactory does not affect options built earlier.
                options.add(new SymbolOption(icons.get(), type));
            }

            Collections.sort(options, new Comparator<RefinementOption>() {
                @Override
                public int compare(final RefinementOption o1, final RefinementOption o2) {
                    // The cast holds because every option added above is a SymbolOption. Labels
                    // compare by String.compareTo, which is case-sensitive.
                    return ((SymbolOption)o1).getLabel(Locale.getDefault()).compareTo(((SymbolOption)o2).getLabel(Locale.getDefault()));
                }
            });
        }

        // Unlike the relation type, the column has no string default, so an empty set yields a
        // column with no options.
        return new TemplateBuilder("se.pelrabex.option.refinement")
                .localise(new Localiser() {

                    @Override
                    public String localize(final Locale locale, final String key) {
                        return ResourceBundle.getBundle("i18n", locale).getString(key);
                    }

                })
                .name("symbol.refinement.name")
                .description("symbol.refinement.description")
                .element("symbol-type")
                .elementDescription("symbol.refinement.element.description")
                .cardinality(1)
                .validate(validationMethod)
                .column("symbol-type-column")
                    .columnName("symbol.refinement.column.type")
                    .options(options)
                    .type(RefinementElement.Type.STRING)
                .build();

    }

    protected void addModelExtension(final ModelExtension ext) {
        types.addAll(ext.getSymbolTypes());
    }

    protected void removeModelExtension(final ModelExtension ext) {
        types.removeAll(ext.getSymbolTypes());
    }

    protected void setIconFactory(final DrawableIconFactory icons) {
        this.icons.set(icons);
    }

    @Override
    public String toString() {
        return "Symbol attribute type";
    }

}
