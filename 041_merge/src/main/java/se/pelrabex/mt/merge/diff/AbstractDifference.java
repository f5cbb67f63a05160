/*
 * Holds the shared state of one merge difference: the store, the existing and incoming entity
 * pair, the keep-existing choice, enabled and resolved flags and an optional header. The enabled,
 * resolved and keep-existing setters notify registered change listeners synchronously, and only
 * when the value actually changes. Each notification carries a ChangeEvent whose source is this
 * difference.
 */
package se.pelrabex.mt.merge.diff;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import se.pelrabex.extensions.merge.Difference;
import se.pelrabex.extensions.store.MTStore;

public abstract class AbstractDifference<T> implements Difference<T> {
	private MTStore store;
	private T existingEntity, newEntity;
	/**
	 * Starts true, so a fresh difference keeps the existing side until someone switches it.
	 */
	private boolean keepExisting = true;
	private EventListenerList listeners = new EventListenerList();
	private DifferenceHeader header;
	private boolean enabled = true;
	private boolean resolved = false;

	AbstractDifference(MTStore store, T existingEntity, T newEntity) {
		this.store = store;
		this.existingEntity = existingEntity;
		this.newEntity = newEntity;
	}

	public DifferenceHeader getHeader() {
		return header;
	}

	public boolean hasValue() {
		return true;
	}

	public boolean hasDescription() {
		return true;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;
			fireChange();
		}
	}

	@Override
	public boolean isResolved() {
		return resolved;
	}

	public void setResolved(boolean resolved) {
		if (this.resolved != resolved) {
			this.resolved = resolved;
			fireChange();
		}
	}

	/**
	 * Unlike the flag setters, replacing the header fires no change event.
	 */
	public void setHeader(DifferenceHeader header) {
		this.header = header;
	}

	public void addChangeListener(ChangeListener cl) {
		listeners.add(ChangeListener.class, cl);
	}

	public void removeChangeListener(ChangeListener cl) {
		listeners.remove(ChangeListener.class, cl);
	}

	public MTStore getStore() {
		return store;
	}

	public T getExistingEntity() {
		return existingEntity;
	}

	public T getNewEntity() {
		return newEntity;
	}

	@Override
	public boolean isKeepExisting() {
		return keepExisting;
	}

	@Override
	public void setKeepExisting(boolean value) {
		// While disabled, the choice is frozen: the call is ignored and no event fires.
		if (keepExisting != value && isEnabled()) {
			keepExisting = value;
			fireChange();
		}
	}

	private void fireChange() {
		ChangeEvent evt = new ChangeEvent(this);
		// getListeners returns an array, so listeners added or removed during dispatch do not
		// affect the round in progress.
		for (ChangeListener cl : listeners.getListeners(ChangeListener.class))
			cl.stateChanged(evt);
	}
}
