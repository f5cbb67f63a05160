/*
 * Holds the parsed script as mutable nodes that the parser fills and that implement the generation
 * interfaces read by a generator. Script is the root: the action object, the "show all matching"
 * Combination, and the filters in declaration order. Combination and SequenceCombination are
 * binary trees whose leaves are filter names or Sequences. Sequences carry their selection and
 * Step chain, and With carries conditions already in postfix order. Many fields are not final
 * because the parser sets them after construction, and its check sets every Sequence's action
 * object once all input is read.
 */
package se.pelrabex.tpp2.interpreter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import se.pelrabex.tpp2.interpreter.generation.AndSequenceExpression;
import se.pelrabex.tpp2.interpreter.generation.DataType;
import se.pelrabex.tpp2.interpreter.generation.FilterDeclaration;
import se.pelrabex.tpp2.interpreter.generation.FilterExpression;
import se.pelrabex.tpp2.interpreter.generation.InExpression;
import se.pelrabex.tpp2.interpreter.generation.OrSequenceExpression;
import se.pelrabex.tpp2.interpreter.generation.RelationType;
import se.pelrabex.tpp2.interpreter.generation.SequenceExpression;
import se.pelrabex.tpp2.interpreter.generation.WithExpression;
import se.pelrabex.tpp2.interpreter.generation.WithExpressionNode;

/**
 * The parsed form of a script. Its nodes are what the interpreter hands to a generator.
 */
final class ScriptTree
{

    /**
     * Only groups the nested node classes; it is never instantiated.
     */
    private ScriptTree()
    {
    }

    static final class Script
    {
        /**
         * Null until "actionobject is" is read; the parser's check rejects a script where it stays
         * null.
         */
        DataType actionObject;
        /**
         * The "show all matching" expression; null until read.
         */
        Combination show;
        /**
         * Insertion order keeps filters in the order they were declared.
         */
        final Map<String, Filter> filters = new LinkedHashMap<>();
    }

    /**
     * A filter name, or two combinations joined by "&" or "|".
     */
    static final class Combination
    {
        /**
         * A leaf has only a name; an inner node has an operator and both children, and isName
         * tells the two apart.
         */
        final String name;
        final String operator;
        final Combination left;
        final Combination right;

        Combination(String name)
        {
            this.name = name;
            this.operator = null;
            this.left = null;
            this.right = null;
        }

        Combination(String operator, Combination left, Combination right)
        {
            this.name = null;
            this.operator = operator;
            this.left = left;
            this.right = right;
        }

        boolean isName()
        {
            return name != null;
        }

        /**
         * Filter names in reading order, one entry per occurrence.
         */
        void collectNames(List<String> names)
        {
            if (isName()) {
                names.add(name);
            } else {
                // Left before right gives reading order; "(a | b) & a" yields a, b, a.
                left.collectNames(names);
                right.collectNames(names);
            }
        }

        /**
         * Postfix form of the mirrored expression: "a & b" gives b, a, "&".
         */
        void collectMirroredPostfix(List<String> tokens)
        {
            if (isName()) {
                tokens.add(name);
            } else {
                right.collectMirroredPostfix(tokens);
                left.collectMirroredPostfix(tokens);
                tokens.add(operator);
            }
        }
    }

    static final class Filter implements FilterDeclaration
    {
        final String name;
        /**
         * Null until the first "sequence" is read; the parser's check rejects a filter where it
         * stays null.
         */
        SequenceCombination body;
        /**
         * Subsequences by name, in declaration order.
         */
        final Map<String, Sequence> subsequences = new LinkedHashMap<>();

        Filter(String name)
        {
            this.name = name;
        }

        @Override
        public String getName()
        {
            return name;
        }
    }

    /**
     * A sequence, or two combinations joined by "and" or "or".
     */
    static final class SequenceCombination
    {
        /**
         * A leaf when sequence is non-null; otherwise and tells "and" (true) from "or" (false),
         * and it is false on every leaf.
         */
        final Sequence sequence;
        final boolean and;
        final SequenceCombination left;
        final SequenceCombination right;

        SequenceCombination(Sequence sequence)
        {
            this.sequence = sequence;
            this.and = false;
            this.left = null;
            this.right = null;
        }

        SequenceCombination(boolean and, SequenceCombination left, SequenceCombination right)
        {
            this.sequence = null;
            this.and = and;
            this.left = left;
            this.right = right;
        }
    }

    static final class Sequence implements SequenceExpression
    {
        /**
         * Unique across the script because the parser's counter is shared; name is null for a
         * top-level sequence and set for a subsequence.
         */
        final long id;
        final String name;
        /**
         * Set by the parser's check to the script's action object, the same value for every
         * sequence.
         */
        DataType actionObject;
        DataType type;
        With headWith;
        /**
         * Null unless "containing" was read; ACTION_OBJECT when the model must contain the action
         * object.
         */
        DataType startSymbol;
        boolean containingActionObject;
        With startWith;
        /**
         * Null when absent; otherwise a model ID or the literal "actionobject".
         */
        String documentContainedIn;
        final List<ChainNode> chain = new ArrayList<>();

