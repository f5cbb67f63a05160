/*
 * Lets a user assign categories or a status to every entity selected in the browser's table at
 * once, through two buttons that are enabled only while rows are selected. A click collects the
 * selected IDs, then a SwingWorker loads the full header list and the matching entities off the
 * event thread. Its done step wraps each header as an MTDataObjectMappable whose methods call the
 * abstract hooks, and opens a modal UIMappingPanel dialog on the result. Subclasses decide how a
 * category or status is read, added, removed or set on an entity, and how the value column is
 * titled and drawn. Pressing OK saves each entity that is not revision-locked in a second worker
 * while input is blocked, and the dialog closes only after that save succeeds.
 */
package se.pelrabex.mt.browser.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;

import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.mt.browser.Babel;
import se.pelrabex.mt.browser.Context;
import se.pelrabex.mt.browser.model.MTDataObjectMappable;
import se.pelrabex.mt.browser.model.MTDataObjectMappingModel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.icons.UIAnimatedIcon;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.mapping.UIMappingPanel;
import se.pelrabex.mt.ui.table.MTQueryTableModel;

/**
 * Implements a generic handler to perform model-level updates to multiple
 * instances at once.
 *
 * @param <T>
 *          The concrete datatype instance types this panel can handle
 *
 */
public abstract class UpdatePanel<T extends MTDataObject> extends JPanel {
    /**
     * Context given at construction; the two delegate renderer classes reach its widget factory
     * through getContext(), so it must be set before any renderer is built.
     */
    private final Context ctx;
    /**
     * Browser whose table selection drives the buttons and whose model supplies the selected rows,
     * the header lists and the full entities; it is stored raw and handed out as Browser<T> by
     * getBrowser.
     */
    private final Browser browser;

