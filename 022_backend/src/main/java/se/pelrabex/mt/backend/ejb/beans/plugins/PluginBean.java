/*
 * Manages plugins fetched from a remote plugin repository and the extension jars the backend loads
 * from them. Repository calls build URLs from the injected endpoint and authenticate with a
 * product ticket from AsBean. The listing methods then merge in which versions are installed
 * locally. Installed plugins are stored as entities that hold the jar bytes, and server-compatible
 * ones are also written as <pluginId>.jar into the extensions directory, which is what the SPI
 * side scans. getSpiServices rescans that directory and builds an isolated class loader per jar,
 * extension type and repository; it caches the ServiceLoader results by modification time and
 * filters them by each plugin's per-repository enablement. At startup and by daily timers, missing
 * jars are restored, API version bounds refreshed and auto-upgrade plugins moved to their newest
 * compatible version.
 */
package se.pelrabex.mt.backend.ejb.beans.plugins;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.PostConstruct;
import jakarta.ejb.Schedule;
import jakarta.ejb.Singleton;
import jakarta.ejb.Startup;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import se.pelrabex.mt.backend.ejb.beans.ApiConsumer;
import se.pelrabex.mt.backend.ejb.beans.AsBean;
import se.pelrabex.mt.backend.web.db.PluginApiVersion;
import se.pelrabex.mt.backend.web.db.PluginVersion;
import se.pelrabex.mt.backend.web.db.entities.InstalledPluginEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.db.entities.UserEntity;
import se.pelrabex.mt.backend.web.injection.ExtensionsDirectory;
import se.pelrabex.mt.backend.web.injection.PluginApiEndpoint;
import se.pelrabex.web.java.json.JsonObjectPatchBuilder;
import se.pelrabex.web.java.json.JsonUtils;

