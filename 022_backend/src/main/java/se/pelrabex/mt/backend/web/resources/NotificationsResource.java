/*
 * Serves read-only lists and single lookups of notifications that belong to one repository and one
 * model, both taken from the URL path. Each GET method first asks accessBean whether the caller
 * may access the repository and returns a forbidden response if not. The list method builds a
 * paged criteria query through PaginationBuilder, scoping rows by joins up to the repository and
 * by the model UUID. The single lookup validates the notification UUID and hands it to
 * notificationsBean. Both methods turn entities into DTOs through createNotificationDto, and both
 * read the path-bound repositoryUuid and modelUuid fields.
 */
package se.pelrabex.mt.backend.web.resources;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.Predicate;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import se.pelrabex.mt.backend.dto.MtbNotificationsDto;
import se.pelrabex.mt.backend.ejb.beans.AccessBean;
import se.pelrabex.mt.backend.ejb.beans.NotificationsBean;
import se.pelrabex.mt.backend.web.db.entities.NotificationModelEntity;
import se.pelrabex.mt.backend.web.db.entities.PublicationEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.db.entities.SnapshotEntity;
import se.pelrabex.web.java.rest.ApiErrorDto;
import se.pelrabex.web.java.rest.ApiErrorResponse;
import se.pelrabex.web.java.rest.PaginationBuilder;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * <p>
 * Endpoint for notifications.
 * </p>
 */
@Path("repositories/{repositoryId}/models/{modelId}/notifications")
public class NotificationsResource {

    /**
     * Bound from the repositoryId path segment by the JAX-RS runtime. A segment that
     * UUID.fromString cannot parse fails in the runtime before either resource method runs. The
     * value is used for the access check, for the repository join predicate, and for the single
     * lookup.
     */
    @Parameter(
            description="The UUID of the repository.",
            schema = @Schema(
                    type = "string",
                    format = "uuid"
            )
    )
    @PathParam("repositoryId")
    private UUID repositoryUuid;

    /**
     * Bound from the modelId path segment. It is compared directly against the notification's own
     * modelUuid attribute in the list query and is passed as a string to the single lookup.
     */
    @Parameter(
            description="The UUID of the model.",
            schema = @Schema(
                    type = "string",
                    format = "uuid"
            )
    )
    @PathParam("modelId")
    private UUID modelUuid;

    /**
     * Performs the single-notification lookup by notification, repository and model strings. It is
     * not used by the list endpoint.
     */
    @Inject
    private NotificationsBean notificationsBean;

    /**
     * Gates both endpoints. Only the repository UUID is checked here; the model UUID is not part
     * of the access decision.
     */
    @Inject
    private AccessBean accessBean;

    /**
     * Container-managed entity manager. Only the list endpoint uses it, by handing it to
     * PaginationBuilder.
     */
    @PersistenceContext
    EntityManager em;

