/*
 * Exposes the administration and read API for live publications over JAX-RS under the path "live".
 * It lists, creates, patches, retargets and deletes configurations, and it queries a published
 * model context for models, objects, languages, layers, search hits and colour data. An endpoint
 * that takes an id first hands it to a private validate method, which looks up the referenced
 * configuration, context, repository, profile or workspace and returns a RequestValidation. The
 * endpoint calls orThrow on that result before calling any bean, then reads the found entity or
 * stored ids back out of the validation and passes them to the config, data, search, indexer or
 * colour scheme bean. Entities from the config bean are turned into DTOs by the private conversion
 * methods, while the data beans' DTO results are passed straight into the response.
 */
package se.pelrabex.mt.backend.web.resources.live;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import se.pelrabex.mt.backend.dto.MtbModelContextDto;
import se.pelrabex.mt.backend.dto.live.MtbLiveAccessControlDto;
import se.pelrabex.mt.backend.dto.live.MtbLiveAttributeTypeDto;
import se.pelrabex.mt.backend.dto.live.MtbLiveConfigDto;
import se.pelrabex.mt.backend.dto.live.MtbLiveContextDto;
import se.pelrabex.mt.backend.dto.live.MtbLiveGroupDto;
import se.pelrabex.mt.backend.dto.live.MtbLiveIndexScope;
import se.pelrabex.mt.backend.dto.live.MtbLiveLanguageDto;
import se.pelrabex.mt.backend.dto.live.MtbLiveLayerDto;
import se.pelrabex.mt.backend.dto.live.MtbLiveModelDto;
import se.pelrabex.mt.backend.dto.live.MtbLiveObjectDto;
import se.pelrabex.mt.backend.dto.live.MtbLivePublishProfileDto;
import se.pelrabex.mt.backend.dto.live.MtbLiveRepositoryDto;
import se.pelrabex.mt.backend.dto.live.MtbLiveSearchDto;
import se.pelrabex.mt.backend.dto.live.MtbLiveSearchResultDto;
import se.pelrabex.mt.backend.dto.live.cache.MtbLiveCacheDto;
import se.pelrabex.mt.backend.dto.live.colorscheme.MtbLiveColorSchemeDto;
import se.pelrabex.mt.backend.dto.live.colorscheme.MtbLiveDecoratorDto;
import se.pelrabex.mt.backend.ejb.beans.live.LiveColorSchemeBean;
import se.pelrabex.mt.backend.ejb.beans.live.LiveConfigBean;
import se.pelrabex.mt.backend.ejb.beans.live.LiveDataBean;
import se.pelrabex.mt.backend.ejb.beans.live.search.LiveIndexer;
import se.pelrabex.mt.backend.ejb.beans.live.search.LiveSearch;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity;
import se.pelrabex.mt.backend.web.db.entities.GroupEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.LiveAccessControlEntity;
import se.pelrabex.mt.backend.web.db.entities.LiveAccessControlType;
import se.pelrabex.mt.backend.web.db.entities.LiveConfigurationEntity;
import se.pelrabex.mt.backend.web.db.entities.ModelContextEntity;
import se.pelrabex.mt.backend.web.db.entities.PublishProfileEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.db.entities.SnapshotEntity;
import se.pelrabex.mt.backend.web.db.entities.SymbolEntity;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * The class-level admin role applies to each method without its own RolesAllowed, so creating,
 * patching and deleting configurations are admin-only. The other endpoints widen access to
 * application callers, and the extension runner also admits the user role.
 */
@Path("live")
@RolesAllowed("admin")
public class LiveResource
{
   /**
    * Accepts a slash followed by one or more ASCII letters or digits and nothing else. "/sales2"
    * matches, while "sales", "/" and "/sales-2" do not. Because both ends are anchored, find
    * behaves like a whole-string match, and the create and patch checks both rely on that.
    */
   private static final Pattern CONTEXT_ROOT_PATTERN = Pattern.compile("^\\/[A-Za-z0-9]+$");
   private static final Pattern IP_RANGE_PATTERN = Pattern.compile("^(?:[0-9]{1,3}\\.){3}[0-9]{1,3}-(?:[0-9]{1,3}\\.){3}[0-9]{1,3}$");
   /**
    * Equals Integer.MAX_VALUE, so the create validation answers 402 only when the stored
    * configuration count has reached that value.
    */
   private static final int MAX_CONFIGURATION_COUNT = 2147483647;

   /**
    * Used only by getModel to turn its untyped model result into a JSON string. It is built here
    * with default settings rather than injected.
    */
   private final ObjectMapper objectMapper = new ObjectMapper();

   /**
    * Source of configuration, repository, workspace, profile, group and model context lookups.
    * Most validate methods begin with a lookup on it.
    */
   @Inject
   private LiveConfigBean liveConfigBean;

   /**
    * Supplies model, object, language, layer, cache, icon and extension data. It also resolves
    * numeric or textual model and object identifiers inside a context or workspace.
    */
   @Inject
   private LiveDataBean liveDataBean;

   /**
    * Called only by rebuildSearchIndex.
    */
   @Inject
   private LiveIndexer indexer;

   /**
    * Called only by search, which answers 503 when this returns null.
    */
   @Inject
   private LiveSearch liveSearch;

   /**
    * Answers the colour scheme and decorator endpoints, keyed by the repository id of the context.
    */
   @Inject
   private LiveColorSchemeBean liveColorSchemeBean;

   @GET
   @RolesAllowed({"admin", "application"})
   @Produces(MediaType.APPLICATION_JSON)
   @Operation(
      operationId = "liveGetConfigurations",
      tags = {"2c8 Live"},
      summary = "Get all live configurations",
      description = "Get all live configurations",
      responses = {
         @ApiResponse(
            responseCode = "200",
            description = "A list of resource objects is returned."
         ),
         @ApiResponse(
            responseCode = "400",
            description = "Bad Request. Something is wrong with the request provided, see response message for details."
         ),
         @ApiResponse(
            responseCode = "401",
            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
         ),
         @ApiResponse(
            responseCode = "403",
            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
         ),
         @ApiResponse(
            responseCode = "500",
            description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
         )
      }
   )
   public Response getLiveConfigurations()
   {
      // Each entity goes through configDto, which also asks the bean for the model count of its
      // context. The listing therefore makes one extra count call per configuration and keeps the
      // order in which the bean returned them.
      List<MtbLiveConfigDto> result = liveConfigBean.getLiveConfigurations().stream()
         .map(this::configDto)
         .collect(Collectors.toList());

      return Response.ok(result).build();
   }

   @GET
   @Path("{configurationId}")
   @RolesAllowed({"admin", "application"})
   @Produces(MediaType.APPLICATION_JSON)
   @Operation(
      operationId = "liveGetConfiguration",
      tags = {"2c8 Live"},
      summary = "Get a live configuration",
      description = "Get a live configuration",
      responses = {
         @ApiResponse(
            responseCode = "200",
            description = "A list of resource objects is returned."
         ),
         @ApiResponse(
            responseCode = "400",
            description = "Bad Request. Something is wrong with the request provided, see response message for details."
         ),
         @ApiResponse(
            responseCode = "401",
            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
         ),
         @ApiResponse(
            responseCode = "403",
            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
         ),
         @ApiResponse(
            responseCode = "500",
            description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
         )
      }
   )
   public Response getLiveConfiguration(@PathParam("configurationId") long id)
   {
      // An unknown id stops here with the 404 from validateLiveConfiguration. Otherwise the entity
      // found during validation is read back out rather than fetched a second time.
      LiveConfigurationEntity config = validateLiveConfiguration(id)
         .orThrow()
         .entity(LiveConfigurationEntity.class);

      return Response.ok(configDto(config)).build();
   }

   @POST
   @Produces(MediaType.APPLICATION_JSON)
   @Consumes(MediaType.APPLICATION_JSON)
   @Operation(
      operationId = "liveCreateConfiguration",
      tags = {"2c8 Live"},
      summary = "Create a live configuration",
      description = "Create a live configuration",
      responses = {
         @ApiResponse(
            responseCode = "200",
            description = "A list of resource objects is returned."
         ),
         @ApiResponse(
            responseCode = "400",
            description = "Bad Request. Something is wrong with the request provided, see response message for details."
         ),
         @ApiResponse(
            responseCode = "401",
            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
         ),
         @ApiResponse(
            responseCode = "403",
            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
         ),
         @ApiResponse(
            responseCode = "500",
            description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
         )
      }
   )
   public Response createLiveConfiguration(MtbLiveConfigDto dto)
   {
      // Field checks and the profile lookup run first, then the access control check. The profile
      // found by validateCreateLiveConfiguration is read from the combined result and handed to
      // the bean, so it is not looked up twice. The lambda does not use its argument because the
      // access control check needs only the DTO.
      PublishProfileEntity profile = validateCreateLiveConfiguration(dto)
         .and(v -> validateAccessControl(dto.getAccessControl()))
         .orThrow()
         .entity(PublishProfileEntity.class);

      // The entity the bean returns is converted with configDto, so the response carries the
      // stored id and the model count of its context.
      MtbLiveConfigDto result = configDto(liveConfigBean.createLiveConfiguration(dto, profile));

      return Response.ok(result).build();
   }

