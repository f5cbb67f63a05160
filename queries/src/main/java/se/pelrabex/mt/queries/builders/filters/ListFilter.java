/*
 * Lets a query select the content of one repository list, with one filter each for models, objects
 * and documents. The shared base holds the chosen list and builds an editor that, when opened,
 * loads the repository lists of its own result type and offers one action per list. Choosing an
 * action stores the list, updates the editor text and fires a change. apply then hands the list to
 * the subclass's select call. Loading a saved query sets the list only when the query is
 * applicable and marked as a list selection.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.filters.editors.DefaultFilterEditor;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Filters that select the content of a list of the repository, one filter per kind of content.
 */
public interface ListFilter extends QueryFilter {

    /**
     * Models of a model list.
     */
    class Models extends ListSelectionFilter {
        /**
         * The AttributeHelper argument is not used by this class.
         */
        public Models(Context context, AttributeHelper attributeHelper) {
            super(context, MTListHeader.ResultType.MODEL);
        }

        @Override
        public boolean isApplicable(MTQuery query) {
            return getResultType(query).map(t -> t == QueryBuilderFactory.QueryType.MODEL).orElse(false);
        }

        @Override
        MTQuery select(MTQuery query, MTList list) {
            return query.models().select(list);
        }
    }

    /**
     * Objects of an object list. The store offers no selection of objects by list, so the filter
     * is offered on no query; a query holding it is still recognised.
     */
    class Symbols extends ListSelectionFilter {
        public Symbols(Context context, AttributeHelper attributeHelper) {
            super(context, MTListHeader.ResultType.SYMBOL);
        }

        @Override
        public boolean isApplicable(MTQuery query) {
            return false;
        }

        @Override
        public boolean isApplied(MTQuery query) {
            return getResultType(query).map(t -> t == QueryBuilderFactory.QueryType.SYMBOL).orElse(false)
                    && query.getState().isSelectList();
        }

        @Override
        MTQuery select(MTQuery query, MTList list) {
            return query;
        }
    }

    /**
     * Documents of a document list.
     */
    class Documents extends ListSelectionFilter {
        public Documents(Context context, AttributeHelper attributeHelper) {
            super(context, MTListHeader.ResultType.DOCUMENT);
        }

        @Override
        public boolean isApplicable(MTQuery query) {
            // Document lists serve both document queries and document source queries.
            return getResultType(query).map(t -> t == QueryBuilderFactory.QueryType.DOCUMENT
                    || t == QueryBuilderFactory.QueryType.DOCUMENT_SOURCES).orElse(false);
        }

        @Override
        MTQuery select(MTQuery query, MTList list) {
            // Picks the store call by result type: document queries select documents, any other
            // applicable query selects document sources.
            if (getResultType(query).map(t -> t == QueryBuilderFactory.QueryType.DOCUMENT).orElse(false)) {
                return query.documents().select(list);
            }
            return query.documentSources().select(list);
        }
    }
}

/**
 * Selects the content of one list. The lists of the kind are loaded when the editor opens.
 */
abstract class ListSelectionFilter extends AbstractQueryFilter implements ListFilter {

    private final MTListHeader.ResultType resultType;
    private final DefaultFilterEditor editor;
    private MTList list;

    @SuppressWarnings("unchecked")
    ListSelectionFilter(Context context, MTListHeader.ResultType resultType) {
        super(context);
        this.resultType = resultType;
        // The double cast through Class<?> gives a Class of the generic List type, which a plain
        // List.class cannot express.
        editor = DefaultFilterEditor.fromActionSupplier((Class<List<MTList>>) (Class<?>) List.class,
                this::loadLists, this::createActions);
        // Sets the initial editor state: with no list chosen yet the editor shows the bare name
        // and is inactive.
        updateEditor();
    }

    /**
     * @return the query selecting the content of the list
     */
    abstract MTQuery select(MTQuery query, MTList list);

    @Override
    public String getName() {
        return Babel.getInstance().getString("ListFilter.name");
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.of(Babel.getInstance().getString("ListFilter.description"));
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/list.png"));
    }

    @Override
    public boolean isSelectionFilter() {
        return true;
    }

    @Override
    public boolean isApplied(MTQuery query) {
        return isApplicable(query) && query.getState().isSelectList();
    }

    @Override
    public void loadFromQuery(MTQuery query) {
        // A query that is not applicable or not a list selection clears any earlier choice, so the
        // filter starts empty.
        list = isApplied(query) ? query.getState().getList() : null;
        updateEditor();
    }

    @Override
    public MTQuery apply(MTQuery query) {
        // With no list chosen the query passes through unchanged.
        return list == null ? query : select(query, list);
    }

    @Override
    public JComponent getFilterComponent() {
        return editor;
    }

    private List<MTList> loadLists() {
        // Keeps only the lists whose result type matches this filter's, sorted by title ignoring
        // case.
        return getContext().getStore().getCurrentRepository().findLists().stream()
                .filter(l -> l.getResultType() == resultType)
                .sorted(Comparator.comparing(MTList::getTitle, String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());
    }

    private List<Action> createActions(List<MTList> lists) {
        List<Action> actions = new ArrayList<>();
        for (MTList l : lists) {
            actions.add(new AbstractAction(l.getTitle()) {
                {
                    // Marks the action of the currently chosen list as selected, comparing by
                    // UUID. Objects.equals tolerates null UUIDs, and no action is selected while
                    // no list is chosen.
                    putValue(Action.SELECTED_KEY, list != null && Objects.equals(list.getUUID(), l.getUUID()));
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                    // The list is stored before the editor update and the change event, so
                    // listeners that call apply see the new list.
                    list = l;
                    updateEditor();
                    fireChange();
                }
            });
        }
        return actions;
    }

    private void updateEditor() {
        // Shows the name alone, or the name followed by ": " and the list title. The editor is
        // active only while a list is chosen.
        editor.setText(list == null ? getName() : getName() + ": " + list.getTitle());
        editor.setActive(list != null);
    }
}
