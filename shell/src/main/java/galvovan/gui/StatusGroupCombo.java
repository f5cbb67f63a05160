/*
 * Fills the combo box with the store's current permission groups sorted by title, selects the
 * store's current group and shows each group by its title. When the user picks a group, the action
 * listener hands it to the store, but only when the store is an MTStoreImpl. If the store rejects
 * the group with an IllegalArgumentException, the warning is logged and the selection returns to
 * the store's current group.
 */
package galvovan.gui;

import java.awt.Component;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.store.MTStoreImpl;

/**
 * Lets the user choose which of the permission groups of the signed-in user is the current one.
 */
public class StatusGroupCombo extends JComboBox<MTPermissionGroup> {

    private static final Logger LOG = Logger.getLogger(StatusGroupCombo.class.getName());

    public StatusGroupCombo(MTStore store) {
        // A null title sorts as an empty string, so untitled groups come first and the comparator
        // never compares null.
        store.getCurrentPermissionGroups().stream()
                .sorted(Comparator.comparing(group -> group.getTitle() == null ? "" : group.getTitle()))
                .forEach(this::addItem);
        setSelectedItem(store.getCurrentPermissionGroup());
        setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                // Values that are not groups, such as null when nothing is selected, reach the
                // default renderer unchanged.
                Object text = value instanceof MTPermissionGroup group ? group.getTitle() : value;
                return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
            }
        });
        // The listener is added only after filling and selecting, so setting up the box never
        // writes a group back to the store.
        addActionListener(evt -> {
            MTPermissionGroup group = (MTPermissionGroup) getSelectedItem();
            if (group != null && store instanceof MTStoreImpl impl) {
                try {
                    impl.setCurrentPermissionGroup(group);
                } catch (IllegalArgumentException ex) {
                    LOG.log(Level.WARNING, "The group is no longer available", ex);
                    // Selecting again fires this listener once more, now with the store's current
                    // group.
                    setSelectedItem(store.getCurrentPermissionGroup());
                }
            }
        });
    }
}
