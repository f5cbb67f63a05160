/*
 * Exposes the layer types of a repository as a JSON REST resource with five operations: list,
 * single read, create, partial update and delete. The constructor registers with the query
 * framework base class which entity attributes exist, how the localized titles are joined in and
 * reshaped, how the icon value is rewritten on output, what the SIMPLE projection holds, and a
 * sortLanguage query parameter. Both GET methods build a path string from the route and hand it to
 * QueryBean together with the unpacked selection, paging and sorting parameters. Writes are first
 * checked by a local validator and then handed to LayerTypeBean. Create validation demands every
 * core field, while update validation rejects only values that are present and invalid.
 */
package se.pelrabex.mt.backend.web.resources;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.annotation.security.RolesAllowed;
import jakarta.enterprise.inject.spi.CDI;
import jakarta.inject.Inject;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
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

import java.util.UUID;

import se.pelrabex.jpaqueryframework.ejb.AbstractApiResource;
import se.pelrabex.jpaqueryframework.ejb.AttributeFactory;
import se.pelrabex.jpaqueryframework.ejb.AttributeSelectionParameters;
import se.pelrabex.jpaqueryframework.ejb.Projection;
import se.pelrabex.jpaqueryframework.ejb.QueryBean;
import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingularAttribute;
import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;
import se.pelrabex.mt.backend.dto.MtbLayerTypeDto;
import se.pelrabex.mt.backend.ejb.beans.LanguageBean;
import se.pelrabex.mt.backend.ejb.beans.LayerTypeBean;
import se.pelrabex.mt.backend.ejb.beans.RepositoryBean;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity_;
import se.pelrabex.mt.backend.web.db.entities.LanguageLayerEntity_;
import se.pelrabex.mt.backend.web.db.entities.LayerTypeEntity;
import se.pelrabex.mt.backend.web.db.entities.LayerTypeEntity_;
import se.pelrabex.mt.backend.web.utils.IconUrlHelper;
import se.pelrabex.mt.backend.web.utils.Transforms;
import se.pelrabex.web.java.rest.CreatedResponse;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * The class-level RolesAllowed applies to every endpoint here, so a caller needs one of the three
 * roles for any operation. The repositoryId template segment is shared by all methods and reaches
 * them as a path parameter.
 */
@ApiNode("layer-types")
@Path("repositories/{repositoryId}/layer-types")
@RolesAllowed({ "admin", "user", "application" })
public final class LayerTypesResource extends AbstractApiResource<LayerTypeEntity> {

  // Passed to the base constructor as the relation that ties a layer type to its owning
  // repository, matching the repositoryId segment of the resource path.
  private static final SingularAttribute<LayerTypeEntity, ?> parentRelationAttribute = LayerTypeEntity_.repositoryEntity;

  // Built once and passed to the base constructor as the identifying attribute, flagged mandatory.
  // The constructor also registers its own separate uuid attribute with the same settings for the
  // selectable set.
  private static final ResourceSingularAttribute<LayerTypeEntity, String> layerTypeUuidAttribute = AttributeFactory.create(LayerTypeEntity_.uuid)
                                                                                                                   .withMandatory(true)
                                                                                                                   .build();

  // Injected by JAX-RS for the request and passed unchanged to QueryBean by both read methods.
  @Context
  private SecurityContext securityContext;

  // Forwarded to QueryBean together with the security context and the UriInfo.
  @Inject
  private HttpServletRequest httpRequest;

  // Runs the lookups for both GET endpoints; this class only builds the path string and unpacks
  // the query parameters for it.
  @Inject
  private QueryBean queryBean;

  // Receives the validated DTOs for create and update and the id pair for delete; every write in
  // this resource goes through it.
  @Inject
  private LayerTypeBean layerTypeBean;

  @Inject
  private RepositoryBean repositoryBean;

  // Read through languageBean() rather than directly, because the sort callback registered in the
  // constructor can run while this field is still null.
  @Inject
  private LanguageBean languageBean;

