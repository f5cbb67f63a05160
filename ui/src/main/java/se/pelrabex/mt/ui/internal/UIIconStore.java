package se.pelrabex.mt.ui.internal;

import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;

import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Lookups for the icons bundled with the UI widget library, under "/icons/tiny" (16 px) and
 * "/icons/small" (24 px) on the classpath.
 */
public class UIIconStore {

    private UIIconStore() {
    }

    public static Icon getTinyIcon(String name) {
        return getIcon("tiny", name);
    }

    public static Icon getSmallIcon(String name) {
        return getIcon("small", name);
    }

    /**
     * A name without an extension gets ".png", so "cancel" and "cancel.png" name the same icon.
     * A missing icon is logged and gives null.
     */
    private static Icon getIcon(String size, String name) {
        if (!name.contains(".")) {
            name = name + ".png";
        }
        String path = "/icons/" + size + "/" + name;
        URL url = UIIconStore.class.getResource(path);
        if (url == null) {
            Logger.getLogger(UIIconStore.class.getName()).log(Level.SEVERE, "Icon not found: {0}", path);
            return null;
        }
        return new HiDpiIcon(url);
    }
}
