/*
 * Collects an entity, the request's UriInfo and an id supplier through chained setters, then build
 * turns them into a 201 Created response carrying the entity.
 */
package se.pelrabex.web.java.rest;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.net.URI;
import java.util.function.Supplier;

/**
 * Builds a 201 Created response whose Location header is the request URI followed by the id of the
 * created resource.
 */
public final class CreatedResponse {

    private final Object entity;
    private UriInfo uriInfo;
    private Supplier<String> id;

    private CreatedResponse(Object entity) {
        this.entity = entity;
    }

    public static CreatedResponse entity(Object entity) {
        return new CreatedResponse(entity);
    }

    public CreatedResponse uriInfo(UriInfo uriInfo) {
        this.uriInfo = uriInfo;
        return this;
    }

    public CreatedResponse id(Supplier<String> id) {
        this.id = id;
        return this;
    }

    public Response build() {
        Response.ResponseBuilder builder = Response.status(Response.Status.CREATED).entity(entity);
        // The Location header is set only when both uriInfo and id were given; if either is
        // missing the 201 goes out without one.
        if (uriInfo != null && id != null) {
            // The supplier is called only here, so it may read an id assigned after the chain was
            // set up; for request path /api/items and id "42" the location is /api/items/42.
            URI location = uriInfo.getAbsolutePathBuilder().path(id.get()).build();
            builder.location(location);
        }
        return builder.build();
    }
}
