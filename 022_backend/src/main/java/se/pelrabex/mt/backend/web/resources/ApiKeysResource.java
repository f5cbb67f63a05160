/*
 * Exposes admin-only REST endpoints that list, read, create, update and delete API keys stored as
 * ApiKeyEntity rows. Reads go through QueryBean under the node name "api-keys", using the
 * attributes and projections registered in the constructor. Writes go through ApiKeyBean. Every
 * write first runs a chain of RequestValidation steps, and any failed step's response is returned
 * to the client instead of changing data. The plaintext key is produced only during creation and
 * is placed only in the POST response; list and get responses are built from the five registered
 * attributes, and none of them is the key value.
 */
package se.pelrabex.mt.backend.web.resources;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.UriInfo;

import java.time.Instant;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.jpaqueryframework.ejb.AbstractApiResource;
import se.pelrabex.jpaqueryframework.ejb.AttributeFactory;
import se.pelrabex.jpaqueryframework.ejb.AttributeSelectionParameters;
import se.pelrabex.jpaqueryframework.ejb.Projection;
import se.pelrabex.jpaqueryframework.ejb.QueryBean;
import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingularAttribute;
import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;
import se.pelrabex.mt.backend.dto.MtbApiKeyDto;
import se.pelrabex.mt.backend.ejb.beans.ApiKeyBean;
import se.pelrabex.mt.backend.web.db.entities.ApiKeyEntity;
import se.pelrabex.mt.backend.web.db.entities.ApiKeyEntity_;
import se.pelrabex.web.java.rest.CreatedResponse;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * The node name here is the same string passed to queryBean in both GET methods, so renaming one
 * without the other would separate the generic query path from this resource. The admin role
 * applies to every endpoint in the class.
 */
@ApiNode("api-keys")
@Path("/api-keys")
@RolesAllowed({"admin"})
public class ApiKeysResource extends AbstractApiResource<ApiKeyEntity> {

  // Performs all persistence for writes and the lookups used by validation; it is the only source
  // of the generated plaintext key.
  @Inject
  ApiKeyBean apiKeyBean;

  // Passed to queryBean together with httpRequest on both read paths; the write paths do not use
  // it.
  @Context
  private SecurityContext securityContext;
  @Inject
  private HttpServletRequest httpRequest;

  // Performs listing, filtering, sorting and projection for the two GET endpoints from the
  // attributes registered in the constructor.
  @Inject
  private QueryBean queryBean;

  // Built once and shared by the constructor: passed to the base class, registered as an attribute
  // and used for its name in both projections. It is marked mandatory.
  private static final ResourceSingularAttribute<ApiKeyEntity, String> uuidAttribute = AttributeFactory
      .create(ApiKeyEntity_.uuid)
      .withMandatory(true).build();

  // Used only when a status string in a PATCH body does not match any KeyStatus constant.
  private static final Logger logger = Logger.getLogger(ApiKeysResource.class.getName());

  // Registers the five queryable entity attributes and two named field sets with the base class.
  // DEFAULT selects all five attributes, and SIMPLE selects only uuid and applicationName. A new
  // entity field is not exposed to the GET endpoints until it is added here and, if it should be
  // in a projection, to that projection's name list.
  public ApiKeysResource() {
    super(ApiKeyEntity.class, uuidAttribute);
    addAttribute(uuidAttribute);
    addAttribute(AttributeFactory.create(ApiKeyEntity_.applicationName).build());
    addAttribute(AttributeFactory.create(ApiKeyEntity_.createdAt).build());
    addAttribute(AttributeFactory.create(ApiKeyEntity_.expiresAt).build());
    addAttribute(AttributeFactory.create(ApiKeyEntity_.status).build());
    // Names come from the JPA metamodel (ApiKeyEntity_), so a renamed entity field changes these
    // strings without any edit here.
    addProjection(Projection.DEFAULT, new String[]{
        uuidAttribute.getName(),
        ApiKeyEntity_.applicationName.getName(),
        ApiKeyEntity_.createdAt.getName(),
        ApiKeyEntity_.expiresAt.getName(),
        ApiKeyEntity_.status.getName()
    });
    // A smaller field set for callers that only need to identify a key by uuid and name.
    addProjection(Projection.SIMPLE, new String[]{
        uuidAttribute.getName(),
        ApiKeyEntity_.applicationName.getName()
    });
  }