@Singleton
@Startup
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class PluginBean extends ApiConsumer {

    @Inject
    private Logger LOG;

    @PersistenceContext(unitName = "mt-backend")
    private EntityManager em;

    @Inject
    private AsBean asBean;

    @Inject
    private PluginApiEndpoint pluginHost;

    @Inject
    private ExtensionsDirectory extensionsDirectory;

    /**
     * Remembers, per jar path, extension type name and repository id, the modification time seen
     * at the last load. A key is kept even when the jar offered no services, so such a jar is not
     * reopened until its time changes.
     */
    private Map<SpiCacheKey, FileTime> seenExtensionFiles = new HashMap<>();

    /**
     * Loaded services by extension type, then repository id, then normalized jar path. Each leaf
     * owns an open class loader, so entries leave only through removeLoadedServices, which closes
     * it and prunes emptied inner maps.
     */
    private Map<Class<?>, Map<Long, Map<Path, LoadedExtensionServices>>> loadedServices = new HashMap<>();

    /**
     * Order matters: jars are restored from stored data first, then API bounds are refreshed from
     * the repository so the upgrade pass filters against current bounds. The scheduled methods are
     * called directly here, so they run once at startup as well as by timer.
     */
    @PostConstruct
    public void init() {
        restoreInstalledServerPlugins();
        scheduledPluginApiVersionsUpdate();
        scheduledPluginUpdate();
    }

    /**
     * Writes back the jar of each server-compatible installed plugin whose <pluginId>.jar is
     * missing from the extensions directory, for example after that directory was emptied, using
     * the bytes kept in the entity. A failure for one plugin is logged and the loop goes on with
     * the next.
     */
    private void restoreInstalledServerPlugins() {
        for (InstalledPluginEntity plugin : getInstalledPlugins()) {
            try {
                if (plugin.isServerCompatible() && !Files.exists(extensionsDirectory.getPath().resolve(plugin.getPluginId() + ".jar"))) {
                    LOG.info("Restoring installed server plugin " + plugin.getPluginId() + " from database");
                    installServerPlugin(plugin.getPluginId(), plugin.getData());
                }
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Failed to restore installed server plugin " + plugin.getPluginId(), e);
            }
        }
    }

    /**
     * Unlike the sibling lookups, which return null on a missing ticket or any failure, this one
     * throws a RuntimeException in both cases; uninstallOutdatedPlugins relies on that to skip its
     * pass.
     */
    public JsonArray getRepoPlugins() {
        try {
            String ticket = getPluginRepoTicket();
            if (ticket == null) {
                throw new IllegalStateException("No valid product ticket for plugin repo");
            }
            String url = pluginHost.endpoint();
            JsonArray result = getArray(url, ticket);
            return patchPluginsWithInstalledVersions(result);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public JsonObject getRepoPlugin(String pluginId) {
        try {
            String ticket = getPluginRepoTicket();
            if (ticket == null) {
                return null;
            }
            String url = pluginHost.endpoint() + pluginId;
            JsonObject result = getObject(url, ticket);
            return patchPluginWithInstalledVersions(result);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to get plugin from plugin repo", ex);
            return null;
        }
    }

    public JsonObject getRepoPluginVersions(String pluginId, String targetVersion, boolean includeTestVersions) {
        try {
            String ticket = getPluginRepoTicket();
            if (ticket == null) {
                return null;
            }
            // Example: pluginId "p" with targetVersion "t" and test versions off gives
            // <endpoint>p/versions?includeTestVersions=false&targetVersion=t; with a null
            // targetVersion the second parameter is left out.
            String url = pluginHost.endpoint() + pluginId + "/versions?includeTestVersions=" + includeTestVersions;
            if (targetVersion != null) {
                url += "&targetVersion=" + targetVersion;
            }
            JsonObject result = getObject(url, ticket);
            return patchVersionsWithInstalledIds(result);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to get plugins from plugin repo", ex);
            return null;
        }
    }

    /**
     * withLogo is passed as the logo query parameter; installPluginVersion sets it so logoBase64
     * can be stored, while the API bound refresh leaves it off.
     */
    public JsonObject getRepoPluginVersion(String pluginId, String versionNumber, boolean withLogo) {
        try {
            String ticket = getPluginRepoTicket();
            if (ticket == null) {
                return null;
            }
            String url = pluginHost.endpoint() + pluginId + "/versions/" + versionNumber + "?logo=" + withLogo;
            return getObject(url, ticket);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to get plugins from plugin repo", ex);
            return null;
        }
    }

    /**
     * Returns the raw jar bytes of one version, or null when there is no ticket or the request
     * fails; the callers here treat null as a reason to stop without changing the entry.
     */
    public byte[] getRepoPluginData(String pluginId, String versionNumber) {
        try {
            String ticket = getPluginRepoTicket();
            if (ticket == null) {
                return null;
            }
            String url = pluginHost.endpoint() + pluginId + "/versions/" + versionNumber + "/data";
            return getBytes(url, ticket);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to get plugins from plugin repo", ex);
            return null;
        }
    }

    public InstalledPluginEntity getInstalledPlugin(long id) {
        return em.find(InstalledPluginEntity.class, id);
    }

    public List<InstalledPluginEntity> getInstalledPlugins() {
        return em.createNamedQuery("plugins.installed-plugins", InstalledPluginEntity.class)
                .getResultList();
    }

    public List<InstalledPluginEntity> getInstalledPlugins(String pluginId) {
        return em.createNamedQuery("plugins.installed-plugins-by-id", InstalledPluginEntity.class)
                .setParameter("pluginId", pluginId)
                .getResultList();
    }

    /**
     * True when at least one installed entry of the plugin id is unrestricted or lists this
     * repository. Example: two entries of id p, one restricted to repository 3 and one to 5;
     * repository 5 matches the second and gives true, repository 7 matches neither. User
     * restrictions are not consulted here, and an unknown repository id returns false before any
     * entries are read.
     */
    public boolean isPluginEnabled(String pluginId, long repositoryId) {
        RepositoryEntity repository = em.find(RepositoryEntity.class, repositoryId);
        if (repository == null) {
            LOG.warning("No repository with id " + repositoryId + " found, plugin " + pluginId + " is not enabled");
            return false;
        }
        return getInstalledPlugins(pluginId).stream()
                .anyMatch(p -> {
                    if (!p.isRepoRestricted()) {
                        return true;
                    }
                    return p.getRepositories().contains(repository);
                });
    }

    /**
     * Fetches the version metadata with its logo, then the jar bytes; if either is null nothing is
     * persisted and null is returned. getString on minApiVersion and maxApiVersionExclusive, and
     * getBoolean on clientCompatible, throw if those keys are absent, whereas serverCompatible is
     * read with a false default at the install step.
     */
    public InstalledPluginEntity installPluginVersion(String pluginId, String version, Boolean autoUpgrade, List<Long> repositories, List<String> users) {
        JsonObject pluginVersion = getRepoPluginVersion(pluginId, version, true);
        if (pluginVersion == null) {
            return null;
        }
        byte[] data = getRepoPluginData(pluginId, version);
        if (data == null) {
            return null;
        }
        InstalledPluginEntity plugin = new InstalledPluginEntity();
        plugin.setPluginId(pluginId);
        plugin.setVersion(new PluginVersion(version));
        plugin.setMinApiVersion(new PluginApiVersion(pluginVersion.getString("minApiVersion")));
        plugin.setMaxApiVersionExclusive(new PluginApiVersion(pluginVersion.getString("maxApiVersionExclusive")));
        // A null autoUpgrade counts as false.
        plugin.setAutoUpgrade(autoUpgrade != null && autoUpgrade);
        // Both restrictions start off and are switched on below only for a non-empty list, so null
        // and an empty list both mean unrestricted.
        plugin.setRepoRestricted(false);
        plugin.setUserRestricted(false);
        plugin.setData(data);
        if (pluginVersion.containsKey("logoBase64")) {
            plugin.setLogo(pluginVersion.getString("logoBase64"));
        }
        if (pluginVersion.containsKey("targetVersion")) {
            plugin.setTargetVersion(pluginVersion.getJsonObject("targetVersion").getString("uuid"));
        }
        plugin.setClientCompatible(pluginVersion.getBoolean("clientCompatible"));
        plugin.setServerCompatible(pluginVersion.getBoolean("serverCompatible"));
        // The entity is persisted before its relations are filled; being managed, the later
        // setRepositories and setUsers calls are still written at commit.
        em.persist(plugin);
        if (repositories != null && !repositories.isEmpty()) {
            plugin.setRepoRestricted(true);
            // Each id is looked up with em.find, so an id with no matching row becomes a null
            // element of the set.
            plugin.setRepositories(repositories.stream()
                    .map(id -> em.find(RepositoryEntity.class, id))
                    .collect(Collectors.toSet()));
        }
        if (users != null && !users.isEmpty()) {
            plugin.setUserRestricted(true);
            plugin.setUsers(users.stream()
                    .map(id -> em.find(UserEntity.class, id))
                    .collect(Collectors.toSet()));
        }
        // Only server-compatible versions get a jar in the extensions directory; client-only
        // plugins live solely in the database.
        if (pluginVersion.getBoolean("serverCompatible", false)) {
            installServerPlugin(pluginId, data);
        }
        return plugin;
    }

    /**
     * Null arguments leave the matching setting unchanged, while an empty list clears that
     * restriction and its set. A version equal to the current one downloads nothing; a different
     * one replaces the stored bytes and, for a server-compatible plugin, overwrites the jar. When
     * the download fails the method returns null before touching auto-upgrade or restrictions.
     */
    public InstalledPluginEntity updateInstalledPlugin(long id, String version,
            Boolean autoUpgrade, List<Long> repositories, List<String> users) {
        InstalledPluginEntity plugin = em.find(InstalledPluginEntity.class, id);
        if (plugin == null) {
            return null;
        }
        if (version != null) {
            PluginVersion newVersion = new PluginVersion(version);
            if (!newVersion.equals(plugin.getVersion())) {
                byte[] data = getRepoPluginData(plugin.getPluginId(), version);
                if (data == null) {
                    return null;
                }
                plugin.setData(data);
                plugin.setVersion(newVersion);
                if (plugin.isServerCompatible()) {
                    installServerPlugin(plugin.getPluginId(), data);
                }
            }
        }
        if (autoUpgrade != null) {
            plugin.setAutoUpgrade(autoUpgrade);
        }
        if (repositories != null) {
            plugin.setRepoRestricted(!repositories.isEmpty());
            plugin.setRepositories(repositories.stream()
                    .map(repoId -> em.find(RepositoryEntity.class, repoId))
                    .collect(Collectors.toSet()));
        }
        if (users != null) {
            plugin.setUserRestricted(!users.isEmpty());
            plugin.setUsers(users.stream()
                    .map(userId -> em.find(UserEntity.class, userId))
                    .collect(Collectors.toSet()));
        }
        return plugin;
    }

    /**
     * The jar is shared by every entry of the plugin id, so it is removed only when no other
     * entry of the id is server compatible. If no file exists, Files.delete throws
     * NoSuchFileException, which is only logged.
     */
    public InstalledPluginEntity deleteInstalledPlugin(long id) {
        // em.remove runs before the lookup, but the id test in the filter below keeps this entry
        // out of the check whether or not the query still returns it.
        InstalledPluginEntity plugin = em.find(InstalledPluginEntity.class, id);
        if (plugin != null) {
            em.remove(plugin);
            if (getInstalledPlugins(plugin.getPluginId()).stream().noneMatch(p -> p.getId() != id && p.isServerCompatible())) {
                removeServerPlugin(plugin.getPluginId());
            }
        }
        return plugin;
    }

    /**
     * Runs daily at 02:00 (minute and second default to 0), one hour after the API bound refresh;
     * persistent=false means the timer is not kept across server restarts.
     */
    @Schedule(hour = "2", persistent = false)
    public void scheduledPluginUpdate() {
        try {
            // getSingleResult throws if no server.version row exists, which lands in the catch
            // below, while a row holding null is handled by the explicit check.
            String sqlQuery = "select setting_value from server_settings where setting_id = 'server.version'";
            Query query = em.createNativeQuery(sqlQuery);
            String serverVersion = (String) query.getSingleResult();
            if (serverVersion == null) {
                LOG.warning("Failed to update plugins, server version not found");
                return;
            }
            updateInstalledPlugins(serverVersion);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Failed to update plugins", e);
        }
    }

    /**
     * Runs daily at 01:00, before the 02:00 upgrade pass, with the same non-persistent timer.
     */
    @Schedule(hour = "1", persistent = false)
    public void scheduledPluginApiVersionsUpdate() {
        try {
            updateInstalledPluginApiVersions();
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Failed to update plugins", e);
        }
    }

    /**
     * For each installed entry, re-reads the repository metadata of its exact version without the
     * logo and overwrites whichever API bounds are present; a failed lookup or a missing key
     * leaves the stored bound as it was.
     */
    public void updateInstalledPluginApiVersions() {
        for (InstalledPluginEntity plugin : getInstalledPlugins()) {
            JsonObject versionJson = getRepoPluginVersion(plugin.getPluginId(), plugin.getVersion().toString(), false);
            if (versionJson != null) {
                if (versionJson.containsKey("minApiVersion")) {
                    plugin.setMinApiVersion(new PluginApiVersion(versionJson.getString("minApiVersion")));
                }
                if (versionJson.containsKey("maxApiVersionExclusive")) {
                    plugin.setMaxApiVersionExclusive(new PluginApiVersion(versionJson.getString("maxApiVersionExclusive")));
                }
            }
        }
    }

    /**
     * First removes plugins no longer listed in the repository. Then, for each auto-upgrade entry,
     * it asks for its versions (stored target version honoured, test versions excluded), keeps
     * those whose bounds pass isCompatible for the server's API version and that order above the
     * installed version, and takes the highest. Example: candidates A, B and C, where A fails
     * isCompatible and B does not order above the installed version, leave C, which is downloaded
     * and copied into the entity with its bounds.
     */
    public void updateInstalledPlugins(String serverVersion) {
        List<InstalledPluginEntity> installedPlugins = getInstalledPlugins();
        PluginApiVersion apiVersion = new PluginApiVersion(serverVersion);
        uninstallOutdatedPlugins(installedPlugins);
        for (InstalledPluginEntity plugin : installedPlugins) {
            if (!plugin.isAutoUpgrade()) {
                continue;
            }
            JsonObject pluginJson = getRepoPluginVersions(plugin.getPluginId(), plugin.getTargetVersion(), false);
            if (pluginJson == null) {
                continue;
            }
            // Each element must carry version, minApiVersion and maxApiVersionExclusive strings,
            // or getString throws and the rest of the pass is abandoned.
            JsonArray pluginVersionsJson = pluginJson.getJsonArray("pluginVersions");
            InstalledPluginEntity newestPlugin = pluginVersionsJson.stream()
                    .map(version -> {
                        // Throwaway entities used only as value holders for filtering and
                        // comparison; they are never persisted.
                        InstalledPluginEntity newPlugin = new InstalledPluginEntity();
                        newPlugin.setVersion(new PluginVersion(version.asJsonObject().getString("version")));
                        newPlugin.setMinApiVersion(new PluginApiVersion(version.asJsonObject().getString("minApiVersion")));
                        newPlugin.setMaxApiVersionExclusive(new PluginApiVersion(version.asJsonObject().getString("maxApiVersionExclusive")));
                        return newPlugin;
                    })
                    .filter(newPlugin -> apiVersion.isCompatible(newPlugin.getMinApiVersion(), newPlugin.getMaxApiVersionExclusive()))
                    .filter(newPlugin -> newPlugin.getVersion().compareTo(plugin.getVersion()) > 0)
                    .max(Comparator.comparing(InstalledPluginEntity::getVersion))
                    .orElse(null);
            if (newestPlugin == null) {
                continue;
            }
            byte[] data = getRepoPluginData(plugin.getPluginId(), newestPlugin.getVersion().toString());
            // If the download fails the entry keeps its old version and bounds, so the same
            // upgrade is tried again on the next run.
            if (data != null) {
                plugin.setData(data);
                plugin.setVersion(newestPlugin.getVersion());
                plugin.setMaxApiVersionExclusive(newestPlugin.getMaxApiVersionExclusive());
                plugin.setMinApiVersion(newestPlugin.getMinApiVersion());
                if (plugin.isServerCompatible()) {
                    installServerPlugin(plugin.getPluginId(), data);
                }
            }
        }
    }

    /**
     * Refreshes the cache for this repository and type first, then returns the services of every
     * cached jar whose plugin id is enabled for the repository; disabled ones are logged and
     * skipped. The set is new on each call, but its elements are the cached service instances,
     * shared across calls until their jar changes or disappears.
     */
    public <T> Set<T> getSpiServices(long repositoryId, Class<T> extensionType) {
        loadSpiExtensions(repositoryId, extensionType);
        Set<T> activeServices = new HashSet<>();
        Map<Long, Map<Path, LoadedExtensionServices>> repositoryServiceMap = loadedServices.get(extensionType);
        Map<Path, LoadedExtensionServices> serviceMap = repositoryServiceMap != null
                ? repositoryServiceMap.get(repositoryId)
                : null;
        if (serviceMap != null) {
            for (LoadedExtensionServices serviceEntry : serviceMap.values()) {
                String pluginId = serviceEntry.pluginId();
                // Unchecked cast: the cache for a type is filled only from
                // ServiceLoader.load(extensionType, ...), so the elements are instances of T.
                List<T> services = (List<T>) serviceEntry.services();
                if (isPluginEnabled(pluginId, repositoryId)) {
                    activeServices.addAll(services);
                } else {
                    logger.log(Level.WARNING, "Found extension '" + pluginId + "' but it is disabled in repository "
                            + repositoryId + ", enable it in server config");
                }
            }
        }
        return activeServices;
    }

    @SuppressFBWarnings("REC_CATCH_EXCEPTION")
    private <T> void loadSpiExtensions(long repositoryId, Class<T> extensionType) {
        Path extDir = extensionsDirectory.getPath();
        if (!Files.exists(extDir)) {
            removeDeletedSpiExtensions(repositoryId, extensionType, new HashSet<>());
            return;
        }
        Set<Path> currentJarPaths = new HashSet<>();
        boolean scanCompleted = false;

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(extDir, "*.jar")) {
            for (Path jarPath : stream) {
                try {
                    // Paths are made absolute and normalized so cache keys and the deletion check
                    // at the end compare the same form of a path.
                    jarPath = jarPath.toAbsolutePath().normalize();
                    currentJarPaths.add(jarPath);

                    FileTime lastModified = Files.getLastModifiedTime(jarPath);
                    SpiCacheKey cacheKey = new SpiCacheKey(jarPath, extensionType.getName(), repositoryId);

                    boolean isNew = !seenExtensionFiles.containsKey(cacheKey);
                    boolean isUpdated = seenExtensionFiles.containsKey(cacheKey)
                            && !seenExtensionFiles.get(cacheKey).equals(lastModified);

                    if (!isNew && !isUpdated) {
                        continue;
                    }

                    // The old class loader is closed and its services dropped before reloading,
                    // and the new time is recorded up front; the inner catch removes it again on
                    // failure so the next call retries the jar.
                    removeLoadedServices(extensionType, repositoryId, jarPath);
                    seenExtensionFiles.put(cacheKey, lastModified);

                    // May be null when the manifest lacks Bundle-SymbolicName or the jar cannot be
                    // read.
                    String pluginId = getPluginIdFromJar(jarPath);
                    ExtensionClassLoader classLoader = null;
                    LoadedExtensionServices loadedExtensionServices = null;
                    try {
                        // Passing the extension type's package makes the loader hand that package
                        // and java.* to the backend's loader. The service interface seen inside
                        // the jar is then the same Class object as extensionType; without that,
                        // ServiceLoader would reject the providers as not being subtypes.
                        classLoader = ExtensionClassLoader.create(jarPath, extensionType.getPackageName());
                        ServiceLoader<T> serviceLoader = ServiceLoader.load(extensionType, classLoader);

                        // The entry is registered in loadedServices on the first service found, so
                        // a jar that yields none never creates map entries.
                        for (T service : serviceLoader) {
                            if (loadedExtensionServices == null) {
                                loadedExtensionServices = new LoadedExtensionServices(pluginId, classLoader, new ArrayList<>());
                                loadedServices.computeIfAbsent(extensionType, key -> new HashMap<>())
                                        .computeIfAbsent(repositoryId, key -> new HashMap<>())
                                        .put(jarPath, loadedExtensionServices);
                            }
                            List<T> services = (List<T>) loadedExtensionServices.services();
                            // Replaces an earlier service of the same class name, so at most one
                            // instance per class name is kept for the jar.
                            services.removeIf(srv -> srv.getClass().getName().equals(service.getClass().getName()));
                            services.add(service);
                        }
                        // No services: the loader is closed right away, but the cache key stays,
                        // so the jar is not reopened until it changes.
                        if (loadedExtensionServices == null) {
                            closeClassLoader(classLoader, jarPath);
                        }
                    } catch (Exception ex) {
                        // Cleanup depends on how far loading got: once registered,
                        // removeLoadedServices closes the loader; before that, it is closed
                        // directly.
                        if (loadedExtensionServices != null) {
                            removeLoadedServices(extensionType, repositoryId, jarPath);
                        } else if (classLoader != null) {
                            closeClassLoader(classLoader, jarPath);
                        }
                        seenExtensionFiles.remove(cacheKey);
                        throw ex;
                    }
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Failed to load extension jar " + jarPath, e);
                }
            }
            // Set only after the whole listing was walked, so if listing fails midway, jars not
            // yet reached are not treated as deleted.
            scanCompleted = true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Failed to load extension " + extensionType.getName() + " from " + extDir, ex);
        }
        if (scanCompleted) {
            removeDeletedSpiExtensions(repositoryId, extensionType, currentJarPaths);
        }
    }

    /**
     * Drops cache keys and loaded services of this repository and type whose jar path is not in
     * currentJarPaths. Example: keys for a.jar and b.jar with only a.jar found keep a.jar and
     * close b.jar's loader. Keys are collected into a list first because the map is modified in
     * the loop.
     */
    private void removeDeletedSpiExtensions(long repositoryId, Class<?> extensionType, Set<Path> currentJarPaths) {
        List<SpiCacheKey> deletedExtensions = seenExtensionFiles.keySet().stream()
                .filter((key) -> key.repositoryId() == repositoryId)
                .filter((key) -> key.className().equals(extensionType.getName()))
                .filter((key) -> !currentJarPaths.contains(key.jarPath()))
                .collect(Collectors.toList());
        for (SpiCacheKey deletedExtension : deletedExtensions) {
            seenExtensionFiles.remove(deletedExtension);
            removeLoadedServices(extensionType, repositoryId, deletedExtension.jarPath());
        }
    }

    /**
     * Removes and closes one jar's loader, then prunes the repository map and the type map once
     * they are empty, so a later load rebuilds them through computeIfAbsent.
     */
    private void removeLoadedServices(Class<?> extensionType, long repositoryId, Path jarPath) {
        Map<Long, Map<Path, LoadedExtensionServices>> repositoryServiceMap = loadedServices.get(extensionType);
        if (repositoryServiceMap == null) {
            return;
        }
        Map<Path, LoadedExtensionServices> serviceMap = repositoryServiceMap.get(repositoryId);
        if (serviceMap == null) {
            return;
        }
        LoadedExtensionServices removedServices = serviceMap.remove(jarPath);
        if (removedServices != null) {
            closeClassLoader(removedServices.classLoader(), jarPath);
        }
        if (serviceMap.isEmpty()) {
            repositoryServiceMap.remove(repositoryId);
        }
        if (repositoryServiceMap.isEmpty()) {
            loadedServices.remove(extensionType);
        }
    }

    /**
     * A failed close is only logged, so removal and cleanup carry on.
     */
    private void closeClassLoader(ExtensionClassLoader classLoader, Path jarPath) {
        try {
            classLoader.close();
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Failed to close extension classloader for " + jarPath, ex);
        }
    }

    /**
     * Removes every installed entry whose plugin id is absent from the repository listing,
     * deleting its jar when server compatible. If the listing cannot be read, including when
     * getRepoPlugins throws for a missing ticket, no entry is removed and only a warning is
     * logged.
     */
    private void uninstallOutdatedPlugins(List<InstalledPluginEntity> installedPlugins) {
        try {
            JsonArray availablePlugins = getRepoPlugins();
            for (InstalledPluginEntity plugin : installedPlugins) {
                boolean isAvailable = availablePlugins.stream()
                        .anyMatch(p -> p.asJsonObject().getString("pluginId").equals(plugin.getPluginId()));
                if (!isAvailable) {
                    em.remove(plugin);
                    if (plugin.isServerCompatible()) {
                        removeServerPlugin(plugin.getPluginId());
                    }
                }
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Failed to uninstall outdated plugins", e);
        }
    }

    /**
     * Rebuilds each object of the repository listing with an installedVersions array added through
     * patchPluginWithInstalledVersions.
     */
    private JsonArray patchPluginsWithInstalledVersions(JsonArray plugins) {
        return JsonUtils.createArrayPatchBuilder(plugins)
                .mapObjects(current -> Json.createObjectBuilder(patchPluginWithInstalledVersions(current)))
                .build();
    }

    /**
     * Lists the version of every installed entry of the id, so two entries on the same version
     * give that version twice; a plugin with no entries gets an empty array.
     */
    private JsonObject patchPluginWithInstalledVersions(JsonObject plugin) {
        String pluginId = plugin.getString("pluginId");
        JsonArrayBuilder array = Json.createArrayBuilder();
        getInstalledPlugins(pluginId).stream()
                .map(InstalledPluginEntity::getVersion)
                .map(PluginVersion::toString)
                .forEach(array::add);
        return JsonUtils.createObjectPatchBuilder(plugin)
                .add("installedVersions", array)
                .build();
    }

    /**
     * Adds installed-id to each object of pluginVersions whose version string matches an installed
     * entry. Example: installed entry 42 at version 1.0 turns {"version":"1.0"} into
     * {"version":"1.0","installed-id":42}; other versions stay as they are, and a response without
     * pluginVersions is returned unpatched.
     */
    private JsonObject patchVersionsWithInstalledIds(JsonObject json) {
        String pluginId = json.getString("pluginId");
        // Several installed entries of a plugin may have the same version; the first one's id
        // marks it.
        Map<String, Long> versionIdMap = getInstalledPlugins(pluginId).stream()
                .collect(Collectors.toMap(p -> p.getVersion().toString(), InstalledPluginEntity::getId, (first, second) -> first));
        JsonObjectPatchBuilder patch = JsonUtils.createObjectPatchBuilder(json);
        patch.array("pluginVersions").ifPresent(array -> {
            array.mapObjects(obj -> {
                JsonObjectBuilder patchedObject = Json.createObjectBuilder(obj);
                String version = obj.getString("version");
                if (versionIdMap.containsKey(version)) {
                    patchedObject = patchedObject.add("installed-id", versionIdMap.get(version));
                }
                return patchedObject;
            });
        });
        return patch.build();
    }

    /**
     * Creates the directory if needed and overwrites any existing jar of the id; I/O errors are
     * logged, not thrown, so callers such as installPluginVersion still return the entity.
     */
    private void installServerPlugin(String pluginId, byte[] data) {
        try {
            Path path = resolveServerPluginPath(pluginId);
            Files.createDirectories(extensionsDirectory.getPath());
            Files.write(path, data);
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, "Failed to install server plugin", ex);
        }
    }

    private void removeServerPlugin(String pluginId) {
        try {
            Path path = resolveServerPluginPath(pluginId);
            Files.delete(path);
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, "Failed to remove server plugin", ex);
        }
    }

    /**
     * Rejects ids that would place the jar anywhere but directly inside the extensions directory.
     * Example: "p" gives <base>/p.jar and passes; "../p" normalizes into the parent of base and
     * "a/p" into <base>/a, so both throw IOException, which install and remove then log.
     */
    private Path resolveServerPluginPath(String pluginId) throws IOException {
        Path base = extensionsDirectory.getPath().toAbsolutePath().normalize();
        Path path = base.resolve(pluginId + ".jar").normalize();
        if (!base.equals(path.getParent())) {
            throw new IOException("Invalid plugin id: " + pluginId);
        }
        return path;
    }

    /**
     * Ticket from AsBean for the "plugins" product; null means there is none to send.
     */
    private String getPluginRepoTicket() {
        return asBean.getProductTicket("plugins");
    }

    /**
     * Reads the Bundle-SymbolicName main attribute of the jar manifest; null when the attribute is
     * absent or the jar cannot be opened.
     */
    public String getPluginIdFromJar(Path jarPath) {
        try {
            try (JarFile jar = new JarFile(jarPath.toFile())) {
                Manifest manifest = jar.getManifest();
                Attributes attributes = manifest.getMainAttributes();
                return attributes.getValue("Bundle-SymbolicName");
            }
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Failed to get plugin id from jar", ex);
            return null;
        }
    }

    /**
     * Equality covers all three parts, so the same jar is tracked separately for each extension
     * type and repository.
     */
    private record SpiCacheKey(Path jarPath, String className, long repositoryId) {

    }

    /**
     * The class loader is kept with its services because their classes come from it and it has to
     * be closed when they are dropped.
     */
    private record LoadedExtensionServices(String pluginId, ExtensionClassLoader classLoader, List<Object> services) {

    }

    /**
     * Loads an extension jar, a bundled framework jar and the jar's Bundle-ClassPath dependencies
     * child-first, except for java.* and one chosen package, which go to the backend's loader.
     */
    private static class ExtensionClassLoader extends URLClassLoader {
        private static final Logger LOG = Logger.getLogger(ExtensionClassLoader.class.getName());
        private final ClassLoader parent;
        private final List<Path> extractedDeps;
        private final String pkg;

        /**
         * Classpath order is the extension jar, then the bundled ExtensionFrameworkMaven.jar
         * resource, then each Bundle-ClassPath entry extracted to a temp file. Example:
         * ".,lib/a.jar, lib/b.jar" skips ".", which stands for the jar itself, and extracts
         * lib/a.jar and lib/b.jar. Any failure, including an entry missing from the jar, becomes a
         * RuntimeException.
         */
        public static ExtensionClassLoader create(Path extensionJarFile, String pkg) throws MalformedURLException {

            List<URL> jarFilesInClasspath = new ArrayList<>();
            List<Path> extractedDeps = new ArrayList<>();
            jarFilesInClasspath.add(extensionJarFile.toUri().toURL());
            URL extFramework = ExtensionClassLoader.class.getResource("/ExtensionFrameworkMaven.jar");
            if (extFramework == null) {
                throw new RuntimeException("Failed to get bundled version of ExtensionFramework");
            }
            jarFilesInClasspath.add(extFramework);
            try (JarFile jf = new JarFile(extensionJarFile.toFile())) {

                String bcp = jf.getManifest().getMainAttributes().getValue("Bundle-ClassPath");

                if (bcp != null) {
                    for (String entry : bcp.split(",")) {
                        entry = entry.trim();
                        if (entry.equals(".")) {
                            continue;
                        }
                        JarEntry je = jf.getJarEntry(entry);
                        if (je == null) {
                            throw new RuntimeException("Bundle-ClassPath in manifest specifies '" + entry + "' which can not be found in jar file");
                        }
                        // createTempFile reserves a unique name; the path is recorded for deletion
                        // in close, then the file is removed so the copy creates it from the
                        // entry.
                        Path out = Files.createTempFile("mt-backend-extension-dep", ".jar");
                        extractedDeps.add(out);
                        Files.delete(out);
                        try (InputStream in = jf.getInputStream(je)) {
                            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                        jarFilesInClasspath.add(out.toUri().toURL());
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            return new ExtensionClassLoader(jarFilesInClasspath.toArray(URL[]::new), PluginBean.class.getClassLoader(), extractedDeps, pkg);
        }

        private ExtensionClassLoader(URL[] urls, ClassLoader parent, List<Path> extractedDeps, String pkg) {
            // Passing null makes the built-in delegation reach only the bootstrap loader; the
            // backend loader is kept in its own field for the explicit delegation in loadClass.
            super(urls, null);
            this.parent = parent;
            this.extractedDeps = extractedDeps;
            this.pkg = pkg;
        }

        @Override
        public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (isIncluded(name)) {
                return parent.loadClass(name);
            }
            // A class this loader has defined already is returned as it is; defining it again fails.
            Class<?> loaded = findLoadedClass(name);
            if (loaded != null) {
                return loaded;
            }
            try {
                return super.findClass(name);
            } catch (ClassNotFoundException e) {
                return parent.loadClass(name);
            }
        }

        @Override
        public void close() throws IOException {
            super.close();
            for (Path jarFile : extractedDeps) {
                try {
                    Files.delete(jarFile);
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "Failed to delete mt-backend extension dependency " + jarFile, e);
                }
            }
        }

        /**
         * Example: with pkg "a.b", both "java.util.List" and "a.b.Svc" are delegated while "x.Y"
         * is not; a null pkg delegates only java.*.
         */
        private boolean isIncluded(String name) {
            if (name.startsWith("java.")) {
                return true;
            }
            return pkg != null && name.startsWith(pkg);
        }
    }
}
