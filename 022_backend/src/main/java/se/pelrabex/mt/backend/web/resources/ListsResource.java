/*
 * Serves a repository's stored query lists over REST: it lists them a page at a time, fetches one
 * by UUID, and runs either query XML sent in the body or a stored list against a search space
 * built from the body. Each endpoint asks AccessBean about the repository UUID before calling
 * ListBean, and answers 403 when the check fails. Lookups and executions are handed to ListBean. A
 * null result from a single-list lookup or a stored-list execution becomes a 404 that carries the
 * request URI. A private helper maps stored lists to MtbListDto by splitting the stored column
 * string and wrapping each localized title.
 */
package se.pelrabex.mt.backend.web.resources;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.mt.backend.dto.MtbTitleDto;
import se.pelrabex.mt.backend.dto.query.MtbExecuteListDto;
import se.pelrabex.mt.backend.dto.query.MtbListDto;
import se.pelrabex.mt.backend.dto.query.MtbListResultDto;
import se.pelrabex.mt.backend.ejb.beans.AccessBean;
import se.pelrabex.mt.backend.ejb.beans.RepositoryBean;
import se.pelrabex.mt.backend.ejb.beans.SearchSpace;
import se.pelrabex.mt.backend.ejb.beans.query.list.ListBean;
import se.pelrabex.mt.backend.ejb.beans.query.list.StoredQuery;
import se.pelrabex.web.java.rest.ApiErrorResponse;
import se.pelrabex.web.java.rest.PageDto;

/**
 * All endpoints below sit under a repository UUID path segment. The class-level role list applies
 * to every one of them, because none declares its own.
 */
@Path("repositories/{repositoryId}/lists")
@RolesAllowed({"admin", "user", "application"})
public class ListsResource {

	// Only the two execute endpoints use this, to resolve the repository entity that a SearchSpace
	// is built from.
	@Inject
	private RepositoryBean repositoryBean;

	// Every list lookup and execution goes through this bean, so the resource only checks access,
	// converts, and maps null to 404.
	@Inject
	private ListBean listBean;

	// Answers per repository UUID whether the current caller may proceed; each endpoint asks it
	// before calling ListBean.
	@Inject
	private AccessBean accessBean;

	// Injected by JAX-RS for the current request; its request URI is passed to each 404 that this
	// class returns.
	@Context
	private UriInfo uriInfo;

