package se.pelrabex.mt.merge.diff;

import java.util.List;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTStore;

/**
 * A difference whose two sides are lists, shown item by item.
 * T is the entity that holds the list; U is the type of its items.
 */
public abstract class ListDifference<T, U> extends BasicDifference<T, List<U>> {

	public ListDifference(MTStore store, T existingEntity, T newEntity, String descriptionKey) {
		super(store, existingEntity, newEntity, descriptionKey);
	}

	@Override
	public abstract List<U> getExistingValue();

	@Override
	public abstract List<U> getNewValue();

	/**
	 * Plain toString by default. Subclasses override this for formatted output.
	 */
	public String getStringForItem(U item) {
		return String.valueOf(item);
	}

	public Icon getIconForItem(U item) {
		return null;
	}
}
