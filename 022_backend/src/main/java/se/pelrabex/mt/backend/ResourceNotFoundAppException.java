/*
 * Signals HTTP 404 Not Found; as an EJB application exception it reaches JAX-RS unwrapped and
 * leaves the transaction committable.
 */
package se.pelrabex.mt.backend;

import jakarta.ejb.ApplicationException;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

@ApplicationException(rollback = false)
public class ResourceNotFoundAppException extends WebApplicationException {
    public ResourceNotFoundAppException(String message) {
        super(message, Response.Status.NOT_FOUND);
    }
}