	// Marking sortBy, ascending, filter and filterFields as hidden removes them only from the
	// generated API description; it does not stop a client from sending them.
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Operation(
		parameters = {
			@Parameter(name = "sortBy", in = ParameterIn.QUERY, hidden = true),
			@Parameter(name = "ascending", in = ParameterIn.QUERY, hidden = true),
			@Parameter(name = "filter", in = ParameterIn.QUERY, hidden = true),
			@Parameter(name = "filterFields", in = ParameterIn.QUERY, hidden = true),
		},
		tags = "Lists",
		operationId = "getLists",
		summary = "List lists",
		description = "Retrieve all lists in a repository",
		responses = {
			@ApiResponse(
				responseCode = "200",
				description = "A list of resource objects is returned.",
				content = @Content(
					mediaType = MediaType.APPLICATION_JSON,
					schema = @Schema(ref = "#/components/schemas/MtbListDtoPage"),
					examples = @ExampleObject("{\n" +
							"          \"startAt\": 0,\n" +
							"          \"maxResults\": 10,\n" +
							"          \"total\": 12,\n" +
							"          \"data\": [\n" +
							"              {\n" +
							"                       \"uuid\": \"418770e8-686e-4d77-af87-98930b289a9c\",\n" +
							"                       \"queryXml\": \"<?xml version=\\\"1.0\\\" encoding=\\\"UTF-8\\\"?><query><sub-query query-type=\\\"se.pelrabex.mt.store.MTDocumentSourceQueryImpl\\\" result-type=\\\"se.pelrabex.extensions.documents.Document\\\"><contexts/><select-all>true</select-all><select-unused>false</select-unused><title-language>6c69f135-f87a-46db-bad5-abf7d7ae4f55|sv</title-language><ascending>true</ascending><sort-language>6c69f135-f87a-46db-bad5-abf7d7ae4f55|sv</sort-language><sort-locale>sv-SE</sort-locale><sources>mt.documents</sources><sort-by>mt.title</sort-by></sub-query></query>\",\n" +
							"                       \"columns\": [\n" +
							"                           \"title\"\n" +
							"                       ],\n" +
							"                       \"titles\": {\n" +
							"                           \"40851ca2-dda5-455d-a9ef-05fd3f7c4ab7\": {\n" +
							"                               \"title\": \"All Documents\"\n" +
							"                           },\n" +
							"                           \"2b362bd1-86e7-4e21-bd2a-ee21209c95d6\": {\n" +
							"                               \"title\": \"All Documents\"\n" +
							"                           },\n" +
							"                           \"e74c5647-99b3-454f-9fe2-6ae5c987b9c6\": {\n" +
							"                               \"title\": \"All Documents\"\n" +
							"                           }\n" +
							"                       },\n" +
							"                       \"resultType\": \"DOCUMENT\"\n" +
							"                   },\n" +
							"                   {\n" +
							"                       \"uuid\": \"afed1d5e-8837-4b50-a6e7-6f7181168756\",\n" +
							"                       \"queryXml\": \"<?xml version=\\\"1.0\\\" encoding=\\\"UTF-8\\\"?><query><sub-query query-type=\\\"se.pelrabex.mt.store.MTDocumentSourceQueryImpl\\\" result-type=\\\"se.pelrabex.extensions.documents.Document\\\"><contexts/><select-all>true</select-all><select-unused>false</select-unused><include-no-document-types>false</include-no-document-types><title-language>6c69f135-f87a-46db-bad5-abf7d7ae4f55|sv</title-language><ascending>true</ascending><sort-language>6c69f135-f87a-46db-bad5-abf7d7ae4f55|sv</sort-language><sort-locale>sv-SE</sort-locale><sources>mt.documents</sources><sort-by>mt.title</sort-by><document-filter filter-type=\\\"mt.filter.docTypes\\\">1e5e3b98-ffa4-4e19-9206-f37ee762bb4e</document-filter></sub-query></query>\",\n" +
							"                       \"columns\": [\n" +
							"                           \"title\"\n" +
							"                       ],\n" +
							"                       \"titles\": {\n" +
							"                           \"40851ca2-dda5-455d-a9ef-05fd3f7c4ab7\": {\n" +
							"                               \"title\": \"Checklists\"\n" +
							"                           },\n" +
							"                           \"2b362bd1-86e7-4e21-bd2a-ee21209c95d6\": {\n" +
							"                               \"title\": \"Checklists\"\n" +
							"                           },\n" +
							"                           \"e74c5647-99b3-454f-9fe2-6ae5c987b9c6\": {\n" +
							"                               \"title\": \"Checklists\"\n" +
							"                           }\n" +
							"                       },\n" +
							"                       \"resultType\": \"DOCUMENT\"\n" +
							"                   },\n" +
							"                   {\n" +
							"                       \"uuid\": \"074cc3ea-54c2-4fa2-8f56-ae834a83c93d\",\n" +
							"                       \"queryXml\": \"<?xml version=\\\"1.0\\\" encoding=\\\"UTF-8\\\"?><query><sub-query query-type=\\\"se.pelrabex.mt.store.MTModelQueryImpl\\\" result-type=\\\"se.pelrabex.extensions.store.MTModel\\\"><contexts/><select-all>true</select-all><select-subset>false</select-subset><owning-subset>false</owning-subset><only-locked-revisions>false</only-locked-revisions><include-initial-revisions>false</include-initial-revisions><title-language>d482d98f-92b7-46da-87e0-1db6d574e01c|en</title-language><sort-column>TITLE</sort-column><ascending>true</ascending><sort-language>d482d98f-92b7-46da-87e0-1db6d574e01c|en</sort-language><sort-locale>sv-SE</sort-locale></sub-query></query>\",\n" +
							"                       \"columns\": [\n" +
							"                           \"title\",\n" +
							"                           \"revision\"\n" +
							"                       ],\n" +
							"                       \"titles\": {\n" +
							"                           \"40851ca2-dda5-455d-a9ef-05fd3f7c4ab7\": {\n" +
							"                               \"title\": \"Models\"\n" +
							"                           },\n" +
							"                           \"2b362bd1-86e7-4e21-bd2a-ee21209c95d6\": {\n" +
							"                               \"title\": \"Models\"\n" +
							"                           },\n" +
							"                           \"e74c5647-99b3-454f-9fe2-6ae5c987b9c6\": {\n" +
							"                               \"title\": \"Models\"\n" +
							"                           }\n" +
							"                       },\n" +
							"                       \"resultType\": \"MODEL\"\n" +
							"                   }\n" +
							"          ]\n" +
							"      }\n")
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
				responseCode = "500",
				description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service."
			)
		}
	)
	public Response getLists(
		@Parameter(
			description = "The UUID of the repository.",
			example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
			schema = @Schema(
				type = "string",
				format = "uuid"
			)
		)
		@PathParam("repositoryId")
		UUID repositoryUuid,
		@BeanParam
		ResourceListParameters listParameters
	) {
		// The access check runs before the lookup, so a caller without access learns nothing about
		// the repository's lists, not even whether any exist.
		if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
			return ApiErrorResponse.forbidden();
		}

		// The PageDto is serialized unchanged; its startAt, maxResults, total and data fields make
		// up the response body.
		PageDto<MtbListDto> result = listBean.findLists(repositoryUuid, listParameters);
		return Response.ok(result).build();
	}

