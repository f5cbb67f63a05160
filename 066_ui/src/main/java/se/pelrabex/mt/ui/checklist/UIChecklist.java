/*
 * A concrete checklist that passes its data source, item viewer, editor and remove predicate to
 * AbstractUIChecklist and adds no behavior of its own.
 */
package se.pelrabex.mt.ui.checklist;

import java.util.function.Predicate;

import se.pelrabex.mt.ui.checklist.impl.AbstractUIChecklist;

public class UIChecklist <ID, T> extends AbstractUIChecklist<ID, T> {

    public UIChecklist(UIChecklistDataSource<ID, T> dataSource, UIChecklistItemViewer<T> viewer,
                       UIChecklistEditor<T> editor, Predicate<T> removeAction) {
        super(dataSource, viewer, editor, removeAction);
    }

    /**
     * Same as the first constructor, but it also passes a MultiSelector on to the superclass.
     */
    public UIChecklist(UIChecklistDataSource<ID, T> dataSource, UIChecklistItemViewer<T> viewer,
                       UIChecklistEditor<T> editor, MultiSelector<ID, T> selector,
                       Predicate<T> removeAction) {
        super(dataSource, viewer, editor, selector, removeAction);
    }
}
