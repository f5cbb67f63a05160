/*
 * Builds an evaluation plan from the interpreter's generator callbacks and wraps it in a
 * SqlScriptResult. Each with-expression's postfix nodes become one Condition, held either for the
 * next sequence's head, model or document or for one chain step. Each sequence expression turns
 * those held conditions, and any subsequences registered by in-expressions, into a plan node
 * pushed on the sequence stack. And/or expressions merge the top two nodes, a new filter
 * declaration moves the finished filter's single node onto the filter stack, and the filter
 * expression combines filters into the root. Markers are collected along the way so the result
 * states which ids it needs.
 */
package se.pelrabex.tpp2.generators.sql;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import se.pelrabex.tpp2.generators.sql.SqlScriptResult.PreparedStatementMarkers;
import se.pelrabex.tpp2.interpreter.InterpretationException;
import se.pelrabex.tpp2.interpreter.generation.AndSequenceExpression;
import se.pelrabex.tpp2.interpreter.generation.DataType;
import se.pelrabex.tpp2.interpreter.generation.FilterDeclaration;
import se.pelrabex.tpp2.interpreter.generation.FilterExpression;
import se.pelrabex.tpp2.interpreter.generation.Generator;
import se.pelrabex.tpp2.interpreter.generation.InExpression;
import se.pelrabex.tpp2.interpreter.generation.OrSequenceExpression;
import se.pelrabex.tpp2.interpreter.generation.RelationType;
import se.pelrabex.tpp2.interpreter.generation.SequenceExpression;
import se.pelrabex.tpp2.interpreter.generation.WithExpression;
import se.pelrabex.tpp2.interpreter.generation.WithExpressionNode;

/**
 * Turns a script into a {@link SqlScriptResult}, the selects that evaluate it against the
 * database. All selected sequences must be of one kind (symbols, models or documents), which
 * gives the result type.
 */
public class SqlGenerator implements Generator<SqlScriptResult>
{

    /**
     * Starts with REPOSITORY_ID, so every result needs a repository id; other markers are added as
     * conditions, sequences and filters need them.
     */
    private final Set<PreparedStatementMarkers> markers = EnumSet.of(PreparedStatementMarkers.REPOSITORY_ID);
    /**
     * Keyed by chain node and removed when the sequence reaches that node, so a condition or
     * subsequence is used at most once.
     */
    private final Map<SequenceExpression.ChainNode, ScriptPlan.Condition> stepConditions = new HashMap<>();
    private final Map<SequenceExpression.ChainNode, ScriptPlan.Node> stepSubsequences = new HashMap<>();
    /**
     * These three hold the latest with-expression conditions until the next sequence expression
     * reads them and resets them to null.
     */
    private ScriptPlan.Condition modelCondition;
    private ScriptPlan.Condition documentCondition;
    private ScriptPlan.Condition startCondition;
    /**
     * Sequences of the filter being generated.
     */
    private final Stack<ScriptPlan.Node> sequences = new Stack<>();
    /**
     * Non-null while a declared filter is still collecting sequences.
     */
    private String filterName;
    /**
     * One node per generated filter.
     */
    private final Stack<ScriptPlan.Node> filters = new Stack<>();
    /**
     * Stays null until a filter expression has been generated.
     */
    private SqlScriptResult result;

    /**
     * Closing the previous filter first means its sequences cannot mix with the ones of the filter
     * being declared.
     */
    @Override
    public void generate(Stack<Object> results, FilterDeclaration declaration) throws InterpretationException
    {
        finishFilter();
        filterName = declaration.getName();
    }

    /**
     * A condition for a chain step is kept per node; otherwise it replaces the held head, model or
     * document condition.
     */
    @Override
    public void generate(Stack<Object> results, WithExpression expression) throws InterpretationException
    {
        ScriptPlan.Condition condition = condition(expression.getIterator());
        if (expression.containedIn() != null)
            stepConditions.put(expression.containedIn(), condition);
        else if (expression.belongsToModel())
            modelCondition = condition;
        else if (expression.belongsToDocument())
            documentCondition = condition;
        else
            startCondition = condition;
    }

