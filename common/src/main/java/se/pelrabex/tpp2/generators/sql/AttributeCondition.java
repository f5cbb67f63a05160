/*
 * Turns the text of an attribute condition into a list of items in postfix order, checks once that
 * every operator gets operands of the right kind, and later evaluates that list against a set of
 * candidate ids. Evaluation runs a stack. Literals and attribute values are pushed as they come.
 * "=" and "~" turn a pair of them into the matching candidates, found through an attribute select.
 * "&", "|" and "!" then combine those id sets. parse has to succeed before filter is used, and
 * filter may run many times with different candidates.
 */
package se.pelrabex.tpp2.generators.sql;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import se.pelrabex.tpp2.interpreter.InterpretationException;

/**
 * The condition of an "attribute[{...}]" with-node: a postfix expression over text literals in
 * square brackets, numbers, attribute values "$TYPE_UUID" and the operators "=" (equal), "~" (the
 * second operand contains the first), "&amp;", "|" and "!" (not). Parentheses only group. Inside a
 * literal a backslash takes the next character as it is. Example: ([Open] $uuid~) holds for the
 * objects whose value of the attribute type uuid contains "Open".
 */
final class AttributeCondition
{

    /**
     * OPERATOR marks both an operator item and, on the stacks of check and filter, the result of
     * an operator: a condition over ids.
     */
    private enum ItemKind
    {
        LITERAL, VALUE, OPERATOR
    }

    private static final class Item
    {
        final ItemKind kind;
        final String text;

        Item(ItemKind kind, String text)
        {
            this.kind = kind;
            this.text = text;
        }
    }

    /**
     * An operand on the evaluation stack: a literal, an attribute value, or the objects a condition
     * holds for.
     */
    private static final class Operand
    {
        final ItemKind kind;
        final String text;
        final Set<Long> ids;

        Operand(ItemKind kind, String text, Set<Long> ids)
        {
            this.kind = kind;
            this.text = text;
            this.ids = ids;
        }
    }

    /**
     * Items in reading order. Because parentheses are dropped while parsing, this order already is
     * the postfix order that check and filter walk.
     */
    private final List<Item> postfix;

    private AttributeCondition(List<Item> postfix)
    {
        this.postfix = postfix;
    }

