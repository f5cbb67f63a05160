package se.pelrabex.extensions.ui.querybuilder;

import java.util.Collection;
import java.util.Optional;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.query.MTQuery;

/**
 * A panel in which the user puts a query together from filters.
 */
public interface QueryBuilder {

    /**
     * Identifies a row of a query result, so that filters can pick the selected rows.
     */
    public interface RowId {

        default Optional<String> string() {
            return Optional.empty();
        }

        default Optional<Document.DocumentID> documentId() {
            return Optional.empty();
        }
    }

    JComponent getBuilderUI();

    MTQuery getQuery();

    void setQuery(MTQuery query);

    boolean isEditable();

    /**
     * Listeners are told when the query changes.
     */
    void addChangeListener(ChangeListener cl);

    void removeChangeListener(ChangeListener cl);

    /**
     * Gives the rows selected in the result, for the filters on selected rows.
     */
    void setRowIdSupplier(Supplier<Collection<RowId>> supplier);

    void dispose();
}