    /**
     * The subsequence must already be on the stack, so its sequence expression has to come before
     * this in-expression.
     */
    @Override
    public void generate(Stack<Object> results, InExpression expression) throws InterpretationException
    {
        if (sequences.isEmpty())
            throw new InterpretationException("No subsequence for the step " + expression.containedIn());
        stepSubsequences.put(expression.containedIn(), sequences.pop());
    }

    @Override
    public void generate(Stack<Object> results, SequenceExpression expression) throws InterpretationException
    {
        ScriptPlan.Node node;
        if (expression.isDocumentSelection()) {
            check(documentCondition, ScriptPlan.Kind.DOCUMENT);
            // A document selection tied to the action object needs its id at evaluation time.
            if ("actionobject".equals(expression.getDocumentContainedIn()))
                markers.add(PreparedStatementMarkers.ACTION_OBJECT_ID);
            node = new ScriptPlan.Documents(documentCondition, expression.getDocumentContainedIn());
        } else {
            node = sequence(expression);
        }
        // Clearing keeps a with-expression from applying to the following sequence as well.
        modelCondition = null;
        documentCondition = null;
        startCondition = null;
        sequences.push(node);
    }

    @Override
    public void generate(Stack<Object> results, AndSequenceExpression expression) throws InterpretationException
    {
        combineSequences(true);
    }

    @Override
    public void generate(Stack<Object> results, OrSequenceExpression expression) throws InterpretationException
    {
        combineSequences(false);
    }

    /**
     * Operands are taken from the generated filters in popping order, see
     * {@link FilterExpression#getExpression()}.
     */
    @Override
    public void generate(Stack<Object> results, FilterExpression expression) throws InterpretationException
    {
        // The last declared filter is still open and must reach the filter stack before it can be
        // an operand.
        finishFilter();
        Stack<String> tokens = expression.getExpression();
        Stack<ScriptPlan.Node> operands = new Stack<>();
        while ( !tokens.isEmpty()) {
            // A token that is not an operator takes the most recently generated filter still
            // unused, whatever its text says.
            String token = tokens.pop();
            if (token.equals("&") || token.equals("|")) {
                if (operands.size() < 2)
                    throw new InterpretationException("Operator " + token + " lacks operands");
                // The first popped operand becomes the left side of the combination.
                ScriptPlan.Node a = operands.pop();
                ScriptPlan.Node b = operands.pop();
                operands.push(combine(a, b, token.equals("&")));
            } else {
                if (filters.isEmpty())
                    throw new InterpretationException("Filter " + token + " was not generated");
                operands.push(filters.pop());
            }
        }
        // For example tokens giving two filters and no operator leave two operands and fail here.
        if (operands.size() != 1)
            throw new InterpretationException("The filter expression does not combine to one result");
        ScriptPlan.Node root = operands.pop();
        ScriptPlan.Kind kind = root.kind();
        // Symbol and model plans search a snapshot; documents need its id only if a habitat or
        // sequence added the marker.
        if (kind != ScriptPlan.Kind.DOCUMENT)
            markers.add(PreparedStatementMarkers.SNAPSHOT_ID);
        // Relies on the kind names matching the ResultType constants.
        result = new SqlScriptResult(root, SqlScriptResult.ResultType.valueOf(kind.name()), markers);
    }

    @Override
    public SqlScriptResult getResult()
    {
        return result;
    }

    private void finishFilter() throws InterpretationException
    {
        if (filterName == null)
            return;
        // A filter whose sequences were not all joined by and/or, or that has none, leaves a count
        // other than one.
        if (sequences.size() != 1)
            throw new InterpretationException("Filter " + filterName + " does not combine to one sequence");
        filters.push(sequences.pop());
        filterName = null;
    }

