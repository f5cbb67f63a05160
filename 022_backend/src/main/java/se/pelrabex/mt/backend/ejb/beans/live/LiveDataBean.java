/*
 * Reads live-view data for a model context or workspace and turns it into DTOs. It resolves models
 * and objects by id, UUID or web id, attaches per-locale titles, breakdowns and owning-model
 * references, and serves plugin scripts, resources and icons. Model and object loading runs a
 * native SQL or named JPQL query whose rows are read by position through JPQLResultSet.
 * buildModels or buildObjects then fold the rows, one per entity and language, into one DTO per
 * id. When a context id is given, a second query adds breakdowns or model references. Plugin
 * services come from PluginBean per repository, and each public method joins or starts a
 * transaction.
 */
package se.pelrabex.mt.backend.ejb.beans.live;

import jakarta.annotation.Resource;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import se.pelrabex.extensions.live.LiveViewExtension;
import se.pelrabex.extensions.live.LiveViewFieldDomManipulator;
import se.pelrabex.extensions.live.LiveViewIcon;
import se.pelrabex.extensions.live.LiveViewIconProvider;
import se.pelrabex.extensions.live.LiveViewLinkProvider;
import se.pelrabex.extensions.live.LiveViewSnapshot;
import se.pelrabex.extensions.live.LiveViewVertexDecoratorProvider;
import se.pelrabex.mt.backend.dto.MtbModelContextDto;
import se.pelrabex.mt.backend.dto.live.MtbLiveAttributeTypeDto;
import se.pelrabex.mt.backend.dto.live.MtbLiveFullModelDto;
import se.pelrabex.mt.backend.dto.live.MtbLiveLanguageDto;
import se.pelrabex.mt.backend.dto.live.MtbLiveLayerDto;
import se.pelrabex.mt.backend.dto.live.MtbLiveLocaleDto;
import se.pelrabex.mt.backend.dto.live.MtbLiveModelDto;
import se.pelrabex.mt.backend.dto.live.MtbLiveObjectDto;
import se.pelrabex.mt.backend.dto.live.cache.MtbLiveCacheDto;
import se.pelrabex.mt.backend.dto.live.cache.MtbLiveCachedAttributeTypeDto;
import se.pelrabex.mt.backend.dto.live.cache.MtbLiveCachedCustomRelationDto;
import se.pelrabex.mt.backend.dto.live.cache.MtbLiveCachedModelDto;
import se.pelrabex.mt.backend.dto.live.cache.MtbLiveCachedObjectDto;
import se.pelrabex.mt.backend.ejb.beans.SearchSpace;
import se.pelrabex.mt.backend.ejb.beans.attributes.AttributeFormatter;
import se.pelrabex.mt.backend.ejb.beans.plugins.PluginBean;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageLayerEntity;
import se.pelrabex.mt.backend.web.db.entities.LiveConfigurationEntity;
import se.pelrabex.mt.backend.web.db.entities.ModelContextEntity;
import se.pelrabex.mt.backend.web.db.entities.PublishProfileEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.db.entities.SnapshotEntity;
import se.pelrabex.mt.backend.web.db.entities.SymbolEntity;
import se.pelrabex.mt.backend.web.utils.JPQLResultSet;
import se.pelrabex.mt.backend.web.utils.NativeQuery;

