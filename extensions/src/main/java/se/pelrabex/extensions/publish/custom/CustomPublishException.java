/*
 * A checked exception that CustomPublish.run and readConfig declare; CustomPublishConfigException
 * narrows it to configuration faults.
 */
package se.pelrabex.extensions.publish.custom;

/**
 * Thrown when a custom publication fails.
 */
public class CustomPublishException extends Exception {

    public CustomPublishException(String message) {
        super(message);
    }

    public CustomPublishException(String message, Throwable cause) {
        super(message, cause);
    }
}
