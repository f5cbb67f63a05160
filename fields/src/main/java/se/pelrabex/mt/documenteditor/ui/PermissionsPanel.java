/*
 * Editor page where the user picks the document's owner and group, with a PermissionFlagsPanel
 * below for the flags. Choices in the combos are written to the model by item listeners. The
 * model's "owner" and "group" property changes are copied back into the combos. propertyChange
 * compares by reference, so a change that started in a combo is not selected in it again. The
 * model listeners added in the constructor stay until dispose removes them, and dispose also
 * disposes the flags panel.
 */
package se.pelrabex.mt.documenteditor.ui;

import java.awt.event.ItemEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.mt.documenteditor.Babel;
import se.pelrabex.mt.documenteditor.Context;
import se.pelrabex.mt.documenteditor.model.DocumentEditorModel;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

/**
 * Page with the owner and group of the document and the read and write flags for owner, group and
 * all.
 */
public class PermissionsPanel extends EditorPanel implements PropertyChangeListener {

    private final JComboBox<MTUserHeader> comboOwner = new JComboBox<>();
    private final JComboBox<MTGroupHeader> comboGroup = new JComboBox<>();
    private final PermissionFlagsPanel flagsPanel;

    public PermissionsPanel(Context ctx, DocumentEditorModel model) {
        super(ctx, model);
        flagsPanel = new PermissionFlagsPanel(model);

        DefaultComboBoxModel<MTUserHeader> owners = new DefaultComboBoxModel<>();
        for (MTUserHeader user : model.getUsers()) {
            owners.addElement(user);
        }
        // An owner missing from the user list is still shown.
        if (model.getOwner() != null && owners.getIndexOf(model.getOwner()) < 0) {
            // getIndexOf compares with equals, so the owner is added only when no equal user is
            // listed, and it goes first in the list.
            owners.insertElementAt(model.getOwner(), 0);
        }
        comboOwner.setModel(owners);
        // DefaultComboBoxModel selects the first element added, so this call is needed to show the
        // model's owner instead; a null owner clears the selection.
        comboOwner.setSelectedItem(model.getOwner());
        comboOwner.setRenderer(new UIListCellRenderer() {
            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                // Anything that is not a user header, including the null shown for an empty
                // selection, renders as blank text.
                label.setText(value instanceof MTUserHeader ? ((MTUserHeader) value).getFullName() : "");
            }
        });

        DefaultComboBoxModel<MTGroupHeader> groups = new DefaultComboBoxModel<>();
        for (MTGroupHeader group : model.getGroups()) {
            groups.addElement(group);
        }
        // Same rule as for the owner: a group missing from the list is put first so it can still
        // be shown.
        if (model.getGroup() != null && groups.getIndexOf(model.getGroup()) < 0) {
            groups.insertElementAt(model.getGroup(), 0);
        }
        comboGroup.setModel(groups);
        comboGroup.setSelectedItem(model.getGroup());
        comboGroup.setRenderer(new UIListCellRenderer() {
            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                label.setText(value instanceof MTGroupHeader ? ((MTGroupHeader) value).getTitle() : "");
            }
        });

        // Listeners are added after the combos are filled, so loading does not write back.
        comboOwner.addItemListener(e -> {
            // Only SELECTED is handled, so the DESELECTED event for the old item does not reach
            // the model and each change makes one update.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                getModel().setOwner((MTUserHeader) e.getItem());
            }
        });
        comboGroup.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                getModel().setGroup((MTGroupHeader) e.getItem());
            }
        });
        // The starting enabled state comes from the model; disableUI can later turn the combos off
        // whatever these flags say.
        comboOwner.setEnabled(model.isOwnerEditable());
        comboGroup.setEnabled(model.isGroupEditable());

        // Two columns: the label, then a field that grows and fills; the flags panel spans both
        // columns at the bottom.
        setLayout(new MigLayout("insets 10 0 0 0", "[][grow, fill]", "[][][]"));
        add(new JLabel(Babel.getInstance().getString("PermissionsPanel.owner")));
        add(comboOwner, "wrap");
        add(new JLabel(Babel.getInstance().getString("PermissionsPanel.group")));
        add(comboGroup, "wrap");
        add(flagsPanel, "span 2, growx");

        model.addPropertyChangeListener("owner", this);
        model.addPropertyChangeListener("group", this);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if ("owner".equals(evt.getPropertyName())) {
            // The check uses reference identity, not equals, so an equal but different header
            // object still replaces the selection.
            if (evt.getNewValue() != comboOwner.getSelectedItem()) {
                comboOwner.setSelectedItem(evt.getNewValue());
            }
        } else if ("group".equals(evt.getPropertyName())) {
            if (evt.getNewValue() != comboGroup.getSelectedItem()) {
                comboGroup.setSelectedItem(evt.getNewValue());
            }
        }
    }

    @Override
    public String getTitle() {
        return Babel.getInstance().getString("PermissionsPanel.title");
    }

    @Override
    public String getIconName() {
        return "lock_options.png";
    }

    @Override
    public void dispose() {
        // Names must match the registration in the constructor; otherwise the model keeps
        // notifying this panel after it is closed.
        getModel().removePropertyChangeListener("owner", this);
        getModel().removePropertyChangeListener("group", this);
        flagsPanel.dispose();
    }

    @Override
    public void disableUI() {
        comboOwner.setEnabled(false);
        comboGroup.setEnabled(false);
        flagsPanel.setEnabled(false);
    }
}
