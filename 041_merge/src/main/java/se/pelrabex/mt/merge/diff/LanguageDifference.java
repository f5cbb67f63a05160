package se.pelrabex.mt.merge.diff;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Base class for textual differences for a given language.
 * <h2>Description</h2> The difference description is a {@link String}, in
 * which the title of the {@link MTLanguage} is included via a place holder.
 */

public abstract class LanguageDifference<T> extends BasicDifference<T, String> {
    /**
     * Keeps the language these textual differences belong to; the icon and the description both
     * read it.
     */
    private MTLanguage language;

    public LanguageDifference(MTStore store, T existingEntity, T newEntity,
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
        // The icon comes from the language's locale, so all differences for one language share it.
        return new HiDpiIcon(language.getLocale().getIconURL());
    }

    @Override
    public String getDescription() {
        // The superclass text needs exactly one place holder for the language title; a second
        // place holder has no argument and String.format throws.
        return String.format(super.getDescription(), language.getTitle());
    }

}