  // Reads all request options from the two bean-parameter groups and forwards them unchanged to
  // queryBean, which builds the page response.
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(
      operationId = "getApiKeys",
      tags = {"API keys"},
      summary = "List API keys",
      description = "Retrieve API-key metadata. Requires administrator authentication; "
          + "application API keys cannot call this endpoint. Secret key values are not returned.",
      responses = {
          @ApiResponse(
              responseCode = "200",
              description = "A list of resource objects is "
                  + "returned.",
              content = @Content(
                  schema = @Schema(ref = "#/components/schemas/ApiKeyPage"),
                  mediaType = MediaType.APPLICATION_JSON,
                  examples = @ExampleObject(
                      value = "{\n                         \"startAt\": 0,\n                         \"maxResults\": 10,\n                         \"total\": 3,\n                         \"data\": [\n                             {\n                                 \"uuid\": \"d0c95674-837a-4acb-929e-bf3ac7f28a3f\",\n                                 \"applicationName\": \"ad\",\n                                 \"createdAt\": \"2026-02-03T13:16:58Z\",\n                                 \"expiresAt\": \"2027-02-03T00:00:00Z\",\n                                 \"status\": \"ACTIVE\"\n                             },\n                             {\n                                 \"uuid\": \"9638fd74-384d-469e-a75f-59b215ac356c\",\n                                 \"applicationName\": \"da\",\n                                 \"createdAt\": \"2026-02-03T13:16:58Z\",\n                                 \"expiresAt\": \"2027-02-03T00:00:00Z\",\n                                 \"status\": \"ACTIVE\"\n                             },\n                             {\n                                 \"uuid\": \"9d9e880b-64dc-4067-80df-759d8d5c7e82\",\n                                 \"applicationName\": \"application - 1\",\n                                 \"createdAt\": \"2026-02-20T02:41:15Z\",\n                                 \"expiresAt\": \"2027-02-03T00:00:00Z\",\n                                 \"status\": \"ACTIVE\"\n                             }\n                         ]\n                     }\n"
                  )
              )
          ),
          @ApiResponse(
              responseCode = "400",
              description = "Bad Request. Something is wrong with the request provided, see response message "
                  + "for details."
          ),
          @ApiResponse(
              responseCode = "401",
              description = "Unauthorized. Authentication is missing or invalid. Check the "
                  + "API key or session credentials."
          ),
          @ApiResponse(
              responseCode = "403",
              description = "Forbidden. You are not allowed to access the resource, or some part of the "
                  + "resource. "
                  + "See the response message for details."
          ),
          @ApiResponse(
              responseCode = "500",
              description = "An internal server error occurred. Please check the server logs or contact 2c8 "
                  + "Support if you are using a hosted service."
          )
      }
  )
  public Response getApiKeys(
      @BeanParam final AttributeSelectionParameters selectionParameters,
      @BeanParam final ResourceListParameters listParameters,
      @Context final UriInfo uriInfo
  ) {
    // The projection enum is passed by its name, and both the projection and the field list become
    // null when the request omits them, so queryBean applies its own defaults. Paging, sorting and
    // filter values are passed through without checks here.
    return queryBean.getResources("api-keys",
        selectionParameters.getProjection().map(Enum::name).orElse(null),
        selectionParameters.getFields().orElse(null),
        listParameters.getStartAt(), listParameters.getMaxResults(),
        listParameters.getSortBy(), listParameters.getAscending(),
        listParameters.getFilter(), listParameters.getFilterFields(),
        uriInfo, securityContext, httpRequest);
  }

