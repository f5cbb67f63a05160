package se.pelrabex.tpp2.interpreter.generation;

import java.util.List;

/**
 * A "sequence selecting ..." or "subsequence NAME selecting ..." statement: the elements of one
 * type, optionally narrowed by what they contain or are contained in, and by a chain of steps over
 * relations that must lead from them to matching elements.
 */
public interface SequenceExpression
{

    /**
     * One "[relation, type]" step of the chain.
     */
    interface ChainNode
    {

        /**
         * The relation followed, {@link RelationType#CONTAINING} for a containment step.
         */
        RelationType getRelation();

        /**
         * The type of the element the step leads to, {@link DataType#ACTION_OBJECT} for the action
         * object.
         */
        DataType getSymbol();

        /**
         * True when the relation is followed in its own direction, false for "<<".
         */
        boolean isDirection();
    }

    /**
     * Number of the sequence within the script, from 1 in reading order.
     */
    long getId();

    /**
     * The name of a sub-sequence, null for the sequence of a filter.
     */
    String getName();

    /**
     * The declared type of the script's action object, null when the script declares none.
     */
    DataType getActionObject();

    /**
     * The selected type.
     */
    DataType getType();

    /**
     * For a model selection with "containing", the contained type ({@link DataType#ACTION_OBJECT}
     * for "containing actionobject"); otherwise null.
     */
    DataType getStartSymbol();

    boolean isModelSelection();

    boolean isDocumentSelection();

    boolean isModelContainingActionObject();

    boolean hasDocumentContainedInExpression();

    /**
     * "actionobject" or the model uuid after "contained_in_model", null without it.
     */
    String getDocumentContainedIn();

    List<ChainNode> getChain();
}
