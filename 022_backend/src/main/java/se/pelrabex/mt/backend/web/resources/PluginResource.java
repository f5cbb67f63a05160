/*
 * Handles admin and application calls for plugins in two groups: browsing the available plugins,
 * their versions and their binary packages, and managing installed plugins. Each handler hands the
 * call to PluginBean and returns 404 whenever the bean returns null. The browse endpoints pass the
 * bean's JSON objects or bytes through unchanged. The installed-plugin endpoints convert entities
 * to MtbInstalledPlugin DTOs through createInstalledPluginDto.
 */
package se.pelrabex.mt.backend.web.resources;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.EJB;
import jakarta.json.JsonObject;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.util.UUID;

import se.pelrabex.mt.backend.dto.plugins.MtbInstallPluginDto;
import se.pelrabex.mt.backend.dto.plugins.MtbInstalledPlugin;
import se.pelrabex.mt.backend.dto.plugins.MtbUpdatePluginDto;
import se.pelrabex.mt.backend.ejb.beans.plugins.PluginBean;
import se.pelrabex.mt.backend.web.db.entities.InstalledPluginEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.db.entities.UserEntity;

/**
 * JSON is the default media type for every method here. Only the download endpoint overrides it.
 */
@Path("plugins")
@RolesAllowed({"admin", "application"})
@Produces(MediaType.APPLICATION_JSON)
public class PluginResource {
    // Package-private EJB reference. Every handler here depends on it.
    @EJB
    PluginBean pluginBean;

    @GET
    public Response getRepoPlugins() {
        // The bean's result is returned with 200 as is. There is no null check here, unlike the
        // other getters.
        return Response.ok(pluginBean.getRepoPlugins()).build();
    }

    @GET
    @Path("{pluginId}")
    public Response getRepoPlugin(@PathParam("pluginId") String pluginId) {
        // A null JsonObject from the bean means the plugin id is unknown, and it becomes a bare
        // 404 with no body.
        JsonObject plugin = pluginBean.getRepoPlugin(pluginId);
        if (plugin == null)
            return Response.status(Status.NOT_FOUND).build();

        return Response.ok(plugin).build();
    }

    @GET
    @Path("{pluginId}/versions")
    public Response getRepoPluginVersions(@PathParam("pluginId") String pluginId,
                                          @QueryParam("targetVersion") String targetVersion,
                                          @QueryParam("includeTestVersions") @DefaultValue("false") Boolean includeTestVersions) {
        // targetVersion is null when the query parameter is absent. includeTestVersions is a boxed
        // Boolean that defaults to false.
        JsonObject versions = pluginBean.getRepoPluginVersions(pluginId, targetVersion, includeTestVersions);
        if (versions == null)
            return Response.status(Status.NOT_FOUND).build();

        return Response.ok(versions).build();
    }

    @GET
    @Path("{pluginId}/versions/{versionNumber}")
    public Response getRepoPluginVersion(@PathParam("pluginId") String pluginId,
                                         @PathParam("versionNumber") String versionNumber,
                                         @QueryParam("logo") @DefaultValue("false") boolean withLogo) {
        // The logo query flag defaults to false here, unlike the installed-plugin getters, where
        // it defaults to true.
        JsonObject version = pluginBean.getRepoPluginVersion(pluginId, versionNumber, withLogo);
        if (version == null)
            return Response.status(Status.NOT_FOUND).build();

        return Response.ok(version).build();
    }

    @GET
    @Path("{pluginId}/versions/{versionNumber}/data")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response downloadRepoPluginVersion(@PathParam("pluginId") String pluginId,
                                              @PathParam("versionNumber") String versionNumber) {
        // The raw package bytes are sent as an octet stream. A null array means no such plugin or
        // version and gives 404.
        byte[] data = pluginBean.getRepoPluginData(pluginId, versionNumber);
        if (data == null)
            return Response.status(Status.NOT_FOUND).build();

        return Response.ok(data).build();
    }

