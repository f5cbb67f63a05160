/*
 * Carries out one revision operation (lock, create, change log entry or revert) on a single model
 * or symbol against the revision server. The constructor maps the requested operation type to a
 * model or symbol variant and runs findObjects, which gathers every model and symbol the operation
 * touches and asks the server to lock them all. performOperation may run only when that lock
 * request succeeded; it calls the matching RevisionService method, updates local revision state
 * and hands event-firing work to the given consumer. Reverts compute differences with the store's
 * merger and write them back through the workspace's bulk operations.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.merge.Difference;
import se.pelrabex.extensions.merge.MTMerger;
import se.pelrabex.extensions.merge.MergeDifferences;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRevisionInfo;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.server.RevisionService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.tools.concurrent.WorkChain;

public class MTRevisionOperationImpl extends AbstractMTImpl implements MTRevisionOperation {
	private static final Logger LOG = Logger.getLogger(MTRevisionOperationImpl.class.getName());

	/**
	 * Internal operation kind combining the public operation type with whether the target is a
	 * model or a symbol; it picks the branch in findObjects and performOperation.
	 */
	private enum ActualOpType {
		LOCK_MODEL_REVISION,
		CREATE_MODEL_REVISION,
		CHANGE_MODEL_REVISION,
		REVERT_MODEL_REVISION,
		LOCK_SYMBOL_REVISION,
		CREATE_SYMBOL_REVISION,
		CHANGE_SYMBOL_REVISION,
		REVERT_SYMBOL_REVISION
	};

	/**
	 * The model or symbol the operation was created for; it is cast back to the concrete type in
	 * each branch.
	 */
	private MTDataObject dataObject;
	private MTRevisionOperation.OperationType opType;
	private ActualOpType operationType;
	/**
	 * Result of the lock request made in findObjects; performOperation refuses to run while this
	 * is false.
	 */
	private boolean locksOk = false;

	/**
	 * Models and symbols the operation locks and reports through the getters;
	 * fireNewRevisionsCreated replaces their contents with the newly created revisions.
	 */
	private Collection<MTModel> models = new HashSet<>();
	private Collection<MTSymbol> symbols = new HashSet<>();

	//-- used by revert operations
	private MTCompleteModel revertToModel;
	private MTCompleteModel currentModel;

	private MTCompleteSymbol revertToSymbol;
	private MTCompleteSymbol currentSymbol;

	/**
	 * Filled by findObjects for model reverts: maps a current symbol revision to the old revision
	 * whose content it must take back.
	 */
	private Map<MTCompleteSymbol, MTCompleteSymbol> revertedSymbols = new HashMap<>();
	/**
	 * Symbols present in the old model revision but absent from the current workspace; they are
	 * linked into the workspace before the model is reverted.
	 */
	private Set<MTCompleteSymbol> addedSymbols = new HashSet<>();

	public MTRevisionOperationImpl(MTStoreImpl store, MTModelImpl model, OperationType opType, MTRevisionInfo revertTo) {
		super(store);
		this.dataObject = model;
		this.opType = opType;

		// For REVERT_TO_REVISION a revertTo must be given, because findObjects reads currentModel
		// and revertToModel for that type.
		if (revertTo != null) {
			currentModel = model.load();
			revertToModel = store.getModelStore().findModel(revertTo.getID()).load();
		}

		// Any type other than lock, create or revert is treated as a change, which only adds a log
		// entry.
		if (opType == OperationType.LOCK_REVISION)
			operationType = ActualOpType.LOCK_MODEL_REVISION;
		else if (opType == OperationType.CREATE_REVISION)
			operationType = ActualOpType.CREATE_MODEL_REVISION;
		else if (opType == OperationType.REVERT_TO_REVISION)
			operationType = ActualOpType.REVERT_MODEL_REVISION;
		else
			operationType = ActualOpType.CHANGE_MODEL_REVISION;

		// Runs last, after operationType and the revert fields are set, because it branches on
		// them and locks the objects it finds.
		findObjects();
	}

	public MTRevisionOperationImpl(MTStoreImpl store, MTModelImpl model, OperationType opType) {
		this(store, model, opType, null);
	}

	public MTRevisionOperationImpl(MTStoreImpl store, MTSymbolImpl symbol, OperationType opType, MTRevisionInfo revertTo) {
		super(store);
		this.dataObject = symbol;
		this.opType = opType;

		// For REVERT_TO_REVISION a revertTo must be given, since findObjects and performOperation
		// read currentSymbol.
		if (revertTo != null) {
			currentSymbol = symbol.load();
			revertToSymbol = store.getSymbolStore().findSymbol(revertTo.getID()).load();
		}

		if (opType == OperationType.LOCK_REVISION)
			operationType = ActualOpType.LOCK_SYMBOL_REVISION;
		else if (opType == OperationType.CREATE_REVISION)
			operationType = ActualOpType.CREATE_SYMBOL_REVISION;
		else if (opType == OperationType.REVERT_TO_REVISION)
			operationType = ActualOpType.REVERT_SYMBOL_REVISION;
		else
			operationType = ActualOpType.CHANGE_SYMBOL_REVISION;

		findObjects();
	}

	public MTRevisionOperationImpl(MTStoreImpl store, MTSymbolImpl symbol, OperationType opType) {
		this(store, symbol, opType, null);
	}

	public MTRevisionOperation.OperationType getOperationType() {
		return opType;
	}

	@Override
	public Collection<MTModel> getModels() {
		return Collections.unmodifiableCollection(models);
	}

	@Override
	public Collection<MTSymbol> getSymbols() {
		return Collections.unmodifiableCollection(symbols);
	}

	/**
	 * True when findObjects found nothing to lock or the server granted every requested lock.
	 */
	public boolean hasLocks() {
		return locksOk;
	}

	/**
	 * Runs the operation and fires its events at once on the calling thread.
	 */
	public void performOperation(String message) throws MTRemoteChangeException {
		performOperation(message, Runnable::run);
	}

	/**
	 * Events are not fired directly but passed as Runnables to eventConsumer, so the caller
	 * decides where and when they run; the server work itself happens on the calling thread.
	 */
	public void performOperation(String message, Consumer<Runnable> eventConsumer) throws MTRemoteChangeException {
		String logMessage = validate(message);

		if (!hasLocks())
			throw new IllegalStateException("Locks were not successfully obtained for the models/symbols.");

		try {
			// Pending local saves are waited for before any server call is made.
			getStore().waitUntilCurrentQueueIsSaved();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		try {
			if (operationType == ActualOpType.LOCK_MODEL_REVISION){
				// Each open symbol's ID and last-modified date travel with the model lock request,
				// together with the model's own date.
				Map<Long, Date> symbolIDs = new HashMap<>();
				for (MTSymbol symbol : symbols) {
					symbolIDs.put(symbol.getID(), symbol.getLastModified());
				}

				MTModelImpl model = (MTModelImpl) dataObject;

				ValueMap vm = service(RevisionService.class).lockModel(dataObject.getID(), model.getLastModified(), symbolIDs, logMessage);

				model.addToRevisionLog(new MTRevisionLogEntryImpl(getStore(), vm));
				model.setRevisionLocked(true);
				// Symbols the server reports as locked with the model are added to the symbols
				// set, so the events below also cover them.
				List<ValueMap> symbolMap = vm.getList("lockedSymbols");
				if (symbolMap != null) {
					for (ValueMap sym : symbolMap) {
						symbols.add(getStore().getSymbolStore().createSymbol(sym));
					}
				}

				eventConsumer.accept(() -> {
					((MTModelStoreImpl)getStore().getModelStore()).fireRevisionLocked(model, this);

					for (MTSymbol symbol : symbols) {
						((MTSymbolStoreImpl)getStore().getSymbolStore()).fireRevisionLocked(symbol, this);
					}
				});
			} else if (operationType == ActualOpType.LOCK_SYMBOL_REVISION) {
				MTSymbolImpl symbol = (MTSymbolImpl) dataObject;
				ValueMap vm = service(RevisionService.class).lockSymbol(dataObject.getID(), symbol.getLastModified(), logMessage);

				symbol.addToRevisionLog(new MTRevisionLogEntryImpl(getStore(), vm));
				symbol.setRevisionLocked(true);

				eventConsumer.accept(() -> {
					((MTSymbolStoreImpl)getStore().getSymbolStore()).fireRevisionLocked((MTSymbol) dataObject, this);
				});
			} else if (operationType == ActualOpType.CREATE_MODEL_REVISION) {
				// The server answers with the IDs of the new revisions keyed by entity name;
				// fireNewRevisionsCreated loads them and updates models and symbols.
				Map<String, Collection<Long>> map = service(RevisionService.class).newModel(getStore().getCurrentWorkspace().getID(), dataObject.getID(), dataObject.getLastModified(), logMessage);
				eventConsumer.accept(() -> fireNewRevisionsCreated(map));
			} else if (operationType == ActualOpType.CREATE_SYMBOL_REVISION) {
				Map<String, Collection<Long>> map = service(RevisionService.class).newSymbol(getStore().getCurrentWorkspace().getID(), dataObject.getID(), dataObject.getLastModified(), logMessage);
				eventConsumer.accept(() -> fireNewRevisionsCreated(map));
			} else if (operationType == ActualOpType.CHANGE_MODEL_REVISION) {
				MTModelImpl model = (MTModelImpl) dataObject;
				// Model change log entries also carry an SVG rendering of the fully loaded model.
				ValueMap vm = service(RevisionService.class).addLogEntryToModel(model.getID(), logMessage, getSvgForModel(model.load()));
				model.addToRevisionLog(new MTRevisionLogEntryImpl(getStore(), vm));

				eventConsumer.accept(() -> {
					((MTModelStoreImpl)getStore().getModelStore()).fireRevisionChanged(model);
				});
			} else if (operationType == ActualOpType.CHANGE_SYMBOL_REVISION) {
				MTSymbolImpl symbol = (MTSymbolImpl) dataObject;
				ValueMap vm = service(RevisionService.class).addLogEntryToSymbol(symbol.getID(), logMessage);
				symbol.addToRevisionLog(new MTRevisionLogEntryImpl(getStore(), vm));

				eventConsumer.accept(() -> {
					((MTSymbolStoreImpl)getStore().getSymbolStore()).fireRevisionChanged(symbol);
				});
			} else if (operationType == ActualOpType.REVERT_SYMBOL_REVISION) {
				// A locked symbol revision cannot be edited in place, so when the revert would
				// change it a new revision is created first and becomes the one reverted; this
				// uses the same test as findObjects, so the locks match.
				if (currentSymbol.isRevisionLocked() && hasDifferences(currentSymbol, revertToSymbol)) {
					Map<String, Collection<Long>> map = service(RevisionService.class).newSymbol(getStore().getCurrentWorkspace().getID(), dataObject.getID(), dataObject.getLastModified(), logMessage);
					// The first ID under SymbolEntity is taken as the new current symbol revision.
					long currentRevisionID = map.get("SymbolEntity").iterator().next();
					currentSymbol = getStore().getSymbolStore().findSymbol(currentRevisionID).load();
					eventConsumer.accept(() -> fireNewRevisionsCreated(map));
				}
				revertToOldRevision(currentSymbol, revertToSymbol);
			} else if (operationType == ActualOpType.REVERT_MODEL_REVISION) {
				boolean fireModelChange = false;
				// Collects every revision created during the model revert, from the model and from
				// each symbol, so one event batch can report them all.
				Map<String, Collection<Long>> createdRevisions = new HashMap<>();
				createdRevisions.put("ChartModelEntity", new HashSet<>());
				createdRevisions.put("SymbolEntity", new HashSet<>());

				if (currentModel.isRevisionLocked()) {
					//-- createdRevisions put here as well if locked
					Map<String, Collection<Long>> map = service(RevisionService.class).newModel(getStore().getCurrentWorkspace().getID(), dataObject.getID(), dataObject.getLastModified(), logMessage);
					// Each key in the server's answer must be one of the two seeded above,
					// otherwise get returns null.
					map.entrySet().stream().forEach(e -> createdRevisions.get(e.getKey()).addAll(e.getValue()));
					long currentRevisionID = map.get("ChartModelEntity").iterator().next();
					currentModel = getStore().getModelStore().findModel(currentRevisionID).load();
				} else {
					// An unlocked model is reverted in place, so a revision-changed event is fired
					// for it at the end instead of a creation event.
					fireModelChange = true;
				}

				// Symbols the old revision uses but the workspace lacks are linked to the current
				// workspace by inserting a row into snapshot_symbol, before the model's
				// differences are applied.
				for (MTCompleteSymbol symbol : addedSymbols) {
					// insert symbol into current workspace
					long snapshot = getStore().getCurrentWorkspace().getID();
					getStore().runUnsafeSQL("insert into snapshot_symbol values(" + snapshot +", " + symbol.getID() + ", " + sqlStringLiteral(String.valueOf(symbol.getUUID())) + ")");
				}

				// The model is reverted before its symbols; the old revision's vertices were
				// already pointed at current symbol revisions by findObjects.
				revertToOldRevision(currentModel, revertToModel);

				for (Map.Entry<MTCompleteSymbol, MTCompleteSymbol> entry : revertedSymbols.entrySet()) {
					MTCompleteSymbol cur = entry.getKey();
					MTCompleteSymbol old = entry.getValue();
					//-- if stillCurrent we can directly revert cur, if not we must find the symbol
					//-- which cur was reverted to in this model
					boolean stillCurrent = isStillCurrent(currentModel, cur);

					// Reverts one symbol revision to old, first creating a new revision when the
					// given one is locked and recording the created IDs.
					WorkChain.ThrowFunction<MTCompleteSymbol, Void> revertSymbol = (current) -> {
						if (current.isRevisionLocked()) {
							Map<String, Collection<Long>> map = service(RevisionService.class).newSymbol(getStore().getCurrentWorkspace().getID(), current.getID(), current.getLastModified(), logMessage);
							map.entrySet().stream().forEach(e -> createdRevisions.get(e.getKey()).addAll(e.getValue()));
							long id = map.get("SymbolEntity").iterator().next();
							current = getStore().getSymbolStore().findSymbol(id).load();
						}
						revertToOldRevision(current, old);
						return null;
					};

					if (stillCurrent) {
						//-- cur is directly reverted
						revertSymbol.apply(cur);
					} else {
						//-- find current in model
						Optional<MTCompleteSymbol> newCurr = currentModel.getSymbols().stream()
							.filter(symbol -> symbol.getUUID().equals(cur.getUUID()))
							.findAny();

						if (newCurr.isPresent()) {
							MTCompleteSymbol symbol = newCurr.get();
							revertSymbol.apply(symbol);
						}
					}
				}

				// Copied into an effectively final local so the event lambda can read it.
				boolean finalFireModelChange = fireModelChange;
				eventConsumer.accept(() -> {
					if (!createdRevisions.isEmpty()) {
						fireNewRevisionsCreated(createdRevisions);
					}
					if (finalFireModelChange) {
						((MTModelStoreImpl)getStore().getModelStore()).fireRevisionChanged(currentModel);
					}
				});
			}
		} catch (AccessDeniedException ex) {
			throw new MTAccessException(ex);
		} catch (ServiceConnectException ex) {
			throw new MTConnectException(ex);
		} catch (LockException ex) {
			// A lock conflict is reported with code 1, an out-of-date object below with code 0,
			// both carrying the other user's ID, name and the object's name in the current
			// language.
			throw new MTRemoteChangeException(1,
					ex.getUserID(), ex.getUserFullName(), ex.getObjectName(langID()), ex.getId(), ex.isModel());
		} catch (OutOfDateException ex) {
			throw new MTRemoteChangeException(0,
					ex.getUserID(), ex.getUserFullName(), ex.getObjectName(langID()), ex.getId(), ex.isModel());
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Quotes a value as an SQL string by doubling single quotes, for example it's becomes 'it''s'.
	 */
	private static String sqlStringLiteral(String value) {
		return "'" + value.replace("'", "''") + "'";
	}

	/**
	 * Compares by revision ID, not UUID, so a newer revision of the same symbol does not count.
	 */
	private boolean isStillCurrent(MTCompleteModel currentModel, MTCompleteSymbol current) {
		return currentModel.getSymbols().stream().anyMatch(inModel -> inModel.getID() == current.getID());
	}

	/**
	 * Both sets are cleared and refilled only with revisions that can be found, so after this call
	 * the getters return the new revisions rather than the originals.
	 */
	private void fireNewRevisionsCreated(Map<String, Collection<Long>> map) {
		Collection<Long> idList = map.get("ChartModelEntity");
		Collection<MTModel> newModels = new HashSet<>();

		symbols.clear();
		models.clear();

		if (idList != null) {
			for (long id : idList) {
				MTModel newModel = getStore().getModelStore().findModel(id);
				if (newModel != null) {
					models.add(newModel);
					newModels.add(newModel);
					((MTModelStoreImpl) getStore().getModelStore()).fireRevisionCreated(newModel, this);
				} else {
					// A missing ID is logged and skipped instead of failing the whole event batch.
					LOG.log(Level.WARNING, "Trying to fire NewRevisionsCreated on model with id " + id + " which could not be found");
				}
			}
		}

		idList = map.get("SymbolEntity");
		if (idList != null) {
			for (long id : idList) {
				MTSymbol newSymbol = getStore().getSymbolStore().findSymbol(id);
				if (newSymbol != null) {
					symbols.add(newSymbol);
					((MTSymbolStoreImpl) getStore().getSymbolStore()).fireRevisionCreated(newSymbol, newModels, this);
				} else {
					LOG.log(Level.WARNING, "Trying to fire NewRevisionsCreated on symbol with id " + id + " which could not be found");
				}
			}
		}
	}

	/**
	 * Works out which models and symbols the operation needs locked, then requests all those locks
	 * in one server call.
	 */
	private void findObjects() {
		try {
			if (operationType == ActualOpType.LOCK_MODEL_REVISION) {
				MTModel model = (MTModel) dataObject;
				models.add(model);

				// Locking a model also locks each symbol the server reports as open in it.
				List<ValueMap> vmList = service(RevisionService.class).getOpenSymbolsInModel(model.getID());
				for (ValueMap vm : vmList) {
					symbols.add(getStore().getSymbolStore().createSymbol(vm));
				}
			} else if (operationType == ActualOpType.LOCK_SYMBOL_REVISION) {
				MTSymbol symbol = (MTSymbol) dataObject;
				symbols.add(symbol);
			} else if (operationType == ActualOpType.CREATE_MODEL_REVISION) {
				MTModel model = (MTModel) dataObject;
				models.add(model);
			} else if (operationType == ActualOpType.CREATE_SYMBOL_REVISION) {
				MTSymbol symbol = (MTSymbol) dataObject;
				symbols.add(symbol);

				// A new symbol revision also involves every locked model in the current workspace
				// that uses the symbol, so those models are locked as well.
				List<ValueMap> vmList = service(RevisionService.class).getLockedModelsUsingSymbol(getStore().getCurrentWorkspace().getID(), symbol.getID());
				for (ValueMap vm : vmList) {
					models.add(((MTModelStoreImpl) getStore().getModelStore()).createModel(vm));
				}
			} else if (operationType == ActualOpType.CHANGE_MODEL_REVISION) {
				models.add((MTModel) dataObject);
			} else if (operationType == ActualOpType.CHANGE_SYMBOL_REVISION) {
				symbols.add((MTSymbol) dataObject);
			} else if (operationType == ActualOpType.REVERT_SYMBOL_REVISION) {
				// Nothing is locked when the symbol is unlocked or already matches the target,
				// since no new revision is then needed.
				if (currentSymbol.isRevisionLocked() && hasDifferences(currentSymbol, revertToSymbol)) {
					symbols.add(currentSymbol);

					List<ValueMap> vmList = service(RevisionService.class).getLockedModelsUsingSymbol(getStore().getCurrentWorkspace().getID(), currentSymbol.getID());
					for (ValueMap vm : vmList) {
						models.add(((MTModelStoreImpl) getStore().getModelStore()).createModel(vm));
					}
				}
			} else if (operationType == ActualOpType.REVERT_MODEL_REVISION) {
				// Pairs each symbol of the current model with the symbol of the same UUID in the
				// old revision.
				for (MTCompleteSymbol symbol : currentModel.getSymbols()) {
					MTCompleteSymbol previous = null;
					for (MTCompleteSymbol other : revertToModel.getSymbols()) {
						if (other.getUUID().equals(symbol.getUUID())) {
							previous = other;
							break;
						}
					}

					if (previous != null) {
						// Same ID means both revisions use the same symbol revision, so nothing
						// needs reverting.
						if (previous.getID() == symbol.getID()) {
							continue;
						} else {
							if (hasDifferences(symbol, previous)) {
								revertedSymbols.put(symbol, previous);
							}

							// Vertices of the old revision are re-pointed to the current symbol
							// revision, so reverting the model keeps current symbols while their
							// content is reverted separately through revertedSymbols.
							for (MTCompleteVertex v : revertToModel.getVertices()) {
								if (v.getSymbol().getUUID().equals(symbol.getUUID())) {
									v.setSymbol(symbol);
								}
							}
						}
					}
				}

				List<MTCompleteSymbol> oldSymbols = new ArrayList<>(revertToModel.getSymbols());
				// Handles symbols the old revision has but the current model does not.
				for (MTCompleteSymbol symbol : oldSymbols) {
					boolean found = false;
					for (MTCompleteSymbol other : currentModel.getSymbols()) {
						if (other.getUUID().equals(symbol.getUUID())) {
							found = true;
							break;
						}
					}
					if (!found) {
						// Three cases: not in the workspace, so the old revision is used and
						// marked for insertion; in the workspace as another revision, which is
						// loaded and reverted if it differs; or the same revision, which is used
						// unchanged.
						MTSymbol inSnapshot = getStore().getCurrentWorkspace().findSymbol(symbol.getUUID());
						MTCompleteSymbol cur;
						if (inSnapshot == null) {
							cur = symbol;
							addedSymbols.add(symbol);
						} else {
							if (inSnapshot.getID() != symbol.getID()) {
								cur = inSnapshot.load();
								if (hasDifferences(cur, symbol)) {
									revertedSymbols.put(cur, symbol);
								}
							} else {
								cur = symbol;
							}
						}
						for (MTCompleteVertex v : revertToModel.getVertices()) {
							if (v.getSymbol().getUUID().equals(symbol.getUUID())) {
								v.setSymbol(cur);
							}
						}
					}
				}

				// Only locked symbol revisions need a new revision, so only they and the locked
				// models using them join the lock request.
				for (MTCompleteSymbol symbol : revertedSymbols.keySet()) {
					if (symbol.isRevisionLocked()) {
						symbols.add(symbol);

						List<ValueMap> vmList = service(RevisionService.class).getLockedModelsUsingSymbol(getStore().getCurrentWorkspace().getID(), symbol.getID());
						for (ValueMap vm : vmList) {
							models.add(((MTModelStoreImpl) getStore().getModelStore()).createModel(vm));
						}
					}
				}
			}

			// Each ID is sent with its last-modified date, keyed by ID so duplicates collapse.
			Map<Long, Date> modelIDs = new HashMap<Long, Date>();
			for (MTModel model : models) {
				modelIDs.put(model.getID(), model.getLastModified());
			}

			Map<Long, Date> symbolIDs = new HashMap<Long, Date>();
			for (MTSymbol symbol : symbols) {
				symbolIDs.put(symbol.getID(), symbol.getLastModified());
			}

			// With nothing to lock no server call is made and locks count as obtained.
			locksOk = (modelIDs.isEmpty() && symbolIDs.isEmpty()) || service(RevisionService.class).obtainLocks(modelIDs, symbolIDs);
		} catch (AccessDeniedException ex) {
			throw new MTAccessException(ex);
		} catch (ServiceConnectException ex) {
			throw new MTConnectException(ex);
		}
	}

	private boolean hasDifferences(MTCompleteSymbol currentRevision, MTCompleteSymbol oldRevision) {
		MTMerger merger = getStore().getMerger();
		// Without a merger every pair counts as different, so reverts and new revisions are never
		// skipped.
		if (merger != null) {
			MergeDifferences<MTCompleteSymbol> result = merger.getDifferences(MTCompleteSymbol.class, currentRevision, oldRevision, getStore().getCurrentLanguages());
			return result.getDifferences().size() > 0;
		} else {
			return true;
		}
	}

	private void revertToOldRevision(MTCompleteSymbol currentRevision, MTCompleteSymbol oldRevision) throws MTRemoteChangeException {
		MTMerger merger = getStore().getMerger();
		if (merger != null) {
			MergeDifferences<MTCompleteSymbol> result = merger.getDifferences(MTCompleteSymbol.class, currentRevision, oldRevision, getStore().getCurrentLanguages());
			List<Difference<MTCompleteSymbol>> diffs = result.getDifferences();
			if (!diffs.isEmpty()) {
				for (Difference<MTCompleteSymbol> diff : diffs) {
					// Marking every difference as not keeping the existing value makes the update
					// take the old revision's content throughout.
					diff.setKeepExisting(false);
				}
			}
			MTBulkOperations ops = getStore().getCurrentWorkspace().getBulkOperations();
			// The differences are queued on the workspace's bulk operations and written by
			// execute; without a merger nothing is changed.
			result.updateExistingEntity(ops, (e) -> {});
			ops.execute();
		}
	}

	/**
	 * Same as the symbol variant, applied to a whole model revision.
	 */
	private void revertToOldRevision(MTCompleteModel currentRevision, MTCompleteModel oldRevision) throws MTRemoteChangeException {
		MTMerger merger = getStore().getMerger();
		if (merger != null) {
			MergeDifferences<MTCompleteModel> result = merger.getDifferences(MTCompleteModel.class, currentRevision, oldRevision, getStore().getCurrentLanguages());
			List<Difference<MTCompleteModel>> diffs = result.getDifferences();
			if (!diffs.isEmpty()) {
				for (Difference<MTCompleteModel> diff : diffs) {
					diff.setKeepExisting(false);
				}
			}
			MTBulkOperations ops = getStore().getCurrentWorkspace().getBulkOperations();
			result.updateExistingEntity(ops, (e) -> {});
			ops.execute();
		}
	}
}