  // Reads a single key by uuid through the same generic query path as the list endpoint. JAX-RS
  // converts the path segment to a UUID before this method runs.
  @GET
  @Path("{apiKeyId}")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(
      operationId = "getApiKey",
      tags = {"API keys"},
      summary = "Get an API key",
      description = "Retrieve a specific API key.",
      responses = {
          @ApiResponse(
              responseCode = "200",
              description = "A list of resource objects is returned.",
              content = @Content(
                  schema = @Schema(ref = "#/components/schemas/ApiKeyView"),
                  mediaType = MediaType.APPLICATION_JSON,
                  examples = {
                      @ExampleObject(
                          value = "        {\n                                                                \"uuid\": \"9d9e880b-64dc-4067-80df-759d8d5c7e82\",\n                                                                \"applicationName\": \"application - 1\",\n                                                                \"createdAt\": \"2026-02-20T02:41:15Z\",\n                                                                \"expiresAt\": \"2027-02-03T00:00:00Z\",\n                                                                \"status\": \"ACTIVE\"\n                                                            }\n"
                      )
                  }
              )
          ),
          @ApiResponse(
              responseCode = "400",
              description = "Bad Request. Something is wrong with the request provided, see response message "
                  + "for details."
          ),
          @ApiResponse(
              responseCode = "401",
              description = "Unauthorized. Authentication is missing or invalid. Check the "
                  + "API key or session credentials."
          ),
          @ApiResponse(
              responseCode = "403",
              description = "Forbidden. You are not allowed to access the resource, or some part of the "
                  + "resource. "
                  + "See the response message for details."
          ),
          @ApiResponse(
              responseCode = "404",
              description = "Resource not found"
          ),
          @ApiResponse(
              responseCode = "500",
              description = "An internal server error occurred. Please check the server logs or contact 2c8 "
                  + "Support if you are using a hosted service."
          )
      }
  )
  public Response getApiKey(
      @Parameter(
          description = """
              The UUID of the API key.""",
          example = "0b2d7f07-6f4f-410e-82a6-69b97faf9c86",
          schema = @Schema(
              type = "string",
              format = "uuid"
          )
      ) @PathParam("apiKeyId") final UUID uuid,
      @BeanParam final AttributeSelectionParameters selectionParameters,
      @Context final UriInfo uriInfo
  ) {
    // The resource path is rebuilt from the parsed UUID, so it takes the canonical lower-case form
    // of UUID.toString() even if the client used another form. Example:
    // "api-keys/9d9e880b-64dc-4067-80df-759d8d5c7e82".
    return queryBean.getSingleResource("api-keys/%s".formatted(uuid),
        selectionParameters.getProjection().map(Enum::name).orElse(null),
        selectionParameters.getFields().orElse(null),
        uriInfo, securityContext, httpRequest);
  }

  // Creates a key in four steps: validate the body, generate a plaintext secret, persist it
  // through the bean, then return a 201 whose body carries that secret. This response is the only
  // place in the class where the plaintext is given to the client.
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(
      operationId = "createApiKey",
      tags = {"API keys"},
      summary = "Create an API key",
      description = "Create an API key.",
      requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(
          required = true,
          description = "MtbApiKeyDto object",
          content = @Content(
              mediaType = MediaType.APPLICATION_JSON,
              schema = @Schema(implementation = MtbApiKeyDto.class),
              examples = @ExampleObject(
                  name = "Example API key",
                  value = "    {\n        \"applicationName\": \"Name of API key\",\n        \"expiresAt\": \"2027-02-03T00:00:00Z\"\n    }\n"
              )
          )),
      responses = {
          @ApiResponse(
              responseCode = "201",
              description = "Created. Request has been successfully created",
              content = @Content(
                  schema = @Schema(implementation = MtbApiKeyDto.class),
                  mediaType = MediaType.APPLICATION_JSON,
                  examples = @ExampleObject(
                      value = "{\n    \"uuid\": \"9d9e880b-64dc-4067-80df-759d8d5c7e82\",\n    \"applicationName\": \"application - 1\",\n    \"apiKey\": \"<API_KEY>\",\n    \"expiresAt\": \"2027-02-03T00:00:00Z\",\n    \"createdAt\": \"2026-02-20T02:41:15Z\",\n    \"status\": \"ACTIVE\"\n}\n"
                  )
              )
          ),
          @ApiResponse(
              responseCode = "400",
              description = "Bad Request. Something is wrong with the request provided, see response message "
                  + "for details."
          ),
          @ApiResponse(
              responseCode = "401",
              description = "Unauthorized. Authentication is missing or invalid. Check the "
                  + "API key or session credentials."
          ),
          @ApiResponse(
              responseCode = "403",
              description = "Forbidden. You are not allowed to access the resource, or some part of the "
                  + "resource. "
                  + "See the response message for details."
          ),
          @ApiResponse(
              responseCode = "404",
              description = "Resource not found"
          ),
          @ApiResponse(
              responseCode = "500",
              description = "An internal server error occurred. Please check the server logs or contact 2c8 "
                  + "Support if you are using a hosted service."
          )
      }
  )
  public Response createApiKey(final MtbApiKeyDto apiKey,
                               @Context final UriInfo uriInfo) {
    // Checks the body in this order: forbidden fields, then mandatory fields, then a past expiry
    // time, then name uniqueness. The first failure decides the status code and message.
    final RequestValidation validation = validateCreate(apiKey);

    if (validation.failed()) {
      return validation.response();
    }

    // The plaintext is generated here and handed to the bean with the name and expiry. The shown
    // code does not show how the bean stores it.
    final String plaintextApiKey = apiKeyBean.generateSecureApiKey();
    final ApiKeyEntity apiKeyEntity =
        apiKeyBean.create(apiKey.getApplicationName(), apiKey.getExpiresAt(), plaintextApiKey);

    // The private overload of createApiKey copies entity fields only, so the DTO has no key value
    // until the next line sets it.
    final MtbApiKeyDto mtbApiKeyDto = createApiKey(apiKeyEntity);
    // The secret must be copied from the local variable because it is not read back from the
    // entity. A client that loses this response cannot get the plaintext again through this
    // resource.
    mtbApiKeyDto.setApiKey(plaintextApiKey);

    // The request URI and the new entity's uuid are given to the builder so the created resource
    // can be identified in the 201 response.
    return CreatedResponse.entity(mtbApiKeyDto)
        .uriInfo(uriInfo)
        .id(apiKeyEntity::getUuid)
        .build();
  }

