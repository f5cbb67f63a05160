/*
 * Exposes the languages of one repository as a REST collection under
 * repositories/{repositoryId}/languages, with list, single read, create, partial update and
 * delete. Reads go straight to the query framework: the constructor registers which entity
 * attributes can be returned and how, and the two GET methods forward the path, projection, field,
 * paging, sort and filter parameters to the query bean. Writes take a language DTO and run a chain
 * of request validations built from the private checks below and the shared Validator. If any
 * check failed they return that check's response; otherwise they call the language bean. Update
 * and delete first load the entity by language and repository UUID, so existence, ownership and
 * default-language rules can be checked against it.
 */
package se.pelrabex.mt.backend.web.resources;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.annotation.security.RolesAllowed;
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

import java.util.UUID;
import java.util.logging.Logger;

import se.pelrabex.jpaqueryframework.ejb.AbstractApiResource;
import se.pelrabex.jpaqueryframework.ejb.AttributeFactory;
import se.pelrabex.jpaqueryframework.ejb.AttributeSelectionParameters;
import se.pelrabex.jpaqueryframework.ejb.Projection;
import se.pelrabex.jpaqueryframework.ejb.QueryBean;
import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingularAttribute;
import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;
import se.pelrabex.mt.backend.dto.MtbLanguageDto;
import se.pelrabex.mt.backend.ejb.beans.AccessBean;
import se.pelrabex.mt.backend.ejb.beans.LanguageBean;
import se.pelrabex.mt.backend.ejb.beans.RepositoryBean;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity_;
import se.pelrabex.mt.backend.web.utils.LanguageFlagIconHelper;
import se.pelrabex.mt.backend.web.utils.Validator;
import se.pelrabex.web.java.rest.CreatedResponse;
import se.pelrabex.web.java.rest.RequestValidation;

@ApiNode("languages")
@Path("repositories/{repositoryId}/languages")
@RolesAllowed({"admin","user","application"})
public class LanguagesResource extends AbstractApiResource<LanguageEntity>{

    // The association from a language to its owning repository. It is passed to the base class as
    // the parent relation, which ties every language to the repository UUID in the URL.
    private static final SingularAttribute<LanguageEntity, ?> parentRelationAttribute = LanguageEntity_.repositoryEntity;
    // The uuid attribute, built as mandatory, serves as the resource identifier passed to the base
    // class. It is the same UUID that appears as {languageId} in the item paths.
    private static final ResourceSingularAttribute<LanguageEntity, String> languageIdAttribute
            = AttributeFactory.create(LanguageEntity_.uuid).withMandatory(true).build();

    // Injected per request by JAX-RS. It is used only by forwarding it to the query bean in the
    // two GET methods.
    @Context
    private SecurityContext securityContext;

    // The current servlet request. Like the security context, it is used only as an argument to
    // the query bean calls.
    @Inject
    private HttpServletRequest httpRequest;

    // Runs the framework queries behind both GET endpoints. It takes a resource path string
    // instead of entities.
    @Inject
    private QueryBean queryBean;

    // Does the actual loading, creating, updating and deleting of languages. Update and delete
    // pass it the internal entity id, not the public UUID.
    @Inject
    private LanguageBean languageBean;

    // Passed to Validator.validateAccess together with the repository UUID as the last check in
    // each write chain.
    @Inject
    private AccessBean accessBean;

    @Inject
    private RepositoryBean repositoryBean;


    @Inject
    private Logger logger;


    // Wires the resource into the query framework. The base constructor receives the entity class,
    // the identifying attribute and the parent relation. Each addAttribute call then registers an
    // entity field that responses may contain, and the projection call names a reduced field set.
    public LanguagesResource() {
        super(LanguageEntity.class, languageIdAttribute, parentRelationAttribute);
        // The uuid is registered again as a returnable attribute and marked mandatory, in the same
        // way as the identifier attribute above.
        this.addAttribute(AttributeFactory
                .create(LanguageEntity_.uuid)
                .withMandatory(true)
                .build());
        this.addAttribute(AttributeFactory.create(LanguageEntity_.defaultLanguage).build());
        this.addAttribute(AttributeFactory.create(LanguageEntity_.name).build());
        addAttribute(AttributeFactory.create(LanguageEntity_.iso).build());
        this.addAttribute(AttributeFactory.create(LanguageEntity_.hyphenationDictionary).build());
        // The stored icon value is not returned as is. The result transformation passes its string
        // form through LanguageFlagIconHelper.toPublicIconUrl, so clients get a public icon URL
        // such as the one in the examples. A null icon stays null instead of being converted.
        this.addAttribute(AttributeFactory
                .create(LanguageEntity_.icon)
                .withResultTransformation(iconValue -> iconValue == null ? null : LanguageFlagIconHelper.toPublicIconUrl(iconValue.toString()))
                .build());

        // The SIMPLE projection limits output to uuid, name and icon. A request that selects this
        // projection gets only those three fields, not defaultLanguage, iso or
        // hyphenationDictionary.
        this.addProjection(Projection.SIMPLE, LanguageEntity_.uuid, LanguageEntity_.name, LanguageEntity_.icon);
        

    }

