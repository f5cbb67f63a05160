/*
 * Serves the symbols of one repository over REST. List and single reads turn the request into a
 * path string such as "repositories/{id}/symbols" and hand it to QueryBean, along with the
 * caller's projection, fields, paging, sort and filter choices. Create, partial update and delete
 * are checked here and then passed to SymbolBean. The constructor declares the SymbolEntity
 * attributes this resource exposes and their JSON names, and binds the query parameters version,
 * modelContext, sortLanguage and deleted to handler methods below; each handler adds restrictions
 * or joins to a QueryDataBuilder and returns a RequestValidation that either lets the query go on
 * or carries a 400. getSecurityRestrictions and getSecurityJoins describe which symbols a user may
 * read (by owner, by group membership or by the all-read flag) and the joins those conditions walk
 * through, reusing attribute objects also held in fields.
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
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.UriInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import se.pelrabex.jpaqueryframework.ejb.AbstractApiResource;
import se.pelrabex.jpaqueryframework.ejb.AttributeFactory;
import se.pelrabex.jpaqueryframework.ejb.AttributeSelectionParameters;
import se.pelrabex.jpaqueryframework.ejb.Projection;
import se.pelrabex.jpaqueryframework.ejb.QueryBean;
import se.pelrabex.jpaqueryframework.ejb.QueryDataBuilder;
import se.pelrabex.jpaqueryframework.ejb.QueryRestriction;
import se.pelrabex.jpaqueryframework.ejb.QueryUtils;
import se.pelrabex.jpaqueryframework.ejb.QueryValidator;
import se.pelrabex.jpaqueryframework.ejb.ResourceAttribute;
import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingleAttribute;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingularAttribute;
import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;
import se.pelrabex.jpaqueryframework.ejb.restrictions.SecurityRestriction;
import se.pelrabex.jpaqueryframework.ejb.restrictions.SecurityRestrictionFactory;
import se.pelrabex.mt.backend.dto.MtbSymbolDto;
import se.pelrabex.mt.backend.ejb.beans.AccessBean;
import se.pelrabex.mt.backend.ejb.beans.LanguageBean;
import se.pelrabex.mt.backend.ejb.beans.SymbolBean;
import se.pelrabex.mt.backend.utils.DtoUtils;
import se.pelrabex.mt.backend.web.db.entities.BreakDownEntity_;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity_;
import se.pelrabex.mt.backend.web.db.entities.ExternalDocLinkEntity_;
import se.pelrabex.mt.backend.web.db.entities.GroupEntity_;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity_;
import se.pelrabex.mt.backend.web.db.entities.ModelContextEntity_;
import se.pelrabex.mt.backend.web.db.entities.SymbolEntity;
import se.pelrabex.mt.backend.web.db.entities.SymbolEntity_;
import se.pelrabex.mt.backend.web.db.entities.SymbolLanguageEntity_;
import se.pelrabex.mt.backend.web.db.entities.UserEntity_;
import se.pelrabex.mt.backend.web.db.entities.VertexEntity_;
import se.pelrabex.mt.backend.web.utils.Transforms;
import se.pelrabex.web.java.rest.CreatedResponse;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * An {@code AbstractApiResource} for symbols.
 */
@ApiNode(value = "symbols")
@Path("repositories/{repositoryId}/symbols")
@RolesAllowed({ "admin", "user", "application" })
public final class SymbolsResource extends AbstractApiResource<SymbolEntity>
{

   /* Constants */

   private static final SingularAttribute<SymbolEntity, ?> parentRelationPath = SymbolEntity_.repositoryEntity;

   /* Fields */

   @Context
   private SecurityContext securityContext;

   // The current servlet request; this class does not read it itself, and both GET endpoints
   // forward it to QueryBean together with securityContext and the UriInfo.
   @Inject
   private HttpServletRequest httpRequest;

   // Consulted only by validateCreateSymbol, to decide whether the caller may name an explicit
   // owner for a new symbol.
   @Inject
   AccessBean accessBean;

   // Performs the actual create, update and delete, and supplies the deleted-symbol UUIDs that
   // deletedRestriction excludes. The query handlers reach it through symbolBean(), which falls
   // back to a CDI lookup when this field is still null.
   @Inject
   private SymbolBean symbolBean;

   // Passed to LocalizedTitleSortSupport by sortLanguageRestriction; read through languageBean(),
   // which uses the same null fallback as symbolBean().
   @Inject
   private LanguageBean languageBean;

   // Executes both GET endpoints; this class only formats the resource path and unpacks the
   // request parameters for it.
   @Inject
   private QueryBean queryBean;

   // Symbol UUID attribute, marked mandatory. It is static because the constructor passes it to
   // super(...), and Java does not allow an instance field to be referenced in that call.
   // deletedRestriction reuses the same instance for its notIn restriction.
   private static final ResourceSingularAttribute<SymbolEntity, String> symbolUuidAttribute = AttributeFactory
         .create(SymbolEntity_.uuid).withMandatory(true).build();
   // Exposed under the JSON name "versionLocked"; customVersionVerification adds the value "true"
   // for this attribute when the version parameter is exactly "approved".
   private static final ResourceSingularAttribute<SymbolEntity, Boolean> revisionLockedAttribute = AttributeFactory
         .create(SymbolEntity_.revisionLocked).withName("versionLocked").build();
   // Exposed as "version". customVersionVerification checks each requested version against this
   // attribute's name, and adds either the values themselves or a maxEq restriction on this
   // attribute.
   private static final ResourceSingularAttribute<SymbolEntity, Integer> revisionAttribute = AttributeFactory
         .create(SymbolEntity_.revision).withName("version").build();

   // The six permission-flag attributes are instance fields. Java initialises them after
   // super(...) returns and before the rest of the constructor body runs, so they are ready when
   // the constructor registers them. ownerRead, groupRead and allRead are also reused as filter
   // attributes in getSecurityRestrictions.
   private final ResourceSingularAttribute<SymbolEntity, Boolean> ownerReadAttribute = AttributeFactory
         .create(SymbolEntity_.ownerRead).build();
   // Registered and returned with the other flags, but getSecurityRestrictions never refers to it,
   // since that method tests only the read flags.
   private final ResourceSingularAttribute<SymbolEntity, Boolean> ownerWriteAttribute = AttributeFactory
         .create(SymbolEntity_.ownerWrite).build();

