/*
 * Manages email, group and user subscribers stored through JPA, their subscriptions to model
 * revisions, and the members of group subscribers. Each request names subscribers by UUID, which
 * is resolved by probing the email, group and user lookups in turn; access is checked through the
 * access bean, entities are changed or persisted, and every create, update or delete is recorded
 * with the logging bean. The full subscriber list is loaded in one query and then grouped,
 * filtered, sorted and sliced in memory, while group members are paged by the database. Public
 * methods run in a container transaction, so setter changes on entities returned by queries are
 * written at commit without a merge call.
 */
package se.pelrabex.mt.backend.ejb.beans;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.core.MultivaluedHashMap;

import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.mt.backend.ConflictException;
import se.pelrabex.mt.backend.dto.MtbGroupSubscriberMemberDto;
import se.pelrabex.mt.backend.dto.MtbSubscriberDto;
import se.pelrabex.mt.backend.dto.MtbSubscriberDto.SubscriberFields;
import se.pelrabex.mt.backend.dto.MtbSubscriberDto.SubscriberType;
import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.ejb.Privileges;
import se.pelrabex.mt.backend.utils.NumberUtils;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity;
import se.pelrabex.mt.backend.web.db.entities.EmailSubscriberEntity;
import se.pelrabex.mt.backend.web.db.entities.GroupSubscriberEntity;
import se.pelrabex.mt.backend.web.db.entities.GroupSubscriberMemberEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.db.entities.SubscriberEntity;
import se.pelrabex.mt.backend.web.db.entities.UserSubscriberEntity;
import se.pelrabex.web.java.rest.PageDto;

import static se.pelrabex.mt.backend.dto.input.InputField.ofNullable;
import static se.pelrabex.mt.backend.dto.input.InputField.provided;