        Sequence(long id, String name)
        {
            this.id = id;
            this.name = name;
        }

        @Override
        public long getId()
        {
            return id;
        }

        @Override
        public String getName()
        {
            return name;
        }

        @Override
        public DataType getActionObject()
        {
            return actionObject;
        }

        @Override
        public DataType getType()
        {
            return type;
        }

        @Override
        public DataType getStartSymbol()
        {
            return startSymbol;
        }

        @Override
        public boolean isModelSelection()
        {
            // Relies on type having been set by the parser's selection; both selection tests read
            // it.
            return type.isModel();
        }

        @Override
        public boolean isDocumentSelection()
        {
            return type.isDocument();
        }

        @Override
        public boolean isModelContainingActionObject()
        {
            return containingActionObject;
        }

        @Override
        public boolean hasDocumentContainedInExpression()
        {
            return documentContainedIn != null;
        }

        @Override
        public String getDocumentContainedIn()
        {
            return documentContainedIn;
        }

        @Override
        public List<ChainNode> getChain()
        {
            // A read-only view of the live list, so callers cannot add steps.
            return Collections.unmodifiableList(chain);
        }

        @Override
        public String toString()
        {
            return name == null ? "sequence " + id : "subsequence " + name;
        }
    }

    static final class Step implements SequenceExpression.ChainNode
    {
        final RelationType relation;
        final DataType symbol;
        /**
         * True for a forward step, false when the step began with "<<".
         */
        final boolean direction;
        With with;
        /**
         * Name of a subsequence in the same filter, or null; the parser's check resolves it.
         */
        String subsequence;

        Step(RelationType relation, DataType symbol, boolean direction)
        {
            this.relation = relation;
            this.symbol = symbol;
            this.direction = direction;
        }

        @Override
        public RelationType getRelation()
        {
            return relation;
        }

        @Override
        public DataType getSymbol()
        {
            return symbol;
        }

        @Override
        public boolean isDirection()
        {
            return direction;
        }

        @Override
        public String toString()
        {
            // Rebuilds the script form of the step, always writing a comma after the relation.
            return "[" + (direction ? "" : "<<") + relation.toScript() + ", " + symbol.toScript() + "]";
        }
    }

    static final class With implements WithExpression
    {
        /**
         * Operands come before their operator, as the parser wrote them.
         */
        final List<WithExpressionNode> postfix;
        /**
         * Set only for a step's with-expression; null for head and start ones.
         */
        SequenceExpression.ChainNode owner;
        /**
         * Both flags are set only on a sequence's head with-expression.
         */
        boolean model;
        boolean document;

        With(List<WithExpressionNode> postfix)
        {
            this.postfix = postfix;
        }

        @Override
        public Iterator<WithExpressionNode> getIterator()
        {
            return Collections.unmodifiableList(postfix).iterator();
        }

        @Override
        public SequenceExpression.ChainNode containedIn()
        {
            return owner;
        }

        @Override
        public boolean belongsToModel()
        {
            return model;
        }

        @Override
        public boolean belongsToDocument()
        {
            return document;
        }
    }

    static final class WithNode implements WithExpressionNode
    {
        final WithExpressionType type;
        /**
         * Condition text: the ID after ':', the whole attribute body with its brackets, or the
         * operator symbol for AND and OR.
         */
        final String id;

        WithNode(WithExpressionType type, String id)
        {
            this.type = type;
            this.id = id;
        }

        @Override
        public WithExpressionType getType()
        {
            return type;
        }

        @Override
        public String getID()
        {
            return id;
        }

        @Override
        public String toString()
        {
            return type + ":" + id;
        }
    }

    static final class In implements InExpression
    {
        /**
         * The step whose "in" names the subsequence generated just before this node.
         */
        final SequenceExpression.ChainNode node;

        In(SequenceExpression.ChainNode node)
        {
            this.node = node;
        }

        @Override
        public SequenceExpression.ChainNode containedIn()
        {
            return node;
        }
    }

    /**
     * Carries no data; the And and Or types alone tell the generator how to join the two previous
     * results.
     */
    static final class And implements AndSequenceExpression
    {
    }

    static final class Or implements OrSequenceExpression
    {
    }

    static final class Show implements FilterExpression
    {
        /**
         * Filled by collectMirroredPostfix, so for "a | (b & c)" it holds c, b, "&", a, "|".
         */
        private final List<String> postfix;

        Show(List<String> postfix)
        {
            this.postfix = postfix;
        }

        @Override
        public Stack<String> getExpression()
        {
            // Pushing from the end puts the first postfix entry on top, so pops come out in list
            // order; each call builds a new stack, so popping one does not touch later calls.
            Stack<String> stack = new Stack<>();
            for (int i = postfix.size() - 1; i >= 0; i--)
                stack.push(postfix.get(i));
            return stack;
        }
    }
}
