/*
 * Adds a typed value U on top of AbstractDifference, together with display hooks and applyChanges.
 * applyChanges calls updateExistingEntity only when the incoming side was chosen. The defaults are
 * no font, no icon, toString for text, localized no-value text for null, and a description looked
 * up by key.
 */
package se.pelrabex.mt.merge.diff;

import java.awt.Font;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.merge.Babel;

public abstract class BasicDifference<T, U> extends AbstractDifference<T> {
	private String descriptionKey;

	public BasicDifference(MTStore store, T existingEntity, T newEntity, String descriptionKey) {
		super(store, existingEntity, newEntity);
		this.descriptionKey = descriptionKey;
	}

	public abstract U getExistingValue();

	public abstract U getNewValue();

	public abstract void updateExistingEntity();

	public Font getFontForValue(U value) {
		return null;
	}

	public String getStringForValue(U value) {
		if (value == null)
			return Babel.getInstance().getString("text.noValue");
		return value.toString();
	}

	public Icon getIconForValue(U value) {
		return null;
	}

	@Override
	public void applyChanges() {
		// Because keep-existing starts true, applying an untouched difference changes nothing.
		if (!isKeepExisting())
			updateExistingEntity();
	}

	public String getDescription() {
		// Subclasses that pass a null key override this method.
		return Babel.getInstance().getString(descriptionKey);
	}

	public Icon getIcon() {
		return null;
	}
}
