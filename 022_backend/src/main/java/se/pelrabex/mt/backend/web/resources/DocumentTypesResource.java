/*
 * Exposes the document types of a repository as a REST resource, mapped under
 * repositories/{repositoryId}/document-types. The constructor declares which entity attributes can
 * be selected, filtered and sorted. Reads are handed to QueryBean with a resource path built from
 * the path parameters. Create, update and delete each run a local validation method first and
 * return its error response early. The work itself is then delegated to DocumentTypeBean. Create
 * and update share validateCommonPropertiesForDocumentType, and each then adds its own bean-side
 * check. The sortLanguage query parameter needs a LanguageBean, which languageBean() supplies
 * lazily.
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
import jakarta.persistence.metamodel.Attribute;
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

import java.util.Map;
import java.util.UUID;

import se.pelrabex.jpaqueryframework.ejb.AbstractApiResource;
import se.pelrabex.jpaqueryframework.ejb.AttributeFactory;
import se.pelrabex.jpaqueryframework.ejb.AttributeSelectionParameters;
import se.pelrabex.jpaqueryframework.ejb.QueryBean;
import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingularAttribute;
import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;
import se.pelrabex.mt.backend.dto.MtbDocumentTypeDto;
import se.pelrabex.mt.backend.dto.MtbDocumentTypeLanguageDto;
import se.pelrabex.mt.backend.ejb.beans.LanguageBean;
import se.pelrabex.mt.backend.ejb.beans.documents.DocumentTypeBean;
import se.pelrabex.mt.backend.utils.DtoUtils;
import se.pelrabex.mt.backend.web.db.entities.DocumentTypeEntity;
import se.pelrabex.mt.backend.web.db.entities.DocumentTypeEntity_;
import se.pelrabex.mt.backend.web.db.entities.DocumentTypeLanguageEntity_;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity_;
import se.pelrabex.mt.backend.web.utils.Transforms;
import se.pelrabex.web.java.rest.CreatedResponse;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * The ApiNode value names this node for the query framework. The class-level RolesAllowed applies
 * to every endpoint below, since none of them declares its own roles.
 */