    /**
     * Reads the "[{...}]" text of a with-node.
     */
    static AttributeCondition parse(String body) throws InterpretationException
    {
        if ( !body.startsWith("[{") || !body.endsWith("}]"))
            throw new InterpretationException("Attribute condition " + body + " is not enclosed in [{ }]");
        // Only the text between "[{" and "}]" is scanned. For "[{[a] $t=}]" that is "[a] $t=".
        String text = body.substring(2, body.length() - 2);
        List<Item> items = new ArrayList<>();
        int pos = 0;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            // Parentheses are skipped like white space, so "(a b =)" and "a b =" give the same
            // items. Grouping comes only from the postfix order.
            if (Character.isWhitespace(c) || c == '(' || c == ')') {
                pos++;
            } else if (c == '[') {
                StringBuilder literal = new StringBuilder();
                pos++;
                while (true) {
                    if (pos >= text.length())
                        throw new InterpretationException("Unterminated text in attribute condition " + body);
                    char d = text.charAt(pos);
                    // An escaped character is appended without being looked at, so "\]" keeps a
                    // ']' in the text. A backslash in the last position has no next character and
                    // is kept as it is.
                    if (d == '\\' && pos + 1 < text.length()) {
                        literal.append(text.charAt(pos + 1));
                        pos += 2;
                    } else if (d == ']' && endsLiteral(text, pos + 1)) {
                        pos++;
                        break;
                    } else {
                        literal.append(d);
                        pos++;
                    }
                }
                items.add(new Item(ItemKind.LITERAL, literal.toString()));
            } else if (c == '$') {
                // The attribute type runs over letters, digits and '-'. For "$ab-1~" the value is
                // "ab-1" and the '~' is read next as an operator.
                int start = ++pos;
                while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '-'))
                    pos++;
                if (pos == start)
                    throw new InterpretationException("Missing attribute type after $ in attribute condition " + body);
                items.add(new Item(ItemKind.VALUE, text.substring(start, pos)));
            } else if (Character.isDigit(c) || (c == '-' && pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1)))) {
                int start = pos++;
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
                    pos++;
                items.add(new Item(ItemKind.LITERAL, text.substring(start, pos)));
            } else if ("=~&|!".indexOf(c) >= 0) {
                items.add(new Item(ItemKind.OPERATOR, String.valueOf(c)));
                pos++;
            } else {
                throw new InterpretationException("Unexpected '" + c + "' in attribute condition " + body);
            }
        }
        // Operator arity and operand kinds are checked once here, so that filter can pop its
        // operands without testing them.
        check(items, body);
        return new AttributeCondition(items);
    }

    /**
     * A ']' ends a literal when it is followed by the end, white space, a parenthesis, an operator,
     * an attribute value or another literal.
     */
    private static boolean endsLiteral(String text, int next)
    {
        return next >= text.length() || Character.isWhitespace(text.charAt(next))
            || "()=~&|!$[".indexOf(text.charAt(next)) >= 0;
    }

    /**
     * The operands of "=" and "~" must be literals or attribute values, not both attribute values;
     * those of "&amp;", "|" and "!" conditions. The whole must be one condition.
     */
    private static void check(List<Item> items, String body) throws InterpretationException
    {
        // Only the kinds of the operands are tracked. This is enough to tell literals, attribute
        // values and conditions apart without touching the database.
        Stack<ItemKind> stack = new Stack<>();
        for (Item item : items) {
            if (item.kind != ItemKind.OPERATOR) {
                stack.push(item.kind);
                continue;
            }
            int arity = item.text.equals("!") ? 1 : 2;
            if (stack.size() < arity)
                throw new InterpretationException("Operator " + item.text + " lacks operands in attribute condition "
                    + body);
            // "!" leaves its operand on the stack. That operand is already a condition, and so is
            // the result of the negation, so the stack stays correct without a pop and a push.
            if (arity == 1) {
                if (stack.peek() != ItemKind.OPERATOR)
                    throw new InterpretationException("! needs a condition in attribute condition " + body);
            } else {
                ItemKind right = stack.pop();
                ItemKind left = stack.pop();
                boolean comparison = item.text.equals("=") || item.text.equals("~");
                // For "=" and "~" a literal may meet a literal or an attribute value. Conditions
                // may not be compared. For "&" and "|" both sides must be conditions. For example
                // "[a] [b] &" is rejected.
                boolean valid = comparison
                    ? left != ItemKind.OPERATOR && right != ItemKind.OPERATOR
                        && !(left == ItemKind.VALUE && right == ItemKind.VALUE)
                    : left == ItemKind.OPERATOR && right == ItemKind.OPERATOR;
                if ( !valid)
                    throw new InterpretationException("Operator " + item.text + " has operands of the wrong kind in "
                        + "attribute condition " + body);
                // A result is marked with the OPERATOR kind: a condition.
                stack.push(ItemKind.OPERATOR);
            }
        }
        // A condition such as "[a] $t= [b]" leaves two entries on the stack and is rejected. A
        // lone literal leaves a non-condition and is rejected as well.
        if (stack.size() != 1 || stack.peek() != ItemKind.OPERATOR)
            throw new InterpretationException("Attribute condition " + body + " is not one condition");
    }

    /**
     * The candidates the condition holds for. ownerColumn is "fk_symbol" for symbols and "fk_model"
     * for models.
     */
    Set<Long> filter(ScriptPlan.Evaluation evaluation, String ownerColumn, Set<Long> candidates)
    {
        Stack<Operand> stack = new Stack<>();
        for (Item item : postfix) {
            if (item.kind != ItemKind.OPERATOR) {
                stack.push(new Operand(item.kind, item.text, null));
                continue;
            }
            Set<Long> result;
            switch (item.text) {
                case "!": {
                    Operand operand = stack.pop();
                    // Negation is taken relative to the candidates: it keeps those for which the
                    // operand's condition does not hold.
                    result = new HashSet<>(candidates);
                    result.removeAll(operand.ids);
                    break;
                }
                case "&": {
                    Operand right = stack.pop();
                    // The left operand is copied before it is intersected, so the set stored in
                    // the popped operand is not changed.
                    result = new HashSet<>(stack.pop().ids);
                    result.retainAll(right.ids);
                    break;
                }
                case "|": {
                    Operand right = stack.pop();
                    result = new HashSet<>(stack.pop().ids);
                    result.addAll(right.ids);
                    break;
                }
                default: {
                    Operand right = stack.pop();
                    Operand left = stack.pop();
                    // Only "=" and "~" reach this branch, because parse admits just five operator
                    // characters.
                    result = compare(evaluation, ownerColumn, candidates, left, right, item.text.equals("~"));
                    break;
                }
            }
            stack.push(new Operand(ItemKind.OPERATOR, null, result));
        }
        // After check, exactly one condition remains on the stack, so this pop yields the result.
        return stack.pop().ids;
    }

    private static Set<Long> compare(ScriptPlan.Evaluation evaluation, String ownerColumn, Set<Long> candidates,
        Operand left, Operand right, boolean contains)
    {
        if (left.kind == ItemKind.LITERAL && right.kind == ItemKind.LITERAL) {
            // Two literals do not depend on any object. "[a] [abc] ~" holds because "abc" contains
            // "a", so every candidate is kept. "[x] [abc] ~" gives an empty set.
            boolean holds = contains ? right.text.contains(left.text) : right.text.equals(left.text);
            return holds ? new HashSet<>(candidates) : new HashSet<>();
        }
        // check rules out two attribute values, so exactly one operand is the value. Whichever
        // side it is on, "~" finds values that contain the literal, and "=" finds values equal to
        // it.
        Operand value = left.kind == ItemKind.VALUE ? left : right;
        Operand literal = left.kind == ItemKind.VALUE ? right : left;
        // The select looks over the whole repository. Intersecting its result with the candidates
        // keeps only the objects under consideration. For a literal "Open" with "~", the pattern
        // is "%Open%".
        Set<Long> result = new HashSet<>(evaluation.ids(Queries.attributeValues(evaluation.repositoryId(),
            ownerColumn, value.text, Queries.likePattern(literal.text, contains))));
        result.retainAll(candidates);
        return result;
    }
}
