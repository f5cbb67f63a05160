/*
 * Stores and reads the notification side of publishing: publications of a workspace, one record
 * per chart model published in a publication, subscribers of three kinds (e-mail, user, group) and
 * receipts linking a published-model record to a subscriber. Entities are read and written through
 * the inherited em and are handed out as ValueMaps built by the private map helpers.
 * processPublication is the main path. For each model that asks for notification, it updates or
 * creates the record of that model in the publication. When the model's revision and workflow
 * state pair is new, it resets a receipt per mailable member and queues one mail each, then sends
 * the whole batch once at the end. Deleting a record or a subscriber first deletes its receipts,
 * and creating or deleting a publication needs the PUBLISH privilege on the workspace's
 * repository.
 */
package se.pelrabex.mt.web.beans.store;

import jakarta.ejb.SessionContext;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.NotificationService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.web.beans.Privileges;
import se.pelrabex.mt.web.beans.entities.ChartModelEntity;
import se.pelrabex.mt.web.beans.entities.EmailSubscriberEntity;
import se.pelrabex.mt.web.beans.entities.GroupSubscriberEntity;
import se.pelrabex.mt.web.beans.entities.LanguageEntity;
import se.pelrabex.mt.web.beans.entities.NotificationModelEntity;
import se.pelrabex.mt.web.beans.entities.NotificationReceiptEntity;
import se.pelrabex.mt.web.beans.entities.PublicationEntity;
import se.pelrabex.mt.web.beans.entities.SnapshotEntity;
import se.pelrabex.mt.web.beans.entities.SubscriberEntity;
import se.pelrabex.mt.web.beans.entities.UserEntity;
import se.pelrabex.mt.web.beans.entities.UserSubscriberEntity;

/**
 * Database implementation of the notification service: publications of a workspace, the models
 * published in them, the subscribers of models and the receipts that tell subscribers about a
 * newly published model.
 */
public class DBNotificationService extends AbstractDBService implements NotificationService {

    /**
     * Optional mail sender set after construction; while it is null, processPublication still
     * stores receipts and tokens but sends nothing.
     */
    private MTNotificationLocal notificationBean;

    public DBNotificationService(SessionContext ctx) {
        super(ctx);
    }

    public void setNotificationBean(MTNotificationLocal notificationBean) {
        this.notificationBean = notificationBean;
    }

