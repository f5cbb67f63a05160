package se.pelrabex.mt.ui.dialog;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

/**
 * Renderer for the rows of a list popup. Subclasses set text and icon from the typed value and
 * its row index.
 *
 * @param <T> the type of the list values
 */
public abstract class UIListPopupRenderer<T> implements ListCellRenderer<T> {

    private final UIListCellRenderer delegate = new UIListCellRenderer();

    @Override
    public Component getListCellRendererComponent(JList<? extends T> list, T value, int index,
            boolean isSelected, boolean cellHasFocus) {
        delegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        delegate.setIcon(null);
        updateRendererComponent(index, delegate, value);
        return delegate;
    }

    /**
     * @param index the row index
     * @param label the renderer component
     * @param value the value of the row
     */
    public abstract void updateRendererComponent(int index, JLabel label, T value);
}
