/*
 * Base for one page of the profile editor: it keeps the owning editor, and subclasses supply the
 * title and icon name for its button.
 */
package se.pelrabex.mt.publish.html.editor;

import javax.swing.JPanel;

public abstract class EditorPanel extends JPanel {

    private HTMLProfileEditor profileEditor;

    public EditorPanel(HTMLProfileEditor profileEditor) {
        this.profileEditor = profileEditor;
    }

    public HTMLProfileEditor getProfileEditor() {
        return profileEditor;
    }

    public abstract String getTitle();

    public abstract String getIconName();
}
