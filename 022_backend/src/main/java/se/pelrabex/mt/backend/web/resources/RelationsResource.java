/*
 * Serves REST endpoints for the custom relations of one repository, which are stored as ListEntity
 * rows. The two reads build a resource path from the ids and pass it to queryBean, together with
 * the caller's field selection, paging, sorting and filter options. The field names that queryBean
 * works with are the attributes the constructor registers. Every other endpoint asks accessBean
 * whether the caller may use the repository and answers 403 when it may not, then hands the work
 * to crBean. Create and update first run a private validator, and the first rule that fails
 * becomes a 400. The check and execute endpoints return a dto with compilable, resultType and,
 * when run, the result.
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
import se.pelrabex.mt.backend.dto.MtbTitleDto;
import se.pelrabex.mt.backend.dto.relations.MtbCustomRelationDto;
import se.pelrabex.mt.backend.ejb.beans.AccessBean;
import se.pelrabex.mt.backend.ejb.beans.LanguageBean;
import se.pelrabex.mt.backend.ejb.beans.RepositoryBean;
import se.pelrabex.mt.backend.ejb.beans.SearchSpace;
import se.pelrabex.mt.backend.ejb.beans.relations.RelationBean;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity_;
import se.pelrabex.mt.backend.web.db.entities.ListEntity;
import se.pelrabex.mt.backend.web.db.entities.ListEntity_;
import se.pelrabex.mt.backend.web.db.entities.ListLanguageEntity_;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.utils.Transforms;
import se.pelrabex.web.java.rest.ApiErrorResponse;
import se.pelrabex.web.java.rest.CreatedResponse;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * The class is registered as API node "relations" and mounted below one repository's path, so
 * every endpoint receives the repository UUID as its first path parameter. Only callers holding
 * one of the three listed roles reach any method here. The per-repository check through accessBean
 * in the write and script endpoints comes on top of this role check.
 */
@ApiNode("relations")
@Path("repositories/{repositoryId}/relations")
@RolesAllowed({
               "admin", "user", "application"})
public class RelationsResource extends AbstractApiResource<ListEntity> {

   // This is the ListEntity attribute that points at the owning repository. It goes to the base
   // class constructor as the parent relation, so it is static and can be used before the instance
   // exists.
   private static final SingularAttribute<ListEntity, ?> parentRelationAttribute = ListEntity_.repositoryEntity;
   // This is the identifying attribute passed to the base class. Arguments to super() cannot refer
   // to instance fields, so it has to be a static value that already exists when the constructor
   // starts.
   private static final ResourceSingularAttribute<ListEntity, String> UuidAttribute;

   static {
      // Builds the identifying uuid attribute once at class load. It is marked mandatory, and that
      // flag is handed to the base class through the constructor's super call.
      UuidAttribute = AttributeFactory.create(ListEntity_.uuid)
            .withMandatory(true)
            .build();
   }

   // JAX-RS injects this per request. It is only forwarded to queryBean by the two read endpoints;
   // the other endpoints do their authorisation through accessBean.
   @Context
   private SecurityContext securityContext;

   // The raw servlet request is forwarded unchanged to queryBean by getRelations and getRelation
   // and is not used anywhere else here.
   @Inject
   private HttpServletRequest httpRequest;

   // Runs the generic list and single-resource queries. It receives the resource path built from
   // the ids as a formatted string.
   @Inject
   private QueryBean queryBean;

   // Used to load and validate the repository before a script is fetched or executed. In
   // executeRelation the returned entity also supplies the language and the search space.
   @Inject
   private RepositoryBean repositoryBean;

   // Holds every relation-specific operation called here: create, update, delete, lookup, compile
   // check, result type and execution.
   @Inject
   private RelationBean crBean;

   // Decides per repository UUID whether the caller may proceed. A false answer makes an endpoint
   // return 403 before it does any relation work.
   @Inject
   private AccessBean accessBean;

   // May stay null on an instance that was not injected. The sortLanguage handler therefore reads
   // it only through languageBean(), never directly.
   @Inject
   private LanguageBean languageBean;

   // The getScript and checkExistingRelation endpoints read this field when they build a 404
   // response, instead of taking UriInfo as a method parameter.
   @Context
   private UriInfo uriInfo;

