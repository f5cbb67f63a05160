/*
 * Serves the FTP profile endpoints of one repository as a JAX-RS sub-resource. It has no
 * class-level path and is reached through the repository API's {repositoryId}/ftp-profiles
 * locator, so each method reads repositoryId from the inherited path parameters rather than from
 * its own arguments. Every method first confirms the repository through the repository store, then
 * hands creation, lookup, update or deletion to the profile store. Failures become JSON
 * ErrorMessage bodies with status 400 or 404, and a request without the repositoryId parameter
 * gets a bare 500.
 */
package se.pelrabex.mt.web.api.profiles;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import jakarta.annotation.Resource;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.EJB;
import jakarta.ejb.SessionContext;
import jakarta.ejb.Stateless;
import jakarta.servlet.ServletContext;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.GenericEntity;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;
import jakarta.ws.rs.core.UriInfo;

import se.pelrabex.mt.web.beans.pojos.ErrorMessage;
import se.pelrabex.mt.web.beans.pojos.ErrorMessage.ErrorCode;
import se.pelrabex.mt.web.beans.pojos.FtpProfile;
import se.pelrabex.mt.web.beans.store.MTProfilesLocal;
import se.pelrabex.mt.web.beans.store.MTRepositoryLocal;

/**
 * This class implements operations on FTP Profiles.
 *
 */
@RolesAllowed({"USER", "ADMIN"})
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Stateless
public class ProfileApi {
    // Profile store. Its reads take the repository id, while update and delete take only the
    // profile id, which is why those endpoints look the profile up under the repository first.
    @EJB
    MTProfilesLocal profilesBean;
    // Used only to check that the repository named in the path exists.
    @EJB
    MTRepositoryLocal repositoryBean;
    @Resource
    SessionContext sessionContext;
    @Context
    private ServletContext context;