    /**
     * Records the given models of the publication's workspace as published now, gives every
     * subscriber of a model that changed since it was last published a receipt and mails the
     * subscribers their links.
     *
     * @param userID The publication
     * @param receiptIDs The models published
     */
    @Override
    public void processPublication(long userID, List<Long> receiptIDs) {
        // The userID argument is looked up as a publication id; an unknown id throws before
        // anything is written.
        PublicationEntity publication = em.find(PublicationEntity.class, userID);
        if (publication == null) {
            throw new IllegalArgumentException("No publication " + userID);
        }
        // Mails for all models of this call are gathered here so they go out in a single
        // sendNotifications call after the loop.
        MailNotifications mails = new MailNotifications();
        // One timestamp is shared by every record touched in this call, so all models published
        // together carry the same publish date.
        Date now = new Date();
        for (Long modelID : receiptIDs) {
            ChartModelEntity model = em.find(ChartModelEntity.class, modelID);
            // Unknown ids and models with notification turned off are skipped without leaving any
            // record.
            if (model == null || !model.isNotify()) {
                continue;
            }
            // Read before the record below is updated, so this publication's stored values still
            // count as earlier ones; the query is by uuid only, so records from other publications
            // count too.
            List<NotificationModelEntity> previous = em.createNamedQuery("NotificationService.notificationModelsByUuid",
                    NotificationModelEntity.class)
                    .setParameter("modelUUID", model.getUuid())
                    .getResultList();
            // changed is true only when no earlier record has both this revision and this workflow
            // state; String.valueOf makes two null states compare equal without an exception.
            // Example: earlier records (3, draft) and (4, approved); the model at (4, approved)
            // gives false and sends no mail, at (5, approved) gives true. With no earlier record,
            // noneMatch on the empty list gives true, so a first publication always notifies.
            boolean changed = previous.stream().noneMatch(n -> n.getRevision() == model.getRevision()
                    && String.valueOf(n.getWorkflowState()).equals(String.valueOf(model.getWorkflowState())));
            // One record per publication and model uuid, so republishing the same model updates
            // that record instead of adding another.
            NotificationModelEntity notification = findNotificationModel(publication.getId(), model.getUuid());
            if (notification == null) {
                notification = new NotificationModelEntity(publication, now, model.getUuid(), model.getRevision(),
                        model.getWorkflowState());
            }
            // For a new record these repeat the constructor values; for an existing one they move
            // it to the model's current revision, state and date.
            notification.setRevision(model.getRevision());
            notification.setWorkflowState(model.getWorkflowState());
            notification.setPublishDate(now);
            // persist on an entity that is already managed changes nothing, and a new record is
            // inserted; the flush writes it before receipts that refer to it are looked up or
            // created.
            em.persist(notification);
            em.flush();
            // An unchanged model still gets its record refreshed above, but no receipts are reset
            // and no mail is queued.
            if (!changed) {
                continue;
            }
            // Computed once per model and shared by every mail queued for that model.
            String title = titleFor(model);
            for (SubscriberEntity subscriber : model.getSubscribers()) {
                // A group subscriber is replaced by its members, one level deep; saveSubscriber
                // only admits non-group members, and any other subscriber stands for itself.
                for (SubscriberEntity member : subscriber instanceof GroupSubscriberEntity group
                        ? group.getMembers() : List.of(subscriber)) {
                    // Without an e-mail address a member cannot be mailed, so it gets no receipt.
                    if (member.getEmail() == null) {
                        continue;
                    }
                    // A throwaway receipt is built only to form the composite key of this record
                    // and member for the lookup.
                    NotificationReceiptEntity receipt = em.find(NotificationReceiptEntity.class,
                            new NotificationReceiptEntity(notification, member).getId());
                    if (receipt == null) {
                        receipt = new NotificationReceiptEntity(notification, member);
                        em.persist(receipt);
                    }
                    // A reused receipt is reset to unconfirmed and given a fresh token, so a token
                    // handed out at an earlier publication is replaced.
                    receipt.setConfirmed(false);
                    receipt.setToken(UUID.randomUUID().toString());
                    mails.addMailNotification(receipt, title);
                }
            }
        }
        // Without a mail sender the receipts above are kept but nothing is sent.
        if (notificationBean != null) {
            notificationBean.sendNotifications(mails);
        }
    }

    /**
     * The publication of a publish profile in a workspace, null if there is none.
     *
     * @param baseURL The publish profile
     * @param repositoryID The workspace
     */
    @Override
    public ValueMap getPublication(String baseURL, long repositoryID) {
        // baseURL is bound to the profileID parameter and repositoryID to snapshotID; when several
        // publications match, only the first is returned.
        List<PublicationEntity> publications = em.createNamedQuery("NotificationService.publicationByProfile",
                PublicationEntity.class)
                .setParameter("profileID", baseURL)
                .setParameter("snapshotID", repositoryID)
                .getResultList();
        return publications.isEmpty() ? null : publicationMap(publications.get(0));
    }

    /**
     * Returns null for an unknown id.
     */
    @Override
    public ValueMap getPublicationByID(long publicationID) {
        PublicationEntity publication = em.find(PublicationEntity.class, publicationID);
        return publication == null ? null : publicationMap(publication);
    }

    @Override
    public List<ValueMap> getNotificationModels(long publicationID) {
        // Each record is turned into a map by notificationModelMap; no match gives an empty list.
        return notificationModelMaps(em.createNamedQuery("NotificationService.notificationModelsInPublication",
                NotificationModelEntity.class)
                .setParameter("publicationID", publicationID)
                .getResultList());
    }

    @Override
    public List<ValueMap> getNotificationModelsByUUID(String modelUUID) {
        // Covers records of this model uuid in every publication, the same query
        // processPublication uses to detect changes.
        return notificationModelMaps(em.createNamedQuery("NotificationService.notificationModelsByUuid",
                NotificationModelEntity.class)
                .setParameter("modelUUID", modelUUID)
                .getResultList());
    }