  // Applies a partial update in which only status and applicationName may change. Each field is
  // written through its own bean call, and only when it is present, non-blank and different from
  // the stored value. A body that repeats the stored values passes validation and returns 200
  // without any bean write.
  @PATCH
  @Path("{apiKeyId}")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(
      operationId = "updateApiKey",
      tags = {"API keys"},
      summary = "Update an API key",
      description = "Update the status and/or applicationName of an API key.",
      requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(
          required = true,
          description = "MtbApiKeyDto object",
          content = @Content(
              mediaType = MediaType.APPLICATION_JSON,
              schema = @Schema(implementation = MtbApiKeyDto.class),
              examples = {
                  @ExampleObject(
                      name = "Default",
                      value = """
                          {
                             "applicationName": "Name of API key",
                             "status": "ACTIVE"
                          }
                          """
                  ),
                  @ExampleObject(
                      name = "Update application name only",
                      value = """
                          {
                             "applicationName": "Name 2 of API key"
                          }
                          """
                  ),
                  @ExampleObject(
                      name = "Update status only",
                      value = """
                          {
                             "status": "SUSPENDED"
                          }
                          """
                  )
              }
          )),
      responses = {
          @ApiResponse(
              responseCode = "200",
              description = "A success message."
          ),
          @ApiResponse(
              responseCode = "400",
              description = "Bad Request. Something is wrong with the request provided, see response message "
                  + "for details."
          ),
          @ApiResponse(
              responseCode = "401",
              description = "Unauthorized. Authentication is missing or invalid. Check the "
                  + "API key or session credentials."
          ),
          @ApiResponse(
              responseCode = "403",
              description = "Forbidden. You are not allowed to access the resource, or some part of the "
                  + "resource. "
                  + "See the response message for details."
          ),
          @ApiResponse(
              responseCode = "404",
              description = "Resource not found"
          ),
          @ApiResponse(
              responseCode = "500",
              description = "An internal server error occurred. Please check the server logs or contact 2c8 "
                  + "Support if you are using a hosted service."
          )
      }
  )
  public Response updateApiKey(
      @Parameter(
          description = """
              The UUID of the API key.""",
          example = "c8114124-03ff-476a-a2dd-220431be4097",
          schema = @Schema(
              type = "string",
              format = "uuid"
          )
      )
      @PathParam("apiKeyId") final UUID uuid,
      final MtbApiKeyDto apiKey
  ) {
    // Step order matters. The first step loads the entity, and the status and name steps read the
    // stored status and stored name from the entity that step found. Example for body
    // {"status":"SUSPENDED"} on an ACTIVE key: the key is found; validateUpdate passes because
    // status is non-blank; validateApiKeyStatus yields SUSPENDED; the name step passes because the
    // name is null.
    final RequestValidation validation = validateApiKeyExist(uuid)
        .and(prev -> validateUpdate(apiKey))
        .and(prev -> validateApiKeyStatus(apiKey,
            prev.entity(ApiKeyEntity.class).getStatus()))
        .and(prev -> validateApplicationNameUpdate(apiKey,
            prev.entity(ApiKeyEntity.class).getApplicationName()));

    if (validation.failed()) {
      return validation.response();
    }

    // Taken from the validation result rather than fetched again, so the writes below compare
    // against the entity loaded by validateApiKeyExist.
    final ApiKeyEntity apiKeyEntity = validation.entity(ApiKeyEntity.class);

    // Comparing against the enum name means a request with the key's current status makes no bean
    // call, even though validateApiKeyStatus accepted it.
    if (apiKey.getStatus() != null
        && !apiKey.getStatus().isBlank()
        && !apiKey.getStatus().equals(apiKeyEntity.getStatus().name())) {
      // The only step here that stores a KeyStatus in its result is validateApiKeyStatus, through
      // ok(keyStatus). This lookup therefore returns the enum already parsed from the request
      // string.
      final ApiKeyEntity.KeyStatus status = validation.entity(ApiKeyEntity.KeyStatus.class);
      // Each target status maps to its own bean transition, applied by uuid rather than by writing
      // the status field directly.
      switch (status) {
        case ACTIVE -> apiKeyBean.activate(apiKeyEntity.getUuid());
        case SUSPENDED -> apiKeyBean.suspend(apiKeyEntity.getUuid());
        case REVOKED -> apiKeyBean.revoke(apiKeyEntity.getUuid());
        // validateApiKeyStatus lets only ACTIVE, SUSPENDED and REVOKED through, so this branch
        // covers any other KeyStatus constant reaching the switch.
        default -> throw new IllegalStateException("Unexpected value: " + status);
      }
    }

    // Runs after any status change, so one request can change both fields. A blank name is treated
    // as absent, not as a request to clear the name.
    if (apiKey.getApplicationName() != null
        && !apiKey.getApplicationName().isBlank()
        && !apiKey.getApplicationName().equals(apiKeyEntity.getApplicationName())) {
      apiKeyBean.updateApplicationName(apiKeyEntity.getUuid(), apiKey.getApplicationName());
    }

    // A successful update returns 200 with no body, whether or not anything changed.
    return Response.ok().build();
  }

