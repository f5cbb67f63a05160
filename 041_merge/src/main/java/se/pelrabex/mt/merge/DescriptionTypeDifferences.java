/*
 * Collects the differences between an existing and an imported attribute type, then writes the
 * chosen ones back. The constructor compares the scalar fields (data type, input type, icon URL),
 * then the title, summary and refinement for each language, then the symbol-type and model
 * connections. It adds one difference per mismatch, in that order. Most differences write straight
 * into the existing entity when applied, but the connection difference only raises a flag.
 * saveChanges then reconciles the connection snapshots taken in checkConnections and saves the
 * entity through the bulk operations.
 */
package se.pelrabex.mt.merge;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.merge.diff.BooleanDifference;
import se.pelrabex.mt.merge.diff.LanguageDifference;
import se.pelrabex.mt.merge.diff.ListDifference;
import se.pelrabex.mt.merge.diff.StringDifference;
import se.pelrabex.mt.merge.diff.URLDifference;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class DescriptionTypeDifferences extends AbstractDifferences<MTAttributeType>{

    /**
     * Set only when the connection difference is applied; saveChanges reads it to decide whether
     * to touch symbol-type connections at all.
     */
    private boolean updateConnections;
    /**
     * Snapshots of each entity's connected symbol types, taken in checkConnections before any
     * difference is applied.
     */
    private List<SymbolType> existingConnections;
    private List<SymbolType> newConnections;

    DescriptionTypeDifferences(
            MTStore store,
            DrawableIconFactory iconFactory,
            AttributeHandler attributeHandler,
            MTAttributeType existingEntity,
            MTAttributeType newEntity,
            Collection<MTLanguage> languages) {

        super(store, iconFactory, attributeHandler, existingEntity, newEntity,languages);
        // The order of these checks sets the order of getDifferences(): fields first, then
        // languages, then connections.
        checkFields();
        checkLanguages();
        checkConnections();
    }

    @Override
    public String getTitle(MTAttributeType entity) {
        return entity.getTitle();
    }

    @Override
    public Icon getIcon(MTAttributeType entity) {
        // Every entity gets the same icon; the argument is not consulted.
        return new HiDpiIcon(URLS.createURL("icon:t32/text.png"));
    }

    @Override
    public Class<MTAttributeType> getEntityType() {
        return MTAttributeType.class;
    }

    @Override
    public void saveChanges(MTBulkOperations ops) {
        // Reconciles against the full snapshots, not the filtered display lists. Existing {A,B}
        // and new {B,C} remove A and connect C, leaving B untouched.
        if (updateConnections) {
            for (SymbolType symbolType: existingConnections) {
                if (!newConnections.contains(symbolType)) {
                    getExistingEntity().removeFromSymbolType(symbolType);
                }
            }
            for (SymbolType symbolType: newConnections) {
                if (!existingConnections.contains(symbolType)) {
                    getExistingEntity().connectToSymbolType(symbolType);
                }
            }
        }

        // Saved on every call, with or without connection changes. The base class calls this only
        // after at least one difference was applied.
        ops.saveAttributeType(getExistingEntity());
    }

    private void checkFields() {
        // isEqual treats two nulls as equal and a null against a value as different.
        if (!isEqual(getExistingEntity().getDataType(), getNewEntity().getDataType())) {
            addDifference(new StringDifference<MTAttributeType>(getStore(), getExistingEntity(), getNewEntity(), "DescriptionTypeDifferences.dataType") {
                @Override
                public String getExistingValue() {
                    return getExistingEntity().getDataType();
                }

                @Override
                public String getNewValue() {
                    return getNewEntity().getDataType();
                }

                @Override
                public void updateExistingEntity() {
                    getExistingEntity().setDataType(getNewValue());
                }
            });
        }

        if (!isEqual(getExistingEntity().getInputType(), getNewEntity().getInputType())) {
            addDifference(new StringDifference<MTAttributeType>(getStore(), getExistingEntity(), getNewEntity(), "DescriptionTypeDifferences.inputType") {
                @Override
                public String getExistingValue() {
                    return getExistingEntity().getInputType();
                }

                @Override
                public String getNewValue() {
                    return getNewEntity().getInputType();
                }

                @Override
                public void updateExistingEntity() {
                    getExistingEntity().setInputType(getNewValue());
                }
            });
        }
        if (!isEqual(getExistingEntity().getIconURL(), getNewEntity().getIconURL())) {
            addDifference(new URLDifference<MTAttributeType>(getStore(), getExistingEntity(), getNewEntity(),
                    "DescriptionTypeDifferences.icon") {
                @Override
                public URL getExistingValue() {
                    return getExistingEntity().getIconURL();
                }

                @Override
                public URL getNewValue() {
                    return getNewEntity().getIconURL();
                }

                @Override
                public void updateExistingEntity() {
                    getExistingEntity().setIconURL(getNewValue());
                }

                // A non-null URL shows empty text, so the icon from getIconForValue stands for it.
                // A null URL uses the URLDifference text.
                @Override
                public String getStringForValue(URL value) {
                    if (value == null) {
                        return super.getStringForValue(value);
                    }
                    return "";
                }

                @Override
                public Icon getIconForValue(URL value) {
                    // A missing URL has no icon; otherwise the URL itself is loaded as the icon.
                    if (value == null) {
                        return null;
                    }
                    return new HiDpiIcon(value);
                }
            });
        }
    }

    private void checkLanguages() {
        // Adds up to three differences per language. With two languages whose titles, summaries
        // and refinements all differ, six are added.
        for (MTLanguage language : getLanguages()) {
            if (!isEqual(getExistingEntity().getTitle(language),
                    getNewEntity().getTitle(language))) {
                addDifference(new LanguageDifference<MTAttributeType>(getStore(), getExistingEntity(), getNewEntity(), "Differences.title", language) {
                    @Override
                    public String getExistingValue() {
                        return getExistingEntity().getTitle(getLanguage());
                    }

                    @Override
                    public String getNewValue() {
                        return getNewEntity().getTitle(getLanguage());
                    }

                    @Override
                    public void updateExistingEntity() {
                        // The value is read from the imported entity when the difference is
                        // applied, not captured at comparison time.
                        getExistingEntity().setTitle(getLanguage(), getNewValue());
                    }
                });
            }
            if (!isEqual(getExistingEntity().getSummary(language),
                    getNewEntity().getSummary(language))) {
                addDifference(new LanguageDifference<MTAttributeType>(getStore(), getExistingEntity(), getNewEntity(), "Differences.summary", language) {
                    @Override
                    public String getExistingValue() {
                        return getExistingEntity().getSummary(getLanguage());
                    }

                    @Override
                    public String getNewValue() {
                        return getNewEntity().getSummary(getLanguage());
                    }

                    @Override
                    public void updateExistingEntity() {
                        getExistingEntity().setSummary(getLanguage(), getNewValue());
                    }
                });
            }
            if (!isEqual(getExistingEntity().getRefinement(language),
                    getNewEntity().getRefinement(language))) {
                addDifference(new LanguageDifference<MTAttributeType>(getStore(), getExistingEntity(), getNewEntity(), "DescriptionType.refinement", language) {
                    @Override
                    public String getExistingValue() {
                        return getExistingEntity().getRefinement(getLanguage());
                    }

                    @Override
                    public String getNewValue() {
                        return getNewEntity().getRefinement(getLanguage());
                    }

                    @Override
                    public void updateExistingEntity() {
                        getExistingEntity().setRefinement(getLanguage(), getNewValue());
                    }
                });
            }
        }
    }

    /**
     * Only the key sets of these maps are used; the Integer value per symbol type plays no part in
     * the comparison.
     */
    private void checkConnections() {
        Map<SymbolType, Integer> existingSymbolTypes = getExistingEntity().getConnectedSymbolTypes();
        Map<SymbolType, Integer> newSymbolTypes = getNewEntity().getConnectedSymbolTypes();

        // Symbol types whose defining set has this UUID are listed by ID instead of by name in the
        // difference view.
        final UUID fallbackUUID = UUID.fromString("9a0b56a0-c435-11e0-962b-0800200c9a66");

        existingConnections = new ArrayList<>(existingSymbolTypes.keySet());
        newConnections = new ArrayList<>(newSymbolTypes.keySet());

        // Working copies for display only; the snapshots above stay whole for saveChanges.
        List<SymbolType> addedExisting = new ArrayList<>(existingConnections);
        List<SymbolType> addedNew = new ArrayList<>(newConnections);

        Comparator<SymbolType> comp = new Comparator<SymbolType>() {
            @Override
            public int compare(SymbolType o1, SymbolType o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        };

        // Sorted case-insensitively by name so the display lists come out alphabetical; removing
        // elements below keeps that order.
        Collections.sort(addedExisting, comp);
        Collections.sort(addedNew, comp);


        // Drops each symbol type present in both lists, matched with equals. Afterwards each list
        // holds only what the other lacks: existing [A,B] and new [B,C] give [A] and [C].
        Iterator<SymbolType> it = addedExisting.iterator();
        while (it.hasNext()) {
            SymbolType type = it.next();
            if (addedNew.contains(type)) {
                addedNew.remove(type);
                it.remove();
            }
        }

        // Compared on the full snapshots ignoring order, so a mere reordering of the same
        // connections adds no difference.
        if (!isContentEqualNoOrder(existingConnections, newConnections)) {
            addDifference(new ListDifference<MTAttributeType, SymbolType>(getStore(), getExistingEntity(), getNewEntity(), "DescriptionTypeDifferences.connectedTo") {
                @Override
                public List<SymbolType> getExistingValue() {
                    return addedExisting;
                }

                @Override
                public List<SymbolType> getNewValue() {
                    return addedNew;
                }

                @Override
                public void updateExistingEntity() {
                    // Nothing changes here; the connections are changed later in saveChanges,
                    // which sees both full lists.
                    updateConnections = true;
                }

                @Override
                public String getStringForItem(SymbolType item) {
                    if (fallbackUUID.equals(item.definedBy().getUUID())) {
                        //the symbol is defined by the fallback set, use the id value
                        //instead of the name.
                        return item.getID();
                    }
                    return item.getName();
                }
            });
        }


        // Boolean values compare by equals, so the difference appears only when one entity is
        // connected to models and the other is not.
        if (!isEqual(getExistingEntity().isConnectedToModels(),
                getNewEntity().isConnectedToModels())) {
            addDifference(new BooleanDifference<MTAttributeType>(getStore(), getExistingEntity(), getNewEntity(), "DescriptionTypeDifferences.connectedToModels") {
                @Override
                public Boolean getExistingValue() {
                    return getExistingEntity().isConnectedToModels();
                }

                @Override
                public Boolean getNewValue() {
                    return getNewEntity().isConnectedToModels();
                }

                @Override
                public void updateExistingEntity() {
                    // This difference exists only when the flags differ, so flipping the existing
                    // flag yields the imported value.
                    if (!getExistingEntity().isConnectedToModels()) {
                        getExistingEntity().connectToModels();
                    } else {
                        getExistingEntity().removeFromModels();
                    }
                }
            });
        }
    }
}
