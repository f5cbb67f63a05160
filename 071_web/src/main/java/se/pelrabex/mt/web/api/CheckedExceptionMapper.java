/*
 * Turns any exception that reaches JAX-RS without a closer mapper into an empty 500 response,
 * logging only its message at WARNING; runtime exceptions go to UncheckedExceptionMapper instead.
 */
package se.pelrabex.mt.web.api;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.util.logging.Level;
import java.util.logging.Logger;

@Provider
public class CheckedExceptionMapper implements ExceptionMapper<Exception> {
    
    @Override
    public Response toResponse(Exception exception) {
        Logger.getLogger(CheckedExceptionMapper.class.getName())
                .log(Level.WARNING, "CheckedExceptionMapper says: " + exception.getMessage());
        return Response.status(Status.INTERNAL_SERVER_ERROR).build();
    }
}
