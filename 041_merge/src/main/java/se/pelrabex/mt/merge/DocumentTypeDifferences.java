/*
 * Compares an existing document type with a new one and records one difference for each language
 * whose title differs, once, in the constructor. Applying a difference writes the new title for
 * that language into the existing type, and saveChanges then stores the existing type through the
 * bulk operations.
 */
package se.pelrabex.mt.merge;

import java.util.Collection;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.merge.diff.LanguageDifference;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Differences of {@link MTDocumentType document types}.
 *
 */
public class DocumentTypeDifferences extends AbstractDifferences<MTDocumentType>
{
    DocumentTypeDifferences(MTStore store, DrawableIconFactory iconFactory,
        AttributeHandler attributeHandler, MTDocumentType existingEntity,
        MTDocumentType newEntity, Collection<MTLanguage> languages)
    {
        super(store, iconFactory, attributeHandler, existingEntity, newEntity,
            languages);

        checkTitles();
    }

    @Override
    public String getTitle(MTDocumentType entity)
    {
        return entity.getTitle();
    }

    @Override
    public Icon getIcon(MTDocumentType entity)
    {
        // Uses the same icon for every document type; the entity is not consulted.
        return new HiDpiIcon(URLS.createURL("icon:t32/tag.png"));
    }

    @Override
    public Class<MTDocumentType> getEntityType()
    {
        return MTDocumentType.class;
    }

    @Override
    public void saveChanges(MTBulkOperations ops)
    {
        // Saves only the existing type, which already carries the titles written by applied
        // differences.
        ops.saveDocumentType(getExistingEntity());
    }

    /**
     * Only per-language titles are compared. Each differing language adds one difference bound to
     * that language, which reads both titles and writes the new one back through getLanguage.
     */
    private void checkTitles()
    {
        for(MTLanguage language : getLanguages())
        {
            if(!isEqual(getExistingEntity().getTitle(language),
                getNewEntity().getTitle(language)))
            {
                addDifference(new LanguageDifference<MTDocumentType>(
                    getStore(), getExistingEntity(), getNewEntity(),
                    "Differences.title", language)
                {
                    @Override
                    public String getExistingValue()
                    {
                        return getExistingEntity().getTitle(getLanguage());
                    }

                    @Override
                    public String getNewValue()
                    {
                        return getNewEntity().getTitle(getLanguage());
                    }

                    @Override
                    public void updateExistingEntity()
                    {
                        getExistingEntity().setTitle(getLanguage(),
                            getNewValue());
                    }
                });
            }
        }
    }
}
