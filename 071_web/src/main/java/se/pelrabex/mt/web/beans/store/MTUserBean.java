/*
 * Stores and reads users for the modeling tool through JPA, as a stateless EJB that callers in the
 * USER or ADMIN role may use. Creating a user persists a UserEntity copied from the User object,
 * together with a UserSubscriberEntity that wraps it. Updating applies only the fields the User
 * carries, and it can move the user to another subscriber found by the global id. The read methods
 * run named queries or look up by user id, and getWorkflow folds workflow rows into a map keyed
 * first by repository and then by snapshot.
 */
package se.pelrabex.mt.web.beans.store;

import jakarta.annotation.Resource;
import jakarta.annotation.security.DeclareRoles;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.SessionContext;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import se.pelrabex.mt.web.beans.entities.GroupEntity;
import se.pelrabex.mt.web.beans.entities.SubscriberEntity;
import se.pelrabex.mt.web.beans.entities.UserEntity;
import se.pelrabex.mt.web.beans.entities.UserSubscriberEntity;
import se.pelrabex.mt.web.beans.pojos.User;
import se.pelrabex.mt.web.beans.pojos.UserRepositoryWorkflowModels;

@Stateless
@DeclareRoles({"USER", "ADMIN"})
@RolesAllowed({"USER", "ADMIN"})
public class MTUserBean implements MTUserLocal {

    @Resource
    private SessionContext ctx;
    
    // Container-managed context for the modeling-tool-PU unit; every method here reads and writes
    // through it.
    @PersistenceContext(unitName = "modeling-tool-PU")
    private EntityManager em;

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public String createUser(User user) {

        UserEntity userEntity = new UserEntity();
        userEntity.setUserId(user.getUserId());
        userEntity.setFirstName(user.getFirstName());
        userEntity.setLastName(user.getLastName());
        userEntity.setGlobalID(user.getGlobalId());
        // Optional flags the caller leaves empty default to false, so a new user is neither
        // administrator nor disabled unless asked.
        userEntity.setAdministrator(user.isAdministrator().orElse(Boolean.FALSE));
        userEntity.setDisabled(user.isDisabled().orElse(Boolean.FALSE));
        userEntity.setPrivilege(user.getPrivilege());
        em.persist(userEntity);
        // Each new user gets its own subscriber entity, persisted in the same transaction right
        // after the user it wraps.
        SubscriberEntity subscriberEntity = new UserSubscriberEntity(
                userEntity);
        em.persist(subscriberEntity);

        // The returned id is the one copied from the input User.
        return userEntity.getUserId();
    }

    @Override
    public List<UserEntity> getUsers() {
        return em.createNamedQuery("UsersResource.listAllUsers",
                UserEntity.class).getResultList();
    }

    @Override
    public List<GroupEntity> getGroups() {
        return em.createNamedQuery("UsersResource.listAllGroups",
                GroupEntity.class).getResultList();
    }

    @Override
    public List<GroupEntity> getGroups(List<String> uuidList) {
        // Returns only groups whose uuid is in uuidList; the named query receives the whole list
        // as one parameter.
        return em.createNamedQuery("UsersResource.listGroupsByUuid",
                GroupEntity.class).setParameter("uuidList", uuidList)
                .getResultList();
    }
    
    @Override
    public boolean exists(String userId){
        return em.find(UserEntity.class, userId) != null;
    }