    @Override
    public List<ValueMap> getNotificationModelsByRevision(String modelUUID, int revision) {
        return notificationModelMaps(em.createNamedQuery("NotificationService.notificationModelsByRevision",
                NotificationModelEntity.class)
                .setParameter("modelUUID", modelUUID)
                .setParameter("revision", revision)
                .getResultList());
    }

    @Override
    public ValueMap getNotificationModel(long publicationID, String modelUUID) {
        // Uses the same lookup as processPublication, so at most one record per publication and
        // uuid is returned.
        NotificationModelEntity notification = findNotificationModel(publicationID, modelUUID);
        return notification == null ? null : notificationModelMap(notification);
    }

    @Override
    public ValueMap getNotificationModelByID(long notificationModelID) {
        NotificationModelEntity notification = em.find(NotificationModelEntity.class, notificationModelID);
        return notification == null ? null : notificationModelMap(notification);
    }

    @Override
    public List<ValueMap> getNotificationReceipts(long notificationModelID) {
        List<ValueMap> result = new ArrayList<>();
        // One map per receipt, in the order the named query returns them; none gives an empty
        // list.
        for (NotificationReceiptEntity receipt : em.createNamedQuery("NotificationService.receiptsOfNotificationModel",
                NotificationReceiptEntity.class)
                .setParameter("notificationModelID", notificationModelID)
                .getResultList()) {
            result.add(receiptMap(receipt));
        }
        return result;
    }

    /**
     * The receipt of one subscriber for a published model, null if there is none.
     */
    @Override
    public ValueMap getNotificationReceipt(long notificationModelID, Long profileID) {
        // All receipts of the record are loaded and scanned; profileID is compared with the
        // subscriber id, so a null profileID never matches and receipts without a subscriber are
        // passed over.
        for (NotificationReceiptEntity receipt : em.createNamedQuery("NotificationService.receiptsOfNotificationModel",
                NotificationReceiptEntity.class)
                .setParameter("notificationModelID", notificationModelID)
                .getResultList()) {
            if (receipt.getSubscriber() != null && receipt.getSubscriber().getId().equals(profileID)) {
                return receiptMap(receipt);
            }
        }
        return null;
    }

    @Override
    public void removeSubscriber(Long subscriberID) {
        // An unknown or null id is a no-op.
        SubscriberEntity subscriber = findSubscriber(subscriberID);
        if (subscriber == null) {
            return;
        }
        // Walks a copy, since dropping the subscriber from a model may alter the list being
        // walked.
        for (ChartModelEntity model : new ArrayList<>(subscriber.getModels())) {
            model.removeSubscriber(subscriber);
        }
        // Receipts refer to the subscriber, so they are deleted before it is.
        for (NotificationReceiptEntity receipt : receiptsOf(subscriber)) {
            em.remove(receipt);
        }
        // Only the group's member list is cleared; the member subscribers themselves stay.
        if (subscriber instanceof GroupSubscriberEntity group) {
            group.setMembers(new ArrayList<>());
        }
        em.remove(subscriber);
    }

    /**
     * Removes the receipts of a subscriber for the models published from a workspace.
     *
     * @param snapshotID The workspace
     */
    @Override
    public void removeNotificationReceipt(Long snapshotID, Long subscriberID) {
        // An unknown or null subscriber is a no-op.
        SubscriberEntity subscriber = findSubscriber(subscriberID);
        if (subscriber == null) {
            return;
        }
        // All receipts of the subscriber are loaded and filtered in memory; a receipt whose record
        // has no publication, or whose publication has no workspace, is kept.
        for (NotificationReceiptEntity receipt : receiptsOf(subscriber)) {
            PublicationEntity publication = receipt.getNotificationModel().getPublication();
            if (publication != null && publication.getSnapshot() != null
                    && publication.getSnapshot().getId().equals(snapshotID)) {
                em.remove(receipt);
            }
        }
    }

