/*
 * Builds the popup menu from which a filter is picked to add to a query. Filters are sorted by
 * descending priority and then by name ignoring case. Each becomes a menu item whose action hands
 * the filter to the given callback. When limiting is on, every low-priority filter goes into one
 * submenu placed after a separator at the end of the menu.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.awt.event.ActionEvent;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.mt.queries.builders.QueryBuilderImpl;
import se.pelrabex.mt.queries.ui.Babel;

/**
 * Menu of the filters that can be added to a query, highest priority first and then by name. When
 * limited, filters of low priority are put in a submenu of their own.
 */
public class FilterChooser extends JPopupMenu {

    public FilterChooser(List<QueryFilter> filters, boolean limitFilters, Consumer<QueryFilter> onChoose) {
        // Priority is compared in reverse natural order, so higher constants of the enum come
        // first; ties fall back to the name.
        List<QueryFilter> sorted = filters.stream()
                .sorted(Comparator.comparing((QueryFilter f) -> f.getPriority(), Comparator.reverseOrder())
                        .thenComparing(QueryFilter::getName, String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());
        JMenu more = null;
        for (QueryFilter filter : sorted) {
            JMenuItem item = new JMenuItem(new AbstractAction(filter.getName(), filter.getIcon()) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    onChoose.accept(filter);
                }
            });
            item.setFont(QueryBuilderImpl.CONTROL_FONT);
            filter.getDescription().ifPresent(item::setToolTipText);
            // Because the list is already sorted, low-priority items reach the submenu in name
            // order. The top menu keeps the others in their sorted order.
            if (limitFilters && filter.getPriority() == MTQueryActionProvider.Priority.LOW) {
                if (more == null) {
                    more = new JMenu(Babel.getInstance().getString("FilterChooser.moreFilters"));
                    more.setFont(QueryBuilderImpl.CONTROL_FONT);
                }
                more.add(item);
            } else {
                add(item);
            }
        }
        // The submenu is created lazily, so with no low-priority filter, or with limiting off,
        // neither separator nor submenu is added.
        if (more != null) {
            addSeparator();
            add(more);
        }
    }
}
