/*
 * Represents a document filter as an immutable tree and evaluates it against the store. Leaves
 * select documents by containing model (CONTAINED_IN) or by document type (DOCUMENT_TYPE). FILTER
 * passes its first child through, or selects everything when it has no children, and AND/OR
 * combine only their first two children. evaluate returns a flat list of document ids for one
 * model, while evaluateBatch returns a DocumentBatch that keeps ids per model when the filter
 * refers to the action object.
 */
package se.pelrabex.mt.store.tppgenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.Document.DocumentID;
import se.pelrabex.extensions.documents.DocumentFilter;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTDocumentSourceQuery;
import se.pelrabex.extensions.store.query.MTQuery.ResultContext;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.mt.store.MTStoreImpl;

public class Node
{
    /**
     * Payload marking that the containing model is the one being evaluated, rather than a model
     * named by uuid.
     */
    public static String ACTION_OBJECT = "ACTION_OBJECT";

    public enum Type
    {
        AND, OR, DOCUMENT_TYPE, CONTAINED_IN, FILTER
    }

    private final List<Node> children;
    private final Type type;
    private final String payload;

    public Node(List<Node> children, Type type, String payload)
    {
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not
        // reach the tree; it also rejects null children.
        this.children = List.copyOf(children);
        this.type = type;
        this.payload = payload;
    }

    public List<Node> children()
    {
        return children;
    }

    public Type type()
    {
        return type;
    }

    public String payload()
    {
        return payload;
    }

    public List<DocumentID> evaluate(MTStoreImpl store, long modelId)
    {
        if (type == Type.CONTAINED_IN) {
            // With ACTION_OBJECT, the model is looked up by the numeric modelId in the model
            // store; any other payload is taken as a uuid in the current workspace. An unknown
            // model gives no documents.
            MTModelHeader model = ACTION_OBJECT.equals(payload)
                ? findModel(store, modelId)
                : findModel(store, payload);
            if (model == null)
                return new ArrayList<>();
            return store.getCurrentWorkspace().createQuery().documentSources().selectByModelsAndSymbols(model)
                .execute().getIDs(Document.class);
        }

        if (type == Type.DOCUMENT_TYPE) {
            // The type filter comes from the mt.documents source's mt.filter.docTypes filter type.
            // If either is absent, the node selects nothing.
            DocumentFilter typeFilter = createTypeFilter(store, payload);
            if (typeFilter != null)
                return store.getCurrentWorkspace().createQuery().documentSources().selectAll()
                    .withFilter(typeFilter).execute().getIDs(Document.class);
            return new ArrayList<>();
        }

        if (type == Type.AND) {
            List<DocumentID> left = children.get(0).evaluate(store, modelId);
            List<DocumentID> right = children.get(1).evaluate(store, modelId);
            // retainAll edits the left list in place and keeps its order; only ids that also
            // appear on the right remain.
            left.retainAll(right);
            return left;
        }

        if (type == Type.OR) {
            List<DocumentID> left = children.get(0).evaluate(store, modelId);
            List<DocumentID> right = children.get(1).evaluate(store, modelId);
            // Right ids not already in left are appended, so the union keeps the left order and
            // adds no id twice.
            right.stream().filter(id -> !left.contains(id)).forEach(left::add);
            return left;
        }

        if (type == Type.FILTER) {
            if (children.isEmpty())
                return store.getCurrentWorkspace().createQuery().documentSources().selectAll()
                    .execute().getIDs(Document.class);
            return children.get(0).evaluate(store, modelId);
        }

        return new ArrayList<>();
    }

    public DocumentBatch evaluateBatch(MTStoreImpl store, boolean lockedRevisions, boolean includeInitialRevisions)
    {
        if (type == Type.CONTAINED_IN) {
            // Instead of selecting one model, the query stores document ids per model context.
            // With lockedRevisions, locked revisions are used and includeInitialRevisions is
            // passed through. The batch keeps these per-model sets.
            if (ACTION_OBJECT.equals(payload)) 
            {
                MTDocumentSourceQuery query = store.getCurrentWorkspace().createQuery().documentSources();
                if (lockedRevisions) query = query.storeContextsLockedRevisions(includeInitialRevisions, ResultContext.MODEL);
                else query = query.storeContexts(ResultContext.MODEL);

                return new DocumentBatch(query.execute(), true);
            }

            MTModelHeader model = findModel(store, payload);
            if (model == null)
                return new DocumentBatch();
            // Results that do not depend on the evaluated model go under the batch's null key.
            return new DocumentBatch(store.getCurrentWorkspace().createQuery().documentSources()
                .selectByModelsAndSymbols(model).execute(), false);
        }

        if (type == Type.DOCUMENT_TYPE) {
            DocumentFilter typeFilter = createTypeFilter(store, payload);
            if (typeFilter != null)
                return new DocumentBatch(store.getCurrentWorkspace().createQuery().documentSources().selectAll()
                    .withFilter(typeFilter).execute(), false);
            return new DocumentBatch();
        }

        if (type == Type.AND) {
            DocumentBatch left = children.get(0).evaluateBatch(store, lockedRevisions, includeInitialRevisions);
            DocumentBatch right = children.get(1).evaluateBatch(store, lockedRevisions, includeInitialRevisions);
            return left.and(right);
        }

        if (type == Type.OR) {
            DocumentBatch left = children.get(0).evaluateBatch(store, lockedRevisions, includeInitialRevisions);
            DocumentBatch right = children.get(1).evaluateBatch(store, lockedRevisions, includeInitialRevisions);
            return left.or(right);
        }

        if (type == Type.FILTER) {
            if (children.isEmpty())
                return new DocumentBatch(store.getCurrentWorkspace().createQuery().documentSources().selectAll()
                    .execute(), false);
            return children.get(0).evaluateBatch(store, lockedRevisions, includeInitialRevisions);
        }

        return new DocumentBatch();
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        toString(this, sb, 0);
        return sb.toString();
    }