    @Override
    public void removeNotificationModel(Long notificationModelID) {
        // Receipts are deleted before the record they point to; an unknown id does nothing.
        NotificationModelEntity notification = em.find(NotificationModelEntity.class, notificationModelID);
        if (notification != null) {
            for (NotificationReceiptEntity receipt : notification.getNotificationReceipts()) {
                em.remove(receipt);
            }
            em.remove(notification);
        }
    }

    @Override
    public void removePublication(Long publicationID) {
        // An unknown id returns before any privilege check.
        PublicationEntity publication = em.find(PublicationEntity.class, publicationID);
        if (publication == null) {
            return;
        }
        // Throws AccessDeniedException unless the caller may publish the workspace's repository; a
        // publication without a workspace skips the check.
        checkPublish(publication.getSnapshot());
        // Each record goes through removeNotificationModel, which finds it again by id and deletes
        // its receipts first.
        for (NotificationModelEntity notification : publication.getNotificationModels()) {
            removeNotificationModel(notification.getId());
        }
        em.remove(publication);
    }

    @Override
    public void addSubscriberToModel(long subscriberID, long modelID) {
        SubscriberEntity subscriber = findSubscriber(subscriberID);
        ChartModelEntity model = em.find(ChartModelEntity.class, modelID);
        // The contains check keeps a subscriber from being added to one model twice; an unknown
        // subscriber or model is ignored.
        if (subscriber != null && model != null && !model.getSubscribers().contains(subscriber)) {
            model.addSubscriber(subscriber);
        }
    }

    @Override
    public void removeSubscriberFromModel(long subscriberID, long modelID) {
        SubscriberEntity subscriber = findSubscriber(subscriberID);
        ChartModelEntity model = em.find(ChartModelEntity.class, modelID);
        // An unknown subscriber or model is ignored.
        if (subscriber != null && model != null) {
            model.removeSubscriber(subscriber);
        }
    }

    @Override
    public List<String> getSubscriberEmails() {
        // Group subscribers are left out even if they carry an address; the order follows
        // allSubscribers: e-mail, then user subscribers.
        List<String> result = new ArrayList<>();
        for (SubscriberEntity subscriber : allSubscribers()) {
            if (subscriber.getEmail() != null && !(subscriber instanceof GroupSubscriberEntity)) {
                result.add(subscriber.getEmail());
            }
        }
        return result;
    }

    @Override
    public List<Long> getSubscriberIds() {
        // Unlike getSubscriberEmails, this includes group subscribers.
        List<Long> result = new ArrayList<>();
        for (SubscriberEntity subscriber : allSubscribers()) {
            result.add(subscriber.getId());
        }
        return result;
    }

    @Override
    public List<ValueMap> getSubscribersByIds(List<Long> ids) {
        List<ValueMap> result = new ArrayList<>();
        // Results follow the order of ids; null and unknown ids are dropped.
        for (Long id : ids) {
            SubscriberEntity subscriber = findSubscriber(id);
            if (subscriber != null) {
                result.add(subscriberMap(subscriber));
            }
        }
        return result;
    }

    @Override
    public List<ValueMap> getSubscribersByEmails(List<String> emails) {
        List<ValueMap> result = new ArrayList<>();
        // Both sides are lowercased, so addresses differing only in letter case match; null
        // entries are ignored.
        Set<String> wanted = new HashSet<>();
        for (String email : emails) {
            if (email != null) {
                wanted.add(email.toLowerCase());
            }
        }
        // Each stored subscriber is added at most once, however often its address appears in the
        // input.
        for (SubscriberEntity subscriber : allSubscribers()) {
            if (!(subscriber instanceof GroupSubscriberEntity) && subscriber.getEmail() != null
                    && wanted.contains(subscriber.getEmail().toLowerCase())) {
                result.add(subscriberMap(subscriber));
            }
        }
        return result;
    }

    @Override
    public List<ValueMap> getSubscribersFromModel(long modelID) {
        List<ValueMap> result = new ArrayList<>();
        // Direct subscribers of the model only; groups are not expanded into members here.
        ChartModelEntity model = em.find(ChartModelEntity.class, modelID);
        if (model != null) {
            for (SubscriberEntity subscriber : model.getSubscribers()) {
                result.add(subscriberMap(subscriber));
            }
        }
        return result;
    }