  // Deletes a key by uuid after confirming it exists. It returns 404 for an unknown uuid and 204
  // after the bean call.
  @DELETE
  @Path("{apiKeyId}")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(
      operationId = "deleteApiKey",
      tags = {"API keys"},
      summary = "Delete an API key",
      description = "Delete the API key with the provided uuid.",
      responses = {
          @ApiResponse(
              responseCode = "204",
              description = "No Content. Server successfully processed the request but returned "
                  + "no content."
          ),
          @ApiResponse(
              responseCode = "400",
              description = "Bad Request. Something is wrong with the request provided, see response message "
                  + "for details."
          ),
          @ApiResponse(
              responseCode = "401",
              description = "Unauthorized. Authentication is missing or invalid. Check the "
                  + "API key or session credentials."
          ),
          @ApiResponse(
              responseCode = "403",
              description = "Forbidden. You are not allowed to access the resource, or some part of the "
                  + "resource. "
                  + "See the response message for details."
          ),
          @ApiResponse(
              responseCode = "404",
              description = "Resource not found"
          ),
          @ApiResponse(
              responseCode = "500",
              description = "An internal server error occurred. Please check the server logs or contact 2c8 "
                  + "Support if you are using a hosted service."
          )
      }
  )
  public Response deleteApiKey(
      @Parameter(
          description = """
              The UUID of the API key.""",
          example = "c8114124-03ff-476a-a2dd-220431be4097",
          schema = @Schema(
              type = "string",
              format = "uuid"
          )
      ) @PathParam("apiKeyId") final UUID uuid
  ) {
    // The existence check is the only validation, so a key in any status, including REVOKED or
    // EXPIRED, can be deleted.
    final RequestValidation validation = validateApiKeyExist(uuid);

    if (validation.failed()) {
      return validation.response();
    }

    final ApiKeyEntity apiKeyEntity = validation.entity(ApiKeyEntity.class);
    // The uuid passed to the bean comes from the loaded entity, not from the path parameter.
    apiKeyBean.deleteApiKey(apiKeyEntity.getUuid());

    // Answers with 204 and an empty body, matching the documented No Content response.
    return Response.status(Response.Status.NO_CONTENT).build();
  }