@ApiNode(value = "document-types")
@Path("repositories/{repositoryId}/document-types")
@RolesAllowed({"admin", "user", "application"})
public class DocumentTypesResource
    extends AbstractApiResource<DocumentTypeEntity> {

  // Static because the constructor passes it to super, where instance fields cannot yet be used.
  // It is the entity relation that the base class receives as the parent link to the repository.
  private static final SingularAttribute<DocumentTypeEntity, ?> parentRelationAttribute = DocumentTypeEntity_.repositoryEntity;
  // Built once and given to the base constructor as the identifying attribute. It is exposed under
  // the name "uuid" and is mandatory, so it is always part of the selected attributes.
  private static final ResourceSingularAttribute<DocumentTypeEntity, String> documentTypeUuidAttribute = AttributeFactory
      .<DocumentTypeEntity, String>create(
          DocumentTypeEntity_.uuid).withName("uuid").withMandatory(true).build();

  // Injected by JAX-RS per request. It is forwarded, unchanged, to QueryBean by both read
  // endpoints.
  @Context
  private SecurityContext securityContext;

  // Forwarded with the security context so that QueryBean sees the incoming servlet request.
  @Inject
  private HttpServletRequest httpRequest;

  // Runs the actual list and single-item queries; this class only assembles the arguments.
  @Inject
  private QueryBean queryBean;

  // Holds the business rules for document types. Its validate methods run after local validation,
  // and its create, update and delete methods run only once validation has passed.
  @Inject
  private DocumentTypeBean documentTypeBean;

  // May still be null when the sortLanguage handler first runs, so code reads it through
  // languageBean() rather than directly.
  @Inject
  private LanguageBean languageBean;

  // Runs before any field injection. For that reason everything here uses only static metadata,
  // and the one use of LanguageBean is deferred into a lambda.
  public DocumentTypesResource() {
    // The parent relation is passed as a raw Attribute, which drops the wildcard type of the
    // static field so that it matches the base constructor's parameter.
    super(DocumentTypeEntity.class, documentTypeUuidAttribute,
        (Attribute) parentRelationAttribute);

    // The identifier is also registered as an ordinary selectable attribute. The separate static
    // instance above only serves as the resource's id.
    addAttribute(
        AttributeFactory.<DocumentTypeEntity, String>create(DocumentTypeEntity_.uuid).withMandatory(true).build());
    // Plain scalar attributes like this one and historyEdited are returned as stored, with no
    // transformation.
    addAttribute(AttributeFactory
        .create(DocumentTypeEntity_.lastModified)
        .build());
    addAttribute(AttributeFactory
        .create(DocumentTypeEntity_.historyEdited)
        .build());
    // The stored value is passed through a transformation with ':' as the separator before it is
    // returned. This gives the array form shown for historyPath in the response examples.
    addAttribute(AttributeFactory
        .create(DocumentTypeEntity_.historyPath).withResultTransformation(
            historyPath -> Transforms.transformSeparatedString(historyPath, ":")).build());
    // Maps the languages collection, joined back through documentTypeEntity, and exposes it under
    // the name "titles". The nested title, translated and languageEntity(uuid, defaultLanguage)
    // attributes form each entry. transformLanguages then reshapes the rows into the per-language
    // object seen in the examples.
    addAttribute(AttributeFactory
        .create(DocumentTypeEntity_.languages, DocumentTypeLanguageEntity_.documentTypeEntity)
        .withResultTransformation(Transforms::transformLanguages).withName("titles").withAttributes(
        AttributeFactory.create(
            DocumentTypeLanguageEntity_.title).build(),
        AttributeFactory.create(
            DocumentTypeLanguageEntity_.translated).build(),
        AttributeFactory.create(
                DocumentTypeLanguageEntity_.languageEntity).withAttributes(
                AttributeFactory.create(LanguageEntity_.uuid).build()).withAttributes(
                AttributeFactory.create(LanguageEntity_.defaultLanguage).build())
            .build()).build());

    // Registers the nested language uuid path as an accepted query parameter, which the "language"
    // alias below depends on.
    addCustomQueryParam("titles.languageEntity.uuid");
    // The handler runs per request and passes the parsed params and the query builder to
    // LocalizedTitleSortSupport. It calls languageBean() at that time, not while constructing,
    // because the injected field is not yet set when this lambda is created.
    addCustomQueryParam("sortLanguage", (params, filterFieldNames, builder) ->
        LocalizedTitleSortSupport.configure(params, builder, languageBean()));
    // Lets clients write language=<uuid> instead of the longer nested path. Both names resolve to
    // the same custom parameter registered above.
    addQueryAlias("language", "titles.languageEntity.uuid");
  }

  // Lists document types; the Operation annotation only feeds the OpenAPI document and does not
  // affect request handling.
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(
      operationId = "getDocumentTypes",
      tags = {"Document types"},
      summary = "List document types",
      description = "Retrieve all document types for a repository.",
      parameters = {
          @Parameter(
              name = "sortLanguage",
              in = ParameterIn.QUERY,
              description = "Language UUID used when sortBy=titles.title. Defaults to the repository default language.",
              schema = @Schema(type = "string", format = "uuid")
          )
      },
      responses = {
          @ApiResponse(
              responseCode = "200",
              description = "A list of resource objects is returned.",
              content = @Content(
                  schema = @Schema(ref = "#/components/schemas/DocumentTypePage"),
                  mediaType = MediaType.APPLICATION_JSON,
                  examples = @ExampleObject("""
                          {
                              "startAt": 0,
                              "maxResults": 10,
                              "total": 4,
                              "data": [
                                  {
                                      "uuid": "1e5e3b98-ffa4-4e19-9206-f37ee762bb4e",
                                      "lastModified": "2017-05-24T13:50:00Z",
                                      "historyEdited": false,
                                      "historyPath": [
                                          "570cd4fe-23b6-4b02-a896-b32a9090ebb4",
                                          "c8ba7397-cf1d-4889-abee-a03546d01f33"
                                      ],
                                      "titles": {
                                          "b030a9f8-a89c-41c4-a972-0da5763c4d95": {
                                              "title": "Checklist"
                                          }
                                      }
                                  },
                                  {
                                      "uuid": "c76651a3-e680-407b-83dc-1fa22b2c90ff",
                                      "lastModified": "2017-05-24T13:50:05Z",
                                      "historyEdited": false,
                                      "historyPath": [
                                          "aaa1985d-ec6c-4e52-a720-7ca49e680d53",
                                          "348ceccd-216b-42b8-8cea-7a724a971156"
                                      ],
                                      "titles": {
                                          "b030a9f8-a89c-41c4-a972-0da5763c4d95": {
                                              "title": "Template"
                                          }
                                      }
                                  }
                              ]
                          }
                      """)
              )),
          @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
          @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
          @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
          @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Examplesoft Support if you are using a hosted service.")
      }
  )
  public Response getDocumentTypes(
      @Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) @PathParam("repositoryId") String repositoryUuid,
      @BeanParam AttributeSelectionParameters selectionParameters,
      @BeanParam ResourceListParameters listParameters,
      @Context UriInfo uriInfo) {

    // The repository id is taken as a String here and inserted into the resource path unchanged,
    // so no UUID conversion happens on this endpoint. An absent projection or field list becomes
    // null, and the paging, sorting and filter values are forwarded as the bean params hold them.
    return queryBean.getResources(
        "repositories/%s/document-types".formatted(repositoryUuid),
        selectionParameters.getProjection().map(Enum::name).orElse(null),
        selectionParameters.getFields().orElse(null),
        listParameters.getStartAt(), listParameters.getMaxResults(),
        listParameters.getSortBy(), listParameters.getAscending(),
        listParameters.getFilter(), listParameters.getFilterFields(),
        uriInfo, securityContext, httpRequest);
  }

  // Fetches one document type by its id within a repository; the 404 response is documented here
  // but produced by the query layer.
  @GET
  @Path("{documentTypeId}")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(
      operationId = "getDocumentType",
      tags = {"Document types"},
      summary = "Get a document type",
      description = "Retrieve a specific document type for a repository.",
      responses = {
          @ApiResponse(
              responseCode = "200",
              description = "A resource object is returned.",
              content = @Content(
                  schema = @Schema(ref = "#/components/schemas/DocumentTypeView"),
                  mediaType = MediaType.APPLICATION_JSON,
                  examples = @ExampleObject("""
                              {
                                  "uuid": "1e5e3b98-ffa4-4e19-9206-f37ee762bb4e",
                                  "lastModified": "2017-05-24T13:50:00Z",
                                  "historyEdited": false,
                                  "historyPath": [
                                      "570cd4fe-23b6-4b02-a896-b32a9090ebb4",
                                      "c8ba7397-cf1d-4889-abee-a03546d01f33"
                                  ],
                                  "titles": {
                                      "b030a9f8-a89c-41c4-a972-0da5763c4d95": {
                                          "title": "Checklist"
                                      }
                                  }
                              }
                      """)
              )),
          @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
          @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
          @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
          @ApiResponse(responseCode = "404", description = "Resource not found"),
          @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Examplesoft Support if you are using a hosted service.")
      }
  )
  public Response getDocumentType(
      @PathParam("repositoryId") @Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) UUID repositoryUuid,
      @PathParam("documentTypeId") @Parameter(description = "The UUID of the document type.", example = "ab553e84-5d6b-416d-a810-10007170b837", schema = @Schema(type = "string", format = "uuid")) UUID documentTypeUuid,
      @BeanParam AttributeSelectionParameters selectionParameters,
      @Context UriInfo uriInfo) {

    // Both ids are UUIDs, so a value that UUID.fromString rejects fails parameter conversion
    // before this method is entered. The formatted path, for example
    // "repositories/5bda.../document-types/ab55...", is what QueryBean resolves, and the
    // projection enum is passed by its name.
    return this.queryBean.getSingleResource(
        "repositories/%s/document-types/%s".formatted(repositoryUuid,
            documentTypeUuid),
        selectionParameters.getProjection().map(Enum::name).orElse(null),
        selectionParameters.getFields().orElse(null), uriInfo,
        this.securityContext, this.httpRequest);
  }

  // Creates a document type from a titles map keyed by language UUID; at least one title is
  // required, as enforced by the validation below.
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(
      operationId = "createDocumentType",
      tags = {"Document types"},
      summary = "Create document type",
      description = "Created. Request has been successfully created",
      requestBody = @RequestBody(
          description = "The document type to create",
          content = @Content(schema = @Schema(implementation = MtbDocumentTypeDto.class),
              mediaType = MediaType.APPLICATION_JSON,
              examples = {
                  @ExampleObject(
                      name = "Minimal",
                      summary = "Required fields only",
                      description = "Smallest valid payload containing one title entry.",
                      value = """
                          {
                              "titles": {
                                  "e72c836f-5658-4c9f-a20a-e97ef0c2ef97": {
                                      "title": "Document type language 1"
                                  }
                              }
                          }
                          """),
                  @ExampleObject(
                      name = "With optional properties",
                      summary = "Payload with optional flags",
                      description = "Includes optional translated property in the title.",
                      value = """
                          {
                              "titles": {
                                  "e72c836f-5658-4c9f-a20a-e97ef0c2ef97": {
                                      "title": "Document type language 1",
                                      "translated": true
                                  }
                              }
                          }
                          """)
              }),
          required = true
      ),
      responses = {
          @ApiResponse(
              responseCode = "201",
              description = "Created. Request has been successfully created",
              content = @Content(schema = @Schema(implementation = MtbDocumentTypeDto.class),
                  mediaType = MediaType.APPLICATION_JSON,
                  examples = @ExampleObject("""
                              {
                                  "uuid": "a1175f5a-0e17-4cea-9ba3-eed312d0971a",
                                  "titles": {
                                      "b030a9f8-a89c-41c4-a972-0da5763c4d95": {
                                          "uuid": "309bb88b-a4a4-4761-aa31-8ac85bf3a915",
                                          "title": "Document type language 1",
                                          "documentTypeUuid": "a1175f5a-0e17-4cea-9ba3-eed312d0971a",
                                          "languageUuid": "b030a9f8-a89c-41c4-a972-0da5763c4d95",
                                          "translated": true
                                      }
                          }
                      }
                      """)
              )),
          @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
          @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
          @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
          @ApiResponse(responseCode = "404", description = "Resource not found"),
          @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Examplesoft Support if you are using a hosted service.")
      }
  )
  public Response createDocumentType(
      @RequestBody MtbDocumentTypeDto mtbDocumentTypeDto,
      @PathParam("repositoryId") @Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) UUID repositoryUuid,
      @Context UriInfo uriInfo) {
    // Validation runs before any bean call, so a rejected request never reaches
    // createDocumentType.
    var validation = validateCreateDocumentType(mtbDocumentTypeDto,
        repositoryUuid);
    if (validation.failed()) {
      return validation.response();
    }

    // The bean returns the stored form of the DTO, and that form, not the request body, becomes
    // the response entity.
    final MtbDocumentTypeDto createdDocumentsDto = documentTypeBean.createDocumentType(
        mtbDocumentTypeDto, repositoryUuid);
    // Builds the 201 response from the created DTO. The builder is given the request UriInfo and
    // an id supplier that reads the DTO's uuid, so the id comes from what was stored.
    return CreatedResponse.entity(createdDocumentsDto)
        .uriInfo(uriInfo)
        .id(DtoUtils.idSupplier(createdDocumentsDto,
            MtbDocumentTypeDto::getUuid))
        .build();
  }

  // Validation for create has two stages: first the shared structural checks, then the bean's
  // create-specific rules.
  private RequestValidation validateCreateDocumentType(
      MtbDocumentTypeDto mtbDocumentTypeDto,
      UUID repositoryUuid) {
    // A failure here is returned as is, so the bean's create check only sees a body that has a
    // repository id and non-empty, non-blank titles.
    var commonPropertyValidation = validateCommonPropertiesForDocumentType(
        mtbDocumentTypeDto, repositoryUuid);
    if (commonPropertyValidation.failed()) {
      return commonPropertyValidation;
    }
    // The result of this bean check is not inspected, so this method returns ok whenever the call
    // returns normally.
    documentTypeBean.validateDocumentTypePropertiesForCreate(mtbDocumentTypeDto,
        repositoryUuid);
    return RequestValidation.ok();
  }

  // Shared by create and update, and it stops at the first rule that fails. The order is:
  // repository id, then body, then a non-empty titles map, then a non-null title wrapper per
  // entry, then the content of each title.
  private RequestValidation validateCommonPropertiesForDocumentType(
      MtbDocumentTypeDto mtbDocumentTypeDto, UUID repositoryUuid) {
    // The check against null is what matters here, because a null UUID cannot be turned into a
    // string at all; the string checks only apply once it is non-null.
    if (repositoryUuid == null || repositoryUuid.toString().isEmpty() || repositoryUuid.toString().isBlank()) {
      return RequestValidation.failed(Response.Status.BAD_REQUEST,
          "No repository id provided.");
    }
    // This check has to precede the titles checks, which call methods on the body.
    if (mtbDocumentTypeDto == null) {
      return RequestValidation.failed(Response.Status.BAD_REQUEST,
          "No request body.");
    }
    // An empty map is rejected just like a missing one. For example, {"titles": {}} gets a 400
    // here.
    if (mtbDocumentTypeDto.getTitles() == null || mtbDocumentTypeDto.getTitles().isEmpty()) {
      return RequestValidation.failed(Response.Status.BAD_REQUEST,
          "Document type titles must be provided when updating a document type.");
    }
    // This loop guarantees that every value and its title wrapper are non-null before the stream
    // below calls methods on getTitle(). Without it, an entry such as {"lang": {}} could throw
    // instead of returning 400.
    for (Map.Entry<UUID, MtbDocumentTypeLanguageDto> entry : mtbDocumentTypeDto.getTitles()
        .entrySet()) {
      MtbDocumentTypeLanguageDto languageDto = entry.getValue();
      // The error message names the offending language key. For example, {"titles": {"e72c...":
      // null}} yields "Title entry must be provided for language e72c...".
      if (languageDto == null || languageDto.getTitle() == null) {
        return RequestValidation.failed(Response.Status.BAD_REQUEST,
            "Title entry must be provided for language %s.".formatted(entry.getKey()));
      }
    }
    // This check catches wrappers that exist but carry no usable text: titles that are not
    // provided, explicitly null, empty, or only whitespace. Because the terms are joined with ||,
    // getValue() is reached only after isNotProvided() and isExplicitNull() are both false. For
    // example, {"title": "   "} passes the loop above but matches isBlank() here, so the request
    // gets a 400.
    boolean isInvalid = mtbDocumentTypeDto.getTitles()
        .entrySet().stream()
        .anyMatch(entry -> entry == null
                                                      || entry.getKey() == null
                                                      || entry.getValue() == null
                                                      || (entry.getKey() == null
                                                          || entry.getKey()
                                                          .toString()
                                                          .isEmpty())
                                                      || (entry.getKey() == null
                                                          || entry.getKey()
                                                          .toString()
                                                          .isBlank())
                                                      || entry.getValue()
                                                      .getTitle().isNotProvided() || entry.getValue()
                                                      .getTitle().isExplicitNull()
                                                      || entry.getValue()
                                                      .getTitle().getValue().isEmpty()
                                                      || entry.getValue()
                                                      .getTitle().getValue().isBlank());
    // A single generic message covers every entry flagged by the stream; unlike the loop above, it
    // does not name the language.
    if (isInvalid) {
      return RequestValidation.failed(Response.Status.BAD_REQUEST,
          "One or more titles are missing or empty.");
    }

    // Reached only when every title entry has a non-blank value.
    return RequestValidation.ok();
  }

  // Applies partial changes to a document type; the body uses the same titles map and passes
  // through the same shared validation as create.
  @PATCH
  @Path("{documentTypeId}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Operation(
      operationId = "updateDocumentType",
      tags = {"Document types"},
      summary = "Update document type",
      description = "Update properties of a specific document type for a repository.",
      requestBody = @RequestBody(
          description = "The document type to update",
          content = @Content(schema = @Schema(implementation = MtbDocumentTypeDto.class),
              mediaType = MediaType.APPLICATION_JSON,
              examples = @ExampleObject(
                  name = "Default",
                  summary = "Typical update payload",
                  description = "Updates a title and translated status for one language.",
                  value = """
                      {
                          "titles": {
                              "b030a9f8-a89c-41c4-a972-0da5763c4d95": {
                                  "title": "Checklist",
                                  "translated" : false
                              }
                          }
                      }
                      """)),
          required = true
      ),
      responses = {
          @ApiResponse(responseCode = "200", description = "A resource object is returned."),
          @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
          @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
          @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
          @ApiResponse(responseCode = "404", description = "Resource not found"),
          @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Examplesoft Support if you are using a hosted service.")
      }
  )
  public Response updateDocumentType(
      @RequestBody MtbDocumentTypeDto mtbDocumentTypeDto,
      @PathParam("repositoryId") @Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) UUID repositoryUuid,
      @PathParam("documentTypeId") @Parameter(description = "The UUID of the document type.", example = "ab553e84-5d6b-416d-a810-10007170b837", schema = @Schema(type = "string", format = "uuid")) UUID documentTypeUuid) {
    // The document type id from the path is used only in validation; a failure short-circuits
    // before any update.
    var validation = validateUpdateDocumentTypePatchRequest(mtbDocumentTypeDto,
        repositoryUuid, documentTypeUuid);
    if (validation.failed()) {
      return validation.response();
    }

    // The bean receives the validated body and the repository id. The method then answers 200 with
    // no entity.
    documentTypeBean.updateDocumentType(mtbDocumentTypeDto,
        repositoryUuid);
    return Response.ok().build();
  }

  // The same two-stage pattern as create, except that the bean step also receives the document
  // type id.
  private RequestValidation validateUpdateDocumentTypePatchRequest(
      MtbDocumentTypeDto mtbDocumentTypeDto, UUID repositoryUuid,
      UUID documentTypeUuid) {
    // Update requires at least one valid title too, so a PATCH that carries only other properties
    // is rejected here.
    var commonPropertyValidation = validateCommonPropertiesForDocumentType(
        mtbDocumentTypeDto, repositoryUuid);
    if (commonPropertyValidation.failed()) {
      return commonPropertyValidation;
    }
    // As with create, the bean's result is ignored and ok is returned once the call completes.
    documentTypeBean.validateDocumentTypePropertiesForUpdate(mtbDocumentTypeDto,
        documentTypeUuid, repositoryUuid);
    return RequestValidation.ok();
  }

  // Deletes one document type by its id within a repository.
  @DELETE
  @Path("{documentTypeId}")
  @Operation(
      operationId = "deleteDocumentType",
      tags = {"Document types"},
      summary = "Delete document type",
      description = "Delete a specific document type for a repository.",
      responses = {
          @ApiResponse(responseCode = "200", description = "A resource object is returned."),
          @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
          @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
          @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
          @ApiResponse(responseCode = "404", description = "Resource not found"),
          @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Examplesoft Support if you are using a hosted service.")
      }
  )
  public Response deleteDocumentType(
      @PathParam("repositoryId") @Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) UUID repositoryUuid,
      @PathParam("documentTypeId") @Parameter(description = "The UUID of the document type.", example = "ab553e84-5d6b-416d-a810-10007170b837", schema = @Schema(type = "string", format = "uuid")) UUID documentTypeUuid) {
    // All validation, including the bean's delete check, is complete before the delete runs.
    var validation = validateDocumentTypeForDelete(repositoryUuid, documentTypeUuid);
    if (validation.failed()) {
      return validation.response();
    }

    // The delete runs only after both ids passed validation. The response that follows is a bare
    // 200 with no body.
    documentTypeBean.deleteDocumentType(repositoryUuid, documentTypeUuid);

    return Response.ok().build();
  }

  // It does not reuse the shared validator because there is no body to check, only the two path
  // ids.
  private RequestValidation validateDocumentTypeForDelete(UUID repositoryUuid,
      UUID documentTypeUuid) {
    // The null check is the operative part; a converted UUID is never null unless the parameter
    // was absent.
    if (repositoryUuid == null || repositoryUuid.toString().isEmpty() || repositoryUuid.toString().isBlank()) {
      return RequestValidation.failed(Response.Status.BAD_REQUEST,
          "No repository id provided.");
    }
    // This check follows the repository check, so a request missing both ids reports only the
    // repository id.
    if (documentTypeUuid == null || documentTypeUuid.toString().isEmpty() || documentTypeUuid.toString().isBlank()) {
      return RequestValidation.failed(Response.Status.BAD_REQUEST,
          "No document type id provided.");
    }
    // Both ids are passed to the bean so that it can check the document type against the
    // repository.
    documentTypeBean.validateDocumentTypeForDelete(repositoryUuid,
        documentTypeUuid);
    return RequestValidation.ok();
  }

  // Looks the bean up through CDI when it has not been injected.
  private LanguageBean languageBean() {
    // The CDI lookup result is stored in the field, so later sort requests reuse it instead of
    // looking it up again.
    if (languageBean == null) {
      // CDI.current() resolves the container for the current application, and get() returns a
      // LanguageBean instance from it.
      languageBean = CDI.current().select(LanguageBean.class)
          .get();
    }
    return languageBean;
  }

}