   @PATCH
   @Path("{configurationId}")
   @Consumes(MediaType.APPLICATION_JSON)
   @Produces(MediaType.APPLICATION_JSON)
   @Operation(
      operationId = "liveUpdateConfiguration",
      tags = {"2c8 Live"},
      summary = "Update a live configuration",
      description = "Update a live configuration",
      responses = {
         @ApiResponse(
            responseCode = "200",
            description = "A list of resource objects is returned."
         ),
         @ApiResponse(
            responseCode = "400",
            description = "Bad Request. Something is wrong with the request provided, see response message for details."
         ),
         @ApiResponse(
            responseCode = "401",
            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
         ),
         @ApiResponse(
            responseCode = "403",
            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
         ),
         @ApiResponse(
            responseCode = "500",
            description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
         )
      }
   )
   public Response updateLiveConfiguration(@PathParam("configurationId") long id, MtbLiveConfigDto dto)
   {
      // The configuration must exist before its fields are checked, because
      // validateUpdateLiveConfiguration reads the current entity from the state passed to it. The
      // profile stored by that check is null when the DTO names none, and it is read back here and
      // passed to the bean.
      PublishProfileEntity profile = validateLiveConfiguration(id)
         .and(validationState -> validateUpdateLiveConfiguration(validationState, dto))
         .and(v -> validateAccessControl(dto.getAccessControl()))
         .orThrow()
         .entity(PublishProfileEntity.class);

      // The path id selects the configuration that the bean updates; no id inside the DTO is
      // consulted for that.
      MtbLiveConfigDto result = configDto(liveConfigBean.updateLiveConfiguration(id, dto, profile));

      return Response.ok(result).build();
   }

   @PUT
   @Path("{configurationId}/context")
   @RolesAllowed({"admin", "application"})
   @Consumes(MediaType.APPLICATION_JSON)
   @Operation(
      operationId = "liveUpdateContext",
      tags = {"2c8 Live"},
      summary = "Update the model context for a live configuration",
      description = "Update the model context for a live configuration",
      responses = {
         @ApiResponse(
            responseCode = "200",
            description = "A list of resource objects is returned."
         ),
         @ApiResponse(
            responseCode = "400",
            description = "Bad Request. Something is wrong with the request provided, see response message for details."
         ),
         @ApiResponse(
            responseCode = "401",
            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
         ),
         @ApiResponse(
            responseCode = "403",
            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
         ),
         @ApiResponse(
            responseCode = "500",
            description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
         )
      }
   )
   public Response updateLiveConfigurationContext(@PathParam("configurationId") long id, MtbLiveContextDto dto)
   {
      // Every model id in the body must belong to the repository of the configuration's workspace,
      // or the request gets 400 before anything is stored.
      LiveConfigurationEntity config = validateLiveConfiguration(id)
         .and(validationState -> validateContextModels(validationState, dto))
         .orThrow()
         .entity(LiveConfigurationEntity.class);

      // The configuration entity and the body's model list go to the bean together, and the
      // response has no body.
      liveConfigBean.setLiveContext(config, dto.getModels());

      return Response.ok().build();
   }

   @POST
   @Path("{configurationId}/extension")
   @RolesAllowed({"user", "admin", "application"})
   @Consumes(MediaType.APPLICATION_JSON)
   @Operation(
      operationId = "liveUpdateContext",
      tags = {"2c8 Live"},
      summary = "Run a specific LiveView extension for a configuration",
      description = "Run a specific LiveView extension for a configuration",
      responses = {
         @ApiResponse(
            responseCode = "200",
            description = "A list of resource objects is returned."
         ),
         @ApiResponse(
            responseCode = "400",
            description = "Bad Request. Something is wrong with the request provided, see response message for details."
         ),
         @ApiResponse(
            responseCode = "401",
            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
         ),
         @ApiResponse(
            responseCode = "403",
            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
         ),
         @ApiResponse(
            responseCode = "500",
            description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
         )
      }
   )
   public Response runLiveViewExtension(@PathParam("configurationId") long id, LiveViewExtensionRequest request)
   {
      // The provider is checked before the configuration lookup, so a missing body or provider
      // gives 400 even when the configuration id is unknown.
      if (request == null || request.getProvider() == null)
      {
         throw new BadRequestException("An extension provider is required.");
      }

      LiveConfigurationEntity config = validateLiveConfiguration(id)
         .orThrow()
         .entity(LiveConfigurationEntity.class);

      // The predicate selects only extensions whose provider id equals the requested one. The
      // request's configuration UUID is passed along unchanged, since nothing here checks it.
      liveConfigBean.runLiveViewExtensions(config, ext -> ext.providerId().equals(request.getProvider()), true,
                                           request.getConfigurationUuid());

      return Response.ok().build();
   }

   @DELETE
   @Path("{configurationId}")
   @Operation(
      operationId = "liveDeleteConfiguration",
      tags = {"2c8 Live"},
      summary = "Remove a live configuration",
      description = "Remove a live configuration",
      responses = {
         @ApiResponse(
            responseCode = "200",
            description = "A list of resource objects is returned."
         ),
         @ApiResponse(
            responseCode = "400",
            description = "Bad Request. Something is wrong with the request provided, see response message for details."
         ),
         @ApiResponse(
            responseCode = "401",
            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
         ),
         @ApiResponse(
            responseCode = "403",
            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
         ),
         @ApiResponse(
            responseCode = "500",
            description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
         )
      }
   )
   public Response deleteLiveConfiguration(@PathParam("configurationId") long id)
   {
      // Existence is checked first, so an unknown id gives 404 instead of reaching the delete. A
      // successful delete answers 204 with no body.
      validateLiveConfiguration(id).orThrow();

      liveConfigBean.deleteLiveConfiguration(id);

      return Response.noContent().build();
   }

   /* Data */
   @GET
   @Path("repositories")
   @RolesAllowed({"admin", "application"})
   @Produces(MediaType.APPLICATION_JSON)
   @Operation(
      operationId = "liveRepositories",
      tags = {"2c8 Live"},
      summary = "Get all repositories available for live publication",
      description = "Get all repositories available for live publication",
      responses = {
         @ApiResponse(
            responseCode = "200",
            description = "A list of resource objects is returned."
         ),
         @ApiResponse(
            responseCode = "400",
            description = "Bad Request. Something is wrong with the request provided, see response message for details."
         ),
         @ApiResponse(
            responseCode = "401",
            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
         ),
         @ApiResponse(
            responseCode = "403",
            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
         ),
         @ApiResponse(
            responseCode = "500",
            description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
         )
      }
   )
   public Response getRepositories()
   {
      // Repositories are converted together with their default workspace and then sorted by name,
      // ignoring case. For example, "gamma", "Beta" and "alpha" come out as "alpha", "Beta",
      // "gamma", whatever order the bean used.
      List<MtbLiveRepositoryDto> result = liveConfigBean.getRepositories().stream()
         .map(repo -> repositoryDto(repo, true))
         .sorted((a, b) -> a.getName().compareToIgnoreCase(b.getName()))
         .collect(Collectors.toList());

      return Response.ok(result).build();
   }

   @GET
   @Path("repositories/{repoId}/profiles")
   @RolesAllowed({"admin", "application"})
   @Produces(MediaType.APPLICATION_JSON)
   @Operation(
      operationId = "livePublishProfiles",
      tags = {"2c8 Live"},
      summary = "Get publish profiles available for live publication",
      description = "Get publish profiles available for live publication",
      responses = {
         @ApiResponse(
            responseCode = "200",
            description = "A list of resource objects is returned."
         ),
         @ApiResponse(
            responseCode = "400",
            description = "Bad Request. Something is wrong with the request provided, see response message for details."
         ),
         @ApiResponse(
            responseCode = "401",
            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
         ),
         @ApiResponse(
            responseCode = "403",
            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
         ),
         @ApiResponse(
            responseCode = "500",
            description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
         )
      }
   )
   public Response getRepositoryProfiles(@PathParam("repoId") long repoId)
   {
      // An unknown repository gives 404 here rather than an empty list from the bean.
      validateRepository(repoId).orThrow();

      // List entries leave out the profile data; only the single-profile endpoint includes it.
      List<MtbLivePublishProfileDto> result = liveConfigBean.getRepositoryProfiles(repoId)
         .stream()
         .map(p -> profileDto(p, false))
         .collect(Collectors.toList());

      return Response.ok(result).build();
   }

