/*
 * Wraps a publish template value map of entity type PublishTemplateEntity, caching id, type,
 * title, default flag and template bytes in fields. The map may be FULL or not: only a FULL map
 * carries the byte data, and every setter and the data getter assert a FULL map, so a partial
 * instance must be replaced by the result of expand before it is changed or saved. save sends
 * toValueMap to the store service and takes the returned id; remove deletes by id and then sets
 * the id to 0. Equality and hash code depend only on the id.
 */
package se.pelrabex.mt.store;

import java.util.List;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTPublishTemplate;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.StoreService;
import se.pelrabex.mt.server.ValueMap;

/**
 * Service implementation of the MTPublishTemplate interface
 */
public class MTPublishTemplateImpl extends AbstractMTImpl implements MTPublishTemplate {

	/** Wrapped ValueMap object. */
	private ValueMap valueMap;
	
	/**
	 * Defaults for a new template; the id stays 0 until a save returns one.
	 */
	private long id = 0;
	private String type = "2conciliate_html_profile";
	private String title = "New publish template";
	private boolean defaultPublishTemplate = false;
	private byte [] publishTemplateData = new byte [0];	
	
	MTPublishTemplateImpl(MTStoreImpl store) {
		
		super(store);
		valueMap = new ValueMap(ValueMap.Type.FULL, "PublishTemplateEntity");
		// Writes the defaults into the new FULL map so it holds every key, including the empty
		// data array, from the start.
		toValueMap();
	}

	MTPublishTemplateImpl(MTStoreImpl store, ValueMap valueMap) {
		
		super(store);
		this.valueMap = valueMap;
		
		if (!("PublishTemplateEntity").equals(valueMap.getEntityTypeName()))
			throw new IllegalArgumentException(
					"Wrong entity type name: " + valueMap.getEntityTypeName() +
					": Expected \"PublishTemplateEntity\"");
		
		// The title is kept under the key name; these keys must stay in step with those written in
		// toValueMap.
		id = valueMap.getLong("id");
		type = valueMap.getString("type");
		title = valueMap.getString("name");
		defaultPublishTemplate = valueMap.getBoolean("defaultPublishTemplate");
		
		// A non-FULL map carries no data, so the field keeps its empty-array default.
		if (valueMap.isFull())
			publishTemplateData = valueMap.getByteArray("data");
	}
	
	ValueMap toValueMap() {
		valueMap.putLong("id", id);
		valueMap.putString("type", type);
		valueMap.putString("name", title);
		valueMap.putBoolean("defaultPublishTemplate", defaultPublishTemplate);
		if (valueMap.isFull())
			valueMap.putByteArray("data", publishTemplateData);
		
		return valueMap;		
	}
	
	@Override
	public boolean equals(Object obj) {
		
		if (this == obj)
			return true;
		
		if (obj instanceof MTPublishTemplateImpl) {
			
			MTPublishTemplateImpl other = (MTPublishTemplateImpl)obj;
			
			// Compares by id through equalsID, so two separate instances for the same template id
			// are equal; hashCode uses the same id to stay consistent with this.
			return (this == other) || equalsID(getID(), other.getID());
		}
		else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		
		return (new Long(getID())).hashCode();
	}
	
	@Override
	public long getID() { return id; }

	@Override
	public String getType() { return type; }

	@Override
	public String getTitle() { return title; }

	@Override
	public boolean isDefaultPublishTemplate() { return defaultPublishTemplate; }

	@Override
	public MTPublishTemplate expand() throws MTAccessException {
		
		// A FULL instance is returned as is; otherwise the template is fetched again by id and a
		// new FULL instance is built, leaving this one unchanged.
		if (valueMap.isFull()) {
			return this;
		}
		else {
			try { 
				List<ValueMap> result = service(StoreService.class).getPublishTemplates(
						idList(getID()));
				
				// Gives null when the service returns no template for this id.
				return result.isEmpty() ? null : new MTPublishTemplateImpl(getStore(), result.get(0));
			}
			catch(AccessDeniedException t) {
				throw new MTAccessException(
						"Error expanding publish template with id=" + getID(), t);
			}
			catch(ServiceConnectException ex) {
				throw new MTConnectException(ex);
			}			
		}
	}
	
	@Override
	public void remove() throws MTAccessException {
		
		try { 
			service(StoreService.class).removePublishTemplate(getID());
			// The id is cleared only after the service call succeeds; if it throws, the id keeps
			// its value.
			id = 0;
		}
		catch(AccessDeniedException t) {
			throw new MTAccessException("Error removing publish template:", t);
		}
		catch(ServiceConnectException ex) {
			throw new MTConnectException(ex);
		}		
	}

	@Override
	public void save() throws MTAccessException {
	
		valueMap.assertFull();
		try { 
			// toValueMap runs after the FULL check, so the map sent includes the byte data and any
			// setter changes.
			postSave(service(StoreService.class).savePublishTemplate(toValueMap()));
		}
		catch(AccessDeniedException t) {
			throw new MTAccessException("Error saving publish template:", t);
		}
		catch(ServiceConnectException ex) {
			throw new MTConnectException(ex);
		}
	}

	// Setters
	
	public void setTitle(String title) {
		valueMap.assertFull();
		this.title = validate(title);
	}
	
	public void setType(String type) {
		valueMap.assertFull();
		this.type = validate(type);
	}	
	
	public void setDefaultPublishTemplate(boolean defaultPublishTemplate) {		
		valueMap.assertFull();
		this.defaultPublishTemplate = defaultPublishTemplate;
	}
	
	public byte[] getPublishTemplateData() {		
		valueMap.assertFull();
		return publishTemplateData;
	}
	
	public void setPublishTemplateData(byte[] data) {		
		valueMap.assertFull();
		this.publishTemplateData = data;
	}
	
	// Private
	
	private void postSave(Long newID) {
		
		// A null result from the service leaves the current id unchanged.
		if (newID != null) {
			id = newID;
		}
	}

}
