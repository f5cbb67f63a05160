/*
 * Manages API keys stored through JPA. It generates random keys, stores each as a salted hash plus
 * its plain first ten characters as a fingerprint, and moves keys between the ACTIVE, SUSPENDED,
 * REVOKED and EXPIRED states. Each key gets a paired UserEntity whose first name follows the key's
 * application name. Keys that are revoked, suspended or deleted have their fingerprints placed in
 * an in-memory set that isBlacklisted checks without a query. At startup, and daily at midnight
 * UTC, keys returned by the expiration query are marked EXPIRED.
 */
package se.pelrabex.mt.backend.ejb.beans;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.Resource;
import jakarta.ejb.ConcurrencyManagement;
import jakarta.ejb.ConcurrencyManagementType;
import jakarta.ejb.ScheduleExpression;
import jakarta.ejb.Singleton;
import jakarta.ejb.Startup;
import jakarta.ejb.Timeout;
import jakarta.ejb.Timer;
import jakarta.ejb.TimerConfig;
import jakarta.ejb.TimerService;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.mt.backend.web.db.entities.ApiKeyEntity;
import se.pelrabex.mt.backend.web.db.entities.UserEntity;
import se.pelrabex.security.api.HashedPassword;
import se.pelrabex.security.api.PasswordHandler;
import se.pelrabex.security.api.UnhashedPassword;

