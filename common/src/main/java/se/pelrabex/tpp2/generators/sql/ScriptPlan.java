/*
 * Builds the tree a script is turned into: nodes over elements, steps and conditions. It then
 * evaluates the tree against the database through one Evaluation. Every node yields a Selection. A
 * Sequence starts at the candidates of its last step's target and walks back to its head, joining
 * each step's id pairs with what is still reachable. Conditions narrow candidate ids with further
 * selects. Every select passes through the Evaluation, which reads each distinct SQL text only
 * once per run. Condition.filter does not test the kind again; check is the method that rejects
 * kinds a condition does not apply to.
 */
package se.pelrabex.tpp2.generators.sql;

import io.zatarox.squiggle.SelectQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.tpp2.collections.Matrix;
import se.pelrabex.tpp2.interpreter.InterpretationException;
import se.pelrabex.tpp2.interpreter.generation.DataType;
import se.pelrabex.tpp2.interpreter.generation.RelationType;

/**
 * How a script is evaluated: which ids are read and how they are combined. Symbols and models are
 * those of one workspace; a chain is followed backwards from its last step, keeping per action
 * object the elements from which the rest of the chain can be reached.
 */
final class ScriptPlan
{

    private ScriptPlan()
    {
    }

    enum Kind
    {
        SYMBOL, MODEL, DOCUMENT
    }

    /**
     * A type that reports itself as a document is a DOCUMENT even if it is also a model, because
     * the document test comes first. Otherwise model types map to MODEL and the rest to SYMBOL.
     */
    static Kind kindOf(DataType type)
    {
        if (type.isDocument())
            return Kind.DOCUMENT;
        return type.isModel() ? Kind.MODEL : Kind.SYMBOL;
    }

    /**
     * One evaluation run: the reader, the marker values and the selects already read. A null
     * action object id means batch evaluation over all action objects.
     */
    static final class Evaluation
    {
        private final DatabaseReader<Long> reader;
        private final long repositoryId;
        /**
         * It may be null. Only the selects that need a workspace ask for it, through snapshotId().
         */
        private final Long snapshotId;
        private final Long actionObjectId;
        /**
         * Each cache is keyed by the generated SQL text. Two selects that print the same are read
         * once per Evaluation.
         */
        private final Map<String, Set<Long>> idCache = new HashMap<>();
        private final Map<String, List<long[]>> pairCache = new HashMap<>();

        Evaluation(DatabaseReader<Long> reader, long repositoryId, Long snapshotId, Long actionObjectId)
        {
            this.reader = reader;
            this.repositoryId = repositoryId;
            this.snapshotId = snapshotId;
            this.actionObjectId = actionObjectId;
        }

        long repositoryId()
        {
            return repositoryId;
        }

        long snapshotId()
        {
            // Evaluations without a snapshot still work for uuid, document and document-type
            // lookups, which never call this method.
            if (snapshotId == null)
                throw new IllegalStateException("No snapshot id supplied");
            return snapshotId;
        }

        boolean isBatch()
        {
            return actionObjectId == null;
        }

        Set<Long> ids(SelectQuery select)
        {
            String sql = select.toString();
            Set<Long> ids = idCache.get(sql);
            if (ids == null) {
                try {
                    // The read result is copied into an insertion-ordered set and cached. Later
                    // calls with the same SQL return that same set object, so the callers here
                    // copy it before they change it.
                    ids = new LinkedHashSet<>(reader.read(select));
                } catch (RuntimeException ex) {
                    // Unchecked exceptions pass through unchanged. Checked ones are wrapped with
                    // the SQL text, so the method needs no throws clause.
                    throw ex;
                } catch (Exception ex) {
                    throw new RuntimeException("Reading failed: " + sql, ex);
                }
                idCache.put(sql, ids);
            }
            return ids;
        }

        List<long[]> pairs(SelectQuery select)
        {
            String sql = select.toString();
            List<long[]> pairs = pairCache.get(sql);
            if (pairs == null) {
                Matrix<Long> matrix;
                try {
                    matrix = reader.readMulticolum(select, 2);
                } catch (RuntimeException ex) {
                    throw ex;
                } catch (Exception ex) {
                    throw new RuntimeException("Reading failed: " + sql, ex);
                }
                pairs = new ArrayList<>(matrix.getRowCount());
                for (int row = 0; row < matrix.getRowCount(); row++)
                    pairs.add(new long[] {matrix.get(row, 0), matrix.get(row, 1)});
                pairCache.put(sql, pairs);
            }
            return pairs;
        }
    }

