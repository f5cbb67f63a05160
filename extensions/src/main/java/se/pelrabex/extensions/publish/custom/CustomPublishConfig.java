package se.pelrabex.extensions.publish.custom;

import java.io.File;
import java.io.IOException;

/**
 * A parsed custom publish configuration together with the files packed beside it.
 */
public interface CustomPublishConfig {

    /**
     * Unpacks the files of the configuration archive into the given directory.
     */
    void unpack(File toDirectory) throws IOException;
}
