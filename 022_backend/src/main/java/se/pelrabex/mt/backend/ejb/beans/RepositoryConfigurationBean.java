/*
 * Serves parsed repository configurations from an in-memory cache keyed by repository UUID and
 * loads them from the database on a miss. A miss reads the stored XML through RepositoryBean and
 * parses it into a writable configuration. When no XML is stored, a default configuration is
 * created, and that default is cached like any other result. Fetch and parse failures become
 * InternalServerErrorException and leave no cache entry, so the next call tries again.
 * invalidateCache drops one entry so the following read reloads it from the database.
 */
package se.pelrabex.mt.backend.ejb.beans;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import jakarta.ejb.ConcurrencyManagement;
import jakarta.ejb.ConcurrencyManagementType;
import jakarta.ejb.Singleton;
import jakarta.inject.Inject;
import jakarta.ws.rs.InternalServerErrorException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.config.repository.IRepositoryConfiguration;
import se.pelrabex.config.repository.RepositoryConfigurationFactory;

/**
 * With bean-managed concurrency the container does not serialize calls. Callers rely on the
 * Caffeine cache, which is thread-safe, for concurrent access.
 */
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class RepositoryConfigurationBean {

    private static final Logger LOGGER = Logger.getLogger(RepositoryConfigurationBean.class.getName());

    @Inject
    private RepositoryBean repositoryBean;


    /**
     * Entries expire 120 minutes after they are written, and at most 1000 repositories are kept.
     * recordStats makes hit and miss counts available from the cache.
     */
    private final Cache<UUID, IRepositoryConfiguration> configurationCache = Caffeine.newBuilder()
            .expireAfterWrite(120, TimeUnit.MINUTES)
            .maximumSize(1000)
            .recordStats()
            .build();


    /**
     * Caffeine runs the loader at most once per missing key while other callers of that key wait.
     * If the loader throws, the exception propagates and nothing is stored.
     */
    public IRepositoryConfiguration getRepositoryConfiguration(UUID repositoryUuid) {
        return configurationCache.get(repositoryUuid, this::loadConfigurationFromDatabase);
    }


    /**
     * Call this after a repository's stored configuration changes. Otherwise readers keep the old
     * parsed copy until it expires.
     */
    public void invalidateCache(UUID repositoryUuid) {
        configurationCache.invalidate(repositoryUuid);
    }


    private IRepositoryConfiguration loadConfigurationFromDatabase(UUID repositoryUuid) {
        LOGGER.info("Cache miss. Fetching configuration from DB for: " + repositoryUuid);
        String xmlContent;
        try {
            xmlContent = repositoryBean.getConfiguration(repositoryUuid);
        } catch (Exception e) {

            // The original exception is kept as the cause. Because it propagates out of the cache
            // loader, no entry is cached.
            LOGGER.log(java.util.logging.Level.WARNING, "Transient error fetching config for " + repositoryUuid, e);
            throw new jakarta.ws.rs.InternalServerErrorException("Failed to fetch configuration", e);
        }
        // Both null and empty XML count as missing configuration.
        if (xmlContent == null || xmlContent.isEmpty()) {

            LOGGER.warning("No configuration found for UUID " + repositoryUuid + ", returning default.");
            return createDefaultConfiguration();
        }
        return parseXml(xmlContent);
    }


    /**
     * The XML string is encoded as UTF-8 and handed to the factory as a stream, which
     * try-with-resources closes.
     */
    protected IRepositoryConfiguration parseXml(String xmlContent) {
        try (ByteArrayInputStream stream = new ByteArrayInputStream(xmlContent.getBytes(StandardCharsets.UTF_8));) {

            return RepositoryConfigurationFactory.loadWritableConfiguration(stream);

        } catch (Exception e) {


            String errMsg = "Failed to parse XML configuration";
            LOGGER.log(Level.SEVERE, errMsg, e);
            // The cause is logged here rather than attached, so the thrown exception carries only
            // the message.
            throw new InternalServerErrorException(errMsg);
        }
    }

    private IRepositoryConfiguration createDefaultConfiguration() {
        try {
            // Failing to build the default is logged as severe and surfaces as a server error with
            // the cause attached.
            return RepositoryConfigurationFactory.loadWritableConfiguration(0);
        } catch (Exception e) {
            LOGGER.log(java.util.logging.Level.SEVERE, "Critical error: Failed to create default configuration", e);
            throw new jakarta.ws.rs.InternalServerErrorException("Could not load default repository configuration", e);
        }
    }
}
