/*
 * A BooleanDifference tied to one language. Its row icon comes from the language locale's icon
 * URL, and its description is the superclass text used as a format string with the language title
 * as the argument.
 */
package se.pelrabex.mt.merge.diff;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public abstract class TranslatedDifference<T> extends BooleanDifference<T> {
    private MTLanguage language;
    
    public TranslatedDifference(MTStore store, T existingEntity, T newEntity,
            String descriptionKey, MTLanguage language)
    {
        super(store, existingEntity, newEntity, descriptionKey);
        this.language = language;
    }

    public MTLanguage getLanguage() {
        return language;
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(language.getLocale().getIconURL());
    }

    @Override
    public String getDescription() {
        return String.format(super.getDescription(), language.getTitle());
    }

}
