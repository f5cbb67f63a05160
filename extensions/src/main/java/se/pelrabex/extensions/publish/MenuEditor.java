package se.pelrabex.extensions.publish;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

/**
 * Lets the user choose an item of a menu provider.
 */
public interface MenuEditor {

    JComponent getEditorComponent();

    /**
     * @return the key of the chosen item, or null if none is chosen
     */
    MenuProvider.MenuKey getSelectedKey();

    void addPropertyListener(PropertyChangeListener listener);

    void removePropertyListener(PropertyChangeListener listener);
}
