/*
 * Maps Jackson mapping failures raised while reading request bodies to 400 responses built by
 * ApiErrorResponse.badRequest. Only two kinds of text reach the client: the root cause's message
 * when that cause is an IllegalArgumentException, and a trimmed "Duplicate field" message. Every
 * other failure gets a fixed generic text, and its JSON path is logged as a warning.
 */
package se.pelrabex.mt.backend;

import com.fasterxml.jackson.databind.JsonMappingException;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.web.java.rest.ApiErrorResponse;

@Provider
public class JsonMappingExceptionHandler implements ExceptionMapper<JsonMappingException> {

    @Override
    public Response toResponse(JsonMappingException exception) {
        Throwable rootCause = getRootCause(exception);

        if (rootCause instanceof IllegalArgumentException) {
            return ApiErrorResponse.badRequest(rootCause.getMessage());
        }

        Logger logger = Logger.getLogger(JsonMappingExceptionHandler.class.getName());
        // Only the path reference is logged at WARNING; the full exception with stack trace is
        // logged only when FINE is enabled.
        logger.log(Level.WARNING, "Json mapping failed at path: {0}", exception.getPathReference());
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Json mapping exception details", exception);
        }
        String safeMessage = sanitizeMessage(exception.getOriginalMessage());
        if (safeMessage != null && safeMessage.startsWith("Duplicate field '")) {
            return ApiErrorResponse.badRequest(safeMessage);
        }
        return ApiErrorResponse.badRequest("Invalid request format.");
    }

    private Throwable getRootCause(Throwable throwable) {
        Throwable rootCause = throwable;
        // Follows the cause chain to its end; the identity check stops at an exception whose cause
        // is itself.
        while (rootCause.getCause() != null && rootCause != rootCause.getCause()) {
            rootCause = rootCause.getCause();
        }
        return rootCause;
    }

    private String sanitizeMessage(String message) {
        if (message == null) {
            return null;
        }
        // Cuts Jackson's location and reference-chain suffixes, e.g. "Duplicate field 'a' at
        // [Source: ...]" becomes "Duplicate field 'a'"; a marker at index 0 is left in place.
        int sourceIndex = message.indexOf(" at [Source");
        if (sourceIndex > 0) {
            message = message.substring(0, sourceIndex);
        }
        int referenceChainIndex = message.indexOf(" (through reference chain");
        if (referenceChainIndex > 0) {
            message = message.substring(0, referenceChainIndex);
        }
        return message;
    }
}