  // CDI field injection happens after the constructor returns, so nothing in here may use the
  // injected beans directly. The sortLanguage callback below defers that by calling languageBean()
  // only when it actually runs.
  public LayerTypesResource() {
    // Java requires this call first. It gives the base class the entity type, the uuid identity
    // attribute and the repository parent relation, and the addAttribute calls below then register
    // on that base.
    super(LayerTypeEntity.class, layerTypeUuidAttribute, parentRelationAttribute);

    // Adds uuid to the selectable attributes as mandatory, separately from the identity attribute
    // handed to super.
    addAttribute(AttributeFactory.create(LayerTypeEntity_.uuid)
                                 .withMandatory(true)
                                 .build());
    // Exposes the owning repository relation as an attribute; it is also one of the five
    // attributes in the SIMPLE projection below.
    addAttribute(AttributeFactory.create(LayerTypeEntity_.repositoryEntity)
                                 .build());
    // Joins the layer type's language rows through their layerType back-reference and exposes them
    // under the name titles instead of languages, with Transforms::transformLanguages reshaping
    // the joined rows. Each row carries its title, the translated flag, and the language's uuid
    // and defaultLanguage. The sortLanguage paths below are spelled from these names, so renaming
    // titles, title, language or uuid here also means changing those strings.
    addAttribute(AttributeFactory.create(LayerTypeEntity_.languages,
                                         LanguageLayerEntity_.layerType)
                                 .withResultTransformation(Transforms::transformLanguages)
                                 .withName("titles")
                                 .withAttributes(AttributeFactory.create(LanguageLayerEntity_.title)
                                                                 .build(),
                                                 AttributeFactory.create(LanguageLayerEntity_.translated)
                                                                 .build(),
                                                 AttributeFactory.create(LanguageLayerEntity_.language)
                                                                 .withAttributes(AttributeFactory.create(LanguageEntity_.uuid)
                                                                                                 .build())
                                                                 .withAttributes(AttributeFactory.create(LanguageEntity_.defaultLanguage)
                                                                                                 .build())
                                                                 .build())
                                 .build());
    // Registers the sortLanguage query parameter. Its callback passes the supplied values and the
    // data builder to LocalizedTitleSortSupport, along with the title path titles.title and the
    // language key path titles.language.uuid, both of which follow the titles attribute defined
    // above. The language bean is fetched through languageBean() at call time, because injection
    // has not yet happened when this lambda is created. The list operation's parameter description
    // says the value selects the language used for sortBy=titles.title.
    addCustomQueryParam("sortLanguage",
                        (values, restrictions, dataBuilder) -> LocalizedTitleSortSupport.configure(values,
                                                                                                   dataBuilder,
                                                                                                   languageBean(),
                                                                                                   "titles.title",
                                                                                                   "titles.language.uuid"));
    // zOrder is plain here; create validation requires it, and both validators reject values below
    // zero.
    addAttribute(AttributeFactory.create(LayerTypeEntity_.zOrder)
                                 .build());
    // modelType is exposed as stored; create needs it non-blank, and update rejects a blank value
    // only when one is sent.
    addAttribute(AttributeFactory.create(LayerTypeEntity_.modelType)
                                 .build());
    // objectTypes is a single string rather than a collection. The examples show
    // semicolon-terminated names such as INDIVIDUAL;, but validation only checks for null or
    // blank, not for that format.
    addAttribute(AttributeFactory.create(LayerTypeEntity_.objectTypes)
                                 .build());
    // Rewrites the stored icon value on its way out. A null stays null; anything else is converted
    // with toString and passed to IconUrlHelper.toPublicIconUrl, so clients receive whatever URL
    // form that helper builds.
    addAttribute(AttributeFactory.create(LayerTypeEntity_.ikon)
                                 .withResultTransformation(ikonValue -> ikonValue == null ? null
                                                                                          : IconUrlHelper.toPublicIconUrl(ikonValue.toString()))
                                 .build());

    // The SIMPLE projection lists five attributes: uuid, repository, icon, zOrder and modelType.
    // titles and objectTypes are not among them, so a change to what SIMPLE returns is made here
    // rather than in the attribute registrations.
    addProjection(Projection.SIMPLE,
                  LayerTypeEntity_.uuid,
                  LayerTypeEntity_.repositoryEntity,
                  LayerTypeEntity_.ikon,
                  LayerTypeEntity_.zOrder,
                  LayerTypeEntity_.modelType);

  }

