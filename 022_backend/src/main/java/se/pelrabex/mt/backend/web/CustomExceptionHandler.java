/*
 * Maps every exception that escapes a JAX-RS resource to an HTTP error response and logs it.
 * Payment-required errors are handled first and logged once per distinct message. All other errors
 * are logged at SEVERE and then matched in order against not-found, forbidden and bad-request
 * types, then other non-500 web exceptions, and finally a generic 500.
 */
package se.pelrabex.mt.backend.web;

import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.glassfish.jersey.server.ParamException;

import se.pelrabex.mt.backend.BadRequestAppException;
import se.pelrabex.mt.backend.ForbiddenAppException;
import se.pelrabex.mt.backend.PaymentRequiredException;
import se.pelrabex.mt.backend.ResourceNotFoundAppException;
import se.pelrabex.web.java.rest.ApiErrorResponse;

@Provider
public class CustomExceptionHandler implements ExceptionMapper<Throwable> {

    private static final Logger LOG = Logger.getLogger(CustomExceptionHandler.class.getName());
    /**
     * Messages already logged as 402. The set is shared by all requests for the JVM's lifetime, so
     * it is synchronized, and add returns false for a repeat, which skips the log line.
     */
    private static final Set<String> loggedPaymentRequired = Collections.synchronizedSet(new HashSet<>());

    @Context
    private UriInfo uriInfo;

    @Override
    public Response toResponse(Throwable throwable) {
        if (throwable instanceof PaymentRequiredException ex){
            if(loggedPaymentRequired.add(ex.getMessage())){
                LOG.log(Level.INFO, "402 Payment Required: " + ex.getMessage());
            }
            return ApiErrorResponse.create(ex.getMessage(), Response.Status.PAYMENT_REQUIRED).build();
        }
        // Placed after the 402 branch, so payment-required errors never produce a SEVERE entry
        // with a stack trace.
        LOG.log(Level.SEVERE, null, throwable);
        // A PathParamException, raised when a path segment can't be converted, is answered as 404
        // with the request URI rather than as 400.
        if (throwable instanceof ResourceNotFoundAppException || throwable instanceof NotFoundException || throwable instanceof ParamException.PathParamException) {
            return ApiErrorResponse.notFound(uriInfo.getRequestUri().toString());
        } else if (throwable instanceof ForbiddenAppException || throwable instanceof ForbiddenException) {
            return ApiErrorResponse.forbidden();
        } else if (throwable instanceof BadRequestAppException || throwable instanceof IllegalArgumentException) {
            return ApiErrorResponse.badRequest(getRootCause(throwable).getMessage());
        } else if (throwable instanceof WebApplicationException ex && ex.getResponse().getStatusInfo().toEnum() != Response.Status.INTERNAL_SERVER_ERROR) {
            if (ex.getResponse().hasEntity()) {
                return ex.getResponse();
            }
            return ApiErrorResponse.create(ex.getMessage(), ex.getResponse().getStatusInfo().toEnum()).build();
        }

        return ApiErrorResponse.internalServerError();
    }

    private Throwable getRootCause(Throwable throwable) {
        Throwable cause = throwable;
        // Follows the cause chain to its last link, and the self-reference check stops on a
        // throwable whose cause is itself. The bad-request message comes from this innermost
        // cause.
        while (cause.getCause() != null && cause != cause.getCause()) {
            cause = cause.getCause();
        }
        return cause;
    }
}
