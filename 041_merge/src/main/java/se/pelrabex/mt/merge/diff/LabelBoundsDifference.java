package se.pelrabex.mt.merge.diff;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Difference based on comparing the bounds related to a label for a given
 * language.
 * <h2>Description</h2> The difference description is a {@link String}, in
 * which the title of the {@link MTLanguage} is included via a place holder.
 */

public abstract class LabelBoundsDifference<T> extends
        BoundsDifference<T> {
    private MTLanguage language;
    
    public LabelBoundsDifference(MTStore store, T existingEntity,
            T newEntity, String descriptionKey, MTLanguage language)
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
        // The text from the superclass must hold one format place holder, which is filled with the
        // language title; a second place holder would make String.format throw.
        return String.format(super.getDescription(), language.getTitle());
    }

}