   @GET
   @Path("repositories/{repoId}/extensions/scripts")
   @RolesAllowed({"admin", "application"})
   @Produces(MediaType.APPLICATION_JSON)
   @Operation(
      operationId = "liveExtensionScripts",
      tags = {"2c8 Live"},
      summary = "Get LiveView extension scripts",
      description = "Get LiveView extension scripts",
      responses = {
         @ApiResponse(
            responseCode = "200",
            description = "A list of resource objects is returned."
         ),
         @ApiResponse(
            responseCode = "400",
            description = "Bad Request. Something is wrong with the request provided, see response message for details."
         ),
         @ApiResponse(
            responseCode = "401",
            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
         ),
         @ApiResponse(
            responseCode = "403",
            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
         ),
         @ApiResponse(
            responseCode = "500",
            description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
         )
      }
   )
   public Response getExtensionScripts(@PathParam("repoId") long repoId)
   {
      // After the existence check, the bean's script list is returned unchanged.
      validateRepository(repoId).orThrow();

      return Response.ok(liveDataBean.getExtensionScripts(repoId)).build();
   }

   @GET
   @Path("repositories/{repoId}/extensions/resources")
   @RolesAllowed({"admin", "application"})
   @Produces(MediaType.APPLICATION_JSON)
   @Operation(
      operationId = "liveExtensionResources",
      tags = {"2c8 Live"},
      summary = "Get LiveView extension resources",
      description = "Get LiveView extension resources",
      responses = {
         @ApiResponse(
            responseCode = "200",
            description = "A list of resource objects is returned."
         ),
         @ApiResponse(
            responseCode = "400",
            description = "Bad Request. Something is wrong with the request provided, see response message for details."
         ),
         @ApiResponse(
            responseCode = "401",
            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
         ),
         @ApiResponse(
            responseCode = "403",
            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
         ),
         @ApiResponse(
            responseCode = "500",
            description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
         )
      }
   )
   public Response getExtensionResources(@PathParam("repoId") long repoId)
   {
      // Uses the same existence check as the scripts endpoint, and returns the resources as the
      // bean produces them.
      validateRepository(repoId).orThrow();

      return Response.ok(liveDataBean.getExtensionResources(repoId)).build();
   }

   @GET
   @Path("profiles/{profileId}")
   @RolesAllowed({"admin", "application"})
   @Produces(MediaType.APPLICATION_JSON)
   @Operation(
      operationId = "livePublishProfile",
      tags = {"2c8 Live"},
      summary = "Get a publish profile for a live publication",
      description = "Get a publish profile for a live publication",
      responses = {
         @ApiResponse(
            responseCode = "200",
            description = "A list of resource objects is returned."
         ),
         @ApiResponse(
            responseCode = "400",
            description = "Bad Request. Something is wrong with the request provided, see response message for details."
         ),
         @ApiResponse(
            responseCode = "401",
            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
         ),
         @ApiResponse(
            responseCode = "403",
            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
         ),
         @ApiResponse(
            responseCode = "500",
            description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
         )
      }
   )
   public Response getRepositoryProfile(@PathParam("profileId") long profileId)
   {
      // The lookup doubles as the 404 check, and the profile it found is reused with its profile
      // data included.
      RequestValidation validation = validateProfile(profileId).orThrow();
      MtbLivePublishProfileDto result = profileDto(validation.entity(PublishProfileEntity.class), true);

      return Response.ok(result).build();
   }

   @GET
   @Path("groups")
   @RolesAllowed({"admin", "application"})
   @Produces(MediaType.APPLICATION_JSON)
   @Operation(
      operationId = "liveGroups",
      tags = {"2c8 Live"},
      summary = "Get available groups that can be used for access control",
      description = "Get available groups that can be used for access control",
      responses = {
         @ApiResponse(
            responseCode = "200",
            description = "A list of resource objects is returned."
         ),
         @ApiResponse(
            responseCode = "400",
            description = "Bad Request. Something is wrong with the request provided, see response message for details."
         ),
         @ApiResponse(
            responseCode = "401",
            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
         ),
         @ApiResponse(
            responseCode = "403",
            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
         ),
         @ApiResponse(
            responseCode = "500",
            description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
         )
      }
   )
   public Response getGroups()
   {
      // Groups are reduced to UUID and name. A group whose stored UUID string is not a valid UUID
      // makes UUID.fromString throw during this mapping, which fails the whole listing.
      List<MtbLiveGroupDto> result = liveConfigBean.getGroups().stream()
         .map(this::groupDto)
         .collect(Collectors.toList());

      return Response.ok(result).build();
   }

   @GET
   @Path("context/{modelContextId}/repository")
   @RolesAllowed({"admin", "application"})
   @Produces(MediaType.APPLICATION_JSON)
   @Operation(
      operationId = "liveRepository",
      tags = {"2c8 Live"},
      summary = "Get the repository for live publication",
      description = "Get the repository for live publication",
      responses = {
         @ApiResponse(
            responseCode = "200",
            description = "A list of resource objects is returned."
         ),
         @ApiResponse(
            responseCode = "400",
            description = "Bad Request. Something is wrong with the request provided, see response message for details."
         ),
         @ApiResponse(
            responseCode = "401",
            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
         ),
         @ApiResponse(
            responseCode = "403",
            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
         ),
         @ApiResponse(
            responseCode = "500",
            description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
         )
      }
   )
   public Response getRepository(@PathParam("modelContextId") long modelContextId)
   {
      // The repository is reached through the context entity found by validation. It is converted
      // without its default workspace, unlike in the repository listing.
      RequestValidation validation = validateModelContext(modelContextId).orThrow();

      MtbLiveRepositoryDto result = repositoryDto(validation.entity(ModelContextEntity.class).getRepositoryEntity(),
                                                 false);

      return Response.ok(result).build();
   }

   @GET
   @Path("workspaces/{workspaceId}/models/{modelId}")
   @RolesAllowed({"admin", "application"})
   @Produces(MediaType.APPLICATION_JSON)
   @Operation(
      operationId = "liveNonContextModel",
      tags = {"2c8 Live"},
      summary = "Load a non-context model for the Live publication",
      description = "Load a non-context model for the Live publication",
      responses = {
         @ApiResponse(
            responseCode = "200",
            description = "A list of resource objects is returned."
         ),
         @ApiResponse(
            responseCode = "400",
            description = "Bad Request. Something is wrong with the request provided, see response message for details."
         ),
         @ApiResponse(
            responseCode = "401",
            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
         ),
         @ApiResponse(
            responseCode = "403",
            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
         ),
         @ApiResponse(
            responseCode = "500",
            description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
         )
      }
   )
   public Response getNonContextModel(@PathParam("workspaceId") long workspaceId,
                                      @PathParam("modelId") String idOrUuidOrWebId,
                                      @QueryParam("approvedVersions") @DefaultValue("false") boolean approvedVersions)
   {
      // Unlike the context endpoints, this only requires the model to exist in the workspace; no
      // repository comparison is made.
      RequestValidation validation = validateModelInWorkspace(idOrUuidOrWebId, workspaceId).orThrow();

      // The numeric id is read from the value validateModelInWorkspace stored under "modelId", so
      // a UUID or other textual id in the path has already been resolved to it.
      long modelId = validation.entity("modelId", Long.class);

      MtbLiveModelDto result = liveDataBean.getWorkspaceModel(workspaceId, modelId, approvedVersions);

      // The bean may still return null after the model was found; that case becomes 404 with no
      // body.
      if (result == null)
      {
         return Response.status(Response.Status.NOT_FOUND).build();
      }

      return Response.ok(result).build();
   }

   @GET
   @Path("context/{modelContextId}/models/{modelId}")
   @RolesAllowed({"admin", "application"})
   @Produces(MediaType.APPLICATION_JSON)
   @Operation(
      operationId = "liveModel",
      tags = {"2c8 Live"},
      summary = "Load a model for the Live publication",
      description = "Load a model for the Live publication",
      responses = {
         @ApiResponse(
            responseCode = "200",
            description = "A list of resource objects is returned."
         ),
         @ApiResponse(
            responseCode = "400",
            description = "Bad Request. Something is wrong with the request provided, see response message for details."
         ),
         @ApiResponse(
            responseCode = "401",
            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
         ),
         @ApiResponse(
            responseCode = "403",
            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
         ),
         @ApiResponse(
            responseCode = "500",
            description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
         )
      }
   )
   public Response getModel(@PathParam("modelContextId") long modelContextId,
                            @PathParam("modelId") String idOrUuidOrWebId,
                            @QueryParam("load") @DefaultValue("false") boolean load)
   {
      // Resolves the path value to a numeric model id and rejects a model from another repository
      // with 400.
      RequestValidation validation = validateModelInContext(idOrUuidOrWebId, modelContextId).orThrow();

      long modelId = validation.entity("modelId", Long.class);

      // The load flag picks loadModelInContext instead of getModelInContext. Both return Object,
      // so the result's type depends on the flag, and it is serialised in this method.
      Object result = load ?
         liveDataBean.loadModelInContext(modelContextId, modelId) :
         liveDataBean.getModelInContext(modelContextId, modelId);

      String response = null;

      try
      {
         // The JSON string becomes the response body directly. A serialisation failure is rethrown
         // as an unchecked exception, which leaves its handling to the container.
         response = objectMapper.writeValueAsString(result);
      }
      catch (JsonProcessingException e)
      {
         throw new RuntimeException(e);
      }

      return Response.ok(response).build();
   }

