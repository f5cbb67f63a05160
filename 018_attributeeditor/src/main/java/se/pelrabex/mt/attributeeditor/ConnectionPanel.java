/*
 * Shows one checkbox row per connection target for a single attribute type: a "select all" row in
 * row 0, a models row in row 1, and then one row per known symbol type, sorted by name. Each row's
 * listener calls connect or remove on the attribute type at once. With a wrapper, these changes
 * stay buffered until it is saved. Setting the attribute type or the symbol list rebuilds every
 * row and notifies size listeners so the host can repack. For a new type, every row starts cleared
 * whatever the type already holds.
 */
package se.pelrabex.mt.attributeeditor;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Panel to select connections of an attribute type to symbol types or models.
 */
class ConnectionPanel extends DynamicPanel {

    private final String modelTitle = ResourceBundle.getBundle("i18n").getString("connection.panel.models");
    private final String panelTitle = ResourceBundle.getBundle("i18n").getString("connection.panel.title");

    private final JPanel typesPanel = new JPanel();

    private final List<SymbolType> symbolTypes = new CopyOnWriteArrayList<>();
    private MTAttributeType type;
    private boolean isNew;

    public ConnectionPanel() {
        JLabel titleLabel = new JLabel(panelTitle);
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 14f));
        setLayout(new MigLayout("ins 0, fill", "[fill, grow]", "[]"));
        // The first column is fixed at 24 pixels to hold the icons, and the second holds the
        // checkbox titles.
        typesPanel.setLayout(new MigLayout("ins 0", "[24!][grow]", "[]"));
        add(titleLabel, "cell 0 0");
        add(typesPanel, "cell 0 1");
        reinitializeComponents(null, true);
    }

    public void setAttributeType(MTAttributeType type, boolean isNew) {
        this.type = type;
        this.isNew = isNew;
        reinitializeComponents(type, isNew);
    }

    public void setSymbolTypes(Collection<SymbolType> types) {
        symbolTypes.clear();
        symbolTypes.addAll(types);
        // Sorting by name keeps the row order stable whatever order the caller passes.
        symbolTypes.sort(Comparator.comparing(Type::getName));
        reinitializeComponents(type, isNew);
    }

    private void reinitializeComponents(MTAttributeType type, boolean isNew) {
        typesPanel.removeAll();

        // With no attribute type the panel stays empty, and no size change is fired.
        if (type == null) {
            return;
        }
        Set<SymbolType> connections = type.getConnectedSymbolTypes().keySet();
        boolean connectedToModel = type.isConnectedToModels();

        String modelIconURL = "icon:t24/document_empty_landscape.png";
        List<JCheckBox> checkBoxes = new ArrayList<>();
        // The models row uses a null symbol type in its listener, which CheckBoxChanged reads as
        // "models". Symbol type i goes in row i + 2. For example, three symbol types fill rows 2,
        // 3 and 4.
        JCheckBox modelCheckBox = addType(modelTitle, modelIconURL,
                connectedToModel, 1,
                new CheckBoxChanged(type, null), isNew);
        checkBoxes.add(modelCheckBox);
        for (int i = 0; i < symbolTypes.size(); i++) {
            SymbolType symbolType = symbolTypes.get(i);
            String iconURL = "icon:symbol/24/"
                    + symbolType.getVariants().get(0).getID();
            String title = symbolType.getName();
            JCheckBox symbolCheckBox = addType(title, iconURL,
                    connections.contains(symbolType), i + 2,
                    new CheckBoxChanged(type, symbolType), isNew);
            checkBoxes.add(symbolCheckBox);
        }
        // "Select all" starts checked only for an existing type whose models and every listed symbol
        // type are connected. With no symbol types, only the model connection counts.
        boolean allSelected = !isNew && type.isConnectedToModels()
                && connections.containsAll(symbolTypes);
        addSelectAllCheckBox(allSelected, checkBoxes);
        fireSizeChange("reinitialized");
    }

    private void addSelectAllCheckBox(boolean allSelected, List<JCheckBox> others) {
        String title = ResourceBundle.getBundle("i18n").getString("connection.panel.select.all");
        JLabel iconLabel = new JLabel(new EmptyIcon(24));
        JCheckBox checkBox = new JCheckBox(title);
        // A one-element array lets both lambdas share a flag that can change. It is set while
        // "select all" is synced from the rows, so that the sync does not fan out to the other
        // rows.
        boolean[] ignore = new boolean[]{false};
        ItemListener listener = event -> {
            if (ignore[0]) {
                return;
            }
            if (event.getStateChange() == ItemEvent.DESELECTED) {
                // JCheckBox fires an item event only when its state actually changes, so rows
                // already in the target state make no calls on the attribute type.
                others.forEach(other -> other.setSelected(false));
            } else if (event.getStateChange() == ItemEvent.SELECTED) {
                others.forEach(other -> other.setSelected(true));
            }
        };

        // The state is set before the listener is attached, so the starting value does not toggle
        // every row.
        checkBox.setSelected(allSelected);
        checkBox.addItemListener(listener);

        // Runs after any row toggles. For example, when all rows are checked and the user unchecks
        // one, "select all" is cleared with the flag set, so the other rows stay checked.
        ItemListener othersChanged = e -> {
                boolean allOthersSelected = others.stream()
                        .allMatch(AbstractButton::isSelected);
                if (allOthersSelected != checkBox.isSelected()) {
                    ignore[0] = true;
                    checkBox.setSelected(allOthersSelected);
                    ignore[0] = false;
                }
        };

        others.forEach(cb -> cb.addItemListener(othersChanged));

        typesPanel.add(iconLabel, "cell 0 0");
        typesPanel.add(checkBox, "cell 1 0");
    }

    private JCheckBox addType(String title, String iconURL,
            boolean selected, int row, CheckBoxChanged listener, boolean isNew) {
        Icon icon = new HiDpiIcon(iconURL);
        JLabel iconLabel = new JLabel(icon);
        JCheckBox checkBox = new JCheckBox(title);
        // For an existing type, the state is set before the listener is attached, so showing the
        // current connections does not call back into the attribute type.
        if (isNew) {
            checkBox.addItemListener(listener);
            checkBox.setSelected(false);
        } else {
            checkBox.setSelected(selected);
            checkBox.addItemListener(listener);
        }
        typesPanel.add(iconLabel, "cell 0 " + row);
        typesPanel.add(checkBox, "cell 1 " + row);
        return checkBox;
    }

    /**
     * Maps one row's checkbox to connect or remove calls on the attribute type. A null symbol type
     * stands for the models row.
     */
    private static class CheckBoxChanged implements ItemListener {

        private final MTAttributeType type;
        private final SymbolType symbolType;

        public CheckBoxChanged(MTAttributeType type, SymbolType symbolType) {
            this.type = type;
            this.symbolType = symbolType;
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.DESELECTED) {
                if (symbolType == null) {
                    type.removeFromModels();
                } else {
                    type.removeFromSymbolType(symbolType);
                }
            } else if (e.getStateChange() == ItemEvent.SELECTED) {
                if (symbolType == null) {
                    type.connectToModels();
                } else {
                    type.connectToSymbolType(symbolType);
                }
            }
        }
    }

    /**
     * Paints nothing. It only keeps the "select all" title aligned with the 24-pixel icons of the
     * other rows.
     */
    private static class EmptyIcon implements Icon {
        private final int size;

        public EmptyIcon(int size) {
            this.size = size;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
        }

        @Override
        public int getIconWidth() {
            return size;
        }

        @Override
        public int getIconHeight() {
            return size;
        }
    }

}
