/*
 * Base for report profile editor panels: each keeps its owning ReportProfileEditor and supplies a
 * title, an icon file name and a changed flag.
 */
package se.pelrabex.mt.publish.report.editor;

import javax.swing.JPanel;

public abstract class EditorPanel extends JPanel {

    private ReportProfileEditor profileEditor;

    public EditorPanel(ReportProfileEditor profileEditor) {
        this.profileEditor = profileEditor;
    }

    public ReportProfileEditor getProfileEditor() {
        return profileEditor;
    }

    public abstract String getTitle();

    public abstract String getIconName();

    public abstract boolean isChanged();
}