   @GET
   @Path("icons/providers/{providerId}/{iconName}")
   @RolesAllowed({"admin", "application"})
   public Response getProviderIcon(@PathParam("providerId") UUID providerId,
                                   @PathParam("iconName") String iconName,
                                   @QueryParam("modelContextId") long modelContextId,
                                   @QueryParam("size") @DefaultValue("16") int size)
   {
      // The context id arrives as a query parameter. When it is absent, JAX-RS supplies 0 for the
      // primitive long, and 0 is then validated like any other id. The icon size defaults to 16.
      validateModelContext(modelContextId).orThrow();

      // The icon's own content type is used for the response, and an empty Optional from the bean
      // becomes 404.
      return liveDataBean.getProviderIcon(modelContextId, providerId, iconName, size)
         .map(icon -> Response.ok(icon.content(), icon.contentType()).build())
         .orElseGet(() -> Response.status(Response.Status.NOT_FOUND).build());
   }

   @POST
   @Path("context/{modelContextId}/models")
   @RolesAllowed({"admin", "application"})
   @Produces(MediaType.APPLICATION_JSON)
   @Operation(
      operationId = "liveModels",
      tags = {"2c8 Live"},
      summary = "Load models for the Live publication",
      description = "Load models for the Live publication",
      responses = {
         @ApiResponse(
            responseCode = "200",
            description = "A list of resource objects is returned."
         ),
         @ApiResponse(
            responseCode = "400",
            description = "Bad Request. Something is wrong with the request provided, see response message for details."
         ),
         @ApiResponse(
            responseCode = "401",
            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
         ),
         @ApiResponse(
            responseCode = "403",
            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
         ),
         @ApiResponse(
            responseCode = "500",
            description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
         )
      }
   )
   public Response getModels(@PathParam("modelContextId") long modelContextId,
                             List<String> idsOrUuidsOrWebIds)
   {
      // Unknown ids and ids of models from other repositories are dropped rather than rejected, so
      // the bean may receive fewer ids than were sent, or none. Only a null or empty body gives
      // 400.
      RequestValidation validation = validateModelsInContext(idsOrUuidsOrWebIds, modelContextId).orThrow();

      // The list stored under "modelIds" is read back through the raw List class, which is why it
      // is assigned to List<Long> without a type check.
      List<Long> modelIds = validation.entity("modelIds", List.class);

      List<MtbLiveModelDto> models = liveDataBean.getModelsInContext(modelContextId, modelIds);

      return Response.ok(models).build();
   }

   @GET
   @Path("context/{modelContextId}/models/{modelId}/breakdowns")
   @RolesAllowed({"admin", "application"})
   @Produces(MediaType.APPLICATION_JSON)
   @Operation(
      operationId = "liveModel",
      tags = {"2c8 Live"},
      summary = "Load breakdown models for the Live publication",
      description = "Load breakdown models for the Live publication",
      responses = {
         @ApiResponse(
            responseCode = "200",
            description = "A list of resource objects is returned."
         ),
         @ApiResponse(
            responseCode = "400",
            description = "Bad Request. Something is wrong with the request provided, see response message for details."
         ),
         @ApiResponse(
            responseCode = "401",
            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
         ),
         @ApiResponse(
            responseCode = "403",
            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
         ),
         @ApiResponse(
            responseCode = "500",
            description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
         )
      }
   )
   public Response getModelBreakdowns(@PathParam("modelContextId") long modelContextId,
                                      @PathParam("modelId") String idOrUuidOrWebId)
   {
      // Breakdowns are fetched for the resolved numeric id, after the same repository check that a
      // single model gets.
      RequestValidation validation = validateModelInContext(idOrUuidOrWebId, modelContextId).orThrow();

      long modelId = validation.entity("modelId", Long.class);

      List<MtbLiveModelDto> result = liveDataBean.getBreakdownsInContext(modelContextId, modelId);

      return Response.ok(result).build();
   }

   @GET
   @Path("context/{modelContextId}/latestChanges")
   @RolesAllowed({"admin", "application"})
   @Produces(MediaType.APPLICATION_JSON)
   @Operation(
      operationId = "latestChanges",
      tags = {"2c8 Live"},
      summary = "Get latest changed models for a live publication.",
      description = "Get a given number of models that have been changed most recently for a live publication. The number of items is limited to a maximum of 100.",
      responses = {
         @ApiResponse(
            responseCode = "200",
            description = "A list of resource objects is returned."
         ),
         @ApiResponse(
            responseCode = "400",
            description = "Bad Request. Something is wrong with the request provided, see response message for details."
         ),
         @ApiResponse(
            responseCode = "401",
            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
         ),
         @ApiResponse(
            responseCode = "403",
            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
         ),
         @ApiResponse(
            responseCode = "500",
            description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
         )
      }
   )
   public Response getLatestChanges(@PathParam("modelContextId") long modelContextId,
                                    @QueryParam("numberOfItems") int numberOfItems)
   {
      validateModelContext(modelContextId).orThrow();

      // Clamps the requested count into 0 to 100. For example, 250 becomes 100 and -5 becomes 0.
      // An absent numberOfItems arrives as 0, because the parameter is a primitive int with no
      // default.
      int itemsToRetrieve = Math.max(0, Math.min(numberOfItems, 100));

      // A zero count skips the bean and answers an empty JSON array.
      if (itemsToRetrieve == 0)
      {
         return Response.ok(new ArrayList<MtbLiveModelDto>()).build();
      }

      List<MtbLiveModelDto> result = liveDataBean.getLatestChangesInContext(modelContextId, itemsToRetrieve);

      return Response.ok(result).build();
   }

   @GET
   @Path("context/{modelContextId}/newVersions")
   @RolesAllowed({"admin", "application"})
   @Produces(MediaType.APPLICATION_JSON)
   @Operation(
      operationId = "newVersions",
      tags = {"2c8 Live"},
      summary = "Get new versions of models for a live publication.",
      description = "Get new versions of models for a live publication within the given number of days. The number of days is limited to a maximum of 365.",
      responses = {
         @ApiResponse(
            responseCode = "200",
            description = "A list of resource objects is returned."
         ),
         @ApiResponse(
            responseCode = "400",
            description = "Bad Request. Something is wrong with the request provided, see response message for details."
         ),
         @ApiResponse(
            responseCode = "401",
            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
         ),
         @ApiResponse(
            responseCode = "403",
            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
         ),
         @ApiResponse(
            responseCode = "500",
            description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
         )
      }
   )
   public Response getNewVersions(@PathParam("modelContextId") long modelContextId,
                                  @QueryParam("numberOfDays") int numberOfDays)
   {
      validateModelContext(modelContextId).orThrow();

      // Clamps the window into 0 to 365 days. For example, 400 becomes 365, and an absent or
      // negative value becomes 0.
      int daysToConsider = Math.max(0, Math.min(numberOfDays, 365));

      // A zero window answers an empty array without calling the bean.
      if (daysToConsider == 0)
      {
         return Response.ok(new ArrayList<MtbLiveModelDto>()).build();
      }

      List<MtbLiveModelDto> result = liveDataBean.getNewVersionsInContext(modelContextId, daysToConsider);

      return Response.ok(result).build();
   }

   @GET
   @Path("context/{modelContextId}/models/{modelId}/parents")
   @RolesAllowed({"admin", "application"})
   @Produces(MediaType.APPLICATION_JSON)
   @Operation(
      operationId = "liveModelParents",
      tags = {"2c8 Live"},
      summary = "Load parent models for the Live publication",
      description = "Load parent models for the Live publication",
      responses = {
         @ApiResponse(
            responseCode = "200",
            description = "A list of resource objects is returned."
         ),
         @ApiResponse(
            responseCode = "400",
            description = "Bad Request. Something is wrong with the request provided, see response message for details."
         ),
         @ApiResponse(
            responseCode = "401",
            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
         ),
         @ApiResponse(
            responseCode = "403",
            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
         ),
         @ApiResponse(
            responseCode = "500",
            description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
         )
      }
   )
   public Response getModelParents(@PathParam("modelContextId") long modelContextId,
                                   @PathParam("modelId") String idOrUuidOrWebId)
   {
      // Returns only the UUIDs of the parent models, not model DTOs.
      RequestValidation validation = validateModelInContext(idOrUuidOrWebId, modelContextId).orThrow();

      long modelId = validation.entity("modelId", Long.class);

      Collection<UUID> result = liveDataBean.getParentsInContext(modelContextId, modelId);

      return Response.ok(result).build();
   }

   @GET
   @Path("context/{modelContextId}/languages")
   @RolesAllowed({"admin", "application"})
   @Produces(MediaType.APPLICATION_JSON)
   @Operation(
      operationId = "liveLanguages",
      tags = {"2c8 Live"},
      summary = "Get languages for a Live publication",
      description = "Get languages for a Live publication",
      responses = {
         @ApiResponse(
            responseCode = "200",
            description = "A list of resource objects is returned."
         ),
         @ApiResponse(
            responseCode = "400",
            description = "Bad Request. Something is wrong with the request provided, see response message for details."
         ),
         @ApiResponse(
            responseCode = "401",
            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
         ),
         @ApiResponse(
            responseCode = "403",
            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
         ),
         @ApiResponse(
            responseCode = "500",
            description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
         )
      }
   )
   public Response getLanguages(@PathParam("modelContextId") long modelContextId)
   {
      // The context must exist; the bean's language list is then returned unchanged.
      validateModelContext(modelContextId).orThrow();

      List<MtbLiveLanguageDto> result = liveDataBean.getLanguagesInContext(modelContextId);

      return Response.ok(result).build();
   }

