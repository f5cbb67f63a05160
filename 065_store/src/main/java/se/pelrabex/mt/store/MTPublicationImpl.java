/*
 * Wraps a publication value map of entity type PublicationEntity, copying its fields into cached
 * members on construction and writing them back in toValueMap before each save. A new publication
 * starts with an empty FULL map and id 0; save sends the map to the notification service and
 * adopts the returned id only while the id is still 0. Notification processing, notification model
 * lookup and removal all go to the notification service keyed by this publication's id, so they
 * need the id of a saved publication.
 */
package se.pelrabex.mt.store;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTNotificationModel;
import se.pelrabex.extensions.store.MTPublication;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.NotificationService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;

public class MTPublicationImpl extends AbstractMTImpl implements MTPublication {

	/** Wrapped value map */
	private final ValueMap valueMap;
	
	/** Cached data */
	private Long id;
	private String profileId;
	private Long snapshotId;
	private Date publishDate;
	private String baseUrl;		

	
	/**
	 * Builds an unsaved publication: the id of 0 marks it as new, so the first save takes the id
	 * that the service returns.
	 */
	MTPublicationImpl(MTStoreImpl store, 
			String profileId, 
			Long snapshotId,
			Date publishDate,
			String baseUrl) {
		
		super(store);
		valueMap = new ValueMap(ValueMap.Type.FULL, "PublicationEntity");
		this.id = 0l;
		this.profileId = profileId;
		this.snapshotId = snapshotId;
		this.publishDate = publishDate;
		this.baseUrl = baseUrl;
	}

	public MTPublicationImpl(MTStoreImpl store, ValueMap valueMap) {
	
		super(store);
		this.valueMap = valueMap;
		
		// Rejects a map of any other entity type before any field is read from it.
		if (!("PublicationEntity").equals(valueMap.getEntityTypeName()))
			throw new IllegalArgumentException(
					"Wrong entity type name: " + valueMap.getEntityTypeName() +
					": Expected \"PublicationEntity\"");
		
		// Keys read here must match those written in toValueMap, including the differing
		// capitalization of ID and snapshotID.
		id = valueMap.getLong("ID");
		profileId = valueMap.getString("profileId");
		snapshotId = valueMap.getLong("snapshotID");
		publishDate = valueMap.getDate("publishDate");
		baseUrl = valueMap.getString("baseUrl");
	}	
	
	@Override
	public Long getId() {
		return id;
	}

	@Override
	public String getProfileId() {
		return profileId;
	}

	@Override
	public Long getSnapshotId() {
		return snapshotId;
	}

	@Override
	public Date getPublishDate() {
		return publishDate;
	}
	
	public void setPublishDate(Date date) { 
		this.publishDate = date;
	}

	@Override
	public String getBaseUrl() {
		return baseUrl;
	}
	
	public void setBaseUrl(String baseUrl) { 
		this.baseUrl = baseUrl; 
	}

	@Override
	public void processNotifications(List<Long> modelIds) {
		service(NotificationService.class).processPublication(getId(), modelIds);
	}	
	
	@Override
	public Collection<MTNotificationModel> findNotificationModels() {
		// Each returned value map is wrapped in a new MTNotificationModelImpl that shares this
		// store; an empty service result gives an empty list.
		return service(NotificationService.class)
				.getNotificationModels(getId())
				.stream()
				.<MTNotificationModel>map(vm -> new MTNotificationModelImpl(getStore(), vm))
				.collect(Collectors.toList());
	}

	@Override
	public void remove() throws MTAccessException {
		try {
			service(NotificationService.class).removePublication(getId());
		} catch (AccessDeniedException t) {
			throw new MTAccessException(
					String.format("Error removing notification model, id: %d", getId()), t);
		}
	}
	
	@Override
	public void save() throws MTAccessException {
		// Requires a FULL map before the service is called; toValueMap then copies the cached
		// fields, including any setter changes, into the map that is sent.
		valueMap.assertFull();
		try {
			long newId = service(NotificationService.class).savePublication(toValueMap());
			// Only a new publication adopts the returned id: with id 0 and a service result of 17
			// the id becomes 17, while a later save of id 17 keeps 17 whatever is returned.
			if (this.id == 0)
				this.id = newId;
		}
		catch(AccessDeniedException t) {
			throw new MTAccessException("Error saving notification model", t);
		}
		catch(ServiceConnectException ex) {
			throw new MTConnectException(ex);
		}		
	}

	/**
	 * Overwrites the wrapped map in place and returns that same instance rather than a new map.
	 */
	ValueMap toValueMap() {
		valueMap.putLong("ID", id);
		valueMap.putString("profileId", profileId);
		valueMap.putLong("snapshotID", snapshotId);
		valueMap.putDate("publishDate", publishDate);
		valueMap.putString("baseUrl", baseUrl);
		return valueMap;
	}

}