    @Override
    public List<ValueMap> getSubscribersFromModels(Long... modelIDs) {
        // The set merges a subscriber shared by several models, so each appears once; unknown
        // model ids are skipped.
        Set<SubscriberEntity> subscribers = new HashSet<>();
        for (Long id : modelIDs) {
            ChartModelEntity model = em.find(ChartModelEntity.class, id);
            if (model != null) {
                subscribers.addAll(model.getSubscribers());
            }
        }
        List<ValueMap> result = new ArrayList<>();
        for (SubscriberEntity subscriber : subscribers) {
            result.add(subscriberMap(subscriber));
        }
        return result;
    }

    /**
     * Stores an e-mail subscriber, a subscriber for a user or a group of subscribers with its
     * members.
     *
     * @return The id of the subscriber
     */
    @Override
    public long saveSubscriber(ValueMap data) {
        // Only maps typed as SubscriberEntity are accepted.
        if (!"SubscriberEntity".equals(data.getEntityTypeName())) {
            throw new IllegalArgumentException("Not a subscriber value map, type is: \"" + data.getEntityTypeName() + "\"");
        }
        Long id = data.getLong(Key.ID);
        // A null or zero id, or an id that finds nothing, leads to creating a subscriber.
        SubscriberEntity subscriber = (id == null || id == 0L) ? null : findSubscriber(id);
        // A missing IS_GROUP value counts as false.
        boolean isGroup = Boolean.TRUE.equals(data.getBoolean(Key.IS_GROUP));
        String userID = data.getString(Key.USER);
        // The kind is chosen only on creation: IS_GROUP first, then USER, otherwise an e-mail
        // subscriber; an existing subscriber keeps its kind.
        if (subscriber == null) {
            if (isGroup) {
                // A group's name is taken from the FIRST_NAME entry.
                subscriber = new GroupSubscriberEntity(data.getString(Key.FIRST_NAME), UUID.randomUUID().toString());
            } else if (userID != null) {
                UserEntity user = em.find(UserEntity.class, userID);
                if (user == null) {
                    throw new IllegalArgumentException("No user " + userID);
                }
                // A user has at most one subscriber: the existing id is returned as is, and
                // nothing else from data is applied.
                if (user.getSubscriber() != null) {
                    return user.getSubscriber().getId();
                }
                subscriber = new UserSubscriberEntity(user);
            } else {
                // An e-mail subscriber with the same address is reused, so saving one address
                // twice does not create a second subscriber; its fields are overwritten below.
                List<EmailSubscriberEntity> known = em.createNamedQuery("NotificationService.emailSubscriberByEmail",
                        EmailSubscriberEntity.class)
                        .setParameter("email", data.getString(Key.EMAIL))
                        .getResultList();
                subscriber = known.isEmpty() ? new EmailSubscriberEntity() : known.get(0);
            }
            // A reused e-mail subscriber already has an id and is not persisted again.
            if (subscriber.getId() == null) {
                em.persist(subscriber);
            }
        }
        // Address and names are overwritten even when data holds null for them.
        if (subscriber instanceof EmailSubscriberEntity email) {
            email.setEmail(data.getString(Key.EMAIL));
            email.setFirstName(data.getString(Key.FIRST_NAME));
            email.setLastName(data.getString(Key.LAST_NAME));
        } else if (subscriber instanceof GroupSubscriberEntity group) {
            // A missing name keeps the group's current one.
            if (data.getString(Key.FIRST_NAME) != null) {
                group.setGroupName(data.getString(Key.FIRST_NAME));
            }
            // A null MEMBERS entry leaves the members as they are, and an empty set clears them;
            // unknown ids and nested groups are dropped.
            Set<Long> members = data.getSet(Key.MEMBERS);
            if (members != null) {
                List<SubscriberEntity> memberEntities = new ArrayList<>();
                for (Long member : members) {
                    SubscriberEntity entity = findSubscriber(member);
                    if (entity != null && !(entity instanceof GroupSubscriberEntity)) {
                        memberEntities.add(entity);
                    }
                }
                group.setMembers(memberEntities);
            }
        }
        // Flushing writes the subscriber, so its generated id can be returned.
        em.flush();
        return subscriber.getId();
    }

