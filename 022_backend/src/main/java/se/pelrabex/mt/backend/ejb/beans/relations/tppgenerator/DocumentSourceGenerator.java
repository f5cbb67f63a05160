/*
 * Builds a Node tree for document-list expressions from callbacks made by an interpreter as it
 * walks a parsed expression, all sharing one Stack of results. A FilterDeclaration pushes an empty
 * FILTER node. A later WithExpression or document SequenceExpression pops that filter and pushes a
 * copy with a child attached, so the filter must already be on the stack. A FilterExpression then
 * combines the filter nodes on the stack using its & and | tokens and stores the root, which
 * getResult returns; until then getResult returns null. The In, AndSequence and OrSequence
 * callbacks leave the stack unchanged.
 */
package se.pelrabex.mt.backend.ejb.beans.relations.tppgenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import se.pelrabex.tpp2.interpreter.InterpretationException;
import se.pelrabex.tpp2.interpreter.generation.AndSequenceExpression;
import se.pelrabex.tpp2.interpreter.generation.FilterDeclaration;
import se.pelrabex.tpp2.interpreter.generation.FilterExpression;
import se.pelrabex.tpp2.interpreter.generation.Generator;
import se.pelrabex.tpp2.interpreter.generation.InExpression;
import se.pelrabex.tpp2.interpreter.generation.OrSequenceExpression;
import se.pelrabex.tpp2.interpreter.generation.SequenceExpression;
import se.pelrabex.tpp2.interpreter.generation.WithExpression;
import se.pelrabex.tpp2.interpreter.generation.WithExpressionNode;

/**
 * A TPP generator that builds a {@link Node} tree for document lists.
 */
public class DocumentSourceGenerator
        implements Generator<Node>
{
    /**
     * Assigned only by the FilterExpression callback.
     */
    private Node generatedRoot;

    public DocumentSourceGenerator()
    {
    }

    @Override
    public void generate(Stack<Object> results, SequenceExpression exp)
            throws InterpretationException
    {
        if (!exp.isDocumentSelection())
        {
            throw new InterpretationException(
                    "This generator can only be used for document tpp-lists.");
        }

        // This is a peek, not a pop: the filter stays on the stack unless there is a contained-in
        // clause to attach.
        Node filterNode = (Node) results.peek();
        if (exp.hasDocumentContainedInExpression())
        {
            results.pop();

            final String payload;
            // The keyword actionobject maps to Node.ACTION_OBJECT, which Node.evaluate resolves to
            // the model being evaluated; any other value is kept as a model reference.
            if (exp.getDocumentContainedIn().equals("actionobject"))
            {
                payload = Node.ACTION_OBJECT;
            } else
            {
                payload = exp.getDocumentContainedIn();
            }

            var containedIn = value(Node.Type.CONTAINED_IN,
                    payload);


            Node n2;
            // Existing children and the contained-in leaf are joined under one AND, so a filter
            // with child X becomes FILTER over AND(X, CONTAINED_IN). With one existing child, the
            // AND has exactly the two operands Node.evaluate reads.
            if (!filterNode.children().isEmpty())
            {
                var children = new ArrayList<Node>();
                children.addAll(filterNode.children());
                children.add(containedIn);
                Node n = new Node(children, Node.Type.AND, null);
                n2 = new Node(List.of(n),
                        filterNode.type(),
                        filterNode.payload());
            } else
            {
                n2 = new Node(
                        List.of(containedIn),
                        filterNode.type(),
                        filterNode.payload());
            }

            results.push(n2);
        }
    }

    @Override
    public void generate(Stack<Object> results, WithExpression with)
            throws InterpretationException
    {
        // Nodes arrive in postfix order. DOCUMENTTYPE pushes a leaf, and AND or OR pops the two
        // most recent results and pushes their combination. For example, type A, type B, AND
        // leaves AND(B, A) on the stack.
        var it = with.getIterator();        
        while (it.hasNext())
        {
            WithExpressionNode weNode = it.next();
            switch (weNode.getType())
            {
                case AND:
                    results.push(binaryOp(results, 
                            Node.Type.AND, weNode.getID()));
                    break;
                case OR:
                    results.push(binaryOp(
                            results, 
                            Node.Type.OR, 
                            weNode.getID()));
                    break;                
                case DOCUMENTTYPE:
                    results.push(value(Node.Type.DOCUMENT_TYPE
                            , weNode.getID()));
                    break;
                default:
                    throw new IllegalArgumentException(
                            weNode.getType() + " not recognized.");

            }
        }

        // The with-expression result must be on top with the filter directly beneath it. The
        // filter is replaced by a copy whose only child is that expression, so any children it had
        // are dropped.
        var withExpr = (Node) results.pop();
        var filter = (Node) results.pop();
        
        var newFilter = new Node(
                List.of(withExpr), filter.type(), filter.payload());
        results.push(newFilter);
    }

    @Override
    public void generate(Stack<Object> results, InExpression exp)
            throws InterpretationException
    {
    }

    @Override
    public void generate(Stack<Object> stack, FilterExpression exp)
            throws InterpretationException
    {
        // Tokens are popped from the expression stack in postfix order while result collects
        // Nodes. A token other than & or | takes the next Node from the shared stack; the token
        // text itself is not used, so the shared stack must hold one Node per operand. For "f1 f2
        // &", the node from the top of the shared stack is pushed first, and the & produces
        // AND(second popped, first popped).
        var expression = exp.getExpression();
        var result = new Stack<Node>();

        while (!expression.empty())
        {
            var val = expression.pop();
            switch (val)
            {
                case "|" ->
                {
                    var a = result.pop();
                    var b = result.pop();
                    result.push(new Node(List.of(a, b),
                            Node.Type.OR,
                            "|"));
                }
                case "&" ->
                {
                    var a = result.pop();
                    var b = result.pop();
                    result.push(new Node(List.of(a, b),
                            Node.Type.AND,
                            "&"));
                }
                default ->
                {
                    var a = (Node) stack.pop();
                    result.push(a);
                }

            }
        }
        // The top of result becomes the root; anything left beneath it in this local stack is
        // discarded.
        this.generatedRoot = result.pop();
    }

    @Override
    public void generate(Stack<Object> results, AndSequenceExpression exp)
            throws InterpretationException
    {
    }

    @Override
    public void generate(Stack<Object> results, OrSequenceExpression exp)
            throws InterpretationException
    {
    }

    @Override
    public void generate(Stack<Object> results, FilterDeclaration decl)
            throws InterpretationException
    {
        // The filter's name becomes its payload; its children are filled in later by the with or
        // contained-in callbacks.
        results.push(new Node(
                Collections.emptyList(), 
                Node.Type.FILTER, 
                decl.getName()));
    }

    @Override
    public Node getResult()
    {
        return generatedRoot;
    }
    
    private Node value(Node.Type type, String payload)
    {
        return new Node(Collections.emptyList(), type, payload);
    }   
    
    /**
     * The first pop takes the top of the stack, so the most recently pushed operand becomes the
     * first child.
     */
    private Node binaryOp(Stack<Object> results, 
            Node.Type type, String payload)
    {
        var children = new ArrayList<Node>();
        var a = (Node) results.pop();
        var b = (Node) results.pop();
        children.add(a);
        children.add(b);
        if (children.size() != 2)
        {
            throw new IllegalArgumentException(
                    "Bad child size for binary operation");
        }
        return new Node(children, type, payload);
    }

}
