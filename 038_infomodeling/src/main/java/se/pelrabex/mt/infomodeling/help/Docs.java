/*
 * Opens the manual in the system browser, at a URL read from the localized bundle under the key
 * Docs.manualURL.
 */
package se.pelrabex.mt.infomodeling.help;

import java.awt.Desktop;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.mt.infomodeling.Babel;

public class Docs {
    private static final Babel BUNDLE = Babel.getInstance();
    private static final Logger LOG = Logger.getLogger(Docs.class.getName());
    
    /**
     * Open the manual at the beginning
     */
    public static void openManual() {
        try {
            URI uri = new URI(BUNDLE.getString("Docs.manualURL"));
            Desktop.getDesktop().browse(uri);
        } catch (Throwable th) {
            LOG.log(Level.SEVERE, ("Failed to open manual"), th);
        } 
    }    
}
