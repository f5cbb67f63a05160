/*
 * Tracks one model's revisions for the current workspace and tells registered listeners when a
 * revision is added or changed, or the model is replaced. The constructor takes the highest
 * revision number from the given list as the current one. It also fills a map keyed by revision
 * number and registers a store listener. Store events pass through isThisModel before they reach
 * addRevision or updateRevision, which both write into the same map. dispose must be called to
 * unregister that store listener.
 */
package se.pelrabex.mt.drawingboard;

import java.util.Collections;
import java.util.EventListener;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.event.EventListenerList;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRevisionInfo;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.event.MTModelStoreAdapter;
import se.pelrabex.extensions.store.event.MTModelStoreListener;

/**
 * Responsible for storing information about currently selected model, its
 * revision(s) and listening to various updates.
 *
 */
public class RevisionsModel {

	/**
	 * Callbacks are fired in turn by fireChange: revisionAdded from addRevision, revisionChanged
	 * from updateRevision and modelChanged from setModel.
	 */
	public interface RevisionListener extends EventListener {
		void revisionAdded(MTRevisionInfo revision);
		void revisionChanged(MTRevisionInfo revision);
		
		void modelChanged(MTCompleteModel model);
	}
	
	private final EventListenerList listeners = new EventListenerList();
	private MTCompleteModel model;
	private MTRevisionInfo currentRevision;
	private final Map<Integer, MTRevisionInfo> revisionInfo;
	private final MTStore store;
	private final MTModelStoreListener modelListener;

	public RevisionsModel(MTStore store,
			MTCompleteModel model,
			List<MTRevisionInfo> revisionInfo) {
		this.model = model;
		this.store = store;
		// Optional.get throws NoSuchElementException when the list is empty, so the caller must
		// pass at least one revision.
		this.currentRevision = revisionInfo.stream()
								.max((o1, o2) -> Integer.compare(
										o1.getRevision(), 
										o2.getRevision())).get();
		// A reversed comparator keeps the highest revision first, so revisions 1, 3, 2 iterate as
		// 3, 2, 1.
		this.revisionInfo = new TreeMap<>((o1, o2) -> Integer.compare(o2, o1));
		// Entries that share a revision number, as a removed model's and the model imported again
		// under its UUID do, keep the newest entity's.
		this.revisionInfo.putAll(
				revisionInfo.stream()
						.collect(Collectors.toMap(info -> info.getRevision(),
													info -> info,
													(a, b) -> a.getID() > b.getID() ? a : b)));
		// The listener is kept in a field so dispose can remove the same instance; both locked and
		// changed events go to updateRevision.
		store.getModelStore().addMTModelStoreListener(modelListener = new MTModelStoreAdapter() {
			@Override
			public void revisionLocked(MTModel m,
										MTWorkspace workspace,
										MTRepository repo) {
				if (isThisModel(m, workspace)) {
					updateRevision(m.getRevision());
				}
			}
			
			@Override
			public void revisionCreated(MTModel m,
					MTWorkspace workspace, MTRepository repo) {
				if (isThisModel(m, workspace)) {
					addRevision(m.getRevision());
				}
			}

			@Override
			public void revisionChanged(MTModel m,
										MTWorkspace workspace,
										MTRepository repo) {
				if (isThisModel(m, workspace)) {
					updateRevision(m.getRevision());
				}				
			}
		});
	}
	
	public void addRevisionListener(RevisionListener l) {
		this.listeners.add(RevisionListener.class, l);
	}
	
	public void removeRevisionListener(RevisionListener l) {
		this.listeners.remove(RevisionListener.class, l);
	}

	/**
	 * After this, store events no longer reach this object, but registered RevisionListeners are
	 * left in place.
	 */
	public void dispose() {
		this.store.getModelStore().removeMTModelStoreListener(modelListener);
	}

	public void setModel(MTCompleteModel model) {
		this.model = model;
		fireChange(listener -> listener.modelChanged(model));
	}
	
	public MTCompleteModel getModel() {
		return this.model;
	}

	/**
	 * A snapshot in descending revision order; later map updates do not show up in an already
	 * returned list.
	 */
	public List<MTRevisionInfo> getRevisionsInfo() {
		return Collections.unmodifiableList(
				this.revisionInfo.values().stream()
										.collect(Collectors.toList()));				
	}

	public MTRevisionInfo getRevisionInfo(int revision) {
		return this.revisionInfo.get(revision);
	}
	
	public MTRevisionInfo getCurrentRevision() {
		return this.currentRevision;
	}

	private void addRevision(MTRevisionInfo revision)  {
		// Uses >= so a revision with the same number replaces the current one. With current
		// revision 4, an incoming 5 becomes current, while an incoming 3 is only stored in the
		// map.
		if (revision.getRevision() >= this.currentRevision.getRevision()) {
			this.currentRevision = revision;
		}
		this.revisionInfo.put(revision.getRevision(), revision);
		fireChange(listener -> listener.revisionAdded(revision));
	}
	
	private void updateRevision(MTRevisionInfo revision) {
		// Only refreshes the current revision when its number matches; the put overwrites any
		// stored entry with that number.
		if (revision.getRevision() == this.currentRevision.getRevision()) {
			this.currentRevision = revision;
		}
		this.revisionInfo.put(revision.getRevision(), revision);
		fireChange(listener -> listener.revisionChanged(revision));
	}

	/**
	 * getListeners returns an array, so listeners added or removed inside a callback do not change
	 * this loop.
	 */
	private void fireChange(Consumer<RevisionListener> consumer) {
		for (RevisionListener listener
				: this.listeners.getListeners(RevisionListener.class)) {
			consumer.accept(listener);
		}
	}

	/**
	 * Hash and equality depend only on the model, so two instances for the same model compare
	 * equal.
	 */
	@Override
	public int hashCode() {
		int hash = 7;
		hash = 53 * hash + Objects.hashCode(this.model);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final RevisionsModel other = (RevisionsModel) obj;
		return Objects.equals(this.model, other.model);
	}

	/**
	 * Both checks must pass: the event's workspace must be the store's current one, and its UUID
	 * must match the model held now, which setModel can replace.
	 */
	private boolean isThisModel(MTModel m, MTWorkspace workspace) {
		return workspace.equals(this.store.getCurrentWorkspace())
				&& m.getUUID().equals(getModel().getUUID());
	}
}
