/*
 * Shows, in a popup list, what one selected model, object or document relates to. The related
 * items are looked up on a worker thread while the shell shows as busy. performAction starts the
 * lookup and passes the list to show, which builds the list popup. findRelated gathers the related
 * headers by the value's type and sorts each group by title. A double click on an entry opens a
 * model header in the shell, and any other entry in the shell's editor.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

/**
 * Lists what one selected model, object or document is related to: the objects of a model, the
 * models and documents of an object, the models and objects a document is used in. A double click
 * opens a related model, or the properties of anything else.
 */
public class RelatedEntitiesAction<T> extends AbstractQueryAction<T> {

    public static List<RelatedEntitiesAction> getCompatible(MTStore store, Shell shell, WidgetFactory widgetFactory,
            MTQueryActionProvider.Support support, List values) {
        List<RelatedEntitiesAction> result = new ArrayList<>();
        // Only MODEL, SYMBOL and DOCUMENT results get the action. Other result types get an empty
        // list.
        getResultType(support.getQuery()).ifPresent(type -> {
            switch (type) {
                case MODEL:
                case SYMBOL:
                case DOCUMENT:
                    result.add(new RelatedEntitiesAction(shell, support, values));
                    break;
                default:
                    break;
            }
        });
        return result;
    }

    private RelatedEntitiesAction(Shell shell, MTQueryActionProvider.Support support, List<T> values) {
        super(shell, Babel.getInstance().getString("RelatedEntitiesAction.title"),
                new HiDpiIcon(URLS.createURL("icon:t24/graph_connection.png")), support, values);
    }

    @Override
    public Optional<String> getToolTip() {
        return Optional.of(Babel.getInstance().getString(getValues().size() == 1
                ? "RelatedEntitiesAction.description" : "AbstractQueryAction.selectOne"));
    }

    @Override
    public boolean isEnabled() {
        // The selection size is checked before the type, because only the first value is looked
        // up.
        if (getValues().size() != 1) {
            return false;
        }
        Object value = getValues().get(0);
        return value instanceof MTModel || value instanceof MTSymbol || value instanceof MTDocument;
    }

    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
        Object value = getValues().get(0);
        // The busy flag is set before the lookup starts and cleared in done.
        getShell().setBusy(true);
        new SwingWorker<List<Object>, Void>() {
            @Override
            protected List<Object> doInBackground() {
                return findRelated(value);
            }

            @Override
            protected void done() {
                // The busy flag is cleared before get(), so a failed lookup does not leave the
                // shell busy.
                getShell().setBusy(false);
                try {
                    show(get(), invoker, p);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    private void show(List<Object> related, Component invoker, Point p) {
        DefaultListModel<Object> model = new DefaultListModel<>();
        related.forEach(model::addElement);
        JList<Object> list = new JList<>(model);
        list.setCellRenderer(new UIListCellRenderer() {
            @Override
            public void updateRendererComponent(JLabel label, Object item) {
                label.setText(title(item));
                label.setIcon(icon(item));
            }
        });
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                Object item = list.getSelectedValue();
                // Only double clicks act, and only when a row is selected.
                if (e.getClickCount() == 2 && item != null) {
                    if (item instanceof MTModelHeader) {
                        getShell().open((MTModelHeader) item);
                    } else {
                        getShell().edit(item, "general");
                    }
                }
            }
        });
        JScrollPane scrollPane = new JScrollPane(list);
        // Each row counts as 28 pixels plus 40, capped at 400. Five items give 40 + 140 = 180. An
        // empty list still counts as one row, giving 68. Thirteen items would give 404, so the
        // height is 400.
        scrollPane.setPreferredSize(new Dimension(350, Math.min(400, 40 + 28 * Math.max(1, related.size()))));
        String description = related.isEmpty()
                ? Babel.getInstance().getString("RelatedEntitiesAction.none")
                : Babel.getInstance().getString("RelatedEntitiesAction.description");
        // Only the list and a message are shown. The message changes to a "none" text when nothing
        // is related, and the three callback arguments are null.
        getSupport().showPopup(scrollPane, Optional.of(description), null, null, null, invoker, p, true);
    }

    /**
     * Models come first, then objects, then documents, each by title.
     */
    private static List<Object> findRelated(Object value) {
        List<Object> result = new ArrayList<>();
        if (value instanceof MTModel) {
            result.addAll(sorted(new ArrayList<>(((MTModel) value).findSymbolHeaders())));
        } else if (value instanceof MTSymbol) {
            MTSymbol symbol = (MTSymbol) value;
            // Only the keys of the map returned by findParticipatesInModels are listed.
            result.addAll(sorted(new ArrayList<>(symbol.findParticipatesInModels().keySet())));
            // Each group is sorted on its own before it is appended, so the order of the groups
            // stays fixed.
            result.addAll(sorted(collect(symbol.findDocumentHeaders())));
        } else if (value instanceof MTDocument) {
            MTDocument document = (MTDocument) value;
            result.addAll(sorted(collect(document.findModelHeaders())));
            result.addAll(sorted(collect(document.findSymbolHeaders())));
        }
        // A value of any other type yields an empty list.
        return result;
    }

    private static <V> List<Object> collect(MTIterator<V> it) {
        List<Object> result = new ArrayList<>();
        try {
            // dispose runs in the finally block, so the iterator is released even when reading it
            // throws.
            it.forEach(result::add);
        } finally {
            it.dispose();
        }
        return result;
    }

    private static List<Object> sorted(List<Object> items) {
        // Sorts the given list in place and ignores case. Items without a title sort as an empty
        // string, so they come first.
        items.sort(Comparator.comparing(RelatedEntitiesAction::title, String.CASE_INSENSITIVE_ORDER));
        return items;
    }

    private static String title(Object item) {
        String title = null;
        if (item instanceof MTModelHeader) {
            title = ((MTModelHeader) item).getTitle();
        } else if (item instanceof MTSymbolHeader) {
            title = ((MTSymbolHeader) item).getTitle();
        } else if (item instanceof MTDocumentHeader) {
            title = ((MTDocumentHeader) item).getTitle();
        }
        return title == null ? "" : title;
    }

    private static Icon icon(Object item) {
        if (item instanceof MTModelHeader) {
            // Model icons are picked by the model's type ID. Objects get a fixed icon, and every
            // other item gets the document icon.
            return new HiDpiIcon(URLS.createURL("type-icon:model/16/" + ((MTModelHeader) item).getTypeID()));
        } else if (item instanceof MTSymbolHeader) {
            return new HiDpiIcon(URLS.createURL("icon:t16/objects.png"));
        }
        return new HiDpiIcon(URLS.createURL("icon:t16/document_empty.png"));
    }
}
