package se.pelrabex.jpaqueryframework.ejb;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.QueryParam;

import java.util.Arrays;
import java.util.Optional;

/**
 * The projection and fields parameters that select the attributes of a response.
 */
public class AttributeSelectionParameters {

    @QueryParam(QueryParameters.PROJECTION)
    @Parameter(description = "Named set of fields.", schema = @Schema(type = "string"))
    private String projection;

    @QueryParam(QueryParameters.FIELDS)
    @Parameter(description = "Comma-separated selection paths.")
    private String fields;

    /**
     * The projection named by the request, matched ignoring case.
     *
     * @throws BadRequestException when the name is not a projection
     */
    public Optional<Projection> getProjection() {
        if (projection == null || projection.isBlank()) {
            return Optional.empty();
        }
        return Optional.of(Arrays.stream(Projection.values())
                .filter(value -> value.name().equalsIgnoreCase(projection.trim()))
                .findFirst()
                .orElseThrow(() -> new BadRequestException("Unknown projection '%s'.".formatted(projection))));
    }

    public Optional<String> getFields() {
        return fields == null || fields.isBlank() ? Optional.empty() : Optional.of(fields);
    }
}
