/*
 * Maps one row of the api_keys table to an object and declares the JPQL queries that read keys
 * back by application name, fingerprint or uuid, or pick the keys whose expiry lies before a given
 * instant. The database assigns the numeric id on insert. The uuid is a random string set as soon
 * as the object is built. Just before the first insert, beforePersist fills uuid and createdAt
 * where they are still null, so values a caller has set are kept. The status is stored as text,
 * and the linked user is loaded only when first read and is inserted together with the key.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.OneToOne;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.Instant;
import java.util.UUID;

/**
 * An API key of an application. Only a salted hash of the key is stored, with a fingerprint to find it.
 */
@NamedQueries({
        // The expiration query skips rows whose expiresAt is null, so a key without an expiry
        // never matches. The comparison is strict: with :datetime at noon, a key expiring at
        // exactly noon is not returned, but one expiring a second earlier is.
        @NamedQuery(name = "ApiKeyBean.apiKeyByApplicationName",
                query = "SELECT k "
                + "FROM ApiKeyEntity k "
                + "WHERE k.applicationName = :applicationName"),
        @NamedQuery(name = "ApiKeyBean.apiKeyByExpiration",
                query = "SELECT k "
                + "FROM ApiKeyEntity k "
                + "WHERE k.expiresAt IS NOT NULL "
                + "AND k.expiresAt < :datetime"),
        @NamedQuery(name = "ApiKeyBean.apiKeyByFingerprint",
                query = "SELECT k "
                + "FROM ApiKeyEntity k "
                + "WHERE k.fingerprint = :fingerprint"),
        @NamedQuery(name = "ApiKeyBean.apiKeyByUuid",
                query = "SELECT k "
                + "FROM ApiKeyEntity k "
                + "WHERE k.uuid = :uuid")
})
@Entity
@Table(name = "api_keys")
public class ApiKeyEntity implements Serializable {

    // IDENTITY means the database fills this on insert, so it is null on a new object until the
    // insert has been flushed.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    /**
     * Set when the key is made, as its user (ApiKeyBean.create) takes this uuid as its id before
     * the key is persisted.
     */
    @Column(name = "uuid")
    private String uuid = UUID.randomUUID().toString();

    @Column(name = "application_name")
    private String applicationName;

    @Column(name = "fingerprint")
    private String fingerprint;

    @Column(name = "api_key")
    private String apiKey;

    @Column(name = "salt")
    private String salt;

    @Column(name = "hash_version")
    private Integer hashVersion;

    @Column(name = "created_at")
    private Instant createdAt;

    // Null means no expiry, and such a key is never picked by the expiration query.
    @Column(name = "expires_at")
    private Instant expiresAt;

    // Stored as the constant's name, so renaming a KeyStatus constant leaves rows holding the old
    // name without a matching constant, while reordering the constants changes nothing in stored
    // data.
    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private KeyStatus status;

    // Kept as a nullable Boolean so the column itself may hold null.
    @Column(name = "rate_limited")
    private Boolean rateLimited;

    /**
     * Each key has its own user, made with the key and persisted with it.
     */
    @OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.PERSIST)
    @JoinColumn(name = "fk_user")
    private UserEntity user;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public Integer getHashVersion() {
        return hashVersion;
    }

    public void setHashVersion(Integer hashVersion) {
        this.hashVersion = hashVersion;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Instant createdAt) {
        this.createdAt = createdAt;
    }

    public Instant getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(Instant expiresAt) {
        this.expiresAt = expiresAt;
    }

    public KeyStatus getStatus() {
        return status;
    }

    public void setStatus(KeyStatus status) {
        this.status = status;
    }

    /**
     * An unset flag counts as not rate limited.
     */
    public boolean isRateLimited() {
        return Boolean.TRUE.equals(rateLimited);
    }

    public void setRateLimited(Boolean rateLimited) {
        this.rateLimited = rateLimited;
    }

    public UserEntity getUser() {
        return user;
    }

    public void setUser(UserEntity user) {
        this.user = user;
    }

    // Runs once, just before the entity is first inserted. The uuid check matters because
    // setUuid(null) can clear the value set at construction. createdAt takes the current instant
    // only when no caller has set it, so a time set earlier survives.
    @PrePersist
    void beforePersist() {
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
        }
        if (createdAt == null) {
            createdAt = Instant.now();
        }
    }

    public enum KeyStatus {
        ACTIVE,
        SUSPENDED,
        REVOKED,
        EXPIRED
    }
}