   // Combined with the group UUID condition in getSecurityRestrictions, and only when the caller
   // belongs to at least one group.
   private final ResourceSingularAttribute<SymbolEntity, Boolean> groupReadAttribute = AttributeFactory
         .create(SymbolEntity_.groupRead).build();
   // Like ownerWrite, this is only registered as a returned attribute and takes no part in the
   // read restriction.
   private final ResourceSingularAttribute<SymbolEntity, Boolean> groupWriteAttribute = AttributeFactory
         .create(SymbolEntity_.groupWrite).build();

   // In getSecurityRestrictions this flag alone is one branch of the OR, so a symbol with allRead
   // true matches whatever its owner or group.
   private final ResourceSingularAttribute<SymbolEntity, Boolean> allReadAttribute = AttributeFactory
         .create(SymbolEntity_.allRead).build();
   // Registered for output only; no code here filters on it.
   private final ResourceSingularAttribute<SymbolEntity, Boolean> allWriteAttribute = AttributeFactory
         .create(SymbolEntity_.allWrite).build();

   /* Constructors */

   public SymbolsResource()
   {
      // Hands the base class the entity type, the UUID attribute and
      // SymbolEntity_.repositoryEntity, which is the symbol's relation to its repository and is
      // given as the parent relation for the "repositories/{repositoryId}" part of the path.
      super(SymbolEntity.class, symbolUuidAttribute, parentRelationPath);
      // The same UUID instance passed to super is also registered as an ordinary attribute, so it
      // is listed among the exposed attributes alongside the rest.
      addAttribute(symbolUuidAttribute);
      addAttribute(AttributeFactory.create(SymbolEntity_.alternativeSymbol).build());
      // parentRevision is exposed as "parentVersion", following the same revision-to-version
      // renaming used for revisionAttribute and revisionLockedAttribute.
      addAttribute(AttributeFactory.create(SymbolEntity_.parentRevision).withName("parentVersion").build());
      addAttribute(revisionAttribute);
      addAttribute(AttributeFactory.create(SymbolEntity_.prefix).build());
      addAttribute(AttributeFactory.create(SymbolEntity_.prefixLocked).build());
      addAttribute(AttributeFactory.create(SymbolEntity_.referenceId).build());
      addAttribute(AttributeFactory.create(SymbolEntity_.historyEdited).build());
      addAttribute(AttributeFactory.create(SymbolEntity_.objectType).build());
      // lockedBy is registered directly, whereas owner, createdBy and lastModifiedBy below are
      // relations reduced to a single userId through withAttributes.
      addAttribute(AttributeFactory.create(SymbolEntity_.lockedBy).build());

      // External document links are a collection joined back through
      // ExternalDocLinkEntity_.symbolEntity and exposed as "documents". Each element carries only
      // sourceId and docId, renamed "source" and "id", which matches the element shape in the
      // examples and the fields validateCommonPropertyRestrictions requires on input.
      addAttribute(AttributeFactory
            .create(SymbolEntity_.externalDocLinks, ExternalDocLinkEntity_.symbolEntity).withName("documents")
            .withAttributes(AttributeFactory.create(ExternalDocLinkEntity_.sourceId).withName("source").build(),
                  AttributeFactory.create(ExternalDocLinkEntity_.docId).withName("id").build())
            .build());

      // Permission flags are registered as read/write pairs for owner, group and all; these are
      // the same instances getSecurityRestrictions filters on.
      addAttribute(ownerReadAttribute);
      addAttribute(ownerWriteAttribute);

      addAttribute(groupReadAttribute);
      addAttribute(groupWriteAttribute);

      addAttribute(allReadAttribute);
      addAttribute(allWriteAttribute);

      addAttribute(AttributeFactory.create(SymbolEntity_.locked).build());
      // The owner relation is reduced to the owning user's userId under the name "owner"; the
      // examples show it as a single identifier string.
      addAttribute(AttributeFactory.create(SymbolEntity_.owner)
            .withAttributes(AttributeFactory.create(UserEntity_.userId).withName("owner").build()).build());
      // historyPath goes through Transforms.transformSeparatedString with ":" as the separator
      // before it is returned.
      addAttribute(AttributeFactory.create(SymbolEntity_.historyPath)
            .withResultTransformation(historyPath -> Transforms.transformSeparatedString(historyPath, ":")).build());
      addAttribute(AttributeFactory.create(SymbolEntity_.created).build());
      // The group relation is reduced to the group's UUID under the name "group", and that value
      // passes through Transforms::setDefaultGroup on the way out.
      addAttribute(
            AttributeFactory.create(SymbolEntity_._group)
                  .withAttributes(AttributeFactory
                        .create(GroupEntity_.uuid).withName("group")
                        .withResultTransformation(Transforms::setDefaultGroup).build())
                  .build());

      // lastModifiedBy, and createdBy below, follow the owner pattern: a user relation reduced to
      // userId and exposed under the relation's own name.
      addAttribute(AttributeFactory.create(SymbolEntity_.lastModifiedBy)
            .withAttributes(AttributeFactory.create(UserEntity_.userId).withName("lastModifiedBy").build()).build());
      // Registered here, so "versionLocked" appears between lastModifiedBy and lastModified, as in
      // the examples.
      addAttribute(revisionLockedAttribute);
      addAttribute(AttributeFactory.create(SymbolEntity_.lastModified).build());
      addAttribute(AttributeFactory.create(SymbolEntity_.createdBy)
            .withAttributes(AttributeFactory.create(UserEntity_.userId).withName("createdBy").build()).build());

      // Breakdowns are joined back through BreakDownEntity_.symbolEntity, then through each
      // breakdown's model to that chart model's UUID, and Transforms::transformUuids reshapes the
      // result; the PATCH example sends breakdowns as a plain list of UUIDs.
      addAttribute(AttributeFactory.create(SymbolEntity_.breakdowns, BreakDownEntity_.symbolEntity).withAttributes(
            AttributeFactory.create(BreakDownEntity_.modelEntity).withAttributes(
                        AttributeFactory.create(ChartModelEntity_.uuid).build())
                  .build())
            .withResultTransformation(Transforms::transformUuids).build());

      // Per-language rows are exposed as "titles" with title, rawTitle, translated, and the
      // language's uuid and defaultLanguage flag, then reshaped by Transforms::transformLanguages.
      // The examples show the result as an object keyed by language UUID whose values hold the
      // title fields.
      addAttribute(AttributeFactory
            .create(SymbolEntity_.languages, SymbolLanguageEntity_.symbolEntity)
            .withResultTransformation(Transforms::transformLanguages).withName("titles")
            .withAttributes(AttributeFactory.create(SymbolLanguageEntity_.title).build(),
                  AttributeFactory.create(SymbolLanguageEntity_.rawTitle).build(),
                  AttributeFactory.create(SymbolLanguageEntity_.translated).build(),
                  AttributeFactory.create(SymbolLanguageEntity_.languageEntity)
                        .withAttributes(AttributeFactory.create(LanguageEntity_.uuid).build(),
                              AttributeFactory.create(LanguageEntity_.defaultLanguage).build())
                        .build())
            .build());

      // Registered with no handler, so the nested language UUID path is accepted as a query
      // parameter; the alias below lets callers write language=<uuid> instead.
      addCustomQueryParam("titles.languageEntity.uuid");
      // The handlers bound here take the parameter's values, the restriction map and the
      // QueryDataBuilder, and return a RequestValidation; a failed one carries the 400 response.
      addCustomQueryParam("sortLanguage", this::sortLanguageRestriction);
      addCustomQueryParam("version", this::customVersionVerification);
      addCustomQueryParam("modelContext", this::modelContextRestriction);

      // Maps the short parameter name "language" onto the nested path registered above.
      addQueryAlias("language", "titles.languageEntity.uuid");
      // The "deleted" parameter goes to deletedRestriction, which by default removes deleted
      // symbols from list results.
      addCustomQueryParam("deleted", this::deletedRestriction);
      // The SIMPLE projection returns only uuid and objectType; the GET endpoints pass a requested
      // projection on by its enum name.
      addProjection(Projection.SIMPLE, SymbolEntity_.uuid, SymbolEntity_.objectType);
   }

