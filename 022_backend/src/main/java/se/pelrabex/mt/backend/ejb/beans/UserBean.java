/*
 * Resolves users by id and manages their per-provider key-value properties. A lookup that finds no
 * stored user may create one from the caller's session, but only when the id is the caller's own
 * and the session carries provisioning data; privilege bits and groups also come from that
 * session. Creating, updating, deleting and reading properties all require the caller to be that
 * user or to have admin access, and each property is tagged with the provider that created it, so
 * another provider's updates and deletes are refused.
 */
package se.pelrabex.mt.backend.ejb.beans;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.NotFoundException;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import se.pelrabex.mt.backend.ConflictException;
import se.pelrabex.mt.backend.dto.MtbPropertiesDto;
import se.pelrabex.mt.backend.web.auth.AuthenticatedUserSession;
import se.pelrabex.mt.backend.web.db.entities.GroupEntity;
import se.pelrabex.mt.backend.web.db.entities.UserEntity;
import se.pelrabex.mt.backend.web.db.entities.UserPropertiesEntity;
import se.pelrabex.mt.backend.web.db.entities.UserPropertiesId;
import se.pelrabex.mt.backend.web.utils.EntityCopier;

/**
 * Every public method joins the caller's transaction or starts one, so a user provisioned inside
 * getUserBy commits or rolls back together with the surrounding work, such as the property written
 * by createProperty.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class UserBean {

    @PersistenceContext(unitName = "mt-backend")
    EntityManager entityManager;

    @Inject
    private LoggingBean auditLogger;

    @Inject
    private AccessBean accessBean;

    @Inject
    private GroupBean groupBean;

    @Inject
    private Provider<HttpServletRequest> httpRequest;

    /**
     * Queries the system for user with a given userId
     * 
     * @param userId
     * @return UserEntity if exactly one is found
     * @throws BadRequestException if userId is null or blank
     */
    public Optional<UserEntity> getUserBy(String userId) {
        if (userId == null || userId.isBlank()) {
            throw new BadRequestException("User ID cannot be null or empty.");
        }

        try {
            // getSingleResult throws NoResultException when no row matches, which leads to the
            // provisioning attempt below; more than one match is not caught here and propagates to
            // the caller.
            return Optional.of(entityManager.createNamedQuery("user.byUserId", UserEntity.class)
                    .setParameter("userId", userId).getSingleResult());
        } catch (NoResultException ignore) {
            return provisionCurrentUser(userId);
        }
    }

    private Optional<UserEntity> provisionCurrentUser(String userId) {
        // Only the currently authenticated caller can be provisioned, so looking up someone else's
        // missing id returns empty instead of creating a record.
        if (!Objects.equals(accessBean.getUserId(), userId)) {
            return Optional.empty();
        }

        HttpSession session = currentSession();
        // API-key sessions never provision a user, and without an existing session there is no
        // identity data to build one from.
        if (session == null || Boolean.TRUE.equals(session.getAttribute("application.api_key"))) {
            return Optional.empty();
        }

        AuthenticatedUserSession jwtUser = AuthenticatedUserSession.from(session);
        if (jwtUser == null || !jwtUser.hasProvisioningState()) {
            return Optional.empty();
        }

        UserEntity user = new UserEntity(
                userId,
                java.util.Objects.requireNonNullElse(jwtUser.firstName(), ""),
                java.util.Objects.requireNonNullElse(jwtUser.lastName(), ""),
                jwtUser.contentAdmin(),
                false);
        user.setGlobalID(jwtUser.email());
        user.setPrivileges(privileges(jwtUser));
        addKnownGroups(user, jwtUser);
        // Persisted in the current transaction and then audited under its user id; the caller gets
        // back the managed instance.
        entityManager.persist(user);
        auditLogger.logCreate(UserEntity.class.getSimpleName(), user.getUserId());
        return Optional.of(user);
    }

    private HttpSession currentSession() {
        try {
            HttpServletRequest request = httpRequest.get();
            // getSession(false) never creates a session, so a request without one yields null; any
            // runtime failure while obtaining the request is treated the same way.
            return request == null ? null : request.getSession(false);
        } catch (RuntimeException ignore) {
            return null;
        }
    }

    /**
     * Builds the privilege bit mask from session flags: bit 0 for managing repositories and bit 1
     * for accepting drafts. Both flags give 1 | 2 = 3, only accepting drafts gives 2, and neither
     * gives 0.
     */
    private long privileges(AuthenticatedUserSession jwtUser) {
        long privileges = 0L;
        if (jwtUser.manageRepositories()) {
            privileges |= 1L;
        }
        if (jwtUser.acceptDrafts()) {
            privileges |= 1L << 1;
        }
        return privileges;
    }

    private void addKnownGroups(UserEntity user, AuthenticatedUserSession jwtUser) {
        // Each group id from the session is looked up; ids that resolve to nothing, or to a group
        // whose id is null or negative, are skipped silently, so unknown groups do not block
        // provisioning.
        for (String groupId : jwtUser.groups()) {
            groupBean.getGroupBy(groupId)
                    .filter(group -> group.getId() != null && group.getId() >= 0)
                    .ifPresent(group -> addGroup(user, group));
        }
    }

    /**
     * Updates both sides of the user-group association so the in-memory entities agree before the
     * user is persisted.
     */
    private void addGroup(UserEntity user, GroupEntity group) {
        user.getGroups().add(group);
        group.addUserEntity(user);
    }

    /**
     * Queries the system for a user property entry with a given id and provider id
     * 
     * @param id
     * @param providerId
     * @return User properties
     * @throws BadRequestException if providerId is null or blank or if id fields
     *                             are null
     */
    public Optional<UserPropertiesEntity> getUserProperty(UserPropertiesId id, String providerId) {
        // All key parts must be non-null and the provider non-blank; violations are bad requests
        // rather than an empty result.
        if (id == null
                || id.getUserId() == null
                || id.getKey() == null) {
            throw new BadRequestException("UserPropertiesId and its fields cannot be null.");
        }
        if (providerId == null || providerId.isBlank()) {
            throw new BadRequestException("Provider ID cannot be null or empty.");
        }

        try {
            // Matches user id, key and provider together, so a property stored under another
            // provider counts as absent.
            return Optional.of(entityManager.createNamedQuery("user.byUserProperty", UserPropertiesEntity.class)
                    .setParameter("userId", id.getUserId())
                    .setParameter("key", id.getKey())
                    .setParameter("providerId", providerId)
                    .getSingleResult());

        } catch (NoResultException ignore) {
            return Optional.empty();
        }
    }

    /**
     * Persists new property item for user and provider when it does not exist yet.
     * 
     * @param propDto
     * @param userUuid
     * @param providerId
     * @return the created property
     */
    public MtbPropertiesDto createProperty(MtbPropertiesDto propDto, UUID userUuid, String providerId) {

        // getUserBy may provision the caller here, so this existence check can create a user as a
        // side effect; an unknown id for anyone else ends in NotFound.
        UserEntity userEntity = getUserBy(userUuid.toString())
                .orElseThrow(() -> new NotFoundException("User with uuid %s does not exist.".formatted(userUuid)));

        // The user lookup runs before this permission check, so a missing user is reported as
        // NotFound before any Forbidden.
        if (!Objects.equals(accessBean.getUserId(), userUuid.toString()) && !accessBean.isAdminAccess()) {
            throw new ForbiddenException(
                    "User does not have permission to create properties for user %s.".formatted(userUuid));
        }

        if (propDto == null) {
            throw new BadRequestException("Properties DTO cannot be null.");
        }

        if (propDto.getKey() == null || propDto.getKey().isBlank()) {
            throw new BadRequestException("Property key cannot be null or empty.");
        }

        if (propDto.getValue() == null) {
            throw new BadRequestException("Property value cannot be null.");
        }

        var id = new UserPropertiesId(userEntity.getUserId(), propDto.getKey());
        // The provider-scoped query finds the key for this provider, and the lookup by composite
        // id finds it under any provider, so each key exists at most once per user across all
        // providers.
        if (getUserProperty(id, providerId).isPresent()
                || entityManager.find(UserPropertiesEntity.class, id) != null) {
            throw new ConflictException(
                    "Property with key '%s' already exists for user %s.".formatted(propDto.getKey(), userUuid));
        }

        UserPropertiesEntity propEntity = new UserPropertiesEntity();
        // Only non-null DTO fields are copied; user and provider are set afterwards, so those
        // values always come from this call.
        EntityCopier.copyNonNullFields(propDto, propEntity);
        propEntity.setUserEntity(userEntity);
        propEntity.setProviderId(providerId);

        entityManager.persist(propEntity);
        auditLogger.logCreate(UserPropertiesEntity.class.getSimpleName(), propEntity.getKey());

        return createDto(propEntity);
    }

    public MtbPropertiesDto updateProperty(String userId, MtbPropertiesDto propDto, String providerId) {

        if (!Objects.equals(accessBean.getUserId(), userId) && !accessBean.isAdminAccess()) {
            throw new ForbiddenException(
                    "User does not have permission to update properties for user %s.".formatted(userId));
        }
        if (propDto == null) {
            throw new BadRequestException("Properties DTO can't be null.");
        }
        if (propDto.getKey() == null || propDto.getKey().isBlank()) {
            throw new BadRequestException("Property key cannot be null or empty.");
        }

        // The lookup ignores the provider; provider ownership is checked below, so a mismatch
        // gives Forbidden rather than NotFound.
        var id = new UserPropertiesId(userId, propDto.getKey());
        var property = entityManager.find(UserPropertiesEntity.class, id);

        if (property == null) {
            throw new NotFoundException(
                    "User property with key '%s' for user %s not found.".formatted(id.getKey(), id.getUserId()));
        }

        if (!property.getProviderId().equals(providerId)) {
            throw new ForbiddenException(
                    "Cross provider updates not allowed. Attempted update for provider %s while entity belongs to %s.".formatted(providerId,
                            property.getProviderId()));
        }

        // Copies only non-null DTO fields onto the managed entity, so a null value leaves the
        // stored value unchanged, and the change is written at commit without an explicit merge.
        EntityCopier.copyNonNullFields(propDto, property);

        auditLogger.logUpdate(UserPropertiesEntity.class.getSimpleName(), property.getKey());
        return createDto(property);
    }

    public void deleteProperty(String userId, String key, String providerId) {
        if (!Objects.equals(accessBean.getUserId(), userId) && !accessBean.isAdminAccess()) {
            throw new ForbiddenException(
                    "User does not have permission to delete properties for user %s.".formatted(userId));
        }

        if (userId == null || userId.isBlank()) {
            throw new BadRequestException("User ID cannot be null or empty.");
        }
        if (key == null || key.isBlank()) {
            throw new BadRequestException("Property key cannot be null or empty.");
        }

        var id = new UserPropertiesId(userId, key);
        var property = entityManager.find(UserPropertiesEntity.class, id);

        if (property == null) {
            throw new NotFoundException(
                    "User property with key '%s' for user %s not found.".formatted(key, userId));
        }
        if (!property.getProviderId().equals(providerId)) {
            throw new ForbiddenException(
                    "Cross provider deletes not allowed. Attempted delete for provider %s while entity belongs to %s.".formatted(providerId,
                            property.getProviderId()));
        }

        auditLogger.logDelete(UserPropertiesEntity.class.getSimpleName(), property.getKey());
        entityManager.remove(property);
    }

    /**
     * Returns user property for a given key, user uuid and provider id
     * 
     * @param userUuid   of the user
     * @param providerId of the provider
     * @param key        key of the property
     * @return key-value record of the property
     */
    public UserPropertyRecord getUserPropertyByKey(UUID userUuid, String providerId, String key) {
        if (!Objects.equals(accessBean.getUserId(), userUuid.toString()) && !accessBean.isAdminAccess()) {
            throw new ForbiddenException(
                    "User does not have permission to access properties for user %s.".formatted(userUuid));
        }
        // The UUID's string form serves as the user id; a null key or blank provider is rejected
        // as a bad request inside getUserProperty.
        var id = new UserPropertiesId(userUuid.toString(), key);
        UserPropertiesEntity userProperty = getUserProperty(id, providerId).orElseThrow(
                () -> new NotFoundException("User property with key '%s' for user %s not found.".formatted(key, userUuid)));
        return new UserPropertyRecord(userProperty.getKey(), userProperty.getValue());
    }

    public record UserPropertyRecord(String key, String value) {
    }

    private MtbPropertiesDto createDto(UserPropertiesEntity propertiesEntity) {
        return new MtbPropertiesDto(propertiesEntity.getKey(), propertiesEntity.getValue());
    }
}
