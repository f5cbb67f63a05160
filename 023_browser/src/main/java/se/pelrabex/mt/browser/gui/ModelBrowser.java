/*
 * Shows stored model headers in the shared Browser table, one row per model with title, group,
 * modification, owner and revision columns. A private renderer draws loaded rows from their
 * MTModelHeader and shows a loading placeholder for rows whose query result has not arrived yet.
 * The constructor installs that renderer and adds a find panel, plus update and remove panels only
 * when the model is editable. Single-row selections get a context menu of the matching editors and
 * a revision viewer, and selections can be exported as tab-separated text. dispose must be called
 * when the browser is closed so the renderer's loading animation is stopped.
 */
package se.pelrabex.mt.browser.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.extensions.ui.editors.EditSupport;
import se.pelrabex.extensions.ui.editors.Editor;
import se.pelrabex.extensions.ui.editors.EditorFactory;
import se.pelrabex.mt.browser.Babel;
import se.pelrabex.mt.browser.Context;
import se.pelrabex.mt.browser.model.BrowserModel;
import se.pelrabex.mt.browser.model.ModelBrowserModel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.icons.UIAnimatedIcon;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;
import se.pelrabex.mt.ui.table.MTQueryTableModel;

public class ModelBrowser extends Browser<MTModelHeader> {

    /**
     * Renders every cell of the table, picking the content from the column's sort type rather than
     * from the cell value's own text.
     */
    private class Renderer extends UITableCellRenderer {

        private final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        /**
         * The bar animation is started in the constructor and keeps running until dispose stops
         * it; animatedIcon wraps it so it can be used as a label icon.
         */
        private final UIBarsLoadIcon loadIcon = new UIBarsLoadIcon(new Dimension(16, 16), 3);
        private final UIAnimatedIcon animatedIcon = new UIAnimatedIcon(loadIcon);

        public Renderer() {
            loadIcon.start();
        }