    private void combineSequences(boolean and) throws InterpretationException
    {
        if (sequences.size() < 2)
            throw new InterpretationException("Sequences to combine are missing in filter " + filterName);
        // Right is popped first because it was pushed last, which keeps script order in the
        // combined node.
        ScriptPlan.Node right = sequences.pop();
        ScriptPlan.Node left = sequences.pop();
        sequences.push(combine(left, right, and));
    }

    private static ScriptPlan.Node combine(ScriptPlan.Node left, ScriptPlan.Node right, boolean and)
        throws InterpretationException
    {
        // Both sides must select the same kind, so the combined ids stay comparable.
        if (left.kind() != right.kind())
            throw new InterpretationException("Cannot combine " + kindName(left.kind()) + " with "
                + kindName(right.kind()));
        return new ScriptPlan.Combined(left, right, and);
    }

    /**
     * A symbol or model selection. "containing" in the head becomes a first containment step.
     */
    private ScriptPlan.Node sequence(SequenceExpression expression) throws InterpretationException
    {
        DataType type = expression.getType();
        ScriptPlan.Kind kind = ScriptPlan.kindOf(type);
        // A model head takes the model condition; a symbol head takes the start condition.
        ScriptPlan.Condition headCondition = kind == ScriptPlan.Kind.MODEL ? modelCondition : startCondition;
        check(headCondition, kind);
        ScriptPlan.Element head = new ScriptPlan.Element(kind, type, false, headCondition, null);
        // Every symbol or model sequence looks in a snapshot.
        markers.add(PreparedStatementMarkers.SNAPSHOT_ID);

        List<ScriptPlan.Step> steps = new ArrayList<>();
        ScriptPlan.Element previous = head;
        // The start symbol becomes a containment step from the head, so step() requires the head
        // and start to differ in kind.
        if (expression.getStartSymbol() != null) {
            check(startCondition, ScriptPlan.Kind.SYMBOL);
            ScriptPlan.Element start = expression.isModelContainingActionObject()
                ? actionObject(expression, startCondition, null)
                : new ScriptPlan.Element(ScriptPlan.Kind.SYMBOL, expression.getStartSymbol(), false, startCondition,
                    null);
            steps.add(step(previous, RelationType.CONTAINING, true, start));
            previous = start;
        }
        for (SequenceExpression.ChainNode node : expression.getChain()) {
            // Removing the entries lets the maps empty out as each chain node is consumed.
            ScriptPlan.Condition condition = stepConditions.remove(node);
            ScriptPlan.Node subsequence = stepSubsequences.remove(node);
            ScriptPlan.Element target;
            if (node.getSymbol() == DataType.ACTION_OBJECT) {
                target = actionObject(expression, condition, subsequence);
            } else {
                target = new ScriptPlan.Element(ScriptPlan.kindOf(node.getSymbol()), node.getSymbol(), false,
                    condition, subsequence);
            }
            check(condition, target.kind);
            // For example, a subsequence of models under a symbol step is refused.
            if (subsequence != null && subsequence.kind() != target.kind)
                throw new InterpretationException("The subsequence of step " + node + " selects "
                    + kindName(subsequence.kind()) + ", not " + kindName(target.kind));
            steps.add(step(previous, node.getRelation(), node.isDirection(), target));
            previous = target;
        }
        return new ScriptPlan.Sequence(head, steps);
    }

    /**
     * Builds an element flagged as the action object, whose kind comes from the list's action
     * object type.
     */
    private ScriptPlan.Element actionObject(SequenceExpression expression, ScriptPlan.Condition condition,
        ScriptPlan.Node subsequence) throws InterpretationException
    {
        DataType type = expression.getActionObject();
        // A missing or static action object type has no id to bind, so a reference to it fails.
        if (type == null || type == DataType.STATIC)
            throw new InterpretationException("The list has a static action object, which cannot be referred to");
        ScriptPlan.Kind kind = ScriptPlan.kindOf(type);
        check(condition, kind);
        // Any reference to the action object makes its id a required value.
        markers.add(PreparedStatementMarkers.ACTION_OBJECT_ID);
        return new ScriptPlan.Element(kind, type, true, condition, subsequence);
    }