   @GET
   @Path("context/{modelContextId}/layers")
   @RolesAllowed({"admin", "application"})
   @Produces(MediaType.APPLICATION_JSON)
   @Operation(
      operationId = "liveLayers",
      tags = {"2c8 Live"},
      summary = "Get layers for a Live publication",
      description = "Get layers for a Live publication",
      responses = {
         @ApiResponse(
            responseCode = "200",
            description = "A list of resource objects is returned."
         ),
         @ApiResponse(
            responseCode = "400",
            description = "Bad Request. Something is wrong with the request provided, see response message for details."
         ),
         @ApiResponse(
            responseCode = "401",
            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
         ),
         @ApiResponse(
            responseCode = "403",
            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
         ),
         @ApiResponse(
            responseCode = "500",
            description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
         )
      }
   )
   public Response getLayers(@PathParam("modelContextId") long modelContextId)
   {
      // The context must exist; the bean's layer list is then returned unchanged.
      validateModelContext(modelContextId).orThrow();

      List<MtbLiveLayerDto> result = liveDataBean.getLayersInContext(modelContextId);

      return Response.ok(result).build();
   }

   @GET
   @Path("context/{modelContextId}/attribute-types")
   @RolesAllowed({"admin", "application"})
   @Produces(MediaType.APPLICATION_JSON)
   @Operation(
      operationId = "liveAttributeTypes",
      tags = {"2c8 Live"},
      summary = "Get attribute types for a Live publication",
      description = "Get attribute types for a Live publication",
      responses = {
         @ApiResponse(
            responseCode = "200",
            description = "A list of resource objects is returned."
         ),
         @ApiResponse(
            responseCode = "400",
            description = "Bad Request. Something is wrong with the request provided, see response message for details."
         ),
         @ApiResponse(
            responseCode = "401",
            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
         ),
         @ApiResponse(
            responseCode = "403",
            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
         ),
         @ApiResponse(
            responseCode = "500",
            description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
         )
      }
   )
   public Response getAttributeTypes(@PathParam("modelContextId") long modelContextId)
   {
      // The context must exist; the bean's attribute type list is then returned unchanged.
      validateModelContext(modelContextId).orThrow();

      List<MtbLiveAttributeTypeDto> result = liveDataBean.getAttributeTypesInContext(modelContextId);

      return Response.ok(result).build();
   }

   @GET
   @Path("context/{modelContextId}/objects/{objectId}")
   @RolesAllowed({"admin", "application"})
   @Produces(MediaType.APPLICATION_JSON)
   @Operation(
      operationId = "liveObject",
      tags = {"2c8 Live"},
      summary = "Load an object for the Live publication",
      description = "Load an object for the Live publication",
      responses = {
         @ApiResponse(
            responseCode = "200",
            description = "A list of resource objects is returned."
         ),
         @ApiResponse(
            responseCode = "400",
            description = "Bad Request. Something is wrong with the request provided, see response message for details."
         ),
         @ApiResponse(
            responseCode = "401",
            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
         ),
         @ApiResponse(
            responseCode = "403",
            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
         ),
         @ApiResponse(
            responseCode = "500",
            description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
         )
      }
   )
   public Response getObject(@PathParam("modelContextId") long modelContextId,
                             @PathParam("objectId") String idOrUuidOrWebId)
   {
      // Uses the same numeric-then-textual resolution as for models, with 400 when the object's
      // repository differs from the context's.
      RequestValidation validation = validateObjectInContext(idOrUuidOrWebId, modelContextId).orThrow();

      long objectId = validation.entity("objectId", Long.class);

      // The bean's untyped result is handed to the container to serialise, unlike getModel, which
      // writes its own JSON string.
      Object result = liveDataBean.getObjectInContext(modelContextId, objectId);

      return Response.ok(result).build();
   }

   @POST
   @Path("context/{modelContextId}/objects")
   @RolesAllowed({"admin", "application"})
   @Produces(MediaType.APPLICATION_JSON)
   @Operation(
      operationId = "liveObject",
      tags = {"2c8 Live"},
      summary = "Load an object for the Live publication",
      description = "Load an object for the Live publication",
      responses = {
         @ApiResponse(
            responseCode = "200",
            description = "A list of resource objects is returned."
         ),
         @ApiResponse(
            responseCode = "400",
            description = "Bad Request. Something is wrong with the request provided, see response message for details."
         ),
         @ApiResponse(
            responseCode = "401",
            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
         ),
         @ApiResponse(
            responseCode = "403",
            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
         ),
         @ApiResponse(
            responseCode = "500",
            description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
         )
      }
   )
   public Response getObjects(@PathParam("modelContextId") long modelContextId,
                              List<String> idsOrUuidsOrWebIds)
   {
      // Unlike the model batch endpoint, an empty list is accepted and leads to an empty id list
      // for the bean. Unknown or foreign ids are dropped.
      RequestValidation validation = validateObjectsInContext(idsOrUuidsOrWebIds, modelContextId).orThrow();

      // Read back through the raw List class, as with model ids, and assigned to List<Long>
      // without a type check.
      List<Long> objectIds = validation.entity("objectIds", List.class);

      List<MtbLiveObjectDto> objects = liveDataBean.getObjectsInContext(modelContextId, objectIds);

      return Response.ok(objects).build();
   }

   @GET
   @Path("context/{modelContextId}/cache")
   @RolesAllowed({"admin", "application"})
   @Produces(MediaType.APPLICATION_JSON)
   @Operation(
      operationId = "liveCache",
      tags = {"2c8 Live"},
      summary = "Load an id cache for the Live publication",
      description = "Load an id cache for the Live publication",
      responses = {
         @ApiResponse(
            responseCode = "200",
            description = "A list of resource objects is returned."
         ),
         @ApiResponse(
            responseCode = "400",
            description = "Bad Request. Something is wrong with the request provided, see response message for details."
         ),
         @ApiResponse(
            responseCode = "401",
            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
         ),
         @ApiResponse(
            responseCode = "403",
            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
         ),
         @ApiResponse(
            responseCode = "500",
            description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
         )
      }
   )
   public Response getCache(@PathParam("modelContextId") long modelContextId)
   {
      RequestValidation validation = validateModelContext(modelContextId).orThrow();

      // The bean receives the context entity found during validation rather than its id.
      MtbLiveCacheDto result = liveDataBean.getContextCache(validation.entity(ModelContextEntity.class));

      return Response.ok(result).build();
   }

   @POST
   @Path("context/{modelContextId}/search")
   @RolesAllowed({"admin", "application"})
   @Consumes(MediaType.APPLICATION_JSON)
   @Produces(MediaType.APPLICATION_JSON)
   @Operation(
      operationId = "liveSearch",
      tags = {"2c8 Live"},
      summary = "Search in Live publication",
      description = "Search in Live publication",
      responses = {
         @ApiResponse(
            responseCode = "200",
            description = "A list of resource objects is returned."
         ),
         @ApiResponse(
            responseCode = "400",
            description = "Bad Request. Something is wrong with the request provided, see response message for details."
         ),
         @ApiResponse(
            responseCode = "401",
            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
         ),
         @ApiResponse(
            responseCode = "403",
            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
         ),
         @ApiResponse(
            responseCode = "500",
            description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
         )
      }
   )
   public Response search(@PathParam("modelContextId") long modelContextId,
                          MtbLiveSearchDto dto)
   {
      // The context check is held in a variable so that validateSearchDto can read the context
      // entity from it when it checks the language.
      final RequestValidation modelContextExists = validateModelContext(modelContextId);

      // The query and language must both be present, and the language UUID must belong to the
      // context's repository.
      modelContextExists.and(v -> validateSearchDto(v, dto)).orThrow();

      List<MtbLiveSearchResultDto> result = liveSearch.search(modelContextId,
                                                              dto.getLanguage(),
                                                              dto.getSearchQuery());

      // A null result is answered with 503 and a Retry-After of 10 seconds, telling the client to
      // retry rather than handing it an empty hit list.
      if (result == null)
      {
         return Response.status(Response.Status.SERVICE_UNAVAILABLE)
            .header("Retry-After", 10)
            .build();
      }

      return Response.ok(result).build();
   }

