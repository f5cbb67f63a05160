/*
 * Maps runtime exceptions from resource methods: web application exceptions keep the response they
 * carry, and all others are logged and become an empty 500 response.
 */
package se.pelrabex.mt.web.api;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.util.logging.Level;
import java.util.logging.Logger;

@Provider
public class UncheckedExceptionMapper implements ExceptionMapper<RuntimeException> {

    @Override
    public Response toResponse(RuntimeException exception) {
        // A WebApplicationException such as a 404 already holds its intended status, so it is
        // returned unchanged and not logged.
        if (exception instanceof WebApplicationException webAppEx) {
            return webAppEx.getResponse();
        }

        Logger.getLogger(UncheckedExceptionMapper.class.getName())
                .log(Level.WARNING, "UncheckedExceptionMapper says: " + exception.getMessage());
        Logger.getLogger(UncheckedExceptionMapper.class.getName())
                .log(Level.INFO, "" + exception.getClass());
        return Response.status(Status.INTERNAL_SERVER_ERROR).build();
    }
}