@Startup
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class ApiKeyBean {
  
    private static final SecureRandom rand = new SecureRandom();
    /**
     * Static and held only in memory; revoke, suspend and deleteApiKey add fingerprints, and only
     * activate removes one.
     */
    private static final Set<String> API_KEY_BLACKLIST = ConcurrentHashMap.newKeySet();
    
    @Inject
    private Logger logger;

    @Inject
    private LoggingBean loggingBean;

    @PersistenceContext(unitName = "mt-backend")
    EntityManager em;
    
    @Resource
    private TimerService timerService;

    /**
     * Runs one expiry pass before registering the timer, so keys that lapsed while the server was
     * down are marked now rather than at the next midnight.
     */
    @PostConstruct
    public void initialize() {
        logger.info("Init ApiKeyBean");
        //Initiate expired api keys at application startup 
        updateExpiredApiKeys();
        ScheduleExpression schedule = new ScheduleExpression()
                .hour("0")
                .minute("0")
                .second("0")
                .timezone("UTC");
        // The timer is not persistent, so it is not kept across restarts; this method registers a
        // new one on each start.
        timerService.createCalendarTimer(schedule, new TimerConfig(null, false));
    }

    /**
     * Catching every exception means a failed pass is only logged and the timer fires again the
     * next day.
     */
    @Timeout
    public void onTimeout(Timer timer) {
        try {
            updateExpiredApiKeys();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error updating expired api keys", e);
        }
    }

    /**
     * 64 random bytes in URL-safe Base64 without padding give an 86-character key: 512 bits / 6
     * bits per character = 85.3, rounded up to 86.
     */
    public String generateSecureApiKey() {
        byte[] randomBytes = new byte[64]; 
        rand.nextBytes(randomBytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes);
    }

    /**
     * apiKey must have at least ten characters, or substring throws. Only the hash, salt, version
     * and fingerprint are stored, so the caller holds the only copy of the plain key.
     */
    public ApiKeyEntity create(String applicationName, Instant expiresAt, String apiKey) {
        ApiKeyEntity apiKeyEntity = new ApiKeyEntity();
        apiKeyEntity.setExpiresAt(expiresAt);
        apiKeyEntity.setStatus(ApiKeyEntity.KeyStatus.ACTIVE);
        apiKeyEntity.setApplicationName(applicationName);
        apiKeyEntity.setFingerprint(apiKey.substring(0,10));
        // Hash version 2 is requested; an empty result throws RuntimeException before anything is
        // persisted.
        UnhashedPassword plaintext = new UnhashedPassword(apiKey, 2);
        HashedPassword hashed = PasswordHandler.createNewHash(plaintext)
                .orElseThrow(() -> new RuntimeException("Failed to create hash, version: 2"));
        apiKeyEntity.setApiKey(hashed.hash());
        apiKeyEntity.setSalt(hashed.salt().toBase64());
        apiKeyEntity.setHashVersion(hashed.hashVersion());
        // The user is linked in both directions, but only the key entity is passed to persist.
        UserEntity apiKeyUserEntity = new UserEntity(apiKeyEntity.getUuid(), applicationName, "", true, true);
        apiKeyEntity.setUser(apiKeyUserEntity);
        apiKeyUserEntity.setApiKey(apiKeyEntity);
        em.persist(apiKeyEntity);
        loggingBean.logCreate(ApiKeyEntity.class.getSimpleName(),apiKeyEntity.getUuid());
        loggingBean.logCreate(UserEntity.class.getSimpleName(), apiKeyUserEntity.getUserId());
        return apiKeyEntity;
    }
    
    /**
     * em.find returns null for an unknown id, so id must name an existing key.
     */
    public void updateApiKey(Long id, int hashVersion, String apiKey, String salt) {
        ApiKeyEntity apiKeyEntity = em.find(ApiKeyEntity.class, id);
        apiKeyEntity.setHashVersion(hashVersion);
        apiKeyEntity.setApiKey(apiKey);
        apiKeyEntity.setSalt(salt);
        loggingBean.logUpdate(ApiKeyEntity.class.getSimpleName(),apiKeyEntity.getUuid());
    }
    
    /**
     * Applies from any status, including EXPIRED or REVOKED.
     */
    public void revoke(String uuid) {
        ApiKeyEntity apiKeyEntity = getApiKey(uuid);
        apiKeyEntity.setStatus(ApiKeyEntity.KeyStatus.REVOKED);
        addToBlackList(apiKeyEntity);
        loggingBean.logUpdate(ApiKeyEntity.class.getSimpleName(),apiKeyEntity.getUuid());
    }
    
    /**
     * Only ACTIVE changes; a SUSPENDED key is left unchanged and unlogged, and EXPIRED or REVOKED
     * throws.
     */
    public void suspend(String uuid) {
        ApiKeyEntity apiKeyEntity = getApiKey(uuid);
        switch (apiKeyEntity.getStatus()) {
            case ACTIVE:
                apiKeyEntity.setStatus(ApiKeyEntity.KeyStatus.SUSPENDED);
                addToBlackList(apiKeyEntity);
                loggingBean.logUpdate(ApiKeyEntity.class.getSimpleName(),apiKeyEntity.getUuid());
                break;
            case EXPIRED, REVOKED:
                throw new IllegalStateException("Api key expired or revoked");
        }
    }
    
    /**
     * Only SUSPENDED becomes ACTIVE and leaves the blacklist; an ACTIVE key is left as is.
     */
    public void activate(String uuid) {
        ApiKeyEntity apiKeyEntity = getApiKey(uuid);
        switch (apiKeyEntity.getStatus()) {
            case SUSPENDED:
                apiKeyEntity.setStatus(ApiKeyEntity.KeyStatus.ACTIVE);
                removeFromBlackList(apiKeyEntity);
                loggingBean.logUpdate(ApiKeyEntity.class.getSimpleName(),apiKeyEntity.getUuid());
                break;
            case EXPIRED, REVOKED:
                throw new IllegalStateException("Api key expired or revoked");
        }
    }


    public void updateApplicationName(String uuid, String name) {
        ApiKeyEntity apiKeyEntity = getApiKey(uuid);
        UserEntity apiKeyEntityUser = apiKeyEntity.getUser();
        apiKeyEntity.setApplicationName(name);
        apiKeyEntityUser.setFirstName(name);
        loggingBean.logUpdate(ApiKeyEntity.class.getSimpleName(),apiKeyEntity.getUuid());
        loggingBean.logUpdate(UserEntity.class.getSimpleName(), apiKeyEntityUser.getUserId());
    } 



    /**
     * Null when no row matches; several matches make getSingleResult throw.
     */
    public ApiKeyEntity getApiKeyByUuid(String uuid) {
         try {
            return em.createNamedQuery("ApiKeyBean.apiKeyByUuid", ApiKeyEntity.class)
                    .setParameter("uuid", uuid)
                    .getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }
    
    /**
     * Matching uses only the ten-character prefix, not the hash; a null or shorter key throws
     * IllegalArgumentException.
     */
    public ApiKeyEntity getApiKeyByApiKey(String apiKey) {
        try {
            return em.createNamedQuery("ApiKeyBean.apiKeyByFingerprint", ApiKeyEntity.class)
                    .setParameter("fingerprint", fingerPrint(apiKey))
                    .getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }
    
    public ApiKeyEntity getApiKeyByApplicationName(String applicationName) {
        try {
            return em.createNamedQuery("ApiKeyBean.apiKeyByApplicationName", ApiKeyEntity.class)
                    .setParameter("applicationName", applicationName)
                    .getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }
    
    /**
     * The removed entity object stays readable, so its fingerprint can still be blacklisted.
     */
    public void deleteApiKey(String uuid) {
        ApiKeyEntity apiKeyEntity = getApiKey(uuid);
        em.remove(apiKeyEntity);
        addToBlackList(apiKeyEntity);
        loggingBean.logDelete(ApiKeyEntity.class.getSimpleName(), apiKeyEntity.getUuid());
    }
    
    public void setRateLimited(String uuid, boolean rateLimited) {
        ApiKeyEntity apiKeyEntity = getApiKey(uuid);
        apiKeyEntity.setRateLimited(rateLimited);
        loggingBean.logUpdate(ApiKeyEntity.class.getSimpleName(), apiKeyEntity.getUuid());
    }
    
    /**
     * An unknown UUID counts as not rate limited instead of throwing.
     */
    public boolean isRateLimited(String uuid) {
        ApiKeyEntity apiKeyEntity = getApiKeyByUuid(uuid);
        return  apiKeyEntity != null && apiKeyEntity.isRateLimited();
    }

    public boolean isBlacklisted(String apiKey) {
        return API_KEY_BLACKLIST.contains(fingerPrint(apiKey));
    }

    private void addToBlackList(ApiKeyEntity apiKey) {
        API_KEY_BLACKLIST.add(apiKey.getFingerprint());
    }
    
    private void removeFromBlackList(ApiKeyEntity apiKey) {
        API_KEY_BLACKLIST.remove(apiKey.getFingerprint());
    }

    /**
     * For example, a key starting "abcdefghijk" maps to "abcdefghij", the same prefix create
     * stores.
     */
    private String fingerPrint(String apiKey) {
        if (apiKey == null || apiKey.length() < 10) {
            throw new IllegalArgumentException("API key must be at least 10 characters long");
        }
        return apiKey.substring(0, 10);
    }
    
    /**
     * Keys already EXPIRED are skipped so they are not logged again; REVOKED and SUSPENDED keys
     * also become EXPIRED, written at commit.
     */
    private void updateExpiredApiKeys(){
        logger.info("Updating status of expired api keys");
        List<ApiKeyEntity> expiredApiKeys = getExpiredApiKeys();
        expiredApiKeys.stream()
                .filter((apiKeyEntity) -> 
                        (apiKeyEntity.getStatus() != ApiKeyEntity.KeyStatus.EXPIRED))
                .forEach((apiKeyEntity) -> {
            apiKeyEntity.setStatus(ApiKeyEntity.KeyStatus.EXPIRED);
            loggingBean.logUpdate(ApiKeyEntity.class.getSimpleName(), apiKeyEntity.getUuid());
        });
    }
     
    /**
     * The cutoff passed to the query is ten seconds after the current instant.
     */
    private List<ApiKeyEntity> getExpiredApiKeys() {
            return em.createNamedQuery("ApiKeyBean.apiKeyByExpiration", ApiKeyEntity.class)
                .setParameter("datetime", Instant.now().plusSeconds(10))
                .getResultList();
    }
        
    /**
     * Lets the mutating methods fail with IllegalStateException on an unknown UUID.
     */
    private ApiKeyEntity getApiKey(String uuid) {
        ApiKeyEntity apiKeyEntity = getApiKeyByUuid(uuid);
        if(apiKeyEntity == null) {
            throw new IllegalStateException("ApiKey not found: " + uuid);
        } else {
            return apiKeyEntity;
        }
    }
    

}
