package se.pelrabex.extensions.ui;

import java.util.List;

import javax.swing.JMenuItem;

/**
 * Plug-in service that adds items to the help menu.
 */
public interface HelpActionProvider {

    List<JMenuItem> getHelpItems();
}