    // Partial update: null strings and empty Optionals leave the stored value unchanged, so a
    // caller sends only the fields to change. Expects a stored user with this id. The found entity
    // is managed, so setter changes are written when the transaction commits, without an explicit
    // merge.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void updateUser(User user) {
        UserEntity userEntity = em.find(UserEntity.class, user.getUserId());
        if (user.getFirstName() != null) {
            userEntity.setFirstName(user.getFirstName());
        }
        if (user.getLastName() != null) {
            userEntity.setLastName(user.getLastName());
        }
        if (user.isAdministrator().isPresent()) {
            userEntity.setAdministrator(user.isAdministrator().get());
        }
        if (user.isDisabled().isPresent()) {
            userEntity.setDisabled(user.isDisabled().get());
        }
        // A new global id is also used as the email to look up a subscriber; if none matches, only
        // the global id changes and the subscriber link stays as it was.
        if (user.getGlobalId() != null) {
            userEntity.setGlobalID(user.getGlobalId());
            UserSubscriberEntity newSubscriberForUser =
                    getSubscriber(user.getGlobalId());
            if (newSubscriberForUser != null) {
                SubscriberEntity existingSubscriberForUser =
                        userEntity.getSubscriber();
                // The old subscriber is unlinked and deleted only when it differs from the one
                // found; if it is the same, the links are just set again.
                if (existingSubscriberForUser != null && !existingSubscriberForUser
                        .equals(newSubscriberForUser)) {
                    userEntity.setSubscriber(null);
                    em.remove(existingSubscriberForUser);
                    // Flush the removal of the old subscriber before the
                    // new subscriber is tied to this user.
                    em.flush();
                }
                // Both sides of the user-subscriber link are set so the in-memory objects agree
                // within this transaction.
                userEntity.setSubscriber(newSubscriberForUser);
                newSubscriberForUser.setUser(userEntity);
            }
        }
        if (user.getGroups() != null) {
            // Groups arrive as one comma-separated string of uuids and replace the user's whole
            // group set; for example "a,b" becomes the groups with uuid a and b, and uuids with no
            // matching group are left out.
            List<String> groupUuids = Arrays.asList(user.getGroups().split(","));
            if (groupUuids.isEmpty()) {
                userEntity.setGroups(new HashSet<>());
            } else {
                userEntity.setGroups(new HashSet<>(getGroups(groupUuids)));
            }
        }
        if (user.getPrivilege() != null) {
            userEntity.setPrivilege(user.getPrivilege());
        }
    }

    // Returns null when no user has this id, otherwise a User built from the entity.
    @Override
    public User getUser(String userId) {
        UserEntity userEntity = em.find(UserEntity.class, userId);
        if (userEntity != null) {
            return new User(userEntity);
        }
        return null;
    }

    // Builds repository id to snapshot id to models per workflow role for one user; excludeLocked
    // picks the ExcludingLocked named query instead of the plain one, and both take userId as
    // positional parameter 1.
    @Override
    public Map<Long, Map<Long, UserRepositoryWorkflowModels>> getWorkflow(
            String userId, boolean excludeLocked) {

        Map<Long, Map<Long, UserRepositoryWorkflowModels>>
                repositoryIdToSnapshotIdToModels = new HashMap<>();

        JPQLResultSet rs = new JPQLResultSet(excludeLocked
                ? em.createNamedQuery(
                        "UsersResource.getWorkflowModelsExcludingLocked")
                        .setParameter(1, userId).getResultList()
                : em.createNamedQuery(
                        "UsersResource.getWorkflowModels")
                        .setParameter(1, userId).getResultList());

        while (rs.nextRow()) {
            // Columns are read in row order: repository id, snapshot id, model id, workflow role.
            long repositoryId = rs.nextLong();
            long snapshotId = rs.nextLong();
            long modelId = rs.nextLong();
            String workflowRole = rs.nextString();
            // Inner maps and model holders are created on first use, so rows for the same
            // repository and snapshot collect in one object; rows (1, 10, 100, APPROVER) and (1,
            // 10, 101, REVIEWER) give {1: {10: approver 100, reviewer 101}}.
            Map<Long, UserRepositoryWorkflowModels> snapshotIdToModels =
                    repositoryIdToSnapshotIdToModels.computeIfAbsent(
                            repositoryId, repoId -> new HashMap<>());
            UserRepositoryWorkflowModels workflowModels =
                    snapshotIdToModels.computeIfAbsent(
                            snapshotId, snapId -> new UserRepositoryWorkflowModels());
            // A role other than these three still creates the snapshot entry but adds no model.
            if ("APPROVER".equals(workflowRole)) {
                workflowModels.addApproverModel(modelId);
            }
            if ("REVIEWER".equals(workflowRole)) {
                workflowModels.addReviewerModel(modelId);
            }
            if ("MAINTAINER".equals(workflowRole)) {
                workflowModels.addMaintainerModel(modelId);
            }
        }

        return repositoryIdToSnapshotIdToModels;
    }

    // Looks up the subscriber by email; any exception, such as getSingleResult finding no match or
    // more than one, becomes null.
    private UserSubscriberEntity getSubscriber(String email) {
        try {
            return em.createNamedQuery(
                    "UsersResource.getSubscriberByEmail",
                    UserSubscriberEntity.class).setParameter("email", email)
                    .getSingleResult();
        } catch (Exception ex) {
            return null;
        }
    }

}
