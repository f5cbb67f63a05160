package se.pelrabex.versionbumper.api;

/**
 * Thrown when a property that the version update needs is not in the properties file.
 */
public class MissingPropertyException extends Exception {

    public MissingPropertyException(String property) {
        super("Missing property: " + property);
    }
}
