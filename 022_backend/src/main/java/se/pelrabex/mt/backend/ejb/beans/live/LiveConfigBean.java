/*
 * Manages LiveView configurations through JPA: each configuration is stored with its model
 * context, publish profile, workspace snapshot and at most one access-control entry. The calls
 * that list, read, create, update or delete configurations, and setLiveContext, first pass
 * assertLiveViewAllowed, which keeps a product ticket cached in static fields and throws
 * PaymentRequiredException when none is held. setLiveContext brings the context's model entries in
 * line with a requested id list using native SQL, then notifies the repository's LiveViewExtension
 * plugins. Each extension gets an anonymous LiveViewSnapshot that reads and writes that plugin's
 * stored configuration data. Extension failures are rethrown for user-triggered runs and otherwise
 * only logged.
 */
package se.pelrabex.mt.backend.ejb.beans.live;

import jakarta.annotation.Resource;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import se.pelrabex.extensions.live.LiveViewExtension;
import se.pelrabex.extensions.live.LiveViewSnapshot;
import se.pelrabex.mt.backend.PaymentRequiredException;
import se.pelrabex.mt.backend.dto.MtbModelContextDto;
import se.pelrabex.mt.backend.dto.live.MtbLiveAccessControlDto;
import se.pelrabex.mt.backend.dto.live.MtbLiveConfigDto;
import se.pelrabex.mt.backend.ejb.beans.AsBean;
import se.pelrabex.mt.backend.ejb.beans.SearchSpace;
import se.pelrabex.mt.backend.ejb.beans.attributes.AttributeFormatter;
import se.pelrabex.mt.backend.ejb.beans.plugins.PluginBean;
import se.pelrabex.mt.backend.web.db.entities.GroupEntity;
import se.pelrabex.mt.backend.web.db.entities.LiveAccessControlEntity;
import se.pelrabex.mt.backend.web.db.entities.LiveAccessControlType;
import se.pelrabex.mt.backend.web.db.entities.LiveConfigurationEntity;
import se.pelrabex.mt.backend.web.db.entities.ModelContextEntity;
import se.pelrabex.mt.backend.web.db.entities.PluginDataEntity;
import se.pelrabex.mt.backend.web.db.entities.PublishProfileEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.db.entities.SnapshotEntity;
import se.pelrabex.mt.backend.web.utils.NativeQuery;

