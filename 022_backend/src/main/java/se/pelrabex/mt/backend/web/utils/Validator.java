package se.pelrabex.mt.backend.web.utils;

import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.core.Response;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.logging.Logger;

import se.pelrabex.mt.backend.ejb.beans.AccessBean;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * Checks return a RequestValidation result instead of throwing, except where noted on individual
 * methods.
 */
@Deprecated
public abstract class Validator {


    private static Logger logger = Logger.getLogger(Validator.class.getName());

    /**
     * The getter method name for the entity UUID, used during reflective access.
     */
    private static final String ENTITY_UUID_GETTER = "getUuid";

    /**
     * The getter method name for the repository class.
     * This is used during reflective access to retrieve repository-related information
     * from an entity that matches this pattern. If an entity does not have this method,
     * validation will fail with an appropriate error message.
     */
    private static final String REPOSITORY_ENTITY_GETTER = "getRepositoryEntity";

    /**
     * The entity must expose public getUuid() and getRepositoryEntity(). A missing getter or a
     * wrong return type fails with 403. A null entity throws NotFoundException from extractUuid,
     * and a repository uuid that is not a valid UUID string throws IllegalArgumentException;
     * neither exception is caught here.
     */
    @Deprecated
    public static <T> RequestValidation validateOwnership(T entity, UUID expectedRepositoryUuid) {
        try {
            // Extract entity UUID for logging
            String entityUuid = extractUuid(entity);
            Method getRepository = entity.getClass().getMethod(REPOSITORY_ENTITY_GETTER);

            RepositoryEntity repositoryEntity = (RepositoryEntity) getRepository.invoke(entity);

            // Check if entity belongs to the expected repository
            if (repositoryEntity == null || !UUID.fromString(repositoryEntity.getUuid()).equals(expectedRepositoryUuid)) {
                String linkedRepoUuid = repositoryEntity != null ? repositoryEntity.getUuid() : "null";
                String err = "Attempted to modify %s %s from repository %s, but it's linked to repository %s"
                        .formatted(entity.getClass().getName(), entityUuid,
                        expectedRepositoryUuid, linkedRepoUuid);
                logger.warning(err);
                return RequestValidation.failed(Response.Status.FORBIDDEN, err);
            }

            return RequestValidation.ok();

        } catch (NoSuchMethodException e) {
            return noSuchMethod(entity, e);
        } catch (IllegalAccessException | InvocationTargetException | ClassCastException e) {
            return accessOrInvocationFailed(entity, e);
        }
    }

    @Deprecated
    public static RequestValidation validateAccess(AccessBean accessBean, UUID repositoryUuid) {

        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            return RequestValidation.failed(Response.Status.FORBIDDEN);
        }

        return RequestValidation.ok();
    }

    public static RequestValidation validateUserAccess(AccessBean accessBean, UUID userId, boolean adminAccess) {
        // Passes when the caller is that user, or when the caller has admin access and the
        // endpoint allows it. The ids are compared as strings, and UUID.toString() is lowercase,
        // so a stored id in upper case never matches. A null userId throws.
        if (!accessBean.getUserId().equals(userId.toString()) && !(accessBean.isAdminAccess() && adminAccess)) {
            return RequestValidation.failed(Response.Status.UNAUTHORIZED);
        }

        return RequestValidation.ok();
    }

    @Deprecated
    public static <T> RequestValidation validateEntityExists(T entity) {
        if (entity == null) {
            return RequestValidation.failed(Response.Status.NOT_FOUND, "Entity not found");
        }
        return RequestValidation.ok();
    }

    /**
     * Validates that the entity is not null, returning 400 if it is.
     */
    public static <T> RequestValidation validateNotNull(T entity) {
        if (entity == null) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Payload cannot be null");
        }
        return RequestValidation.ok();
    }

    /**
     * Retrieves the UUID from an object.
     *
     * @param <T>    the type of the entity
     * @param entity the entity from which to extract the UUID
     * @return the UUID as a string of the given entity
     */
    private static <T> String extractUuid(T entity) throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        // Throws the JAX-RS NotFoundException instead of returning a result; the caller does not
        // catch it.
        if (entity == null) {
            throw new NotFoundException("Entity is null \u2013 cannot extract UUID");
        }
        Method getUuid = entity.getClass().getMethod(ENTITY_UUID_GETTER);
        // Only String and UUID return types are accepted. A UUID getter that returns null throws
        // NullPointerException at toString().
        if (String.class.isAssignableFrom(getUuid.getReturnType())) {
            return (String) getUuid.invoke(entity);
        }
        if (UUID.class.isAssignableFrom(getUuid.getReturnType())) {
            return getUuid.invoke(entity).toString();
        }
        throw new NotFoundException("UUID not found");
    }


    /**
     * Handles the case where reflection failed because required getter methods were missing.
     *
     * @param entity the entity being validated
     * @param e      the exception thrown during method lookup
     * @param <T>    the type of the entity
     * @return a {@link RequestValidation} indicating failure
     */
    private static <T> RequestValidation noSuchMethod(T entity, NoSuchMethodException e) {
        // Only the generic message goes into the response; the exception detail is logged and
        // nothing more.
        String err = "Validation failed: %s is missing required getter method(s) for validation (e.g., %s() or %s())."
                .formatted(entity.getClass().getName(), ENTITY_UUID_GETTER, REPOSITORY_ENTITY_GETTER);
        logger.severe(err + " " + e.getMessage());
        return RequestValidation.failed(Response.Status.FORBIDDEN, err);
    }

    /**
     * Handles the case where reflection succeeded in finding the method, but access or invocation failed.
     *
     * @param entity the entity being validated
     * @param e      the exception thrown during access or invocation
     * @param <T>    the type of the entity
     * @return a {@link RequestValidation} indicating failure
     */
    private static <T> RequestValidation accessOrInvocationFailed(T entity, Exception e) {
        String err = "Validation failed: Could not access or invoke getter methods on %s validation"
                .formatted(entity.getClass().getName());
        logger.severe(err + " " + e.getMessage());
        return RequestValidation.failed(Response.Status.FORBIDDEN, err);
    }
}
