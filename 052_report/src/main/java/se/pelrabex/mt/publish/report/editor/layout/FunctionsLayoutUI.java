/*
 * Edits four boolean options of a FunctionsLayout through check boxes. The constructor builds the
 * form, sets localized texts and loads each box from the layout. It then attaches one shared item
 * listener that writes every toggle straight back into the layout and notifies the change
 * listener. A snapshot of the initial selections, taken last, lets isChanged report whether any
 * box now differs from how the panel opened.
 */
package se.pelrabex.mt.publish.report.editor.layout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.publish.report.settings.layout.FunctionsLayout;

/**
 * UI for specific functions layout preferences.
 */
public class FunctionsLayoutUI extends JPanel {

    /**
     * Snapshot of the four selections as loaded from the layout.
     */
    private final OriginalValues originalValues;
    /**
     * Receives a ChangeEvent with this panel as its source after every write to the layout.
     */
    private final ChangeListener changeListener;
    private ButtonGroup buttonGroup1;
    private JCheckBox cbUseDocumentPrefix;
    private JCheckBox cbUseModelPrefix;
    private JCheckBox cbUseModelsAttachment;
    private JCheckBox cbUseObjectPrefix;

    /**
     * Create a new instance.
     * @param layout the layout to which this ui relates
     * @param changeListener the change listener to notify of changes in the UI
     */
    public FunctionsLayoutUI(FunctionsLayout layout, ChangeListener changeListener) {
        this.changeListener = changeListener;
        initComponents();

        // Replaces the fixed texts set in initComponents with strings from Babel.
        cbUseModelPrefix.setText(Babel.getInstance().getString("FunctionsLayoutUI.useModelPrefix"));
        cbUseObjectPrefix.setText(Babel.getInstance().getString("FunctionsLayoutUI.useObjectPrefix"));
        cbUseDocumentPrefix.setText(Babel.getInstance().getString("FunctionsLayoutUI.useDocumentPrefix"));
        cbUseModelsAttachment.setText(Babel.getInstance().getString("FunctionsLayoutUI.useModelsAttachment"));
        // Loaded before any listener is attached, so these setSelected calls neither write back to
        // the layout nor fire changes.
        cbUseModelPrefix.setSelected(layout.isUseModelPrefix());
        cbUseObjectPrefix.setSelected(layout.isUseObjectPrefix());
        cbUseDocumentPrefix.setSelected(layout.isUseDocumentPrefix());
        cbUseModelsAttachment.setSelected(layout.isUseModelsAttachment());

        // Dispatches on the event source; each toggle is written into the layout immediately, so
        // the layout follows the boxes live rather than waiting for an apply step in this class.
        ItemListener il = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // A DESELECTED event gives false.
                boolean selected = e.getStateChange() == ItemEvent.SELECTED;
                if (e.getSource() == cbUseModelPrefix) {
                    layout.setUseModelPrefix(selected);
                    fireChange();
                } else if (e.getSource() == cbUseObjectPrefix) {
                    layout.setUseObjectPrefix(selected);
                    fireChange();
                } else if (e.getSource() == cbUseDocumentPrefix) {
                    layout.setUseDocumentPrefix(selected);
                    fireChange();
                } else if (e.getSource() == cbUseModelsAttachment) {
                    layout.setUseModelsAttachment(selected);
                    fireChange();
                }
            }
        };

        cbUseModelPrefix.addItemListener(il);
        cbUseObjectPrefix.addItemListener(il);
        cbUseDocumentPrefix.addItemListener(il);
        cbUseModelsAttachment.addItemListener(il);

        // Must come after the boxes are loaded, because the field initializers of OriginalValues
        // read their current selections.
        originalValues = new OriginalValues();
    }

    /**
     * Compares the boxes with the snapshot, not with the layout: toggling one box on and then off
     * fires two change events, yet this returns false.
     */
    public boolean isChanged() {
        return originalValues.isChanged();
    }

    private void fireChange() {
        changeListener.stateChanged(new ChangeEvent(this));
    }

    /**
     * An inner class, so its field initializers can read the enclosing panel's check boxes at
     * construction time.
     */
    private class  OriginalValues {

        private final boolean useModels = cbUseModelPrefix.isSelected();
        private final boolean useObjects = cbUseObjectPrefix.isSelected();
        private final boolean useDocument = cbUseDocumentPrefix.isSelected();
        private final boolean useAttachment = cbUseModelsAttachment.isSelected();

        public boolean isChanged() {
            // True as soon as any one of the four boxes differs from its snapshot.
            return useModels != cbUseModelPrefix.isSelected() ||
                useObjects != cbUseObjectPrefix.isSelected() ||
                useDocument != cbUseDocumentPrefix.isSelected() ||
                useAttachment != cbUseModelsAttachment.isSelected();
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroup1 = new ButtonGroup();
        cbUseModelPrefix = new JCheckBox();
        cbUseObjectPrefix = new JCheckBox();
        cbUseDocumentPrefix = new JCheckBox();
        cbUseModelsAttachment = new JCheckBox();

        // These texts appear only until the constructor sets the localized ones.
        cbUseModelPrefix.setText("Show prefix on models");

        cbUseObjectPrefix.setText("Show prefix on objects");

        cbUseDocumentPrefix.setText("Show prefix on documents");

        cbUseModelsAttachment.setText("Add modes as attachment");
        cbUseModelsAttachment.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cbUseModelsAttachmentActionPerformed(evt);
            }
        });

        // Stacks the four boxes in one column at the leading edge; the trailing gaps of 295 and
        // 137 are preferred sizes that can grow to Short.MAX_VALUE, so extra space goes to the
        // right and below.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(cbUseModelPrefix)
                    .addComponent(cbUseObjectPrefix)
                    .addComponent(cbUseDocumentPrefix)
                    .addComponent(cbUseModelsAttachment))
                .addContainerGap(295, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(cbUseModelPrefix)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cbUseObjectPrefix)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cbUseDocumentPrefix)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cbUseModelsAttachment)
                .addContainerGap(137, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    private void cbUseModelsAttachmentActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cbUseModelsAttachmentActionPerformed
    }//GEN-LAST:event_cbUseModelsAttachmentActionPerformed
}