  // Looks a key up by the string form of its uuid and returns a failed validation with status 404
  // when none is found. On success the entity travels in the result so later chain steps and
  // callers can read it with entity(ApiKeyEntity.class).
  private RequestValidation validateApiKeyExist(final UUID uuid) {
    // The bean is queried with the string form of the UUID, so the stored uuid must use the same
    // text form for the lookup to match.
    final ApiKeyEntity apiKeyEntity = apiKeyBean.getApiKeyByUuid(uuid.toString());
    if (apiKeyEntity == null) {
      return RequestValidation.failed(
          Response.Status.NOT_FOUND.getStatusCode(),
          "Api Key not found: " + uuid
      );
    }

    // Carrying the entity here lets the update and delete paths avoid a second database lookup.
    return RequestValidation.ok(apiKeyEntity);
  }

  // Rejects a create body that sets any server-assigned field, lacks a required field or expires
  // in the past. It then checks that the application name is unused.
  private RequestValidation validateCreate(final MtbApiKeyDto apiKey) {
    // status, apiKey, uuid and createdAt are set by the server, so any of them being non-null
    // fails with 400 before the other checks run.
    if (apiKey.getStatus() != null
        || apiKey.getApiKey() != null
        || apiKey.getUuid() != null
        || apiKey.getCreatedAt() != null) {
      return RequestValidation.failed(
          Response.Status.BAD_REQUEST.getStatusCode(),
          "Some attributes are not allowed to set"
      );
    } else if (apiKey.getApplicationName() == null || apiKey.getExpiresAt() == null) {
      // Only null counts as missing for applicationName and expiresAt here.
      return RequestValidation.failed(
          Response.Status.BAD_REQUEST.getStatusCode(),
          "Not all mandatory attributes were set"
      );
    } else if (apiKey.getExpiresAt().isBefore(Instant.now())) {
      // Compared with the server clock at validation time. An expiresAt equal to the current
      // instant is not before it and passes.
      return RequestValidation.failed(
          Response.Status.BAD_REQUEST.getStatusCode(),
          "ExpiresAt must not be in the past"
      );
    }

    // Runs last because it needs a database query, which the cheaper field checks before it can
    // avoid.
    return validateApplicationName(apiKey);
  }

  // Checks a PATCH body's shape without the database. It returns 400 when the body sets a field
  // that cannot change, or when neither mutable field is usable.
  private RequestValidation validateUpdate(final MtbApiKeyDto apiKey) {
    // expiresAt can be set on create but not on update, so it joins the server-assigned fields in
    // this rejection.
    if (apiKey.getExpiresAt() != null
        || apiKey.getApiKey() != null
        || apiKey.getUuid() != null
        || apiKey.getCreatedAt() != null) {
      return RequestValidation.failed(
          Response.Status.BAD_REQUEST.getStatusCode(),
          "Some attributes are not allowed to be updated"
      );
    }
    
    // Blank strings count as absent for both fields, matching the later checks in updateApiKey and
    // the two field validators.
    boolean hasValidApplicationName = apiKey.getApplicationName() != null
        && !apiKey.getApplicationName().isBlank();
    boolean hasValidStatus = apiKey.getStatus() != null && !apiKey.getStatus().isBlank();

    // Example: {"applicationName":"  "} has neither a non-blank name nor a status, so it fails
    // here with 400.
    if (!hasValidApplicationName && !hasValidStatus) {
      return RequestValidation.failed(
          Response.Status.BAD_REQUEST.getStatusCode(),
          "Request needs to contain mutable attributes"
      );
    }

    // Carries no entity; the next chain step reads the stored status from the entity found by
    // validateApiKeyExist.
    return RequestValidation.ok();
  }