        public void dispose() {
            loadIcon.stop();
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // The label returned by the superclass is reused across cells, so every branch below
            // must set both text and icon or values from the previous cell would show through.
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Column types come from the browser model, so the switch follows whatever column
            // order that model defines.
            MTQuery.SortColumn columnType = getModel().getColumnType(column);
            if (value instanceof MTQueryTableModel.QueryResultRow) {
                MTQueryTableModel.QueryResultRow queryRow = (MTQueryTableModel.QueryResultRow) value;
                if (queryRow.isLoaded()) {
                    MTModelHeader model = (MTModelHeader) queryRow.getValue();
                    // Reset first, so a null header or a column type not handled below shows "-"
                    // with no icon.
                    label.setText("-");
                    label.setIcon(null);
                    if (model != null) {
                        switch (columnType) {
                            case TITLE:
                                String title = model.getTitle();
                                if (model.getPrefix() != null) {
                                    // With prefix "A1" and title "Pump" the label text becomes
                                    // "<html><b>A1</b> Pump</html>", so Swing renders the prefix
                                    // in bold.
                                    title = "<html><b>" + model.getPrefix() + "</b> " + title + "</html>";
                                }
                                label.setText(title);
                                label.setIcon(getContext().getIconFactory().createDrawableIcon(model.getType(), new Dimension(16, 16)));
                                break;
                            case GROUP:
                                label.setText(model.getGroupTitle());
                                break;
                            case LAST_MODIFIED:
                                label.setText(df.format(model.getLastModified()));
                                break;
                            case LAST_MODIFIED_BY:
                                label.setText(model.getLastModifiedByName());
                                break;
                            case OWNER:
                                label.setText(model.getOwnerName());
                                break;
                            case REVISION:
                                label.setText("" + model.getRevision().getRevision());
                                // Locked revisions get "icon:o16/lock.png" and unlocked ones
                                // "icon:o16/lock_open.png".
                                StringBuilder iconPath = new StringBuilder("icon:o16/lock");
                                if (!model.isRevisionLocked()) {
                                    iconPath.append("_open");
                                }
                                iconPath.append(".png");
                                label.setIcon(new ImageIcon(URLS.createURL(iconPath.toString())));
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    // Rows still loading show the localized loading text and spinner only in the
                    // title column; all other columns are blank.
                    label.setText(columnType == MTQuery.SortColumn.TITLE ? Babel.getInstance().getString("text.loading") : "");
                    label.setIcon(columnType == MTQuery.SortColumn.TITLE ? animatedIcon : null);
                }
            }
            return label;
        }
    }

    /**
     * One renderer instance is shared by every column and owns the running animation that dispose
     * stops.
     */
    private final Renderer renderer = new Renderer();

    public ModelBrowser(Context ctx, ModelBrowserModel model) {
        super(ctx, model);
        // Registered for Object.class so it covers every column whose class resolves to Object.
        getTable().setDefaultRenderer(Object.class, renderer);
        // The title column index is looked up through the model, so the minimum width follows the
        // title column wherever it is placed.
        getTable().getColumnModel().getColumn(model.getColumn(MTQuery.SortColumn.TITLE)).setMinWidth(200);
        // Searching is limited to these three selection modes.
        addLeftPanel(new FindPanel(getContext(), this, Arrays.asList(BrowserModel.Selection.ALL, BrowserModel.Selection.TYPE, BrowserModel.Selection.QUERY)));
        // Update and remove panels are added only for editable models; the remove panel is created
        // with its remove-all button hidden.
        if (model.isEditable()) {
            addLeftPanel(new ModelUpdatePanel(getContext(), this));
            addLeftPanel(new RemovePanel(this, Babel.getInstance().getString("ModelBrowser.models"), false));
        }
    }

    @Override
    public ModelBrowserModel getModel() {
        return (ModelBrowserModel) super.getModel();
    }

    /**
     * Stops the renderer's load animation; call once when the browser is discarded.
     */
    void dispose() {
        renderer.dispose();
    }
    
    @Override
    Icon getIcon(MTModelHeader value) {
        // Null headers, such as rows not yet loaded, get no icon.
        return value == null ? null : getContext().getIconFactory().createDrawableIcon(value.getType(), new Dimension(16, 16));
    }

    @Override
    String getTitle(MTModelHeader value) {
        return value == null ? "" : value.getTitle();
    }

    @Override
    Icon getTypeIcon(Type t) {
        // Only model types get an icon; any other Type yields null.
        if (t instanceof ModelType) {
            return getContext().getIconFactory().createDrawableIcon((ModelType) t, new Dimension(16, 16));
        }
        return null;
    }

    @Override
    boolean showPopup(int[] rows) {
        // The popup is allowed only for exactly one selected row, which matches the single-item
        // check in createContextMenu.
        return rows.length == 1;
    }

    @Override
    JPopupMenu createContextMenu(List<MTModelHeader> selectedItems) {
        // Any selection size other than one returns null, meaning no menu.
        if (selectedItems.size() == 1) {
            JPopupMenu menu = new JPopupMenu();
            final MTModelHeader model = selectedItems.get(0);
            // Collects only the editor factories whose support reports it can handle this model;
            // HashMap iteration means menu item order is not fixed.
            Map<EditorFactory, EditSupport> editorFactories = new HashMap<>();
            for (EditorFactory factory : getContext().getEditorFactories()) {
                EditSupport support = factory.getSupport(model, "");
                if (support.isSupporting()) {
                    editorFactories.put(factory, support);
                }
            }
            for (Map.Entry<EditorFactory, EditSupport> entry : editorFactories.entrySet()) {
                // Each item is labelled with the factory name plus "...".
                menu.add(new AbstractAction(entry.getKey().getName() + "...") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        Editor editor = entry.getKey().getEditor(entry.getValue());
                        editor.startEdit(entry.getValue(), 0, 0);
                        // Support data is refreshed after startEdit returns so the table picks up
                        // changes made by the editor.
                        getModel().refreshSupportData(ctx);
                    }
                });
            }
            menu.add(new AbstractAction(Babel.getInstance().getString("SymbolBrowser.viewRevisions")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The revision viewer is parented and centred on the window that holds this
                    // browser.
                    JDialog dialog = getContext().getWidgetFactory().createRevisionViewerWidget(SwingUtilities.getWindowAncestor(ModelBrowser.this), true, model);
                    dialog.setLocationRelativeTo(SwingUtilities.getWindowAncestor(ModelBrowser.this));
                    dialog.setVisible(true);
                }
            });
            return menu;
        }
        return null;
    }

    @Override
    String selectionToString(List<MTModelHeader> selection) {
        // Builds a header line of column names, then one line per header, all cells tab-separated
        // with no trailing tab; two columns Title and Owner give "Title\tOwner\n" as the first
        // line.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < getModel().getColumnCount(); i++) {
            builder.append(getModel().getColumnName(i));
            if (i < getModel().getColumnCount() - 1) {
                builder.append("\t");
            }
        }
        builder.append("\n");
        // A new formatter per call, in the same pattern as the renderer's.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (MTModelHeader model : selection) {
            // Null entries in the selection are skipped and produce no line.
            if (model != null) {
                for (int col = 0; col < getModel().getColumnCount(); col++) {
                    MTQuery.SortColumn columnType = getModel().getColumnType(col);
                    switch (columnType) {
                        case TITLE:
                            // Unlike the renderer, the plain title is exported without its prefix
                            // or HTML.
                            builder.append(model.getTitle());
                            break;
                        case GROUP:
                            builder.append(model.getGroupTitle());
                            break;
                        case LAST_MODIFIED:
                            builder.append(df.format(model.getLastModified()));
                            break;
                        case LAST_MODIFIED_BY:
                            builder.append(model.getLastModifiedByName());
                            break;
                        case OWNER:
                            builder.append(model.getOwnerName());
                            break;
                        case REVISION:
                            builder.append(model.getRevision().getRevision());
                            break;
                        default:
                            break;
                    }
                    if (col < getModel().getColumnCount() - 1) {
                        builder.append("\t");
                    }
                }
                builder.append("\n");
            }
        }
        return builder.toString();
    }
}