@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class LiveConfigBean {
    /**
     * Publish-profile type that getPublishProfile, getRepositories and getRepositoryProfiles
     * filter on; a profile of any other type is treated as if it did not exist.
     */
    private static final String PAGES_TYPE = "2conciliate_pages_profile";

    @Inject
    private Logger LOG;

    @PersistenceContext(unitName = "mt-backend")
    EntityManager em;

    @Resource(mappedName = "jdbc/mt-server")
    private DataSource dataSource;

    @Inject
    private AsBean asBean;

    @Inject
    private PluginBean pluginBean;

    /**
     * Throws PaymentRequiredException before querying when no LiveView ticket is held.
     */
    public List<LiveConfigurationEntity> getLiveConfigurations() {
        assertLiveViewAllowed();
        return em.createNamedQuery("live.configurations")
                .getResultList();
    }

    public LiveConfigurationEntity getLiveConfiguration(long id) {
        assertLiveViewAllowed();
        return em.find(LiveConfigurationEntity.class, id);
    }

    /**
     * The count is read through Number, so whatever numeric type the named query returns converts
     * to int.
     */
    public int getModelCount(long modelContextId) {
        return ((Number)em.createNamedQuery("live.context.modelCount")
                .setParameter(1, modelContextId)
                .getSingleResult()).intValue();
    }

    /**
     * Returns null both for an unknown id and for a profile of another type, so callers cannot
     * tell the two cases apart.
     */
    public PublishProfileEntity getPublishProfile(long id) {
        PublishProfileEntity result = em.find(PublishProfileEntity.class, id);
        if (result != null && PAGES_TYPE.equals(result.getType())) {
            return result;
        } else {
            return null;
        }
    }

    public int getLiveConfigCount() {
        return ((Number)em.createNamedQuery("live.configurationCount")
                .getSingleResult()).intValue();
    }

    public List<String> getContextRoots() {
        return em.createNamedQuery("live.contextRoots", String.class).getResultList();
    }

    public SnapshotEntity getWorkspace(long id) {
        return em.find(SnapshotEntity.class, id);
    }

    /**
     * The workspace id must name an existing snapshot, because createModelContext reads its
     * repository. The new context starts with no models; setLiveContext fills it. The config is
     * persisted before persistAccessControl so the access-control entity points at a managed
     * configuration.
     */
    public LiveConfigurationEntity createLiveConfiguration(MtbLiveConfigDto dto, PublishProfileEntity profile) {
        assertLiveViewAllowed();
        ModelContextEntity modelContext = createModelContext(dto.getWorkspaceId());
        LiveConfigurationEntity config = new LiveConfigurationEntity();
        config.setTitle(dto.getTitle());
        config.setContextRoot(dto.getContextRoot());
        config.setProfile(profile);
        config.setModelContext(modelContext);
        config.setSnapshot(em.find(SnapshotEntity.class, dto.getWorkspaceId()));
        em.persist(config);
        persistAccessControl(config, dto);
        return config;
    }

    /**
     * Partial update: a null title or context root keeps the stored value. The id must exist,
     * since em.find returns null otherwise. needsUpdate tracks only changes that affect
     * publication (context root, profile, access control), not the title. When it is set, the
     * repository of the now-current profile gets its last-modified time bumped.
     */
    public LiveConfigurationEntity updateLiveConfiguration(long id, MtbLiveConfigDto dto, PublishProfileEntity profile) {
        assertLiveViewAllowed();
        LiveConfigurationEntity config = em.find(LiveConfigurationEntity.class, id);
        boolean needsUpdate = false;
        if (dto.getTitle() != null) {
            config.setTitle(dto.getTitle());
        }
        if (dto.getContextRoot() != null && !Objects.equals(dto.getContextRoot(), config.getContextRoot())) {
            config.setContextRoot(dto.getContextRoot());
            needsUpdate = true;
        }
        // The change test compares the profile id in the DTO with the stored one, but the entity
        // assigned is the profile parameter.
        if (profile != null && !Objects.equals(dto.getProfile(), config.getProfileID())) {
            needsUpdate = true;
            config.setProfile(profile);
        }
        // persistAccessControl sits on the left of || so it runs even when needsUpdate is already
        // true; with the operands swapped, short-circuiting would skip access-control changes.
        needsUpdate = persistAccessControl(config, dto) || needsUpdate;
        if (needsUpdate) {
            config.getProfile().getRepositoryEntity().setLastModifiedDate(Instant.now());
        }
        return config;
    }

    public List<Long> getRepositoryModels(long repoID) {
        return em.createNamedQuery("live.repositoryModels")
                .setParameter("repoID", repoID)
                .getResultList();
    }

    /**
     * Only the difference is written. For example, current entries [1,2,3] and modelIds [2,3,4]
     * give toRemove [1] and toAdd [4], and entries 2 and 3 are untouched. Extensions are notified
     * afterwards, even when both lists are empty.
     */
    public void setLiveContext(LiveConfigurationEntity liveConfig, List<Long> modelIds) {
        assertLiveViewAllowed();
        ModelContextEntity modelContext = liveConfig.getModelContext();
        List<Long> current = em.createNamedQuery("live.context.models")
                .setParameter(1, modelContext.getId())
                .getResultList();
        List<Long> toRemove = new ArrayList<>(current);
        toRemove.removeAll(modelIds);
        List<Long> toAdd = new ArrayList<>(modelIds);
        toAdd.removeAll(current);

        // Each statement runs only when its list is non-empty, so an empty IN list or an empty
        // VALUES list is never sent.
        if (!toRemove.isEmpty()) {
            new NativeQuery.Longs(em,
                    "delete from model_context_entry where fk_context = ? and fk_model in ?")
                    .setParam(1, modelContext.getId())
                    .setListParam(2, toRemove)
                    .executeUpdate();
        }
        if (!toAdd.isEmpty()) {
            // Builds one multi-row insert from Long ids. For example, context 7 with toAdd [4,5]
            // gives "values (7,4),(7,5)".
            String insertSQL = "insert into model_context_entry (fk_context, fk_model) values "
                    + toAdd.stream()
                            .map(id -> String.format("(%s,%s)", modelContext.getId(), id))
                            .collect(Collectors.joining(","));
            em.createNativeQuery(insertSQL).executeUpdate();
        }
        // The filter accepts every extension and the run counts as automatic, so extension
        // failures are logged rather than thrown to the caller.
        runLiveViewExtensions(liveConfig, ext-> true, false);
    }

    /**
     * Convenience overload with no configuration UUID: no existence check runs, and the snapshot's
     * requestedConfigurationUuid is empty.
     */
    public void runLiveViewExtensions(LiveConfigurationEntity liveConfig,
                                      Predicate<LiveViewExtension> filter,
                                      boolean triggeredByUser) {
        runLiveViewExtensions(liveConfig, filter, triggeredByUser, null);
    }

    /**
     * Loads the LiveViewExtension services of the context's repository and notifies only those the
     * filter accepts, each with its own snapshot. In an automatic run a failing extension is
     * logged and the loop moves on. In a user-triggered run the first failure aborts the remaining
     * extensions and reaches the caller.
     */
    public void runLiveViewExtensions(LiveConfigurationEntity liveConfig,
                                      Predicate<LiveViewExtension> filter,
                                      boolean triggeredByUser,
                                      UUID configurationUuid) {
        try {
            Set<LiveViewExtension> extensions = pluginBean.getSpiServices(
                    liveConfig.getModelContext().getRepositoryID(), LiveViewExtension.class);
            // Records whether the filter matched any extension; a user-triggered run that matches
            // none is reported as not installed.
            boolean found = false;
            for (LiveViewExtension ext : extensions) {
                if (!filter.test(ext)) {
                    continue;
                }
                found = true;
                try {
                    if (configurationUuid != null) {
                        // When a specific configuration is requested, a PluginDataEntity with that
                        // uuid must exist for this extension's provider id and this repository.
                        // Otherwise the run fails for that extension.
                        Long count = em.createQuery("""
                                        SELECT COUNT(data) FROM PluginDataEntity data
                                        WHERE data.uuid = :uuid AND data.plugin = :provider
                                          AND data.repositoryID = :repository
                                        """, Long.class)
                                .setParameter("uuid", configurationUuid.toString())
                                .setParameter("provider", ext.providerId().toString())
                                .setParameter("repository", liveConfig.getModelContext().getRepositoryID())
                                .getSingleResult();
                        if (count == 0L) {
                            throw new IllegalArgumentException("The extension configuration no longer exists in this repository.");
                        }
                    }
                    ext.publicationUpdated(
                            createLiveViewSnapshot(liveConfig, ext, configurationUuid),
                            triggeredByUser);
                } catch (RuntimeException ex) {
                    if (triggeredByUser) {
                        // Failures of user-triggered runs are passed on to the caller.
                        throw ex;
                    }
                    LOG.log(Level.WARNING,
                            "LiveViewExtension " + ext.providerId() + " failed for context: " +
                            liveConfig.getContextRoot(),
                            ex);
                }
            }
            // This exception is caught by the outer catch, which rethrows it because the run is
            // user-triggered.
            if (triggeredByUser && !found) {
                throw new IllegalArgumentException("The requested LiveView extension is not installed for this repository.");
            }
        } catch (RuntimeException ex) {
            // Failures of user-triggered runs are passed on to the caller.
            if (triggeredByUser) {
                throw ex;
            }
            // Covers failures outside the per-extension handling, such as loading the services. An
            // automatic run then skips all notification and logs a single warning.
            LOG.log(Level.WARNING,
                    "Failed to run LiveViewExtension for updated context: " +
                            liveConfig.getContextRoot(),
                    ex);
        }
    }

    /**
     * The id must exist, since em.find returns null for an unknown id and the result is passed
     * straight to remove.
     */
    public void deleteLiveConfiguration(long id) {
        assertLiveViewAllowed();
        LiveConfigurationEntity config = em.find(LiveConfigurationEntity.class, id);
        em.remove(config);
    }

    /**
     * The named query receives PAGES_TYPE as its pagesType parameter.
     */
    public List<RepositoryEntity> getRepositories() {
        return em.createNamedQuery("live.repositories")
                .setParameter("pagesType", PAGES_TYPE)
                .getResultList();
    }

    public RepositoryEntity getRepository(long id) {
        return em.find(RepositoryEntity.class, id);
    }

    /**
     * Profiles are restricted to the given repository and to PAGES_TYPE.
     */
    public List<PublishProfileEntity> getRepositoryProfiles(long repoId) {
        return em.createNamedQuery("live.repositoryProfiles")
                .setParameter("repoID", repoId)
                .setParameter("type", PAGES_TYPE)
                .getResultList();
    }

    public List<GroupEntity> getGroups() {
        return em.createNamedQuery("live.groups")
                .getResultList();
    }

    public ModelContextEntity getModelContext(long id) {
        return em.find(ModelContextEntity.class, id);
    }

    /**
     * Search space, default language UUID and attribute formatter are computed once, when the
     * snapshot is created. The repository's default language must carry a UUID string that
     * UUID.fromString accepts. The returned object closes over these values and over this bean's
     * entity manager and data source.
     */
    private LiveViewSnapshot createLiveViewSnapshot(LiveConfigurationEntity liveConfig,
                                                    LiveViewExtension provider,
                                                    UUID configurationUuid) {
        final ModelContextEntity modelContext = liveConfig.getModelContext();
        final RepositoryEntity repository = modelContext.getRepositoryEntity();
        final SnapshotEntity workspace = liveConfig.getSnapshot();
        final SearchSpace searchSpace = SearchSpace.modelContext(workspace, new MtbModelContextDto.Id(modelContext.getId()));
        final UUID language = UUID.fromString(repository.getDefaultLanguage().getUuid());
        final AttributeFormatter attributeFormatter = new AttributeFormatter(em, modelContext.getRepositoryID());
        return new LiveViewSnapshot() {
            @Override
            public UUID liveConfigurationUuid() {
                return UUID.fromString(liveConfig.getUuid());
            }

            @Override
            public Optional<UUID> requestedConfigurationUuid() {
                return Optional.ofNullable(configurationUuid);
            }

            @Override
            public Map<UUID, String> getConfigurationEntries(String dataKey) {
                // Maps each stored uuid to its text content in ascending row id order, which the
                // LinkedHashMap keeps. When two rows share a uuid, the merge function keeps the
                // first, lower-id row.
                return em.createQuery("""
                                SELECT data FROM PluginDataEntity data
                                WHERE data.plugin = :provider AND data.repositoryID = :repository AND data.key = :key
                                ORDER BY data.id
                                """, PluginDataEntity.class)
                        .setParameter("provider", provider.providerId().toString())
                        .setParameter("repository", modelContext.getRepositoryID())
                        .setParameter("key", dataKey)
                        .getResultStream()
                        .collect(Collectors.toMap(
                                data -> UUID.fromString(data.getUuid()),
                                PluginDataEntity::getTextContent,
                                (first, second) -> first,
                                LinkedHashMap::new));
            }

            @Override
            public String getContextRoot() {
                return liveConfig.getContextRoot();
            }

            @Override
            public List<String> getConfigurations(String dataKey) {
                return getPluginConfigurations(provider.providerId().toString(),
                        modelContext.getRepositoryID(), dataKey);
            }

            // Delegates to setPluginConfiguration, which updates an existing row for this
            // provider, repository and key or creates one.
            @Override
            public void setConfiguration(String dataKey, String value) {
                setPluginConfiguration(provider.providerId().toString(),
                        modelContext.getRepositoryID(), dataKey, value);
            }

            @Override
            public long repositoryId() {
                return repository.getId();
            }

            @Override
            public String repositoryUuid() {
                return repository.getUuid();
            }

            @Override
            public String repositoryTitle() {
                return repository.getName();
            }

            @Override
            public long workspaceId() {
                return workspace.getId();
            }

            @Override
            public long modelContextId() {
                // Taken from the configuration's own model-context id, not from the modelContext
                // entity captured above.
                return liveConfig.getModelContextID();
            }

            @Override
            public DataSource dataSource() {
                return dataSource;
            }

            // Formats the raw value within this context's search space, using the repository's
            // default language.
            @Override
            public String attributeStringValue(UUID typeId, String rawValue, boolean stripHtml) {
                return attributeFormatter.getStringValue(searchSpace, typeId, language, rawValue, stripHtml);
            }
        };
    }

    /**
     * Returns the text values that the named query yields for this plugin, repository and key.
     */
    private List<String> getPluginConfigurations(String providerId, long repositoryId, String dataKey) {
        return em.createNamedQuery("PluginDataService.spiConfig", String.class)
                .setParameter("pluginUUID", providerId)
                .setParameter("repositoryID", repositoryId)
                .setParameter("key", dataKey)
                .getResultList();
    }

    /**
     * Upsert that fetches at most one existing row for the plugin, repository and key. If a row is
     * found, its text is overwritten. Otherwise a new root row bound to the repository is
     * persisted. If several rows share the key, only one of them is updated.
     */
    private void setPluginConfiguration(String providerId, long repositoryId, String dataKey, String value) {
        List<PluginDataEntity> configurations = em.createQuery("""
                        SELECT data
                        FROM PluginDataEntity data
                        WHERE data.plugin = :pluginUUID AND
                              data.repositoryID = :repositoryID AND
                              data.key = :key
                        """, PluginDataEntity.class)
                .setParameter("pluginUUID", providerId)
                .setParameter("repositoryID", repositoryId)
                .setParameter("key", dataKey)
                .setMaxResults(1)
                .getResultList();
        if (configurations.isEmpty()) {
            PluginDataEntity configuration = new PluginDataEntity();
            configuration.setPlugin(providerId);
            configuration.setKey(dataKey);
            configuration.setTextContent(value);
            configuration.setRoot(true);
            configuration.setRepositoryEntity(em.find(RepositoryEntity.class, repositoryId));
            em.persist(configuration);
        } else {
            configurations.getFirst().setTextContent(value);
        }
    }

    /**
     * The context belongs to the workspace's repository; em.find returns null for an unknown
     * workspace id.
     */
    private ModelContextEntity createModelContext(long workspaceID) {
        SnapshotEntity workspace = em.find(SnapshotEntity.class, workspaceID);
        ModelContextEntity modelContext = new ModelContextEntity(workspace.getRepository());
        em.persist(modelContext);

        return modelContext;
    }

    /**
     * Keeps at most one access-control entry per configuration, matching the DTO, and returns true
     * when anything changed. First, if there is more than one entry, or the single entry differs
     * from the DTO (a null DTO always differs), all entries are removed. Then a non-null DTO leads
     * to an update or a new entry. Examples: no entries and a null DTO change nothing and return
     * false. One entry with a null DTO removes it and returns true. One entry with other data is
     * removed and replaced by a new entity.
     */
    private boolean persistAccessControl(LiveConfigurationEntity config, MtbLiveConfigDto dto) {
        boolean updated = false;
        Collection<LiveAccessControlEntity> currentControls = config.getAccessControls();
        MtbLiveAccessControlDto acDto = dto.getAccessControl();
        boolean tooMany = currentControls.size() > 1;
        boolean notEqual = !currentControls.isEmpty() && !equalsCurrent(currentControls.iterator().next(), acDto);
        if (tooMany || notEqual) {
            currentControls.forEach(ac -> em.remove(ac));
            config.setAccessControls(new ArrayList<>());
            updated = true;
        }
        if (acDto != null) {
            if (!config.getAccessControls().isEmpty()) {
                LiveAccessControlEntity ac = config.getAccessControls().iterator().next();
                if (!equalsCurrent(ac, acDto)) {
                    // LiveAccessControlType.valueOf throws IllegalArgumentException for a type
                    // name that is not an enum constant; the same holds when creating an entry
                    // below.
                    ac.setAccessType(LiveAccessControlType.valueOf(acDto.getAccessType()));
                    ac.setAccessData(acDto.getAccessData());
                    updated = true;
                }
            } else {
                LiveAccessControlEntity ac = new LiveAccessControlEntity();
                ac.setLiveConfiguration(config);
                ac.setAccessType(LiveAccessControlType.valueOf(acDto.getAccessType()));
                ac.setAccessData(acDto.getAccessData());
                em.persist(ac);
                config.getAccessControls().add(ac);
                updated = true;
            }
        }
        return updated;
    }

    /**
     * A null DTO never matches, so an existing entry paired with a null DTO is always removed by
     * persistAccessControl.
     */
    private boolean equalsCurrent(LiveAccessControlEntity current, MtbLiveAccessControlDto dto) {
        return dto != null && Objects.equals(current.getAccessType().name(), dto.getAccessType()) &&
                Objects.equals(current.getAccessData(), dto.getAccessData());
    }

    /**
     * Ticket-check state held in static fields and shared by every instance of this bean.
     * logTicketFailure is passed to getProductTicket; it becomes false after a denied check and
     * true after an allowed one.
     */
    private static boolean logTicketFailure = true;
    private static Instant lastTickedCheckTime;
    private static String cachedTicket;
    private static final Duration VALID_TICKET_TIMEOUT = Duration.ofDays(1);
    /**
     * Cache lifetimes: a held ticket is rechecked after one day, a missing ticket after five
     * minutes.
     */
    private static final Duration INVALID_TICKET_TIMEOUT = Duration.ofMinutes(5);

    /**
     * The ticket is fetched on the first call and again once the lifetime has expired. Example: a
     * fetch at time t that returns no ticket makes every call until t+5 minutes throw without
     * contacting asBean; the first call after that fetches again. With a ticket, the next fetch
     * comes after one day.
     */
    private void assertLiveViewAllowed() {
        Duration ttl = cachedTicket == null ? INVALID_TICKET_TIMEOUT : VALID_TICKET_TIMEOUT;
        if (lastTickedCheckTime == null || Instant.now().isAfter(lastTickedCheckTime.plus(ttl))) {
            lastTickedCheckTime = Instant.now();
            cachedTicket = asBean.getProductTicket("liveview", logTicketFailure);
        }
        if (cachedTicket == null) {
            logTicketFailure = false;
            throw new PaymentRequiredException("LiveView not allowed.");
        }
        logTicketFailure = true;
    }
}