  // Decides whether the requested status is allowed from the key's current status. On success it
  // returns the parsed enum for updateApiKey's switch.
  private RequestValidation validateApiKeyStatus(final MtbApiKeyDto apiKey,
      final ApiKeyEntity.KeyStatus currentStatus) {
    final String status = apiKey.getStatus();
    // Without a status in the body there is nothing to check, so name-only updates pass through.
    if (status == null || status.isBlank()) {
      return RequestValidation.ok();
    }

    // Keys that are EXPIRED or REVOKED cannot change status, even to the status they already have;
    // the check comes before parsing the requested value.
    if (currentStatus == ApiKeyEntity.KeyStatus.EXPIRED
        || currentStatus == ApiKeyEntity.KeyStatus.REVOKED) {
      return RequestValidation.failed(
          Response.Status.BAD_REQUEST.getStatusCode(),
          "Not allowed to update an expired or revoked api key"
      );
    }
    try {
      // valueOf is case-sensitive, so "active" throws IllegalArgumentException and is answered as
      // an invalid status.
      final ApiKeyEntity.KeyStatus keyStatus = ApiKeyEntity.KeyStatus.valueOf(status);
      // Limits the targets to ACTIVE, SUSPENDED and REVOKED. Any other constant parses but is
      // refused with 400.
      if (keyStatus != ApiKeyEntity.KeyStatus.ACTIVE
          && keyStatus != ApiKeyEntity.KeyStatus.SUSPENDED
          && keyStatus != ApiKeyEntity.KeyStatus.REVOKED) {
        return RequestValidation.failed(
            Response.Status.BAD_REQUEST.getStatusCode(),
            "Cannot update to status: " + keyStatus
        );
      }
      // The parsed enum is stored in the result so updateApiKey does not parse the string again.
      return RequestValidation.ok(keyStatus);
    } catch (IllegalArgumentException e) {
      // The raw request value is logged at WARNING before the 400 is returned.
      logger.log(Level.WARNING, "Invalid status: {0}", status);
      return RequestValidation.failed(
          Response.Status.BAD_REQUEST.getStatusCode(),
          "Invalid status: " + status);
    }
  }

  // Fails with 409 when the bean finds any key whose application name matches the one in the body.
  // How names are compared is left to the bean's query.
  private RequestValidation validateApplicationName(final MtbApiKeyDto apiKey) {
    // Every key the bean returns counts as a conflict, whatever its status.
    final ApiKeyEntity existing = apiKeyBean.getApiKeyByApplicationName(apiKey.getApplicationName());
    if (existing != null) {
      return RequestValidation.failed(
          Response.Status.CONFLICT.getStatusCode(),
          "Api Key with application name already exists: " + apiKey.getApplicationName()
      );
    }
    return RequestValidation.ok();
  }

  // Applies the uniqueness check only when the name is actually changing. Keeping the current name
  // would otherwise find the key itself and fail with 409.
  private RequestValidation validateApplicationNameUpdate(final MtbApiKeyDto apiKey,
      final String currentName) {
    final String applicationName = apiKey.getApplicationName();
    // Example: stored "application - 1" and body "application - 1" gives ok with no query, while
    // body "app-2" goes on to the uniqueness lookup.
    if (applicationName == null || applicationName.isBlank()
        || applicationName.equals(currentName)) {
      return RequestValidation.ok();
    }
    return validateApplicationName(apiKey);
  }

  // Copies the five public fields from the entity into a new DTO and leaves the key field unset;
  // the create endpoint adds the plaintext afterwards.
  private MtbApiKeyDto createApiKey(final ApiKeyEntity apiKeyEntity) {
    final MtbApiKeyDto mtbApiKeyDto = new MtbApiKeyDto();
    mtbApiKeyDto.setUuid(apiKeyEntity.getUuid());
    mtbApiKeyDto.setApplicationName(apiKeyEntity.getApplicationName());
    mtbApiKeyDto.setExpiresAt(apiKeyEntity.getExpiresAt());
    mtbApiKeyDto.setCreatedAt(apiKeyEntity.getCreatedAt());
    // The status is sent as the enum name, the same form validateApiKeyStatus parses with valueOf
    // on update.
    mtbApiKeyDto.setStatus(apiKeyEntity.getStatus().name());

    return mtbApiKeyDto;
  }
}
