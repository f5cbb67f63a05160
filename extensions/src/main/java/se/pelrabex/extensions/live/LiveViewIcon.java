package se.pelrabex.extensions.live;

/**
 * An icon image and its media type.
 */
public record LiveViewIcon(byte[] content, String contentType) {
}
