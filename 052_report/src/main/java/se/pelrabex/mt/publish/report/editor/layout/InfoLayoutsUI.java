/*
 * Edits per-type page layouts. A combo box lists "ANY", then every symbol type or every model type
 * from the StoreHelper, depending on the InfoLayouts target, and the scroll pane shows the layout
 * panel for the selected type. A type either has its own InfoLayout with a panel in layoutPanels,
 * or falls back to the default, shown as an empty panel with the check box checked. Toggling the
 * check box removes a type's layout after confirmation, or creates one from the "ANY" layout.
 * reactToEvents stops listeners from reacting while code sets the widgets, and isChanged compares
 * the panel map with a snapshot taken at the end of construction.
 */
package se.pelrabex.mt.publish.report.editor.layout;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.publish.report.IconHelper;
import se.pelrabex.mt.publish.report.StoreHelper;
import se.pelrabex.mt.publish.report.settings.layout.InfoLayout;
import se.pelrabex.mt.publish.report.settings.layout.InfoLayouts;
import se.pelrabex.mt.publish.report.settings.layout.LayoutTarget;
import se.pelrabex.mt.publish.report.settings.layout.PageLayout;

public class InfoLayoutsUI extends javax.swing.JPanel {

    private final InfoLayouts layouts;
    /**
     * Type objects by ID, filled in setupCombo and read by the renderer for names and icons.
     */
    private final Map<String, Type> typeMap = new LinkedHashMap<>();
    /**
     * A key being present means the type has its own layout; the renderer's bold font and
     * changeLayout both test this.
     */
    private final Map<String, InfoLayoutUI> layoutPanels = new HashMap<>();
    /**
     * Shown for a type that uses the default layout.
     */
    private final JPanel noLayoutPanel = new JPanel();
    /**
     * Cleared while code sets the combo box or check box itself, so the listeners skip those
     * events.
     */
    private boolean reactToEvents = true;
    private final OriginalValues originalValues;
    private final ChangeListener changeListener;
    private final IconHelper iconHelper;
    private final StoreHelper storeHelper;
    private final PageLayout pageLayout;

    /**
     * Creates new form InfoLayoutsUI
     */
    public InfoLayoutsUI(InfoLayouts layouts, PageLayout pageLayout,
            StoreHelper storeHelper,
            IconHelper iconHelper,
            ChangeListener changeListener) {
        Objects.requireNonNull(layouts, "layouts can not be null");
        // Components are created first; this form's initComponents does not call fireChange, so
        // the fields may be assigned afterwards.
        initComponents();
        this.changeListener = changeListener;
        this.layouts = layouts;
        this.iconHelper = iconHelper;
        this.storeHelper = storeHelper;
        this.pageLayout = pageLayout;
        useDefault.setText(Babel.getInstance().getString("InfoLayoutsUI.default"));
        // Order matters. Panels must exist before changeLayout looks up the selected type, and the
        // combo box must be filled so that its first entry, "ANY", is selected. OriginalValues
        // comes last so its snapshot holds the initial panels.
        createPanels();
        setupCombo();
        setupRadioButtons();
        changeLayout();
        originalValues = new OriginalValues();
    }
    private void createPanels() {
        for(InfoLayout layout:layouts.getLayouts()) {
            InfoLayoutUI layoutUI = new InfoLayoutUI(layout, pageLayout, PanelType.PAGE,
                    iconHelper);
            layoutPanels.put(layout.getType(), layoutUI);
        }
    }