    private static void toString(Node node, StringBuilder sb, int indent)
    {
        sb.append(indent(indent)).append(node.type).append(" : ").append(node.payload).append("\n");
        for (Node child : node.children)
            toString(child, sb, indent + 1);
    }

    private static String indent(int indent)
    {
        String result = "";
        for (int i = 0; i < indent; i++)
            result += "   ";
        return result;
    }

    private MTModelHeader findModel(MTStore store, long id)
    {
        return store.getModelStore().findModel(id);
    }

    private MTModelHeader findModel(MTStore store, String uuid)
    {
        return store.getCurrentWorkspace().findModel(uuid);
    }

    private DocumentFilter createTypeFilter(MTStoreImpl store, String uuid)
    {
        return store.getDocumentSources().stream()
            .filter(source -> source.getID().equals("mt.documents"))
            .flatMap(source -> source.getFilterTypes().stream())
            .filter(f -> f.getID().equals("mt.filter.docTypes"))
            .findAny()
            .map(f -> f.createFilter(uuid))
            .orElse(null);
    }

    public static class DocumentBatch
    {
        /**
         * Keys are model ids, and the null key holds ids that apply to every model. When batches
         * are merged, a model without its own entry falls back to the null entry.
         */
        private Map<Long, Set<DocumentID>> data = new HashMap<>();

        private DocumentBatch()
        {

        }

        private DocumentBatch(MTQueryResult result, boolean withContext)
        {
            if (withContext)
                for (long modelId : (List<Long>) (List) result.getAvailableContexts(Document.class, ResultContext.MODEL)) {
                    List<DocumentID> ids = result.getContextIDs(Document.class, ResultContext.MODEL, modelId);
                    if (ids != null)
                        data.put(modelId, new HashSet<>(ids));
                }
            else
                data.put(null, new HashSet<>(result.getIDs(Document.class)));
        }

        public Map<Long, Set<DocumentID>> toMap()
        {
            return data;
        }

        private DocumentBatch and(DocumentBatch other)
        {
            // and and or change this batch and return it, so the left child's batch becomes the
            // result.
            merge(other, (left, right) -> {
                left.retainAll(right);
                return left;
            });
            return this;
        }

        private DocumentBatch or(DocumentBatch other)
        {
            merge(other, (left, right) -> {
                left.addAll(right);
                return left;
            });
            return this;
        }

        private void merge(DocumentBatch other,
            BiFunction<Set<DocumentID>, Set<DocumentID>, Set<DocumentID>> merger)
        {
            // Every non-null key of either batch is merged first and the null key last, so the
            // per-model fallbacks still see the unmerged context-less sets. A key present in both
            // batches is visited twice; this gives the same result because repeating the same
            // intersection or union changes nothing. Example with AND: left {5:{a,b}}, right
            // {null:{b,c}}. Key 5 gives {a,b}∩{b,c}={b}, then null gives {}∩{b,c}={}, so the
            // result is {5:{b}, null:{}}. With OR it is {5:{a,b,c}, null:{b,c}}.
            Stream.concat(
                data.keySet().stream().filter(key -> key != null),
                other.data.keySet().stream().filter(key -> key != null))
                .forEach(key -> merge(other, key, merger));
            merge(other, null, merger);
        }

        private void merge(DocumentBatch other, Long key,
            BiFunction<Set<DocumentID>, Set<DocumentID>, Set<DocumentID>> merger)
        {
            Set<DocumentID> left = data.getOrDefault(key, contextLessIds());
            Set<DocumentID> right = other.data.getOrDefault(key, other.contextLessIds());
            // Both sides are copied, so the merger may change its arguments without touching the
            // sets stored in either batch.
            data.put(key, merger.apply(new HashSet<>(left), new HashSet<>(right)));
        }

        private Set<DocumentID> contextLessIds()
        {
            // A batch without a null entry contributes an empty set, which makes AND empty and
            // leaves OR unchanged for that key.
            return data.getOrDefault(null, new HashSet<>());
        }
    }
}