    abstract static class Node
    {
        abstract Kind kind();

        abstract Selection evaluate(Evaluation evaluation);
    }

    /**
     * A with-expression: conditions on ids of one kind, joined by "&amp;" and "|".
     */
    abstract static class Condition
    {
        /**
         * Rejects conditions that do not apply to the kind.
         */
        abstract void check(Kind kind) throws InterpretationException;

        /**
         * The candidates the condition holds for.
         */
        abstract Set<Long> filter(Evaluation evaluation, Kind kind, Set<Long> candidates);
    }

    static final class Both extends Condition
    {
        private final Condition left;
        private final Condition right;

        Both(Condition left, Condition right)
        {
            this.left = left;
            this.right = right;
        }

        @Override
        void check(Kind kind) throws InterpretationException
        {
            left.check(kind);
            right.check(kind);
        }

        @Override
        Set<Long> filter(Evaluation evaluation, Kind kind, Set<Long> candidates)
        {
            // Applying the right condition to the left one's result gives the intersection. It
            // also means the right condition only sees candidates the left one kept.
            return right.filter(evaluation, kind, left.filter(evaluation, kind, candidates));
        }
    }

    static final class Either extends Condition
    {
        private final Condition left;
        private final Condition right;

        Either(Condition left, Condition right)
        {
            this.left = left;
            this.right = right;
        }

        @Override
        void check(Kind kind) throws InterpretationException
        {
            left.check(kind);
            right.check(kind);
        }

        @Override
        Set<Long> filter(Evaluation evaluation, Kind kind, Set<Long> candidates)
        {
            // Both sides filter the same candidates. The union lists the left side's ids first,
            // then any ids only the right side added.
            Set<Long> result = new LinkedHashSet<>(left.filter(evaluation, kind, candidates));
            result.addAll(right.filter(evaluation, kind, candidates));
            return result;
        }
    }

    /**
     * "id:UUID": the object with the uuid.
     */
    static final class Specific extends Condition
    {
        private final String uuid;

        Specific(String uuid)
        {
            this.uuid = uuid;
        }

        @Override
        void check(Kind kind)
        {
        }

        @Override
        Set<Long> filter(Evaluation evaluation, Kind kind, Set<Long> candidates)
        {
            SelectQuery select;
            switch (kind) {
                case SYMBOL:
                    select = Queries.symbolsByUuid(evaluation.repositoryId(), uuid);
                    break;
                case MODEL:
                    select = Queries.modelsByUuid(evaluation.repositoryId(), uuid);
                    break;
                // Only DOCUMENT reaches this branch, since the other two kinds are handled above.
                default:
                    select = Queries.documentsByUuid(evaluation.repositoryId(), uuid);
                    break;
            }
            return retain(candidates, evaluation.ids(select));
        }
    }

    /**
     * "habitat:m@UUID": symbols placed in the model with the uuid, or that model itself.
     */
    static final class Habitat extends Condition
    {
        private final String modelUuid;

        Habitat(String modelUuid)
        {
            this.modelUuid = modelUuid;
        }

        @Override
        void check(Kind kind) throws InterpretationException
        {
            if (kind == Kind.DOCUMENT)
                throw new InterpretationException("habitat does not apply to documents");
        }

        @Override
        Set<Long> filter(Evaluation evaluation, Kind kind, Set<Long> candidates)
        {
            // For a model kind the condition keeps just the model with the uuid, and no snapshot
            // is needed. For symbols the placement is read in the workspace's revision.
            SelectQuery select = kind == Kind.SYMBOL
                ? Queries.symbolsInModel(evaluation.repositoryId(), evaluation.snapshotId(), modelUuid)
                : Queries.modelsByUuid(evaluation.repositoryId(), modelUuid);
            return retain(candidates, evaluation.ids(select));
        }
    }

    /**
     * "documenttype:UUID": documents of the document type.
     */
    static final class DocumentType extends Condition
    {
        private final String uuid;

        DocumentType(String uuid)
        {
            this.uuid = uuid;
        }

        @Override
        void check(Kind kind) throws InterpretationException
        {
            if (kind != Kind.DOCUMENT)
                throw new InterpretationException("documenttype only applies to documents");
        }

        @Override
        Set<Long> filter(Evaluation evaluation, Kind kind, Set<Long> candidates)
        {
            return retain(candidates, evaluation.ids(Queries.documentsOfType(evaluation.repositoryId(), uuid)));
        }
    }

