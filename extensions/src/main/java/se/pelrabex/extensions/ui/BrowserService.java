package se.pelrabex.extensions.ui;

import java.util.UUID;

import javax.swing.Icon;

/**
 * Plug-in service that opens a browser over the repository.
 */
public interface BrowserService {

    UUID getUUID();

    String getName();

    Icon getIcon();

    void showBrowser();
}