   @POST
   @Path("context/{modelContextId}/search/index")
   @RolesAllowed({"admin", "application"})
   @Consumes(MediaType.APPLICATION_JSON)
   @Operation(
      operationId = "liveSearchIndex",
      tags = {"2c8 Live"},
      summary = "Rebuild search index for a LiveView publication",
      description = "Rebuild search index for a LiveView publication",
      responses = {
         @ApiResponse(
            responseCode = "200",
            description = "A list of resource objects is returned."
         ),
         @ApiResponse(
            responseCode = "400",
            description = "Bad Request. Something is wrong with the request provided, see response message for details."
         ),
         @ApiResponse(
            responseCode = "401",
            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
         ),
         @ApiResponse(
            responseCode = "403",
            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
         ),
         @ApiResponse(
            responseCode = "500",
            description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
         )
      }
   )
   public Response rebuildSearchIndex(@PathParam("modelContextId") long modelContextId, MtbLiveIndexScope dto)
   {
      // At least one requested language must be a language of the repository. The whole scope,
      // including any unknown languages, is then handed to the indexer.
      validateModelContext(modelContextId)
         .and(v -> validateSearchIndexScope(v, dto))
         .orThrow();

      // Answers 200 with no body once the indexer call returns.
      indexer.rebuildIndex(modelContextId, dto);

      return Response.ok().build();
   }

   @GET
   @Path("context/{modelContextId}/color-scheme")
   @RolesAllowed({"admin", "application"})
   @Produces(MediaType.APPLICATION_JSON)
   @Operation(
      operationId = "liveColorScheme",
      tags = {"2c8 Live"},
      summary = "Color scheme in Live publication",
      description = "Color scheme in Live publication",
      responses = {
         @ApiResponse(
            responseCode = "200",
            description = "A list of resource objects is returned."
         ),
         @ApiResponse(
            responseCode = "400",
            description = "Bad Request. Something is wrong with the request provided, see response message for details."
         ),
         @ApiResponse(
            responseCode = "401",
            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
         ),
         @ApiResponse(
            responseCode = "403",
            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
         ),
         @ApiResponse(
            responseCode = "500",
            description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
         )
      }
   )
   public Response getColorScheme(@PathParam("modelContextId") long modelContextId)
   {
      RequestValidation validation = validateModelContext(modelContextId).orThrow();

      // The colour scheme is looked up by the context's repository id, so each context of one
      // repository leads to the same bean call.
      long repoId = validation.entity(ModelContextEntity.class).getRepositoryID();

      MtbLiveColorSchemeDto result = liveColorSchemeBean.getColorScheme(repoId);

      return Response.ok(result).build();
   }

   @GET
   @Path("context/{modelContextId}/decorators")
   @RolesAllowed({"admin", "application"})
   @Produces(MediaType.APPLICATION_JSON)
   @Operation(
      operationId = "liveDecorators",
      tags = {"2c8 Live"},
      summary = "Decorators in Live publication",
      description = "Decorators in Live publication",
      responses = {
         @ApiResponse(
            responseCode = "200",
            description = "A list of resource objects is returned."
         ),
         @ApiResponse(
            responseCode = "400",
            description = "Bad Request. Something is wrong with the request provided, see response message for details."
         ),
         @ApiResponse(
            responseCode = "401",
            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
         ),
         @ApiResponse(
            responseCode = "403",
            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
         ),
         @ApiResponse(
            responseCode = "500",
            description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
         )
      }
   )
   public Response getDecorators(@PathParam("modelContextId") long modelContextId)
   {
      RequestValidation validation = validateModelContext(modelContextId).orThrow();

      // Like the colour scheme, decorators are resolved from the context's repository id.
      long repoId = validation.entity(ModelContextEntity.class).getRepositoryID();

      Set<MtbLiveDecoratorDto> result = liveColorSchemeBean.getDecorators(repoId);

      return Response.ok(result).build();
   }

   @GET
   @Path("context/{modelContextId}/model-tree-roots")
   @RolesAllowed({"admin", "application"})
   @Produces(MediaType.APPLICATION_JSON)
   @Operation(
      operationId = "modelTreeRoots",
      tags = {"2c8 Live"},
      summary = "Root models for model tree in LiveView publication",
      description = "Root models for model tree in LiveView publication",
      responses = {
         @ApiResponse(
            responseCode = "200",
            description = "A list of resource objects is returned."
         ),
         @ApiResponse(
            responseCode = "400",
            description = "Bad Request. Something is wrong with the request provided, see response message for details."
         ),
         @ApiResponse(
            responseCode = "401",
            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
         ),
         @ApiResponse(
            responseCode = "403",
            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
         ),
         @ApiResponse(
            responseCode = "500",
            description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
         )
      }
   )
   public Response getModelTreeRoots(@PathParam("modelContextId") long modelContextId)
   {
      validateModelContext(modelContextId).orThrow();

      // After the context check, the bean's root models are returned as they come.
      List<MtbLiveModelDto> rootModels = liveDataBean.findRootModelsInContext(modelContextId);

      return Response.ok(rootModels).build();
   }

   /*
    * Conversion
    */

   private MtbLiveConfigDto configDto(LiveConfigurationEntity c)
   {
      // Builds the outgoing view of a configuration from the entity and its linked profile,
      // workspace and repository. The workspace id is the snapshot id, and the repository is
      // reached through that snapshot.
      MtbLiveConfigDto dto = new MtbLiveConfigDto();

      dto.setId(MtbLiveConfigDto.Id.of(c.getId()));
      dto.setTitle(c.getTitle());
      dto.setProfile(c.getProfileID());
      dto.setProfileTitle(c.getProfile().getTitle());
      dto.setRepositoryId(c.getSnapshot().getRepository().getId());
      // The stored repository UUID is a string parsed here; a malformed value throws
      // IllegalArgumentException and fails the whole request.
      dto.setRepositoryUUID(UUID.fromString(c.getSnapshot().getRepository().getUuid()));
      dto.setRepositoryTitle(c.getSnapshot().getRepository().getName());
      dto.setWorkspaceId(c.getSnapshotID());
      dto.setWorkspaceTitle(c.getSnapshot().getTitle());
      dto.setContextRoot(c.getContextRoot());
      dto.setModelContext(MtbModelContextDto.Id.of(c.getModelContextID()));
      // The model count is fetched from the bean for every configuration converted, and widened to
      // long.
      dto.setModelCount((long) liveConfigBean.getModelCount(c.getModelContextID()));

      // Access control is set only when exactly one entry exists; with none or with several, the
      // DTO leaves it unset.
      if (c.getAccessControls().size() == 1)
      {
         dto.setAccessControl(accessControlDto(c.getAccessControls().iterator().next()));
      }

      return dto;
   }

   private MtbLiveAccessControlDto accessControlDto(LiveAccessControlEntity ac)
   {
      // Copies the id, the access data and the enum name of the access type, which is the same
      // string validateAccessControl parses with valueOf.
      MtbLiveAccessControlDto dto = new MtbLiveAccessControlDto();

      dto.setId(MtbLiveAccessControlDto.Id.of(ac.getId()));
      dto.setAccessType(ac.getAccessType().name());
      dto.setAccessData(ac.getAccessData());

      return dto;
   }

   private MtbLiveRepositoryDto repositoryDto(RepositoryEntity repo, boolean withWorkspace)
   {
      MtbLiveRepositoryDto dto = new MtbLiveRepositoryDto();

      dto.setId(repo.getId());
      // UUID.fromString throws if the stored repository UUID is malformed.
      dto.setUuid(UUID.fromString(repo.getUuid()));
      dto.setName(repo.getName());
      // The last-modified date is formatted by the static helper on LiveDataBean.
      dto.setLastModified(LiveDataBean.zonedDateTimeStringOf(repo.getLastModifiedDate()));

      // The repository listing passes true and the single context lookup passes false. With true,
      // the repository's default workspace is dereferenced directly, so it must be present.
      if (withWorkspace)
      {
         dto.setWorkspaceId(repo.getDefaultWorkspace().getId());
         dto.setWorkspaceTitle(repo.getDefaultWorkspace().getTitle());
      }

      return dto;
   }

   private MtbLivePublishProfileDto profileDto(PublishProfileEntity entity, boolean includeData)
   {
      MtbLivePublishProfileDto dto = new MtbLivePublishProfileDto();

      dto.setId(entity.getId());
      dto.setTitle(entity.getTitle());
      dto.setDescription(entity.getDescription());

      // includeData is true only for the single profile endpoint, so lists carry title and
      // description without the profile data.
      if (includeData)
      {
         dto.setProfileData(entity.getProfileData());
      }

      return dto;
   }

   private MtbLiveGroupDto groupDto(GroupEntity group)
   {
      // The group UUID is parsed from its stored string form and paired with the group name.
      return new MtbLiveGroupDto(UUID.fromString(group.getUuid()), group.getName());
   }

   /*
    * Validation
    */

   private RequestValidation validateModelContext(long modelContextId)
   {
      // Returns the context as the validation's entity, or 404 with the id in the message. The
      // context-scoped endpoints that take no model or object id call this first.
      ModelContextEntity modelContext = liveConfigBean.getModelContext(modelContextId);

      if (modelContext == null)
      {
         return RequestValidation.failed(404, "Model context not found: " + modelContextId);
      }

      return RequestValidation.ok(modelContext);
   }