   // Sets up the attribute catalogue that the generic query machinery uses to select, transform,
   // sort and filter fields. A field name that clients send in fields or sortBy has to match a
   // name registered here; titles is the only renamed attribute, the others presumably keep their
   // entity attribute names. The super call must come first, so the parent and identity attributes
   // are fixed before any addAttribute call.
   public RelationsResource() {
      super(ListEntity.class, UuidAttribute, parentRelationAttribute);

      // Registers uuid as a selectable field, apart from its role as the identity attribute passed
      // to super. It is marked mandatory like the identity attribute.
      addAttribute(AttributeFactory.create(ListEntity_.uuid)
            .withMandatory(true)
            .build());
      // Exposes the per-language titles as "titles" through the langs collection, joined back to
      // the relation through ListLanguageEntity.listEntity. Each entry carries its own uuid, its
      // title text and the uuid of its language, kept nested because flattening is turned off.
      // Transforms.transformLanguages reshapes the joined rows. The response examples show the
      // result as an object keyed by a UUID whose values hold a title, and as {} when a relation
      // has no titles.
      addAttribute(AttributeFactory.create(ListEntity_.langs, ListLanguageEntity_.listEntity)
            .withResultTransformation(Transforms::transformLanguages)
            .withName("titles")
            .withAttributes(AttributeFactory.create(ListLanguageEntity_.uuid)
                  .build(),
                  AttributeFactory.create(ListLanguageEntity_.title)
                        .build(),
                  AttributeFactory.create(ListLanguageEntity_.languageEntity)
                        .withFlatten(false)
                        .withAttributes(AttributeFactory.create(LanguageEntity_.uuid)
                              .build())
                        .build())
            .build());
      // Included so that list and single reads can be tied to the repository in the path. It is
      // also part of the SIMPLE projection.
      addAttribute(AttributeFactory.create(ListEntity_.repositoryEntity)
            .build());
      addAttribute(AttributeFactory.create(ListEntity_.actionObject)
            .build());
      addAttribute(AttributeFactory.create(ListEntity_.uiGenerated)
            .build());
      // Columns are stored as one string, and transformSeparatedString is given ":" as the
      // separator. A stored value "col1:col2" is passed in with ":", and the response examples
      // show columns as a JSON array such as ["col1"]. A column name containing ":" could
      // therefore not survive storage and reading back as a single entry.
      addAttribute(AttributeFactory.create(ListEntity_.columns)
            .withResultTransformation(columns -> Transforms.transformSeparatedString(columns, ":"))
            .build());
      addAttribute(AttributeFactory.create(ListEntity_.lastModified)
            .build());
      addAttribute(AttributeFactory.create(ListEntity_.historyEdited)
            .build());
      // historyPath is read with the same ":" separator as columns. The response examples show it
      // as null when nothing is stored.
      addAttribute(AttributeFactory.create(ListEntity_.historyPath)
            .withResultTransformation(historyPath -> Transforms.transformSeparatedString(historyPath, ":"))
            .build());
      addAttribute(AttributeFactory.create(ListEntity_.script)
            .build());
      // The SIMPLE projection lists every registered attribute except titles. Requesting it skips
      // the join through langs; a client that needs titles must use another projection or name the
      // field explicitly.
      addProjection(Projection.SIMPLE, ListEntity_.uuid, ListEntity_.repositoryEntity,
            ListEntity_.actionObject, ListEntity_.uiGenerated, ListEntity_.columns,
            ListEntity_.lastModified, ListEntity_.historyEdited, ListEntity_.historyPath,
            ListEntity_.script);

      // Adds the sortLanguage query parameter to list reads. The lambda ignores the restrictions
      // argument and passes the raw values and the data builder to
      // LocalizedTitleSortSupport.configure along with a LanguageBean. The bean is fetched through
      // languageBean() because the handler is stored at construction time and may run on an
      // instance whose field was never injected.
      addCustomQueryParam("sortLanguage",
            (values, restrictions, dataBuilder) -> LocalizedTitleSortSupport.configure(values,
                  dataBuilder, languageBean()));
   }

