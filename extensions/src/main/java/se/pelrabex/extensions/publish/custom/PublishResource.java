package se.pelrabex.extensions.publish.custom;

import java.io.IOException;
import java.nio.file.Path;

import se.pelrabex.extensions.publish.ContentFilter;

/**
 * Extra content added to the unpacked output of a publication before it is packed.
 */
public interface PublishResource {

    void addTo(Path unpackDir, ContentFilter filter) throws IOException;
}