   private RequestValidation validateModelInContext(String idOrUuidOrWebId, long modelContextId)
   {
      // Resolves one model in a context. The context must exist (404), the id must resolve (404),
      // and the model's repository must equal the context's repository (400).
      ModelContextEntity modelContext = liveConfigBean.getModelContext(modelContextId);

      if (modelContext == null)
      {
         return RequestValidation.failed(404, "Model context not found: " + modelContextId);
      }

      ChartModelEntity model;

      try
      {
         // A value that parses as a long is looked up as a numeric id, for example "42". Any other
         // text, such as a UUID or web id, throws NumberFormatException and is looked up as a
         // string instead. A purely numeric string is therefore never tried as text.
         model = liveDataBean.findModelInContext(modelContextId, Long.parseLong(idOrUuidOrWebId));
      }
      catch (NumberFormatException ex)
      {
         model = liveDataBean.findModelInContext(modelContextId, idOrUuidOrWebId);
      }

      if (model == null)
      {
         return RequestValidation.failed(404, "Model not found in context: " + idOrUuidOrWebId);
      }
      else if (!Objects.equals(model.getRepositoryEntity(), modelContext.getRepositoryEntity()))
      {
         // Repository entities are compared with Objects.equals, so the outcome rests on the
         // entity's own equals method.
         return RequestValidation.failed(400, "Model and context repository differs.");
      }

      // The numeric id is stored under "modelId" for the caller to read back, together with the
      // context entity.
      return RequestValidation.ok().storeEntity("modelId", model.getId()).storeEntity(modelContext);
   }

   private RequestValidation validateModelsInContext(List<String> idsOrUuidsOrWebIds, long modelContextId)
   {
      ModelContextEntity modelContext = liveConfigBean.getModelContext(modelContextId);

      if (modelContext == null)
      {
         return RequestValidation.failed(404, "Model context not found: " + modelContextId);
      }

      // A null or empty list is checked only after the context, so an unknown context still
      // answers 404 first.
      if (idsOrUuidsOrWebIds == null || idsOrUuidsOrWebIds.isEmpty())
      {
         return RequestValidation.failed(400, "Invalid model IDs, UUIDs, or WebIds");
      }

      List<Long> modelIds = new ArrayList<>();

      // Each element is resolved like a single model, but a failure skips that element instead of
      // ending validation. Request order is kept and duplicates are kept, so ["7", "7"] yields [7,
      // 7].
      for (String idOrUUIDOrWebId : idsOrUuidsOrWebIds)
      {
         ChartModelEntity model;

         try
         {
            model = liveDataBean.findModelInContext(modelContextId, Long.parseLong(idOrUUIDOrWebId));
         }
         catch (NumberFormatException ex)
         {
            model = liveDataBean.findModelInContext(modelContextId, idOrUUIDOrWebId);
         }

         if (model != null && Objects.equals(model.getRepositoryEntity(), modelContext.getRepositoryEntity()))
         {
            modelIds.add(model.getId());
         }
      }

      // Succeeds even when no element resolved, leaving an empty id list under "modelIds".
      return RequestValidation.ok()
         .storeEntity("modelIds", modelIds)
         .storeEntity(modelContext);
   }

   private RequestValidation validateModelInWorkspace(String idOrUuidOrWebId, long workspaceId)
   {
      // Checks only that the workspace exists and that the model is found in it, by numeric id or,
      // when the value is not a number, by its text.
      SnapshotEntity workspace = liveConfigBean.getWorkspace(workspaceId);

      if (workspace == null)
      {
         return RequestValidation.failed(404, "Workspace not found: " + workspaceId);
      }

      ChartModelEntity model;

      try
      {
         model = liveDataBean.findModelInWorkspace(workspaceId, Long.parseLong(idOrUuidOrWebId));
      }
      catch (NumberFormatException ex)
      {
         model = liveDataBean.findModelInWorkspace(workspaceId, idOrUuidOrWebId);
      }

      if (model == null)
      {
         return RequestValidation.failed(404, "Model not found in workspace: " + idOrUuidOrWebId);
      }

      // Stores the numeric id under "modelId" for getNonContextModel, together with the workspace
      // entity.
      return RequestValidation.ok().storeEntity("modelId", model.getId()).storeEntity(workspace);
   }

   private RequestValidation validateLiveConfiguration(long id)
   {
      // Wraps the found entity as the validation's value, which callers and the checks chained
      // after this one read back by class.
      LiveConfigurationEntity config = liveConfigBean.getLiveConfiguration(id);

      return config != null ?
         RequestValidation.ok(config) :
         RequestValidation.failed(404, "Live configuration with id = " + id + " not found.");
   }

   private RequestValidation validateCreateLiveConfiguration(MtbLiveConfigDto dto)
   {
      // Checks run in a fixed order and stop at the first failure: title, context root shape,
      // profile id, profile existence, configuration count, root uniqueness, workspace id,
      // workspace existence, and finally that profile and workspace share a repository. A title of
      // only spaces fails like a missing one.
      if (dto.getTitle() == null || dto.getTitle().isBlank())
      {
         return RequestValidation.failed(400, "Title missing or empty");
      }
      else if (dto.getContextRoot() == null || !CONTEXT_ROOT_PATTERN.matcher(dto.getContextRoot()).find())
      {
         return RequestValidation.failed(400, "Invalid context root: " + dto.getContextRoot());
      }
      else if (dto.getProfile() == null)
      {
         return RequestValidation.failed(400, "Publication profile missing");
      }

      PublishProfileEntity profile = liveConfigBean.getPublishProfile(dto.getProfile());

      if (profile == null)
      {
         return RequestValidation.failed(400, "Not a valid pages publication profile: " + dto.getProfile());
      }

      // The count limit is checked only after the profile is known to exist, so a bad profile
      // gives 400 before any 402.
      int count = liveConfigBean.getLiveConfigCount();

      if (count >= MAX_CONFIGURATION_COUNT)
      {
         return RequestValidation.failed(402, "Max number of publications reached: " + MAX_CONFIGURATION_COUNT);
      }

      // Existing roots are lowercased before the comparison, so "/Sales" is refused with 409 when
      // "/sales" is already in use.
      Set<String> contextRoots = liveConfigBean.getContextRoots().stream()
         .map(String::toLowerCase)
         .collect(Collectors.toSet());

      if (contextRoots.contains(dto.getContextRoot().toLowerCase()))
      {
         return RequestValidation.failed(409, "Context root already in use: " + dto.getContextRoot());
      }
      else if (dto.getWorkspaceId() == null)
      {
         return RequestValidation.failed(400, "Missing workspace id");
      }

      SnapshotEntity workspace = liveConfigBean.getWorkspace(dto.getWorkspaceId());

      if (workspace == null)
      {
         return RequestValidation.failed(400, "Not a valid workspace: " + dto.getWorkspaceId());
      }

      // A profile from one repository cannot be paired with a workspace of another; that mismatch
      // gives 400.
      if (!Objects.equals(profile.getRepositoryID(), workspace.getRepositoryID()))
      {
         return RequestValidation.failed(400, "Publish profile and workspace are not in the same repository.");
      }

      // The profile is returned as the entity so createLiveConfiguration can read it back after
      // the chain.
      return RequestValidation.ok(profile);
   }

   private RequestValidation validateUpdateLiveConfiguration(RequestValidation validationState, MtbLiveConfigDto dto)
   {
      // Null fields in the DTO are skipped by these checks; only a title that is present but blank
      // is refused.
      final LiveConfigurationEntity config = validationState.entity(LiveConfigurationEntity.class);

      if (dto.getTitle() != null && dto.getTitle().isBlank())
      {
         return RequestValidation.failed(400, "Title cannot be empty");
      }

      // The root is checked only when it is present and differs from the current one, so resending
      // the current root does not collide with itself in the uniqueness check.
      if (dto.getContextRoot() != null && !dto.getContextRoot().equals(config.getContextRoot()))
      {
         if (!CONTEXT_ROOT_PATTERN.matcher(dto.getContextRoot()).find())
         {
            return RequestValidation.failed(400, "Invalid context root: " + dto.getContextRoot());
         }

         Set<String> contextRoots = liveConfigBean.getContextRoots().stream()
            .map(String::toLowerCase)
            .collect(Collectors.toSet());

         if (contextRoots.contains(dto.getContextRoot().toLowerCase()))
         {
            return RequestValidation.failed(409, "Context root already in use: " + dto.getContextRoot());
         }
      }

      // Stays null when the DTO names no profile.
      PublishProfileEntity profile = null;

      if (dto.getProfile() != null)
      {
         profile = liveConfigBean.getPublishProfile(dto.getProfile());

         if (profile == null)
         {
            return RequestValidation.failed(400, "Not a valid pages publication profile: " + dto.getProfile());
         }

         // The comparison uses the configuration's current workspace, because the workspace id in
         // the patch DTO is not read here.
         SnapshotEntity workspace = config.getSnapshot();

         if (!Objects.equals(profile.getRepositoryID(), workspace.getRepositoryID()))
         {
            return RequestValidation.failed(400, "Publish profile is not in the same workspace.");
         }
      }

      // Stores the profile, which may be null, under the name of PublishProfileEntity's class;
      // updateLiveConfiguration reads it back with entity(PublishProfileEntity.class).
      return RequestValidation.ok(PublishProfileEntity.class.getName(), profile);
   }