   // Lists the repository's relations. The repository id arrives as a plain String rather than a
   // UUID, so the runtime does no UUID conversion; the text is placed into the resource path as it
   // was received. Paging, sorting, filtering and field selection are passed one by one from the
   // two bean parameter groups to queryBean.getResources. No accessBean check is made here, so any
   // scoping and authorisation of the list is left to queryBean and the injected security context.
   @Operation(operationId = "getRelations", tags = { "Relations" }, summary = "List custom relations", description = "Retrieve all custom relations for a repository", parameters = @Parameter(name = "sortLanguage", in = ParameterIn.QUERY, description = "Language UUID used when sortBy=titles.title. Defaults to the repository default language.", schema = @Schema(type = "string", format = "uuid")), responses = {
      @ApiResponse(responseCode = "200", description = "A list of resource objects is returned.", content = @Content(schema = @Schema(ref = "#/components/schemas/CustomRelationPage"), mediaType = MediaType.APPLICATION_JSON, examples = @ExampleObject(value = """
                  {
                      "startAt": 0,
                      "maxResults": 10,
                      "total": 2,
                      "data": [
                          {
                              "uuid": "9f924603-856e-49fc-a26e-8aaf024e6b7d",
                              "titles": {},
                              "actionObject": "model",
                              "uiGenerated": false,
                              "columns": [
                                  "col1"
                              ],
                              "lastModified": "2026-02-11T07:45:21Z",
                              "historyEdited": false,
                              "historyPath": null,
                              "script": "script_01.txt"
                          },
                          {
                              "uuid": "03f80a5a-0844-4311-81c8-ca6d51c45445",
                              "titles": {
                                  "1d95f20b-5ad4-434a-a218-0e93faf7969a": {
                                      "title": "Title 1"
                                  }
                              },
                              "actionObject": "model",
                              "uiGenerated": false,
                              "columns": [
                                  "col1"
                              ],
                              "lastModified": "2026-02-23T01:53:54Z",
                              "historyEdited": true,
                              "historyPath": null,
                              "script": "script_01.txt"
                          }
                      ]
                  }
              """))), @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."), @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."), @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."), @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact ExampleCo Support if you are using a hosted service.") })
   @GET
   @Produces(MediaType.APPLICATION_JSON)
   public Response getRelations(
         @Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) @PathParam("repositoryId") String repositoryUuid,
         @BeanParam AttributeSelectionParameters selectionParameters,
         @BeanParam ResourceListParameters listParameters, @Context UriInfo uriInfo)
   {
      // The path is "repositories/<id>/relations" with the caller's id text inserted. A projection
      // that is present is passed as its enum name, such as "SIMPLE"; an absent projection or
      // field list is passed as null.
      return queryBean.getResources("repositories/%s/relations".formatted(repositoryUuid),
            selectionParameters.getProjection().map(Projection::name).orElse(null),
            selectionParameters.getFields().orElse(null), listParameters.getStartAt(),
            listParameters.getMaxResults(), listParameters.getSortBy(), listParameters.getAscending(),
            listParameters.getFilter(), listParameters.getFilterFields(), uriInfo, securityContext,
            httpRequest);
   }

   // Reads one relation by its id inside a repository. Both ids are UUID parameters, so a
   // malformed id is rejected by the runtime before this method runs. The lookup goes through the
   // same query path as the list endpoint, and no accessBean check is made here.
   @Operation(operationId = "getRelation", tags = { "Relations" }, summary = "Get a custom relation", description = "Retrieve a specific custom relation for a repository", responses = {
      @ApiResponse(responseCode = "200", description = "A resource object is returned.", content = @Content(schema = @Schema(ref = "#/components/schemas/CustomRelationView"), mediaType = MediaType.APPLICATION_JSON, examples = @ExampleObject(value = """
                  {
                      "uuid": "03f80a5a-0844-4311-81c8-ca6d51c45445",
                      "titles": {
                          "1d95f20b-5ad4-434a-a218-0e93faf7969a": {
                              "title": "Title 1"
                          }
                      },
                      "actionObject": "model",
                      "uiGenerated": false,
                      "columns": [
                          "col1"
                      ],
                      "lastModified": "2026-02-23T01:53:54Z",
                      "historyEdited": true,
                      "historyPath": null,
                      "script": "script_01.txt"
                  }
              """))), @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."), @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."), @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."), @ApiResponse(responseCode = "404", description = "Resource not found"), @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact ExampleCo Support if you are using a hosted service.") })
   @GET
   @Path("{relationId}")
   @Produces(MediaType.APPLICATION_JSON)
   public Response getRelation(
         @Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) @PathParam("repositoryId") UUID repositoryUuid,
         @Parameter(description = "The UUID of the custom relation.", example = "c4d0162c-836f-4fb2-a80c-330f167118ee", schema = @Schema(type = "string", format = "uuid")) @PathParam("relationId") UUID relationUuid,
         @BeanParam AttributeSelectionParameters selectionParameters, @Context UriInfo uriInfo)
   {
      // The path "repositories/<repo>/relations/<relation>" is built from the UUIDs' string forms.
      // Selection parameters are unwrapped the same way as in getRelations, but no paging or
      // sorting applies to a single resource.
      return queryBean.getSingleResource(
            "repositories/%s/relations/%s".formatted(repositoryUuid, relationUuid),
            selectionParameters.getProjection().map(Projection::name).orElse(null),
            selectionParameters.getFields().orElse(null), uriInfo, securityContext, httpRequest);
   }

   // Creates a relation from the JSON body. The access check runs before validation, so a caller
   // without access gets 403 whatever the body holds. Validation runs before anything is written,
   // so a rejected request leaves no partial relation behind. Success answers 201 with the dto
   // returned by crBean, not the request body.
   @Operation(operationId = "createRelation", tags = {
                                                      "Relations"
                                                }, summary = "Create a new custom relation", description = "Create a new custom relation", responses = {
                                                                                                                                                     @ApiResponse(responseCode = "201", description = "Created. Request has been successfully created", content = @Content(schema = @Schema(implementation = MtbCustomRelationDto.class), mediaType = MediaType.APPLICATION_JSON, examples = @ExampleObject(name = "Default", value = """
                        {
                            "uuid": "03f80a5a-0844-4311-81c8-ca6d51c45445",
                            "titles": {
                                "b030a9f8-a89c-41c4-a972-0da5763c4d95": {
                                    "title": "Title 1"
                                }
                            },
                            "actionObject": "model",
                            "uiGenerated": false,
                            "script": "script_01.txt",
                            "compilable": false,
                            "approvedVersions": false,
                            "columns": [
                                "col1"
                            ]
                        }
                    """))), @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."), @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."), @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."), @ApiResponse(responseCode = "404", description = "Resource not found"), @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact ExampleCo Support if you are using a hosted service.") })
   @POST
   @Consumes(MediaType.APPLICATION_JSON)
   @Produces(MediaType.APPLICATION_JSON)
   public Response createRelation(
         @Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) @PathParam("repositoryId") UUID repositoryUuid,
         MtbCustomRelationDto mtbCustomRelationDto, @Context UriInfo uriInfo)
   {
      // A false answer from accessBean ends the request here with 403, before the body is
      // inspected.
      if (!accessBean.isAllowedAccessTo(repositoryUuid))
      {
         return ApiErrorResponse.forbidden();
      }

      // Returns the first rule that fails, such as a missing title, a blank column or a blank
      // script, as a ready-made 400 response.
      RequestValidation requestValidation = validateCreateRelationRequest(mtbCustomRelationDto);
      if (requestValidation.failed())
      {
         return requestValidation.response();
      }

      // The relation is created from the validated request dto. The returned dto is what the
      // client receives, including its uuid.
      MtbCustomRelationDto createdRelationDto = crBean.createRelation(repositoryUuid,
            mtbCustomRelationDto);

      // The id supplier reads the uuid from the created dto, not from the request. CreatedResponse
      // combines it with uriInfo, presumably to form the new relation's location.
      return CreatedResponse.entity(createdRelationDto)
            .uriInfo(uriInfo)
            .id(() -> createdRelationDto.getUuid()
                  .toString())
            .build();
   }

   // Applies a partial update. Fields left out of the body stay as they are; only the fields
   // present are validated and passed on. The order is access check, then validation, then the
   // write. Success answers 200 with an empty body, so a client needing the updated state must
   // read it again through getRelation.
   @Operation(operationId = "updateRelation", tags = {
                                                      "Relations"
                                                }, summary = "Update an existing custom relation", description = "Update an existing custom relation", requestBody = @RequestBody(description = "Fields to be updated.", content = @Content(mediaType = MediaType.APPLICATION_JSON, examples = {
                                                            @ExampleObject(name = "Update titles", value = """
                                                                  {
                                                                       "titles": {
                                                                           "b030a9f8-a89c-41c4-a972-0da5763c4d95": {
                                                                               "title": "New title 1",
                                                                               "translated": true
                                                                           }
                                                                       }
                                                                   }
                                                                   """),
                                                            @ExampleObject(name = "Update action object", value = """
                                                                  {
                                                                      "actionObject": "model"
                                                                  }
                                                              """),
                                                            @ExampleObject(name = "Update ui generated", value = """
                                                                  {
                                                                      "uiGenerated": false
                                                                  }
                                                              """),
                                                            @ExampleObject(name = "Update columns", value = """
                                                                  {
                                                                      "columns": [
                                                                                            "column1", "column2"
                                                                                        ]
                                                                  }
                                                                  """),
                                                            @ExampleObject(name = "Update script", value = """
                                                                  {
                                                                      "script": "new_script_01.txt"
                                                                  }
                                                                  """) })), responses = {
                                                                                         @ApiResponse(responseCode = "200", description = "A resource object is returned."),
                                                                                         @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                                                                                         @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                                                                                         @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                                                                                         @ApiResponse(responseCode = "404", description = "Resource not found"),
                                                                                         @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact ExampleCo Support if you are using a hosted service.") })
   @PATCH
   @Path("{relationId}")
   @Consumes(MediaType.APPLICATION_JSON)
   public Response updateRelation(
         @Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) @PathParam("repositoryId") UUID repositoryUuid,
         @Parameter(description = "The UUID of the custom relation.", schema = @Schema(type = "string", format = "uuid")) @PathParam("relationId") UUID relationUuid,
         MtbCustomRelationDto mtbCustomRelationDto)
   {
      // Same gate as in create: a caller without access to the repository gets 403 before the body
      // is looked at.
      if (!accessBean.isAllowedAccessTo(repositoryUuid))
      {
         return ApiErrorResponse.forbidden();
      }

      // This validator accepts a body that sets any single field, but it rejects an update that
      // carries no field at all.
      RequestValidation requestValidation = validateUpdateRelationRequest(mtbCustomRelationDto);
      if (requestValidation.failed())
      {
         return requestValidation.response();
      }

      // Neither the result of this call nor whether the relation exists is checked here, so a
      // missing relation is not turned into a 404 by this method.
      crBean.updateCustomRelation(repositoryUuid, relationUuid, mtbCustomRelationDto);

      // The body is deliberately empty: the response carries no entity, only the 200 status.
      return Response.ok()
            .build();
   }

   // Deletes a relation after the repository access check. It answers 204 with no body once crBean
   // returns; this method itself does not check whether the relation exists.
   @Operation(operationId = "deleteRelation", tags = {
                                                      "Relations"
                                                }, summary = "Delete an existing custom relation", description = "Delete an existing custom relation", responses = {
                                                                                                                                                                  @ApiResponse(responseCode = "204", description = "No Content. Server successfully processed the request but returned no content."),
                                                                                                                                                                  @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                                                                                                                                                                  @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                                                                                                                                                                  @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                                                                                                                                                                  @ApiResponse(responseCode = "404", description = "Resource not found"),
                                                                                                                                                                  @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact ExampleCo Support if you are using a hosted service.") })
   @DELETE
   @Path("{relationId}")
   public Response deleteRelation(
         @Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) @PathParam("repositoryId") UUID repositoryUuid,
         @Parameter(description = "The UUID of the custom relation.", schema = @Schema(type = "string", format = "uuid")) @PathParam("relationId") UUID relationUuid)
   {
      if (!accessBean.isAllowedAccessTo(repositoryUuid))
      {
         return ApiErrorResponse.forbidden();
      }

      // Deletion is scoped by both ids, so the same relation id under another repository is not
      // matched by this call.
      crBean.deleteCustomRelation(repositoryUuid, relationUuid);

      // 204 is used because there is no content to return after deletion.
      return Response.status(Response.Status.NO_CONTENT)
            .build();
   }

   // Returns the relation's stored script as plain text. The repository is validated through
   // repositoryBean first, then access is checked, then the relation is looked up within that
   // repository.
   @Operation(operationId = "getScript", tags = {
                                                 "Relations"
                                           }, summary = "Get custom relation script", description = "Get custom relation script", responses = {
                                                                                                                                               @ApiResponse(responseCode = "200", description = "A resource object is returned.", content = @Content(mediaType = MediaType.TEXT_PLAIN, schema = @Schema(type = "string"))),
                                                                                                                                               @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                                                                                                                                               @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                                                                                                                                               @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                                                                                                                                               @ApiResponse(responseCode = "404", description = "Resource not found"),
                                                                                                                                               @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact ExampleCo Support if you are using a hosted service.") })
   @Path("{relationId}/script")
   @GET
   @Produces(MediaType.TEXT_PLAIN)
   public Response getScript(
         @Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) @PathParam("repositoryId") UUID repositoryUuid,
         @Parameter(description = "The UUID of the custom relation.", example = "7038693d-c8b1-4f3a-8ee3-7bbe13af41a4", schema = @Schema(type = "string", format = "uuid")) @PathParam("relationId") UUID relationUuid)
   {
      repositoryBean.validateAndGetRepository(repositoryUuid);

      if (!this.accessBean.isAllowedAccessTo(repositoryUuid))
      {
         return ApiErrorResponse.forbidden();
      }

      // Returns null when no relation with this id exists in the repository, and that case becomes
      // the 404 below.
      ListEntity relation = crBean.findRelation(repositoryUuid, relationUuid);

      if (relation == null)
      {
         // The 404 message carries the full request URI, taken from the injected uriInfo field.
         return ApiErrorResponse.notFound(this.uriInfo.getRequestUri()
               .toString());
      }

      // The script value is sent as the text body. The repository's other data is not needed for
      // this response.
      return Response.ok(relation.getScript())
            .build();
   }

   // Compile-checks a script sent in the body, without an existing relation. A missing script is
   // rejected with 400 before the access check, so that error can reach a caller who has no access
   // to the repository. The response is a new dto built from the request, with compilable and
   // resultType filled in.
   @Operation(operationId = "checkRelation", tags = {
                                                     "Relations"
                                               }, summary = "Check custom relation script", description = "Check custom relation script", responses = {
                                                                                                                                                     @ApiResponse(responseCode = "200", description = "A resource object is returned.", content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = MtbCustomRelationDto.class))),
                                                                                                                                                     @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                                                                                                                                                     @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                                                                                                                                                     @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                                                                                                                                                     @ApiResponse(responseCode = "404", description = "Resource not found"),
                                                                                                                                                     @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact ExampleCo Support if you are using a hosted service.") })
   @Path("check")
   @POST
   @Consumes(MediaType.APPLICATION_JSON)
   @Produces(MediaType.APPLICATION_JSON)
   public Response checkRelation(
         @Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) @PathParam("repositoryId") UUID repositoryUuid,
         MtbCustomRelationDto dto)
   {
      // Only null is rejected here; a blank script continues and is passed to the compiler checks
      // below.
      if (dto.getScript() == null)
      {
         return ApiErrorResponse.badRequest("No script provided.");
      }

      if (!this.accessBean.isAllowedAccessTo(repositoryUuid))
      {
         return ApiErrorResponse.forbidden();
      }

      // Builds the response dto from the request dto and then adds the computed fields to it, so
      // the request object is not written to.
      MtbCustomRelationDto cr = new MtbCustomRelationDto(dto);
      cr.setCompilable(crBean.isCompilable(dto.getScript()));
      // The script is given to crBean a second time, here to learn its result type. The type's
      // name() string is stored, so the JSON carries a text value.
      cr.setResultType(crBean.getResultType(dto.getScript())
            .name());

      return Response.ok(cr)
            .build();
   }

   // Compiles and, when it compiles, runs a script from the body against a source object. The
   // repository is loaded first because its language and search space are needed. A script that
   // does not compile still gets 200, with compilable false and no result set.
   @Operation(operationId = "executeRelation", tags = {
                                                       "Relations"
                                               }, summary = "Execute custom relation script", description = "Execute custom relation script", responses = {
                                                                                                                                                            @ApiResponse(responseCode = "200", description = "A resource object is returned.", content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = MtbCustomRelationDto.class))),
                                                                                                                                                            @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                                                                                                                                                            @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                                                                                                                                                            @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                                                                                                                                                            @ApiResponse(responseCode = "404", description = "Resource not found"),
                                                                                                                                                            @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact ExampleCo Support if you are using a hosted service.") })
   @Path("execute")
   @POST
   @Consumes(MediaType.APPLICATION_JSON)
   @Produces(MediaType.APPLICATION_JSON)
   public Response executeRelation(
         @Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) @PathParam("repositoryId") UUID repositoryUuid,
         MtbCustomRelationDto dto)
   {
      // Both the source object and the script are required; the 400 names both fields whichever
      // one is missing.
      if ((dto.getSourceObject() == null) || (dto.getScript() == null))
      {
         return ApiErrorResponse.badRequest("Missing sourceObject or script.");
      }

      // The loaded repository entity is kept and used both to pick the language and to build the
      // search space.
      RepositoryEntity repository = repositoryBean.validateAndGetRepository(repositoryUuid);

      if (!this.accessBean.isAllowedAccessTo(repositoryUuid))
      {
         return ApiErrorResponse.forbidden();
      }

      // The language comes from the dto when getLanguageOrDefault finds one, otherwise from the
      // repository default, so a request without a language still has one to run in.
      LanguageEntity language = repository.getLanguageOrDefault(dto.getLanguage());

      MtbCustomRelationDto cr = new MtbCustomRelationDto(dto);
      cr.setCompilable(crBean.isCompilable(dto.getScript()));
      cr.setResultType(crBean.getResultType(dto.getScript())
            .name());

      // Running a script that failed to compile is skipped, so result is only set when the compile
      // check passed.
      if (cr.isCompilable())
      {
         // The search space covers this repository and is narrowed by the model context and
         // approved-versions flag taken from the request.
         SearchSpace searchSpace = SearchSpace.create(repository, dto.getModelContext(),
               dto.isApprovedVersions(), false);
         // The script is executed with the source object and the chosen language, and its output
         // is stored as the dto's result.
         cr.setResult(crBean.execute(searchSpace, dto.getScript(), dto.getSourceObject(),
               language));
      }

      return Response.ok(cr)
            .build();
   }

   // Compile-checks the script already stored on a relation, found by its id inside the
   // repository. There is no request body; the stored relation is turned into the response dto by
   // crBean.
   @Operation(operationId = "checkExistingRelation", tags = {
                                                             "Relations"
                                                       }, summary = "Check existing custom relation script", description = "Check existing custom relation script", responses = {
                                                                                                                                                                                  @ApiResponse(responseCode = "200", description = "A resource object is returned.", content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = MtbCustomRelationDto.class))),
                                                                                                                                                                                  @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                                                                                                                                                                                  @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                                                                                                                                                                                  @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                                                                                                                                                                                  @ApiResponse(responseCode = "404", description = "Resource not found"),
                                                                                                                                                                                  @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact ExampleCo Support if you are using a hosted service.") })
   @Path("{relationId}/check")
   @POST
   @Consumes(MediaType.APPLICATION_JSON)
   @Produces(MediaType.APPLICATION_JSON)
   public Response checkExistingRelation(
         @Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) @PathParam("repositoryId") UUID repositoryUuid,
         @Parameter(description = "The UUID of the custom relation.", example = "91d83b7e-755f-490d-b239-fc8c6da90741", schema = @Schema(type = "string", format = "uuid")) @PathParam("relationId") UUID relationUuid)
   {
      if (!this.accessBean.isAllowedAccessTo(repositoryUuid))
      {
         return ApiErrorResponse.forbidden();
      }

      // The lookup is scoped to the repository, so a relation id that belongs to another
      // repository comes back null and leads to 404.
      ListEntity relation = crBean.findRelation(repositoryUuid, relationUuid);

      if (relation == null)
      {
         return ApiErrorResponse.notFound(this.uriInfo.getRequestUri()
               .toString());
      }

      // The response dto for the stored relation, including any check results, is built entirely
      // by crBean from the entity.
      MtbCustomRelationDto cr = crBean.createExistingRelationDto(relation);

      return Response.ok(cr)
            .build();
   }

   // Runs a stored relation against a source object given in the body. A missing source object is
   // rejected with 400 before the access check. After that, loading the relation, the language,
   // compiling and executing are all handed to crBean.getCustomRelationDto.
   @Operation(operationId = "executeExistingRelation", tags = {
                                                               "Relations"
                                                         }, summary = "Execute existing custom relation script", description = "Execute existing custom relation script", responses = {
                                                                                                                                                                                          @ApiResponse(responseCode = "200", description = "A resource object is returned.", content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = MtbCustomRelationDto.class))),
                                                                                                                                                                                          @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                                                                                                                                                                                          @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                                                                                                                                                                                          @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                                                                                                                                                                                          @ApiResponse(responseCode = "404", description = "Resource not found"),
                                                                                                                                                                                          @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact ExampleCo Support if you are using a hosted service.") })
   @Path("{relationId}/execute")
   @POST
   @Consumes(MediaType.APPLICATION_JSON)
   @Produces(MediaType.APPLICATION_JSON)
   public Response executeExistingRelation(
         @Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) @PathParam("repositoryId") UUID repositoryUuid,
         @Parameter(description = "The UUID of the custom relation.", example = "60c02ee8-4814-44db-8d40-08ed78d14401", schema = @Schema(type = "string", format = "uuid")) @PathParam("relationId") UUID relationUuid,
         MtbCustomRelationDto dto)
   {
      // The source object is the only body field required here; the script comes from the stored
      // relation.
      if (dto.getSourceObject() == null)
      {
         return ApiErrorResponse.badRequest("Missing sourceObject.");
      }


      if (!this.accessBean.isAllowedAccessTo(repositoryUuid))
      {
         return ApiErrorResponse.forbidden();
      }

      // The request dto and both ids are passed on together, and whatever dto crBean returns is
      // sent back with 200.
      return Response.ok(crBean.getCustomRelationDto(dto, repositoryUuid, relationUuid))
            .build();
   }

   // Checks a create request field by field and stops at the first failure, each with its own
   // message. The rules are: titles present and not empty, each title present and not blank,
   // action object present and not blank, uiGenerated provided, columns present and not empty with
   // no blank entry, and script present and not blank. For example, a body with one valid title,
   // actionObject "model", uiGenerated false, columns [""] and a script fails on the column rule.
   private RequestValidation validateCreateRelationRequest(
         MtbCustomRelationDto mtbCustomRelationDto)
   {
      // A null map and an empty map are treated alike: both fail this check with the same message.
      if ((mtbCustomRelationDto.getTitles() == null) || mtbCustomRelationDto.getTitles()
            .isEmpty())
      {
         return RequestValidation.failed(Response.Status.BAD_REQUEST,
               "At least one title must be provided.");
      }

      // Every key of the titles map is visited, and the first bad entry ends validation.
      for (UUID titleUuid : mtbCustomRelationDto.getTitles()
            .keySet())
      {
         MtbTitleDto mtbTitleDto = mtbCustomRelationDto.getTitles()
               .get(titleUuid);

         // Each title entry must exist and hold a real value. A null entry, a title field that was
         // omitted or explicitly null, or a provided value that is blank such as "  " all fail
         // this check.
         if ((mtbTitleDto == null) ||
             mtbTitleDto.getTitle()
                   .isExplicitNullOrNotProvided() ||
             (mtbTitleDto.getTitle()
                   .isValueProvided() && mtbTitleDto.getTitle()
                   .getValue()
                   .isBlank()))
         {
            return RequestValidation.failed(Response.Status.BAD_REQUEST,
                  "A title can not be empty.");
         }
      }

      // The action object must be given with a non-blank value. The separate null check on the
      // value also catches a provided-but-null value, so getValue().isBlank() is never called on
      // null.
      if (mtbCustomRelationDto.getActionObject()
            .isExplicitNullOrNotProvided() ||
          (mtbCustomRelationDto.getActionObject()
                .getValue() == null) ||
          mtbCustomRelationDto.getActionObject()
                .getValue()
                .isBlank())
      {
         return RequestValidation.failed(Response.Status.BAD_REQUEST,
               "Action object can not be empty.");
      }

      // Only the presence of the flag is checked here: both true and false are accepted.
      if (mtbCustomRelationDto.getUiGenerated()
            .isExplicitNullOrNotProvided())
      {
         return RequestValidation.failed(Response.Status.BAD_REQUEST,
               "UI generated flag must be provided.");
      }

      // At least one column is required, and an empty list is rejected the same way as a missing
      // one.
      if ((mtbCustomRelationDto.getColumns() == null) || mtbCustomRelationDto.getColumns()
            .isEmpty())
      {
         return RequestValidation.failed(Response.Status.BAD_REQUEST,
               "At least one column must be provided.");
      }

      // A single null or blank entry fails the whole request; for example, ["col1", " "] is
      // rejected.
      for (String column : mtbCustomRelationDto.getColumns())
      {
         if ((column == null) || column.isBlank())
         {
            return RequestValidation.failed(Response.Status.BAD_REQUEST,
                  "A column value can not be empty.");
         }
      }

      // The script must be present and non-blank. Whether it compiles is not checked on create.
      if ((mtbCustomRelationDto.getScript() == null) || mtbCustomRelationDto.getScript()
            .isBlank())
      {
         return RequestValidation.failed(Response.Status.BAD_REQUEST,
               "Script must be provided.");
      }

      return RequestValidation.ok();
   }

   // Validates a partial update. It fails when no updatable field is present at all; otherwise
   // each field that is present must pass the same content rules as on create. Fields that are
   // absent are not checked, so {"script": "x.txt"} alone passes.
   private RequestValidation validateUpdateRelationRequest(
         MtbCustomRelationDto mtbCustomRelationDto)
   {
      // For action object and uiGenerated, an explicit null counts as not provided here. A body
      // such as {"actionObject": null} therefore has no updatable field and is rejected with this
      // message.
      if ((mtbCustomRelationDto.getTitles() == null) &&
          mtbCustomRelationDto.getActionObject()
                .isExplicitNullOrNotProvided() &&
          mtbCustomRelationDto.getUiGenerated()
                .isExplicitNullOrNotProvided() &&
          (mtbCustomRelationDto.getColumns() == null) &&
          (mtbCustomRelationDto.getScript() == null))
      {
         return RequestValidation.failed(Response.Status.BAD_REQUEST,
               "At least Titles, action object, UI generated flag, columns or script must be provided.");
      }

      // When titles are sent they must form a non-empty map. An empty {} is not read as leaving
      // the titles unchanged; it is rejected.
      if (mtbCustomRelationDto.getTitles() != null)
      {
         if (mtbCustomRelationDto.getTitles()
               .isEmpty())
         {
            return RequestValidation.failed(Response.Status.BAD_REQUEST,
                  "At least one title must be provided.");
         }
         // The same per-entry title rules apply as on create, but with the message "Title can not
         // be empty.".
         for (UUID uuid : mtbCustomRelationDto.getTitles()
               .keySet())
         {
            MtbTitleDto mtbTitleDto = mtbCustomRelationDto.getTitles()
                  .get(uuid);
            if ((mtbTitleDto == null) ||
                mtbTitleDto.getTitle()
                      .isExplicitNullOrNotProvided() ||
                (mtbTitleDto.getTitle()
                      .isValueProvided() && mtbTitleDto.getTitle()
                      .getValue()
                      .isBlank()))
            {
               return RequestValidation.failed(Response.Status.BAD_REQUEST,
                     "Title can not be empty.");
            }

         }
      }
      // Only a provided value is checked for blankness. When the field is absent or explicitly
      // null, this check passes.
      if (mtbCustomRelationDto.getActionObject()
            .isValueProvided() &&
          mtbCustomRelationDto.getActionObject()
                .getValue()
                .isBlank())
      {
         return RequestValidation.failed(Response.Status.BAD_REQUEST,
               "Action object can not be empty.");
      }
      // A uiGenerated field that is present but holds null is rejected; true and false both pass.
      if (mtbCustomRelationDto.getUiGenerated()
            .isValueProvided() &&
          (mtbCustomRelationDto.getUiGenerated()
                .getValue() == null))
      {
         return RequestValidation.failed(Response.Status.BAD_REQUEST,
               "UI generated flag must be provided.");
      }

      // A columns list that is sent must have at least one entry and no null or blank entries, as
      // on create.
      if (mtbCustomRelationDto.getColumns() != null)
      {
         if (mtbCustomRelationDto.getColumns()
               .isEmpty())
         {
            return RequestValidation.failed(Response.Status.BAD_REQUEST,
                  "At least one column must be provided.");
         }
         for (String column : mtbCustomRelationDto.getColumns())
         {
            if ((column == null) || column.isBlank())
            {
               return RequestValidation.failed(Response.Status.BAD_REQUEST,
                     "A column value can not be empty.");
            }
         }
      }
      // A script that is sent must not be blank, and a null script means the script is left
      // unchanged.
      if ((mtbCustomRelationDto.getScript() != null) && mtbCustomRelationDto.getScript()
            .isBlank())
      {
         return RequestValidation.failed(Response.Status.BAD_REQUEST, "Script can not be empty.");
      }


      return RequestValidation.ok();
   }

   // Looks the bean up through CDI when it was not injected into this instance.
   private LanguageBean languageBean()
   {
      // The CDI lookup result is stored in the field, so the container is only asked once per
      // instance. Later calls, including those from the sortLanguage handler, reuse the stored
      // bean.
      if (languageBean == null)
      {
         languageBean = CDI.current()
               .select(LanguageBean.class)
               .get();
      }
      return languageBean;
   }
}
