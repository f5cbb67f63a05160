/*
 * Works against two REST roots. Plugin configuration comes from the server API under
 * config/plugins, and the plugin listings from the backend API under plugins, reached through
 * rest.mtBackend(). Lists come back as JSON arrays, version data as JSON, and plugin packages as
 * raw bytes.
 */
package se.pelrabex.mt.datasources.rest;

import org.json.simple.JSONArray;

import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.rest.PluginApiService;

public class PluginApiClient implements PluginApiService {
    private final RestConnection rest;

    public PluginApiClient(RestConnection rest) {
        this.rest = rest;
    }

    @Override
    public JSONArray getActivePlugins(String apiVersion, int repo) {
        // repo is an int, so it boxes to Integer and always appears in the query; apiVersion is
        // left out when null.
        return rest.getArray(
                mtServerBuilder()
                        .path("active")
                        .param("apiVersion", apiVersion)
                        .param("repo", repo));
    }

    @Override
    public byte[] downloadInstalledPlugin(String pluginId) {
        // Returns bytes only when the server answers with application/octet-stream; createResult
        // gives bytes for no other type.
        return rest.getData(mtServerBuilder().path("installed").path(pluginId).path("data"));
    }

    @Override
    public JSONArray getPlugins() {
        // Each mtBackend() call builds a fresh backend connection, so the builder and the request
        // below use separate instances with the same root.
        return rest.mtBackend().getArray(mtBackendBuilder());
    }

    @Override
    public JsonData getPluginVersons(String pluginId) {
        // includeTestVersions is always sent as "true".
        return rest.mtBackend().get(mtBackendBuilder().path(pluginId).path("versions").param("includeTestVersions", "true"));
    }

    @Override
    public byte[] downloadPluginVersion(String pluginId, String version) {
        return rest.mtBackend().getData(mtBackendBuilder().path(pluginId).path("versions").path(version).path("data"));
    }

    @Override
    public JSONArray getInstalledPlugins() {
        return rest.mtBackend().getArray(mtBackendBuilder().path("installed"));
    }

    private RestBuilder mtServerBuilder() {
        return rest.getBuilder().path("config").path("plugins");
    }

    private RestBuilder mtBackendBuilder() {
        return rest.mtBackend().getBuilder().path("plugins");
    }
}