   /* API methods */

   /* ###############################################
     
    - GET       " /symbols/
    - GET       " /symbols/{uuid}
    - POST      " /symbols/
    - PATCH     " /symbols/{uuid}
    - DELETE    " /symbols/{uuid}
   
   
   
   
   */

   @GET
   @Produces(MediaType.APPLICATION_JSON)
   @Operation(operationId = "getSymbols", tags = { "Symbols" }, summary = "List symbols", description = "Retrieve all symbols for a repository", //
         parameters = @Parameter(name = "sortLanguage", in = ParameterIn.QUERY, description = "Language UUID used when sortBy=titles.title. Defaults to the repository default language.", schema = @Schema( type = "string", format = "uuid")), //
         responses = {

               @ApiResponse(responseCode = "200", content = @Content(mediaType = "application/json", schema = @Schema(ref = "#/components/schemas/SymbolPage"), //
                     examples = @ExampleObject("""
                                {
                                      "startAt": 0,
                                      "maxResults": 10,
                                      "total": 15,
                                      "data": [
                                          {
                                              "uuid": "69439d4c-9997-4eae-9209-fb8c83f258d5",
                                              "alternativeSymbol": "OR",
                                              "parentVersion": null,
                                              "version": 0,
                                              "prefix": null,
                                              "prefixLocked": false,
                                              "referenceId": null,
                                              "historyEdited": true,
                                              "objectType": "DECISION",
                                              "lockedBy": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                              "documents": [
                                                  {
                                                      "id": "7d8f85e4-88b3-4818-82f0-92b3c51a59c1",
                                                      "source": "mt.documents"
                                                  }
                                              ],
                                              "ownerRead": true,
                                              "ownerWrite": true,
                                              "groupRead": true,
                                              "groupWrite": true,
                                              "allRead": true,
                                              "allWrite": false,
                                              "locked": null,
                                              "owner": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                              "historyPath": null,
                                              "created": "2026-02-11T09:03:20Z",
                                              "group": "8ea77d81-d79c-40f8-8cfc-279fe9e7b2eb",
                                              "lastModifiedBy": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                              "versionLocked": false,
                                              "lastModified": "2026-02-11T09:03:20Z",
                                              "createdBy": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                              "titles": {
                                                  "b030a9f8-a89c-41c4-a972-0da5763c4d95": {
                                                      "title": ""
                                                  }
                                              }
                                          },
                                          {
                                              "uuid": "3d3bf44f-4a21-44f8-a071-71dd1862df7c",
                                              "alternativeSymbol": "BUSINESS_OBJECT",
                                              "parentVersion": null,
                                              "version": 0,
                                              "prefix": null,
                                              "prefixLocked": false,
                                              "referenceId": null,
                                              "historyEdited": true,
                                              "objectType": "BUSINESS_OBJECT",
                                              "lockedBy": null,
                                              "documents": [],
                                              "ownerRead": true,
                                              "ownerWrite": true,
                                              "groupRead": true,
                                              "groupWrite": true,
                                              "allRead": true,
                                              "allWrite": false,
                                              "locked": null,
                                              "owner": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                              "historyPath": null,
                                              "created": "2026-02-18T09:06:06Z",
                                              "group": "8ea77d81-d79c-40f8-8cfc-279fe9e7b2eb",
                                              "lastModifiedBy": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                              "versionLocked": false,
                                              "lastModified": "2026-02-18T09:24:22Z",
                                              "createdBy": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                              "titles": {
                                                  "b030a9f8-a89c-41c4-a972-0da5763c4d95": {
                                                      "title": "er"
                                                  }
                                              }
                                          }
                                      ]
                                  }
                            """)),

                     description = "A list of resource objects is returned."),

               @ApiResponse(responseCode = "400",

                     description = "Bad Request. Something is wrong with the request provided, see response message for details."),
               @ApiResponse(responseCode = "401",
                     description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),

               @ApiResponse(responseCode = "403",
                     description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),

               @ApiResponse(responseCode = "500",
                     description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service.") })
   public Response getSymbols(@Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) //
   @PathParam("repositoryId") String repositoryUuid, //
         @BeanParam AttributeSelectionParameters selectionParameters, @BeanParam ResourceListParameters listParameters, //
         @Context UriInfo uriInfo)
   {
      // repositoryUuid arrives here as a String, not as a UUID like in the other endpoints, and is
      // inserted as is, so repository "abc" gives "repositories/abc/symbols". A missing projection
      // or fields selection becomes null, while paging, sort and filter values are passed through
      // unchanged. deletedRestriction later reads the repository value back and answers 400 if it
      // is not a valid UUID.
      return queryBean.getResources("repositories/%s/symbols".formatted(repositoryUuid), //
            selectionParameters.getProjection().map(Enum::name).orElse(null), //
            selectionParameters.getFields().orElse(null), //
            listParameters.getStartAt(), //
            listParameters.getMaxResults(), //
            listParameters.getSortBy(), //
            listParameters.getAscending(), //
            listParameters.getFilter(), //
            listParameters.getFilterFields(), //
            uriInfo, securityContext, httpRequest //
      );
   }

   // Reads one symbol. Both path parameters are typed UUID, so JAX-RS converts them with
   // UUID.fromString, and a malformed one fails conversion before this method runs. No paging or
   // list parameters apply.
   @GET
   @Path("{symbolId}")
   @Produces(MediaType.APPLICATION_JSON)
   @Operation(operationId = "getSymbol", tags = { "Symbols" }, summary = "Get a symbol", description = "Retrieve a specific symbol for a repository",
         responses = { @ApiResponse(responseCode = "200", content = @Content(mediaType = "application/json", schema = @Schema(ref = "#/components/schemas/SymbolView"), //
               examples = @ExampleObject("""
                                {
                                    "uuid": "69439d4c-9997-4eae-9209-fb8c83f258d5",
                                    "alternativeSymbol": "OR",
                                    "parentVersion": null,
                                    "version": 0,
                                    "prefix": null,
                                    "prefixLocked": false,
                                    "referenceId": null,
                                    "historyEdited": true,
                                    "objectType": "DECISION",
                                    "lockedBy": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                    "documents": [
                                        {
                                            "id": "7d8f85e4-88b3-4818-82f0-92b3c51a59c1",
                                            "source": "mt.documents"
                                        }
                                    ],
                                    "ownerRead": true,
                                    "ownerWrite": true,
                                    "groupRead": true,
                                    "groupWrite": true,
                                    "allRead": true,
                                    "allWrite": false,
                                    "locked": null,
                                    "owner": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                    "historyPath": null,
                                    "created": "2026-02-11T09:03:20Z",
                                    "group": "8ea77d81-d79c-40f8-8cfc-279fe9e7b2eb",
                                    "lastModifiedBy": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                    "versionLocked": false,
                                    "lastModified": "2026-02-11T09:03:20Z",
                                    "createdBy": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                    "titles": {
                                        "b030a9f8-a89c-41c4-a972-0da5763c4d95": {
                                            "title": ""
                                        }
                                    }
                                }
                            """)),

               description = "A resource object is returned."),

               @ApiResponse(responseCode = "400",

                     description = "Bad Request. Something is wrong with the request provided, see response message for details."),
               @ApiResponse(responseCode = "401",
                     description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),

               @ApiResponse(responseCode = "403",
                     description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),

               @ApiResponse(responseCode = "404", description = "Resource not found"),
               @ApiResponse(responseCode = "500",
                     description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service.") })
   public Response getSymbol(@Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) //
   @PathParam("repositoryId") UUID repositoryUuid, //
         @Parameter(description = "The UUID of the symbol.", example = "7c329613-e2ca-4739-b09b-803e56397440", schema = @Schema(type = "string", format = "uuid")) //
         @PathParam("symbolId") UUID symbolUuid, //
         @BeanParam AttributeSelectionParameters selectionParameters, //
         @Context UriInfo uriInfo)
   {
      // Both UUIDs are formatted in their canonical string form into "repositories/%s/symbols/%s"
      // for QueryBean.
      return queryBean.getSingleResource("repositories/%s/symbols/%s".formatted(repositoryUuid, symbolUuid), //
            selectionParameters.getProjection().map(Enum::name).orElse(null), //
            selectionParameters.getFields().orElse(null), //
            uriInfo, securityContext, httpRequest);
   }

   // Creates a symbol. SymbolBean is called only after every check in validateCreateSymbol passes.
   // The 201 response is built from the DTO that createSymbol returns, with uriInfo and a supplier
   // of that DTO's UUID given to CreatedResponse as the id.
   @POST
   @Consumes(MediaType.APPLICATION_JSON)
   @Produces(MediaType.APPLICATION_JSON)
   @Operation(operationId = "createSymbol", tags = { "Symbols" }, summary = "Create a symbol", description = "Create a symbol. The `group` field uses a customer-group UUID as permission-group selector. If `group` is omitted, the request-scoped `2c8-Permission-Group` header is used when present, otherwise the static All Users UUID `8ea77d81-d79c-40f8-8cfc-279fe9e7b2eb` is applied.",
         requestBody = @RequestBody(description = "MtbSymbolDto object", required = true, content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = MtbSymbolDto.class),
               examples = {

                     @ExampleObject(name = "Minimal", value = """
                            {
                                 "objectType": "process",
                                 "owner": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                 "group": "b710b349-673b-4608-9abb-27afd634dbab",
                                 "titles": {
                                     "b030a9f8-a89c-41c4-a972-0da5763c4d95": {
                                         "title": "Title 1"
                                     },
                                     "e72c836f-5658-4c9f-a20a-e97ef0c2ef97": {
                                         "title": "Title 2"
                                     }
                                 }
                             }
                            """), //

                     @ExampleObject(name = "With optional fields", value = """
                            {
                                 "objectType": "process",
                                 "alternativeSymbol": "PROCESS",
                                 "prefix": null,
                                 "prefixLocked": false,
                                 "referenceId": null,
                                 "owner": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                 "group": "b710b349-673b-4608-9abb-27afd634dbab",
                                 "titles": {
                                     "b030a9f8-a89c-41c4-a972-0da5763c4d95": {
                                         "title": "Title 1",
                                         "rawTitle": null,
                                         "translated": true
                                     },
                                     "e72c836f-5658-4c9f-a20a-e97ef0c2ef97": {
                                         "title": "Title 2",
                                         "rawTitle": null,
                                         "translated": true
                                     }
                                 },
                                 "documents": []
                             }
                            """) //
               })), //
         responses = { @ApiResponse(responseCode = "201", description = "Created. Request has been successfully created", content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = MtbSymbolDto.class), //
               examples = @ExampleObject("""
                               {
                                   "uuid": "5a8f2723-4894-4b23-8dee-120ff13d2a28",
                                   "alternativeSymbol": "PROCESS",
                                   "prefix": null,
                                   "prefixLocked": false,
                                   "objectType": "PROCESS",
                                   "owner": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                   "group": "b710b349-673b-4608-9abb-27afd634dbab",
                                   "ownerRead": true,
                                   "ownerWrite": true,
                                   "groupRead": true,
                                   "groupWrite": true,
                                   "allRead": true,
                                   "allWrite": false,
                                   "titles": {
                                       "e72c836f-5658-4c9f-a20a-e97ef0c2ef97": {
                                           "title": "Title 2",
                                           "translated": true,
                                           "rawTitle": null
                                       },
                                       "b030a9f8-a89c-41c4-a972-0da5763c4d95": {
                                           "title": "Title 1",
                                           "translated": true,
                                           "rawTitle": null
                                       }
                                   },
                                   "documents": []
                               }
                            """))),

               @ApiResponse(responseCode = "400", //
                     description = "Bad Request. Something is wrong with the request provided, see response message for details."),
               @ApiResponse(responseCode = "401", //
                     description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
               @ApiResponse(responseCode = "403", //
                     description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
               @ApiResponse(responseCode = "500", //
                     description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service.") //
         })
   public Response createSymbol(@Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) //
   @PathParam("repositoryId") UUID repositoryUuid, //
         MtbSymbolDto symbolDto, //
         @Context UriInfo uriInfo //
   )
   {
      // Validation runs before any call to SymbolBean, so a rejected body makes this method return
      // its 400 without writing anything.
      var validation = validateCreateSymbol(symbolDto);
      if (validation.failed())
      {
         // Returns the failure's own response, whose message names the first failed check.
         return validation.response();
      }

      // The bean's returned DTO, not the request DTO, is used for the response, so values the bean
      // sets, such as the new uuid that DtoUtils.idSupplier reads, reach the client.
      var createdSymbolDto = symbolBean.createSymbol(symbolDto, repositoryUuid);
      return CreatedResponse.entity(createdSymbolDto).uriInfo(uriInfo).id(DtoUtils.idSupplier(createdSymbolDto, MtbSymbolDto::getUuid)).build();
   }

   // Partially updates a symbol. Only the common property checks run, so every field is optional;
   // the admin check on an explicit owner exists only in validateCreateSymbol. On success the 200
   // response has no body.
   @PATCH
   @Path("{symbolId}")
   @Consumes(MediaType.APPLICATION_JSON)
   @Operation(operationId = "updateSymbol", tags = { "Symbols" }, summary = "Partially update a symbol", description = "Update part of a symbol. The `group` field uses a customer-group UUID as permission-group selector. Use the static All Users UUID `8ea77d81-d79c-40f8-8cfc-279fe9e7b2eb` for the default group. Changing `group` also resets the six stored permission flags from that permission-group template.",
         requestBody = @RequestBody(description = "MtbSymbolDto object", required = true, content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = MtbSymbolDto.class),
               examples = { //
                     @ExampleObject(name = "Update object type", value = """
                            {
                                "objectType": "individual"
                            }
                            """), //

                     @ExampleObject(name = "Update alternative symbol", value = """
                            {
                                "alternativeSymbol": "UNISEX"
                            }
                            """), //
                     @ExampleObject(name = "Update reference ID", value = """
                            {
                                 "referenceId": "3134f6d5-9833-4f6a-a138-45de642c4216"
                             }
                            """), //
                     @ExampleObject(name = "Update prefix locked", value = """
                            {
                                "prefixLocked": false
                            }
                            """), //

                     @ExampleObject(name = "Update prefix ", value = """
                            {
                                "prefix": "prefix_1"
                            }
                            """), //
                     @ExampleObject(name = "Update titles ", value = """
                            {
                                "titles": {
                                    "b030a9f8-a89c-41c4-a972-0da5763c4d95": {
                                        "title": "Updated title"
                                    }
                                }
                            }
                            """), //
                     @ExampleObject(name = "Update owner ", value = """
                            {
                                "owner" : "9d9e880b-64dc-4067-80df-759d8d5c7e82"
                            }
                            """), //
                     @ExampleObject(name = "Update group ", value = """
                            {
                                "group" : "e033ad6f-e1da-423e-bbcc-f389a5481f7c"
                            }
                            """), //
                     @ExampleObject(name = "Update documents ", value = """
                            {
                                "documents": [
                                    {
                                        "source": "mt.documents",
                                        "id": "7d8f85e4-88b3-4818-82f0-92b3c51a59c1"
                                    }
                                ]
                            }
                            """), //
                     @ExampleObject(name = "Update breakdowns ", value = """
                            {
                                "breakdowns" : [
                                    "acfba35b-2f88-4319-beae-a4d6f23e716d"
                                ]
                            }
                            """) })),

         responses = { @ApiResponse(responseCode = "200", //
               description = "A success message."), //
               @ApiResponse(responseCode = "400", //
                     description = "Bad Request. Something is wrong with the request provided, see response message for details."),

               @ApiResponse(responseCode = "401", //
                     description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
               @ApiResponse(responseCode = "403", //
                     description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
               @ApiResponse(responseCode = "404", description = "Resource not found"), //
               @ApiResponse(responseCode = "500", //
                     description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service.") //
         })
   public Response updateSymbol( //
         @Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) //
         @PathParam("repositoryId") UUID repositoryUuid, //
         @Parameter(description = "The UUID of the symbol.", example = "c8114124-03ff-476a-a2dd-220431be4097", schema = @Schema(type = "string", format = "uuid")) //
         @PathParam("symbolId") UUID uuid, //
         MtbSymbolDto symbolDto) //
   {
      // A body such as {"prefix":"prefix_1"} with no objectType or titles passes, because update
      // skips the create-only mandatory checks.
      var validation = validateUpdateSymbol(symbolDto);
      if (validation.failed())
      {
         return validation.response();
      }

      // Note the argument order: DTO, repository UUID, then symbol UUID.
      symbolBean.updateSymbol(symbolDto, repositoryUuid, uuid);
      return Response.ok().build();
   }

   // Deletes the symbol and answers 204. No validation or lookup happens in this method before the
   // SymbolBean call.
   @DELETE
   @Path("{symbolId}")
   @Operation(operationId = "deleteSymbol", description = "Delete the symbol with the provided uuid.", //
         tags = { "Symbols" }, summary = "Delete a symbol", responses = { //
               @ApiResponse(responseCode = "400", //
                     description = "Bad Request. Something is wrong with the request provided, see response message for details."),
               @ApiResponse(responseCode = "401", //
                     description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
               @ApiResponse(responseCode = "403", //
                     description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
               @ApiResponse(responseCode = "404", description = "Resource not found"), //
               @ApiResponse(responseCode = "500", //
                     description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service.") //
         })
   public Response deleteSymbol(@Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) //
   @PathParam("repositoryId") UUID repositoryUuid, //
         @Parameter(description = "The UUID of the symbol.", example = "c8114124-03ff-476a-a2dd-220431be4097", schema = @Schema(type = "string", format = "uuid")) //
         @PathParam("symbolId") UUID symbolUuid) //
   {
      // Symbol UUID comes first and repository UUID second here, the reverse of the order in
      // updateSymbol's call.
      symbolBean.deleteSymbol(symbolUuid, repositoryUuid);
      // Returned as 204 NO_CONTENT with no entity, although the operation's documented responses
      // list only error codes.
      return Response.status(Response.Status.NO_CONTENT).build();
   }

   /* Help methods */

   public RequestValidation customVersionVerification(List<String> version,
         MultivaluedMap<ResourceSingleAttribute<?, ?>, String> restrictions, QueryDataBuilder dataBuilder)
   {
      // Worked cases: an absent version ([]) or exactly one "approved" (any case) takes the else
      // branch. Anything else, e.g. ["2", "3"] or ["approved", "2"], takes this branch and treats
      // every value, "approved" included, as a version to validate.
      if (!version.isEmpty() && !(version.size() == 1 && version.getFirst().equalsIgnoreCase("approved")))
      {
         for (var parameterValue : version)
         {
            // Each value is validated against the attribute named "version". The first value that
            // fails ends the method with a 400 carrying QueryValidator's message, and values
            // already added to the map before it stay there.
            var attributeValidation = validateRestrictionAttribute(revisionAttribute.getName(), parameterValue);

            if (attributeValidation.isSuccess())
            {
               // Only add the value if it is not already restricted
               if (restrictions.get(revisionAttribute) == null ||
                     !restrictions.get(revisionAttribute).contains(parameterValue))
               {
                  // A value already listed under revisionAttribute, e.g. the second 2 in
                  // ?version=2&version=2, is not added again.
                  restrictions.add(revisionAttribute, parameterValue);
               }

            }
            else
            {
               // The failure message is built from the validation result by
               // QueryValidator.failedValidationToMessage.
               return RequestValidation.failed(Response.Status.BAD_REQUEST,
                     QueryValidator.failedValidationToMessage(attributeValidation));
            }

         }
      }
      else
      {

         // With no explicit version list, a maxEq restriction on revision goes straight into the
         // query data rather than into the restriction map; for ["approved"] the versionLocked
         // condition below is added as well.
         dataBuilder.getQueryData().getRestrictions().add(QueryRestriction.maxEq(revisionAttribute));

         if (!version.isEmpty())
         {
            // Reached only for the single value "approved", since the empty list skips this step.
            restrictions.add(revisionLockedAttribute, "true");
         }

      }

      // Explicit versions that all validate, the default case and "approved" all end here with ok.
      return RequestValidation.ok();
   }

   // Delegates entirely to LocalizedTitleSortSupport, passing the values, the builder and the
   // language bean; the restriction map is not used. languageBean() is called instead of reading
   // the field so the bean is available even if injection has not filled the field when this
   // handler runs.
   public RequestValidation sortLanguageRestriction(List<String> values,
         MultivaluedMap<ResourceSingleAttribute<?, ?>, String> restrictions, QueryDataBuilder dataBuilder)
   {
      return LocalizedTitleSortSupport.configure(values, dataBuilder, languageBean());
   }

   // Builds a join chain from a symbol through its vertices to each vertex's model and on to that
   // model's model contexts, then restricts on the model context UUID. Each join's path names the
   // node it starts from and the node it creates, and each start node string is the previous end
   // node string, so the joins link up in order.
   public RequestValidation modelContextRestriction(List<String> modelContextValues,
         MultivaluedMap<ResourceSingleAttribute<?, ?>, String> restrictions, QueryDataBuilder dataBuilder)
   {
      if (!modelContextValues.isEmpty())
      {

         // The first join starts from "NODE_" + getName(), the resource's own node, and ends at
         // the vertices node.
         var vertexAttribute = AttributeFactory.create(SymbolEntity_.vertices, VertexEntity_.symbolEntity)
               .withPath(List.of("NODE_" + getName(), "NODE_" + SymbolEntity_.vertices.getName())).build();

         // Starts at the vertices node the previous join ends at and ends at the model node.
         var modelAttribute = AttributeFactory.create(VertexEntity_.modelEntity)
               .withPath(List.of("NODE_" + SymbolEntity_.vertices.getName(), "NODE_" + VertexEntity_.modelEntity.getName())).build();

         // Starts at the model node and ends at the model contexts node.
         var modelContextAttribute = AttributeFactory
               .create(ChartModelEntity_.modelContexts, ModelContextEntity_.models).withPath(
                     List.of("NODE_" + VertexEntity_.modelEntity.getName(), "NODE_" + ChartModelEntity_.modelContexts.getName()))
               .build();

         // The last path segment is the plain uuid attribute name, not a "NODE_" segment, because
         // it selects a value on the final joined node instead of creating another join.
         var modelContextIdAttribute = AttributeFactory.create(ModelContextEntity_.uuid).withPath(
               List.of("NODE_" + ChartModelEntity_.modelContexts.getName(), ModelContextEntity_.uuid.getName())).build();

         // Only the three relation joins go into the join list; the UUID attribute is used below
         // as the restriction key.
         dataBuilder.getPathData().joins().addAll(List.of(vertexAttribute, modelAttribute, modelContextAttribute));
         // All values are joined into one comma-separated string, e.g.
         // ?modelContext=a&modelContext=b adds the single value "a,b" under the context UUID
         // attribute.
         restrictions.add(modelContextIdAttribute, String.join(",", modelContextValues));
      }

      // With no modelContext values nothing is joined or restricted and the query is unchanged.
      return RequestValidation.ok();
   }

   // Builds the read condition as an OR of up to three branches: the symbol's owner userId equals
   // userId and ownerRead is true; allRead is true; or, when groups is non-empty, the symbol's
   // group UUID is one of groups and groupRead is true. For example, a user in no groups matches
   // only their own symbols with ownerRead set plus every symbol with allRead set.
   @Override
   public SecurityRestriction getSecurityRestrictions(String userId, List<String> groups)
   {
      // Collects the branches; the method ORs them together at the end.
      var securityRestrictions = new ArrayList<SecurityRestriction>();

      // Owner restriction
      securityRestrictions.add(SecurityRestrictionFactory.create()
            .and(
                  SecurityRestrictionFactory
                        .create(AttributeFactory.create(UserEntity_.userId)
                              .withPath(List.of("NODE_" + getName(), "SECURITY_" + SymbolEntity_.owner.getName(),
                                    UserEntity_.userId.getName()))
                              .build())
                        .withValues(userId).build(),
                  SecurityRestrictionFactory.create(ownerReadAttribute).withValues("true").build())
            .build());

      // All read restriction
      securityRestrictions
            .add(SecurityRestrictionFactory.create(allReadAttribute).withValues("true").build());

      // Group restriction
      if (!groups.isEmpty())
      {
         // The group branch is built only for a non-empty list, so no membership test against an
         // empty value set is ever produced.
         securityRestrictions.add(SecurityRestrictionFactory.create()
               .and(
                     SecurityRestrictionFactory
                           .create(AttributeFactory.create(GroupEntity_.uuid)
                                 .withPath(List.of("NODE_" + getName(), "SECURITY_" + SymbolEntity_._group.getName(),
                                       GroupEntity_.uuid.getName()))
                                 .build())
                           .withValues(groups).build(),
                     SecurityRestrictionFactory.create(groupReadAttribute).withValues("true").build())
               .build());
      }

      // An empty userId or groups does not drop the allRead branch, which is always present.
      return SecurityRestrictionFactory.create().or(securityRestrictions).build();
   }

   // Supplies the joins that the security paths walk through: owner always, and group only when
   // useGroups is true. Both joins use the same "NODE_" + getName() and "SECURITY_" +
   // relation-name segments as the paths in getSecurityRestrictions, so a renamed segment has to
   // change in both methods.
   @Override
   public List<ResourceAttribute<?, ?>> getSecurityJoins(boolean useGroups)
   {
      var joins = new ArrayList<ResourceAttribute<?, ?>>();
      joins.add(AttributeFactory.create(SymbolEntity_.owner)
            .withPath(List.of("NODE_" + getName(), "SECURITY_" + SymbolEntity_.owner.getName())).build());

      if (useGroups)
      {
         joins.add(AttributeFactory.create(SymbolEntity_._group)
               .withPath(List.of("NODE_" + getName(), "SECURITY_" + SymbolEntity_._group.getName())).build());
      }

      // Returns one join when useGroups is false and two when it is true.
      return joins;
   }

   // Create-only checks run before the common ones and stop at the first failure: objectType must
   // be sent and not null, an explicit owner needs admin access, titles must be a non-empty map,
   // and every non-null title entry must provide title. For example,
   // {"objectType":"process","titles":{"<lang>":{"rawTitle":"x"}}} fails here with "Title is
   // mandatory but missing." although the same titles would pass on update.
   private RequestValidation validateCreateSymbol(MtbSymbolDto symbolDto)
   {
      // objectType and the title fields are tri-state (not provided, explicitly null or carrying a
      // value), and each failing state gets its own message.
      if (symbolDto.getObjectType().isNotProvided())
      {
         return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Object type is mandatory but missing.");
      }
      if (symbolDto.getObjectType().isExplicitNull())
      {
         return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Object type cannot be null.");
      }

      // Only a provided value triggers the admin check; an explicit null owner is left to the
      // common checks, which reject it.
      if (symbolDto.getOwner().isValueProvided() && !accessBean.isAdminAccess())
      {
         return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(),
               "Explicitly setting an owner is only allowed with admin access.");
      }

      var titles = symbolDto.getTitles();
      // Both a missing map and an empty {} are rejected.
      if (titles == null || titles.isEmpty())
      {
         return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Titles is mandatory but missing.");
      }

      // Null title entries are rejected by the common validation below
      if (titles.values().stream().anyMatch(mtbTitleDto -> mtbTitleDto != null && mtbTitleDto.getTitle().isNotProvided()))
      {
         // Checks only entries that are non-null; a null entry passes this test and is rejected by
         // the first check in validateCommonPropertyRestrictions.
         return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Title is mandatory but missing.");
      }

      // Reached only when every create-only check has passed.
      return validateCommonPropertyRestrictions(symbolDto);
   }

   // Update applies just the shared checks, so omitting any field, including objectType and
   // titles, is allowed.
   private RequestValidation validateUpdateSymbol(MtbSymbolDto symbolDto)
   {

      return validateCommonPropertyRestrictions(symbolDto);
   }

   // Checks shared by create and update. Each returns the first failure as a 400 with its own
   // message, and ok when all pass. Title entries are examined only when a titles map is present.
   private RequestValidation validateCommonPropertyRestrictions(MtbSymbolDto symbolDto)
   {

      var titles = symbolDto.getTitles();

      if (titles != null)
      {
         // A null entry, an explicit null title or an explicit null translated fails, e.g.
         // {"<lang>": {"title": null}}.
         if (titles.values().stream().anyMatch(
               mtbTitleDto -> mtbTitleDto == null || mtbTitleDto.getTitle().isExplicitNull() || mtbTitleDto.getTranslated().isExplicitNull()))
         {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Title or translated cannot be null.");
         }

         // An entry that provides none of title, translated and rawTitle, e.g. {"<lang>": {}},
         // fails; any one of the three is enough to pass.
         if (titles.values().stream()
               .anyMatch(mtbTitleDto -> mtbTitleDto == null || (mtbTitleDto.getTitle().isNotProvided() && mtbTitleDto.getTranslated()
                     .isNotProvided() && mtbTitleDto.getRawTitle().isNotProvided())))
         {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Some property must be set for the title.");
         }
      }

      // documents and breakdowns may be left out but not sent as an explicit null.
      if (symbolDto.getDocuments().isExplicitNull())
      {
         return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Documents cannot be null.");
      }

      if (symbolDto.getBreakdowns().isExplicitNull())
      {
         return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Breakdowns cannot be null.");
      }

      // Every document element must be non-null and carry both id and source, so [{"id":"x"}]
      // fails while an empty list passes.
      if (symbolDto.getDocuments().isValueProvided() && symbolDto.getDocuments().getValue().stream()
            .anyMatch(mtbDocumentIdDto -> mtbDocumentIdDto == null || mtbDocumentIdDto.getId() == null || mtbDocumentIdDto.getSource() == null))
      {
         return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Id and source must be set for documents.");
      }

      // Rejects only an explicit null owner; an owner that is left out passes.
      if (symbolDto.getOwner().isExplicitNull())
      {
         return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Owner is not allowed to be null.");
      }

      // After trimming, the reference ID must be one or more non-whitespace characters: " ref-1 "
      // passes, while "ref 1", "" and "   " fail.
      if (symbolDto.getReferenceId().isValueProvided() && !symbolDto.getReferenceId().getValue().trim().matches("\\S+"))
      {
         return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Reference ID can not have white spaces.");
      }

      // Reached only when none of the shared checks found a problem.
      return RequestValidation.ok();
   }

   // Handles the "deleted" parameter. When it is absent or a single "false", deleted symbols are
   // excluded; a single "true" leaves them in; any other value, or more than one value, gives a
   // 400. The comparison ignores case, so "TRUE" counts as true.
   public RequestValidation deletedRestriction(List<String> includeDeleted,
         MultivaluedMap<ResourceSingleAttribute<?, ?>, String> restrictions, QueryDataBuilder dataBuilder)
   {
      if (includeDeleted.isEmpty() || (includeDeleted.size() == 1 && includeDeleted.getFirst().equalsIgnoreCase("false")))
      {
         // The repository UUID is read back from the request's path restrictions. If none is found
         // the method throws InternalServerErrorException instead of returning a validation
         // failure.
         var repositoryUuid = QueryUtils.findPathRestrictionValue(dataBuilder.getPathData().pathRestrictions(), "repositories")
               .orElseThrow(() -> new InternalServerErrorException("Missing repository UUID in path"));

         UUID parsedRepositoryUuid;
         try
         {
            // A repository value that is not a UUID, which getSymbols accepts as a plain String,
            // becomes a 400 here rather than an exception.
            parsedRepositoryUuid = UUID.fromString(repositoryUuid);
         }
         catch (IllegalArgumentException ex)
         {
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Path parameter 'repositoryId' must be a valid UUID");
         }

         // Fetches the deleted symbols of this repository as UUID strings; symbolBean() is used so
         // the bean is found even if the injected field is null.
         final List<String> deletedModelUuids = symbolBean().getDeletedSymbolsIn(parsedRepositoryUuid);
         // When nothing is deleted, no notIn restriction is added and the query is left as it is.
         if (!deletedModelUuids.isEmpty())
         {
            // The exclusion is a notIn on the symbol UUID attribute, added directly to the query
            // data instead of the restriction map.
            dataBuilder.getQueryData().getRestrictions().add(QueryRestriction.notIn(symbolUuidAttribute, deletedModelUuids));
         }
      }
      else if (includeDeleted.size() != 1 || !includeDeleted.getFirst().equalsIgnoreCase("true"))
      {
         // Covers any list that is neither empty, a single "false" nor a single "true", e.g.
         // ["yes"] or ["true", "false"].
         return RequestValidation.failed(Response.Status.BAD_REQUEST,
               "Parameter 'includeDeleted' must be a single value that is either 'false' or 'true'");
      }

      // Reached when deleted symbols are excluded and when they are kept in with "true".
      return RequestValidation.ok();
   }

   // Returns the injected SymbolBean or, if that field is null, looks one up through CDI.current()
   // and stores it in the field so later calls reuse it. The GET handlers use this method, while
   // the write endpoints read the field directly.
   private SymbolBean symbolBean()
   {
      if (symbolBean == null)
      {
         symbolBean = CDI.current().select(SymbolBean.class).get();
      }

      return symbolBean;
   }

   // Same lazy pattern for LanguageBean: the injected instance if present, otherwise a CDI lookup
   // cached in the field; used by sortLanguageRestriction.
   private LanguageBean languageBean()
   {
      if (languageBean == null)
      {
         languageBean = CDI.current().select(LanguageBean.class).get();
      }

      return languageBean;
   }

}
