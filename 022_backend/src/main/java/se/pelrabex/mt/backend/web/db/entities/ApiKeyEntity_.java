package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.Instant;

/**
 * JPA Static Metamodel class for {@link ApiKeyEntity}.
 *
 * This metamodel provides compile-time type safe attribute references
 * for the ApiKeyEntity class.
 */
@StaticMetamodel(ApiKeyEntity.class)
public class ApiKeyEntity_
{

    /** Metamodel reference for {@link ApiKeyEntity#createdAt}. */
    public static volatile SingularAttribute<ApiKeyEntity, Instant> createdAt;

    /** Metamodel reference for {@link ApiKeyEntity#salt}. */
    public static volatile SingularAttribute<ApiKeyEntity, String> salt;

    /** Metamodel reference for {@link ApiKeyEntity#apiKey}. */
    public static volatile SingularAttribute<ApiKeyEntity, String> apiKey;

    /** Metamodel reference for {@link ApiKeyEntity#rateLimited}. */
    public static volatile SingularAttribute<ApiKeyEntity, Boolean> rateLimited;

    /** Metamodel reference for {@link ApiKeyEntity#hashVersion}. */
    public static volatile SingularAttribute<ApiKeyEntity, Integer> hashVersion;

    /** Metamodel reference for {@link ApiKeyEntity#fingerprint}. */
    public static volatile SingularAttribute<ApiKeyEntity, String> fingerprint;

    /** Metamodel reference for {@link ApiKeyEntity#id}. */
    public static volatile SingularAttribute<ApiKeyEntity, Long> id;

    /** Metamodel reference for {@link ApiKeyEntity#uuid}. */
    public static volatile SingularAttribute<ApiKeyEntity, String> uuid;

    /** Metamodel reference for {@link ApiKeyEntity#user}. */
    public static volatile SingularAttribute<ApiKeyEntity, UserEntity> user;

    /** Metamodel reference for {@link ApiKeyEntity#expiresAt}. */
    public static volatile SingularAttribute<ApiKeyEntity, Instant> expiresAt;

    /** Metamodel reference for {@link ApiKeyEntity#applicationName}. */
    public static volatile SingularAttribute<ApiKeyEntity, String> applicationName;

    /** Metamodel reference for {@link ApiKeyEntity#status}. */
    public static volatile SingularAttribute<ApiKeyEntity, ApiKeyEntity.KeyStatus> status;
}
