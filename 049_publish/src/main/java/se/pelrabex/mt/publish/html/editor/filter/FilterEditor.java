/*
 * Builds the filter part's editor page as a tabbed pane with three tabs, models, layers and
 * languages, each a panel built from the same FilterPart. It also supplies the page's icon name
 * and localized title to EditorPanel.
 */
package se.pelrabex.mt.publish.html.editor.filter;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.publish.html.editor.EditorPanel;
import se.pelrabex.mt.publish.html.editor.HTMLProfileEditor;
import se.pelrabex.mt.publish.html.profile.filter.FilterPart;

/**
 * A custom editor for the filters part
 *
 *
 */
public class FilterEditor extends EditorPanel {

    //
    // Fields
    //

    private LayersPanel layersPanel;
    private ModelsPanel modelsPanel;
    private LanguagesPanel languagesPanel;

    //
    // Constructor
    //

    /**
     *
     * Constructor
     *
     * @param profileEditor
     * @param filter
     */
    public FilterEditor(HTMLProfileEditor profileEditor,
            FilterPart filter) {

        // Hands the profile editor to EditorPanel before any component is built.
        super(profileEditor);

        // Creates tp, so it has to come before the addTab calls.
        initComponents();

        // Models
        modelsPanel = new ModelsPanel(filter);
        // Tabs appear in insertion order: models, then layers, then languages, each titled from a
        // Babel key.
        tp.addTab(Babel.getInstance().getString("FilterEditor.models"),
                modelsPanel);

        // Layers
        layersPanel = new LayersPanel(filter);
        tp.addTab(Babel.getInstance().getString("FilterEditor.layers"),
                layersPanel);

        // Languages
        languagesPanel = new LanguagesPanel(filter);
        tp.addTab(Babel.getInstance().getString("FilterEditor.languages"),
                languagesPanel);

        // Set correct styling of tabs
        for (int i = 0; i < tp.getTabCount(); i++) {
            // Returns null for a tab without a custom tab component; the instanceof test skips
            // null, so only such custom components lose their border.
            Component c = tp.getTabComponentAt(i);
            if (c instanceof JComponent) {
                ((JComponent) c).setBorder(
                        BorderFactory.createEmptyBorder());
            }
        }
    }

    @Override
    public String getIconName() {
        // Only a file name; resolving it to an icon happens outside this class.
        return "funnel.png";
    }

    @Override
    public String getTitle() {
        // Localized page title from Babel.
        return Babel.getInstance().getString("FilterEditor.title");
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JTabbedPane tp;
    // End of variables declaration//GEN-END:variables

    // @formatter:off
    // @noformat

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated
    // Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        tp = new javax.swing.JTabbedPane();

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // tp fills the panel with zero gaps on every side, at a preferred size of 488 by 377
        // pixels.
        layout.setHorizontalGroup(layout
                .createParallelGroup(
                        javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(
                        layout.createSequentialGroup().addGap(0, 0, 0)
                                .addComponent(tp, javax.swing.GroupLayout.DEFAULT_SIZE, 488,
                                        Short.MAX_VALUE)
                                .addGap(0, 0, 0)));
        layout.setVerticalGroup(layout
                .createParallelGroup(
                        javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(
                        layout.createSequentialGroup().addGap(0, 0, 0)
                                .addComponent(tp, javax.swing.GroupLayout.DEFAULT_SIZE, 377,
                                        Short.MAX_VALUE)
                                .addGap(0, 0, 0)));
    }// </editor-fold>//GEN-END:initComponents
     // End of Generated Code

    // @formatter:on
}
