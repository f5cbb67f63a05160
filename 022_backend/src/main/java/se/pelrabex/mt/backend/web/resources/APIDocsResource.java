/*
 * Resolves the query parameters through DocPage.select, reports its IllegalArgumentException as
 * 400 Bad Request, and answers 302 with a Location header under the application context root.
 */
package se.pelrabex.mt.backend.web.resources;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import se.pelrabex.mt.backend.docs.DocPage;

/**
 * Redirects to the API documentation page selected by the {@code lang} and {@code page}
 * query parameters.
 */
@Path("api-docs")
public class APIDocsResource {

    @GET
    @Produces(MediaType.TEXT_HTML)
    public Response getAPIDocs(@QueryParam("lang") String lang,
            @QueryParam("page") String page,
            @Context HttpServletRequest request, @Context HttpServletResponse response) {

        DocPage selectedPage;
        try {
            selectedPage = DocPage.select(lang, page);
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(e.getMessage());
        }
        // A context path "/app" gives "/app/"; the overview page stays there, any other page gets
        // "?page=" plus its id, and lang is not forwarded.
        String contextPath = request.getContextPath() + '/';
        String query = selectedPage == DocPage.OVERVIEW ? "" : "?page=" + selectedPage.id();
        // Location is set on the servlet response directly; the built Response carries only the
        // status.
        response.setHeader(HttpHeaders.LOCATION, contextPath + query);
        return Response.status(Response.Status.FOUND).build();
    }
}
