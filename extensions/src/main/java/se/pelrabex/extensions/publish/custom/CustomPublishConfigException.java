package se.pelrabex.extensions.publish.custom;

/**
 * Thrown when a custom publish configuration can not be read or is not valid.
 */
public class CustomPublishConfigException extends CustomPublishException {

    public CustomPublishConfigException(String message) {
        super(message);
    }

    public CustomPublishConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
