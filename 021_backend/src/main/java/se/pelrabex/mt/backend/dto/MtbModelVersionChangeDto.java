/*
 * Carries an optional message and an optional workflow state as InputField wrappers, so an
 * endpoint can tell which of the two a request actually sent. Both start as notProvided() in an
 * instance initializer. Jackson replaces a wrapper only when its property appears in the JSON,
 * reading it through InputFieldDeserializer. The rules on which fields each kind of request
 * accepts are given in the schema text, and no check in this class enforces them.
 */
package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import io.swagger.v3.oas.annotations.media.Schema;

import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.dto.input.InputFieldDeserializer;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("inputFieldFilter")
@Schema(description = """
        Request payload used by the model-version create and update endpoints.

        POST /versions:
        - message is optional
        - workflowState must be omitted

        PATCH /versions:
        - provide message and/or workflowState
        - at least one of the two fields must be provided
        """)
public class MtbModelVersionChangeDto {
    private InputField<String> message;
    private InputField<MtbWorkflowState> workflowState;

    {
        // Runs before the implicit no-argument constructor that Jackson uses. A body such as
        // {"message":"Ready for review"} therefore replaces message and leaves workflowState as
        // notProvided().
        message = InputField.notProvided();
        workflowState = InputField.notProvided();
    }

    @Schema(
            description = """
                    Optional log message.

                    POST:
                    - stored on the initial revision-log entry for the new version

                    PATCH:
                    - appends a log entry on the current latest version
                    - can be combined with workflowState in the same request
                    """,
            example = "Ready for review"
    )
    public InputField<String> getMessage() {
        return message;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setMessage(InputField<String> message) {
        this.message = message;
    }

    @Schema(
            description = """
                    Requested workflow state for the current latest version.

                    PATCH only. This field is rejected on POST.
                    The requested transition must be valid for the current workflow state and the caller's permissions.
                    """,
            example = "UNDER_REVIEW"
    )
    public InputField<MtbWorkflowState> getWorkflowState() {
        return workflowState;
    }

    /**
     * A direct call with null stores null rather than notProvided(), so code reading
     * getWorkflowState would then get a null wrapper.
     */
    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setWorkflowState(InputField<MtbWorkflowState> workflowState) {
        this.workflowState = workflowState;
    }
}