   private RequestValidation validateContextModels(RequestValidation validationState, MtbLiveContextDto dto)
   {
      final LiveConfigurationEntity config = validationState.entity(LiveConfigurationEntity.class);

      // Collects the model ids of the repository behind the configuration's workspace into a set,
      // so the membership test is a single containsAll over the requested ids.
      long repoId = config.getSnapshot().getRepositoryID();
      Set<Long> repoModels = new HashSet<>(liveConfigBean.getRepositoryModels(repoId));

      // With repository models {1, 2, 3}, a request for [1, 3] passes and [1, 4] fails with 400.
      // An empty list passes, since containsAll of nothing is true.
      if (!repoModels.containsAll(dto.getModels()))
      {
         return RequestValidation.failed(400, "All models in the context must belong to the repository being published.");
      }

      return RequestValidation.ok();
   }

   private RequestValidation validateAccessControl(MtbLiveAccessControlDto dto)
   {
      // A missing access control is accepted, so create and patch requests may omit it.
      if (dto == null)
      {
         return RequestValidation.ok();
      }

      LiveAccessControlType accessType = null;

      try
      {
         // The type string must match an enum constant name exactly, since valueOf does no case
         // folding. A value that names no constant gives 400.
         accessType = LiveAccessControlType.valueOf(dto.getAccessType());
      }
      catch (IllegalArgumentException ex)
      {
         return RequestValidation.failed(400, "Invalid access type: " + dto.getAccessType());
      }

      switch (accessType)
      {
         case OPEN:
         {
            // OPEN must carry no data at all; any data, even an empty string, gives 409.
            if (dto.getAccessData() != null)
            {
               return RequestValidation.failed(409, "Access control OPEN cannot have associated data.");
            }
            break;
         }
         case IP_RANGE:
         {
            if (dto.getAccessData() == null)
            {
               return RequestValidation.failed(400, "No ip ranges specified.");
            }
            String[] ipRanges = dto.getAccessData().split(",");
            // String.split drops trailing empty strings, so the length is zero only for data made
            // entirely of commas, such as ",,". An empty string gives one empty element, which
            // then fails the pattern.
            if (ipRanges.length == 0)
            {
               return RequestValidation.failed(400, "No ip ranges specified.");
            }
            for (String ipRange : ipRanges)
            {
               if (!IP_RANGE_PATTERN.matcher(ipRange).find())
               {
                  return RequestValidation.failed(400, "Invalid IP ranges: " + dto.getAccessData());
               }
            }
            break;
         }
         case AD_GROUP:
         {
            if (dto.getAccessData() == null)
            {
               return RequestValidation.failed(400, "No groups specified.");
            }
            // Groups are comma-separated, and each element must parse with UUID.fromString; the
            // same split rules as for IP ranges apply to empty and comma-only data.
            String[] groups = dto.getAccessData().split(",");
            if (groups.length == 0)
            {
               return RequestValidation.failed(400, "No groups specified.");
            }
            for (String group : groups)
            {
               try
               {
                  UUID.fromString(group);
               }
               catch (IllegalArgumentException ex)
               {
                  return RequestValidation.failed(400, "Invalid group ids: " + dto.getAccessData());
               }
            }
            break;
         }
         // Any other access type passes without checks on its data.
         default:
            break;
      }

      // Returns the parsed type as the entity on success.
      return RequestValidation.ok(accessType);
   }

   private RequestValidation validateRepository(long id)
   {
      // Answers 404 with the id in the message when the repository is unknown, and otherwise wraps
      // the repository entity.
      RepositoryEntity repo = liveConfigBean.getRepository(id);

      return repo != null ?
         RequestValidation.ok(repo) :
         RequestValidation.failed(404,"Repository with id = " + id + " not found.");
   }

   private RequestValidation validateProfile(long profileId)
   {
      // Used by the single profile endpoint, where a missing profile is 404; the create and patch
      // checks answer 400 for the same lookup miss.
      PublishProfileEntity profile = liveConfigBean.getPublishProfile(profileId);

      if (profile == null)
      {
         return RequestValidation.failed(404, "Not a valid pages publication profile: " + profileId);
      }

      return RequestValidation.ok(profile);
   }

   private RequestValidation validateObjectInContext(String idOrUuidOrWebId, long modelContextId)
   {
      // Resolves one object in a context with the same steps as a model: the context must exist,
      // the id must resolve, and the repositories must match.
      ModelContextEntity modelContext = liveConfigBean.getModelContext(modelContextId);

      if (modelContext == null)
      {
         return RequestValidation.failed(404, "Model context not found: " + modelContextId);
      }

      SymbolEntity object;

      try
      {
         // Numeric text such as "42" is looked up as an id; anything that fails Long.parseLong is
         // looked up as text instead.
         object = liveDataBean.findObjectInContext(modelContextId, Long.parseLong(idOrUuidOrWebId));
      }
      catch (NumberFormatException ex)
      {
         object = liveDataBean.findObjectInContext(modelContextId, idOrUuidOrWebId);
      }

      if (object == null)
      {
         return RequestValidation.failed(404, "Object not found in context: " + idOrUuidOrWebId);
      }
      else if (!Objects.equals(object.getRepositoryEntity(), modelContext.getRepositoryEntity()))
      {
         return RequestValidation.failed(400, "Object and context repository differs.");
      }

      // Stores the numeric id under "objectId" for getObject, together with the context entity.
      return RequestValidation.ok().storeEntity("objectId", object.getId()).storeEntity(modelContext);
   }

   private RequestValidation validateObjectsInContext(List<String> idsOrUuidsOrWebIds, long modelContextId)
   {
      ModelContextEntity modelContext = liveConfigBean.getModelContext(modelContextId);

      if (modelContext == null)
      {
         return RequestValidation.failed(404, "Model context not found: " + modelContextId);
      }

      // Only null is refused. An empty list passes and yields an empty id list, unlike
      // validateModelsInContext.
      if (idsOrUuidsOrWebIds == null)
      {
         return RequestValidation.failed(400, "Invalid object IDs, UUIDs, or WebIds");
      }

      List<Long> objectIds = new ArrayList<>();

      for (String idOrUuidOrWebId : idsOrUuidsOrWebIds)
      {
         SymbolEntity object;

         try
         {
            object = liveDataBean.findObjectInContext(modelContextId, Long.parseLong(idOrUuidOrWebId));
         }
         catch (NumberFormatException ex)
         {
            object = liveDataBean.findObjectInContext(modelContextId, idOrUuidOrWebId);
         }

         // Unknown ids and objects from other repositories are skipped. Request order and
         // duplicates are kept in the stored list.
         if (object != null && Objects.equals(object.getRepositoryEntity(), modelContext.getRepositoryEntity()))
         {
            objectIds.add(object.getId());
         }
      }

      return RequestValidation.ok().storeEntity("objectIds", objectIds).storeEntity(modelContext);
   }

   private RequestValidation validateSearchDto(RequestValidation prev, MtbLiveSearchDto dto)
   {
      // The query and the language are both required, each with its own 400 message, before the
      // repository is consulted.
      if (dto.getSearchQuery() == null)
      {
         return RequestValidation.failed(400, "No search query specified.");
      }
      else if (dto.getLanguage() == null)
      {
         return RequestValidation.failed(400, "No language specified.");
      }

      final ModelContextEntity modelContext = prev.entity(ModelContextEntity.class);

      // The requested language UUID is turned into its string form and compared with each stored
      // language UUID string of the context's repository; if none is equal, the request gets 400.
      if (modelContext.getRepositoryEntity().getLanguages().stream()
         .noneMatch(languageEntity -> languageEntity.getUuid().equals(dto.getLanguage().toString())))
      {
         return RequestValidation.failed(400, "Provided language is not present in the repository.");
      }

      // On success the incoming state is returned unchanged, so the context entity stays available
      // after the chain.
      return prev;
   }

   private RequestValidation validateSearchIndexScope(RequestValidation prev, MtbLiveIndexScope dto)
   {
      // A null or empty language list is refused before the repository's languages are read.
      if (dto.getLanguages() == null || dto.getLanguages().isEmpty())
      {
         return RequestValidation.failed(400, "No languages specified");
      }

      ModelContextEntity context = prev.entity(ModelContextEntity.class);

      final Set<String> languageUUIDs = context.getRepositoryEntity().getLanguages().stream()
         .map(LanguageEntity::getUuid).collect(Collectors.toSet());

      // Fails only when none of the requested UUIDs is a repository language. With repository
      // languages {A, B}, the scope [A, X] passes and [X, Y] fails.
      if (dto.getLanguages().stream()
         .noneMatch(
            languageUUID -> languageUUIDs.contains(languageUUID.toString())
         ))
      {
         return RequestValidation.failed(400, "Given language UUIDs does not contain any valid language UUIDs.");
      }

      // Returns the incoming state, so rebuildSearchIndex's chain keeps the context entity.
      return prev;
   }
}
