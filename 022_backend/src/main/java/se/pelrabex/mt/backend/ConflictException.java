/*
 * Signals HTTP 409 Conflict; unlike the 400, 403 and 404 exceptions here, it marks the container
 * transaction for rollback.
 */
package se.pelrabex.mt.backend;

import jakarta.ejb.ApplicationException;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

@ApplicationException(rollback = true)
public class ConflictException extends WebApplicationException {
    public ConflictException(String message) {
        super(message, Response.Status.CONFLICT);
    }
}
