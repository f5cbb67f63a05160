package se.pelrabex.web.java.rest;

import java.time.Instant;

/**
 * Body of an error response: a message and the moment the error was produced.
 */
public class ApiErrorDto {

    private String message;
    private Instant timestamp;

    public ApiErrorDto() {
    }

    public ApiErrorDto(String message, Instant timestamp) {
        this.message = message;
        this.timestamp = timestamp;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Instant getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Instant timestamp) {
        this.timestamp = timestamp;
    }
}
