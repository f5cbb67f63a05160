package se.pelrabex.mt.backend;

import jakarta.ejb.ApplicationException;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

/**
 * Surfaces as HTTP 402: the server lacks the product ticket for the feature asked for.
 */
@ApplicationException(rollback = true)
public class PaymentRequiredException extends WebApplicationException {

    public PaymentRequiredException(String message) {
        super(message, Response.Status.PAYMENT_REQUIRED);
    }
}
