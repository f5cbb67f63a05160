package se.pelrabex.extensions.publish;

/**
 * One piece of content that a field provider adds to a published model or object. The content
 * ID tells which kind it is.
 */
public interface FieldContent {

    String getContentID();
}