    /**
     * Stores whether a subscriber has confirmed a receipt.
     */
    @Override
    public void saveNotificationReceipt(ValueMap data) {
        // Both the record and the subscriber must exist; otherwise the method throws and nothing
        // is stored.
        NotificationModelEntity notification = em.find(NotificationModelEntity.class, data.getLong(Key.NOTIFICATION_MODEL_ID));
        SubscriberEntity subscriber = findSubscriber(data.getLong(Key.SUBSCRIBER_ID));
        if (notification == null || subscriber == null) {
            throw new IllegalArgumentException("No notification model or subscriber for the receipt");
        }
        // Same composite-key lookup as in processPublication.
        NotificationReceiptEntity receipt = em.find(NotificationReceiptEntity.class,
                new NotificationReceiptEntity(notification, subscriber).getId());
        if (receipt == null) {
            receipt = new NotificationReceiptEntity(notification, subscriber);
            // A token is set only when the receipt is created, taken from data or generated; an
            // existing receipt keeps its token.
            receipt.setToken(data.getString(Key.TOKEN) == null ? UUID.randomUUID().toString() : data.getString(Key.TOKEN));
            em.persist(receipt);
        }
        // containsKey separates an absent entry, which leaves the flag alone, from one holding
        // null, which sets it to false.
        if (data.containsKey(Key.CONFIRMED)) {
            receipt.setConfirmed(Boolean.TRUE.equals(data.getBoolean(Key.CONFIRMED)));
        }
        // A present entry holding null clears the bulk token.
        if (data.containsKey(Key.BULK_TOKEN)) {
            receipt.setBulkToken(data.getString(Key.BULK_TOKEN));
        }
    }

    @Override
    public long saveNotificationModel(ValueMap data) {
        Long id = data.getLong(Key.ID);
        // A null or zero id, or one that finds nothing, creates a record; the publication and
        // model uuid are set only then.
        NotificationModelEntity notification = (id == null || id == 0L) ? null : em.find(NotificationModelEntity.class, id);
        if (notification == null) {
            notification = new NotificationModelEntity();
            notification.setPublication(em.find(PublicationEntity.class, data.getLong(Key.PUBLICATION_ID)));
            notification.setModelUuid(data.getString(Key.MODEL_UUID));
            em.persist(notification);
        }
        // A missing workflow state or revision leaves the stored one unchanged.
        if (data.getString(Key.WORKFLOW_STATE) != null) {
            notification.setWorkflowState(data.getString(Key.WORKFLOW_STATE));
        }
        if (data.getInteger(Key.REVISION) != null) {
            notification.setRevision(data.getInteger(Key.REVISION));
        }
        Date date = data.getDate(Key.PUBLISH_DATE);
        // The publish date is always rewritten; a missing one means now.
        notification.setPublishDate(date == null ? new Date() : date);
        em.flush();
        return notification.getId();
    }

    /**
     * Stores a publication of a publish profile in a workspace.
     *
     * @return The id of the publication
     */
    @Override
    public long savePublication(ValueMap data) {
        Long id = data.getLong(Key.ID);
        // A null or zero id, or one that finds nothing, creates a publication.
        PublicationEntity publication = (id == null || id == 0L) ? null : em.find(PublicationEntity.class, id);
        if (publication == null) {
            // Creating needs an existing workspace and the PUBLISH privilege; the workspace,
            // profile id and uuid are fixed at creation and never changed afterwards.
            SnapshotEntity snapshot = em.find(SnapshotEntity.class, data.getLong(Key.SNAPSHOT_ID));
            if (snapshot == null) {
                throw new IllegalArgumentException("No workspace " + data.getLong(Key.SNAPSHOT_ID));
            }
            checkPublish(snapshot);
            publication = new PublicationEntity();
            publication.setUuid(UUID.randomUUID().toString());
            publication.setSnapshot(snapshot);
            publication.setProfileId(data.getString(Key.PROFILE_ID));
            em.persist(publication);
        }
        // Base URL and publish date are rewritten on every save; a missing date means now.
        publication.setBaseUrl(data.getString(Key.BASE_URL));
        Date date = data.getDate(Key.PUBLISH_DATE);
        publication.setPublishDate(date == null ? new Date() : date);
        em.flush();
        return publication.getId();
    }

