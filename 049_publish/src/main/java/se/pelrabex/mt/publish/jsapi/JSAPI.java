/*
 * Reads the attribute.js script out of a ZIP bundled on the classpath and returns its text,
 * scanning entries until that path appears; IO errors are logged, and a missing entry ends in a
 * RuntimeException.
 */
package se.pelrabex.mt.publish.jsapi;

import java.io.IOException;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class JSAPI {
    /** Returns the contents of attribute.js file, as a string. */
    public String getAttributeJS() {
        // get the JS from the profile-skeleton
        final ZipInputStream profileSkeletonComponent = new ZipInputStream (getClass().getResourceAsStream ("/resources/profile-skeleton.zip"));

        String attributeJS = null;
        try {
            ZipEntry entry;
            // The null check ends the loop once the script is read, so later entries are never
            // opened.
            while (attributeJS == null && (entry = profileSkeletonComponent.getNextEntry()) != null) {
                if (entry.getName().equals ("pages/javascript/attribute.js")) {
                    // With the \A delimiter, next() returns the rest of the current entry, because
                    // the zip stream reports end of input at each entry boundary.
                    final Scanner scanner = new Scanner(profileSkeletonComponent).useDelimiter("\\A");
                    attributeJS = scanner.next();
                    scanner.close();
                } else {
                    profileSkeletonComponent.closeEntry();
                }
            }
        } catch (IOException ex) {
            Logger.getLogger(JSAPI.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                profileSkeletonComponent.close();
            } catch (IOException ex) {
                Logger.getLogger(JSAPI.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // Reached when the entry is absent or an IOException cut the scan short.
        if (attributeJS == null) {
            throw new RuntimeException ("Could not find pages/javascript/attribute.js in the profile-skeleton.zip");
        }

        return attributeJS;
    }
}
