/*
 * Builds one InfoLayoutUI in footer mode for each InfoLayout in the given InfoLayouts, indexes
 * them by layout type, and shows the one for type "ANY" in a borderless scroll pane. All of this
 * work happens in the constructor, and no method here switches the panel being shown.
 */
package se.pelrabex.mt.publish.report.editor.layout;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import se.pelrabex.extensions.type.Type;
import se.pelrabex.mt.publish.report.IconHelper;
import se.pelrabex.mt.publish.report.settings.layout.InfoLayout;
import se.pelrabex.mt.publish.report.settings.layout.InfoLayouts;
import se.pelrabex.mt.publish.report.settings.layout.PageLayout;

/**
 * UI for layout specific elements layouts
 */
@SuppressWarnings("serial")
public class InfoLayoutsFooterUI extends JPanel {

    private final InfoLayouts layouts;
    private final Map<String, Type> typeMap = new LinkedHashMap<String, Type>();
    /**
     * Keyed by InfoLayout.getType(); if two layouts share a type, the one built later replaces the
     * earlier one.
     */
    private final Map<String, InfoLayoutUI> layoutPanels = new HashMap<String, InfoLayoutUI>();
    private final JPanel noLayoutPanel = new JPanel();
    private boolean reactToEvents = true;
    private final PageLayout pageLayout;
    private final IconHelper iconHelper;
    private ButtonGroup buttonGroup1;
    private JScrollPane spLayout;

    /**
     * Create a new instance.
     * @param layouts the layouts that backs this ui
     * @param pageLayout the overall page layout
     * @param iconHelper a helper for retrieving layout icons
     */
    public InfoLayoutsFooterUI(InfoLayouts layouts, PageLayout pageLayout, IconHelper iconHelper) {
        // Fails with a NullPointerException before any component is built.
        Objects.requireNonNull(layouts, "layouts can not be null");
        this.pageLayout = pageLayout;
        this.iconHelper = iconHelper;
        initComponents();
        // Assigned before createPanels, which reads it.
        this.layouts = layouts;
        createPanels();

        // The lookup gives null when no layout has the type "ANY".
        spLayout.setViewportView(layoutPanels.get("ANY"));
    }

    private void createPanels() {
        for (InfoLayout layout : layouts.getLayouts()) {
            // Every panel is built eagerly, including those never shown, and all of them share the
            // same page layout and icon helper.
            InfoLayoutUI layoutUI = new InfoLayoutUI(layout, pageLayout, PanelType.FOOTER, iconHelper);
            layoutPanels.put(layout.getType(), layoutUI);
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroup1 = new ButtonGroup();
        spLayout = new JScrollPane();

        spLayout.setBorder(null);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The scroll pane fills the panel inside the default container gaps; 507 and 369 are only
        // its preferred sizes.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(spLayout, GroupLayout.DEFAULT_SIZE, 507, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(spLayout, GroupLayout.DEFAULT_SIZE, 369, Short.MAX_VALUE)
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

}
