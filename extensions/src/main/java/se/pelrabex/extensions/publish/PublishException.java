package se.pelrabex.extensions.publish;

import java.io.IOException;

/**
 * Thrown when a publication fails.
 */
public class PublishException extends IOException {

    public PublishException(Throwable cause) {
        super(cause);
    }
}
