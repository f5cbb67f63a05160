/*
 * Declares the notification contract: publications, the notification models fetched per
 * publication, UUID or revision, receipts per notification model, and subscribers linked to
 * models. Lookups return ValueMap records, and each save takes one ValueMap; every save except
 * saveNotificationReceipt returns a long ID. processPublication is marked @AsyncCall and returns
 * void. All removals, saves and subscriber-model links are marked @TransactionRequired, while the
 * lookups are not.
 */
package se.pelrabex.mt.server;

import java.util.List;

public interface NotificationService
extends Service
{
	@AsyncCall
	public void processPublication(long userID, List<Long> receiptIDs);
	
	/**
	 * Finds a publication by base URL within a repository, whereas getPublicationByID needs only
	 * the publication ID.
	 */
	public ValueMap getPublication(String baseURL, long repositoryID);
	public ValueMap getPublicationByID(long publicationID);
	
	public List<ValueMap> getNotificationModels(long publicationID);
	public List<ValueMap> getNotificationModelsByUUID(String modelUUID);
	/**
	 * Narrows getNotificationModelsByUUID to one revision of the model.
	 */
	public List<ValueMap> getNotificationModelsByRevision(String modelUUID, int revision);
	public ValueMap getNotificationModel(long publicationID, String modelUUID);
	public ValueMap getNotificationModelByID(long notificationModelID);
	
	public List<ValueMap> getNotificationReceipts(long notificationModelID);
	/**
	 * The profile ID is a boxed Long and can be null, unlike the primitive notification model ID.
	 */
	public ValueMap getNotificationReceipt(long notificationModelID, Long profileID);
	
	@TransactionRequired
	public void removeSubscriber(Long subscriberID);
	
	@TransactionRequired
	public void removeNotificationReceipt(Long snapshotID, Long subscriberID);
	
	@TransactionRequired
	public void removeNotificationModel(Long notificationModelID);
	
	@TransactionRequired
	public void removePublication(Long publicationID);
	
	@TransactionRequired
	public void addSubscriberToModel(long subscriberID, long modelID);
	
	@TransactionRequired
	public void removeSubscriberFromModel(long subscriberID, long modelID);
	
	/**
	 * Subscribers can be read as all emails, as all IDs, by an ID list, by an email list, or for
	 * one model.
	 */
	public List<String> getSubscriberEmails();
	public List<Long> getSubscriberIds();
	public List<ValueMap> getSubscribersByIds(List<Long> ids);
	public List<ValueMap> getSubscribersByEmails(List<String> emails);
	public List<ValueMap> getSubscribersFromModel(long modelID);
	//returns subscribers with models from the list of modelIDs in form [{id, models, ...}]
	public List<ValueMap> getSubscribersFromModels(Long... modelIDs);
	/**
	 * Being varargs, the method above accepts zero IDs, an array, or separate values.
	 */
	@TransactionRequired
	public long saveSubscriber(ValueMap data);
	
	@TransactionRequired
	public void saveNotificationReceipt(ValueMap data);
	
	@TransactionRequired
	public long saveNotificationModel(ValueMap data);
	
	@TransactionRequired
	public long savePublication(ValueMap data);
	
	/**
	 * ID is the upper-case string "ID" here, whereas the other services in this package use "id".
	 * The keys fall into three groups: subscriber fields, then notification model and receipt
	 * fields, then group membership fields.
	 */
	public static final class Key
	{
		public static final String ID = "ID";
		public static final String BASE_URL = "baseUrl";
		public static final String USER = "user";
		public static final String EMAIL = "email";
		public static final String FIRST_NAME = "firstName";
		public static final String LAST_NAME = "lastName";
		
		public static final String MODEL_UUID = "modelUUID";
		public static final String NOTIFICATION_MODEL_ID = "notificationModelID";
		public static final String WORKFLOW_STATE = "workflowState";
		public static final String REVISION = "revision";
		public static final String PROFILE_ID = "profileId";
		public static final String PUBLICATION_ID = "publicationID";
		public static final String SNAPSHOT_ID = "snapshotID";
		public static final String SUBSCRIBER_ID = "subscriberID";
		public static final String PUBLISH_DATE = "publishDate";
		public static final String CONFIRMED = "confirmed";
		public static final String TOKEN = "token";
		public static final String BULK_TOKEN = "bulkToken";
		public static final String CONFIRMED_TIME = "confirmedTime";
		public static final String PROCESSED = "processed";
		public static final String NEW = "new";
		
		public static final String IS_GROUP = "isGroup";
		public static final String MEMBERS = "members";
		public static final String GROUPS = "groups";
		public static final String MODELS = "models";
		public static final String AVATAR_24 = "avatar24";
	}
	
}