	// Unlike the execute endpoints, this endpoint does not resolve the repository through
	// RepositoryBean, so only the access check and ListBean's lookup apply.
	@GET
	@Path("{listId}")
	@Produces(MediaType.APPLICATION_JSON)
	@Operation(
		tags = "Lists",
		operationId = "getList",
		summary = "Get a list",
		description = "Retrieve a specific list in a repository",
		responses = {
			@ApiResponse(
				responseCode = "200",
				description = "A resource object is returned.",
				content = @Content(
					mediaType = MediaType.APPLICATION_JSON,
					schema = @Schema(implementation = MtbListDto.class),
					examples = @ExampleObject("{\n" +
							"     \"uuid\": \"074cc3ea-54c2-4fa2-8f56-ae834a83c93d\",\n" +
							"     \"queryXml\": \"<?xml version=\\\"1.0\\\" encoding=\\\"UTF-8\\\"?><query><sub-query query-type=\\\"se.pelrabex.mt.store.MTModelQueryImpl\\\" result-type=\\\"se.pelrabex.extensions.store.MTModel\\\"><contexts/><select-all>true</select-all><select-subset>false</select-subset><owning-subset>false</owning-subset><only-locked-revisions>false</only-locked-revisions><include-initial-revisions>false</include-initial-revisions><title-language>d482d98f-92b7-46da-87e0-1db6d574e01c|en</title-language><sort-column>TITLE</sort-column><ascending>true</ascending><sort-language>d482d98f-92b7-46da-87e0-1db6d574e01c|en</sort-language><sort-locale>sv-SE</sort-locale></sub-query></query>\",\n" +
							"     \"columns\": [\n" +
							"         \"title\",\n" +
							"         \"revision\"\n" +
							"     ],\n" +
							"     \"titles\": {\n" +
							"         \"b030a9f8-a89c-41c4-a972-0da5763c4d95\": {\n" +
							"             \"title\": \"Models\"\n" +
							"         },\n" +
							"         \"6c69f135-f87a-46db-bad5-abf7d7ae4f55\": {\n" +
							"             \"title\": \"Modeller\"\n" +
							"         }\n" +
							"     },\n" +
							"     \"resultType\": \"MODEL\"\n" +
							" }\n")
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
	public Response getList(
		@Parameter(
			description = "The UUID of the repository.",
			example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
			schema = @Schema(
				type = "string",
				format = "uuid"
			)
		)
		@PathParam("repositoryId") UUID repositoryUuid,
		@Parameter(
			description = "The UUID of the list.",
			example = "c4d0162c-836f-4fb2-a80c-330f167118ee",
			schema = @Schema(
				type = "string",
				format = "uuid"
			)
		)
		@PathParam("listId") UUID listUUID) {

		if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
			return ApiErrorResponse.forbidden();
		}

		// findList gets both UUIDs; when it returns null, that is turned into a 404 below.
		StoredQuery list = listBean.findList(repositoryUuid, listUUID);

		if (list == null) {
			// getRequestUri includes any query string, so the full URI the client called is handed
			// to the 404 response.
			return ApiErrorResponse.notFound(uriInfo.getRequestUri().toString());
		} else {
			// Conversion happens only after the null check, because createListDto reads fields
			// from the StoredQuery right away.
			return Response.ok(createListDto(list)).build();
		}
	}

	// Runs query XML taken from the request body instead of a stored list; the columns, language
	// and search-space options also come from the body.
	@Path("execute")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Operation(tags = "Lists",
		operationId = "executeList",
		summary = "Execute list",
		description = "Execute list",
		responses = {
			@ApiResponse(
				responseCode = "200",
				description = "A resource object is returned.",
				content = @Content(
					mediaType = MediaType.APPLICATION_JSON,
					schema = @Schema(implementation = MtbListResultDto.class)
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
	public Response executeList(
		@Parameter(
			description = "The UUID of the repository.",
			example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
			schema = @Schema(
				type = "string",
				format = "uuid"
			)
		)
		@PathParam("repositoryId") UUID repositoryUuid,
		MtbExecuteListDto dto) {

		// The repository is resolved before the access check, so whatever validateAndGetRepository
		// does for an unknown repository happens before a 403 can be returned.
		var repository = repositoryBean.validateAndGetRepository(repositoryUuid);

		if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
			return ApiErrorResponse.forbidden();
		}

		// The query XML and the column list reach ListBean as received; this method does not
		// inspect them.
		String queryXml = dto.getQueryXML();
		List<String> columns = dto.getColumns();
		// The search space pairs the resolved repository with the body's model context and its
		// approved-versions and include-initial-versions flags.
		SearchSpace searchSpace = SearchSpace.create(
			repository,
			dto.getModelContext(),
			dto.isApprovedVersions(),
			dto.isIncludeInitialVersions());
		// The language, result-context override and model filter are forwarded as given, next to
		// the ad-hoc query XML.
		MtbListResultDto result = listBean.executeList(
			searchSpace,
			queryXml,
			columns,
			dto.getLanguage(),
			dto.getOverrideResultContext(),
			dto.getFilterOnModel()
		);

		// Each completed execution here is answered with 200; only the stored-list variant below
		// maps a null result to 404.
		return Response.ok(result).build();
	}

	// Executes a stored list picked by the listId path segment, with the run options still taken
	// from the request body.
	@Path("{listId}/execute")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Operation(tags = "Lists",
		operationId = "executeExistingList",
		summary = "Execute existing list",
		description = "Execute existing list",
		responses = {
			@ApiResponse(
				responseCode = "200",
				description = "200",
				content = @Content(
					mediaType = MediaType.APPLICATION_JSON,
					schema = @Schema(implementation = MtbListResultDto.class)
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
	public Response executeExistingList(
		@Parameter(
			description = "The UUID of the repository.",
			example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
			schema = @Schema(
				type = "string",
				format = "uuid"
			)
		)
		@PathParam("repositoryId") UUID repositoryUuid,

		@Parameter(
			description = "The UUID of the list.",
			example = "60c02ee8-4814-44db-8d40-08ed78d14401",
			schema = @Schema(
				type = "string",
				format = "uuid"
			)
		)
		@PathParam("listId") UUID listUuid,
		MtbExecuteListDto dto) {

		// Same order as the ad-hoc variant: the repository is validated first, then access is
		// checked.
		var repository = repositoryBean.validateAndGetRepository(repositoryUuid);

		if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
			return ApiErrorResponse.forbidden();
		}

		// Built the same way as in executeList, from the same body fields.
		SearchSpace searchSpace = SearchSpace.create(
			repository,
			dto.getModelContext(),
			dto.isApprovedVersions(),
			dto.isIncludeInitialVersions());

		// The body's queryXML is never read here; the list UUID from the path is passed to
		// ListBean where the other endpoint passes query XML.
		MtbListResultDto result = listBean.executeList(
			searchSpace,
			listUuid,
			dto.getColumns(),
			dto.getLanguage(),
			dto.getOverrideResultContext(),
			dto.getFilterOnModel()
		);

		// A null result from ListBean is reported as 404 with the request URI, in the same way as
		// in getList.
		if (result == null) {
			return ApiErrorResponse.notFound(uriInfo.getRequestUri().toString());
		} else {
			return Response.ok(result).build();
		}
	}

	// Copies the UUID, query XML and result type as they are, turns the colon-separated column
	// string into a list, and wraps each localized title in its own MtbTitleDto.
	private MtbListDto createListDto(StoredQuery list) {
		MtbListDto dto = new MtbListDto();
		dto.setUuid(list.getUUID());
		dto.setQueryXml(list.getQueryXML());
		// Splitting on ":" turns "title:revision" into ["title", "revision"]. An empty string
		// gives a one-element list holding "", and String.split drops trailing empty parts, so
		// "title:" gives ["title"]. Arrays.asList returns a fixed-size list.
		dto.setColumns(Arrays.asList(list.getColumnIdFilter().split(":")));

		// A new map is built so that the DTO holds MtbTitleDto objects, which serialize as
		// {"title": ...}, under the same language keys as the stored titles.
		Map<String, MtbTitleDto> titles = new HashMap<>();

		// Keys are copied unchanged, and since the source is a map, no language key can occur
		// twice in the result.
		list.getTitles().forEach((lang, title) -> {
			titles.put(lang, new MtbTitleDto(title));
		});

		dto.setTitles(titles);
		dto.setResultType(list.getResultType());

		return dto;
	}
}
