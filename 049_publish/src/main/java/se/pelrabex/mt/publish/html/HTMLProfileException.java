/*
 * Wraps HTML publish profile failures as PublishProfileException, with message-only, cause-only
 * and message-plus-cause constructors passing straight to the superclass.
 */
package se.pelrabex.mt.publish.html;

import se.pelrabex.extensions.publish.PublishProfileException;

/**
 * Exception for the HTML publish profile.
 */
public class HTMLProfileException extends PublishProfileException {

    public HTMLProfileException(Throwable cause) {

        super(cause);
    }

    public HTMLProfileException(String message, Throwable cause) {

        super(message, cause);
    }

    public HTMLProfileException(String message) {

        super(message);
    }

}