    /**
     * Gets all notifications for a model.
     * 
     * @param startAt the pagination (paging) offset for the start of the page.
     * @param maxResults the maximum number of results
     * @param sortBy the sort field (optional) to sort the information by.
     * @param ascending the sort order (optional) to sort the information by.
     * @param filter the filter (optional) to filter the list.
     * @return response container with params
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
        operationId = "getNotifications",
        parameters = {
            @Parameter(name = "sortBy", in = ParameterIn.QUERY,
                description = "Optional entity field to sort by: `id`, `modelUuid`, `publishDate`, " +
                    "`revision`, `uuid`, `workflowState`. Names are case-sensitive. Omit to use `id`."),
            @Parameter(name = "filter", in = ParameterIn.QUERY, hidden = true)
        },
        summary = "List notifications",
        description = "Retrieves all notifications for a model",
        tags = { "Notifications" },
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "A list of resource objects is returned.",
                content = @Content(
                    array = @ArraySchema(schema = @Schema(implementation = MtbNotificationsDto.class)),
                    mediaType = MediaType.APPLICATION_JSON,
                    examples = @ExampleObject(
                        value = 
                    "    [\n" +
                    "        {\n" +
                    "            \"uuid\": \"6ceb4f10-ff66-46ab-9d69-22b81ef169e0\",\n" +
                    "            \"workflowState\": \"DRAFT\",\n" +
                    "            \"publishDate\": \"2024-01-01T12:00:00Z\",\n" +
                    "            \"publication\": \"6ceb4f10-ff66-46ab-9d69-22b81ef169e0\"\n" +
                    "        },\n" +
                    "        {\n" +
                    "            \"uuid\": \"7deb5020-aa77-47ab-8070-33c92f0270f1\",\n" +
                    "            \"workflowState\": \"PUBLISHED\",\n" +
                    "            \"publishDate\": \"2024-02-01T15:30:00Z\",\n" +
                    "            \"publication\": \"603055e8-4734-461e-bf42-d4456afe7bb7\"\n" +
                    "        }\n" +
                    "    ]\n"
                    )
                )
            ),
            @ApiResponse(
                responseCode = "400",
                description = "Bad Request. Something is wrong with the request provided, see response message for details.",
                content = @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema = @Schema(implementation = ApiErrorDto.class),
                    examples = @ExampleObject(
                        value = 
                    "    {\"message\":\"Invalid request\",\"timestamp\":\"2026-09-11T10:00:00Z\"}\n"
                    )
                )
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
                description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service."
            )
        }
    )
    public Response getAllNotifications(
            @DefaultValue("0") @QueryParam("startAt") int startAt,
            @DefaultValue("10") @QueryParam("maxResults") int maxResults,
            @QueryParam("sortBy") String sortBy,
            @DefaultValue("true") @QueryParam("ascending") Boolean ascending,
            @QueryParam("filter") String filter) {

        // Checked before any query is built, so a caller without access to the repository gets the
        // forbidden response without the database being touched.
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            return ApiErrorResponse.forbidden();
        }

        // The entity class is the query root. The DTO type is what each row becomes through the
        // mapper.
        PaginationBuilder<NotificationModelEntity, MtbNotificationsDto> paginationBuilder =
                new PaginationBuilder<>(NotificationModelEntity.class);

        // startAt and maxResults go straight in as offset and page size. The Boolean becomes "asc"
        // or "desc", and a missing sortBy falls back to "id". For example,
        // ?startAt=20&maxResults=10&ascending=false asks for ten rows from offset 20, sorted by id
        // descending. A non-boolean ascending value such as "foo" is converted by Boolean.valueOf
        // to false, so it sorts descending.
        return paginationBuilder
            .entityManager(em)
            .offset(startAt)
            .count(maxResults)
            .order(ascending ? "asc" : "desc")
            .sort(sortBy != null ? sortBy : "id")
            .predicate((cb, root) -> {
                // The list built here is returned to the builder, which applies it to the query.
                List<Predicate> predicates = new ArrayList<>();

                // The filter is wrapped in % on both sides, so each field is matched as a
                // substring after being cast to a string. For example, filter "DRAFT" becomes
                // "%DRAFT%", and a row matches if any one of the four fields contains it.
                if (filter != null) {
                    predicates.add(cb.or(
                        cb.like(root.get("uuid").as(String.class), 
                            String.format("%%%s%%", filter)),
                        cb.like(root.get("publication").get("uuid").as(String.class), 
                            String.format("%%%s%%", filter)),
                        cb.like(root.get("workflowState").as(String.class), 
                            String.format("%%%s%%", filter)),
                        cb.like(root.get("publishDate").as(String.class), 
                            String.format("%%%s%%", filter))));
                }

                // Join with PublicationEntity -> SnapshotEntity -> RepositoryEntity
                Join<NotificationModelEntity, PublicationEntity> joinPublication =
                        root.join("publication");
                // These joins are added whether or not a filter is given. root.join produces inner
                // joins, so a notification lacking a publication, snapshot or repository link is
                // never listed.
                Join<PublicationEntity, SnapshotEntity> joinSnapshot =
                        joinPublication.join("snapshot");
                Join<SnapshotEntity, RepositoryEntity> joinRepository =
                        joinSnapshot.join("repository");

                // Filter by repositoryId
                Predicate repositoryPredicate = cb.equal(
                        joinRepository.get("uuid"),
                        repositoryUuid);
                // Restricts rows to the repository in the path by comparing the repository reached
                // through the join chain with repositoryUuid.
                predicates.add(repositoryPredicate);

                // Filter by modelId
                Predicate modelPredicate = cb.equal(
                        root.get("modelUuid"),
                        modelUuid);
                // Restricts rows to the model in the path. Without this predicate, notifications
                // of every model in the repository would be listed.
                predicates.add(modelPredicate);
                
                // Holds either two scope predicates, or those two plus one filter predicate that
                // matches any of four fields when a filter is given.
                return predicates;
            })
            .mapper(this::createNotificationDto)
            .build();
    }

    /**
     * Get a notification by UUID.
     * 
     * @param uuid the notification UUID.
     * @return response container
     */
    @GET
    @Path("/{notificationId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
        operationId = "getNotification",
        summary = "Get a notification by UUID",
        description = "Retrieves a specific notification for a model using the notification's UUID.",
        tags = { "Notifications" },
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "A resource object is returned.",
                content = @Content(
                    schema = @Schema(implementation = MtbNotificationsDto.class),
                    mediaType = MediaType.APPLICATION_JSON,
                    examples = @ExampleObject(
                        value = 
                    "    {\n" +
                    "        \"uuid\": \"6ceb4f10-ff66-46ab-9d69-22b81ef169e0\",\n" +
                    "        \"workflowState\": \"DRAFT\",\n" +
                    "        \"publishDate\": \"2024-01-01T12:00:00Z\",\n" +
                    "        \"publication\": \"6ceb4f10-ff66-46ab-9d69-22b81ef169e0\"\n" +
                    "    }\n"
                    )
                )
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
                description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service."
            )
        }
    )
    public Response getNotification(
            @Parameter(
                description="The UUID of the notification.",
                example="6ceb4f10-ff66-46ab-9d69-22b81ef169e0",
                schema=@Schema(type="string", format="uuid")
            )
            @PathParam("notificationId") String uuid) {
        // The access check runs before UUID validation. A malformed notification id sent to a
        // repository the caller cannot access therefore gets 403, not 400.
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            return ApiErrorResponse.forbidden();
        }
        // Rejects a malformed id with the 400 response carried by the validation result, before
        // the bean is called.
        RequestValidation uuidValidation = validateUuid(uuid);
        if (uuidValidation.failed()) {
            return uuidValidation.response();
        }
        // Repository and model are passed in UUID.toString form, which is lowercase with hyphens.
        // The notification id is passed exactly as received, so an uppercase id that passed
        // validation reaches the bean in uppercase.
        NotificationModelEntity entity = 
                notificationsBean.getNotificationByUuid(
                        uuid, repositoryUuid.toString(), modelUuid.toString());
        // A null result covers both a notification that does not exist and one that exists outside
        // this repository or model, and both give 404 with the not-found body.
        if (entity == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(ApiErrorResponse.notFound(uuid))
                    .build();
        }
        // Found notifications are returned with status 200 and the same DTO shape the list
        // endpoint produces.
        return Response.ok(createNotificationDto(entity)).build();
    }

    /**
     * Create a notification DTO from a notification entity.
     * 
     * @param entity the notification entity.
     * @return the notification DTO.
     */
    private MtbNotificationsDto createNotificationDto(NotificationModelEntity entity) {
        // The argument order is notification uuid, publication uuid, workflow state, publish date.
        // The publication is read through the entity and its string uuid is parsed with
        // UUID.fromString, so the entity must have a publication whose uuid parses.
        return new MtbNotificationsDto(
                entity.getUuid(), 
                UUID.fromString(entity.getPublication().getUuid()), 
                entity.getWorkflowState(), 
                entity.getPublishDate());
    }

    /**
     * Validate the UUID of the notification.
     * 
     * @param uuid the UUID to validate.
     * @return validation result, failed unless the UUID is a valid UUID format.
     */
    private RequestValidation validateUuid(String uuid) {
        // Input is lowercased before matching, so uppercase hex digits are accepted. Only the
        // 8-4-4-4-12 hyphenated form passes, and null is rejected before any string call. For
        // example, "6CEB4F10-FF66-46AB-9D69-22B81EF169E0" passes, while the same digits without
        // hyphens fail.
        if (uuid == null || !uuid.toLowerCase()
                .matches("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")) {
            // The failed result carries status 400, the message "Invalid UUID", and the rejected
            // value.
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Invalid UUID", uuid);
        }
        // A passing result, whose failed() check lets getNotification continue to the lookup.
        return RequestValidation.ok();
    }

}
