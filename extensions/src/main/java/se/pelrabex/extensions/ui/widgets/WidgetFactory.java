package se.pelrabex.extensions.ui.widgets;

import java.awt.Window;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.ListCellRenderer;
import javax.swing.table.TableCellRenderer;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;

/**
 * Service with the standard widgets of the client: choosers, renderers and dialogs.
 */
public interface WidgetFactory {

    /**
     * @return a chooser for items of the type, or null when there is none
     */
    <T> ChooserWidget<T> getChooserWidget(Class<T> type);

    <T> MultiChooserWidget<T> getMultiChooserWidget(Class<T> type);

    /**
     * @param multiSelection    whether several items may be chosen
     * @param preselectedValues the items chosen when the dialog opens, may be null
     * @param parent            the window the dialog belongs to, may be null
     * @return the dialog, not yet shown, or null when items of the type cannot be chosen
     */
    <T> JDialog createChooserDialog(Class<T> type, boolean multiSelection, List<T> preselectedValues,
            ChooserDialogCallback<T> callback, Window parent, boolean modal, boolean closeOnChoice);

    /**
     * @return a renderer that shows store objects with their icons and titles
     */
    ListCellRenderer<Object> createListRendererWidget();

    TableCellRenderer createTableRendererWidget();

    /**
     * @return a dialog with the revisions of the model
     */
    JDialog createRevisionViewerWidget(Window parent, boolean modal, MTModelHeader model);

    JDialog createRevisionViewerWidget(Window parent, boolean modal, MTSymbolHeader symbol);

    /**
     * @return the dialog in which the user manages the document sources
     */
    JDialog createDocumentManagerWidget();
}
