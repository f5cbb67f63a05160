/*
 * Rewrites 400 responses whose body is a plain string starting with "Duplicate field '" into an
 * ApiErrorDto JSON body. Parser location and reference-chain suffixes are cut from the message,
 * and the timestamp is truncated to whole seconds. Every other response passes through unchanged.
 */
package se.pelrabex.mt.backend.web;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.ext.Provider;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import se.pelrabex.web.java.rest.ApiErrorDto;

@Provider
public class DuplicateFieldResponseFilter implements ContainerResponseFilter {

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
        // Only process duplicate field errors that end with status code: 400
        if (responseContext.getStatus() != 400) {
            return;
        }
        var entityObj = responseContext.getEntity();
        // Only String entities are rewritten, so a 400 whose body is already a DTO is left as it
        // is.
        if (!(entityObj instanceof String message)) {
            return;
        }
        message = sanitizeDuplicateFieldMessage(message);
        // A null result means the text is not a duplicate-field message.
        if (message == null) {
            return;
        }

        // Format the message consistently with manual error output
        responseContext.setEntity(new ApiErrorDto(
                message.trim(),
                Instant.now().truncatedTo(ChronoUnit.SECONDS)));
        // Ensuring we always return JSON
        responseContext.getHeaders().putSingle("Content-Type", "application/json");
    }

    private String sanitizeDuplicateFieldMessage(String message) {
        if ((message == null) || !message.startsWith("Duplicate field '")) {
            return null;
        }
        // For example, "Duplicate field 'name' at [Source: ...]" becomes "Duplicate field 'name'";
        // the reference-chain cut below works the same way.
        var index = message.indexOf(" at [Source");
        if (index > 0) {
            message = message.substring(0, index);
        }
        index = message.indexOf(" (through reference chain");
        if (index > 0) {
            message = message.substring(0, index);
        }
        return message.trim();
    }
}
