/*
 * Base for the editors a MenuItemDialog hosts: load fills the panel from an item, save writes the
 * panel back, and getDialog lets subclasses toggle OK.
 */
package se.pelrabex.mt.publish.html.editor.layout;

import javax.swing.JPanel;

import se.pelrabex.mt.publish.html.profile.layout.MenuItem;

public abstract class MenuItemPanel extends JPanel {

    private MenuItemDialog dialog;

    public MenuItemPanel(MenuItemDialog dialog) {
        this.dialog = dialog;
    }

    public MenuItemDialog getDialog() {
        return dialog;
    }

    public abstract void load(MenuItem item);
    public abstract void save(MenuItem item);

}
