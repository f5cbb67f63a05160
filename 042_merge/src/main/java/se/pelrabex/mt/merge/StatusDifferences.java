/*
 * Finds the per-language title differences between an existing status and a new one, adding one
 * difference for each language in which the titles are not equal. The comparison happens once,
 * inside the constructor, using the entities and languages kept by the superclass. Applying a
 * difference writes the new title into the existing status. saveChanges stores that existing
 * status through the bulk operations.
 */
package se.pelrabex.mt.merge;

import java.util.Collection;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStatus;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.merge.diff.LanguageDifference;
import se.pelrabex.mt.tools.URLS;

public class StatusDifferences extends AbstractDifferences<MTStatus> {

    /**
     * Create a new status differences object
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
    public StatusDifferences(
            final MTStore mtstore,
            final DrawableIconFactory iconFactory,
            final AttributeHandler attributeHandler,
            final MTStatus existingEntity,
            final MTStatus newEntity,
            final Collection<MTLanguage> languages) {

        super(mtstore, iconFactory, attributeHandler, existingEntity, newEntity, languages);
        // This must follow super(...), which holds the entities and languages that checkTitles
        // reads; unlike categories, statuses have no field check.
        checkTitles();
    }

    @Override
    public String getTitle(final MTStatus entity) {
        return entity.getTitle();
    }

    @Override
    public Icon getIcon(final MTStatus entity) {
        // A fixed 32-pixel pin icon, the same for every status regardless of the entity passed.
        return new ImageIcon(URLS.createURL("icon:o32/pin.png"));
    }

    @Override
    public Class<MTStatus> getEntityType() {
        return MTStatus.class;
    }

    @Override
    public void saveChanges(final MTBulkOperations ops) {
        // Persists the existing status only: changes from applied differences are included, and
        // unapplied ones are not.
        ops.saveStatus(getExistingEntity());
    }

    private void checkTitles() {

        // With no languages, no differences are added; a language with equal titles adds nothing.
        for (final MTLanguage language : getLanguages()) {
            if (!isEqual(getExistingEntity().getTitle(language), getNewEntity().getTitle(language))) {

                addDifference(new LanguageDifference<MTStatus>(getStore(), getExistingEntity(), getNewEntity(),
                        "Differences.title", language) {

                    @Override
                    public String getExistingValue() {
                        // Read from the entity on each call, so the shown value follows any later
                        // change to the existing status.
                        return getExistingEntity().getTitle(getLanguage());
                    }

                    @Override
                    public String getNewValue() {
                        return getNewEntity().getTitle(getLanguage());
                    }

                    @Override
                    public void updateExistingEntity() {
                        // Copies the current new title for this language into the existing status;
                        // saving happens separately, in saveChanges.
                        getExistingEntity().setTitle(getLanguage(), getNewValue());
                    }
                });
            }
        }
    }
}