/**
 * EJB for managing subscribers identified by their corresponding UUIDs.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class SubscribersBean {

    /**
     * Used here only to warn about an unrecognised sort field.
     */
    @Inject
    private Logger logger;

    /**
     * Receives a record of every create, update and delete, keyed by an entity or label name and
     * the affected UUID.
     */
    @Inject
    private LoggingBean loggingBean;

    /**
     * Shared by every query, persist and remove in this bean; entities it returns stay managed for
     * the current transaction, which is why the update methods only call setters.
     */
    @PersistenceContext
    EntityManager em;

    /**
     * Supplies the admin flag, per-repository access and privilege checks, and the current user id
     * shown in 403 messages.
     */
    @Inject
    private AccessBean accessBean;

    /**
     * Resolves the repository for model subscription changes so its last-modified date can be
     * updated.
     */
    @Inject
    private RepositoryBean repositoryBean;

    /**
     * Validates a model within a repository and lists the revision entities that share its UUID.
     */
    @Inject
    private ModelBean modelBean;


    /**
     * Fetches a page of subscribers from the database, optionally filtered by type and field restrictions and
     * sorted by the given field.
     *
     * @return map with startAt, maxResults, total and the list of {@link MtbSubscriberDto} as data.
     */
    public Map<?, ?> getAllSubscribers(MtbSubscriberDto.SubscriberType type,
                                       MtbSubscriberDto.SubscriberFields sortBy,
                                       int startAt,
                                       int maxResult,
                                       boolean ascending,
                                       List<MtbSubscriberDto.SubscriberFields> fields,
                                       Map<MtbSubscriberDto.SubscriberFields, String> restrictionsMap) throws
            SQLException {
        // Groups DTOs under their subscriber type, one list per type, so that structureResponse
        // can select by type before filtering.
        var subscribers = new MultivaluedHashMap<MtbSubscriberDto.SubscriberType, MtbSubscriberDto>();
        // Every subscriber row is fetched with no paging or filtering in the database; type,
        // restrictions, sorting and paging are all applied afterwards in memory, so the cost grows
        // with the total number of subscribers.
        List<Object[]> results = em.createNamedQuery("SubscriberEntity.getAllSubscribers", Object[].class)
                .getResultList();
        for (Object[] result : results) {
            // Column 1 holds the type name, and valueOf throws IllegalArgumentException unless it
            // exactly matches a constant name. The fields list must not be null, because isEmpty
            // is called on it; an empty list selects the constructor that takes no field list.
            subscribers.add(MtbSubscriberDto.SubscriberType.valueOf((String) result[1]),
                    !fields.isEmpty() ? new MtbSubscriberDto(result, fields) : new MtbSubscriberDto(result));
        }

        // The page arguments are not checked here; structureResponse clamps them against the
        // filtered size.
        return structureResponse(subscribers, type, sortBy, startAt, maxResult, ascending, restrictionsMap);
    }

    /**
     * Maps one subscriber's columns to a DTO; a missing row becomes a 404 instead of a
     * NoResultException.
     */
    public MtbSubscriberDto getSubscriberDtoByUuid(String uuid) throws SQLException {
        try {
            Object[] result = em.createNamedQuery("SubscriberEntity.getSubscriberColumns", Object[].class)
                    .setParameter("uuid", uuid)
                    .getSingleResult();
            return new MtbSubscriberDto(result);
        } catch (NoResultException e) {
            throw new NotFoundException("Subscriber with id %s not found.".formatted(uuid));
        }
    }

    /**
     * Returns null rather than throwing, so callers can probe one UUID against each subscriber
     * kind in turn and report which kind, if any, it belongs to. UUIDs are stored as strings,
     * hence toString; a null argument fails on that call.
     */
    public EmailSubscriberEntity getEmailSubscriberBy(UUID subscriberUuid) {
        try {
            return em.createNamedQuery("SubscriberEntity.getEmailSubscriberByUuid",
                            EmailSubscriberEntity.class).
                    setParameter("uuid", subscriberUuid.toString()).
                    getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }

    /**
     * Same probing contract as the email lookup: null when the UUID is not a group subscriber.
     */
    public GroupSubscriberEntity getGroupSubscriberBy(UUID subscriberUuid) {
        try {
            return em.createNamedQuery("SubscriberEntity.getGroupSubscriberByUuid",
                            GroupSubscriberEntity.class).
                    setParameter("uuid", subscriberUuid.toString()).
                    getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }

    /**
     * Same probing contract: null when the UUID is not a user subscriber.
     */
    public UserSubscriberEntity getUserSubscriberBy(UUID subscriberUuid) {
        try {
            return em.createNamedQuery("SubscriberEntity.getUserSubscriberByUuid",
                            UserSubscriberEntity.class).
                    setParameter("uuid", subscriberUuid.toString()).
                    getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }

    /**
     * Creates a subscriber. Only email or group subscribers can be created through this endpoint.
     */
    public MtbSubscriberDto createSubscriber(MtbSubscriberDto dto) {
        // Creation is admin-only; the check comes before any input validation, so a non-admin gets
        // 403 even for a malformed body.
        if (!accessBean.isAdminAccess()) {
            throw new ForbiddenException();
        }

        // The type is rejected with 400 both when it is absent and when it is sent as null; only
        // after both checks does map dispatch on the value, and getValue unwraps the created DTO.
        return dto
                .getType()
                .ifNotProvidedThrow(() -> new BadRequestException("Type must be provided."))
                .ifExplicitNullThrow(() -> new BadRequestException("Type must be either EMAIL or GROUP."))
                .map(type -> {
                    return switch (type) {
                        case EMAIL -> createEmailSubscriber(dto);
                        case GROUP -> createGroupSubscriber(dto);
                        // USER and ALL land here, so user subscribers cannot be created through
                        // this path.
                        default -> throw new BadRequestException("Type must be either EMAIL or GROUP, but received %s".formatted(type));
                    };
                })
                .getValue();
    }

    /**
     * Admins pass; anyone else needs MANAGE_WORKFLOW on the repository, otherwise a 403 names the
     * user and the repository.
     */
    private void validatePrivileges(UUID repositoryUuid) {
        if (!accessBean.isAdminAccess() &&
                !accessBean.hasPrivilege(repositoryUuid, Privileges.Privilege.MANAGE_WORKFLOW)) {
            throw new ForbiddenException("User '%s' don't have permissions for this action on the repository '%s'"
                    .formatted(accessBean.getUserId(), repositoryUuid));
        }
    }

    /**
     * Updates a subscriber. Only email or group subscribers can be updated through this endpoint; the type itself
     * can not be changed.
     */
    public void updateSubscriber(UUID subscriberUuid, MtbSubscriberDto dto) {
        // Admin-only, checked before the body or the UUID is examined.
        if (!accessBean.isAdminAccess()) {
            throw new ForbiddenException();
        }

        // Any mention of type in an update body, including an explicit null, is a 400, so a
        // subscriber can never change kind here.
        dto
                .getType()
                .ifExplicitNullOrProvidedThrow(() -> new BadRequestException("Type is not allowed in updates."));

        // getSubscriberType throws 404 for an unknown UUID, so that case is reported before any
        // field validation; a USER subscriber falls to the default branch and gets 400.
        SubscriberType type = getSubscriberType(subscriberUuid);
        switch (type) {
            case EMAIL -> updateEmailSubscriber(subscriberUuid, dto);
            case GROUP -> updateGroupSubscriber(subscriberUuid, dto);
            default ->
                    throw new BadRequestException("Unsupported type %s, only EMAIL or GROUP types allowed. ".formatted(type));
        }
    }

    /**
     * Deletes a subscriber. Only an email or group subscriber can be deleted through this endpoint.
     */
    public void deleteSubscriber(UUID subscriberUuid) {
        // Admin-only, checked before the subscriber is looked up.
        if (!accessBean.isAdminAccess()) {
            throw new ForbiddenException();
        }

        // The entity is fetched first so that remove receives a managed instance;
        // getSubscriberType then resolves the same UUID again only to classify it.
        SubscriberEntity subscriber = findSubscriber(subscriberUuid);
        SubscriberType type = getSubscriberType(subscriberUuid);
        // User subscribers are refused with 403, so only email and group subscribers are removed
        // here.
        if (type != SubscriberType.EMAIL && type != SubscriberType.GROUP) {
            throw new ForbiddenException("Only Email or Group Subscribers can be deleted through this endpoint.");
        }

        // The row is deleted when the transaction commits; the log entry uses the concrete entity
        // class name, for example EmailSubscriberEntity.
        em.remove(subscriber);
        loggingBean.logDelete(subscriber.getClass().getSimpleName(), subscriberUuid.toString());
    }

    /**
     * Returns a subscribers type.
     */
    public SubscriberType getSubscriberType(UUID subscriberUuid) {
        // findSubscriber returns one of the three entity kinds or throws 404, so unknown UUIDs
        // never reach this switch.
        SubscriberEntity subscriber = findSubscriber(subscriberUuid);
        return switch (subscriber) {
            case EmailSubscriberEntity ignored -> SubscriberType.EMAIL;
            case GroupSubscriberEntity ignored -> SubscriberType.GROUP;
            case UserSubscriberEntity ignored -> SubscriberType.USER;
            default ->
                    throw new IllegalArgumentException("Unsupported subscriber type: " + subscriber.getClass().getSimpleName());
        };
    }

    /**
     * The order of checks fixes which error a client sees: the repository is validated first, then
     * the caller's rights, then the model and its revisions, and the subscriber UUID is checked
     * last. A model is stored as several revision entities, and the subscription is kept on each
     * of them.
     */
    public MtbSubscriberDto createModelSubscriber(UUID repositoryUuid, UUID modelUuid, MtbSubscriberDto dto) {
        RepositoryEntity repositoryEntity = repositoryBean.validateAndGetRepository(repositoryUuid);
        validateManageModelSubscribers(repositoryUuid);

        List<ChartModelEntity> modelRevisions = getModelRevisionsOrThrow(modelUuid, repositoryUuid);

        // A missing subscriber UUID is a 400; an unknown one becomes a 404 through findSubscriber.
        if (dto.getUuid() == null) {
            throw new BadRequestException("Subscriber UUID must be provided to add a model subscriber.");
        }
        SubscriberEntity subscriber = findSubscriber(dto.getUuid());

        // Conflict is declared only when every revision already has the subscriber. For example,
        // with revisions r1, r2 and r3 and the subscriber on r1 only, there is no 409; the
        // subscriber is added to r2 and r3. Each check runs up to three count queries per
        // revision.
        boolean subscriberExistsForAllRevisions = modelRevisions.stream()
                .allMatch(modelRevision -> existsModelSubscriber(dto.getUuid(), modelRevision.getId()));

        if (subscriberExistsForAllRevisions) {
            throw new ConflictException("The subscriber with uuid %s already subscribes to the model with uuid %s."
                    .formatted(dto.getUuid(), modelUuid));
        }

        // Revisions that already have the subscriber are skipped, so the link is added only where
        // it is missing.
        modelRevisions.stream().filter(modelRevision -> !existsModelSubscriber(dto.getUuid(), modelRevision.getId()))
                .forEach(modelRevision -> modelRevision.addSubscriber(subscriber));

        // Marks the repository as changed; the entity is managed, so the new date is written at
        // commit.
        repositoryEntity.setLastModifiedDate(Instant.now());

        // The log records the subscriber's UUID under the label ModelSubscriber, not the model
        // UUID.
        loggingBean.logCreate("ModelSubscriber", dto.getUuid().toString());

        // Returns the subscriber itself as a DTO of its own kind, not the subscription.
        return switch (subscriber) {
            case EmailSubscriberEntity emailSubscriberEntity -> emailSubscriberDtoFrom(emailSubscriberEntity);
            case GroupSubscriberEntity groupSubscriberEntity -> groupSubscriberDtoFrom(groupSubscriberEntity);
            case UserSubscriberEntity userSubscriberEntity -> userSubscriberDtoFrom(userSubscriberEntity);
            default ->
                    throw new IllegalArgumentException("Unsupported subscriber type: " + subscriber.getClass().getSimpleName());
        };
    }

    /**
     * Mirrors createModelSubscriber, with the same order of checks and the same per-revision
     * handling.
     */
    public void deleteModelSubscriber(UUID repositoryUuid, UUID modelUuid, UUID subscriberUuid) {
        RepositoryEntity repositoryEntity = repositoryBean.validateAndGetRepository(repositoryUuid);
        validateManageModelSubscribers(repositoryUuid);

        List<ChartModelEntity> modelRevisions = getModelRevisionsOrThrow(modelUuid, repositoryUuid);

        SubscriberEntity subscriber = findSubscriber(subscriberUuid);

        // Anything to remove is enough: with revisions r1, r2 and r3 and the subscriber on r2
        // only, the call succeeds and removes it from r2. Only when no revision has it does the
        // call fail with 409.
        boolean subscriberExistsForAnyRevision = modelRevisions.stream()
                .anyMatch(modelRevision -> existsModelSubscriber(subscriberUuid, modelRevision.getId()));

        if (!subscriberExistsForAnyRevision) {
            throw new ConflictException("The subscriber with uuid %s does not subscribe to the model with uuid %s."
                    .formatted(subscriberUuid, modelUuid));
        }

        // Only revisions that currently hold the subscriber are changed.
        modelRevisions.stream().filter(modelRevision -> existsModelSubscriber(subscriberUuid, modelRevision.getId()))
                .forEach(modelRevision -> modelRevision.removeSubscriber(subscriber));

        // Same last-modified update as on creation, written at commit.
        repositoryEntity.setLastModifiedDate(Instant.now());

        loggingBean.logDelete("ModelSubscriber", subscriberUuid.toString());
    }

    /**
     * Unlike getAllSubscribers, paging here happens in the database, and a non-group UUID is
     * rejected first by validateAndGetGroupSubscriber.
     */
    public PageDto<MtbSubscriberDto> getGroupSubscriberMembers(UUID groupSubscriberUuid,
                                                               ResourceListParameters listParameters) {
        GroupSubscriberEntity groupSubscriberEntity = validateAndGetGroupSubscriber(groupSubscriberUuid);

        // NumberUtils turns the raw list parameters into ints, with 0 and 10 given as the fallback
        // values.
        int startAt = NumberUtils.parseNonNegativeInt(listParameters.getStartAt(), 0, "startAt");
        int maxResults = NumberUtils.parseMaxResults(listParameters.getMaxResults(), 10);

        Long groupSubscriberId = groupSubscriberEntity.getId();
        // The total counts all members of the group, not just this page. For example, with 23
        // members, startAt 20 and maxResults 10, the page holds 3 entries and total is 23.
        long total = em.createNamedQuery("GroupSubscriberMemberEntity.countByGroupSubscriberId", Long.class).
                setParameter("groupSubscriberId", groupSubscriberId).
                getSingleResult();

        // Each member row becomes a DTO carrying the member's own UUID, through
        // groupSubscriberMemberDtoFrom.
        List<MtbSubscriberDto> data = em.createNamedQuery("GroupSubscriberMemberEntity.findPageByGroupSubscriberId",
                        GroupSubscriberMemberEntity.class).
                setParameter("groupSubscriberId", groupSubscriberId).
                setFirstResult(startAt).
                setMaxResults(maxResults).
                getResultStream().
                map(this::groupSubscriberMemberDtoFrom).
                toList();

        // startAt and maxResults echo the requested values, not the number of entries actually
        // returned.
        PageDto<MtbSubscriberDto> page = new PageDto<>();
        page.setStartAt(startAt);
        page.setMaxResults(maxResults);
        page.setTotal(total);
        page.setData(data);

        return page;
    }

    /**
     * Scans the group's member collection in memory, comparing string UUIDs, so a member UUID that
     * belongs to another group yields 404.
     */
    public MtbSubscriberDto getGroupSubscriberMember(UUID groupSubscriberUuid, UUID groupSubscriberMemberUuid) {
        GroupSubscriberEntity groupSubscriberEntity = validateAndGetGroupSubscriber(groupSubscriberUuid);

        return groupSubscriberEntity.getGroupSubscriberMembers().
                stream().
                filter(member -> member.getUuid().equals(groupSubscriberMemberUuid.toString())).
                findFirst().
                map(this::groupSubscriberMemberDtoFrom).
                orElseThrow(() -> new NotFoundException("No member with UUID %s found in group subscriber with UUID %s.".
                        formatted(groupSubscriberMemberUuid, groupSubscriberUuid)));
    }

    /**
     * The DTO's UUID is the membership's UUID, not the underlying subscriber's UUID. Names, email
     * and type come from whichever side is set, and the email side is checked first; a member with
     * neither side set is reported as 500.
     */
    private MtbSubscriberDto groupSubscriberMemberDtoFrom(GroupSubscriberMemberEntity member) {
        MtbSubscriberDto dto = new MtbSubscriberDto();
        dto.setUuid(UUID.fromString(member.getUuid()));

        if (member.getEmailSubscriberMember() != null) {
            EmailSubscriberEntity emailMember = member.getEmailSubscriberMember();
            dto.setFirstName(provided(emailMember.getFirstName()));
            dto.setLastName(provided(emailMember.getLastName()));
            dto.setEmail(provided(emailMember.getEmail()));
            dto.setType(provided(MtbSubscriberDto.SubscriberType.EMAIL));
        } else if (member.getUserSubscriberMember() != null) {
            UserSubscriberEntity userMember = member.getUserSubscriberMember();
            dto.setFirstName(provided(userMember.getFirstName()));
            dto.setLastName(provided(userMember.getLastName()));
            dto.setEmail(provided(userMember.getEmail()));
            dto.setType(provided(MtbSubscriberDto.SubscriberType.USER));
            // Only user members carry a user UUID, parsed from the stored user id string.
            dto.setUserUuid(provided(UUID.fromString(userMember.getUserId())));
        } else {
            throw new InternalServerErrorException("Invalid member state: member with UUID %s has neither email nor user subscriber set.".
                    formatted(member.getUuid()));
        }

        return dto;
    }

    /**
     * The UUID in the body names an existing email or user subscriber. The method then checks
     * duplicates, rejects a UUID that resolves to both kinds, and reports a group or unknown UUID;
     * only then does it persist the membership.
     */
    public MtbGroupSubscriberMemberDto addGroupSubscriberMember(UUID groupSubscriberUuid, MtbSubscriberDto memberDto) {
        GroupSubscriberEntity groupSubscriberEntity = validateAndGetGroupSubscriber(groupSubscriberUuid);

        UUID subscriberUuid = memberDto.getUuid();
        if (subscriberUuid == null) {
            throw new BadRequestException("Subscriber UUID must be provided to add a member to group subscriber.");
        }

        // Both kinds are probed because the body does not say which kind the UUID belongs to.
        UserSubscriberEntity userSubscriberEntity = getUserSubscriberBy(subscriberUuid);
        EmailSubscriberEntity emailSubscriberEntity = getEmailSubscriberBy(subscriberUuid);

        // A member matches when its user side equals the found user or its email side equals the
        // found email. A lookup that returned null never matches, because equals(null) is false,
        // so an unknown UUID passes this check and is reported below.
        boolean alreadyMember = groupSubscriberEntity.getGroupSubscriberMembers().stream().anyMatch(
                m -> (m.getUserSubscriberMember() != null && m.getUserSubscriberMember().equals(userSubscriberEntity)) ||
                        (m.getEmailSubscriberMember() != null && m.getEmailSubscriberMember().equals(emailSubscriberEntity)));

        if (alreadyMember) {
            throw new ConflictException("Subscriber with UUID %s is already a member of this group.".formatted(subscriberUuid));
        }

        // One UUID resolving to both an email and a user subscriber breaks the rule that a UUID
        // names one subscriber; this is a server-side 500 rather than a client error.
        if (userSubscriberEntity != null && emailSubscriberEntity != null) {
            throw new InternalServerErrorException("Both user and email subscribers are available for the UUID %s.".
                    formatted(subscriberUuid));
        }

        MtbGroupSubscriberMemberDto mtbGroupSubscriberMemberDto = new MtbGroupSubscriberMemberDto();
        GroupSubscriberMemberEntity groupSubscriberMemberEntity = new GroupSubscriberMemberEntity();
        groupSubscriberMemberEntity.setGroupSubscriber(groupSubscriberEntity);
        if (userSubscriberEntity != null) {
            groupSubscriberMemberEntity.setUserSubscriberMember(userSubscriberEntity);
            mtbGroupSubscriberMemberDto.setUserSubscriber(ofNullable(userSubscriberDtoFrom(userSubscriberEntity)));
        } else if (emailSubscriberEntity != null) {
            groupSubscriberMemberEntity.setEmailSubscriberMember(emailSubscriberEntity);
            mtbGroupSubscriberMemberDto.setEmailSubscriber(ofNullable(emailSubscriberDtoFrom(emailSubscriberEntity)));
        } else {
            // Neither kind matched: a group UUID gets 400 because groups cannot be members, and
            // anything else gets 404.
            if (getGroupSubscriberBy(subscriberUuid) != null) {
                throw new BadRequestException("Only USER OR EMAIL subscribers can be added as members to a group subscriber.");
            } else {
                throw new NotFoundException("No subscriber with UUID %s found.".formatted(subscriberUuid));
            }
        }

        // The member's UUID is read from the entity only after persist, since nothing in this
        // method assigns one.
        em.persist(groupSubscriberMemberEntity);

        // Also registers the new member on the group entity, whose member collection is what the
        // lookup and delete methods in this class scan.
        groupSubscriberEntity.addGroupSubscriberMember(groupSubscriberMemberEntity);

        loggingBean.logCreate(GroupSubscriberMemberEntity.class.getSimpleName(), groupSubscriberMemberEntity.getUuid());

        // The returned UUID identifies the membership, which is the UUID that
        // getGroupSubscriberMember and deleteGroupSubscriberMember expect.
        mtbGroupSubscriberMemberDto.setUuid(UUID.fromString(groupSubscriberMemberEntity.getUuid()));
        return mtbGroupSubscriberMemberDto;
    }

    /**
     * The member is located within this group's own collection, so a member UUID from another
     * group is a 404.
     */
    public void deleteGroupSubscriberMember(UUID groupSubscriberUuid, UUID groupSubscriberMemberUuid) {
        GroupSubscriberEntity groupSubscriberEntity = validateAndGetGroupSubscriber(groupSubscriberUuid);

        GroupSubscriberMemberEntity groupSubscriberMemberEntity = groupSubscriberEntity.getGroupSubscriberMembers().stream()
                .filter(member -> member.getUuid().equals(groupSubscriberMemberUuid.toString()))
                .findFirst()
                .orElseThrow(() -> new NotFoundException("No member with UUID %s found in group subscriber with UUID %s.".
                        formatted(groupSubscriberMemberUuid, groupSubscriberUuid)));

        boolean hasUser = groupSubscriberMemberEntity.getUserSubscriberMember() != null;
        boolean hasEmail = groupSubscriberMemberEntity.getEmailSubscriberMember() != null;

        // Exactly one side must be set: user only gives true ^ false = true and is deleted, while
        // both sides or neither gives false and a 500, with nothing removed.
        if (hasUser ^ hasEmail) {
            // The member is taken out of the group's collection before remove, so within this
            // transaction neither the group nor the persistence context still holds it.
            groupSubscriberEntity.removeGroupSubscriberMember(groupSubscriberMemberEntity);

            em.remove(groupSubscriberMemberEntity);

            loggingBean.logDelete(GroupSubscriberMemberEntity.class.getSimpleName(), groupSubscriberMemberEntity.getUuid());
        } else {
            throw new InternalServerErrorException("Member with UUID %s has invalid state (must be exactly one of user or email subscriber)".
                    formatted(groupSubscriberMemberUuid));
        }
    }

    /**
     * Admins pass; anyone else needs both general access to the repository and MANAGE_WORKFLOW on
     * it, which is one check stricter than validatePrivileges.
     */
    private void validateManageModelSubscribers(UUID repositoryUuid) {
        if (!accessBean.isAdminAccess() &&
                (!accessBean.isAllowedAccessTo(repositoryUuid) || !accessBean.hasPrivilege(repositoryUuid, Privileges.Privilege.MANAGE_WORKFLOW))) {
            throw new ForbiddenException("User '%s' don't have permissions for this action on the repository '%s'"
                    .formatted(accessBean.getUserId(), repositoryUuid));
        }
    }

    /**
     * Tells the client why a UUID is not a group: 400 when it is an email or user subscriber, 404
     * when it matches nothing. This costs up to three queries.
     */
    private GroupSubscriberEntity validateAndGetGroupSubscriber(UUID groupSubscriberUuid) {
        GroupSubscriberEntity groupSubscriberEntity = getGroupSubscriberBy(groupSubscriberUuid);
        if (groupSubscriberEntity == null) {
            EmailSubscriberEntity emailSubscriberEntity = getEmailSubscriberBy(groupSubscriberUuid);
            if (emailSubscriberEntity != null) {
                throw new BadRequestException("Subscriber with UUID %s is an email subscriber, not a group subscriber.".
                        formatted(groupSubscriberUuid));
            }

            UserSubscriberEntity userSubscriberEntity = getUserSubscriberBy(groupSubscriberUuid);
            if (userSubscriberEntity != null) {
                throw new BadRequestException("Subscriber with UUID %s is a user subscriber, not a group subscriber.".
                        formatted(groupSubscriberUuid));
            }

            throw new NotFoundException("No group subscriber with UUID %s found.".formatted(groupSubscriberUuid));
        }
        return groupSubscriberEntity;
    }

    /**
     * Probes email, then group, then user, and returns the first hit; an unknown UUID costs three
     * queries and ends in 404.
     */
    private SubscriberEntity findSubscriber(UUID subscriberUuid) {
        SubscriberEntity subscriber = getEmailSubscriberBy(subscriberUuid);
        if (subscriber == null) {
            subscriber = getGroupSubscriberBy(subscriberUuid);
            if (subscriber == null) {
                subscriber = getUserSubscriberBy(subscriberUuid);
                if (subscriber == null) {
                    throw new NotFoundException("No subscriber with id %s found.".formatted(subscriberUuid));
                }
            }
        }
        return subscriber;
    }

    /**
     * The fields are checked in order, so a body missing both names is reported as missing
     * FirstName. The email must not already belong to any email or user subscriber.
     */
    private MtbSubscriberDto createEmailSubscriber(MtbSubscriberDto dto) {
        EmailSubscriberEntity newSubscriber = new EmailSubscriberEntity();

        dto
                .getFirstName()
                .ifNotProvided(() -> {
                    throw new BadRequestException("FirstName is missing when creating email subscriber.");
                })
                .ifProvided(newSubscriber::setFirstName);
        dto
                .getLastName()
                .ifNotProvided(() -> {
                    throw new BadRequestException("LastName is missing when creating email subscriber.");
                })
                .ifProvided(newSubscriber::setLastName);

        dto.getEmail()
                .ifNotProvided(() -> {
                    throw new BadRequestException("Email is missing when creating email subscriber.");
                })
                .ifProvided(email -> {
                    validateEmail(email);
                    newSubscriber.setEmail(email);
                });

        // The UUID used for the log and the DTO is read after persist, since this method does not
        // set one.
        em.persist(newSubscriber);

        loggingBean.logCreate(EmailSubscriberEntity.class.getSimpleName(), newSubscriber.getUuid());

        return emailSubscriberDtoFrom(newSubscriber);
    }

    /**
     * Checks uniqueness across both user and email subscribers, so one address cannot belong to
     * two subscribers of either kind; a duplicate is a 400, not a 409.
     */
    private void validateEmail(String email) {
        if (existsSubscriberWith(email)) {
            throw new BadRequestException("Subscriber with Email %s already exists.".formatted(email));
        }
    }

    /**
     * Unlike email subscribers, the group's UUID is assigned here before persist. Group names are
     * required but are not checked for uniqueness.
     */
    private MtbSubscriberDto createGroupSubscriber(MtbSubscriberDto dto) {
        GroupSubscriberEntity newSubscriber = new GroupSubscriberEntity();

        newSubscriber.setUuid(UUID.randomUUID().toString());

        dto
                .getGroupName()
                .ifNotProvided(() -> {
                    throw new BadRequestException("GroupName is missing when creating group subscriber.");
                })
                .ifProvided(newSubscriber::setGroupName);

        em.persist(newSubscriber);

        loggingBean.logCreate(GroupSubscriberEntity.class.getSimpleName(), newSubscriber.getUuid());

        return groupSubscriberDtoFrom(newSubscriber);
    }

    /**
     * At least one of firstName, lastName or email must be provided, otherwise 400; each provided
     * field is applied and the others are left unchanged.
     */
    private void updateEmailSubscriber(UUID subscriberUuid, MtbSubscriberDto dto) {
        EmailSubscriberEntity emailSubscriber = getEmailSubscriberBy(subscriberUuid);
        if (emailSubscriber == null) {
            throw new NotFoundException("Email subscriber with id %s not found.".formatted(subscriberUuid));
        }

        if (dto.getFirstName().isNotProvided() && dto.getLastName().isNotProvided() && dto.getEmail().isNotProvided()) {
            throw new BadRequestException("FirstName, lastName or email must be provided.");
        }

        dto.getFirstName().ifProvided(emailSubscriber::setFirstName);
        dto.getLastName().ifProvided(emailSubscriber::setLastName);
        // Uniqueness is checked only when the address changes, so resending the stored email does
        // not collide with itself; Objects.equals also copes with a null stored email.
        dto.getEmail().ifProvided(email -> {
            if (!Objects.equals(emailSubscriber.getEmail(), email)) {
                validateEmail(email);
            }
            emailSubscriber.setEmail(email);
        });

        loggingBean.logUpdate(EmailSubscriberEntity.class.getSimpleName(), subscriberUuid.toString());
    }

    /**
     * A group update must carry groupName: a missing name or an explicit null is a 400.
     */
    private void updateGroupSubscriber(UUID subscriberUuid, MtbSubscriberDto dto) {
        GroupSubscriberEntity groupSubscriber = getGroupSubscriberBy(subscriberUuid);
        if (groupSubscriber == null) {
            throw new NotFoundException("Group subscriber with id %s not found.".formatted(subscriberUuid));
        }

        dto
                .getGroupName()
                .ifProvided(groupSubscriber::setGroupName)
                .ifNotProvidedThrow(() -> new BadRequestException("GroupName must be provided."))
                .ifExplicitNullThrow(() -> new BadRequestException("GroupName can not be null."));

        loggingBean.logUpdate(GroupSubscriberEntity.class.getSimpleName(), subscriberUuid.toString());
    }

    /**
     * UUID.fromString throws IllegalArgumentException if a stored UUID string is malformed; every
     * field is wrapped as provided, so it is present in the output.
     */
    private MtbSubscriberDto emailSubscriberDtoFrom(EmailSubscriberEntity subscriberEntity) {
        MtbSubscriberDto subscriberDto = new MtbSubscriberDto();
        subscriberDto.setUuid(UUID.fromString(subscriberEntity.getUuid()));
        subscriberDto.setType(provided(SubscriberType.EMAIL));
        subscriberDto.setFirstName(provided(subscriberEntity.getFirstName()));
        subscriberDto.setLastName(provided(subscriberEntity.getLastName()));
        subscriberDto.setEmail(provided(subscriberEntity.getEmail()));

        return subscriberDto;
    }

    /**
     * Group DTOs carry only the UUID, type and group name; the name and email fields are left
     * unset.
     */
    private MtbSubscriberDto groupSubscriberDtoFrom(GroupSubscriberEntity subscriberEntity) {
        MtbSubscriberDto subscriberDto = new MtbSubscriberDto();
        subscriberDto.setUuid(UUID.fromString(subscriberEntity.getUuid()));
        subscriberDto.setType(provided(SubscriberType.GROUP));
        subscriberDto.setGroupName(provided(subscriberEntity.getGroupName()));
        return subscriberDto;
    }

    /**
     * User DTOs also carry the linked user's UUID, parsed from the stored user id string.
     */
    private MtbSubscriberDto userSubscriberDtoFrom(UserSubscriberEntity subscriberEntity) {
        MtbSubscriberDto subscriberDto = new MtbSubscriberDto();
        subscriberDto.setUuid(UUID.fromString(subscriberEntity.getUuid()));
        subscriberDto.setUserUuid(provided(UUID.fromString(subscriberEntity.getUserId())));
        subscriberDto.setType(provided(SubscriberType.USER));
        subscriberDto.setFirstName(provided(subscriberEntity.getFirstName()));
        subscriberDto.setLastName(provided(subscriberEntity.getLastName()));
        subscriberDto.setEmail(provided(subscriberEntity.getEmail()));
        return subscriberDto;
    }

    /**
     * Retrieves the count of subscribers of the given type.
     *
     * @return the count of subscribers
     */
    private Long countSubscribersByType(SubscriberType type) {
        // The switch has no default and covers all four type constants, so adding a constant
        // without a case here stops compilation.
        return switch (type) {
            case EMAIL -> countAllEmailSubscribers();
            case GROUP -> countAllGroupSubscribers();
            case ALL -> countAllSubscribers();
            case USER -> countAllUserSubscribers();
        };
    }

    /**
     * Counts all email subscribers from the database.
     *
     * @return The total number of email subscribers currently stored in the database
     */
    private Long countAllEmailSubscribers() {
        // The untyped named query is cast to Long; the query itself must return a single count.
        return (Long) em.createNamedQuery("EmailSubscriberEntity.count").getSingleResult();
    }

    private Long countAllGroupSubscribers() {
        return (Long) em.createNamedQuery("GroupSubscriberEntity.count").getSingleResult();
    }

    private Long countAllUserSubscribers() {
        return (Long) em.createNamedQuery("UserSubscriberEntity.count").getSingleResult();
    }

    /**
     * Counts user subscribers first and skips the email-subscriber query when a match is found.
     */
    private boolean existsSubscriberWith(String email) {
        Long userSubscriberCount = em.createNamedQuery("UserSubscriberEntity.countUserSubscribersWithEmail",
                        Long.class).
                setParameter("email", email).
                getSingleResult();
        if (userSubscriberCount > 0L) {
            return true;
        }

        Long emailSubscriberCount = em.createNamedQuery("EmailSubscriberEntity.countEmailSubscribersWithEmail",
                        Long.class).
                setParameter("email", email).
                getSingleResult();
        return emailSubscriberCount > 0L;
    }

    /**
     * Tests whether the UUID is linked to one model revision as a user, group or email subscriber;
     * it stops at the first positive count, so it costs one to three queries per revision checked.
     */
    private boolean existsModelSubscriber(UUID subscriberUuid, Long modelId) {
        String subscriberUuidString = subscriberUuid.toString();
        Long userSubscriberCount = em.createNamedQuery("UserSubscriberEntity.countUserSubscribersInModelWithUuid",
                        Long.class).
                setParameter("uuid", subscriberUuidString).
                setParameter("modelId", modelId).
                getSingleResult();
        if (userSubscriberCount > 0L) {
            return true;
        }

        Long groupSubscriberCount = em.createNamedQuery("GroupSubscriberEntity.countGroupSubscribersInModelWithUuid",
                        Long.class).
                setParameter("uuid", subscriberUuidString).
                setParameter("modelId", modelId).
                getSingleResult();
        if (groupSubscriberCount > 0L) {
            return true;
        }

        Long emailSubscriberCount = em.createNamedQuery("EmailSubscriberEntity.countEmailSubscribersInModelWithUuid",
                        Long.class).
                setParameter("uuid", subscriberUuidString).
                setParameter("modelId", modelId).
                getSingleResult();
        return emailSubscriberCount > 0L;
    }

    /**
     * The return value of validateAndGetModel is not used; the call is made for its checks, and an
     * empty revision list still ends in 404.
     */
    private List<ChartModelEntity> getModelRevisionsOrThrow(UUID modelUuid, UUID repositoryUuid) {
        modelBean.validateAndGetModel(modelUuid, repositoryUuid);

        List<ChartModelEntity> modelRevisions = modelBean.getModelRevisionsByUuidAndRepoUuid(modelUuid, repositoryUuid);
        if (modelRevisions.isEmpty()) {
            throw new NotFoundException("Model with uuid %s does not exist in the repository with uuid %s.".
                    formatted(modelUuid, repositoryUuid));
        }

        return modelRevisions;
    }

    /**
     * Counts all subscribers from the database.
     *
     * @return The total number of subscribers currently stored in the database
     */
    private Long countAllSubscribers() {
        // Runs three separate count queries and adds the unboxed results.
        return countAllEmailSubscribers() + countAllGroupSubscribers() + countAllUserSubscribers();
    }

    /**
     * Selects subscribers by type, applies the restrictions from the search query and sorts the result.
     *
     * @param subscriberDtoMap The map of subscriber Dtos grouped by their type
     * @param type             The subscriber type to return, or ALL for every type
     * @param sortBy           The field to sort by
     * @param startAt          Represent the starting index for the pagination of the subscriber's information
     * @param maxResults       Represent the max number of subscribers to fetch
     * @param sortDirection    true to sort in ascending order, false for descending order
     * @param restrictionsMap  Map of filtered fields to refine retrieved Subscriber information
     */
    private Map<String, Object> structureResponse(
            Map<SubscriberType, List<MtbSubscriberDto>> subscriberDtoMap,
            SubscriberType type,
            SubscriberFields sortBy,
            int startAt,
            int maxResults,
            boolean sortDirection,
            Map<SubscriberFields, String> restrictionsMap) {
        // First filter - if type allows that. Don't filter if the type is ALL.
        List<MtbSubscriberDto> filteredSubscribers = retrieveSubscriberByType(subscriberDtoMap, type);
        // Second filter
        List<MtbSubscriberDto> filteredAndSortedSubscribers =
                sortSubscribersByField(filteredSubscribers.stream()
                        .filter(sub -> restrictionsMap == null || filterByCriteria(sub, restrictionsMap))
                        .collect(Collectors.toList()), sortBy, sortDirection);
        // LinkedHashMap keeps the keys in the order startAt, maxResults, total, data in the
        // response.
        Map<String, Object> structuredResponse = new LinkedHashMap<>();
        structuredResponse.put("startAt", startAt);
        structuredResponse.put("maxResults", maxResults);
        // The page is clamped to the filtered list, which assumes non-negative startAt and
        // maxResults. With 25 matches, startAt 20 and maxResults 10, from is 20 and to is 20 +
        // min(10, 5) = 25, giving 5 items; startAt 30 gives from = to = 25 and an empty page. The
        // total is the filtered count, and the slice is copied out of the sorted list.
        int size = filteredAndSortedSubscribers.size();
        int from = Math.min(startAt, size);
        int to = from + Math.min(maxResults, size - from);
        structuredResponse.put("total", (long) size);
        structuredResponse.put("data", new ArrayList<>(filteredAndSortedSubscribers.subList(from, to)));

        return structuredResponse;
    }

    /**
     * Adapts a getter that returns an InputField into a sort key, unwrapping the value or falling
     * back to null through the supplier, so that nullsLast can place absent values.
     */
    private static <T, U> Function<T, U> inputFieldKeyExtractor(Function<T, InputField<U>> inputFieldGetter) {
        return t -> inputFieldGetter.apply(t).orElse(() -> null);
    }

    private List<MtbSubscriberDto> sortSubscribersByField(List<MtbSubscriberDto> subscribers,
                                                          SubscriberFields sortBy,
                                                          boolean sortDirection) {
        // Define the comparator based on the sorting field
        Comparator<MtbSubscriberDto> comparator = null;

        // sortBy must not be null: a switch on a null enum throws NullPointerException. In
        // descending order, reversed() also flips nullsLast, so absent values come first.
        switch (sortBy) {
            // The UUID is a plain field rather than an InputField, so it is compared directly.
            case UUID -> comparator = Comparator.comparing(MtbSubscriberDto::getUuid, Comparator.nullsLast(Comparator.naturalOrder()));
            case TYPE -> comparator = Comparator.comparing(inputFieldKeyExtractor(MtbSubscriberDto::getType), Comparator.nullsLast(Comparator.naturalOrder()));
            case USERID -> comparator = Comparator.comparing(inputFieldKeyExtractor(MtbSubscriberDto::getUserUuid), Comparator.nullsLast(Comparator.naturalOrder()));
            case EMAIL -> comparator = Comparator.comparing(inputFieldKeyExtractor(MtbSubscriberDto::getEmail), Comparator.nullsLast(Comparator.naturalOrder()));
            case LAST_NAME -> comparator = Comparator.comparing(inputFieldKeyExtractor(MtbSubscriberDto::getLastName), Comparator.nullsLast(Comparator.naturalOrder()));
            case FIRST_NAME -> comparator = Comparator.comparing(inputFieldKeyExtractor(MtbSubscriberDto::getFirstName), Comparator.nullsLast(Comparator.naturalOrder()));
            case GROUP_NAME -> comparator = Comparator.comparing(inputFieldKeyExtractor(MtbSubscriberDto::getGroupName), Comparator.nullsLast(Comparator.naturalOrder()));
            default -> logger.warning("Invalid sortBy parameter: " + sortBy);
        }

        // The list is sorted in place, and the same list is returned.
        if (comparator != null) {
            if (sortDirection) {
                subscribers.sort(comparator);
            } else {
                subscribers.sort(comparator.reversed());
            }
        }

        return subscribers;
    }

    /**
     * ALL concatenates the per-type lists in the map's iteration order before sorting; otherwise
     * the one type's list is copied, and a type with no rows gives an empty list.
     */
    private List<MtbSubscriberDto> retrieveSubscriberByType(Map<SubscriberType, List<MtbSubscriberDto>> subscriberDtoMap,
                                                            SubscriberType type) {
        if (type == SubscriberType.ALL) {
            List<MtbSubscriberDto> allSubscribers = new ArrayList<>();

            for (List<MtbSubscriberDto> subscribers : subscriberDtoMap.values()) {
                allSubscribers.addAll(subscribers);
            }

            return allSubscribers;
        }

        return new ArrayList<>(subscriberDtoMap.getOrDefault(type, Collections.emptyList()));
    }

    /**
     * Restrictions are combined with AND: every field is checked, and fields with no restriction
     * always pass.
     */
    private boolean filterByCriteria(MtbSubscriberDto subscriber, Map<SubscriberFields, String> restrictionsMap) {

        for (SubscriberFields field : SubscriberFields.values()) {
            if (!filterSingleField(subscriber, field, restrictionsMap)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Matching is exact and case-sensitive except for TYPE, where the filter is upper-cased, so
     * "email" matches EMAIL. UUIDs compare through toString, which gives lowercase hex, so an
     * uppercase UUID filter does not match.
     */
    boolean filterSingleField(MtbSubscriberDto subscriber, SubscriberFields field,
                              Map<SubscriberFields, String> restrictionsMap) {

        String filterValue = restrictionsMap.get(field);
        if (filterValue == null || filterValue.isEmpty()) {
            return true; // No filter for this field, so we don't filter it
        }

        // The switch has no default and covers all seven field constants, so a new field needs a
        // case here as well as in sortSubscribersByField.
        return switch (field) {
            case UUID -> Objects.equals(subscriber.getUuid().toString(), filterValue);
            // An absent type unwraps to null, which never equals a non-empty filter, so
            // subscribers without a type are excluded once TYPE is restricted.
            case TYPE -> Objects.equals(subscriber.getType().map(Enum::toString).orElse(() -> null), filterValue.toUpperCase());
            case USERID -> Objects.equals(subscriber.getUserUuid().map(UUID::toString).orElse(() -> null), filterValue);
            case EMAIL -> Objects.equals(subscriber.getEmail().orElse(() -> null), filterValue);
            case LAST_NAME -> Objects.equals(subscriber.getLastName().orElse(() -> null), filterValue);
            case FIRST_NAME -> Objects.equals(subscriber.getFirstName().orElse(() -> null), filterValue);
            case GROUP_NAME -> Objects.equals(subscriber.getGroupName().orElse(() -> null), filterValue);
        };
    }


}