    /**
     * Creates an FTP Profile.
     *
     */
    @POST
    public Response createProfile(FtpProfile profile,  @Context UriInfo uriInfo) {
        // The repositoryId parameter is present only when the request came through the parent
        // locator's template. Without it there is no repository to scope to, and the method
        // answers 500 with no body.
        if(uriInfo.getPathParameters().containsKey("repositoryId")) {
            long repositoryId = Long.parseLong(uriInfo.getPathParameters().getFirst("repositoryId"));

            // Check that required fields are supplied
            if(profile.getName() == null){
                return Response.status(Response.Status.BAD_REQUEST).
                    entity(new ErrorMessage(ErrorCode.PROFILE_NAME_NOT_SUPPLIED)).build();
            }
            if(profile.getHost() == null){
                return Response.status(Response.Status.BAD_REQUEST).
                    entity(new ErrorMessage(ErrorCode.PROFILE_NO_HOST)).build();
            }
            if(profile.getPath() == null){
                return Response.status(Response.Status.BAD_REQUEST).
                    entity(new ErrorMessage(ErrorCode.PROFILE_NO_PATH)).build();
            }
            // The checks run in a fixed order, and the first missing or invalid field decides the
            // error code; for example, a body with no name and no host reports only the missing
            // name. The protocol must be exactly SFTP or FTP, because List.contains compares
            // case-sensitively.
            if(profile.getProtocol() == null){
                return Response.status(Response.Status.BAD_REQUEST).
                    entity(new ErrorMessage(ErrorCode.PROFILE_NO_PROTOCOL)).build();
            } else if(! Arrays.asList("SFTP", "FTP").contains(profile.getProtocol())){
                return Response.status(Response.Status.BAD_REQUEST).
                    entity(new ErrorMessage(ErrorCode.PROFILE_INVALID_PROTOCOL)).build();
            }
            if(profile.getPort() == null){
                return Response.status(Response.Status.BAD_REQUEST).
                    entity(new ErrorMessage(ErrorCode.PROFILE_NO_PORT)).build();
            }
            // The logon type decides which credentials are required or filled in. NORMAL needs
            // both user and password from the caller, while ANONYMOUS and ASK_FOR_PASSWORD
            // overwrite credentials before storage.
            if(profile.getLogonType() == null){
                return Response.status(Response.Status.BAD_REQUEST).
                    entity(new ErrorMessage(ErrorCode.PROFILE_NO_LOGON_TYPE)).build();
            } else if(! Arrays.asList("ANONYMOUS", "NORMAL", "ASK_FOR_PASSWORD")
                    .contains(profile.getLogonType())){
                return Response.status(Response.Status.BAD_REQUEST).
                    entity(new ErrorMessage(ErrorCode.PROFILE_INVALID_LOGON_TYPE)).build();
            } else if("NORMAL".equals(profile.getLogonType())){
                if(profile.getUser() == null){
                    return Response.status(Response.Status.BAD_REQUEST).
                        entity(new ErrorMessage(ErrorCode.PROFILE_NO_USER)).build();
                }
                if(profile.getPassword() == null){
                    return Response.status(Response.Status.BAD_REQUEST).
                        entity(new ErrorMessage(ErrorCode.PROFILE_NO_PASSWORD)).build();
                }
            } else if("ANONYMOUS".equals(profile.getLogonType())){
                // Any user and password sent with an anonymous profile are replaced by fixed
                // anonymous credentials.
                profile.setUser("anonymous");
                profile.setPassword("guest");
            } else if("ASK_FOR_PASSWORD".equals(profile.getLogonType())){
                // For ASK_FOR_PASSWORD a supplied user is kept, a missing one falls back to
                // anonymous, and any supplied password is replaced.
                if(profile.getUser() == null){
                    profile.setUser("anonymous");
                }
                profile.setPassword("");
            }

            // The repository is checked only after the body passes validation, so an invalid body
            // for an unknown repository gets 400 rather than 404.
            if(!repositoryBean.exists(repositoryId)) {
                return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(
                                                ErrorCode.REPOSITORY_REPOSITORY_DOES_NOT_EXIST, repositoryId)).build();
            }

            // The store returns the new profile's id, which feeds both the Location header and the
            // response body. The body holds only that id, not the stored profile.
            long profileId = profilesBean.createFtpProfile(repositoryId, profile);

            FtpProfile ret = new FtpProfile();
            ret.setId(profileId);
            // Location appends the new id to the request URI. A POST to
            // .../repositories/5/ftp-profiles that creates id 12 yields
            // .../repositories/5/ftp-profiles/12.
            UriBuilder uriBuilder = UriBuilder.fromUri(uriInfo.getRequestUri());
            uriBuilder.path("{index}");
            URI location =  uriBuilder.build(profileId);
            return Response.created(location)
                    .entity(ret)
                    .type(MediaType.APPLICATION_JSON).build();
        } else {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * Gets a list of all FTP Profiles in the Repository.
     * Only profiles in the supplied Repository will be returned.
     *
     */
    @GET
    public Response getProfiles(@Context UriInfo uriInfo){
        if(uriInfo.getPathParameters().containsKey("repositoryId")) {
            long repositoryId = Long.parseLong(uriInfo.getPathParameters().getFirst("repositoryId"));

            if(!repositoryBean.exists(repositoryId)) {
                return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(
                                                ErrorCode.REPOSITORY_REPOSITORY_DOES_NOT_EXIST, repositoryId)).build();
            }

            List<FtpProfile> profiles = profilesBean.getProfiles(repositoryId);

            // The anonymous GenericEntity subclass keeps the List<FtpProfile> element type at
            // runtime, so the JSON provider can serialize the list.
            GenericEntity<List<FtpProfile>> profilesList = new GenericEntity<List<FtpProfile>>(profiles) {};
            return Response.ok(profilesList).build();

        } else {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * Returns an FTP Profile.
     * Only profiles in the supplied Repository will be returned.
     *
     */
    @GET
    @Path("{id}")
    public Response getProfile(@Context UriInfo uriInfo, @PathParam("id") Long id) {
        if(uriInfo.getPathParameters().containsKey("repositoryId")) {
            long repositoryId = Long.parseLong(uriInfo.getPathParameters().getFirst("repositoryId"));

            if(!repositoryBean.exists(repositoryId)) {
                return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(
                                                ErrorCode.REPOSITORY_REPOSITORY_DOES_NOT_EXIST, repositoryId)).build();
            }

            // The lookup is scoped to the repository, so a null result covers an id that is
            // unknown or not found under this repository. Both cases become a 404 naming the
            // profile and repository ids.
            FtpProfile profile = profilesBean.getProfile(repositoryId, id);
            if(profile == null) {
                return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(
                                                ErrorCode.PROFILE_DOES_NOT_EXIST, id, repositoryId)).build();
            }

            return Response.ok(profile).build();
        } else {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * Updates an FTP Profile.
     * The profile can only be updated in the supplied Repository.
     *
     */
    @PUT
    @Path("{id}")
    public Response updateProfile(@PathParam("id") Long id, FtpProfile profile, @Context UriInfo uriInfo){
        if(uriInfo.getPathParameters().containsKey("repositoryId")) {
            long repositoryId = Long.parseLong(uriInfo.getPathParameters().getFirst("repositoryId"));

            if(!repositoryBean.exists(repositoryId)) {
                return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(
                                                ErrorCode.REPOSITORY_REPOSITORY_DOES_NOT_EXIST, repositoryId)).build();
            }

            // The repository-scoped lookup gates the update, because the store's update is keyed
            // only by profile id.
            FtpProfile existingProfile = profilesBean.getProfile(repositoryId, id);
            if(existingProfile == null) {
                return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(
                                                ErrorCode.PROFILE_DOES_NOT_EXIST, id, repositoryId)).build();
            }

            // The found profile's id is passed along with the body as received, and success
            // returns 204 with no content.
            profilesBean.updateProfile(existingProfile.getId(), profile);
            return Response.noContent().build();
        } else {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * Deletes an FTP Profile.
     * The profile can only be deleted in the supplied Repository.
     *
     */
    @DELETE
    @Path("{id}")
    public Response deleteProfile(@Context UriInfo uriInfo, @PathParam("id") Long id){
            if(uriInfo.getPathParameters().containsKey("repositoryId")) {
                long repositoryId = Long.parseLong(uriInfo.getPathParameters().getFirst("repositoryId"));

                if(!repositoryBean.exists(repositoryId)) {
                    return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(
                                                    ErrorCode.REPOSITORY_REPOSITORY_DOES_NOT_EXIST, repositoryId)).build();
                }

                // As with update, the repository-scoped lookup must succeed first, because
                // deletion is keyed only by the profile id.
                FtpProfile profile = profilesBean.getProfile(repositoryId, id);
                if(profile == null) {
                    return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(
                                                    ErrorCode.PROFILE_DOES_NOT_EXIST, id, repositoryId)).build();
                }

                profilesBean.deleteProfile(profile.getId());
                return Response.noContent().build();
            } else {
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
            }
    }
}
