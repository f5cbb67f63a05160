/*
 * Edits a list of swimlane relations, each pairing a symbol type with an edge type and a
 * direction. The constructor builds the widgets, works out which symbol and edge types the
 * modeling rules allow, and loads the starting relations from a SwimlaneSettings map. The add
 * button opens an AddRelationPopup that gets those candidate lists, a lookup for symbol types
 * already listed and a callback that appends the chosen relation. The remove button deletes the
 * selected rows. getSettings hands the current rows back to the owning dialog, which turns them
 * into a SwimlaneSettings.
 */
package se.pelrabex.swimlane.ui;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;

import se.pelrabex.extensions.store.SwimlaneRelationDirection;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

public class SwimlaneSettingPanel extends JPanel {

    /**
     * One row of the list; as a record it compares by all three components, which removal by value
     * relies on.
     */
    public record Relation(SymbolType symbolType, EdgeType edgeType, SwimlaneRelationDirection direction) {
    }

    private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
    private final DefaultListModel<Relation> relationModel = new DefaultListModel<>();
    private final ModelType modelType;
    private final SymbolType swimlaneType;
    private final Collection<ModelingRules> modelingRules;
    /**
     * Candidate types for the add popup, filled by collectAvailableTypes and only read afterwards.
     */
    private final List<SymbolType> symbolTypes = new ArrayList<>();
    private final List<EdgeType> edgeTypes = new ArrayList<>();

    private JLabel lblAddedRelations;
    private JButton addRelationButton;
    private JScrollPane relationScrollPane;
    private JList<Relation> relationsList;
    private JButton removeRelationButton;

    /**
     * The widgets must exist before the list gets its model, renderer and listener, so
     * initComponents runs first; the model is filled last from settings.
     */
    public SwimlaneSettingPanel(ModelType modelType, SymbolType swimlaneType, Collection<ModelingRules> modelingRules, SwimlaneSettings settings) {
        this.modelingRules = modelingRules;
        this.modelType = modelType;
        this.swimlaneType = swimlaneType;
        initComponents();
        collectAvailableTypes();
        relationsList.setModel(relationModel);
        relationsList.setCellRenderer(new RelationRenderer());
        // Only one contiguous range can be selected, so the remove action always deletes adjacent
        // rows.
        relationsList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        relationsList.addListSelectionListener((ListSelectionEvent e) -> {
            // Events fired while the selection is still being changed are ignored; once it
            // settles, the button is enabled for one or more selected rows.
            if (!e.getValueIsAdjusting()) {
                removeRelationButton.setEnabled(relationsList.getSelectedIndices().length > 0);
            }
        });
        initSettings(settings);
    }

    /**
     * Builds no widgets and no candidate lists; only relationModel exists, so getSettings returns
     * an empty list. SwimlaneSettingsUI uses this form for a panel it keeps hidden.
     */
    public SwimlaneSettingPanel() {
        this.modelType = null;
        this.swimlaneType = null;
        this.modelingRules = null;
    }

    public void setEditable(boolean enabled) {
        lblAddedRelations.setEnabled(enabled);
        relationsList.setEnabled(enabled);
        addRelationButton.setEnabled(enabled);
        // Remove stays disabled while nothing is selected, even when the panel is editable.
        removeRelationButton.setEnabled(enabled && relationsList.getSelectedIndices().length > 0);
    }

    /**
     * Copies the rows in display order into a new list, so later edits to the list model do not
     * change the returned list.
     */
    public List<Relation> getSettings() {
        List<Relation> result = new ArrayList<>();
        for (int i = 0; i < relationModel.size(); i++) {
            result.add(relationModel.getElementAt(i));
        }
        return result;
    }

    private void addRelation() {
        // Passes hasSetting and the one-argument addRelation as callbacks; the popup opens on the
        // button, at half its width and at its top edge.
        AddRelationPopup addRelationPopup = new AddRelationPopup(symbolTypes, edgeTypes, modelingRules, modelType, swimlaneType, this::hasSetting, this::addRelation);
        addRelationPopup.show(addRelationButton, addRelationButton.getWidth() / 2, 0);
    }

    private void addRelation(Relation relation) {
        relationModel.addElement(relation);
        scrollRelationsToBottom();
    }

    /**
     * Matches on symbol type alone, so a symbol type already paired with any edge type or
     * direction counts as present; this is a linear scan over the list model.
     */
    private boolean hasSetting(SymbolType type) {
        for (int i = 0; i < relationModel.getSize(); i++) {
            if (type.equals(relationModel.get(i).symbolType())) {
                return true;
            }
        }
        return false;
    }

    private void scrollRelationsToBottom() {
        // Deferred to a later event so the scroll bar's maximum already reflects the row just
        // added; setting the value to the maximum shows the last row.
        SwingUtilities.invokeLater((() -> {
            relationScrollPane.getVerticalScrollBar().setValue(relationScrollPane.getVerticalScrollBar().getMaximum());
        }));
    }

