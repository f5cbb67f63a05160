/*
 * Builds a tree of Node objects while an interpreter visits a parsed document filter, passing
 * partial results through the shared stack. A filter declaration pushes an empty FILTER node, and
 * a with-expression replaces it with a copy whose only child is the combined document type
 * condition. A sequence expression with a contained-in part adds that condition under an AND. The
 * filter expression step then joins the pushed filters by its | and & operators and stores the
 * root, which getResult returns. Nodes are immutable, so each step pops a node and pushes a new
 * one instead of editing it.
 */
package se.pelrabex.mt.store.tppgenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import se.pelrabex.extensions.store.MTStore;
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

public class DocumentSourceGenerator implements Generator<Node>
{

    private final MTStore store;
    private Node generatedRoot;

    public DocumentSourceGenerator(MTStore store)
    {
        this.store = store;
    }

    public void generate(Stack<Object> results, SequenceExpression exp) throws InterpretationException
    {
        // Only document selections are handled; any other sequence makes interpretation fail.
        if ( !exp.isDocumentSelection())
            throw new InterpretationException("This generator can only be used for " +
                "document tpp-lists.");

        // The top of the stack is taken to be the FILTER node built by the earlier declaration and
        // with steps. It stays in place when there is no contained-in part.
        Node filterNode = (Node) results.peek();
        if (exp.hasDocumentContainedInExpression()) {
            results.pop();
            // The keyword actionobject becomes the ACTION_OBJECT marker, which Node resolves to
            // the model being evaluated instead of a model named by uuid.
            final String payload = exp.getDocumentContainedIn().equals("actionobject") ? Node.ACTION_OBJECT : exp.getDocumentContainedIn();
            Node containedIn = value(Node.Type.CONTAINED_IN, payload);
            Node filteredNode;
            // The existing children and the contained-in node become operands of one AND, so both
            // conditions must hold. For a filter with a single with-expression child, this gives
            // an AND of two nodes.
            if ( !filterNode.children().isEmpty()) {
                // place and above
                List<Node> children = new ArrayList<>();
                children.addAll(filterNode.children());
                children.add(containedIn);
                Node andNode = new Node(children, Node.Type.AND, null);
                filteredNode = new Node(List.of(andNode), filterNode.type(), filterNode.payload());
            } else {
                // only node
                filteredNode = new Node(List.of(containedIn), filterNode.type(), filterNode.payload());
            }
            results.push(filteredNode);
        }
    }

    public void generate(Stack<Object> results, InExpression exp) throws InterpretationException
    {

    }

    public void generate(Stack<Object> results, OrSequenceExpression exp) throws InterpretationException
    {

    }

    public void generate(Stack<Object> results, AndSequenceExpression exp) throws InterpretationException
    {

    }

    public void generate(Stack<Object> results, WithExpression with) throws InterpretationException
    {
        // The nodes arrive in postfix order: a document type pushes a leaf, and AND or OR combines
        // the two nodes on top. For example, type x, then type y, then OR leaves OR(y, x) above
        // the FILTER node.
        Iterator<WithExpressionNode> it = with.getIterator();
        while (it.hasNext()) {
            WithExpressionNode weNode = it.next();
            switch (weNode.getType()) {
                case OR:
                    results.push(binaryOp(results, Node.Type.OR, weNode.getID()));
                    break;
                case AND:
                    results.push(binaryOp(results, Node.Type.AND, weNode.getID()));
                    break;
                case DOCUMENTTYPE:
                    results.push(value(Node.Type.DOCUMENT_TYPE, weNode.getID()));
                    break;
                default:
                    throw new IllegalArgumentException(weNode.getType()+" not recognized.");
            }
        }

        // After the loop, the combined condition sits directly above the FILTER node pushed by the
        // declaration.
        Node withExpr = (Node)results.pop();
        Node filter = (Node)results.pop();
        Node newFilter = new Node(List.of(withExpr), filter.type(), filter.payload());
        results.push(newFilter);
    }

    public void generate(Stack<Object> stack, FilterExpression exp) throws InterpretationException
    {
        Stack<String> expression = exp.getExpression();
        Stack<Node> result = new Stack<>();
        while ( !expression.empty()) {
            String val = expression.pop();
            // Tokens are popped from the expression stack. An operator combines the two most
            // recent results, and any other token stands for the next filter node on the
            // interpreter stack.
            switch (val) {
                case "|":
                    Node a = result.pop();
                    Node b = result.pop();
                    result.push(new Node(List.of(a, b), Node.Type.OR, "|"));
                    break;
                case "&":
                    a = result.pop();
                    b = result.pop();
                    result.push(new Node(List.of(a, b), Node.Type.AND, "&"));
                    break;
                default:
                    a = (Node) stack.pop();
                    result.push(a);
                    break;
            }

        }

        generatedRoot = result.pop();
    }

    public void generate(Stack<Object> results, FilterDeclaration decl) throws InterpretationException
    {
        results.push(new Node(Collections.emptyList(), Node.Type.FILTER, decl.getName()));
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

    private Node binaryOp(Stack<Object> results, Node.Type type, String payload)
    {
        List<Node> children = new ArrayList<>();
        // The top of the stack becomes the first child.
        Node a = (Node) results.pop();
        Node b = (Node) results.pop();
        children.add(a);
        children.add(b);

        if (children.size() != 2) {
            throw new IllegalArgumentException("Bad child size for binary operation");
        }

        return new Node(children, type, payload);
    }
}
