/*
 * Builds a Swing panel with three export options. The first is a check box that limits the export
 * to changes since a chosen timestamp. The second is a check box with a name field for creating a
 * new timestamp. The third is a removal-history check box. The constructor loads the timestamps of
 * the store's current workspace through findTimestamps, newest first, into the combo box. It then
 * wires item listeners so the combo box and the text field are enabled only while their check
 * boxes are ticked. The getters read the widget states at call time and turn an unticked or blank
 * choice into null.
 */
package se.pelrabex.mt.exp.ui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;

import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.mt.exp.Babel;
import se.pelrabex.mt.exp.Context;

/**
 * Advanced export settings: export only what changed since a timestamp, create a timestamp for
 * this export, and include the removal history.
 */
public class AdvancedSettingsPanel extends JPanel {

    private final JCheckBox cbOnlyChanges = new JCheckBox();
    private final JComboBox<MTTimestamp> cmbTimestamps = new JComboBox<>();
    private final JCheckBox cbCreateTimestamp = new JCheckBox();
    private final JTextField tfTimestampName = new JTextField(25);
    private final JCheckBox cbRemovalHistory = new JCheckBox();

    /**
     * @param ctx the export context, whose store lists the timestamps to choose from
     */
    public AdvancedSettingsPanel(Context ctx) {
        cbOnlyChanges.setText(Babel.getInstance().getString("AdvancedSettingsPanel.onlyChanges"));
        cbCreateTimestamp.setText(Babel.getInstance().getString("AdvancedSettingsPanel.createTimestamp"));
        cbRemovalHistory.setText(Babel.getInstance().getString("AdvancedSettingsPanel.exportRemovalHistory"));

        // findTimestamps runs once, here, so the list is fixed for the panel's life. With a
        // non-empty array, DefaultComboBoxModel selects the first item, which after the sort is
        // the newest timestamp.
        cmbTimestamps.setModel(new DefaultComboBoxModel<>(findTimestamps(ctx).toArray(new MTTimestamp[0])));
        cmbTimestamps.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                // Values that are not timestamps, such as a null when nothing is selected, reach
                // the default renderer unchanged.
                Object text = value;
                if (value instanceof MTTimestamp) {
                    MTTimestamp ts = (MTTimestamp) value;
                    // For example, a timestamp titled Release shows as "Release (…)", with its
                    // time formatted in the default locale's date-time style.
                    text = ts.getTitle() + " (" + DateFormat.getDateTimeInstance().format(ts.getTime()) + ")";
                }
                return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
            }
        });

        // The timestamp choices only count while their check box is ticked.
        cbOnlyChanges.setEnabled(cmbTimestamps.getItemCount() > 0);
        // Both controls start disabled because their check boxes start unticked. When there are no
        // timestamps, cbOnlyChanges itself is disabled, so the combo box can never be enabled.
        cmbTimestamps.setEnabled(false);
        tfTimestampName.setEnabled(false);
        // An ItemListener fires on both select and deselect, so the enabled state follows the
        // check box both ways.
        cbOnlyChanges.addItemListener(e -> cmbTimestamps.setEnabled(cbOnlyChanges.isSelected()));
        cbCreateTimestamp.addItemListener(e -> tfTimestampName.setEnabled(cbCreateTimestamp.isSelected()));

        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, 4, 2, 4);
        c.gridy = 0;
        add(cbOnlyChanges, c);
        c.gridy = 1;
        // A left inset of 24 indents the combo box under its check box. The rows for the new
        // timestamp repeat the same pattern.
        c.insets = new Insets(2, 24, 2, 4);
        add(cmbTimestamps, c);
        c.gridy = 2;
        // A top inset of 8 separates the option groups.
        c.insets = new Insets(8, 4, 2, 4);
        add(cbCreateTimestamp, c);
        c.gridy = 3;
        c.insets = new Insets(2, 24, 2, 4);
        add(tfTimestampName, c);
        c.gridy = 4;
        c.insets = new Insets(8, 4, 2, 4);
        // Only the last row gets weight, so spare space goes to it, and the NORTHWEST anchor keeps
        // all rows packed at the top left.
        c.weightx = 1;
        c.weighty = 1;
        c.anchor = GridBagConstraints.NORTHWEST;
        add(cbRemovalHistory, c);
    }

    private static List<MTTimestamp> findTimestamps(Context ctx) {
        List<MTTimestamp> result = new ArrayList<>();
        // With a null store the list stays empty, which leaves cbOnlyChanges disabled.
        if (ctx.getStore() != null) {
            for (MTTimestamp ts : ctx.getStore().getCurrentWorkspace().createQuery().timestamps()
                    .selectAll().execute().getIterator(MTTimestamp.class)) {
                result.add(ts);
            }
        }
        // Newest first, as that is the one usually wanted.
        result.sort((a, b) -> b.getTime().compareTo(a.getTime()));
        return result;
    }

    /**
     * @return the timestamp after which changed content is exported, or null to export all
     */
    public MTTimestamp getOnlyChangesTimestamp() {
        // This can only be ticked when the combo box has items, and the newest one starts
        // selected.
        return cbOnlyChanges.isSelected() ? (MTTimestamp) cmbTimestamps.getSelectedItem() : null;
    }

    /**
     * @return the name of a timestamp to create for this export, or null for none
     */
    public String getNewTimestampName() {
        if (!cbCreateTimestamp.isSelected()) {
            return null;
        }
        // Trimming turns a whitespace-only name into null, so ticking the box without a real name
        // creates no timestamp. For example, " Q3 " gives "Q3".
        String name = tfTimestampName.getText().trim();
        return name.isEmpty() ? null : name;
    }

    public boolean isExportRemovalHistory() {
        return cbRemovalHistory.isSelected();
    }
}
