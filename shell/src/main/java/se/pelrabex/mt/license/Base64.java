package se.pelrabex.mt.license;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base64 encoding of files.
 */
public final class Base64 {

    private Base64() {
    }

    /**
     * @return the content of the file in Base64, in lines of 76 characters, or null when the file
     * cannot be read
     */
    public static String encodeFromFile(String path) {
        try {
            return java.util.Base64.getMimeEncoder(76, new byte[]{'\n'})
                    .encodeToString(Files.readAllBytes(Paths.get(path)));
        } catch (IOException ex) {
            Logger.getLogger(Base64.class.getName()).log(Level.WARNING, "Cannot read " + path, ex);
            return null;
        }
    }
}