    @POST
    @Path("installed")
    public Response installPlugin(MtbInstallPluginDto dto) {
        // The DTO fields are unpacked into separate bean arguments. A null result gives 404, and a
        // success is answered with 200 and the DTO, always with the logo included.
        var plugin = pluginBean.installPluginVersion(dto.getPluginId(), dto.getVersion(), dto.isAutoUpgrade(), dto.getRepositories(), dto.getUsers());
        if (plugin == null)
            return Response.status(Status.NOT_FOUND).build();

        return Response.ok(createInstalledPluginDto(plugin, true)).build();
    }

    @GET
    @Path("installed")
    public Response getInstalledPlugins(@QueryParam("logo") @DefaultValue("true") boolean withLogo) {
        // Each installed entity is mapped with the caller's logo flag. An empty installation list
        // yields [].
        return Response.ok(pluginBean.getInstalledPlugins().stream().map(p -> createInstalledPluginDto(p, withLogo)).toList()).build();
    }

    @GET
    @Path("installed/{id}")
    public Response getInstalledPlugin(@PathParam("id") long id, @QueryParam("logo") @DefaultValue("true") boolean withLogo) {
        // The numeric id is the installed-plugin entity id, not the plugin id string used by the
        // browse endpoints.
        InstalledPluginEntity plugin = pluginBean.getInstalledPlugin(id);
        if (plugin == null)
            return Response.status(Status.NOT_FOUND).build();

        return Response.ok(createInstalledPluginDto(plugin, withLogo)).build();
    }

    @PUT
    @Path("installed/{id}")
    public Response updateInstalledPlugin(@PathParam("id") long id, MtbUpdatePluginDto dto) {
        // Takes the same argument set as install but without a plugin id. A null return means the
        // id is unknown.
        var plugin = pluginBean.updateInstalledPlugin(id, dto.getVersion(), dto.isAutoUpgrade(), dto.getRepositories(), dto.getUsers());
        if (plugin == null)
            return Response.status(Status.NOT_FOUND).build();

        return Response.ok(createInstalledPluginDto(plugin, true)).build();
    }

    @DELETE
    @Path("installed/{id}")
    public Response deleteInstalledPlugin(@PathParam("id") long id) {
        // The bean returns the removed entity. Null means nothing had that id, and a success is
        // answered with 204 and no body.
        InstalledPluginEntity plugin = pluginBean.deleteInstalledPlugin(id);
        if (plugin == null)
            return Response.status(Status.NOT_FOUND).build();

        return Response.noContent().build();
    }

    // Calls toString on version, minApiVersion and maxApiVersionExclusive, so all three must be
    // non-null on the entity.
    private MtbInstalledPlugin createInstalledPluginDto(InstalledPluginEntity entity, boolean withLogo) {
        MtbInstalledPlugin dto = new MtbInstalledPlugin();
        dto.setId(entity.getId());
        dto.setPluginId(entity.getPluginId());
        dto.setVersion(entity.getVersion().toString());
        dto.setMinApiVersion(entity.getMinApiVersion().toString());
        dto.setMaxApiVersionExclusive(entity.getMaxApiVersionExclusive().toString());
        dto.setTargetVersion(entity.getTargetVersion());
        dto.setAutoUpgrade(entity.isAutoUpgrade());
        dto.setRepoRestricted(entity.isRepoRestricted());
        dto.setUserRestricted(entity.isUserRestricted());
        // Repositories are listed only when the plugin is repository-restricted, and otherwise
        // stay null. Each stored uuid string is parsed with UUID.fromString, which throws for a
        // malformed value.
        dto.setRepositories(entity.isRepoRestricted() ? entity.getRepositories().stream().map(RepositoryEntity::getUuid).map(UUID::fromString).toList() : null);
        // Users follow the same rule: user ids are copied only when the plugin is user-restricted,
        // and otherwise the field is null.
        dto.setUsers(entity.isUserRestricted() ? entity.getUsers().stream().map(UserEntity::getUserId).toList() : null);
        // When withLogo is false, the base64 logo field is left unset.
        if (withLogo)
            dto.setLogoBase64(entity.getLogo());
        return dto;
    }
}
