package se.pelrabex.mt.ui.checklist.impl;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Wrapper item for the value in the checklist.
 * A checklist may have values dynamically loaded,
 * thus requiring the creation of some object
 * occupying the place in the checklist until
 * the value is loaded. This interface has methods
 * for basic checklist properties and handling 
 * the item loading.
 */
interface ChecklistItem<ID,T> extends Comparable<ChecklistItem<ID,T>> {
	
	/**
	 * Returns the identifier of the item.
	 * @return the identifier of the item.
	 */
	public ID getID();
	
	/**
	 * Get the value held by this item. The value may
	 * be loaded asynchronously, in which case it might
	 * still not be available when this method is called.
	 * In that case, this item returns {@link Optional#empty()}.
	 * To check if the value is available asynchronously,
	 * use the {@link #getValueAsync()} method.
	 * @return the value associated with this item,
	 * loaded or not.
	 */
	public Optional<T> getValue();
	
	/**
	 * Sets the value associated with this item.
	 */
	public void setValue( T value );
	
	/**
	 * Get the value associated with this item. If the value 
	 * is not yet loaded, loads it asynchronously before returning
	 * the future holding the result.
	 */
	public CompletableFuture<T> getValueAsync();

	/**
	 * Returns true if the item is selected.
	 * @return true if it is selected.
	 */
	public boolean isSelected();

	/**
	 * Returns true if the item is partially selected.
	 * Defaults to false, unless overridden.
	 */
	public default boolean isPartiallySelected() {
		// Partial selection outranks full selection when a cell picks its border. The renderers in
		// this package read it from ChecklistRenderer.isPartiallySelected for the loaded value,
		// not from this method.
		return false ;
	}

	/**
	 * Sets the items' selected state.
	 */
	public void setSelected(boolean selected);

}
