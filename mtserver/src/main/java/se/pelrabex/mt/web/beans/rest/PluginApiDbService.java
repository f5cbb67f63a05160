/*
 * Answers a repository's plug-in API calls from rows of InstalledPluginEntity that the installed()
 * named query loads through the inherited entity manager. Each public method runs that query again
 * and then narrows the rows by plug-in id, by version text, or by client compatibility, API range
 * and activity. newestVersions collapses rows to one per plug-in id, and toJson builds the full
 * per-row entry. No state is kept between calls, so every call sees the table as it is at that
 * moment.
 */
package se.pelrabex.mt.web.beans.rest;

import jakarta.ejb.SessionContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;

import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.rest.PluginApiService;
import se.pelrabex.mt.web.beans.entities.InstalledPluginEntity;
import se.pelrabex.mt.web.beans.pojos.PluginApiVersion;

/**
 * The plug-in calls of a repository answered from the plug-ins installed in its own database
 * (table installed_plugin), the way the server's plug-in API answers them for server
 * repositories.
 */
public class PluginApiDbService extends AbstractApiDbService implements PluginApiService {

    public PluginApiDbService(SessionContext ctx) {
        super(ctx);
    }

    /**
     * The installed plug-ins, one entry per plug-in with its newest version.
     */
    @Override
    public JSONArray getPlugins() {
        JSONArray result = new JSONArray();
        // newestVersions keeps the order in which each plug-in id first appears in the query
        // result.
        for (InstalledPluginEntity plugin : newestVersions(installed())) {
            JsonData entry = new JsonData();
            entry.put("id", plugin.getPluginId());
            // A row with no version is still listed, with a JSON null version, instead of failing
            // on toString.
            entry.put("version", plugin.getVersion() == null ? null : plugin.getVersion().toString());
            entry.put("logo", plugin.getLogo());
            result.add(entry);
        }
        return result;
    }

    /**
     * The installed versions of a plug-in, under "versions".
     */
    @Override
    public JsonData getPluginVersons(String pluginName) {
        List<JsonData> versions = new ArrayList<>();
        for (InstalledPluginEntity plugin : installed()) {
            // Matching is exact and case-sensitive. An unknown name still gives an entry, with an
            // empty versions list.
            if (plugin.getPluginId().equals(pluginName)) {
                versions.add(toJson(plugin));
            }
        }
        JsonData result = new JsonData();
        result.put("id", pluginName);
        result.put("versions", versions);
        return result;
    }

    /**
     * The data of an installed version of a plug-in, null if it is not installed.
     */
    @Override
    public byte[] downloadPluginVersion(String pluginName, String version) {
        for (InstalledPluginEntity plugin : installed()) {
            // Versions are compared by their toString text, and rows with a null version never
            // match. When several rows match, the first one in query order is returned.
            if (plugin.getPluginId().equals(pluginName) && plugin.getVersion() != null
                    && plugin.getVersion().toString().equals(version)) {
                return plugin.getData();
            }
        }
        return null;
    }

    /**
     * The client plug-ins that are compatible with an API version and active for a repository
     * and the current user, the newest version of each.
     *
     * @param pluginName The API version of the client
     * @param version The repository
     */
    @Override
    public JSONArray getActivePlugins(String pluginName, int version) {
        // The client's API version string is parsed once here, and every row's minimum and
        // exclusive maximum are then checked against it.
        PluginApiVersion apiVersion = new PluginApiVersion(pluginName);
        // A row is kept only if it passes all four filters, with the repository id widened to long
        // for isActiveForRepo.
        List<InstalledPluginEntity> active = installed().stream()
                .filter(InstalledPluginEntity::isClientCompatible)
                .filter(p -> apiVersion.isCompatible(p.getMinApiVersion(), p.getMaxApiVersionExclusive()))
                .filter(p -> p.isActiveForRepo((long) version))
                .filter(p -> p.isActiveForUser(getUserId()))
                .toList();
        JSONArray result = new JSONArray();
        for (InstalledPluginEntity plugin : newestVersions(active)) {
            JsonData entry = new JsonData();
            entry.put("id", plugin.getId());
            entry.put("plugin-id", plugin.getPluginId());
            entry.put("version", plugin.getVersion().toString());
            entry.put("min-api-version", plugin.getMinApiVersion().toString());
            entry.put("max-api-version-exclusive", plugin.getMaxApiVersionExclusive().toString());
            result.add(entry);
        }
        return result;
    }

    /**
     * Lists every installed row, including every version of each plug-in, in the full toJson form
     * with no activity or compatibility filtering.
     */
    @Override
    public JSONArray getInstalledPlugins() {
        JSONArray result = new JSONArray();
        for (InstalledPluginEntity plugin : installed()) {
            result.add(toJson(plugin));
        }
        return result;
    }

    /**
     * The data of an installed plug-in by its id, null if there is none.
     */
    @Override
    public byte[] downloadInstalledPlugin(String pluginName) {
        try {
            // The text is parsed as the entity's primary key, so non-numeric input such as "abc"
            // gives null through the catch, just as a key with no row does.
            InstalledPluginEntity plugin = em.find(InstalledPluginEntity.class, Long.parseLong(pluginName));
            return plugin == null ? null : plugin.getData();
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Row order is whatever the named query defines, and the callers keep that order.
     */
    private List<InstalledPluginEntity> installed() {
        return em.createNamedQuery("plugins.installed-plugins", InstalledPluginEntity.class).getResultList();
    }

    /**
     * Keeps one row per plug-in id. merge keeps the stored row when its version compares greater
     * or equal, so on equal versions the earlier row wins, and a null version sorts lowest and is
     * replaced by any versioned row. Example: rows (x, 1.0), (y, 2.0), (x, 1.2) give x with 1.2
     * and then y with 2.0, when 1.2 compares greater than 1.0.
     */
    private static List<InstalledPluginEntity> newestVersions(List<InstalledPluginEntity> plugins) {
        Map<String, InstalledPluginEntity> newest = new LinkedHashMap<>();
        for (InstalledPluginEntity plugin : plugins) {
            newest.merge(plugin.getPluginId(), plugin, (a, b) -> Comparator.nullsFirst(
                    Comparator.comparing(InstalledPluginEntity::getVersion,
                            Comparator.nullsFirst(Comparator.naturalOrder()))).compare(a, b) >= 0 ? a : b);
        }
        return new ArrayList<>(newest.values());
    }

    /**
     * Every nullable version field becomes a JSON null rather than being converted.
     * getPluginVersons and getInstalledPlugins both use this same entry shape.
     */
    private static JsonData toJson(InstalledPluginEntity plugin) {
        JsonData entry = new JsonData();
        entry.put("id", plugin.getId());
        entry.put("plugin-id", plugin.getPluginId());
        entry.put("version", plugin.getVersion() == null ? null : plugin.getVersion().toString());
        entry.put("min-api-version", plugin.getMinApiVersion() == null ? null : plugin.getMinApiVersion().toString());
        entry.put("max-api-version-exclusive", plugin.getMaxApiVersionExclusive() == null
                ? null : plugin.getMaxApiVersionExclusive().toString());
        entry.put("auto-upgrade", plugin.isAutoUpgrade());
        entry.put("repo-restricted", plugin.isRepoRestricted());
        entry.put("user-restricted", plugin.isUserRestricted());
        entry.put("client-compatible", plugin.isClientCompatible());
        entry.put("server-compatible", plugin.isServerCompatible());
        entry.put("target-version", plugin.getTargetVersion());
        entry.put("logo", plugin.getLogo());
        return entry;
    }
}