    // Lists the languages of a repository, one page at a time. The repository id arrives as a
    // plain String and is inserted into the query path without being parsed as a UUID here.
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
            operationId = "getLanguages",
            tags = "Languages",
            summary = "List languages",
            description = "Retrieve all languages for a repository",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "A list of resource objects is returned.",
                            content = {
                                    @Content(
                                            schema = @io.swagger.v3.oas.annotations.media.Schema(
                                                    ref = "#/components/schemas/LanguagePage"
                                            ),
                                            mediaType = MediaType.APPLICATION_JSON,
                                            examples = {
                                                    @ExampleObject("""
                                                        {
                                                            "startAt": 0,
                                                            "maxResults": 10,
                                                            "total": 1,
                                                            "data": [
                                                                {
                                                                    "uuid": "b030a9f8-a89c-41c4-a972-0da5763c4d95",
                                                                    "defaultLanguage": true,
                                                                    "name": "English",
                                                                    "iso": null,
                                                                    "hyphenationDictionary": null,
                                                                    "icon": "/api/v1/icons/flag_great_britain.png?size=16"
                                                                }
                                                            ]
                                                        }
                                                        """)
                                            }
                                    )
                            }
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
    public Response getLanguages(
            @Parameter(
                    description = "The UUID of the repository.",
                    example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                    schema = @Schema(type = "string",format = "uuid")
            )
            @PathParam("repositoryId") String repositoryUuid,
            @BeanParam AttributeSelectionParameters selectionParameters,
            @BeanParam ResourceListParameters listParameters,
            @Context UriInfo uriInfo
    ){


        // The path string repeats the class-level template with the repository id filled in, for
        // example "repositories/5bda.../languages". An absent projection becomes null and is
        // otherwise sent as its enum constant name. Absent fields also become null. The paging,
        // sort and filter values from the list parameters are passed on unchanged.
        return queryBean.getResources("repositories/%s/languages".formatted(repositoryUuid),
                selectionParameters.getProjection().map(Enum::name).orElse(null),
                selectionParameters.getFields().orElse(null),listParameters.getStartAt(),
                listParameters.getMaxResults(),
                listParameters.getSortBy(),
                listParameters.getAscending(),
                listParameters.getFilter(),
                listParameters.getFilterFields(),
                uriInfo,
                securityContext, httpRequest);
    }

