/*
 * Provides two buttons that remove the selected rows or all rows from a Browser, each after a
 * yes/no confirmation naming the count and the entity kind. Button states are recomputed whenever
 * the table selection settles or the table model changes, and both are enabled only if the model
 * reports itself removable. initComponents must run first in the constructor because the listeners
 * and the visibility call use the buttons it creates.
 */
package se.pelrabex.mt.browser.gui;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import se.pelrabex.mt.browser.Babel;
import se.pelrabex.mt.ui.buttons.UILoadButton;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class RemovePanel extends javax.swing.JPanel {

    private final Browser browser;
    /**
     * Localized plural name inserted into the confirmation message and title.
     */
    private final String entitiesName;
    
    public RemovePanel(Browser browser, String entitiesName, boolean showRemoveAll) {
        this.browser = browser;
        this.entitiesName = entitiesName;
        initComponents();
        setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), Babel.getInstance().getString("RemovePanel.title"), TitledBorder.CENTER, TitledBorder.BELOW_TOP, new JLabel().getFont().deriveFont(13f), UIColorScheme.MAIN_COLOR_MEDIUM));
        browser.getTable().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Adjusting events during a drag are ignored; the state is recomputed once the
                // selection settles.
                if(!e.getValueIsAdjusting()){
                    updateButtonStates();
                }
            }
        });
        browser.getModel().addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                // Any model change, including reloads and removals, can change whether rows exist,
                // so states are refreshed.
                updateButtonStates();
            }
        });
        if(!showRemoveAll){
            btnRemoveAll.setVisible(false);
        }
        // Sets the initial states, since no event has fired yet.
        updateButtonStates();
    }
    
    public void setRemoveAllVisible(boolean visible){
        btnRemoveAll.setVisible(visible);
    }

    private void updateButtonStates() {
        // Remove all needs at least one row, remove selected needs at least one selected row, and
        // both need a removable model.
        boolean canRemove = browser.getModel().isRemovable();
        boolean hasData = browser.getModel().getRowCount() > 0;
        boolean hasSelection = browser.getTable().getSelectedRowCount() > 0;
        btnRemoveAll.setEnabled(canRemove && hasData);
        btnRemoveSelected.setEnabled(canRemove && hasSelection);
    }
    
    private boolean userConfirmsRemoval(int count) {
        // The count is passed as a string and the entity name second, so the localized message
        // format must take two string arguments in that order.
        String msg = String.format(Babel.getInstance().getString("RemovePanel.removeMsg"), "" + count, entitiesName);
        String title = String.format(Babel.getInstance().getString("RemovePanel.removeTitle"), entitiesName);
        int result = JOptionPane.showConfirmDialog(browser, msg, title, JOptionPane.YES_NO_OPTION);
        // Closing the dialog or answering no both return false.
        return result == JOptionPane.YES_OPTION;
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        btnRemoveSelected = new UILoadButton();
        btnRemoveAll = new UILoadButton();

        // Button labels are localized, and both buttons route clicks to the handlers below.
        btnRemoveSelected.setText(Babel.getInstance().getString("RemovePanel.removeSelected"));
        btnRemoveSelected.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRemoveSelectedActionPerformed(evt);
            }
        });

        btnRemoveAll.setText(Babel.getInstance().getString("RemovePanel.removeAll"));
        btnRemoveAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRemoveAllActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The buttons sit side by side and share extra width, with extra height left below them.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(btnRemoveSelected, GroupLayout.DEFAULT_SIZE, 103, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnRemoveAll, GroupLayout.DEFAULT_SIZE, 102, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnRemoveSelected)
                    .addComponent(btnRemoveAll))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    private void btnRemoveSelectedActionPerformed(java.awt.event.ActionEvent evt) {
        // Only the number of selected rows is used, for the confirmation message;
        // browser.removeSelectedRows works from the browser's own selection.
        int[] rows = new int[browser.getTable().getSelectedRowCount()];
        int i = 0;
        for (int row : browser.getTable().getSelectedRows()) {
            rows[i++] = browser.getTable().convertRowIndexToModel(row);
        }
        if (userConfirmsRemoval(rows.length)) {
            browser.removeSelectedRows();
        }
    }

    private void btnRemoveAllActionPerformed(java.awt.event.ActionEvent evt) {
        // The count is the table's view row count, which is what the user sees in the
        // confirmation.
        if (userConfirmsRemoval(browser.getTable().getRowCount())) {
            browser.removeAllRows();
        }
    }

    /**
     * Created by initComponents and valid only after it has run.
     */
    private JButton btnRemoveAll;
    private JButton btnRemoveSelected;
}