    /**
     * A subscriber map; its models are given as entries of model id and repository id.
     */
    static ValueMap subscriberMap(SubscriberEntity subscriber) {
        // Package-visible and static, so it needs no instance state.
        ValueMap vm = new ValueMap(ValueMap.Type.FULL, "SubscriberEntity");
        vm.putLong(Key.ID, subscriber.getId());
        vm.putString(Key.EMAIL, subscriber.getEmail());
        vm.putString(Key.FIRST_NAME, subscriber.getFirstName());
        vm.putBoolean(Key.IS_GROUP, subscriber instanceof GroupSubscriberEntity);
        // Ids of the groups this subscriber belongs to; for a group subscriber the set stays
        // empty.
        Set<Long> groups = new HashSet<>();
        if (subscriber instanceof EmailSubscriberEntity email) {
            // A name the subscriber lacks (the entity gives "") goes in as none.
            vm.putString(Key.FIRST_NAME, email.getFirstName().isEmpty() ? null : email.getFirstName());
            vm.putString(Key.LAST_NAME, email.getLastName().isEmpty() ? null : email.getLastName());
            email.getGroups().forEach(group -> groups.add(group.getId()));
        } else if (subscriber instanceof UserSubscriberEntity user) {
            vm.putString(Key.LAST_NAME, user.getLastName());
            vm.putString(Key.USER, user.getUser() == null ? null : user.getUser().getUserId());
            vm.putString(Key.AVATAR_24, user.getUser() == null ? null : user.getUser().getAvatar24());
            user.getGroups().forEach(group -> groups.add(group.getId()));
        } else if (subscriber instanceof GroupSubscriberEntity group) {
            Set<Long> members = new HashSet<>();
            group.getMembers().forEach(member -> members.add(member.getId()));
            vm.putSet(Key.MEMBERS, members);
        }
        vm.putSet(Key.GROUPS, groups);
        // Each entry pairs a model id with the id of that model's repository.
        Set<Map.Entry<Long, Long>> models = new HashSet<>();
        for (ChartModelEntity model : subscriber.getModels()) {
            models.add(new AbstractMap.SimpleEntry<>(model.getId(), model.getRepositoryEntity().getId()));
        }
        vm.putSet(Key.MODELS, models);
        return vm;
    }

    private NotificationModelEntity findNotificationModel(long publicationID, String modelUUID) {
        // Returns the first match, or null when the publication has no record for the uuid.
        List<NotificationModelEntity> found = em.createNamedQuery("NotificationService.notificationModelInPublication",
                NotificationModelEntity.class)
                .setParameter("publicationID", publicationID)
                .setParameter("modelUUID", modelUUID)
                .getResultList();
        return found.isEmpty() ? null : found.get(0);
    }

    private List<NotificationReceiptEntity> receiptsOf(SubscriberEntity subscriber) {
        // The named query is chosen by subscriber kind; anything that is neither an e-mail nor a
        // user subscriber uses the group query.
        String column = subscriber instanceof EmailSubscriberEntity ? "NotificationService.receiptsOfEmailSubscriber"
                : subscriber instanceof UserSubscriberEntity ? "NotificationService.receiptsOfUserSubscriber"
                : "NotificationService.receiptsOfGroupSubscriber";
        return em.createNamedQuery(column, NotificationReceiptEntity.class)
                .setParameter("subscriberID", subscriber.getId())
                .getResultList();
    }

    /**
     * E-mail, user and group subscribers, concatenated in that order.
     */
    private List<SubscriberEntity> allSubscribers() {
        List<SubscriberEntity> result = new ArrayList<>();
        result.addAll(em.createNamedQuery("NotificationService.emailSubscribers", EmailSubscriberEntity.class).getResultList());
        result.addAll(em.createNamedQuery("NotificationService.userSubscribers", UserSubscriberEntity.class).getResultList());
        result.addAll(em.createNamedQuery("NotificationService.groupSubscribers", GroupSubscriberEntity.class).getResultList());
        return result;
    }