    /**
     * Checks that the relation fits the kinds it connects before building the step.
     */
    private static ScriptPlan.Step step(ScriptPlan.Element from, RelationType relation, boolean forward,
        ScriptPlan.Element target) throws InterpretationException
    {
        // Containment must switch kind, model to symbol or symbol to model; every other relation
        // joins symbol to symbol.
        if (relation == RelationType.CONTAINING) {
            if (from.kind == target.kind)
                throw new InterpretationException("Containment leads from models to symbols or back, not from "
                    + kindName(from.kind) + " to " + kindName(target.kind));
        } else if (from.kind != ScriptPlan.Kind.SYMBOL || target.kind != ScriptPlan.Kind.SYMBOL) {
            throw new InterpretationException("Relation " + relation.toScript() + " leads from symbols to symbols, not "
                + "from " + kindName(from.kind) + " to " + kindName(target.kind));
        }
        return new ScriptPlan.Step(relation, forward, target);
    }

    /**
     * An absent condition is accepted for any kind.
     */
    private static void check(ScriptPlan.Condition condition, ScriptPlan.Kind kind) throws InterpretationException
    {
        if (condition != null)
            condition.check(kind);
    }

    /**
     * Builds the condition from the postfix nodes of a with-expression.
     */
    private ScriptPlan.Condition condition(Iterator<WithExpressionNode> nodes) throws InterpretationException
    {
        // Operands are pushed and each operator folds the top two; for nodes A, B, AND the result
        // is Both(A, B).
        Stack<ScriptPlan.Condition> stack = new Stack<>();
        while (nodes.hasNext()) {
            WithExpressionNode node = nodes.next();
            switch (node.getType()) {
                case AND:
                case OR: {
                    if (stack.size() < 2)
                        throw new InterpretationException("Operator " + node.getID() + " lacks conditions");
                    // Right is popped before left, so the condition keeps the written order.
                    ScriptPlan.Condition right = stack.pop();
                    ScriptPlan.Condition left = stack.pop();
                    stack.push(node.getType() == WithExpressionNode.WithExpressionType.AND
                        ? new ScriptPlan.Both(left, right)
                        : new ScriptPlan.Either(left, right));
                    break;
                }
                case ATTRIBUTE:
                    stack.push(new ScriptPlan.Attribute(AttributeCondition.parse(node.getID())));
                    break;
                case SPECIFIC:
                    stack.push(new ScriptPlan.Specific(node.getID()));
                    break;
                case HABITAT: {
                    String model = node.getID();
                    // The prefix is matched without regard to case, so both "m@X" and "M@X" give
                    // the model "X".
                    if (model.toLowerCase(Locale.ROOT).startsWith("m@"))
                        model = model.substring(2);
                    // A habitat condition looks up models, which needs the snapshot id.
                    markers.add(PreparedStatementMarkers.SNAPSHOT_ID);
                    stack.push(new ScriptPlan.Habitat(model));
                    break;
                }
                case DOCUMENTTYPE:
                    stack.push(new ScriptPlan.DocumentType(node.getID()));
                    break;
                default:
                    throw new InterpretationException("Unknown condition " + node.getType());
            }
        }
        // Leftover operands or an empty expression give a count other than one.
        if (stack.size() != 1)
            throw new InterpretationException("The with-expression does not combine to one condition");
        return stack.pop();
    }

    /**
     * Gives the plural used in messages, for example MODEL becomes "models".
     */
    private static String kindName(ScriptPlan.Kind kind)
    {
        return kind.name().toLowerCase(Locale.ROOT) + "s";
    }
}