    /**
     * Construct a new update panel instance.
     *
     * @param ctx
     *          The context to operate in
     * @param browser
     *          The browser instance to operate on
     */
    public UpdatePanel(Context ctx, Browser browser) {
        this.ctx = ctx;
        this.browser = browser;

        // Must run before the lines below, because initComponents is what creates btnCategories
        // and btnStatuses; setting text or icons first would hit null fields.
        initComponents();
        // Justification 2 and position 3 are the TitledBorder constants CENTER and BELOW_TOP; the
        // font is the default JLabel font enlarged to 13 points.
        setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEmptyBorder(),
                Babel.getInstance().getString("UpdatePanel.title"), 2, 3,
                new JLabel().getFont().deriveFont(13f),
                UIColorScheme.MAIN_COLOR_MEDIUM));

        // Localized button texts and icons
        btnCategories.setText(
                Babel.getInstance().getString("UpdatePanel.categories"));
        btnCategories.setIcon(new ImageIcon(URLS.createURL("icon:o16/pin2.png")));
        btnStatuses.setText(
                Babel.getInstance().getString("UpdatePanel.statuses"));
        btnStatuses.setIcon(new ImageIcon(URLS.createURL("icon:o16/pin.png")));

        // Whenever the table selection changes, enable or
        // disable the buttons appropriately
        browser.getTable().getSelectionModel().addListSelectionListener(
                new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Both buttons start disabled in initComponents and from here on follow the
                // selection: one or more selected rows enables both, an empty selection disables
                // both, so the update dialogs are normally opened with at least one row to work
                // on.
                boolean hasSelection = browser.getTable().
                        getSelectedRowCount() > 0;
                btnCategories.setEnabled(hasSelection);
                btnStatuses.setEnabled(hasSelection);
            }
        });
    }

    /**
     * Hooks each subclass supplies for its entity type; getValueName becomes the value-side title
     * of the mapping model and getValueRenderer the renderer for the dialog's value table.
     */
    abstract long getID(T instance);
    abstract String getValueName();
    abstract TableCellRenderer getValueRenderer();

    /**
     * Category hooks called only by the wrappers built in updateCategories: addCategory when a
     * category is mapped to an entity, removeCategory when unmapped, and hasCategory to report the
     * current state.
     */
    abstract void addCategory(MTDataObject mtObject,
            MTCategoryHeader category);
    abstract void removeCategory(MTDataObject mtObject,
            MTCategoryHeader category);
    abstract boolean hasCategory(MTDataObject mtObject,
            MTCategoryHeader category);
    /**
     * setStatus receives null when a status is unmapped; hasStatus reports whether the entity
     * currently carries the given status.
     */
    abstract void setStatus(MTDataObject mtObject,
            MTStatusHeader status);
    abstract boolean hasStatus(MTDataObject mtObject,
            MTStatusHeader status);

    /**
     * Obtain a reference to the browser that this update operator (panel)
     * is responsible for.
     *
     * @return The browser instance
     */
    Browser<T> getBrowser() {
        return browser;
    }

    /**
     * Obtain the operation context this operator is running under.
     *
     * @return The operation context instance
     */
    Context getContext() {
        return ctx;
    }

    // ------------------------------------------------------------------------
    // Intrinsic updating functionality (used by operator below)
    // ------------------------------------------------------------------------

    private void updateCategories() {
        // Determine set of IDs to load
        final List<Long> idList = new ArrayList<>();
        // Column 0 of the browser model holds a QueryResultRow for each row; its ID is collected
        // for every selected row, in the ascending order getSelectedRows returns, on the event
        // thread before the worker starts, so the background code works on a fixed list rather
        // than the live selection.
        for (int row : getBrowser().getTable().getSelectedRows()) {
            final MTQueryTableModel.QueryResultRow qry =
                    (MTQueryTableModel.QueryResultRow)getBrowser().getModel().getValueAt(row, 0);
            idList.add(qry.getId());
        }

        // Load categories and entities in the background, then show the dialog
        final SwingWorker<Map.Entry<
                List<MTCategoryHeader>, List<MTDataObject>>,
                Void> worker =
                new SwingWorker<Map.Entry<
                        List<MTCategoryHeader>, List<MTDataObject>>,
                        Void>() {
            // Runs off the event thread, so both model calls happen here; SwingWorker yields a
            // single value, so the ordered categories and the loaded entities travel together as a
            // SimpleEntry, with the raw List cast retyping the loaded list to List<MTDataObject>.
            @Override
            protected Map.Entry<
                    List<MTCategoryHeader>, List<MTDataObject>>
                    doInBackground() throws Exception {

                // Retrieve ordered categories
                List<MTCategoryHeader> allCategories =
                        getBrowser().getModel().getCategories();

                // Based on selected entity IDs retrieve current backing
                // entities
                List<MTDataObject> entities = (List<MTDataObject>)(List)
                        getBrowser().getModel().loadFullEntities(idList);
                return new AbstractMap.SimpleEntry<>(allCategories, entities);
            }

            @Override
            protected void done() {
                // Runs on the event thread once loading ends; get() returns the pair, or throws
                // ExecutionException wrapping any failure from doInBackground, which is rethrown
                // unchecked below and no dialog opens.
                try {
                    final Map.Entry<
                            List<MTCategoryHeader>, List<MTDataObject>> result
                            = get();
                    List<MTCategoryHeader> allCategories = result.getKey();
                    List<MTDataObject> entities = result.getValue();

                    // Build valuespace for selected entities
                    List<MTDataObjectMappable> categoryWrappers =
                            new ArrayList<>();
                    // One wrapper per category, in the order getCategories returned them; each
                    // captures its own final category and forwards to the hooks, and mapTo and
                    // removeMapTo report success without checking any result from them.
                    for (final MTCategoryHeader category : allCategories) {
                        MTDataObjectMappable mappable
                                = new MTDataObjectMappable() {
                            @Override
                            public String getTitle() {
                                return category.getTitle();
                            }
                            @Override
                            public boolean mapTo(MTDataObject obj) {
                                addCategory(obj, category);
                                return true;
                            }
                            @Override
                            public boolean removeMapTo(MTDataObject obj) {
                                removeCategory(obj, category);
                                return true;
                            }
                            @Override
                            public boolean isMappedTo(MTDataObject obj) {
                                return hasCategory(obj, category);
                            }
                        };
                        categoryWrappers.add(mappable);
                    }

                    // Construct model
                    String keyName = Babel.getInstance().getString(
                            "UpdatePanel.categories2");
                    // The loaded entities become the value space that the OK action later walks to
                    // save; keyName titles the category side and getValueName the entity side.
                    MTDataObjectMappingModel model =
                            new MTDataObjectMappingModel(entities,
                            categoryWrappers, keyName, getValueName());

                    // Show mapping dialog
                    showMultiUpdateDialog(model,
                            Babel.getInstance().getString(
                            "UpdatePanel.categoriesDescription"),
                            new DelegateListRenderer() {
                        // The renderer first lets the context's list widget draw the cell, then,
                        // only for wrapper values, replaces its icon with the category pin and its
                        // text with the header title; any other value keeps the delegate's
                        // rendering.
                        @Override
                        public Component getListCellRendererComponent(
                                JList list, Object value, int index,
                                boolean isSelected, boolean cellHasFocus) {
                            JLabel label = (JLabel)super.
                                    getListCellRendererComponent(list, value,
                                            index, isSelected, cellHasFocus);
                            if (value instanceof
                                    MTDataObjectMappable) {
                                String path = "icon:o16/pin2.png";
                                label.setIcon(
                                        new ImageIcon(URLS.createURL(path)));
                                label.setText(
                                        ((MTDataObjectMappable)value).getTitle()
                                        );
                            }
                            return label;
                        }
                    }, getValueRenderer());
                }
                catch (InterruptedException | ExecutionException ex) {
                    // Failures while loading surface here as an unchecked exception on the event
                    // thread.
                    throw new RuntimeException(ex);
                }
            }
        };
        // Returns at once; the dialog appears later, from done(), once the background load has
        // finished.
        worker.execute();
    }

    /**
     * Same flow as updateCategories, but with status headers, the statuses pin icon and status
     * hooks; the difference is that an entity holds one status, so unmapping passes null to
     * setStatus no matter which status was removed.
     */
    private void updateStatuses() {
        // Determine set of IDs to load
        final List<Long> idList = new ArrayList<>();
        // Collects the IDs of the selected rows from column 0 of the model, exactly as in
        // updateCategories.
        for (int row : getBrowser().getTable().getSelectedRows()) {
            final MTQueryTableModel.QueryResultRow qry =
                    (MTQueryTableModel.QueryResultRow)getBrowser().getModel().getValueAt(row, 0);
            idList.add(qry.getId());
        }

        // Load statuses and entities in the background, then show the dialog
        final SwingWorker<Map.Entry<
                List<MTStatusHeader>, List<MTDataObject>>,
                Void> worker =
                new SwingWorker<Map.Entry<
                        List<MTStatusHeader>, List<MTDataObject>>,
                        Void>() {
            // Loads every status and the full selected entities off the event thread and returns
            // them as one pair.
            @Override
            protected Map.Entry<
                    List<MTStatusHeader>, List<MTDataObject>>
                    doInBackground() throws Exception {

                // Retrieve statuses
                List<MTStatusHeader> allStatuses =
                        getBrowser().getModel().getStatuses();

                // Based on selected entity IDs retrieve current backing
                // entities
                List<MTDataObject> mtSymbols = (List<MTDataObject>)(List)
                        getBrowser().getModel().loadFullEntities(idList);
                return new AbstractMap.SimpleEntry<>(allStatuses, mtSymbols);
            }

            @Override
            protected void done() {
                // On the event thread; a load failure is rethrown below and no dialog is shown.
                try {
                    final Map.Entry<
                            List<MTStatusHeader>, List<MTDataObject>> result
                            = get();
                    List<MTStatusHeader> allStatuses = result.getKey();
                    List<MTDataObject> entities = result.getValue();

                    // Build valuespace for selected entities
                    List<MTDataObjectMappable> statusWrappers
                            = new ArrayList<>();
                    // One wrapper per status in getStatuses order; mapTo sets that status, while
                    // removeMapTo clears the status entirely, and isMappedTo asks hasStatus for
                    // this particular header.
                    for (final MTStatusHeader status : allStatuses) {
                        MTDataObjectMappable mappable
                                = new MTDataObjectMappable() {

                            @Override
                            public String getTitle() {
                                return status.getTitle();
                            }
                            @Override
                            public boolean mapTo(MTDataObject mtObject) {
                                setStatus(mtObject, status);
                                return true; // Always succeeds
                            }
                            @Override
                            public boolean removeMapTo(MTDataObject mtObject) {
                                setStatus(mtObject, null); // Assign NULL status
                                return true;
                            }
                            @Override
                            public boolean isMappedTo(MTDataObject mtObject) {
                                return hasStatus(mtObject, status);
                            }
                        };
                        statusWrappers.add(mappable);
                    }

                    // Construct model
                    String keyName = Babel.getInstance().getString(
                            "UpdatePanel.statuses2");
                    // The entities are the value space saved by the OK action; keyName titles the
                    // status side.
                    MTDataObjectMappingModel model =
                            new MTDataObjectMappingModel(entities, statusWrappers,
                            keyName, getValueName());

                    // Show mapping dialog
                    showMultiUpdateDialog(model,
                            Babel.getInstance().getString(
                            "UpdatePanel.statusesDescription"),
                            new DelegateListRenderer() {
                        @Override
                        public Component getListCellRendererComponent(
                                JList list, Object value, int index,
                                boolean isSelected, boolean cellHasFocus) {
                            JLabel label = (JLabel)super.
                                    getListCellRendererComponent(list, value, index,
                                    isSelected, cellHasFocus);
                            // Only wrapper values get the status pin icon and the header title;
                            // other values keep the delegate's look.
                            if (value instanceof
                                    MTDataObjectMappable) {
                                String path = "icon:o16/pin.png";
                                label.setIcon(new ImageIcon(URLS.createURL(path)));
                                label.setText(
                                        ((MTDataObjectMappable)value).getTitle()
                                        );
                            }
                            return label;
                        }
                    }, getValueRenderer());
                }
                catch (InterruptedException | ExecutionException ex) {
                    throw new RuntimeException(ex);
                }
            }
        };
        // Starts the load; the dialog opens later from done().
        worker.execute();
    }

    /**
     * Builds and shows a modal dialog around a UIMappingPanel for the given model. The owner is
     * the window ancestor cast to JDialog, so this panel must sit inside a JDialog when called, or
     * the cast throws ClassCastException.
     */
    private void showMultiUpdateDialog(final MTDataObjectMappingModel
            model, String title, ListCellRenderer keyRenderer,
            TableCellRenderer valueRenderer) {
        final UIMappingPanel panel = new UIMappingPanel(model);
        // The true flag makes the dialog modal, so setVisible(true) at the end blocks until the
        // dialog is disposed; all setup must come before that call.
        final JDialog dialog = new JDialog(
                (JDialog)SwingUtilities.getWindowAncestor(this), title, true);
        Action okAction = new AbstractAction(
                Babel.getInstance().getString("text.ok")) {
            // Input is blocked first, so the mapping cannot be edited and OK cannot start a second
            // save while this one runs.
            @Override
            public void actionPerformed(ActionEvent e) {
                // Show a loading icon and disable the input elements
                final UIBarsLoadIcon bli = blockInput(panel, this, e);

                // Save the mapped entities in the background
                SwingWorker worker = new SwingWorker() {
                    @Override
                    protected Object doInBackground() throws Exception {
                        // Walks the model's value space; revision-locked entities are skipped,
                        // MTModel and MTSymbol instances are saved, and entities of any other type
                        // are passed over without saving.
                        for (MTDataObject entity : model.getValueSpace()) {
                            // Revision-locked entities are not saved
                            if (entity.isRevisionLocked()) {
                                continue;
                            }
                            if (entity instanceof MTModel) {
                                ((MTModel)entity).save();
                            }
                            else if (entity instanceof MTSymbol) {
                                ((MTSymbol)entity).save();
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void done() {
                        // get() rethrows any save failure, so the dialog is disposed only when
                        // every save finished; the finally block restores the panel whether saving
                        // failed or not.
                        try {
                            get();
                            dialog.dispose();
                        } catch (InterruptedException | ExecutionException ex) {
                            throw new RuntimeException(ex);
                        } finally {
                            // Stops the animation started in blockInput before the OK label comes
                            // back.
                            bli.stop();
                            resumeInput(panel);
                            // putValue and setEnabled resolve to the enclosing OK action, since
                            // SwingWorker has no such methods; they put back the label and clear
                            // the icon that blockInput set.
                            putValue(Action.NAME, Babel.getInstance().
                                    getString("text.ok"));
                            putValue(Action.SMALL_ICON, null);
                            setEnabled(true);
                        }
                    }
                };
                worker.execute();
            }
        };
        // The OK action is the only path that saves; Cancel and the window's close button just
        // dispose the dialog.
        panel.setOkAction(okAction);
        panel.setCancelAction(new AbstractAction(
                Babel.getInstance().getString("text.cancel")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
        panel.setKeyRenderer(keyRenderer);
        panel.setValueRenderer(valueRenderer);
        panel.setSelectAllText(Babel.getInstance().getString(
                "UpdatePanel.selectAll"));
        panel.setSelectNoneText(Babel.getInstance().getString(
                "UpdatePanel.selectNone"));
        panel.setResetText(Babel.getInstance().getString(
                "UpdatePanel.reset"));
        // Closing the window disposes the dialog, the same as Cancel.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(panel, BorderLayout.CENTER);
        // pack sizes the dialog to the panel before it is centred over its owner, so the centring
        // uses the final size.
        dialog.pack();
        dialog.setLocationRelativeTo(dialog.getParent());
        dialog.setVisible(true);
    }

    /**
     * Shows the loading animation in place of the OK label, disables the dialog's input and
     * returns the icon so the save worker's done() can stop it.
     */
    private UIBarsLoadIcon blockInput(UIMappingPanel panel,
            Action okAction, ActionEvent e) {
        // Replace the OK action's label with an animated loading icon
        UIBarsLoadIcon bli = new UIBarsLoadIcon(
                new Dimension(16, 16), 3);
        UIAnimatedIcon anim = new UIAnimatedIcon(bli);
        // The OK button is about to be disabled with everything else, and a disabled JButton
        // paints its disabled icon, so the animation is set there too or it would not be shown.
        if (e.getSource() instanceof JButton) {
            JButton button = (JButton)e.getSource();
            button.setDisabledIcon(anim);
        }
        okAction.putValue(Action.SMALL_ICON, anim);
        // An empty name leaves only the animated icon visible on the button.
        okAction.putValue(Action.NAME, "");

        // Disable & start
        bli.start();
        // Disables every descendant of the mapping panel, the OK button included; the panel itself
        // stays enabled.
        setEnabledRecursively(panel, false);
        return bli;
    }

    /**
     * Swing's setEnabled does not reach a container's children, so this walks the tree depth
     * first, setting each child and recursing only into JComponent children; the component passed
     * in is left as it was.
     */
    private void setEnabledRecursively(JComponent c, boolean enabled) {
        for (Component child : c.getComponents()) {
            child.setEnabled(enabled);
            if (child instanceof JComponent) {
                setEnabledRecursively((JComponent)child, enabled);
            }
        }
    }

    private void resumeInput(UIMappingPanel panel) {
        // Enables every descendant, whatever state it had before blockInput, since no earlier
        // state is kept.
        setEnabledRecursively(panel, true);
    }

    /**
     * List renderer that creates and feeds a specific list-renderer widget.
     */
    class DelegateListRenderer implements ListCellRenderer {
        /**
         * The inner class is non-static so its constructor can call the panel's getContext(); the
         * widget is created once per renderer and reused for every cell.
         */
        private final ListCellRenderer delegate;

        /**
         * Constructs a new list renderer delegate instance.
         */
        public DelegateListRenderer() {
            // Each new DelegateListRenderer asks the widget factory for a fresh list widget, so
            // renderers do not share one.
            delegate = getContext().getWidgetFactory()
                    .createListRendererWidget();
        }

        @Override
        public Component getListCellRendererComponent(JList list,
                Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            // Hands every argument unchanged to the widget; the subclasses in this file then
            // adjust the component it returns.
            return this.delegate.getListCellRendererComponent(list, value,
                    index, isSelected, cellHasFocus);
        }
    }

    /**
     * Table renderer that creates and feeds a specific table-renderer widget.
     */
    class DelegateTableRenderer implements TableCellRenderer {
        /**
         * Created once per renderer from the context's widget factory and reused for every table
         * cell.
         */
        private final TableCellRenderer delegate;

        /**
         * Constructs a new table renderer delegate instance.
         */
        public DelegateTableRenderer() {
            delegate = getContext().getWidgetFactory()
                    .createTableRendererWidget();
        }

        @Override
        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {
            // Passes every argument unchanged to the table widget and returns its component.
            return this.delegate.getTableCellRendererComponent(table, value,
                    isSelected, hasFocus, row, column);
        }
    }

    // ------------------------------------------------------------------------
    // Note: This code is auto-generated by the IDE form designer.
    // ------------------------------------------------------------------------

    private javax.swing.JButton btnCategories;
    /**
     * Together with btnCategories, created in initComponents and enabled by the selection listener
     * in the constructor.
     */
    private javax.swing.JButton btnStatuses;

    /**
     * Creates both buttons, wires their clicks to the update handlers and lays them out side by
     * side.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        btnCategories = new javax.swing.JButton();
        btnStatuses = new javax.swing.JButton();

        // Placeholder text, replaced in the constructor by the localized label and icon.
        btnCategories.setText("jButton1");
        // Starts disabled, since no rows are selected yet; the constructor's selection listener
        // enables it.
        btnCategories.setEnabled(false);
        btnCategories.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCategoriesActionPerformed(evt);
            }
        });

        btnStatuses.setText("jButton2");
        btnStatuses.setEnabled(false);
        btnStatuses.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnStatusesActionPerformed(evt);
            }
        });

        // Both buttons share one row with a preferred width of 116 and grow to Short.MAX_VALUE, so
        // they split extra width; vertically they align on their baseline and any extra height
        // goes below them.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(btnCategories, javax.swing.GroupLayout.DEFAULT_SIZE, 116, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnStatuses, javax.swing.GroupLayout.DEFAULT_SIZE, 116, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(btnCategories)
                    .addComponent(btnStatuses))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    private void btnCategoriesActionPerformed(
            java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCategoriesActionPerformed
        // Opens the category dialog for the rows selected at this moment.
        this.updateCategories();
    }//GEN-LAST:event_btnCategoriesActionPerformed

    private void btnStatusesActionPerformed(
            java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnStatusesActionPerformed
        // Opens the status dialog for the rows selected at this moment.
        this.updateStatuses();
    }//GEN-LAST:event_btnStatusesActionPerformed

}
