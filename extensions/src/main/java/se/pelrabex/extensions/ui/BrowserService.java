package se.pelrabex.extensions.ui;

import java.util.UUID;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTStore;

/**
 * Plug-in service that opens a browser over the repository.
 */
public interface BrowserService {

    UUID getUUID();

    String getName();

    Icon getIcon();

    void showBrowser();

    void bindShell(Shell shell);

    void bindStore(MTStore store);
}
