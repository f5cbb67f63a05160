/*
 * Base class for query actions that work on a list of documents. It holds the action's name, icon,
 * query support, shared context and target documents, and exposes them to subclasses through
 * getters that subclasses may override. Static helpers read a query's first result type, recognise
 * documents from the "mt.documents" source, fetch the backing MTDocument from the "mt.source"
 * metadata, and filter a collection down to the writable ones.
 */
package se.pelrabex.mt.documents.actions;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;

public abstract class AbstractDocumentAction implements MTQueryActionProvider.QueryAction<Document> {

    private final ActionContext context;
    private final String name;
    private final Icon icon;
    private final MTQueryActionProvider.Support support;
    /**
     * Kept exactly as passed to the constructor; subclasses pass an already filtered list here.
     */
    private final List<Document> values;

    public AbstractDocumentAction(String name, Icon icon, MTQueryActionProvider.Support support, ActionContext context,  List<Document> values) {
        this.context = context;
        this.name = name;
        this.icon = icon;
        this.support = support;
        this.values = values;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Icon getIcon() {
        return icon;
    }

    protected ActionContext getContext() {
        return context;
    }

    protected MTQueryActionProvider.Support getSupport() {
        return support;
    }

    protected List<Document> getValues() {
        return values;
    }

    protected static Optional<QueryBuilderFactory.QueryType> getResultType(MTQuery query) {
        // A query without result types yields an empty Optional, so callers offer no action.
        if (query.getResultTypes().isEmpty()) {
            return Optional.empty();
        }
        // Only the first result type in the collection's iteration order is used, and valueOf
        // throws IllegalArgumentException if that name matches no QueryType constant.
        return Optional.of(QueryBuilderFactory.QueryType.valueOf(query.getResultTypes().iterator().next()));
    }

    protected final static boolean isMTDocument(Document doc) {
        // With the literal on the left, a null source ID gives false rather than an exception.
        return "mt.documents".equals(doc.getSource().getID());
    }

    protected final static MTDocument source(Document doc) {
        // Gives null when the "mt.source" metadata is absent, and throws ClassCastException if its
        // data is not an MTDocument.
        return doc.getMetaData("mt.source").map(MetaData::getData).map(MTDocument.class::cast).orElse(null);
    }

    protected final static boolean canWrite(Document doc, MTStore store) {
        // The && short-circuits, so the backing MTDocument is only read for documents from the
        // "mt.documents" source.
        return isMTDocument(doc) && source(doc).canUserWrite();
    }

    protected static List<Document> getWritableMTDocuments(Collection<Document> documents, MTStore store) {
        // Encounter order is kept, and the result is a new list built by the collector.
        return documents.stream()
                .filter(AbstractDocumentAction::isMTDocument)
                .filter(doc -> canWrite(doc, store))
                .collect(Collectors.toList());
    }

}