  // Paged list endpoint. The repository id arrives here as a plain String, unlike the UUID-typed
  // ids of the other methods. It is therefore inserted into the query path exactly as the client
  // wrote it, without any UUID parsing or normalization.
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(operationId = "getLayerTypes",
          tags = { "Layer types" },
          summary = "List layer types",
          description = "Retrieve all layer types for a repository",
          parameters = @Parameter(name = "sortLanguage",
                  in = ParameterIn.QUERY,
                  description = "Language UUID used when sortBy=titles.title. Defaults to the repository default language.",
                  schema = @Schema(type = "string",
                          format = "uuid")),
          responses = {
                  @ApiResponse(responseCode = "200",
                          description = "A list of resource objects is returned.",
                          content = @Content(schema = @Schema(ref = "#/components/schemas/LayerTypePage"),
                                  mediaType = MediaType.APPLICATION_JSON,
                                  examples = @ExampleObject("    {\n"
                                          + "        \"startAt\": 0,\n"
                                          + "        \"maxResults\": 10,\n"
                                          + "        \"total\": 12,\n"
                                          + "        \"data\": [\n"
                                          + "            {\n"
                                          + "                \"uuid\": \"f1bee511-f3c9-4949-8538-7869eb284d23\",\n"
                                          + "                \"titles\": {\n"
                                          + "                    \"b030a9f8-a89c-41c4-a972-0da5763c4d95\": {\n"
                                          + "                        \"title\": \"Notes\"\n"
                                          + "                    }\n"
                                          + "                },\n"
                                          + "                \"zOrder\": 0,\n"
                                          + "                \"modelType\": \"REQUIREMENT_MODEL\",\n"
                                          + "                \"objectTypes\": \"POSSIBILITY;NOTE;PROBLEM;RISK;STRENGTH;WEAKNESS;\",\n"
                                          + "                \"ikon\": \"/api/v1/icons/document_notebook.png?size=16\"\n"
                                          + "            },\n"
                                          + "            {\n"
                                          + "                \"uuid\": \"1f0f34f1-1708-40a3-85ab-44252e7d00f6\",\n"
                                          + "                \"titles\": {\n"
                                          + "                    \"b030a9f8-a89c-41c4-a972-0da5763c4d95\": {\n"
                                          + "                        \"title\": \"Responsible\"\n"
                                          + "                    }\n"
                                          + "                },\n"
                                          + "                \"zOrder\": 0,\n"
                                          + "                \"modelType\": \"PROJECT_MODEL\",\n"
                                          + "                \"objectTypes\": \"ROLE;POSITION;INDIVIDUAL;\",\n"
                                          + "                \"ikon\": \"/api/v1/icons/symbol/ROLE?size=16\"\n"
                                          + "            },\n"
                                          + "            {\n"
                                          + "                \"uuid\": \"05ab9507-ffce-421e-9e2f-8c2c5cbbad7a\",\n"
                                          + "                \"titles\": {\n"
                                          + "                    \"b030a9f8-a89c-41c4-a972-0da5763c4d95\": {\n"
                                          + "                        \"title\": \"Notes\"\n"
                                          + "                    }\n"
                                          + "                },\n"
                                          + "                \"zOrder\": 0,\n"
                                          + "                \"modelType\": \"PRODUCT_MODEL\",\n"
                                          + "                \"objectTypes\": \"POSSIBILITY;NOTE;PROBLEM;RISK;STRENGTH;WEAKNESS;\",\n"
                                          + "                \"ikon\": \"/api/v1/icons/document_notebook.png?size=16\"\n"
                                          + "            }\n"
                                          + "        ]\n"
                                          + "    }\n"))),
                  @ApiResponse(responseCode = "400",
                          description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                  @ApiResponse(responseCode = "401",
                          description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                  @ApiResponse(responseCode = "403",
                          description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                  @ApiResponse(responseCode = "500",
                          description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service.") })
  public Response getLayerTypes(
                                @Parameter(description = "The UUID of the repository.",
                                        example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                                        schema = @Schema(type = "string",
                                                format = "uuid")) @PathParam("repositoryId") String repositoryUuid,
                                @BeanParam AttributeSelectionParameters selectionParameters,
                                @BeanParam ResourceListParameters listParameters,
                                @Context UriInfo uriInfo) {
    // Rebuilds the resource path from the repository id and passes it on with the unpacked
    // parameters. An absent projection or fields selection becomes null, and a present projection
    // enum is sent by its constant name; for example, Projection.SIMPLE becomes the string SIMPLE.
    // startAt, maxResults, sortBy, ascending, filter and filterFields go through exactly as the
    // list parameters return them, followed by the three request context objects.
    return queryBean.getResources("repositories/%s/layer-types".formatted(repositoryUuid),
                                  selectionParameters.getProjection()
                                                     .map(Enum::name)
                                                     .orElse(null),
                                  selectionParameters.getFields()
                                                     .orElse(null),
                                  listParameters.getStartAt(),
                                  listParameters.getMaxResults(),
                                  listParameters.getSortBy(),
                                  listParameters.getAscending(),
                                  listParameters.getFilter(),
                                  listParameters.getFilterFields(),
                                  uriInfo,
                                  securityContext,
                                  httpRequest);
  }

  // Reads one layer type. Both ids are typed UUID, so JAX-RS has to convert the path segments
  // through UUID before the method runs, and a segment that cannot be parsed never reaches this
  // code.
  @GET
  @Path("{layerTypeId}")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(operationId = "getLayerType",
          tags = { "Layer types" },
          summary = "Get a layer type",
          description = "Retrieve a specific layer type for a repository",
          responses = {
                  @ApiResponse(responseCode = "200",
                          description = "A resource object is returned.",
                          content = @Content(schema = @Schema(ref = "#/components/schemas/LayerTypeView"),
                                  mediaType = MediaType.APPLICATION_JSON,
                                  examples = @ExampleObject("{\n"
                                          + "         \"uuid\": \"1ddf6c9c-3d6a-4874-a303-84e99a313880\",\n"
                                          + "         \"titles\": {\n"
                                          + "             \"b030a9f8-a89c-41c4-a972-0da5763c4d95\": {\n"
                                          + "                 \"title\": \"Individuals\"\n"
                                          + "             }\n"
                                          + "         },\n"
                                          + "         \"zOrder\": 0,\n"
                                          + "         \"modelType\": \"ORGANISATION_MODEL\",\n"
                                          + "         \"objectTypes\": \"INDIVIDUAL;\",\n"
                                          + "         \"ikon\": \"/api/v1/icons/users.png?size=16\"\n"
                                          + "     }\n"))),
                  @ApiResponse(responseCode = "400",
                          description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                  @ApiResponse(responseCode = "401",
                          description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                  @ApiResponse(responseCode = "403",
                          description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                  @ApiResponse(responseCode = "404",
                          description = "Resource not found"),
                  @ApiResponse(responseCode = "500",
                          description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service.") })
  public Response getLayerType(
                               @Parameter(description = "The UUID of the repository.",
                                       example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                                       schema = @Schema(type = "string",
                                               format = "uuid")) @PathParam("repositoryId") UUID repositoryUuid,
                               @Parameter(description = "The UUID of the layer type.",
                                       example = "01f8569d-7952-48bf-aa29-034ba44dc9a3",
                                       schema = @Schema(type = "string",
                                               format = "uuid")) @PathParam("layerTypeId") UUID layerTypeUuid,
                               @BeanParam AttributeSelectionParameters selectionParameters,
                               @Context UriInfo uriInfo) {
    // UUID.toString always yields the lowercase hyphenated form, so the path handed to QueryBean
    // is normalized. For example, a request for layer type 01F8569D-7952-48BF-AA29-034BA44DC9A3 is
    // queried as repositories/<repo>/layer-types/01f8569d-7952-48bf-aa29-034ba44dc9a3. Projection
    // and fields are unpacked the same way as in the list method.
    return queryBean.getSingleResource("repositories/%s/layer-types/%s".formatted(repositoryUuid, layerTypeUuid),
                                       selectionParameters.getProjection()
                                                          .map(Enum::name)
                                                          .orElse(null),
                                       selectionParameters.getFields()
                                                          .orElse(null),
                                       uriInfo,
                                       securityContext,
                                       httpRequest);
  }

  // Creates a layer type in the repository from a JSON DTO. The body is validated before anything
  // is written, and the DTO returned by LayerTypeBean becomes the response entity.
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(operationId = "CreateLayerType",
          tags = { "Layer types" },
          summary = "Create a layer type",
          description = "Create a specific layer type for a repository",
          requestBody = @RequestBody(description = "The layer type to create",
                  required = true,
                  content = @Content(mediaType = MediaType.APPLICATION_JSON,
                          examples = {
                                  @ExampleObject(name = "Default",
                                          value = "        {\n"
                                                  + "                                     \"titles\": {\n"
                                                  + "                                         \"b030a9f8-a89c-41c4-a972-0da5763c4d95\": {\n"
                                                  + "                                             \"title\": \"Individuals\"\n"
                                                  + "                                         },\n"
                                                  + "                                         \"e72c836f-5658-4c9f-a20a-e97ef0c2ef97\": {\n"
                                                  + "                                             \"title\": \"Group\"\n"
                                                  + "                                         }\n"
                                                  + "                                     },\n"
                                                  + "                                     \"zOrder\": 0,\n"
                                                  + "                                     \"modelType\": \"ORGANISATION_MODEL\",\n"
                                                  + "                                     \"objectTypes\": \"INDIVIDUAL;\",\n"
                                                  + "                                     \"ikon\": \"/api/v1/icons/users.png?size=16\"\n"
                                                  + "                                 }\n") })),
          responses = {
                  @ApiResponse(responseCode = "201",
                          description = "Created. Request has been successfully created",
                          content = @Content(schema = @Schema(implementation = MtbLayerTypeDto.class),
                                  mediaType = MediaType.APPLICATION_JSON,
                                  examples = @ExampleObject("{\n"
                                          + "    \"uuid\": \"4a4f5c01-1efa-42a9-a4fb-559e4eb000f2\",\n"
                                          + "    \"modelType\": \"ORGANISATION_MODEL\",\n"
                                          + "    \"objectTypes\": \"INDIVIDUAL;\",\n"
                                          + "    \"ikon\": \"/api/v1/icons/users.png?size=16\",\n"
                                          + "    \"titles\": {\n"
                                          + "        \"e72c836f-5658-4c9f-a20a-e97ef0c2ef97\": {\n"
                                          + "            \"title\": \"Group\",\n"
                                          + "            \"translated\": true\n"
                                          + "        },\n"
                                          + "        \"b030a9f8-a89c-41c4-a972-0da5763c4d95\": {\n"
                                          + "            \"title\": \"Individuals\",\n"
                                          + "            \"translated\": true\n"
                                          + "        }\n"
                                          + "    },\n"
                                          + "    \"zorder\": 0\n"
                                          + "}\n"))),
                  @ApiResponse(responseCode = "400",
                          description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                  @ApiResponse(responseCode = "401",
                          description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                  @ApiResponse(responseCode = "403",
                          description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                  @ApiResponse(responseCode = "404",
                          description = "Resource not found"),
                  @ApiResponse(responseCode = "500",
                          description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service.") })
  public Response createLayerType(
                                  @Parameter(description = "The UUID of the repository.",
                                          example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                                          schema = @Schema(type = "string",
                                                  format = "uuid")) @PathParam("repositoryId") UUID repositoryUuid,
                                  @RequestBody MtbLayerTypeDto layerTypeDto,
                                  @Context UriInfo uriInfo) {
    // The checks run in a fixed order and stop at the first failure, so the client sees exactly
    // one error message even when several fields are wrong.
    RequestValidation validation = validateCreateLayerTypeRequest(layerTypeDto);
    // On failure the prepared error response is returned as is, and LayerTypeBean is never called,
    // so nothing is written.
    if (validation.failed()) {
      return validation.response();
    }
    // The bean receives the DTO and the repository id and returns a DTO for the new layer type,
    // whose uuid feeds the response id below.
    var createMtbLayerTypeDto = layerTypeBean.createLayerType(layerTypeDto, repositoryUuid);
    // CreatedResponse gets the entity, the request UriInfo and the new id as text. The id is
    // supplied through a lambda, so getUuid is only read when the builder invokes it.
    return CreatedResponse.entity(createMtbLayerTypeDto)
                          .uriInfo(uriInfo)
                          .id(() -> createMtbLayerTypeDto.getUuid()
                                                         .toString())
                          .build();
  }

  // Partial update. Unlike create, it declares no Produces and returns no body, and only the
  // fields that are present are validated.
  @PATCH
  @Path("{layerTypeId}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Operation(operationId = "UpdateLayerType",
          tags = { "Layer types" },
          summary = "Update a layer type",
          description = "Update a specific layer type for a repository",
          requestBody = @RequestBody(description = "The layer type to update.",
                  required = true,
                  content = @Content(mediaType = "application/json",
                          examples = {
                                  @ExampleObject(name = "Default",
                                          value = "        {\n"
                                                  + "                            \"titles\": {\n"
                                                  + "                                \"b030a9f8-a89c-41c4-a972-0da5763c4d95\": {\n"
                                                  + "                                    \"title\": \"New Individuals\"\n"
                                                  + "                                },\n"
                                                  + "                                \"e72c836f-5658-4c9f-a20a-e97ef0c2ef97\": {\n"
                                                  + "                                    \"title\": \"New Group\"\n"
                                                  + "                                }\n"
                                                  + "                            },\n"
                                                  + "                            \"zOrder\": 0,\n"
                                                  + "                            \"modelType\": \"ORGANISATION_MODEL\",\n"
                                                  + "                            \"objectTypes\": \"INDIVIDUAL;\",\n"
                                                  + "                            \"ikon\": \"/api/v1/icons/users.png?size=16\"\n"
                                                  + "                        }\n") })),
          responses = {
                  @ApiResponse(responseCode = "200",
                          description = "A resource object is returned."),
                  @ApiResponse(responseCode = "400",
                          description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                  @ApiResponse(responseCode = "401",
                          description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                  @ApiResponse(responseCode = "403",
                          description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                  @ApiResponse(responseCode = "404",
                          description = "Resource not found"),
                  @ApiResponse(responseCode = "500",
                          description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service.") })
  public Response updateLayerType(
                                  @Parameter(description = "The UUID of the repository.",
                                          example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                                          schema = @Schema(type = "string",
                                                  format = "uuid")) @PathParam("repositoryId") UUID repositoryUuid,
                                  @Parameter(description = "The UUID of the layer type.",
                                          schema = @Schema(type = "string",
                                                  format = "uuid")) @PathParam("layerTypeId") UUID layerTypeUuid,
                                  @RequestBody MtbLayerTypeDto mtbLayerTypeDto) {
    // Uses the looser update rules: a null field passes, and only a present but invalid value
    // fails.
    var validation = validateUpdateLayerTypeRequest(mtbLayerTypeDto);
    if (validation.failed()) {
      return validation.response();
    }
    // The argument order here is DTO, then layer type id, then repository id. Delete passes the
    // two ids in the same relative order.
    layerTypeBean.updateLayerType(mtbLayerTypeDto, layerTypeUuid, repositoryUuid);
    // Answers 200 with an empty body; a client that needs the updated state has to read it back
    // with the single GET.
    return Response.ok()
                   .build();
  }

  // Deletes by id pair and takes no body. The Java parameters list layerTypeId before
  // repositoryId, but JAX-RS binds them by PathParam name, so that order does not affect routing.
  @DELETE
  @Path("{layerTypeId}")
  @Operation(operationId = "deleteLayerType",
          tags = { "Layer types" },
          summary = "Delete a layer type",
          description = "Remove a layer type",
          responses = {
                  @ApiResponse(responseCode = "400",
                          description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                  @ApiResponse(responseCode = "401",
                          description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                  @ApiResponse(responseCode = "403",
                          description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                  @ApiResponse(responseCode = "404",
                          description = "Resource not found"),
                  @ApiResponse(responseCode = "500",
                          description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service."),
                  @ApiResponse(responseCode = "204") })
  public Response deleteLayerType(
                                  @Parameter(description = "The UUID of the layer type.",
                                          example = "3157fa0e-ee9f-4050-8e1c-813b82cf68f3",
                                          schema = @Schema(type = "string",
                                                  format = "uuid")) @PathParam("layerTypeId") UUID layerTypeUuid,
                                  @Parameter(description = "The UUID of the repository.",
                                          schema = @Schema(type = "string",
                                                  format = "uuid")) @PathParam("repositoryId") UUID repositoryUuid) {
    // Both ids go to the bean as layer type first, then repository. What happens for an unknown id
    // is decided inside LayerTypeBean, not here.
    layerTypeBean.deleteLayerType(layerTypeUuid, repositoryUuid);
    // Answers 204 No Content once the bean call returns without throwing.
    return Response.noContent()
                   .build();
  }

  // Create rules: a body is present; at least one title is given; zOrder is present and not
  // negative; modelType and objectTypes are both present and non-blank. The icon is not checked at
  // all. Each failure yields a 400 with its own message, and the first rule broken decides which
  // one.
  private RequestValidation validateCreateLayerTypeRequest(MtbLayerTypeDto mtbLayerTypeDto) {
    // A null DTO is rejected before any getter is called on it.
    if (mtbLayerTypeDto == null) {
      return RequestValidation.failed(Response.Status.BAD_REQUEST, "No data provided.");
    }
    // Null titles and empty titles both fail; the entries inside are not inspected.
    if (mtbLayerTypeDto.getTitles() == null || mtbLayerTypeDto.getTitles()
                                                              .isEmpty()) {
      return RequestValidation.failed(Response.Status.BAD_REQUEST, "At least one title must be provided.");
    }
    // Kept apart from the sign check so that a missing value gets its own message.
    if (mtbLayerTypeDto.getZOrder() == null) {
      return RequestValidation.failed(Response.Status.BAD_REQUEST, "Z-order cannot be empty.");
    }
    // Only reached with a non-null value. For example, zOrder -1 fails here, while 0 passes
    // because zero is allowed.
    if (mtbLayerTypeDto.getZOrder() != null && mtbLayerTypeDto.getZOrder() < 0) {
      return RequestValidation.failed(Response.Status.BAD_REQUEST, "Z-order cannot be negative.");
    }
    // A null and a blank modelType produce the same message in two steps. The null check has to
    // come first, because isBlank cannot be called on null.
    if (mtbLayerTypeDto.getModelType() == null) {
      return RequestValidation.failed(Response.Status.BAD_REQUEST, "Model type cannot be empty.");
    }
    // isBlank treats whitespace-only text as blank, so a modelType of three spaces fails here just
    // like an empty string.
    if (mtbLayerTypeDto.getModelType()
                       .isBlank()) {
      return RequestValidation.failed(Response.Status.BAD_REQUEST, "Model type cannot be empty.");
    }
    // A null objectTypes gets a message different from the blank case below.
    if (mtbLayerTypeDto.getObjectTypes() == null) {
      return RequestValidation.failed(Response.Status.BAD_REQUEST, "Object types cannot be empty.");
    }
    // A blank string is rejected with the empty-list message. A non-blank string passes with no
    // parsing of its entries, so INDIVIDUAL; and a lone x both pass.
    if (mtbLayerTypeDto.getObjectTypes()
                       .isBlank()) {
      return RequestValidation.failed(Response.Status.BAD_REQUEST, "Object types cannot be an empty list.");
    }
    // Every create check has passed; the caller then goes on to LayerTypeBean.
    return RequestValidation.ok();
  }

  // Update rules apply only to values the client sent: zOrder must not be negative, and modelType,
  // objectTypes and the icon must not be blank. Titles are not checked, so an update may omit them
  // or send them empty. As in create, the first failing check decides the message.
  private RequestValidation validateUpdateLayerTypeRequest(MtbLayerTypeDto mtbLayerTypeDto) {
    // A null body still fails, even though every single field is optional.
    if (mtbLayerTypeDto == null) {
      return RequestValidation.failed(Response.Status.BAD_REQUEST, "No data provided.");
    }
    // A null zOrder passes here; for example, -3 fails while 0 passes.
    if (mtbLayerTypeDto.getZOrder() != null && mtbLayerTypeDto.getZOrder() < 0) {
      return RequestValidation.failed(Response.Status.BAD_REQUEST, "Z-order cannot be negative.");
    }
    // The short-circuit on null keeps isBlank from being called on a modelType that was not sent.
    if (mtbLayerTypeDto.getModelType() != null && mtbLayerTypeDto.getModelType()
                                                                 .isBlank()) {
      return RequestValidation.failed(Response.Status.BAD_REQUEST, "Model type cannot be an empty string.");
    }
    // Same pattern as modelType: an absent value passes, while a present but blank value fails.
    if (mtbLayerTypeDto.getObjectTypes() != null && mtbLayerTypeDto.getObjectTypes()
                                                                   .isBlank()) {
      return RequestValidation.failed(Response.Status.BAD_REQUEST, "Object types cannot be an empty list.");
    }
    // getIkon returns a wrapper rather than a plain string. The blank check runs only when
    // isValueProvided reports true, and whitespace-only text fails just like an empty string.
    if (mtbLayerTypeDto.getIkon()
                       .isValueProvided()
        && mtbLayerTypeDto.getIkon()
                          .getValue()
                          .isBlank()) {
      return RequestValidation.failed(Response.Status.BAD_REQUEST, "Ikon cannot be an empty string.");
    }
    // Passing means only that the values present are well formed; whether the layer type exists in
    // the repository is left to LayerTypeBean.
    return RequestValidation.ok();
  }

  // Looks the bean up through CDI when it has not been injected.
  private LanguageBean languageBean() {
    // After the first lookup the result is stored in the field, so later calls skip CDI.current()
    // and reuse the same instance.
    if (languageBean == null) {
      // CDI.current() reaches the container of the running application, and select(...).get()
      // obtains a LanguageBean from it. This is the path the sortLanguage callback takes when it
      // runs before injection has happened.
      languageBean = CDI.current()
                        .select(LanguageBean.class)
                        .get();
    }
    // Returns the injected bean when injection has run, or otherwise the instance looked up above.
    return languageBean;
  }

}
