/*
 * Builds a single-column form of the importer's settings. Each strategy enum appears as a bold
 * heading followed by one radio button per constant in a ButtonGroup, with the importer's current
 * value selected. The shared GridBagConstraints field c is the row cursor: addHeading and addRow
 * place a component at c.gridy and then advance it. Because of this, the order of the calls in the
 * constructor is the order on screen. The getters map the selected button back to its constant
 * through the EnumMaps and fall back to a fixed default when a group has nothing selected.
 */
package se.pelrabex.mt.imp.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import se.pelrabex.mt.imp.Babel;
import se.pelrabex.mt.imp.MTImporter;

/**
 * Advanced import settings: how revisions, users and conflicts are handled, whether the content
 * is imported as copies, and a timestamp to create for the import. The choices start from the
 * importer's current settings.
 */
public class AdvancedSettingsPanel extends JPanel {

    private final Map<MTImporter.RevisionStrategy, JRadioButton> revisionButtons =
            new EnumMap<>(MTImporter.RevisionStrategy.class);
    private final Map<MTImporter.UserStrategy, JRadioButton> userButtons =
            new EnumMap<>(MTImporter.UserStrategy.class);
    private final Map<MTImporter.ConflictStrategy, JRadioButton> conflictButtons =
            new EnumMap<>(MTImporter.ConflictStrategy.class);
    private final JCheckBox cbImportCopies = new JCheckBox();
    private final JCheckBox cbCreateTimestamp = new JCheckBox();
    private final JTextField tfTimestampName = new JTextField(25);
    /**
     * Shared by the helper methods. gridy always points at the next free row, and insets and
     * anchor carry over between calls, which is why addHeading and addRow reset insets on every
     * call.
     */
    private final GridBagConstraints c = new GridBagConstraints();

    public AdvancedSettingsPanel(MTImporter importer) {
        setLayout(new GridBagLayout());
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        // weightx stays 1 for every row, so the column fills the width, and the WEST anchor keeps
        // each component at the left.
        c.weightx = 1;

        addHeading("AdvancedSettingsPanel.revisions");
        addChoices(MTImporter.RevisionStrategy.values(), importer.getRevisionStrategy(), revisionButtons);
        addHeading("AdvancedSettingsPanel.users");
        addChoices(MTImporter.UserStrategy.values(), importer.getUserStrategy(), userButtons);
        addHeading("AdvancedSettingsPanel.conflicts");
        addChoices(MTImporter.ConflictStrategy.values(), importer.getConflictStrategy(), conflictButtons);

        addHeading("AdvancedSettingsPanel.other");
        cbImportCopies.setText(Babel.getInstance().getString("AdvancedSettingsPanel.importCopies"));
        // The strategies and copies start from the importer, but the timestamp check box always
        // starts unticked with its field disabled.
        cbImportCopies.setSelected(importer.isImportCopies());
        addRow(cbImportCopies, 20);
        cbCreateTimestamp.setText(Babel.getInstance().getString("AdvancedSettingsPanel.createTimestamp"));
        addRow(cbCreateTimestamp, 20);
        tfTimestampName.setEnabled(false);
        cbCreateTimestamp.addItemListener(e -> tfTimestampName.setEnabled(cbCreateTimestamp.isSelected()));
        // weighty is set just before the last row, so the leftover height goes below it, and
        // NORTHWEST keeps the field at the top.
        c.weighty = 1;
        c.anchor = GridBagConstraints.NORTHWEST;
        // An indent of 40 places the name field under its check box, which has an indent of 20.
        addRow(tfTimestampName, 40);
    }

    private void addHeading(String key) {
        JLabel label = new JLabel("<html><b>" + Babel.getInstance().getString(key) + "</b></html>");
        // The first heading at row 0 gets no top gap, and every later heading gets 10 pixels to
        // separate the groups.
        c.insets = new Insets(c.gridy == 0 ? 0 : 10, 0, 2, 0);
        add(label, c);
        c.gridy++;
    }

    /**
     * The map is filled in values() order, and an EnumMap iterates in the same declaration order.
     */
    private <E extends Enum<E>> void addChoices(E[] values, E selected, Map<E, JRadioButton> buttons) {
        ButtonGroup group = new ButtonGroup();
        for (E value : values) {
            // The strategies show their localized labels through toString.
            JRadioButton rb = new JRadioButton(value.toString());
            // If the importer's current value is null, no button starts selected and the getter
            // later returns the fallback.
            rb.setSelected(value == selected);
            group.add(rb);
            buttons.put(value, rb);
            addRow(rb, 20);
        }
    }

    private void addRow(javax.swing.JComponent component, int indent) {
        c.insets = new Insets(1, indent, 1, 0);
        add(component, c);
        c.gridy++;
    }

    /**
     * A ButtonGroup allows at most one selected button, so the first match is the only one. The
     * fallback is returned only when the group has no selection.
     */
    private static <E> E selected(Map<E, JRadioButton> buttons, E fallback) {
        for (Map.Entry<E, JRadioButton> entry : buttons.entrySet()) {
            if (entry.getValue().isSelected()) {
                return entry.getKey();
            }
        }
        return fallback;
    }

    public MTImporter.RevisionStrategy getRevisionStrategy() {
        return selected(revisionButtons, MTImporter.RevisionStrategy.CREATE_NEW_REVISIONS);
    }

    public MTImporter.UserStrategy getUserStrategy() {
        return selected(userButtons, MTImporter.UserStrategy.IMPORT_USERS);
    }

    public MTImporter.ConflictStrategy getConflictStrategy() {
        return selected(conflictButtons, MTImporter.ConflictStrategy.SHOW_MERGE_UI);
    }

    public boolean isImportCopies() {
        return cbImportCopies.isSelected();
    }

    /**
     * @return the name of a timestamp to create for the import, or null for none
     */
    public String getNewTimestampName() {
        if (!cbCreateTimestamp.isSelected()) {
            return null;
        }
        // Trimming means a ticked box with a blank name still yields null, so no timestamp is
        // created.
        String name = tfTimestampName.getText().trim();
        return name.isEmpty() ? null : name;
    }
}
