/*
 * Queues save and remove operations for one workspace and sends them to the bulk service in a
 * single call. Afterwards it hands the service's result to each object that was saved. A save asks
 * the object for its value map, records the object for a callback and appends an operation in call
 * order, while a removal appends a map or an ID directly. Saved models and removed vertices and
 * edges are tracked so that later calls in the same batch can mark or skip related operations,
 * which makes call order matter. execute drains the queue, and the result it gets answers isLocked
 * and isOutOfDate afterwards.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTEdge;
import se.pelrabex.extensions.store.MTExtensionDocument;
import se.pelrabex.extensions.store.MTHistory;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTLayer;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.MTVertex;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.mt.server.BulkOperation;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.BulkService;
import se.pelrabex.mt.server.ValueMap;

public class MTBulkOperationsImpl extends AbstractMTImpl
		implements MTBulkOperations {

	private MTWorkspaceHeader workspace;
	/**
	 * Operations in the order they were queued, and execute sends them in this order.
	 */
	private List<BulkOperation> operations = new ArrayList<>();
	/**
	 * A set, so an object saved twice gets a single postBulkSave call. The order of the callbacks
	 * is not defined.
	 */
	private Collection<BulkSaveable> saveables = new HashSet<>();
	
	/**
	 * Filled by saveModel. The UUIDs are matched against the modelUUID in vertex and edge value
	 * maps, and the IDs against getModelID in removals.
	 */
	private Set<String> savedModelUUIDs = new HashSet<>();
	private Set<Long> savedModelIDs = new HashSet<>();
	/**
	 * IDs removed in this batch, so a later save of the same vertex or edge is dropped. A save
	 * queued before the removal stays queued.
	 */
	private Set<Long> removedVertices = new HashSet<>();
	private Set<Long> removedEdges = new HashSet<>();
	
	/**
	 * Result of the last execute that had operations. clear resets it, so it is null while the
	 * next batch runs and stays null after an empty queue is executed.
	 */
	private BulkOperationResult result;
	
	/**
	 * Constructs an instance.
	 * 
	 * @param store store
	 * @param workspace the workspace that the bulk operation should be 
	 * executed on 
	 */
	public MTBulkOperationsImpl(MTStoreImpl store, 
			MTWorkspaceHeader workspace) {
		super(store);
		this.workspace = workspace;
	}
	
	@Override
	public int size() {
		return this.operations.size();
	}

	@Override
	public synchronized void clear() {
		this.operations.clear();
		this.saveables.clear();
		
		this.savedModelUUIDs.clear();
		this.savedModelIDs.clear();
		this.removedEdges.clear();
		this.removedVertices.clear();
		
		this.result = null;
	}

	@Override
	public void execute() {
		List<BulkOperation> ops;
		List<BulkSaveable> callbacks;
		// Copying and resetting under the lock lets other threads start a new batch while the
		// service call runs outside the lock. Operations added meanwhile belong to the next
		// execute.
		synchronized (this) {
			// copy structures
			ops = new ArrayList<>(this.operations);
			callbacks = new ArrayList<>(this.saveables);
			// reset pending state
			this.clear();
		}
		// An empty queue makes no service call and, because clear already ran, leaves result null.
		if (!ops.isEmpty()) {
			this.result = service(BulkService.class).executeBulkOperations(ops);

			// apply callbacks
			for (BulkSaveable callback : callbacks) {
				// Each saved object receives the whole batch result.
				callback.postBulkSave(this.result);
			}
		}
	}

	@Override
	public boolean isLocked(String uuid) {
		return this.result != null && this.result.isLocked(uuid);
	}

	@Override
	public boolean isOutOfDate(String uuid) {
		return this.result != null && this.result.isOutOfDate(uuid);
	}

	@Override
	public synchronized void saveSubscriber(MTSubscriber subscriber) {
		// Every object passed to a save method must implement BulkSaveable, or the cast throws
		// ClassCastException.
		this.addSaveable((BulkSaveable)subscriber, 
				BulkOperation.OpType.SAVE_SUBSCRIBER);		
	}
	
	@Override
	public synchronized void saveHistory(MTHistory history) {
		this.addSaveable((BulkSaveable)history, 
				BulkOperation.OpType.SAVE_HISTORY);
	}
	
	@Override
	public synchronized void saveDocumentType(MTDocumentType type) {
		this.addSaveable((BulkSaveable)type, 
				BulkOperation.OpType.SAVE_DOCUMENT_TYPE);
	}

	@Override
	public synchronized void saveDocument(MTDocument document) {
		this.addSaveable((BulkSaveable)document, 
				BulkOperation.OpType.SAVE_DOCUMENT);
	}
	
	@Override
	public synchronized void saveColorScheme(MTColorScheme colorScheme) {
		this.addSaveable((BulkSaveable)colorScheme, 
				BulkOperation.OpType.SAVE_COLOR_SCHEME);
	}

	@Override
	public synchronized void saveAttributeType(MTAttributeType attributeType) {
		this.addSaveable((BulkSaveable)attributeType, 
				BulkOperation.OpType.SAVE_DESCRIPTION_TYPE);
	}

	@Override
	public synchronized void saveImage(MTImage image) {
		this.addSaveable((BulkSaveable)image, 
				BulkOperation.OpType.SAVE_IMAGE);
	}

	@Override
	public synchronized void saveList(MTList list) {
		this.addSaveable((BulkSaveable)list, 
				BulkOperation.OpType.SAVE_LIST);
	}

	@Override
	public synchronized void saveVariable(MTVariable variable) {
		this.addSaveable((BulkSaveable)variable, 
				BulkOperation.OpType.SAVE_VARIABLE);
	}

	@Override
	public synchronized void saveSymbol(MTSymbol symbol) {
		this.addSaveable((BulkSaveable)symbol, 
				BulkOperation.OpType.SAVE_SYMBOL);
	}

	@Override
	public synchronized void saveExtensionDocument(
			MTExtensionDocument document) {
		this.addSaveable((BulkSaveable)document, 
				BulkOperation.OpType.SAVE_EXTENSION_DOCUMENT);		
	}
	
	@Override
	public synchronized void saveModel(MTModel model) {
		this.addSaveable((BulkSaveable)model, 
				BulkOperation.OpType.SAVE_MODEL);

		// For a complete model, its non-background layers with ID 0 are queued as layer saves
		// right after the model.
		if (model instanceof MTCompleteModel) {
			MTCompleteModel completeModel = (MTCompleteModel)model;
			for (MTCompleteLayer layer : completeModel.getLayers()) {
				if (!layer.isBackgroundLayer() && layer.getID() == 0) {
					this.addSaveable((BulkSaveable)layer, 
							BulkOperation.OpType.SAVE_LAYER);
				}
			}
		}

		// Recording the model lets vertices and edges saved or removed later in this batch skip
		// updating last-modified. Ones queued earlier are not marked.
		this.savedModelUUIDs.add(model.getUUID());
		this.savedModelIDs.add(model.getID());
	}

	@Override
	public synchronized void saveVertex(MTVertex vertex) {
		if (!this.removedVertices.contains(vertex.getID())) {
			ValueMap vm = this.addSaveable((BulkSaveable)vertex, 
					BulkOperation.OpType.SAVE_VERTEX);
			// Matches the batch's saved models against the modelUUID in the vertex's own value map
			// before adding the flag.
			String modelUUID = vm.getString("modelUUID");
			if (this.savedModelUUIDs.contains(modelUUID)) {
				vm.putBoolean("doNotUpdateLastModified", true);
			}
		}
	}

	@Override
	public synchronized void saveEdge(MTEdge edge) {
		if (!this.removedEdges.contains(edge.getID())) {
			ValueMap vm = this.addSaveable((BulkSaveable)edge, 
					BulkOperation.OpType.SAVE_EDGE);
			String modelUUID = vm.getString("modelUUID");
			if (this.savedModelUUIDs.contains(modelUUID)) {
				vm.putBoolean("doNotUpdateLastModified", true);
			}
		}
	}

	@Override
	public synchronized void saveLayer(MTLayer layer) {
		this.addSaveable((BulkSaveable)layer, 
				BulkOperation.OpType.SAVE_LAYER);		
	}

	@Override
	public synchronized void saveUser(MTUser user) {
		this.addSaveable((BulkSaveable)user, 
				BulkOperation.OpType.SAVE_USER);
	}
	
	@Override
	public synchronized void removeVertex(MTVertex vertex) {
		// The flag is a Boolean that is true when the vertex's model was saved earlier in this
		// batch, for example saveModel(m) followed by removeVertex(v) where v belongs to m.
		Map map = new HashMap();
		map.put("id", Long.valueOf(vertex.getID()));
		map.put("doNotUpdateLastModified", 
				this.savedModelIDs.contains(vertex.getModelID()));
		this.addOperation(BulkOperation.OpType.REMOVE_VERTEX, map);
		this.removedVertices.add(vertex.getID());
	}
	
	@Override
	public synchronized void removeEdge(MTEdge edge) {
		Map map = new HashMap();
		map.put("id", Long.valueOf(edge.getID()));
		map.put("doNotUpdateLastModified", 
				this.savedModelIDs.contains(edge.getModelID()));
		this.addOperation(BulkOperation.OpType.REMOVE_EDGE, map);			
		this.removedEdges.add(edge.getID());
	}
		
	@Override
	public synchronized void removeExtensionDocument(
			MTExtensionDocument document) {
		// Unlike the other removals, the operation data here is the bare document ID.
		this.addOperation(BulkOperation.OpType.REMOVE_EXTENSION_DOCUMENT,
				document.getID());		
	}
	
	/**
	 * Records the object for the postBulkSave callback and returns its value map so callers can
	 * add flags to it.
	 */
	private ValueMap addSaveable(BulkSaveable bs, BulkOperation.OpType type) {
		this.saveables.add(bs);
		ValueMap vm = bs.getBulkSaveValueMap();
		this.addOperation(type, vm);
		return vm;
	}
	
	private void addOperation(BulkOperation.OpType type, Object data) {
		// Every operation carries the repository ID and workspace ID of the header given at
		// construction.
		this.operations.add(
				new BulkOperation(type, data, workspace.getRepositoryID(), 
						workspace.getID()));
	}
	
}
