package se.pelrabex.mt.activation.impl;

/**
 * An activation file that cannot be read, is not signed by the vendor, or lacks a required value.
 */
public class ActivationFileException extends Exception {

    public ActivationFileException(String message) {
        super(message);
    }

    public ActivationFileException(String message, Throwable cause) {
        super(message, cause);
    }
}