    /**
     * "attribute[{...}]": a condition on attribute values.
     */
    static final class Attribute extends Condition
    {
        private final AttributeCondition condition;

        Attribute(AttributeCondition condition)
        {
            this.condition = condition;
        }

        @Override
        void check(Kind kind) throws InterpretationException
        {
            if (kind == Kind.DOCUMENT)
                throw new InterpretationException("attribute conditions do not apply to documents");
        }

        @Override
        Set<Long> filter(Evaluation evaluation, Kind kind, Set<Long> candidates)
        {
            // check keeps documents out, so a non-symbol kind here means models.
            return condition.filter(evaluation, kind == Kind.SYMBOL ? "fk_symbol" : "fk_model", candidates);
        }
    }

    /**
     * One element of a sequence: symbols or models of a type (any model for
     * {@link DataType#GENERAL_MODEL}), or the action object, narrowed by a condition and by the
     * elements of a sub-sequence.
     */
    static final class Element
    {
        final Kind kind;
        final DataType type;
        final boolean actionObject;
        final Condition condition;
        final Node subsequence;

        Element(Kind kind, DataType type, boolean actionObject, Condition condition, Node subsequence)
        {
            this.kind = kind;
            this.type = type;
            this.actionObject = actionObject;
            this.condition = condition;
            this.subsequence = subsequence;
        }

        /**
         * The symbol or model type id to restrict a select to, null for any.
         */
        String typeId()
        {
            // A null type id leaves the model type open in Queries. Every other DataType is used
            // by its name.
            return type == DataType.GENERAL_MODEL ? null : type.name();
        }

        Selection candidates(Evaluation evaluation)
        {
            Set<Long> ids;
            // In a run for a single action object, that object is the only candidate, and no
            // select is read for it.
            if (actionObject && !evaluation.isBatch()) {
                ids = new LinkedHashSet<>(Set.of(evaluation.actionObjectId));
            } else if (kind == Kind.SYMBOL) {
                ids = evaluation.ids(Queries.symbols(evaluation.repositoryId(), evaluation.snapshotId(), typeId()));
            } else {
                ids = evaluation.ids(Queries.models(evaluation.repositoryId(), evaluation.snapshotId(), typeId()));
            }
            // The condition narrows the ids before they are wrapped, so the subsequence is
            // combined only with objects that pass it.
            if (condition != null)
                ids = condition.filter(evaluation, kind, ids);
            // Only the action-object element in batch mode is built with Selection.identity. Every
            // other case uses Selection.of.
            Selection selection = actionObject && evaluation.isBatch() ? Selection.identity(ids) : Selection.of(ids);
            if (subsequence != null)
                selection = selection.and(subsequence.evaluate(evaluation));
            return selection;
        }
    }

    static final class Step
    {
        final RelationType relation;
        final boolean forward;
        final Element target;

        Step(RelationType relation, boolean forward, Element target)
        {
            this.relation = relation;
            this.forward = forward;
            this.target = target;
        }

        /**
         * Pairs (x, y): x an element of the kind of from, y one of the target's.
         */
        List<long[]> pairs(Evaluation evaluation, Element from)
        {
            // Fixing a known action-object id in the select narrows the pairs that are read.
            // fromId only restricts containment selects.
            Long targetId = target.actionObject && !evaluation.isBatch() ? evaluation.actionObjectId : null;
            Long fromId = from.actionObject && !evaluation.isBatch() ? evaluation.actionObjectId : null;
            // Relations other than containment are edges between symbols, looked up by the
            // relation's name as the edge type. forward decides which end of the edge x sits on.
            if (relation != RelationType.CONTAINING) {
                return evaluation.pairs(Queries.relations(evaluation.repositoryId(), evaluation.snapshotId(),
                    relation.name(), forward, from.typeId(), target.typeId(), targetId));
            }
            if (from.kind == Kind.MODEL) {
                return evaluation.pairs(Queries.containment(evaluation.repositoryId(), evaluation.snapshotId(),
                    from.typeId(), target.typeId(), fromId, targetId));
            }
            // With a symbol as from and a model as target, the select returns (model, symbol).
            // Each pair is swapped into (symbol, model), so x is always on the from side: (7, 3)
            // becomes (3, 7).
            List<long[]> modelSymbol = evaluation.pairs(Queries.containment(evaluation.repositoryId(),
                evaluation.snapshotId(), target.typeId(), from.typeId(), targetId, fromId));
            List<long[]> symbolModel = new ArrayList<>(modelSymbol.size());
            for (long[] pair : modelSymbol)
                symbolModel.add(new long[] {pair[1], pair[0]});
            return symbolModel;
        }
    }