    /**
     * A null id gives null; otherwise the three kinds are tried in turn and the first one found is
     * returned.
     */
    private SubscriberEntity findSubscriber(Long id) {
        if (id == null) {
            return null;
        }
        SubscriberEntity subscriber = em.find(EmailSubscriberEntity.class, id);
        if (subscriber == null) {
            subscriber = em.find(UserSubscriberEntity.class, id);
        }
        if (subscriber == null) {
            subscriber = em.find(GroupSubscriberEntity.class, id);
        }
        return subscriber;
    }

    private String titleFor(ChartModelEntity model) {
        // Uses the title in the repository's default language, falling back to the model's default
        // title when there is no such language or the title is null or empty.
        LanguageEntity language = model.getRepositoryEntity().getDefaultLanguage();
        String title = language == null ? null : model.getTitle(language);
        return title == null || title.isEmpty() ? model.getDefaultTitle() : title;
    }

    private void checkPublish(SnapshotEntity snapshot) {
        // A null workspace passes without a check.
        if (snapshot == null) {
            return;
        }
        // Missing privileges count as a denial, just as a privilege set without PUBLISH does.
        Privileges privileges = getPrivileges(snapshot.getRepositoryID());
        if (privileges == null || !privileges.hasPrivilege(Privileges.Privilege.PUBLISH)) {
            throw new AccessDeniedException("User cannot publish this repository");
        }
    }

    private ValueMap publicationMap(PublicationEntity publication) {
        ValueMap vm = new ValueMap(ValueMap.Type.FULL, "PublicationEntity");
        vm.putLong(Key.ID, publication.getId());
        vm.putString(Key.PROFILE_ID, publication.getProfileId());
        // A publication without a workspace gives a null workspace id.
        vm.putLong(Key.SNAPSHOT_ID, publication.getSnapshot() == null ? null : publication.getSnapshot().getId());
        vm.putDate(Key.PUBLISH_DATE, publication.getPublishDate());
        vm.putString(Key.BASE_URL, publication.getBaseUrl());
        return vm;
    }

    private List<ValueMap> notificationModelMaps(List<NotificationModelEntity> notifications) {
        List<ValueMap> result = new ArrayList<>();
        for (NotificationModelEntity notification : notifications) {
            result.add(notificationModelMap(notification));
        }
        return result;
    }

    private ValueMap notificationModelMap(NotificationModelEntity notification) {
        ValueMap vm = new ValueMap(ValueMap.Type.FULL, "NotificationModelEntity");
        vm.putLong("id", notification.getId());
        vm.putLong(Key.ID, notification.getId());
        vm.putString(Key.MODEL_UUID, notification.getModelUuid());
        vm.putInteger(Key.REVISION, notification.getRevision());
        vm.putString(Key.WORKFLOW_STATE, notification.getWorkflowState());
        vm.putDate(Key.PUBLISH_DATE, notification.getPublishDate());
        vm.putLong(Key.PUBLICATION_ID, notification.getPublication() == null ? null : notification.getPublication().getId());
        return vm;
    }

    private ValueMap receiptMap(NotificationReceiptEntity receipt) {
        ValueMap vm = new ValueMap(ValueMap.Type.FULL, "NotificationReceiptEntity");
        vm.putLong(Key.NOTIFICATION_MODEL_ID, receipt.getNotificationModel().getId());
        // A receipt without a subscriber gives a null subscriber id.
        vm.putLong(Key.SUBSCRIBER_ID, receipt.getSubscriber() == null ? null : receipt.getSubscriber().getId());
        vm.putBoolean(Key.CONFIRMED, receipt.isConfirmed());
        vm.putString(Key.TOKEN, receipt.getToken());
        vm.putString(Key.BULK_TOKEN, receipt.getBulkToken());
        vm.putDate(Key.CONFIRMED_TIME, receipt.getConfirmedTime());
        return vm;
    }
}
