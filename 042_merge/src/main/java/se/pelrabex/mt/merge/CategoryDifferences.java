/*
 * Compares an existing category with a new one, language by language, and records a title
 * difference for each language whose titles are not equal. The checks run once, in the
 * constructor, after the superclass has stored the store, entities and languages that they read.
 * Each recorded difference can copy the new title onto the existing category. saveChanges then
 * persists that existing category through the bulk operations.
 */
package se.pelrabex.mt.merge;

import java.util.Collection;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTCategory;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.merge.diff.LanguageDifference;
import se.pelrabex.mt.tools.URLS;

public class CategoryDifferences extends AbstractDifferences<MTCategory> {

    /**
     * Create a new category differences object
     * 
     * @param mtstore
     *            an MT store
     * @param iconFactory
     *            an icon factory
     * @param attributeHandler
     *            an attribute handler
     * @param existingEntity
     *            the existing entity
     * @param newEntity
     *            the new entity
     * @param languages
     *            the languages to check the entities against
     */
    CategoryDifferences(
            final MTStore mtstore,
            final DrawableIconFactory iconFactory,
            final AttributeHandler attributeHandler,
            final MTCategory existingEntity,
            final MTCategory newEntity,
            final Collection<MTLanguage> languages) {

        super(mtstore, iconFactory, attributeHandler, existingEntity, newEntity, languages);
        // This must run after super(...), because both checks read the entities and languages held
        // by the superclass; checkFields adds nothing.
        checkFields();
        checkTitles();
    }

    @Override
    public String getTitle(final MTCategory entity) {
        return entity.getTitle();
    }

    @Override
    public Icon getIcon(final MTCategory entity) {
        // Every category gets the same 32-pixel pin icon, whatever entity is passed in.
        return new ImageIcon(URLS.createURL("icon:o32/pin2.png"));
    }

    @Override
    public Class<MTCategory> getEntityType() {
        return MTCategory.class;
    }

    @Override
    public void saveChanges(final MTBulkOperations ops) {
        // Only the existing entity is saved, so a title reaches the store only if
        // updateExistingEntity was applied to it before this call.
        ops.saveCategory(getExistingEntity());
    }

    private void checkFields() {
        // nothing to check
    }

    private void checkTitles() {

        // An empty language collection adds no differences, and a language whose two titles are
        // equal is skipped.
        for (final MTLanguage language : getLanguages()) {
            if (!isEqual(getExistingEntity().getTitle(language), getNewEntity().getTitle(language))) {

                addDifference(new LanguageDifference<MTCategory>(getStore(), getExistingEntity(), getNewEntity(),
                        "Differences.title", language) {

                    @Override
                    public String getExistingValue() {
                        // The value is read from the entity on each call rather than captured
                        // here, so it follows any later edit to either entity.
                        return getExistingEntity().getTitle(getLanguage());
                    }

                    @Override
                    public String getNewValue() {
                        return getNewEntity().getTitle(getLanguage());
                    }

                    @Override
                    public void updateExistingEntity() {
                        // Writes the new entity's title for this language into the existing
                        // entity; nothing is persisted until saveChanges.
                        getExistingEntity().setTitle(getLanguage(), getNewValue());
                    }
                });
            }
        }
    }
}
