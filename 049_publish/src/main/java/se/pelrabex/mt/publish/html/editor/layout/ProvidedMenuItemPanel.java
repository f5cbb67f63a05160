/*
 * Hosts a menu item editor supplied by the item's own provider. load fetches that editor on a
 * background thread and embeds its component once it is ready, and save writes the editor's
 * selected key back into the item. The editor controls the dialog's OK button through a callback.
 */
package se.pelrabex.mt.publish.html.editor.layout;

import java.awt.BorderLayout;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

import se.pelrabex.extensions.publish.MenuEditor;
import se.pelrabex.mt.publish.html.profile.layout.MenuItem;
import se.pelrabex.mt.publish.html.profile.layout.ProvidedMenuItem;

class ProvidedMenuItemPanel extends MenuItemPanel {

    private MenuEditor editor;

    public ProvidedMenuItemPanel(MenuItemDialog dialog) {
        super(dialog);
    }

    @Override
    public void load(MenuItem _item) {
        ProvidedMenuItem item = (ProvidedMenuItem) _item;
        // Passed to the provider so that its editor can enable or disable the dialog's OK button.
        Consumer<Boolean> consumer = t -> getDialog().setOkButtonEnabled(t);
        setLayout(new BorderLayout());
        new SwingWorker<MenuEditor, Void>() {

            @Override
            protected MenuEditor doInBackground() throws Exception {
                return item.getProvider().loadMenuItemEditor(consumer, item.getKey());
            }

            @Override
            protected void done() {
                try {
                    editor = get();
                    add(editor.getEditorComponent(), BorderLayout.CENTER);
                    revalidate();
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(ProvidedMenuItemPanel.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

        }.execute();
    }

    @Override
    public void save(MenuItem _item) {
        ProvidedMenuItem item = (ProvidedMenuItem) _item;
        // Relies on editor having been set by done, so save must only run after loading has
        // finished.
        item.setKey(editor.getSelectedKey());
    }

}