    public boolean isChanged() {
        return this.originalValues.isChanged();
    }
    private void fireChange() {
        changeListener.stateChanged(new ChangeEvent(this));
    }
    /**
     * Replaces the placeholder model. The item listener is attached after the model is set, so
     * filling it triggers no layout change.
     */
    private void setupCombo() {
        Object[] values = null;
        // A SYMBOL target lists symbol types and any other target lists model types; both lists
        // start with "ANY".
        if (layouts.getTarget() == LayoutTarget.SYMBOL) {
            List<String> types = new ArrayList<>();
            types.add("ANY");
            for (SymbolType type : storeHelper.getAllSymbolTypes()) {
                types.add(type.getID());
                ((Map) typeMap).put(type.getID(), type);
            }
            values = types.toArray();
        } else {
            List<String> types = new ArrayList<>();
            types.add("ANY");
            for (ModelType type : storeHelper.getAllModelTypes()) {
                types.add(type.getID());
                ((Map) typeMap).put(type.getID(), type);
            }
            values = types.toArray();
        }
        DefaultComboBoxModel cbm = new DefaultComboBoxModel(values);
        cbType.setModel(cbm);
        cbType.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // A selection change fires DESELECTED for the old item and SELECTED for the new
                // one; acting only on SELECTED handles each change once.
                if (reactToEvents && e.getStateChange() == ItemEvent.SELECTED) {
                    changeLayout();
                    fireChange();
                }
            }
        });
        cbType.setRenderer(new TypeCellRenderer());
    }

    private void setupRadioButtons() {
        // Checking the box resets the selected type to the default layout; unchecking gives the
        // type its own layout.
        useDefault.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JCheckBox button = ((JCheckBox) e.getSource());
                if (reactToEvents) {
                    String type = (String) cbType.getSelectedItem();
                    if (button.isSelected()) {
                        int result = JOptionPane.showConfirmDialog(
                                InfoLayoutsUI.this,
                                Babel.getInstance().getString("TabLayoutsPanel.resetToDefaultWarning"),
                                Babel.getInstance().getString("TabLayoutsPanel.resetToDefault"),
                                JOptionPane.YES_NO_OPTION);
                        // Closing the dialog returns CLOSED_OPTION and is treated like No.
                        if (result == JOptionPane.YES_OPTION) {
                            // Removes the type from both the layout model and the panel map, so
                            // the type also loses its bold font in the list.
                            layouts.removeLayout(type);
                            layoutPanels.remove(type);
                            spLayout.setViewportView(noLayoutPanel);
                        } else {
                            // On a declined reset the box is unchecked again with the guard off,
                            // so the listener does not treat this as a user action.
                            reactToEvents = false;
                            useDefault.setSelected(false);
                            reactToEvents = true;
                        }
                    } else {
                        // Passes the "ANY" panel's layout to addLayout as the base, so an "ANY"
                        // panel must exist. The box is disabled while "ANY" is selected, so this
                        // code never removes it.
                        InfoLayout newLayout = layouts.addLayout(type,layoutPanels.get("ANY").getInfoLayout());
                        InfoLayoutUI newPanel = new InfoLayoutUI(newLayout, pageLayout,PanelType.PAGE, iconHelper);
                        layoutPanels.put(type, newPanel);
                        spLayout.setViewportView(newPanel);
                    }
                }
                // Runs after every click, including a declined reset, so the listener can check
                // isChanged again.
                fireChange();
            }
        });
    }

    /**
     * Renders the combo entries; every value is a type ID string.
     */
    private class TypeCellRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            Type type;
            // "ANY" shows a localized default label. The call to super above has already cleared
            // any icon left from a previous cell, because the value is not an Icon.
            if (((String) value).equals("ANY")) {
                label.setText(Babel.getInstance().getString("TabLayoutsPanel.defaultType"));
                label.setFont(label.getFont().deriveFont(Font.PLAIN));
            } else {
                type = typeMap.get((String) value);
                if (type instanceof SymbolType) {
                    SymbolType symbolType = (SymbolType) type;
                    label.setText(symbolType.getName());
                    // A symbol type's icon comes from its first variant at 16 pixels, so the type
                    // needs at least one variant.
                    label.setIcon(iconHelper.getIcon(symbolType.getVariants().get(0), 16));

                }
                if (type instanceof ModelType) {
                    ModelType modelType = (ModelType) type;
                    label.setText(modelType.getName());
                    label.setIcon(iconHelper.getIcon(modelType, 16));

                }

                // Types with their own layout are shown in bold
                boolean isModified = layoutPanels.containsKey((String) value);
                // The font is set on every call because the same label is reused for all cells.
                label.setFont(label.getFont().deriveFont(isModified ? Font.BOLD : Font.PLAIN));
            }
            return label;
        }
    }

    /**
     * Shows the panel for the selected type and sets the check box. "ANY" gets its panel with the
     * box checked and disabled. A type with its own layout gets its panel with the box unchecked.
     * Any other type gets the empty panel with the box checked and enabled.
     */
    private void changeLayout() {
        // Guard off so the setSelected calls below are not taken for user actions.
        reactToEvents = false;
        String type = (String) cbType.getSelectedItem();
        if (layoutPanels.containsKey(type)) {
            spLayout.setViewportView(layoutPanels.get(type));
            boolean isDefault = type.equals("ANY");
            useDefault.setEnabled(!isDefault);
            if (isDefault) {
                useDefault.setSelected(true);
            } else {
                useDefault.setSelected(false);
            }
        } else {
            spLayout.setViewportView(noLayoutPanel);
            useDefault.setEnabled(true);
            useDefault.setSelected(true);
        }
        reactToEvents = true;
    }
    /**
     * Snapshot of the per-type layout panels at construction. Edits inside the layout panels are
     * not tracked. Selecting another type alone reports no change.
     */
    private class OriginalValues {

        /**
         * The field initializer runs when the constructor calls new OriginalValues, after
         * createPanels, and the HashMap copy keeps later puts and removes out of the snapshot.
         * Example: with only "ANY" at the start, unchecking for type X adds X and isChanged turns
         * true. Checking the box again and confirming removes X, and isChanged turns false.
         */
        private final Map<String, InfoLayoutUI> panels = new HashMap<>(layoutPanels);

        public boolean isChanged() {
            if (!panels.equals(layoutPanels)) {
                return true;
            }
            return false;
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroup1 = new javax.swing.ButtonGroup();
        cbType = new javax.swing.JComboBox<>();
        spLayout = new javax.swing.JScrollPane();
        useDefault = new javax.swing.JCheckBox();

        // Placeholder items, replaced in setupCombo.
        cbType.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        spLayout.setBorder(null);

        useDefault.setText("Use default");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(spLayout, javax.swing.GroupLayout.DEFAULT_SIZE, 507, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(cbType, javax.swing.GroupLayout.PREFERRED_SIZE, 216, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(useDefault)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(cbType, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(useDefault))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(spLayout, javax.swing.GroupLayout.DEFAULT_SIZE, 338, Short.MAX_VALUE)
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JComboBox cbType;
    private javax.swing.JScrollPane spLayout;
    private javax.swing.JCheckBox useDefault;
    // End of variables declaration//GEN-END:variables
}
