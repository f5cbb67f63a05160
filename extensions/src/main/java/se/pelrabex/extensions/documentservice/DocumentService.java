package se.pelrabex.extensions.documentservice;

import java.net.URL;
import java.util.Map;

import javax.swing.Icon;

/**
 * A service providing documents of its own kind to publishing: its name and icon, and the
 * scripts and icons that published pages need for its documents.
 */
public interface DocumentService {

    String getServiceName();

    Icon getIcon();

    /**
     * @return the script sources for published pages, by name
     */
    Map<String, String> getJavaScriptFiles();

    /**
     * @return the icons for published pages, by file name
     */
    Map<String, URL> getHTMLIcons();
}
