/*
 * Collects the field-level differences between an existing and an incoming list entity. The
 * constructor compares the script, the columns and the title in each given language, and registers
 * one difference object for each mismatch. Each difference's updateExistingEntity copies the new
 * value onto the existing entity. saveChanges then writes only the existing entity, so incoming
 * values are stored only if those updates ran first.
 */
package se.pelrabex.mt.merge;

import java.util.Collection;
import java.util.List;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.merge.diff.LanguageDifference;
import se.pelrabex.mt.merge.diff.ListDifference;
import se.pelrabex.mt.merge.diff.StringDifference;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class ListDifferences extends AbstractDifferences<MTList> {

    ListDifferences(MTStore store, DrawableIconFactory iconFactory, AttributeHandler attributeHandler, MTList existingEntity, MTList newEntity, Collection<MTLanguage> languages) {
        super(store, iconFactory, attributeHandler, existingEntity, newEntity, languages);
        // Field checks run before title checks, so script and column differences are registered
        // ahead of any title difference.
        checkFields();
        checkTitles();
    }

    @Override
    public String getTitle(MTList entity) {
        return entity.getTitle();
    }

    @Override
    public Icon getIcon(MTList entity) {
        // Only the exact action object "STATIC" gets the list icon. Any other value, including
        // null, falls through to the directed-graph icon.
        if ("STATIC".equals(entity.getActionObject())) {
            return new HiDpiIcon(URLS.createURL("icon:t32/list.png"));
        } else {
            return new HiDpiIcon(URLS.createURL("icon:t32/graph_connection_directed.png"));
        }
    }

    @Override
    public Class<MTList> getEntityType() {
        return MTList.class;
    }

    @Override
    public void saveChanges(MTBulkOperations ops) {
        // Only the existing entity is written. The new entity serves purely as the source of
        // values.
        ops.saveList(getExistingEntity());
    }

    private void checkFields() {
        // A script difference is registered only when the scripts differ according to isEqual.
        // Equal scripts add nothing.
        if (!isEqual(getExistingEntity().getScript(), getNewEntity().getScript())) {
            addDifference(new StringDifference<MTList>(getStore(), getExistingEntity(), getNewEntity(), "ListDifferences.script") {

                @Override
                public String getExistingValue() {
                    return getExistingEntity().getScript();
                }

                @Override
                public String getNewValue() {
                    return getNewEntity().getScript();
                }

                @Override
                public void updateExistingEntity() {
                    getExistingEntity().setScript(getNewValue());
                    // The UI-generated flag is taken from the new entity together with the script,
                    // so the flag stays matched to whichever script was adopted.
                    getExistingEntity().setUIGenerated(getNewEntity().isUIGenerated());
                }
            });
        }
        if (!isEqual(getExistingEntity().getColumns(), getNewEntity().getColumns())) {
            addDifference(new ListDifference<MTList, String>(getStore(), getExistingEntity(), getNewEntity(), "ListDifferences.columns") {

                @Override
                public List<String> getExistingValue() {
                    return getExistingEntity().getColumns();
                }

                @Override
                public List<String> getNewValue() {
                    return getNewEntity().getColumns();
                }

                @Override
                public void updateExistingEntity() {
                    // The whole new column list replaces the existing one; individual columns are
                    // not merged.
                    getExistingEntity().setColumns(getNewValue());
                }

                @Override
                public Icon getIconForItem(String item) {
                    // Every column item gets the same column icon, whatever its name.
                    return new HiDpiIcon(URLS.createURL("icon:t16/table_selection_column.png"));
                }
            });
        }
    }

    private void checkTitles() {
        // One title difference can arise per language, so an empty language collection yields no
        // title differences at all.
        for (MTLanguage language : getLanguages()) {
            if (!isEqual(getExistingEntity().getTitle(language), getNewEntity().getTitle(language))) {
                // All title differences share the "Differences.title" key and are told apart by
                // the language passed along.
                addDifference(new LanguageDifference<MTList>(getStore(), getExistingEntity(), getNewEntity(), "Differences.title", language) {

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
                        getExistingEntity().setTitle(getLanguage(), getNewValue());
                    }
                });
            }
        }
    }
}
