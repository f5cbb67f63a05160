/*
 * Exposes subscriber records over REST: listing with paging, sorting, field selection and
 * per-field filters; reading, creating, patching and deleting single subscribers; and listing,
 * reading, adding and removing the members of a group subscriber. Every endpoint hands the real
 * work to SubscribersBean and turns its result into a JAX-RS Response. The plain list endpoint
 * parses the raw query string itself: validateQueryParams walks each parameter and writes the
 * parsed values into instance fields, which getSubscribers then passes to the bean, so that
 * parsing must finish before the bean call. Create, update and delete first require admin access
 * from AccessBean, then run a chain of DTO checks that ends in type-specific rules for EMAIL and
 * GROUP subscribers.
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
import jakarta.inject.Inject;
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
import jakarta.ws.rs.core.UriInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.validator.routines.EmailValidator;

import se.pelrabex.jpaqueryframework.ejb.Projection;
import se.pelrabex.jpaqueryframework.ejb.QueryParameters;
import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.mt.backend.dto.MtbGroupSubscriberMemberDto;
import se.pelrabex.mt.backend.dto.MtbSubscriberDto;
import se.pelrabex.mt.backend.dto.MtbSubscriberDto.SubscriberFields;
import se.pelrabex.mt.backend.ejb.beans.AccessBean;
import se.pelrabex.mt.backend.ejb.beans.SubscribersBean;
import se.pelrabex.mt.backend.utils.DtoUtils;
import se.pelrabex.web.java.rest.ApiErrorDto;
import se.pelrabex.web.java.rest.ApiErrorResponse;
import se.pelrabex.web.java.rest.CreatedResponse;
import se.pelrabex.web.java.rest.PageDto;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * Every method needs one of the three listed roles; the write methods for single subscribers add a
 * stricter admin test on top of that.
 */
@Path("/subscribers")
@RolesAllowed({"admin", "user", "application"})
public class SubscribersResource {

    // Source of all subscriber data and of every create, update and delete; it also supplies the
    // stored type that validateUpdate checks a patch against.
    @Inject
    private SubscribersBean subscribersBean;
    // Used only for the isAdminAccess test that opens createSubscriber, updateSubscriber and
    // deleteSubscriber.
    @Inject
    private AccessBean accessBean;

    // Shared by all instances. With commons-validator's getInstance(allowLocal, allowTld), the
    // first false rejects addresses on local, non-public domains and the second rejects a domain
    // that is only a top-level domain.
    private static EmailValidator emailValidator = EmailValidator.getInstance(false, false);
    // The fields from here down to projection hold the list query state that validateQueryParams
    // fills and getSubscribers reads; each starts at the value used when the matching query
    // parameter is absent. ALL is kept unless a type parameter names another SubscriberType.
    private MtbSubscriberDto.SubscriberType type = MtbSubscriberDto.SubscriberType.ALL;
    // Sort column unless sortBy names a SubscriberFields constant.
    private SubscriberFields sortBy = SubscriberFields.TYPE;
    // Offset of the first row; only values of zero or more get past paramIsPositiveInt.
    private int startAt = 0;
    // Page size from QueryParameters unless maxResults overrides it; zero is accepted as an
    // override too.
    private int maxResults = QueryParameters.DEFAULT_PAGE_SIZE;
    // Changed only by the literal values true or false, in any letter case.
    private boolean ascending = true;
    // Columns the bean is asked to return. The fields parameter appends to it, and a projection
    // replaces it with a new list that also holds the projection's columns, which is why it is not
    // final.
    private List<SubscriberFields> fields = new ArrayList<>();
    // Filter values keyed by field; each comes from the first value of a query parameter whose
    // upper-cased name matches a SubscriberFields constant.
    private final Map<SubscriberFields, String> restrictionsMap = new HashMap<>();
    // Last projection named by a projection or filter parameter; it drives the switch that picks
    // which column set is merged into fields.
    private Projection projection = null; //No projection as default

    // Column set merged into fields for projection SIMPLE: two columns.
    private final List<SubscriberFields> simpleProjection =
        List.of(SubscriberFields.UUID, SubscriberFields.TYPE);

    // Column set for projection DEFAULT: the two simple columns plus USERID, EMAIL and GROUP_NAME.
    private final List<SubscriberFields> defaultProjection =
        List.of(SubscriberFields.UUID, SubscriberFields.TYPE, SubscriberFields.USERID, SubscriberFields.EMAIL,
            SubscriberFields.GROUP_NAME);