@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class LiveDataBean {

  private static final Logger LOG = Logger.getLogger(LiveDataBean.class.getName());

  @Inject private Logger logger;

  @Inject private PluginBean pluginBean;

  /**
   * Shared by every JPQL, named and native query in this bean and handed to LiveModelBuilder and
   * AttributeFormatter.
   */
  @PersistenceContext(unitName = "mt-backend")
  EntityManager em;

  /**
   * Passed out unchanged through LiveViewSnapshot.dataSource() so extensions can run their own
   * SQL.
   */
  @Resource(mappedName = "jdbc/mt-server")
  private DataSource dataSource;

  /**
   * Yields one row per model and language, and a model with no language_model row yields none, so
   * it is dropped from results. The column order must match the positional reads in buildModels:
   * id, uuid, web id, prefix, type, language id, title. There is no context filter; the single
   * placeholder takes the id list via setListParam.
   */
  private static final String SQL_MODELS_BY_ID = """
    select m.model_id, m.uuid, m.alt_id, m.short_id, m.model_type, lm.fk_language, lm.title
    from model m, language_model lm
    where lm.fk_model = m.model_id
    and m.model_id in ?
""";

  /**
   * Like SQL_MODELS_BY_ID but for symbols, with alt_symbol as an extra column before the language
   * id. buildObjects reads it as the variant, so the two must stay in the same order.
   */
  private static final String SQL_OBJECTS_BY_ID = """
    select s.id, s.uuid, s.alt_id, s.short_id, s.discriminator, s.alt_symbol, ls.fk_language, ls.title
    from symbol s, language_symbol ls
    where ls.fk_symbol = s.id
    and s.id in ?
""";

  /**
   * Lists every vertex that places one of the given symbols in a model belonging to the context,
   * with do_owner flagging the owning vertex. Parameter 1 is the context id and parameter 2 the
   * symbol id list.
   */
  private static final String MODEL_REFS = """
    select v.fk_symbol, m.uuid, m.alt_id, v.do_owner
    from vertex v, model m, model_context_entry ce
    where v.fk_model = m.model_id
    and ce.fk_model = m.model_id
    and ce.fk_context = ?
    and v.fk_symbol in ?
""";

  /**
   * Starts from the given models m1 in the context and follows the symbols drawn on them to the
   * models m2 those symbols break down into. It then swaps m2 for the model m3 with the same uuid
   * that is an entry of the same context, so a child is reported as the version present in this
   * context. Each row is parent id, child id, child uuid.
   */
  private static final String SQL_BREAKDOWNS = """
   select m1.model_id, m3.model_id, m3.uuid
   from model m1
       inner join model_context_entry e1 on e1.fk_model = m1.model_id
       inner join vertex v on v.fk_model = m1.model_id
       inner join symbol s on s.id = v.fk_symbol
       inner join model_breakdown mb on mb.fk_symbol = s.id
       inner join model m2 on m2.model_id = mb.fk_model
       inner join model m3 on m2.uuid = m3.uuid
       inner join model_context_entry e2 on e2.fk_model = m3.model_id
   where e1.fk_context = e2.fk_context
   and m1.model_id in ?
   and e1.fk_context = ?
""";

  /**
   * Selects context models that are not a breakdown target, or whose breakdown symbol has no
   * vertex in any model. AND binds tighter than OR, so the second branch needs both conditions.
   * The columns match SQL_MODELS_BY_ID so buildModels can read the result.
   */
  private static final String SQL_ROOT_MODELS = """
    select m.model_id, m.uuid, m.alt_id, m.short_id, m.model_type, lm.fk_language, lm.title
    from model m
        join language_model lm on m.model_id = lm.fk_model
        join model_context_entry mce on m.model_id = mce.fk_model
        left join model_breakdown mb on m.model_id = mb.fk_model
        left join vertex v on mb.fk_symbol = v.fk_symbol
    where mce.fk_context = ?
    and (mb.fk_model is null or mb.fk_symbol is not null and v.id is null);
""";

  /**
   * Uses the JVM default zone, so Instant.EPOCH in a UTC+1 zone formats as
   * 1970-01-01T01:00:00+01:00.
   */
  public static String zonedDateTimeStringOf(Instant instant) {
    return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(
        ZonedDateTime.ofInstant(instant, ZoneId.systemDefault()));
  }

  /**
   * The named query returns only ids, with parameter 1 the symbol id and 2 the context id. The
   * first row's id is loaded as a managed entity, and null is returned when no row matches.
   */
  public SymbolEntity findObjectInContext(long modelContextId, long id) {
    var rs =
        new JPQLResultSet(
            em.createNamedQuery("live.object.findById")
                .setParameter(1, id)
                .setParameter(2, modelContextId)
                .getResultList());
    if (rs.nextRow()) return em.find(SymbolEntity.class, rs.nextLong());
    return null;
  }

  /**
   * The same value is bound to parameters 1 and 2 so the query can match it against either the
   * UUID or the web id; parameter 3 is the context.
   */
  public SymbolEntity findObjectInContext(long modelContextId, String uuidOrWebId) {
    var rs =
        new JPQLResultSet(
            em.createNamedQuery("live.object.findByUUIDOrWebId")
                .setParameter(1, uuidOrWebId)
                .setParameter(2, uuidOrWebId)
                .setParameter(3, modelContextId)
                .getResultList());
    if (rs.nextRow()) return em.find(SymbolEntity.class, rs.nextLong());
    return null;
  }

  /**
   * getSingleResult requires exactly one live configuration per context and throws the standard
   * JPA exceptions for none or several. Link and decorator providers are filtered out of the same
   * LiveViewExtension set, so one extension can appear in both. Field DOM manipulators come from a
   * separate SPI type, and all are handed with the configuration's snapshot to LiveModelBuilder.
   */
  public MtbLiveFullModelDto loadModelInContext(long modelContextId, long modelId) {
    var modelContext = em.find(ModelContextEntity.class, modelContextId);
    long repoId = modelContext.getRepositoryID();

    LiveConfigurationEntity liveConfig =
        em.createQuery(
                """
                                SELECT config
                                FROM LiveConfigurationEntity config
                                WHERE config.modelContext.id = :modelContextId
                                """,
                LiveConfigurationEntity.class)
            .setParameter("modelContextId", modelContextId)
            .getSingleResult();

    Set<LiveViewFieldDomManipulator> domManipulators =
        pluginBean.getSpiServices(repoId, LiveViewFieldDomManipulator.class);
    Collection<LiveViewExtension> extensions =
        pluginBean.getSpiServices(repoId, LiveViewExtension.class);
    Set<LiveViewLinkProvider> linkProviders =
        extensions.stream()
            .filter(LiveViewLinkProvider.class::isInstance)
            .map(LiveViewLinkProvider.class::cast)
            .collect(Collectors.toSet());
    Set<LiveViewVertexDecoratorProvider> decoratorProviders =
        extensions.stream()
            .filter(LiveViewVertexDecoratorProvider.class::isInstance)
            .map(LiveViewVertexDecoratorProvider.class::cast)
            .collect(Collectors.toSet());

    LiveViewSnapshot liveViewSnapshot = createLiveViewSnapshot(liveConfig);

    LOG.info("Found LiveViewFieldDomManipulator: " + domManipulators);
    LOG.info("Found LiveViewLinkProvider: " + linkProviders);
    LOG.info("Found LiveViewVertexDecoratorProvider: " + decoratorProviders);

    return new LiveModelBuilder(
            em,
            liveConfig.getSnapshot(),
            modelContextId,
            modelId,
            domManipulators,
            liveViewSnapshot,
            linkProviders,
            decoratorProviders)
        .build();
  }

  /**
   * Extensions are visited in getExtensions order and merged with putAll, so when two return the
   * same script name the one sorted later wins. An extension that throws is logged and skipped,
   * and a null map counts as no scripts.
   */
  public Map<String, String> getExtensionScripts(long repoId) {
    Map<String, String> scripts = new LinkedHashMap<>();
    for (var extension : getExtensions(repoId)) {
      try {
        Map<String, String> extensionScripts = extension.scripts(settings(repoId, extension));
        if (extensionScripts != null) scripts.putAll(extensionScripts);
      } catch (Exception ex) {
        LOG.log(
            Level.WARNING,
            "LiveViewFieldDomManipulator "
                + extension.dataProviderId()
                + " failed to provide scripts",
            ex);
      }
    }
    return scripts;
  }

  /**
   * Same merge and failure rules as getExtensionScripts, applied to binary resources.
   */
  public Map<String, byte[]> getExtensionResources(long repoId) {
    Map<String, byte[]> resources = new LinkedHashMap<>();
    for (var extension : getExtensions(repoId)) {
      try {
        Map<String, byte[]> extensionResources =
            extension.resources(settings(repoId, extension));
        if (extensionResources != null) resources.putAll(extensionResources);
      } catch (Exception ex) {
        LOG.log(
            Level.WARNING,
            "LiveViewFieldDomManipulator "
                + extension.dataProviderId()
                + " failed to provide resources",
            ex);
      }
    }
    return resources;
  }

  /**
   * Sorting by data provider id and then class name gives a stable visiting order, which decides
   * which entry survives when callers merge maps with duplicate keys.
   */
  private List<LiveViewFieldDomManipulator> getExtensions(long repoId) {
    return pluginBean.getSpiServices(repoId, LiveViewFieldDomManipulator.class).stream()
        .sorted(
            Comparator.comparing(LiveViewFieldDomManipulator::dataProviderId)
                .thenComparing(extension -> extension.getClass().getName()))
        .toList();
  }

  /**
   * The repository, its default workspace and the stored settings string are read once here. The
   * returned Settings object captures them, so later calls do no queries. The lookup runs again
   * for every extension in each scripts or resources request.
   */
  private LiveViewFieldDomManipulator.Settings settings(
      long repoId, LiveViewFieldDomManipulator extension) {
    RepositoryEntity repository = em.find(RepositoryEntity.class, repoId);
    SnapshotEntity workspace = repository.getDefaultWorkspace();
    String settings = getExtensionSettings(repoId, extension);
    return new LiveViewFieldDomManipulator.Settings() {

      @Override
      public long workspaceId() {
        return workspace.getId();
      }

      @Override
      public UUID workspaceUUID() {
        return UUID.fromString(repository.getUuid());
      }

      @Override
      public String settings() {
        return settings;
      }
    };
  }

  /**
   * Looks up stored plugin data by plugin id, repository and the extension's settings key. It
   * returns the first row, or null when nothing is stored.
   */
  private String getExtensionSettings(
      long repoId, LiveViewFieldDomManipulator extension) {
    List<String> settings =
        em.createNamedQuery("PluginDataService.spiConfig", String.class)
            .setParameter("pluginUUID", extension.dataProviderId())
            .setParameter("repositoryID", repoId)
            .setParameter("key", extension.settingsDataKey())
            .getResultList();
    return settings.isEmpty() ? null : settings.getFirst();
  }

  /**
   * Returns empty when the context does not exist, when no icon provider has the given id, or when
   * the matching provider has no such icon. Only the first matching provider is asked.
   */
  public Optional<LiveViewIcon> getProviderIcon(
      long modelContextId, UUID providerId, String iconName, int size) {
    var modelContext = em.find(ModelContextEntity.class, modelContextId);
    if (modelContext == null) {
      return Optional.empty();
    }

    return pluginBean
        .getSpiServices(modelContext.getRepositoryID(), LiveViewExtension.class)
        .stream()
        .filter(LiveViewIconProvider.class::isInstance)
        .map(LiveViewIconProvider.class::cast)
        .filter(provider -> provider.providerId().equals(providerId))
        .findFirst()
        .flatMap(provider -> provider.getIcon(iconName, size));
  }

  /**
   * The search space, default-language UUID and formatter are built once and captured by the
   * anonymous snapshot, so every attributeStringValue call formats in the repository's default
   * language within this context's workspace. getConfigurations returns an empty list for every
   * key.
   */
  private LiveViewSnapshot createLiveViewSnapshot(LiveConfigurationEntity liveConfig) {
    ModelContextEntity modelContext = liveConfig.getModelContext();
    SnapshotEntity workspace = liveConfig.getSnapshot();
    SearchSpace searchSpace =
        SearchSpace.modelContext(workspace, new MtbModelContextDto.Id(modelContext.getId()));
    UUID language =
        UUID.fromString(
            modelContext.getRepositoryEntity().getDefaultLanguage().getUuid());
    AttributeFormatter attributeFormatter =
        new AttributeFormatter(em, modelContext.getRepositoryID());

    return new LiveViewSnapshot() {
      @Override
      public UUID liveConfigurationUuid() {
        return UUID.fromString(liveConfig.getUuid());
      }

      @Override
      public String getContextRoot() {
        return liveConfig.getContextRoot();
      }

      @Override
      public List<String> getConfigurations(String dataKey) {
        return List.of();
      }

      @Override
      public long modelContextId() {
        return modelContext.getId();
      }

      @Override
      public DataSource dataSource() {
        return dataSource;
      }

      @Override
      public String attributeStringValue(
          UUID typeId, String rawValue, boolean stripHtml) {
        return attributeFormatter.getStringValue(
            searchSpace, typeId, language, rawValue, stripHtml);
      }
    };
  }

  /**
   * Same id-then-find pattern as findObjectInContext, for models: parameter 1 the model id, 2 the
   * context id.
   */
  public ChartModelEntity findModelInContext(long modelContextId, long id) {
    var rs =
        new JPQLResultSet(
            em.createNamedQuery("live.model.findById")
                .setParameter(1, id)
                .setParameter(2, modelContextId)
                .getResultList());
    if (rs.nextRow()) return em.find(ChartModelEntity.class, rs.nextLong());
    return null;
  }

  /**
   * The value is bound twice so it can match either UUID or web id, with the context as parameter
   * 3.
   */
  public ChartModelEntity findModelInContext(long modelContextId, String uuidOrWebId) {
    var rs =
        new JPQLResultSet(
            em.createNamedQuery("live.model.findByUUIDOrWebId")
                .setParameter(1, uuidOrWebId)
                .setParameter(2, uuidOrWebId)
                .setParameter(3, modelContextId)
                .getResultList());
    if (rs.nextRow()) return em.find(ChartModelEntity.class, rs.nextLong());
    return null;
  }

  /**
   * Like the context lookup, but parameter 3 is a workspace id.
   */
  public ChartModelEntity findModelInWorkspace(long workspaceId, String uuidOrWebId) {
    var rs =
        new JPQLResultSet(
            em.createNamedQuery("live.model.findByUUIDOrWebIdInWorkspace")
                .setParameter(1, uuidOrWebId)
                .setParameter(2, uuidOrWebId)
                .setParameter(3, workspaceId)
                .getResultList());
    if (rs.nextRow()) return em.find(ChartModelEntity.class, rs.nextLong());
    return null;
  }

  /**
   * Resolves the id to a model, then looks up that model's uuid in the given workspace. An id from
   * another workspace therefore returns the version in this one, and an unknown id returns null.
   */
  public ChartModelEntity findModelInWorkspace(long workspaceId, long modelId) {
    ChartModelEntity model = em.find(ChartModelEntity.class, modelId);
    return model == null ? null : findModelInWorkspace(workspaceId, model.getUuid());
  }

  /**
   * With approvedVersions set, a model that is not revision-locked and has a parent revision is
   * swapped for that parent revision within the workspace's repository. Otherwise the given id is
   * used as is. The null context means no breakdowns are attached, and the result is null when the
   * model has no title rows.
   */
  public MtbLiveModelDto getWorkspaceModel(
      long workspaceId, long modelId, boolean approvedVersions) {
    SnapshotEntity workspace = em.find(SnapshotEntity.class, workspaceId);
    LiveLocales locales = new LiveLocales(workspace);

    if (approvedVersions) {
      var latestVersion = em.find(ChartModelEntity.class, modelId);
      if (!latestVersion.isRevisionLocked()) {
        Integer parentRev = latestVersion.getParentRevision();
        if (parentRev != null) {
          var rs =
              new JPQLResultSet(
                  em.createNamedQuery("live.model.findParentVersion")
                      .setParameter(1, workspace.getRepositoryID())
                      .setParameter(2, latestVersion.getUuid())
                      .setParameter(3, parentRev));
          if (rs.nextRow()) modelId = rs.nextLong();
        }
      }
    }

    List<MtbLiveModelDto> dtos = getModelsById(null, List.of(modelId), locales);
    return dtos.isEmpty() ? null : dtos.getFirst();
  }

  /**
   * The model query has no context filter; the context id here only scopes the breakdowns and
   * supplies the locales.
   */
  public MtbLiveModelDto getModelInContext(long modelContextId, long modelId) {
    var modelContext = em.find(ModelContextEntity.class, modelContextId);
    LiveLocales locales = new LiveLocales(modelContext);

    List<MtbLiveModelDto> models =
        getModelsById(modelContextId, List.of(modelId), locales);
    return models.isEmpty() ? null : models.getFirst();
  }

  public List<MtbLiveModelDto> getModelsInContext(
      long modelContextId, List<Long> modelIds) {
    var modelContext = em.find(ModelContextEntity.class, modelContextId);
    LiveLocales locales = new LiveLocales(modelContext);

    return getModelsById(modelContextId, modelIds, locales);
  }

  /**
   * Collects the breakdown children of one model and loads them as full DTOs, each with its own
   * breakdowns. The order follows the HashSet and is not defined; a model without breakdowns gives
   * an empty list.
   */
  public List<MtbLiveModelDto> getBreakdownsInContext(long modelContextId, long modelId) {
    var modelContext = em.find(ModelContextEntity.class, modelContextId);
    LiveLocales locales = new LiveLocales(modelContext);

    Map<Long, Set<Map.Entry<Long, UUID>>> breakdowns =
        getBreakdownsInContext(modelContextId, List.of(modelId));
    if (breakdowns.containsKey(modelId)) {
      var modelIds = breakdowns.get(modelId).stream().map(Map.Entry::getKey).toList();
      return getModelsById(modelContextId, modelIds, locales);
    }

    return new ArrayList<>();
  }

  /**
   * The model id and context id are each bound twice because the named query uses them in two
   * places. The UUIDs go into a HashSet, so duplicates collapse and the order is undefined.
   */
  public Collection<UUID> getParentsInContext(long modelContextId, long modelId) {
    Collection<UUID> result = new HashSet<>();
    var rs =
        new JPQLResultSet(
            em.createNamedQuery("live.model.parentModels")
                .setParameter(1, modelId)
                .setParameter(2, modelContextId)
                .setParameter(3, modelId)
                .setParameter(4, modelContextId)
                .getResultList());
    while (rs.nextRow()) {
      result.add(UUID.fromString(rs.nextString()));
    }
    return result;
  }

  /**
   * Root rows have the same shape as model rows, so buildModels folds them and also attaches each
   * root's breakdowns.
   */
  public List<MtbLiveModelDto> findRootModelsInContext(long modelContextId) {
    var modelContext = em.find(ModelContextEntity.class, modelContextId);
    LiveLocales locales = new LiveLocales(modelContext);

    var rs =
        new NativeQuery.Longs(em, SQL_ROOT_MODELS)
            .setParam(1, modelContextId)
            .getResultSet();
    return buildModels(rs, modelContextId, locales);
  }

  /**
   * Returns null when the object has no title rows, since no row means no DTO.
   */
  public MtbLiveObjectDto getObjectInContext(long modelContextId, long objectId) {
    var modelContext = em.find(ModelContextEntity.class, modelContextId);
    LiveLocales locales = new LiveLocales(modelContext);

    List<MtbLiveObjectDto> objects =
        getObjectsById(modelContextId, List.of(objectId), locales);
    return objects.isEmpty() ? null : objects.getFirst();
  }

  public List<MtbLiveObjectDto> getObjectsInContext(
      long modelContextId, List<Long> objectIds) {
    var modelContext = em.find(ModelContextEntity.class, modelContextId);
    LiveLocales locales = new LiveLocales(modelContext);

    return getObjectsById(modelContextId, objectIds, locales);
  }

  /**
   * Runs four independent queries. Models and objects are scoped to the context, while custom
   * relations and attribute types are scoped to the context's repository.
   */
  public MtbLiveCacheDto getContextCache(ModelContextEntity modelContext) {
    var cache = new MtbLiveCacheDto();

    // models
    var rs =
        new JPQLResultSet(
            em.createNamedQuery("live.cache.models")
                .setParameter(1, modelContext.getId())
                .getResultList());
    // Each row is id, uuid, web id, read in that order.
    while (rs.nextRow()) {
      cache
          .getModels()
          .add(
              new MtbLiveCachedModelDto(
                  rs.nextLong(), UUID.fromString(rs.nextString()), rs.nextString()));
    }

    // objects
    Map<Long, MtbLiveCachedObjectDto> objectMap = new HashMap<>();
    rs =
        new JPQLResultSet(
            em.createNamedQuery("live.cache.objects")
                .setParameter(1, modelContext.getId())
                .getResultList());
    // Object rows come one per object and model pair. The first row for an id fixes uuid and web
    // id, and each row adds its model id. A row flagged as owning sets the owning model, so if
    // several are flagged the last one wins. The resulting list order follows the HashMap and is
    // undefined.
    while (rs.nextRow()) {
      long id = rs.nextLong();
      UUID uuid = UUID.fromString(rs.nextString());
      String webId = rs.nextString();
      long modelId = rs.nextLong();
      boolean owningModel = rs.nextBoolean();
      MtbLiveCachedObjectDto dto =
          objectMap.computeIfAbsent(id, key -> new MtbLiveCachedObjectDto(id, uuid, webId));
      dto.getModels().add(modelId);
      if (owningModel) {
        dto.setOwningModel(modelId);
      }
    }
    cache.setObjects(new ArrayList<>(objectMap.values()));

    // relations
    rs =
        new JPQLResultSet(
            em.createNamedQuery("live.cache.customRelations")
                .setParameter(1, modelContext.getRepositoryID())
                .getResultList());
    while (rs.nextRow()) {
      cache
          .getRelations()
          .add(
              new MtbLiveCachedCustomRelationDto(
                  rs.nextLong(), UUID.fromString(rs.nextString())));
    }

    // attributes
    rs =
        new JPQLResultSet(
            em.createNamedQuery("live.cache.attributeTypes")
                .setParameter(1, modelContext.getRepositoryID())
                .getResultList());
    while (rs.nextRow()) {
      cache
          .getAttributeTypes()
          .add(
              new MtbLiveCachedAttributeTypeDto(
                  rs.nextLong(), UUID.fromString(rs.nextString())));
    }

    return cache;
  }

  /**
   * Each language's locale comes from LiveLocales by language id, and the default flag is copied
   * from the entity.
   */
  public List<MtbLiveLanguageDto> getLanguagesInContext(long modelContextId) {
    var modelContext = em.find(ModelContextEntity.class, modelContextId);
    LiveLocales locales = new LiveLocales(modelContext);

    return modelContext.getRepositoryEntity().getLanguages().stream()
        .map(
            language -> {
              var dto = new MtbLiveLanguageDto();
              dto.setId(language.getId());
              dto.setUuid(UUID.fromString(language.getUuid()));
              dto.setName(language.getName());
              dto.setLocale(locales.getLocale(language.getId()));
              dto.setDefaultLanguage(language.isDefaultLanguage());
              return dto;
            })
        .collect(Collectors.toList());
  }

  /**
   * The synthetic background layer always comes first, followed by the repository's layer types in
   * the order the entity collection gives.
   */
  public List<MtbLiveLayerDto> getLayersInContext(long modelContextId) {
    var modelContext = em.find(ModelContextEntity.class, modelContextId);
    LiveLocales locales = new LiveLocales(modelContext);
    List<MtbLiveLayerDto> result = new ArrayList<>();

    // add background layer
    result.add(createBackgroundLayer(locales));

    // get layers
    modelContext.getRepositoryEntity().getLayerTypes().stream()
        .map(
            layer -> {
              var dto = new MtbLiveLayerDto();
              dto.setBackgroundLayer(false);
              dto.setId(layer.getId());
              dto.setUuid(UUID.fromString(layer.getUuid()));
              dto.setzOrder(layer.getZOrder());
              dto.setModelType(layer.getModelType());
              dto.setObjectTypes(layerObjectTypes(layer.getObjectTypes()));
              dto.setIcon(layer.getIconURL());
              // Collectors.toMap throws IllegalStateException if two language rows of one layer
              // map to the same locale.
              dto.setTitles(
                  layer.getLanguages().stream()
                      .collect(
                          Collectors.toMap(
                              l -> locales.getLocale(l.getLanguageID()),
                              LanguageLayerEntity::getTitle)));
              return dto;
            })
        .forEach(result::add);

    return result;
  }

  /**
   * Copies id, uuid and data type for every attribute type of the context's repository; no locale
   * data is needed.
   */
  public List<MtbLiveAttributeTypeDto> getAttributeTypesInContext(long modelContextId) {
    var modelContext = em.find(ModelContextEntity.class, modelContextId);
    List<MtbLiveAttributeTypeDto> result = new ArrayList<>();

    // get attribute types
    modelContext.getRepositoryEntity().getDescriptionTypes().stream()
        .map(
            type -> {
              var dto = new MtbLiveAttributeTypeDto();
              dto.setId(type.getId());
              dto.setUuid(UUID.fromString(type.getUuid()));
              dto.setDataType(type.getDataType());
              return dto;
            })
        .forEach(result::add);

    return result;
  }

  /**
   * The id query orders by last modification, newest first, and keeps only models with at least
   * one language. The IN query in getModelsById does not keep that order, so the result is
   * re-sorted by each id's position: ids [7, 3, 9] give models 7, 3, 9. An empty id list returns
   * at once without the second query.
   */
  public List<MtbLiveModelDto> getLatestChangesInContext(
      long modelContextId, int numberOfItems) {
    var modelContext = em.find(ModelContextEntity.class, modelContextId);
    LiveLocales locales = new LiveLocales(modelContext);
    List<Long> ids =
        em.createQuery(
                "SELECT m.id FROM ChartModelEntity m JOIN m.modelContexts mc"
                    + " WHERE mc.id = :contextId AND m.languages IS NOT EMPTY"
                    + " ORDER BY m.lastModified DESC",
                Long.class)
            .setParameter("contextId", modelContextId)
            .setMaxResults(numberOfItems)
            .getResultList();
    if (ids.isEmpty()) return new ArrayList<>();
    List<MtbLiveModelDto> models = getModelsById(modelContextId, ids, locales);
    models.sort(Comparator.comparingInt(model -> ids.indexOf(model.getId())));
    return models;
  }

  /**
   * The cut-off is now minus numberOfDays in the system zone, and only revisions strictly after it
   * count; with 7 that is the same local time a week ago. Rows are one per model, new revision and
   * language. buildModels folds them, so a model with several recent revisions appears once.
   */
  public List<MtbLiveModelDto> getNewVersionsInContext(
      long modelContextId, int numberOfDays) {
    var modelContext = em.find(ModelContextEntity.class, modelContextId);
    LiveLocales locales = new LiveLocales(modelContext);
    Instant limitDate =
        LocalDateTime.now().minusDays(numberOfDays).atZone(ZoneId.systemDefault()).toInstant();
    JPQLResultSet rs =
        new JPQLResultSet(
            em.createQuery(
                    "SELECT m.id, m.uuid, m.referenceID, m.prefix, m.modelType,"
                        + " lm.languageEntity.id, lm.title FROM ChartModelEntity m"
                        + " JOIN m.modelContexts mc JOIN m.revisionLog r JOIN m.languages lm"
                        + " WHERE mc.id = :contextId AND r.newRevision = true AND"
                        + " r.timestamp > :limitDate ORDER BY r.timestamp DESC")
                .setParameter("contextId", modelContextId)
                .setParameter("limitDate", limitDate)
                .getResultList());
    return buildModels(rs, modelContextId, locales);
  }

  public PublishProfileEntity getPublishProfile(long profileId) {
    return em.find(PublishProfileEntity.class, profileId);
  }

  /**
   * The background layer has id -1 and z-order -1, no model type and no object types. It takes the
   * same title, "Background", for every locale in the context.
   */
  private MtbLiveLayerDto createBackgroundLayer(LiveLocales locales) {
    var dto = new MtbLiveLayerDto();
    dto.setBackgroundLayer(true);
    dto.setId(-1L);
    dto.setUuid(UUID.fromString("031b4d07-931e-4ca1-8dfd-c74a697f01f9"));
    dto.setzOrder(-1);
    dto.setModelType(null);
    dto.setObjectTypes(List.of());
    dto.setIcon("icon:t16/layers.png");
    Map<MtbLiveLocaleDto, String> titles = new HashMap<>();
    locales.getLocales().forEach(locale -> titles.put(locale, "Background"));
    dto.setTitles(titles);
    return dto;
  }

  /**
   * Splits a semicolon-separated list and drops empty pieces, so "a;;b;" gives [a, b]. Null gives
   * an empty mutable list.
   */
  private List<String> layerObjectTypes(String value) {
    if (value == null) return new ArrayList<>();

    return Arrays.stream(value.split(";"))
        .filter(s -> !s.isEmpty())
        .collect(Collectors.toList());
  }

  //  ---- private methods ----

  private List<MtbLiveModelDto> getModelsById(
      Long modelContextId, Collection<Long> modelIds, LiveLocales locales) {
    // A null context id is allowed and makes buildModels skip the breakdown query.
    JPQLResultSet rs =
        new NativeQuery.Longs(em, SQL_MODELS_BY_ID).setListParam(1, modelIds).getResultSet();
    return buildModels(rs, modelContextId, locales);
  }

  /**
   * Reads seven columns per row by position. A model id seen again only adds a title, keyed by its
   * locale, and a later row for the same locale replaces the earlier title.
   */
  private List<MtbLiveModelDto> buildModels(
      JPQLResultSet rs, Long modelContextId, LiveLocales locales) {
    // Insertion order keeps the query's row order. getNewVersionsInContext relies on this for its
    // newest-first ordering. A model's position is that of its first row.
    Map<Long, MtbLiveModelDto> models = new LinkedHashMap<>();
    while (rs.nextRow()) {
      long id = rs.nextLong();
      UUID uuid = UUID.fromString(rs.nextString());
      String modelWebId = rs.nextString();
      String prefix = rs.nextString();
      String type = rs.nextString();
      long languageId = rs.nextLong();
      String title = rs.nextString();
      MtbLiveModelDto model =
          models.computeIfAbsent(
              id,
              key -> {
                var dto = new MtbLiveModelDto();
                dto.setId(id);
                dto.setUuid(uuid);
                dto.setWebId(actualWebId(uuid, modelWebId));
                dto.setPrefix(prefix);
                dto.setType(type);
                return dto;
              });
      model.getTitles().put(locales.getLocale(languageId), title);
    }

    // The breakdown query covers all collected model ids at once. Only the child uuids are kept,
    // in HashSet order, and models without breakdowns get an empty list.
    if (modelContextId != null) {
      Map<Long, Set<Map.Entry<Long, UUID>>> breakdowns =
          getBreakdownsInContext(modelContextId, models.keySet());
      models.forEach(
          (parentId, dto) ->
              dto.setBreakdowns(
                  breakdowns.getOrDefault(parentId, Set.<Map.Entry<Long, UUID>>of()).stream()
                      .map(Map.Entry::getValue)
                      .collect(Collectors.toList())));
    }

    return new ArrayList<>(models.values());
  }

  /**
   * Rows where parent and child are the same model are skipped. Children are held as (id, uuid)
   * entries in a HashSet, so a child reached through several symbols is listed once.
   */
  private Map<Long, Set<Map.Entry<Long, UUID>>> getBreakdownsInContext(
      long modelContextId, Collection<Long> modelIds) {
    Map<Long, Set<Map.Entry<Long, UUID>>> result = new HashMap<>();
    JPQLResultSet rs =
        new NativeQuery.Longs(em, SQL_BREAKDOWNS)
            .setListParam(1, modelIds)
            .setParam(2, modelContextId)
            .getResultSet();

    while (rs.nextRow()) {
      long parentId = rs.nextLong();
      long childId = rs.nextLong();
      UUID childUuid = UUID.fromString(rs.nextString());
      if (parentId == childId) continue;

      result
          .computeIfAbsent(parentId, k -> new HashSet<>())
          .add(new AbstractMap.SimpleEntry<>(childId, childUuid));
    }

    return result;
  }

  /**
   * A null context id skips the owning-model lookup in buildObjects.
   */
  private List<MtbLiveObjectDto> getObjectsById(
      Long modelContextId, Collection<Long> objectIds, LiveLocales locales) {
    JPQLResultSet rs =
        new NativeQuery.Longs(em, SQL_OBJECTS_BY_ID).setListParam(1, objectIds).getResultSet();
    return buildObjects(rs, modelContextId, locales);
  }

  /**
   * Reads eight columns per row by position, with the variant taken from alt_symbol. Repeated ids
   * only add titles per locale.
   */
  private List<MtbLiveObjectDto> buildObjects(
      JPQLResultSet rs, Long modelContextId, LiveLocales locales) {
    Map<Long, MtbLiveObjectDto> objects = new LinkedHashMap<>();
    while (rs.nextRow()) {
      long id = rs.nextLong();
      UUID uuid = UUID.fromString(rs.nextString());
      String objectWebId = rs.nextString();
      String prefix = rs.nextString();
      String type = rs.nextString();
      String variant = rs.nextString();
      long languageId = rs.nextLong();
      String title = rs.nextString();
      MtbLiveObjectDto object =
          objects.computeIfAbsent(
              id,
              key -> {
                var dto = new MtbLiveObjectDto();
                dto.setId(id);
                dto.setUuid(uuid);
                dto.setWebId(actualWebId(uuid, objectWebId));
                dto.setPrefix(prefix);
                dto.setType(type);
                dto.setVariant(variant);
                return dto;
              });
      object.getTitles().put(locales.getLocale(languageId), title);
    }

    // Every object id in the map is sent to MODEL_REFS, so each returned row finds its DTO. The
    // first reference seen becomes the owning model, and any owning vertex replaces it. Rows for
    // models A (not owner), B (owner) and C (not owner) leave B.
    if (modelContextId != null) {
      rs =
          new NativeQuery.Longs(em, MODEL_REFS)
              .setParam(1, modelContextId)
              .setListParam(2, objects.keySet())
              .getResultSet();
      while (rs.nextRow()) {
        long objectId = rs.nextLong();
        UUID modelUuid = UUID.fromString(rs.nextString());
        String modelWebId = rs.nextString();
        boolean owningVertex = rs.nextBoolean();
        var dto = objects.get(objectId);
        if (dto.getOwningModelRef() == null || owningVertex) {
          dto.setOwningModelRef(actualWebId(modelUuid, modelWebId));
        }
      }
    }

    return new ArrayList<>(objects.values());
  }

  /**
   * A null or blank web id falls back to the UUID string, so "  " yields the uuid and "ABC" stays
   * "ABC".
   */
  private String actualWebId(UUID uuid, String webId) {
    return webId == null || webId.isBlank() ? uuid.toString() : webId;
  }
}