    private void initSettings(SwimlaneSettings settings) {
        // Rows follow the map's iteration order, not the order the relations were added. Entries
        // with a null key or value are skipped; a symbol type in the reversed list gets REVERSED,
        // any other gets FORWARD.
        settings.forEach((key, value) -> {
            if (key != null && value != null) {
                relationModel.addElement(new Relation(key, value, settings.isReversed(key) ? SwimlaneRelationDirection.REVERSED
                        : SwimlaneRelationDirection.FORWARD));
            }
        });
    }

    private void collectAvailableTypes() {
        // Both lists are cleared first so a repeated call does not duplicate entries.
        symbolTypes.clear();
        edgeTypes.clear();
        Collection<SymbolType> sTypes = modelType.getFamily().getSymbolTypes();
        // A null collection from the family leaves the list empty.
        if (sTypes != null) {
            for (var sType : sTypes) {
                boolean ok = true;
                // A type is kept only if every rule set that applies to this model type accepts
                // it; rule sets that do not apply are ignored. Example: with two applicable rule
                // sets where one rejects the type, ok ends false and the type is dropped; with
                // none applicable, every type of the family is kept.
                for (var rules : modelingRules) {
                    if (rules.applyTo(modelType)) {
                        if (!rules.acceptSymbol(modelType, sType).isOk()) {
                            ok = false;
                        }
                    }
                }
                if (ok) {
                    symbolTypes.add(sType);
                }
            }
        }
        Collection<EdgeType> eTypes = modelType.getFamily().getEdgeTypes();
        if (eTypes != null) {
            for (var eType : eTypes) {
                boolean ok = true;
                // Edge types are filtered the same way, using acceptRelation.
                for (var rules : modelingRules) {
                    if (rules.applyTo(modelType)) {
                        if (!rules.acceptRelation(modelType, eType).isOk()) {
                            ok = false;
                        }
                    }
                }
                if (ok) {
                    edgeTypes.add(eType);
                }
            }
        }
    }

    private JButton createButton(String icon, String tooltip, ActionListener actionListener) {
        JButton button = new JButton();
        button.setIcon(new HiDpiIcon(URLS.createURL(icon)));
        button.setToolTipText(tooltip);
        button.setMargin(new Insets(4, 4, 4, 4));
        // Buttons are sized 26 by 26 with a 4 pixel margin around the icon, and drawn without
        // border or focus outline.
        button.setSize(new Dimension(26, 26));
        button.setBorderPainted(false);
        button.setFocusPainted(false);
        button.addActionListener(actionListener);
        return button;
    }

    private void initComponents() {
        lblAddedRelations = new JLabel(langBundle.getString("SwimlaneSettingPanel.AddedRelations"));
        relationScrollPane = new JScrollPane();
        relationsList = new JList<>();
        addRelationButton = createButton("icon:t24/plus.png",
                langBundle.getString("SwimlaneSettingsUI.addRelation"),
                this::addRelationButtonActionPerformed);
        removeRelationButton = createButton("icon:t24/trash.png",
                langBundle.getString("SwimlaneSettingsUI.removeRelation"),
                this::removeRelationButtonActionPerformed);

        relationScrollPane.setViewportView(relationsList);
        // Remove starts disabled because the list starts with no selection.
        removeRelationButton.setEnabled(false);

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // The list takes at least 425 pixels of width and grows to fill the panel; the add and
        // remove buttons stand in a column to its right, centered on each other.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(lblAddedRelations)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(relationScrollPane, 425, 425,
                                        Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                        .addComponent(addRelationButton)
                                        .addComponent(removeRelationButton)
                                )));
        // The list is at least 200 pixels tall and grows vertically, with the two buttons stacked
        // beside it at its top.
        layout.setVerticalGroup(
                layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(lblAddedRelations)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(relationScrollPane, 200, 200,
                                        Short.MAX_VALUE)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(addRelationButton)
                                        .addComponent(removeRelationButton)
                                ))
                        .addContainerGap());
    }

    private void removeRelationButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Takes the selected values before removing anything, since removal changes the selection;
        // removeElement deletes the first element equal to each value.
        List<Relation> toRemove = relationsList.getSelectedValuesList();
        for (var r : toRemove) {
            relationModel.removeElement(r);
        }
    }

    private void addRelationButtonActionPerformed(java.awt.event.ActionEvent evt) {
        addRelation();
    }

    private class RelationRenderer extends UIListCellRenderer {

        @Override
        public void updateRendererComponent(JLabel label, Object value) {
            super.updateRendererComponent(label, value);
            // Only Relation values get the relation text, and anything else keeps what the base
            // renderer set. The bundle pattern is picked by direction and gets the symbol type
            // name first and the edge type name second.
            if (value instanceof Relation r) {
                String text = String.format(SwimlaneRelationDirection.FORWARD.equals(r.direction())
                        ? langBundle.getString("SwimlaneSettingPanel.RelationListEntryForward")
                        : langBundle.getString("SwimlaneSettingPanel.RelationListEntryReversed"),
                        r.symbolType().getName(),
                        r.edgeType().getName());
                label.setText(text);
            }
        }

    }

}