    // Column set for projection ALL: every column of the default set plus FIRST_NAME and
    // LAST_NAME, seven in all.
    private final List<SubscriberFields> allProjection = List.of(SubscriberFields.UUID, SubscriberFields.TYPE,
        SubscriberFields.USERID, SubscriberFields.EMAIL, SubscriberFields.FIRST_NAME, SubscriberFields.LAST_NAME,
        SubscriberFields.GROUP_NAME);


    // Reads the servlet request's parameter map instead of declaring @QueryParam arguments, so any
    // parameter name can become a filter; names that are neither reserved, type nor a
    // SubscriberFields constant make the whole request fail.
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(operationId = "getSubscribers", tags = "Subscribers",
        summary = "List subscribers",
        description = "Retrieve a list of subscribers.",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "A list of resource objects is returned.",
                content = @Content(
                    schema = @Schema(ref = "#/components/schemas/MtbSubscriberDtoPage"),
                    mediaType = MediaType.APPLICATION_JSON,
                    examples =  @ExampleObject("""
                        {
                              "startAt": 0,
                              "maxResults": 10,
                              "total": 3,
                              "data": [
                                  {
                                      "uuid": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                      "type": "USER"
                                  },
                                  {
                                      "uuid": "f85d86ac-1503-4556-a2e7-39e1449ac7e8",
                                      "email": "john@email.com",
                                      "firstName": "John",
                                      "lastName": "Doe",
                                      "type": "EMAIL"
                                  },
                                  {
                                      "uuid": "59562321-c4f0-4ba5-bdfd-02562a76d16a",
                                      "email": "jane.doe@email.com",
                                      "firstName": "Jane",
                                      "lastName": "Doe",
                                      "type": "EMAIL"
                                  }
                              ]
                          }
                    """))),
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
        })

    public Response getSubscribers(@Context HttpServletRequest request) {

        // Each name maps to all of its values; the validators below read only the first value of
        // each.
        Map<String, String[]> queryParams = request.getParameterMap();
        // Besides checking, this call stores the parsed values in the instance fields used on the
        // next line; the first bad parameter stops the loop and yields 400 with one generic
        // message that does not name the parameter.
        if (!validateQueryParams(queryParams)) {
            return ApiErrorResponse.badRequest("Invalid query parameters.");
        }

        try {
            // The bean's result is sent back as the 200 body unchanged, paging data included.
            return Response.ok(subscribersBean
                .getAllSubscribers(type, sortBy, startAt, maxResults, ascending, fields,
                    restrictionsMap)).build();

        } catch (SQLException e) {
            // A database error becomes a bare 500 with no body; the exception is not logged here.
            return Response.serverError().build();
        }
    }

    // Paging, sorting and filtering for this endpoint come from the ResourceListParameters bean,
    // not from the hand-written parser used by getSubscribers; four of its query names are hidden
    // from the OpenAPI output.
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{groupSubscriberId}/members")
    @Operation(parameters = {
        @Parameter(name = "sortBy", in = ParameterIn.QUERY, hidden = true),
        @Parameter(name = "ascending", in = ParameterIn.QUERY, hidden = true),
        @Parameter(name = "filter", in = ParameterIn.QUERY, hidden = true),
        @Parameter(name = "filterFields", in = ParameterIn.QUERY, hidden = true)},
        operationId = "getGroupSubscriberMembers", tags = "Subscribers",
        summary = "Get members of a group subscriber",
        description = "Retrieve a paginated list of members belonging to the specified group subscriber.",
                        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "A list of resource objects is returned.",
                content = @Content(
                    schema = @Schema(ref = "#/components/schemas/MtbSubscriberDtoPage"),
                    mediaType = MediaType.APPLICATION_JSON,
                    examples = @ExampleObject("""
                        {
                            "startAt": 0,
                            "maxResults": 10,
                            "total": 1,
                            "data": [
                                {
                                    "uuid": "55721d4e-9916-4d16-8503-91bd157ec4cc",
                                    "email": "john.doe@email.com",
                                    "firstName": "John",
                                    "lastName": "Doe",
                                    "type": "EMAIL"
                                }
                            ]
                        }
                    """))),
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
        })
    public Response getGroupSubscriberMembers(
            @Parameter(
                description = "The UUID of the group subscriber.",
                schema = @Schema(type = "string", format = "uuid"))
            @PathParam("groupSubscriberId") UUID groupSubscriberUuid,
            @BeanParam ResourceListParameters listParameters) {

        // No checks are made here; the group id and list parameters go straight to the bean, and
        // any exception it throws propagates out of this method.
        PageDto<MtbSubscriberDto> page = subscribersBean.getGroupSubscriberMembers(groupSubscriberUuid, listParameters);
        return Response.ok(page).build();
    }

    // JAX-RS converts both path segments to UUID before the method runs, so a malformed id is
    // answered by JAX-RS with 404 and never reaches the bean.
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{groupSubscriberId}/members/{memberSubscriberId}")
    @Operation(
        operationId = "getGroupSubscriberMember",
        tags = "Subscribers",
        summary = "Get a member of a group subscriber",
        description = "Retrieve the details of a specific member belonging to the specified group subscriber.",
        responses = {
            @ApiResponse(
                responseCode = "200",
                content = @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema = @Schema(implementation = MtbSubscriberDto.class))),
            @ApiResponse(
                responseCode = "400",
                description = "Bad Request. Something is wrong with the request provided, see response message for details.",
                content = @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema = @Schema(implementation = ApiErrorDto.class),
                    examples = @ExampleObject("""
                       {"message":"Invalid request","timestamp":"2026-09-11T10:00:00Z"}
                    """))),
            @ApiResponse(
                responseCode = "401",
                description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
            ),
            @ApiResponse(
                responseCode = "403",
                description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
            ),
            @ApiResponse(responseCode = "404", description = "Resource not found"),
            @ApiResponse(
                responseCode = "500",
                description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
            )})
    public Response getGroupSubscriberMember(
            @Parameter(
                description = "The UUID of the group subscriber.",
                schema = @Schema(type = "string", format = "uuid"))
            @PathParam("groupSubscriberId") UUID groupSubscriberUuid,
            @Parameter(
                description = "The UUID of the member subscriber.",
                schema = @Schema(type = "string", format = "uuid"))
            @PathParam("memberSubscriberId") UUID groupSubscriberMemberUuid) {

        // The DTO the bean returns is sent as the 200 body without further checks.
        MtbSubscriberDto memberDTO = subscribersBean.getGroupSubscriberMember(groupSubscriberUuid, groupSubscriberMemberUuid);
        return Response.ok(memberDTO).build();
    }

    // The request body only has to carry the uuid of the subscriber to add; the 201 body is the
    // MtbGroupSubscriberMemberDto the bean returns, not the posted DTO.
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{groupSubscriberId}/members")
    @Operation(
        operationId = "addGroupSubscriberMember",
        tags = "Subscribers",
        summary = "Add a member to a group subscriber",
        description = "Add a new member to the specified group subscriber.",
        requestBody = @RequestBody(
            required = true,
            description = "MtbSubscriberDto with the uuid of the member to be added",
            content = @Content(
                mediaType = MediaType.APPLICATION_JSON,
                schema = @Schema(implementation = MtbSubscriberDto.class),
                examples = {
                    @ExampleObject(
                        name = "Add user subscriber",
                        value = """
                    {
                        "uuid": "59562321-c4f0-4ba5-bdfd-02562a76d16a"
                    }
                """),
                    @ExampleObject(
                        name = "Add email subscriber",
                        value = """
                    {
                        "uuid": "55721d4e-9916-4d16-8503-91bd157ec4cc"
                    }
                """)
                })
        ),
        responses = {
            @ApiResponse(
                responseCode = "201",
                description = "Created. Request has been successfully created",
                content = @Content(
                    schema = @Schema(implementation = MtbGroupSubscriberMemberDto.class),
                    mediaType = MediaType.APPLICATION_JSON,
                    examples = @ExampleObject("""
                        {
                            "uuid": "55721d4e-9916-4d16-8503-91bd157ec4cc",
                            "emailSubscriber": {
                                "uuid": "59562321-c4f0-4ba5-bdfd-02562a76d16a",
                                "email": "john.doe@email.com",
                                "firstName": "John",
                                "lastName": "Doe",
                                "type": "EMAIL"
                            }
                        }
                    """))),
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
            @ApiResponse(responseCode = "404", description = "Resource not found"),
            @ApiResponse(
                responseCode = "500",
                description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
            )})
    public Response addGroupSubscriberMember(
            @Parameter(
                description = "The UUID of the group subscriber.",
                schema = @Schema(type = "string", format = "uuid")
            )
            @PathParam("groupSubscriberId") UUID groupSubscriberUuid, MtbSubscriberDto memberDto,
            @Context UriInfo uriInfo) {

        // The only body rule is a non-null uuid; other fields of the posted DTO are not looked at
        // here.
        RequestValidation validation = validateAddGroupSubscriberMember(memberDto);

        if (validation.failed()) {
            return validation.response();
        }

        // Reached only after validation passed, so the bean always receives a DTO with a uuid.
        MtbGroupSubscriberMemberDto mtbGroupSubscriberMemberDto = subscribersBean.addGroupSubscriberMember(groupSubscriberUuid, memberDto);

        // The 201 response is built from the request's UriInfo and an id read from the returned
        // DTO's uuid through DtoUtils.idSupplier.
        return CreatedResponse.entity(mtbGroupSubscriberMemberDto).uriInfo(uriInfo)
            .id(DtoUtils.idSupplier(mtbGroupSubscriberMemberDto, MtbGroupSubscriberMemberDto::getUuid))
            .build();
    }

    // Guarded only by the class-level roles, with no admin test; it answers 204 with no body once
    // the bean call returns.
    @DELETE
    @Path("/{groupSubscriberId}/members/{memberSubscriberId}")
    public Response deleteGroupSubscriberMember(
            @Parameter(
                description = "The UUID of the group subscriber.",
                schema = @Schema(type = "string", format = "uuid"))
            @PathParam("groupSubscriberId") UUID groupSubscriberUuid,
            @Parameter(
                description = "The UUID of the member subscriber.",
                schema = @Schema(type = "string", format = "uuid"))
            @PathParam("memberSubscriberId") UUID groupSubscriberMemberUuid) {

        // Any exception from the bean leaves the method before the 204 is built.
        subscribersBean.deleteGroupSubscriberMember(groupSubscriberUuid, groupSubscriberMemberUuid);

        return Response.noContent().build();
    }

    // The path value stays a String and is passed to the bean unparsed, so a malformed uuid
    // reaches the bean instead of being refused by JAX-RS.
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{uuid}")
    public Response getSubscriber(@PathParam("uuid") String uuid) {
        // Declared final outside the try so it can be assigned inside it and still be read after
        // the catch.
        final MtbSubscriberDto subscriberDto;
        try {
            subscriberDto = subscribersBean.getSubscriberDtoByUuid(uuid);
        } catch (SQLException e) {
            // Only SQLException maps to a bare 500 here; other exceptions are not caught.
            return Response.serverError().build();
        }
        // Whatever the bean returned is the 200 body.
        return Response.ok(subscriberDto).build();
    }

    // The posted DTO must carry a type of EMAIL or GROUP; the two sample bodies show one of each.
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(operationId = "postSubscriber", tags = "Subscribers",
        summary = "Create a subscriber",
        description = "Create a subscriber with the provided values",
        requestBody = @RequestBody(
            required = true,
            description = "MtbSubscriberDto",
            content = @Content(
                mediaType = MediaType.APPLICATION_JSON,
                schema = @Schema(implementation = MtbSubscriberDto.class),
                examples = {
                    @ExampleObject(
                        name = "Create email subscriber",
                        value = """
                            {
                                "type" : "EMAIL",
                                "email" : "john.doe@email.com",
                                "firstName": "John",
                                "lastName": "Doe"
                            }
                            """),
                    @ExampleObject(
                        name = "Create group subscriber",
                        value = """
                            {
                                "name": "group 1",
                                "lastName": "John",
                                "firstName":"Peterson",
                                "email": "johna@company.example",
                                "type": "GROUP"
                            }
                            """)
                })
        ),
        responses = {
            @ApiResponse(
                responseCode = "201",
                description = "Created. Request has been successfully created",
                content = @Content(
                    schema = @Schema(implementation = MtbSubscriberDto.class),
                    mediaType = MediaType.APPLICATION_JSON,
                    examples = @ExampleObject("""
                        {
                            "uuid": "66e3cdde-829a-4bb0-9bff-db19f0c57366",
                            "email": "johnd@company.example",
                            "firstName": "Doe",
                            "lastName": "John",
                            "type": "EMAIL"
                        }
                    """))),
            @ApiResponse(responseCode = "400",
                description = "Bad Request. Something is wrong with the request provided, see response message for details."
            ),
            @ApiResponse(responseCode = "401",
                description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
            ),
            @ApiResponse(
                responseCode = "403",
                description = "Forbidden. You are not allowed to access the resource, or some part of the resource. " +
                    "See the response message for details."
            ),
            @ApiResponse(
                responseCode = "404",
                description = "Resource not found"
            ),
            @ApiResponse(
                responseCode = "500",
                description = "An internal server error occurred. Please check the server logs or contact" +
                    " 2c8 Support if you are using a hosted service."
            )
        })
    public Response createSubscriber(MtbSubscriberDto dto, @Context UriInfo uriInfo) {

        // The admin test comes before validation, so a caller without admin access gets 403 even
        // for a malformed body.
        if (!accessBean.isAdminAccess()) {
            return ApiErrorResponse.forbidden();
        }

        // validateCreate reports only the first failing rule, already shaped as a 400 response.
        RequestValidation validation = validateCreate(dto);
        if (validation.failed()) {
            return validation.response();
        }

        MtbSubscriberDto responseDto = subscribersBean.createSubscriber(dto);

        // The new subscriber is returned as the 201 body, with an id taken from its uuid via
        // DtoUtils.idSupplier and the request's UriInfo passed along.
        return CreatedResponse.entity(responseDto).uriInfo(uriInfo)
            .id(DtoUtils.idSupplier(responseDto, MtbSubscriberDto::getUuid)).build();
    }

    // Partial updates rest on the DTO's provided and explicit-null checks: a field left out of the
    // body is skipped by the rules below, while a field sent as null is rejected.
    @PATCH
    @Path("{subscriberId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(operationId = "patchSubscriber", tags = "Subscribers",
        summary = "Update a subscriber",
        description = "Update a subscriber",
        requestBody = @RequestBody(
            required = true,
            description = "MtbSubscriberDto",
            content = @Content(
                mediaType = MediaType.APPLICATION_JSON,
                schema = @Schema(implementation = MtbSubscriberDto.class),
                examples = {
                    @ExampleObject(
                        name = "Update email subscriber",
                        value = """
                            {
                                "lastName": "John",
                                "firstName": "Peterson",
                                "email": "johna@company.example"
                            }
                            """),
                    @ExampleObject(
                        name = "Update group subscriber",
                        value = """
                            {
                                "name": "New Group"
                            }
                            """)
                })
        ),
        responses = {
            @ApiResponse(responseCode = "200"),
            @ApiResponse(responseCode = "400",
                description = "Bad Request. Something is wrong with the request provided, see response message for details."
            ),
            @ApiResponse(responseCode = "401",
                description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
            ),
            @ApiResponse(
                responseCode = "403",
                description = "Forbidden. You are not allowed to access the resource, or some part of the resource. " +
                    "See the response message for details."
            ),
            @ApiResponse(
                responseCode = "404",
                description = "Resource not found"
            ),
            @ApiResponse(
                responseCode = "500",
                description = "An internal server error occurred. Please check the server logs or contact 2c8 Support" +
                    " if you are using a hosted service."
            )
        })
    public Response updateSubscriber(MtbSubscriberDto dto,
                                     @Parameter(description = "The UUID of the subscriber.",
                                         example = "e76e9aec-4f22-442a-a0eb-f24985e0c231",
                                         schema = @Schema(type = "string", format = "uuid"))
                                     @PathParam("subscriberId") UUID subscriberUuid) {

        // Same order as createSubscriber: access first, then body rules.
        if (!accessBean.isAdminAccess()) {
            return ApiErrorResponse.forbidden();
        }


        // validateUpdate fetches the subscriber's stored type from the bean, since a patch body
        // may not carry a type.
        RequestValidation validation = validateUpdate(subscriberUuid, dto);
        if (validation.failed()) {
            return validation.response();
        }

        subscribersBean.updateSubscriber(subscriberUuid, dto);

        // Success answers 200 with no body; the updated record is not returned.
        return Response.ok().build();
    }


    // Only admins get past the check below; success answers 204 with no body.
    @DELETE
    @Path("{subscriberId}")
    @Operation(operationId = "deleteSubscriber", tags = "Subscribers",
        summary = "Delete a subscriber",
        description = "Delete the subscriber with the provided uuid",
        responses = {
            @ApiResponse(responseCode = "400",
                description = "Bad Request. Something is wrong with the request provided, see response message for details."
            ),
            @ApiResponse(responseCode = "401",
                description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
            ),
            @ApiResponse(
                responseCode = "403",
                description = "Forbidden. You are not allowed to access the resource, or some part of the resource. " +
                    "See the response message for details."
            ),
            @ApiResponse(
                responseCode = "404",
                description = "Resource not found"
            ),
            @ApiResponse(
                responseCode = "500",
                description = "An internal server error occurred. Please check the server logs or contact 2c8 Support" +
                    " if you are using a hosted service."
            ),
            @ApiResponse(responseCode = "204")
        })
    public Response deleteSubscriber(@Parameter(description = "The UUID of the subscriber.",
        example = "e76e9aec-4f22-442a-a0eb-f24985e0c231",
        schema = @Schema(type = "string", format = "uuid"))
                                     @PathParam("subscriberId") UUID subscriberUuid) {

        if (!accessBean.isAdminAccess()) {
            return ApiErrorResponse.forbidden();
        }

        // The bean receives the parsed UUID; errors it raises propagate out of this method.
        subscribersBean.deleteSubscriber(subscriberUuid);

        return Response.status(Response.Status.NO_CONTENT).build();
    }

    // Rules run in a fixed order and the first failure wins, so each request gets one message.
    // Example: {"type":"EMAIL"} passes the two type checks, then fails at the email rule with
    // "Email must be provided."
    private RequestValidation validateCreate(MtbSubscriberDto subscriberDto) {
        if (subscriberDto.getType().isNotProvided()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(),
                "Type must be provided.");
        }

        if (subscriberDto.getType().isExplicitNull()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(),
                "Type can not be null.");
        }

        // Only creation demands an email; validateTypeEmail on its own lets a missing email pass,
        // which is what patches need.
        if (MtbSubscriberDto.SubscriberType.EMAIL.equals(subscriberDto.getType().getValue())
            && !subscriberDto.getEmail().isValueProvided()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(),
                "Email must be provided.");
        }

        // Any provided type other than EMAIL or GROUP fails inside this call, e.g. ALL ends with
        // "Type must be either EMAIL or GROUP." For GROUP no field is required at creation; only
        // the null and blank rules for the group name apply.
        RequestValidation validation =
            validateCommonRestrictions(subscriberDto.getType().getValue(), subscriberDto);
        if (validation.failed()) {
            return validation;
        }
        return RequestValidation.ok();
    }

    // Refuses any provided type value in a patch, so a subscriber's type stays as created; the
    // stored type, not the body, then picks the field rules.
    private RequestValidation validateUpdate(UUID subscriberUuid, MtbSubscriberDto subscriberDto) {
        if (subscriberDto.getType().isValueProvided()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(),
                "Type cannot be changed after creation.");
        }

        // Example: patching a stored EMAIL subscriber with {"email":"  "} runs the EMAIL rules and
        // fails with "Email can not be blank."
        RequestValidation validation =
            validateCommonRestrictions(subscribersBean.getSubscriberType(subscriberUuid), subscriberDto);
        if (validation.failed()) {
            return validation;
        }

        return RequestValidation.ok();
    }

    // Dispatches with equals called on type itself, so type must be non-null; createSubscriber's
    // caller has already refused an absent or explicitly null type.
    private RequestValidation validateCommonRestrictions(MtbSubscriberDto.SubscriberType type,
                                                         MtbSubscriberDto subscriberDto) {
        if (type.equals(MtbSubscriberDto.SubscriberType.EMAIL)) {
            RequestValidation emailValidation = validateTypeEmail(subscriberDto);
            if (emailValidation.failed()) {
                return emailValidation;
            }
        } else if (type.equals(MtbSubscriberDto.SubscriberType.GROUP)) {
            RequestValidation groupValidation = validateTypeGroup(subscriberDto);
            if (groupValidation.failed()) {
                return groupValidation;
            }
        } else {
            // Any other SubscriberType, such as ALL, can be neither created nor patched.
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(),
                "Type must be either EMAIL or GROUP.");
        }

        return RequestValidation.ok();
    }

    // Applies the same pair of rules to first name, last name and email, in that order: an
    // explicit null is refused, and a provided value that is empty or only whitespace is refused.
    // Absent fields pass, which keeps partial patches possible.
    private RequestValidation validateTypeEmail(MtbSubscriberDto subscriberDto) {
        if (subscriberDto.getFirstName().isExplicitNull()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(),
                "First name can not be null.");
        }

        // isBlank is true both for an empty string and for text of only whitespace such as "  ".
        if (subscriberDto.getFirstName().isValueProvided() && subscriberDto.getFirstName().getValue().isBlank()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(),
                "First name can not be blank.");
        }

        if (subscriberDto.getLastName().isExplicitNull()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(),
                "Last name can not be null.");
        }

        if (subscriberDto.getLastName().isValueProvided() && subscriberDto.getLastName().getValue().isBlank()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(),
                "Last name can not be blank.");
        }

        if (subscriberDto.getEmail().isExplicitNull()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(),
                "Email can not be null.");
        }

        if (subscriberDto.getEmail().isValueProvided() && subscriberDto.getEmail().getValue().isBlank()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(),
                "Email can not be blank.");
        }

        // map applies the validator only when an email value is present, and orElse(true) counts
        // an absent email as valid. Explicit null was already refused above, and the blank test
        // runs first so "  " gets the blank message instead of this one. Example: "john@" fails
        // here with "Email is not valid."
        if (!subscriberDto.getEmail().map(emailValidator::isValid).orElse(true)) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(),
                "Email is not valid.");
        }

        return RequestValidation.ok();
    }

    // Same null and blank rules for the group name; an absent group name passes, so a GROUP create
    // may omit it.
    private RequestValidation validateTypeGroup(MtbSubscriberDto subscriberDto) {
        if (subscriberDto.getGroupName().isExplicitNull()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(),
                "Group name can not be null.");
        }

        // Example: a group name of "   " fails with "Group name can not be blank."
        if (subscriberDto.getGroupName().isValueProvided() && subscriberDto.getGroupName().getValue().isBlank()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(),
                "Group name can not be blank.");
        }

        return RequestValidation.ok();
    }

    // Routes each parameter by name: reserved names go to validateSimpleAttributes, "type" in any
    // case to validateType, and every other name to validateRestriction. The flags turn false only
    // just before the early return, so the result is false exactly when some parameter fails.
    // Instance fields set by parameters handled before the failing one keep their new values.
    private boolean validateQueryParams(Map<String, String[]> queryParams) {
        boolean simpleValidation = true;
        boolean typeValidation = true;
        boolean restrictionValidation = true;

        for (Map.Entry<String, String[]> param : queryParams.entrySet()) {

            // This test uses the key exactly as sent, so a key whose spelling differs from the
            // set's entries moves on to the later branches.
            if (QueryParameters.RESERVED_QUERY_PARAM_NAMES.contains(param.getKey())) {
                simpleValidation = validateSimpleAttributes(param);
            } else if (param.getKey().equalsIgnoreCase("type")) {
                typeValidation = validateType(param);
            } else {
                restrictionValidation = validateRestriction(param);
            }
            if (!simpleValidation || !typeValidation || !restrictionValidation) {
                return false;
            }
        }
        return true;
    }

    // Only the first value counts; it is upper-cased and must match a SubscriberType name.
    // Example: type=email sets EMAIL, while type=foo or an empty value makes valueOf throw,
    // returns false and the request gets 400. The key test repeats the caller's check, so the
    // final return is reached only for some other key.
    private boolean validateType(Map.Entry<String, String[]> param) {
        if (param.getKey().equalsIgnoreCase("type")) {
            try {
                type = MtbSubscriberDto.SubscriberType.valueOf(param.getValue()[0].toUpperCase());
                return true;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
        return true;
    }

    private boolean validateRestriction(Map.Entry<String, String[]> param) {
        // Here the key is lower-cased before the reserved-name test; a match is accepted without
        // storing anything.
        if (QueryParameters.RESERVED_QUERY_PARAM_NAMES.contains(param.getKey().toLowerCase())) {
            return true;
        } else if (fieldExists(param.getKey())) {
            // The key names the field and its first value is the filter. Example: email=john
            // stores EMAIL mapped to "john". Keys differing only in letter case map to the same
            // constant, so the one handled last overwrites the other.
            restrictionsMap.put(SubscriberFields.valueOf(param.getKey().toUpperCase()), param.getValue()[0]);
            return true;
        } else {
            // An unknown name fails the whole request with 400 rather than being ignored.
            return false;
        }
    }

    // Handles the reserved names by exact spelling; any reserved name not listed in the switch
    // falls to the default branch and is accepted without effect.
    private boolean validateSimpleAttributes(Map.Entry<String, String[]> param) {
        String key = param.getKey();
        // All whitespace is stripped from the first value before it is split on commas. Example: "
        // 20 " becomes ["20"], "10,20" becomes two parts and is refused by the single-value cases,
        // and an empty value becomes [""], which each named case below refuses. A trailing comma
        // adds no part, since split drops trailing empty strings.
        String[] value = param.getValue()[0].replaceAll("\\s+", "").split(","); // Remove whitespace
        switch (key) {
            case "startAt":
                if (value.length > 1) {
                    return false;
                } else if (paramIsPositiveInt(value[0])) {
                    // paramIsPositiveInt has already shown the text parses, so this parse cannot
                    // throw.
                    startAt = Integer.parseInt(value[0]);
                    return true;
                }
                return false;
            case "maxResults":
                if (value.length > 1) {
                    return false;
                } else if (paramIsPositiveInt(value[0])) {
                    // Zero passes the check above and is stored like any other size.
                    maxResults = Integer.parseInt(value[0]);
                    return true;
                }
                return false;
            case "sortBy":
                if (value.length > 1) {
                    return false;
                } else if (fieldExists(value[0])) {
                    // Names use the constant spelling, e.g. sortBy=group_name selects GROUP_NAME.
                    sortBy = SubscriberFields.valueOf(value[0].toUpperCase());
                    return true;
                }
                return false;
            case "ascending":
                if (value.length > 1) {
                    return false;
                } else if ("true".equalsIgnoreCase(value[0]) || "false".equalsIgnoreCase(value[0])) {
                    ascending = Boolean.parseBoolean(value[0]);
                    return true;
                }
                return false;
            // Appends every listed field; each must name a constant, and a bad one stops the loop
            // after earlier ones were already added. Duplicates are kept at this step.
            case "fields":
                for (String field : value) {
                    if (!fieldExists(field)) {
                        return false;
                    }
                    fields.add(SubscriberFields.valueOf(field.toUpperCase()));
                }
                return true;
            // Both keys name a projection, and the chosen column set is merged into fields.
            case "projection":
            case "filter":
                if (value.length > 1) {
                    return false;
                } else if (projectionExists(value[0])) {
                    projection = Projection.valueOf(value[0].toUpperCase());
                    // Each merge keeps the columns already in fields first, adds the set's columns
                    // after them and drops repeats. Example: with fields already [EMAIL],
                    // projection=simple gives [EMAIL, UUID, TYPE]. Any Projection constant other
                    // than ALL, DEFAULT and SIMPLE fails the request.
                    switch (projection) {
                        case ALL -> fields = Stream.concat(fields.stream(), allProjection.stream())
                            .distinct().collect(Collectors.toList());
                        case DEFAULT -> fields = Stream.concat(fields.stream(), defaultProjection.stream())
                            .distinct().collect(Collectors.toList());
                        case SIMPLE -> fields = Stream.concat(fields.stream(), simpleProjection.stream())
                            .distinct().collect(Collectors.toList());
                        default -> {
                            return false;
                        }
                    }
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    // The text is upper-cased and must match a SubscriberFields constant exactly, so group_name
    // passes while groupName becomes GROUPNAME and fails. An empty string fails too, since valueOf
    // throws IllegalArgumentException for it.
    private boolean fieldExists(String field) {
        try {
            SubscriberFields.valueOf(field.toUpperCase());
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    // Same test against the Projection names, e.g. "default" matches DEFAULT.
    private boolean projectionExists(String projection) {
        try {
            Projection.valueOf(projection.toUpperCase());
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    // Accepts zero and every larger int; "-1" fails the range test, and text that is not a number
    // or exceeds the int range, such as "3000000000", fails the parse.
    private boolean paramIsPositiveInt(String param) {
        try {
            Integer.parseInt(param);
            return (Integer.parseInt(param) >= 0);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // Only the uuid is checked, by plain null comparison; every other member field is left to the
    // bean.
    private RequestValidation validateAddGroupSubscriberMember(MtbSubscriberDto memberDto) {
        if (memberDto.getUuid() == null) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST,
                "Member UUID must be provided.");
        }
        return RequestValidation.ok();
    }
}
