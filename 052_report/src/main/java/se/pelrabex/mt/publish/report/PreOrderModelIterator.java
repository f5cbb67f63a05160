/*
 * Walks models in pre-order along breakdown links from a root model, limited to IDs in
 * includedModels. It then yields the included models that were never reached. A stack of
 * NodePointers holds, for each model on the current path, its children not yet yielded, in read
 * order. The shared visitedModels set marks a model when it is queued as a child, so each model is
 * yielded at most once and cycles end. One model is kept as lookahead in next; once fetch finds
 * nothing, a workspace query supplies the unreached models.
 */
package se.pelrabex.mt.publish.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLayerTypeHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.mt.graph.ModelOrderGenerator;

public class PreOrderModelIterator implements MTIterator<MTCompleteModel> {

    private final Stack<NodePointer> stack = new Stack<NodePointer>();
    /**
     * Shared with every NodePointer. A model is added when queued, not when returned, and
     * getPosition reports its size.
     */
    private final Set<Long> visitedModels = new HashSet<>();
    private final Set<Long> includedModels;
    private final MTWorkspace workspace;
    private final ModelOrderGenerator modelOrderGenerator;
    private MTCompleteModel next;
    private MTIterator<MTCompleteModel> unreachedIterator;
    private Collection<MTLayerTypeHeader> includedLayers;

    /**
     * Create an iterator from a root model. Already visited models are
     * skipped, so loops are not followed.
     *
     */
    public PreOrderModelIterator(MTCompleteModel start, Set<Long>
            includedModels, Collection<MTLayerTypeHeader> includedLayers,
                                 ModelOrderGenerator modelOrderGenerator, MTWorkspace workspace) {
        this.includedModels = includedModels;
        this.includedLayers = includedLayers;
        this.modelOrderGenerator = modelOrderGenerator;
        this.next = start;
        // Marks the root up front so a breakdown leading back to it is not followed again.
        visitedModels.add(start.getID());
        this.workspace = workspace;
        stack.push(new NodePointer(start, this.includedModels, visitedModels, includedLayers, modelOrderGenerator));
    }

    /**
     * Example: root R with children A and B, where A has child C. Successive calls return A, C, B,
     * because the pointers for C and A are emptied and dropped before R's pointer yields B.
     */
    private MTCompleteModel fetch() {
        if (stack.isEmpty()) {
            return null;
        }
        NodePointer pointer = stack.pop();
        //this will skip pointers with no remaining children (state is checked
        //on top element in stack)
        while (pointer.isEmpty() && !stack.isEmpty()) {
            pointer = stack.pop();
        }
        if (pointer.isEmpty()) {
            return null;
        }
        // Pushed back because this model may still hold children after the one consumed now.
        stack.push(pointer);
        MTCompleteModel fetchedModel = pointer.consumeNextChild();
        // Building the child's pointer right away loads the child's own children and marks them
        // visited at this point.
        stack.push(new NodePointer(fetchedModel, includedModels, visitedModels, includedLayers, modelOrderGenerator));
        return (fetchedModel);
    }

    /**
     * Collects the included IDs never marked and loads them with one query. Their breakdown
     * children are not walked.
     */
    private MTIterator<MTCompleteModel> findUnreached() {
        List<Long> unreached = new ArrayList<>();
        for (long modelID : includedModels) {
            if (!visitedModels.contains(modelID)) {
                unreached.add(modelID);
            }
        }

        return workspace.createQuery()
                .models()
                .select(unreached)
                .execute()
                .getCompleteIterator(MTCompleteModel.class);

    }


    @Override
    public boolean hasNext() {
        // Before the switch, next is the lookahead; afterwards the unreached query decides.
        return unreachedIterator == null ? next != null : unreachedIterator.hasNext();
    }

    @Override
    public MTCompleteModel next() {
        if (unreachedIterator == null) {
            MTCompleteModel current = next;
            next = fetch();
            if (next == null) {
                // The switch happens in the same call that returns the last model reached through
                // breakdowns.
                unreachedIterator = findUnreached();
            }
            return current;
        }

        MTCompleteModel current = unreachedIterator.next();
        // Marked so that getPosition also counts the models returned from the unreached query.
        visitedModels.add(current.getID());
        return current;
    }

    @Override
    public int getSize() {
        return includedModels.size();
    }

    @Override
    public int getPosition() {
        // Can run ahead of the number of models returned, since children are marked when their
        // parent's pointer is built.
        return visitedModels.size();
    }

    public void dispose() {

    }

    @Override
    public void remove() {
        // The traversal cannot drop elements; any call throws.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Returns this same iterator, so a second for-each continues where the first stopped instead
     * of restarting.
     */
    public Iterator<MTCompleteModel> iterator() {
        return this;
    }

    /**
     * Holds one model's remaining children, computed once at construction and consumed front to
     * back.
     */
    private static class NodePointer {

        private final List<MTCompleteModel> sortedChildren = new ArrayList<>();

        public NodePointer(
                MTCompleteModel model, Set<Long> includedModels, Set<Long> visitedModels, Collection<MTLayerTypeHeader>
                includedLayers, ModelOrderGenerator modelOrderGenerator) {
            // Children follow the read order of the vertices that pass the layer filter. A model
            // reachable from several vertices is queued only at its first occurrence, because of
            // the visited check.
            for (MTCompleteVertex vertex : modelOrderGenerator.generateReadOrder(model, v -> isInLayers(v, includedLayers))) {
                for (MTModelHeader breaksDownTo : vertex.getSymbol().findBreakdownHeaders()) {
                    long id = breaksDownTo.getID();
                    if (includedModels.contains(id) && !visitedModels.contains(id)) {
                        sortedChildren.add(breaksDownTo.load());
                        visitedModels.add(id);
                    }
                }
            }

        }

        public boolean isEmpty() {
            return sortedChildren.isEmpty();
        }

        public MTCompleteModel consumeNextChild() {
            if (sortedChildren.isEmpty()) {
                return null;
            }
            // Taking from the front keeps the read order produced at construction.
            return sortedChildren.remove(0);
        }


        private boolean isInLayers(MTCompleteVertex vertex, Collection<MTLayerTypeHeader> includedLayers) {
            // A null layer collection means every layer counts, and vertices on a background layer
            // are always kept.
            if (includedLayers == null || vertex.getLayer().isBackgroundLayer()) {
                return true;
            }

            return includedLayers.contains(vertex.getLayer().getLayerType());
        }


    }
}