    // Reads one language through the query framework. Both path ids are typed as UUID, so JAX-RS
    // converts them before the method body runs.
    @GET
    @Path("{languageId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
            operationId = "getLanguage",
            tags = "Languages",
            summary = "Get a language",
            description = "Retrieve a specific language for a repository",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "A resource object is returned.",
                            content = {
                                    @Content(
                                            schema = @io.swagger.v3.oas.annotations.media.Schema(
                                                    ref = "#/components/schemas/LanguageView"
                                            ),
                                            mediaType = MediaType.APPLICATION_JSON,
                                            examples = {
                                                    @ExampleObject("""
                                                {
                                                    "uuid": "b030a9f8-a89c-41c4-a972-0da5763c4d95",
                                                    "defaultLanguage": true,
                                                    "name": "English",
                                                    "iso": null,
                                                    "hyphenationDictionary": null,
                                                    "icon": "/api/v1/icons/flag_great_britain.png?size=16"
                                                }
                                                """)
                                            }
                                    )
                            }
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
                            responseCode = "404",
                            description = "Resource not found"
                    ),
                    @ApiResponse(
                            responseCode = "500",
                            description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
                    )
            }
    )
    public Response getLanguage(
            @Parameter(
                    description = "The UUID of the repository.",
                    example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                    schema = @Schema(type = "string",format = "uuid")
            )
            @PathParam("repositoryId") UUID repositoryUuid,
            @Parameter(
                    description = "The UUID of the language.",
                    example = "1ca77c05-a2c4-451a-8705-9e70a0a8acf8",
                    schema = @Schema(type = "string",format = "uuid")
            )
            @PathParam("languageId") UUID languageUuid,
            @BeanParam AttributeSelectionParameters selectionParameters,
            @Context UriInfo uriInfo
    ){

        // Formatting the two UUIDs gives the item path, for example
        // "repositories/<repo>/languages/<lang>". Which of the registered attributes are returned
        // depends on the optional projection and fields, each sent as null when absent.
        return queryBean.getSingleResource("repositories/%s/languages/%s".formatted(repositoryUuid,languageUuid),
                selectionParameters.getProjection().map(Enum::name).orElse(null),
                selectionParameters.getFields().orElse(null)
                , uriInfo
                , securityContext
                , httpRequest);
    }

    // Creates a language in the repository and answers with the created DTO. The request body is
    // bound to MtbLanguageDto from JSON.
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
            operationId = "createLanguage",
            tags = "Languages",
            summary = "Create a new language",
            description = "Creates a new language associated with a specific repository.",
            requestBody = @RequestBody(
                    description = "Language data to create",
                    required = true,
                    content = @Content(
                            schema = @Schema(implementation = MtbLanguageDto.class),
                            examples = {
                                    @ExampleObject(
                                            name = "Default",
                                            value = """
                                        {
                                            "name": "English"
                                        }
                                        """
                                    ),
                                    @ExampleObject(
                                            name = "With additional properties",
                                            value = """
                                        {
                                            "name": "English",
                                            "icon": "/api/v1/icons/flag_great_britain.png?size=16",
                                            "iso": "en",
                                            "defaultLanguage": true,
                                            "hyphenationDictionary": "",
                                            "copyFromLanguageUuid": "b030a9f8-a89c-41c4-a972-0da5763c4d95"
                                        }
                                        """
                                    )
                            }
                    )
            ),
            responses = {
                    @ApiResponse(
                            responseCode = "201",
                            description = "Created. Request has been successfully created",
                            content = {
                                    @Content(
                                            schema = @Schema(implementation = MtbLanguageDto.class),
                                            mediaType = MediaType.APPLICATION_JSON,
                                            examples = {
                                                    @ExampleObject(
                                                            """
                                                                    {
                                                                        "uuid": "e72c836f-5658-4c9f-a20a-e97ef0c2ef97",
                                                                        "name": "English",
                                                                        "icon": "/api/v1/icons/flag_great_britain.png?size=16",
                                                                        "defaultLanguage": true,
                                                                        "hyphenationDictionary": ""
                                                                    }
                                                                    """
                                                    )
                                            }
                                    )
                            }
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
                            responseCode = "404",
                            description = "Resource not found"
                    ),
                    @ApiResponse(
                            responseCode = "500",
                            description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
                    )
            }
    )
    public Response createLanguage(@Parameter(
            description = "The UUID of the repository.",
            example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
            schema = @Schema(type = "string",format = "uuid")
    )
                                   @PathParam("repositoryId") UUID repositoryUuid,
                                   @Context UriInfo uriInfo,
                                   MtbLanguageDto dto) {

        // The checks are chained in this order. The null check comes before validateDtoFields
        // because that method reads the DTO's getters, and the create flag true turns on the
        // create-only rules, such as requiring a name. The access check on the repository is
        // placed last.
        RequestValidation validation = Validator.validateNotNull(dto)
            .and(prev -> validateDtoFields(dto, true))
            .and(prev -> Validator.validateAccess(accessBean, repositoryUuid));
        
        // When any check in the chain reports failure, its prepared response, such as a 400 with a
        // message, is returned and nothing is created.
        if (validation.failed()) return validation.response();

        // The bean receives the validated DTO and the repository UUID. It returns a DTO that
        // carries the generated uuid, which the response below uses.
        MtbLanguageDto createdEntity = languageBean.create(dto, repositoryUuid);

        // The created response is built from the returned DTO and the request URI info. Its id is
        // supplied as a method reference to the new language's uuid, so it comes from the stored
        // result and not from the request body.
        return CreatedResponse
                .entity(createdEntity)
                .uriInfo(uriInfo)
                .id(createdEntity::getUuid)
                .build();
    }

    // Partially updates one language. Fields left out of the body, or null in it, are not
    // validated as changes; see validateDtoFields with the create flag false.
    @PATCH
    @Path("{languageId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
            operationId = "updateLanguage",
            tags = "Languages",
            summary = "Update an existing language partially",
            description = "Applies a partial update to an existing language. Only fields provided in the request body will be updated.",
            requestBody = @RequestBody(
                    description = "Language data to update. Only non-null fields will be applied.",
                    required = true,
                    content = @Content(
                            schema = @Schema(implementation = MtbLanguageDto.class),
                            examples = {
                                    @ExampleObject(
                                            name = "Default",
                                            value = """
                                                    {
                                                        "defaultLanguage": true,
                                                        "name": "English",
                                                        "iso": "iso",
                                                        "hyphenationDictionary": "hyphen",
                                                        "icon": "/api/v1/icons/flag_great_britain.png?size=16"
                                                    }
                                                    """
                                    )
                            }
                    )
            ),
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "A success message."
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
                            responseCode = "404",
                            description = "Resource not found"
                    ),
                    @ApiResponse(
                            responseCode = "500",
                            description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
                    )
            }
    )
    public Response updateLanguage(@Parameter(
            description = "The UUID of the repository.",
            example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
            schema = @Schema(type = "string",format = "uuid")
    )
                                   @PathParam("repositoryId") UUID repositoryUuid,
                                   @Parameter(
                                           description = "The UUID of the language.",
                                           example = "e5cbac72-b6b4-4193-a421-a61033e474b3",
                                           schema = @Schema(type = "string",format = "uuid")
                                   )
                                   @PathParam("languageId") UUID languageUuid,
                                   MtbLanguageDto dto) {

        // The entity is loaded before validation because the existence, ownership and
        // default-language checks all need it. It may be null when no language matches the two
        // UUIDs, a case validateEntityExists is there to report.
        LanguageEntity language = languageBean.getLanguageByUuid(languageUuid, repositoryUuid);

        // Order matters here. validateUpdateLanguageRestrictions calls
        // language.isDefaultLanguage(), so it must stay after the existence check, and the DTO
        // checks must stay after the null check on the body. The false flag selects update rules:
        // the name is optional, and copyFromLanguageUuid is rejected.
        RequestValidation validation = Validator.validateNotNull(dto)
            .and(prev -> validateDtoFields(dto, false))
            .and(prev -> Validator.validateEntityExists(language))
            .and(prev -> Validator.validateOwnership(language, repositoryUuid))
            .and(prev -> validateUpdateLanguageRestrictions(language, dto))
            .and(prev -> Validator.validateAccess(accessBean, repositoryUuid));

        // A failed chain returns its own response, and the entity is left untouched.
        if (validation.failed()) return validation.response();

        // The update is keyed by the entity's internal id taken from the loaded row, not by the
        // UUID from the path. The ownership check above is what ties that row to this repository.
        languageBean.update(language.getId(), dto);

        // Success is a 200 with an empty body. The updated language is not echoed back.
        return Response.ok().build();
    }

    // Deletes one language of a repository and answers 204 with no body.
    @DELETE
    @Path("{languageId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
            operationId = "deleteLanguage",
            tags = "Languages",
            summary = "Delete a language",
            description = "Deletes a specific language from a repository.",
            responses = {
                    @ApiResponse(
                            responseCode = "204",
                            description = "No Content. Server successfully processed the request but returned no content."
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
                            responseCode = "404",
                            description = "Resource not found"
                    ),
                    @ApiResponse(
                            responseCode = "500",
                            description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
                    )
            }
    )
    public Response deleteLanguage(@Parameter(
            description = "The UUID of the repository.",
            example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
            schema = @Schema(type = "string",format = "uuid")
    )
                                   @PathParam("repositoryId") UUID repositoryUuid,
                                   @Parameter(
                                           description = "The UUID of the language.",
                                           example = "e5cbac72-b6b4-4193-a421-a61033e474b3",
                                           schema = @Schema(type = "string",format = "uuid")
                                   )
                                   @PathParam("languageId") UUID languageUuid) {

        // The lookup uses both UUIDs, as in update. A null result is left for validateEntityExists
        // to turn into an error response.
        LanguageEntity language = languageBean.getLanguageByUuid(languageUuid, repositoryUuid);

        // This chain has no body checks, because DELETE takes no DTO. Existence must come first,
        // since the ownership check works on the loaded entity.
        RequestValidation validation = Validator.validateEntityExists(language)
                .and(prev -> Validator.validateOwnership(language, repositoryUuid))
                .and(prev -> Validator.validateAccess(accessBean, repositoryUuid));

        if (validation.failed()) return validation.response();

        // As in update, the internal id of the loaded entity is passed, not the path UUID.
        languageBean.delete(language.getId());

        return Response.noContent().build();
    }

    // Field rules shared by create and update, returned as the first failure found or ok. A null
    // field means "not given". With isCreate false, a missing name is therefore allowed, but a
    // name that is present must not be blank.
    private RequestValidation validateDtoFields(MtbLanguageDto dto, boolean isCreate) {
        // A client-supplied uuid is refused before any other field is looked at, on both create
        // and update.
        RequestValidation uuidValidation = validateUUID(dto);
        if (uuidValidation.failed()) return uuidValidation;

        String copyFromLanguageUuid = dto.getCopyFromLanguageUuid();
        // On update, any non-null copyFromLanguageUuid is rejected, even a blank one. Copying is
        // only offered as part of creating.
        if (!isCreate && copyFromLanguageUuid != null) {
            return RequestValidation.failed(
                    Response.Status.BAD_REQUEST,
                    "copyFromLanguageUuid is only supported when creating a language."
            );
        }
        // On create, a copy source that is present but only whitespace, such as "  ", is rejected.
        // Its form as a UUID is not checked here.
        if (isCreate && copyFromLanguageUuid != null && copyFromLanguageUuid.trim().isEmpty()) {
            return RequestValidation.failed(
                    Response.Status.BAD_REQUEST,
                    "copyFromLanguageUuid cannot be blank."
            );
        }
        // The first half requires a non-blank name on create. The second half rejects a present
        // but blank name in either mode. For example, an update with no name passes, an update
        // with "  " fails, and a create with no name fails.
        if ((isCreate && (dto.getName() == null || dto.getName().trim().isEmpty()))
                || (dto.getName() != null && dto.getName().trim().isEmpty())) {
            return RequestValidation.failed(
                Response.Status.BAD_REQUEST,
                "Language name (name) is mandatory."
            );
        }

        // The limit counts the untrimmed string. A name of 250 letters plus 6 trailing spaces (256
        // characters) fails, even though it passed the blank check above.
        if (dto.getName() != null && dto.getName().length() > 255) {
            return RequestValidation.failed(
                    Response.Status.BAD_REQUEST,
                    "Language name (name) exceeds maximum length of 255 characters (max 255)."
            );
        }

        // A given icon has to pass LanguageFlagIconHelper.isPublicFlagIconUrl, the same helper
        // that turns stored icons into public URLs on output. A null icon skips the check.
        if (dto.getIcon() != null && !LanguageFlagIconHelper.isPublicFlagIconUrl(dto.getIcon())) {
            return RequestValidation.failed(
                Response.Status.BAD_REQUEST,
                "Icon (icon) must be a valid flag icon resource URL under /api/v1/icons/."
            );
        }

        // The same message is returned for two cases: an iso longer than 50 characters, and a
        // present iso that is empty or whitespace. A null iso passes.
        if (dto.getIso() != null && (dto.getIso().length() > 50 || dto.getIso().trim().isEmpty())) {
            return RequestValidation.failed(
                Response.Status.BAD_REQUEST,
                "ISO code (iso) exceeds maximum length of 50 characters (max 50)."
            );
        }

        // The hyphenation dictionary follows the same pattern with a limit of 10. An 11-character
        // value fails, and so does "" or "   ", while null passes.
        if (dto.getHyphenationDictionary() != null && (dto.getHyphenationDictionary().length() > 10 || dto.getHyphenationDictionary().trim().isEmpty())) {
            return RequestValidation.failed(
                Response.Status.BAD_REQUEST,
                "Hyphenation dictionary (hyphenationDictionary) exceeds maximum length of 10 characters (max 10)."
            );
        }

        // Reached only when every present field met its rule.
        return RequestValidation.ok();
    }

    // The uuid is assigned by the server, so a body that sets it fails with 400 whatever its
    // value. Only a null uuid passes.
    private RequestValidation validateUUID(MtbLanguageDto dto) {
        if (dto.getUuid() != null) {
            return RequestValidation.failed(
                Response.Status.BAD_REQUEST,
                "UUID is immutable and created automatically"
            );
        }

        return RequestValidation.ok();
    }

    // Blocks turning off the flag on the language that is currently the default.
    // getDefaultLanguage() is expected to return a holder that tells an omitted field apart from a
    // given value, and it is dereferenced without a null check.
    private RequestValidation validateUpdateLanguageRestrictions(LanguageEntity language, MtbLanguageDto dto) {
        // Traced cases: if the stored language is the default and the body has "defaultLanguage":
        // false, the check fails. If the body omits the field, isValueProvided() is false and the
        // check passes. If the stored language is not the default, any value passes.
        if (language.isDefaultLanguage()
                && dto.getDefaultLanguage().isValueProvided()
                && !dto.getDefaultLanguage().getValue()) {
            return RequestValidation.failed(
                    Response.Status.BAD_REQUEST,
                    "The default language cannot be unset."
            );
        }

        // Any case not matched above, including setting the flag to true, passes this check.
        return RequestValidation.ok();
    }
}