    /**
     * A sequence over symbols or models: its head and the chain from it.
     */
    static final class Sequence extends Node
    {
        private final Element head;
        private final List<Step> steps;

        Sequence(Element head, List<Step> steps)
        {
            this.head = head;
            this.steps = steps;
        }

        @Override
        Kind kind()
        {
            return head.kind;
        }

        @Override
        Selection evaluate(Evaluation evaluation)
        {
            // A sequence without steps is just its head's candidates.
            if (steps.isEmpty())
                return head.candidates(evaluation);
            // For a head A and steps to B and then C, the walk starts with C's candidates. B's
            // candidates are then narrowed to those paired with a selected C. Finally A's
            // candidates are narrowed to those paired with a remaining B. What is left are the A's
            // from which the whole chain can be followed.
            Selection reachable = steps.get(steps.size() - 1).target.candidates(evaluation);
            for (int i = steps.size() - 1; i >= 0; i--) {
                Element from = i == 0 ? head : steps.get(i - 1).target;
                Selection reaching = reaching(steps.get(i).pairs(evaluation, from), reachable);
                // Intersecting with the element's own candidates applies its type, condition and
                // subsequence to the ids found through the pairs.
                reachable = from.candidates(evaluation).and(reaching);
            }
            return reachable;
        }

        /**
         * Per action object, the x of the pairs whose y is selected.
         */
        private static Selection reaching(List<long[]> pairs, Selection targets)
        {
            // Pairs are indexed by their y, so for each selected target the x values that lead to
            // it are found without scanning all the pairs.
            Map<Long, List<Long>> byTarget = new HashMap<>();
            for (long[] pair : pairs)
                byTarget.computeIfAbsent(pair[1], key -> new ArrayList<>()).add(pair[0]);
            Selection result = Selection.empty();
            for (Long key : targets.keys()) {
                // touch is called for every key of targets, including keys whose targets have no
                // sources.
                result.touch(key);
                for (Long target : targets.get(key)) {
                    List<Long> sources = byTarget.get(target);
                    if (sources != null)
                        sources.forEach(source -> result.add(key, source));
                }
            }
            return result;
        }
    }

    /**
     * Documents of the repository narrowed by a condition. Documents contained in a model are
     * found through the document sources, not through SQL.
     */
    static final class Documents extends Node
    {
        private final Condition condition;
        private final String containedIn;

        Documents(Condition condition, String containedIn)
        {
            this.condition = condition;
            this.containedIn = containedIn;
        }

        @Override
        Kind kind()
        {
            return Kind.DOCUMENT;
        }

        @Override
        Selection evaluate(Evaluation evaluation)
        {
            // The exception is thrown before any read, so a node with containedIn set cannot be
            // evaluated through SQL at all.
            if (containedIn != null)
                throw new UnsupportedOperationException("Documents contained in a model (" + containedIn
                    + ") are selected through the document sources, not through SQL");
            Set<Long> ids = evaluation.ids(Queries.documents(evaluation.repositoryId()));
            if (condition != null)
                ids = condition.filter(evaluation, Kind.DOCUMENT, ids);
            return Selection.of(ids);
        }
    }

    /**
     * Two nodes of one kind joined by "and" or "or".
     */
    static final class Combined extends Node
    {
        private final Node left;
        private final Node right;
        private final boolean and;

        Combined(Node left, Node right, boolean and)
        {
            this.left = left;
            this.right = right;
            this.and = and;
        }

        @Override
        Kind kind()
        {
            // Both sides are taken to be of one kind, so the left side's kind stands for the
            // whole.
            return left.kind();
        }

        @Override
        Selection evaluate(Evaluation evaluation)
        {
            // Both sides are always evaluated, even for "and", so every select of both sides is
            // read or taken from the cache.
            Selection l = left.evaluate(evaluation);
            Selection r = right.evaluate(evaluation);
            return and ? l.and(r) : l.or(r);
        }
    }

    private static Set<Long> retain(Set<Long> candidates, Set<Long> allowed)
    {
        // The candidates are copied before narrowing, which leaves cached sets untouched and keeps
        // the candidates' order.
        Set<Long> result = new LinkedHashSet<>(candidates);
        result.retainAll(allowed);
        return result;
    }
}
