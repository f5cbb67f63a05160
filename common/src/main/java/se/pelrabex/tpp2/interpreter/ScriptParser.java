/*
 * Recursive descent over the lexer's tokens: it builds a ScriptTree.Script out of Combination,
 * Filter, SequenceCombination, Sequence, Step and With nodes. An index moves through the list by
 * peek and next, and every rule method consumes exactly the tokens of its grammar rule. Each
 * "sequence" and "subsequence" gets an id from one counter shared by all filters, in reading
 * order. With-conditions are written straight into a postfix list as they are read. Only after the
 * closing brace does check resolve cross references, so filters and subsequences may be used
 * before they are declared. Every failure is an InterpretationException whose message ends with
 * the token's line and column.
 */
package se.pelrabex.tpp2.interpreter;

import java.util.ArrayList;
import java.util.List;

import se.pelrabex.tpp2.interpreter.ScriptLexer.Kind;
import se.pelrabex.tpp2.interpreter.ScriptLexer.Token;
import se.pelrabex.tpp2.interpreter.ScriptTree.Combination;
import se.pelrabex.tpp2.interpreter.ScriptTree.Filter;
import se.pelrabex.tpp2.interpreter.ScriptTree.Script;
import se.pelrabex.tpp2.interpreter.ScriptTree.Sequence;
import se.pelrabex.tpp2.interpreter.ScriptTree.SequenceCombination;
import se.pelrabex.tpp2.interpreter.ScriptTree.Step;
import se.pelrabex.tpp2.interpreter.ScriptTree.With;
import se.pelrabex.tpp2.interpreter.ScriptTree.WithNode;
import se.pelrabex.tpp2.interpreter.generation.DataType;
import se.pelrabex.tpp2.interpreter.generation.RelationType;
import se.pelrabex.tpp2.interpreter.generation.SequenceExpression;
import se.pelrabex.tpp2.interpreter.generation.WithExpressionNode;
import se.pelrabex.tpp2.interpreter.generation.WithExpressionNode.WithExpressionType;

/**
 * Recursive descent parser for list scripts:
 *
 * <pre>
 * script      := "list" "{" item* "}"
 * item        := "actionobject" "is" type ";"
 *              | "show" "all" "matching" filters ";"
 *              | "filter" NAME "{" (sequences | subsequence)* "}"
 * filters     := term ("|" term)*        term := factor ("&amp;" factor)*
 * factor      := NAME | "(" filters ")"
 * sequences   := seqterm ("or" seqterm)*  seqterm := "sequence" selection ("and" "sequence" selection)*
 * subsequence := "subsequence" NAME selection
 * selection   := "selecting" ["any"] type [with]
 *                ["containing" ("actionobject" | type) [with]]
 *                ["contained_in_model" (":" ID | "actionobject")]
 *                [":" "[" step ("," step)* "]"]
 * step        := "[" ["&lt;&lt;"] ("containing" [","] type | relation "," type) [with] ["in" NAME] "]"
 * with        := "with" condition         (conditions joined by "&amp;" and "|", grouped by "(" ")")
 * condition   := "attribute" "[{" ... "}]" | "id" ":" ID | "habitat" ":" ID | "documenttype" ":" ID
 * </pre>
 *
 * Keywords are read without regard to case.
 */
final class ScriptParser
{

    /**
     * Must end with an END token, as tokenize guarantees; next never moves past it, so peek always
     * has a token to return.
     */
    private final List<Token> tokens;
    private int index;
    /**
     * Shared by all filters, so sequence ids are unique across the whole script and start at 1.
     */
    private long nextSequenceId = 1;

    ScriptParser(List<Token> tokens)
    {
        this.tokens = tokens;
    }

    Script parse() throws InterpretationException
    {
        Script script = new Script();
        expect("list");
        expect("{");
        // If input ends before "}", the END token matches no keyword and the else branch reports
        // "end of script".
        while ( !peek().is("}")) {
            Token token = peek();
            if (token.is("actionobject")) {
                next();
                expect("is");
                if (script.actionObject != null)
                    throw error(token, "The action object is declared twice");
                script.actionObject = type(next());
                // Checked only after the type is read, so an unknown type word fails first with
                // "Expected a type".
                if (script.actionObject.isDocument())
                    throw error(token, "Documents cannot be the action object");
                expect(";");
            } else if (token.is("show")) {
                next();
                expect("all");
                expect("matching");
                if (script.show != null)
                    throw error(token, "There is more than one \"show all matching\"");
                script.show = filters();
                expect(";");
            } else if (token.is("filter")) {
                next();
                Token name = name();
                // Filter names are compared exactly, so unlike keywords "A" and "a" are two
                // different filters.
                if (script.filters.containsKey(name.text))
                    throw error(name, "Filter " + name.text + " is declared twice");
                script.filters.put(name.text, filter(name.text));
            } else {
                throw error(token, "Expected actionobject, show or filter but found " + token);
            }
        }
        expect("}");
        // Anything after the closing brace other than END is rejected.
        if (peek().kind != Kind.END)
            throw error(peek(), "Unexpected " + peek() + " after the end of the list");
        // Runs after the whole list is read, because show may name filters that are declared
        // later.
        check(script);
        return script;
    }

    private void check(Script script) throws InterpretationException
    {
        // The last token is always END, so errors found by check report the end-of-script
        // position.
        Token end = tokens.get(tokens.size() - 1);
        if (script.actionObject == null)
            throw error(end, "The script declares no action object");
        if (script.show == null)
            throw error(end, "The script has no \"show all matching\"");
        List<String> names = new ArrayList<>();
        // A name may appear more than once; each occurrence is looked up on its own.
        script.show.collectNames(names);
        for (String name : names) {
            if ( !script.filters.containsKey(name))
                throw error(end, "Filter " + name + " is not declared");
        }
        for (Filter filter : script.filters.values()) {
            if (filter.body == null)
                throw error(end, "Filter " + filter.name + " has no sequence");
            // Subsequences and body sequences are gathered together, so all of them get the action
            // object and have their "in" names checked.
            List<Sequence> sequences = new ArrayList<>(filter.subsequences.values());
            collectSequences(filter.body, sequences);
            for (Sequence sequence : sequences) {
                sequence.actionObject = script.actionObject;
                for (SequenceExpression.ChainNode node : sequence.chain) {
                    // The chain only ever holds Step objects added by selection, so the cast
                    // holds.
                    Step step = (Step) node;
                    // A step's "in" name is looked up only among its own filter's subsequences;
                    // naming another filter's subsequence fails here.
                    if (step.subsequence != null && !filter.subsequences.containsKey(step.subsequence))
                        throw error(end, "Subsequence " + step.subsequence + " is not declared in filter "
                            + filter.name);
                }
            }
        }
    }

    private static void collectSequences(SequenceCombination combination, List<Sequence> sequences)
    {
        if (combination.sequence != null) {
            sequences.add(combination.sequence);
        } else {
            collectSequences(combination.left, sequences);
            collectSequences(combination.right, sequences);
        }
    }

    /**
     * "|" is parsed above "&", so "&" binds tighter, and both group from the left: "a | b & c"
     * gives "|"(a, "&"(b, c)) and "a & b & c" gives "&"("&"(a, b), c).
     */
    private Combination filters() throws InterpretationException
    {
        Combination result = filterTerm();
        while (peek().is("|")) {
            next();
            result = new Combination("|", result, filterTerm());
        }
        return result;
    }

    private Combination filterTerm() throws InterpretationException
    {
        Combination result = filterFactor();
        while (peek().is("&")) {
            next();
            result = new Combination("&", result, filterFactor());
        }
        return result;
    }

    private Combination filterFactor() throws InterpretationException
    {
        if (peek().is("(")) {
            next();
            Combination result = filters();
            expect(")");
            return result;
        }
        return new Combination(name().text);
    }

    private Filter filter(String name) throws InterpretationException
    {
        Filter filter = new Filter(name);
        expect("{");
        while ( !peek().is("}")) {
            Token token = peek();
            if (token.is("sequence")) {
                // A second "sequence" can only appear here if the first one was not continued with
                // "and" or "or".
                if (filter.body != null)
                    throw error(token, "Sequences of filter " + name + " must be joined by \"and\" or \"or\"");
                filter.body = sequences();
            } else if (token.is("subsequence")) {
                next();
                Token subName = name();
                if (filter.subsequences.containsKey(subName.text))
                    throw error(subName, "Subsequence " + subName.text + " is declared twice");
                // A subsequence may be declared before or after the filter's sequences; it takes
                // the next id in reading order.
                Sequence sub = new Sequence(nextSequenceId++, subName.text);
                selection(sub);
                filter.subsequences.put(subName.text, sub);
            } else {
                throw error(token, "Expected sequence or subsequence but found " + token);
            }
        }
        expect("}");
        return filter;
    }

    private SequenceCombination sequences() throws InterpretationException
    {
        SequenceCombination result = sequenceTerm();
        while (peek().is("or")) {
            next();
            // "or" is the outer loop, so "and" binds tighter: "s1 or s2 and s3" gives or(s1,
            // and(s2, s3)).
            result = new SequenceCombination(false, result, sequenceTerm());
        }
        return result;
    }

    private SequenceCombination sequenceTerm() throws InterpretationException
    {
        SequenceCombination result = sequence();
        while (peek().is("and")) {
            next();
            result = new SequenceCombination(true, result, sequence());
        }
        return result;
    }

    private SequenceCombination sequence() throws InterpretationException
    {
        expect("sequence");
        // A top-level sequence has no name; Sequence.toString then prints it as "sequence" plus
        // its id.
        Sequence sequence = new Sequence(nextSequenceId++, null);
        selection(sequence);
        return new SequenceCombination(sequence);
    }

    private void selection(Sequence sequence) throws InterpretationException
    {
        expect("selecting");
        // "any" is accepted and discarded; it does not change the Sequence.
        if (peek().is("any"))
            next();
        Token typeToken = next();
        sequence.type = type(typeToken);
        // STATIC and ACTION_OBJECT are valid types elsewhere but cannot be the selected type.
        if (sequence.type == DataType.STATIC || sequence.type == DataType.ACTION_OBJECT)
            throw error(typeToken, typeToken + " cannot be selected");
        if (peek().is("with")) {
            sequence.headWith = with();
            // These two flags are set only on the head with-expression; start and step
            // with-expressions keep both false.
            sequence.headWith.model = sequence.type.isModel();
            sequence.headWith.document = sequence.type.isDocument();
        }
        if (peek().is("containing")) {
            Token token = next();
            if ( !sequence.type.isModel())
                throw error(token, "Only models can be selected as containing something");
            if (peek().is("actionobject")) {
                next();
                // "containing actionobject" is recorded both as the ACTION_OBJECT start symbol and
                // as a separate flag.
                sequence.startSymbol = DataType.ACTION_OBJECT;
                sequence.containingActionObject = true;
            } else {
                Token startToken = next();
                sequence.startSymbol = type(startToken);
                if ( !sequence.startSymbol.isSymbol())
                    throw error(startToken, "Models can only be selected as containing symbols");
            }
            if (peek().is("with"))
                sequence.startWith = with();
        }
        if (peek().is("contained_in_model")) {
            Token token = next();
            if ( !sequence.type.isDocument())
                throw error(token, "Only documents can be selected as contained in a model");
            if (peek().is(":")) {
                next();
                // Either form leaves a string: the ID after ":" or the literal word
                // "actionobject".
                sequence.documentContainedIn = word().text;
            } else {
                expect("actionobject");
                sequence.documentContainedIn = "actionobject";
            }
        }
        // Read after contained_in_model, so a document selection that reaches this ':' is rejected
        // here.
        if (peek().is(":")) {
            Token token = next();
            if (sequence.type.isDocument())
                throw error(token, "A document selection cannot have steps");
            expect("[");
            // The brackets must hold at least one step; "[]" fails inside step.
            sequence.chain.add(step());
            while (peek().is(",")) {
                next();
                sequence.chain.add(step());
            }
            expect("]");
        }
    }

    private Step step() throws InterpretationException
    {
        expect("[");
        boolean forward = true;
        // "<<" marks the step as reversed; the Step stores this as direction false.
        if (peek().is("<<")) {
            next();
            forward = false;
        }
        Step step;
        Token relationToken = word();
        // Returns null for a word that is not a relation, which the next line turns into an error.
        RelationType relation = RelationType.fromScript(relationToken.text);
        if (relation == null)
            throw error(relationToken, relationToken + " is not a relation");
        // For "containing" the comma is optional, so "[containing, X]" and "[containing X]" both
        // parse; other relations require it.
        if (relation == RelationType.CONTAINING) {
            if (peek().is(","))
                next();
        } else {
            expect(",");
        }
        Token targetToken = next();
        DataType target = type(targetToken);
        // ACTION_OBJECT is not rejected, so it may be a step target.
        if (target == DataType.STATIC || target.isDocument())
            throw error(targetToken, targetToken + " cannot be the target of a step");
        step = new Step(relation, target, forward);
        if (peek().is("with")) {
            step.with = with();
            // Only step with-expressions get an owner; head and start ones leave it null.
            step.with.owner = step;
        }
        if (peek().is("in")) {
            next();
            // The name is only stored here; check verifies it against the filter's subsequences.
            step.subsequence = name().text;
        }
        expect("]");
        return step;
    }

    private With with() throws InterpretationException
    {
        expect("with");
        List<WithExpressionNode> postfix = new ArrayList<>();
        conditions(postfix);
        return new With(postfix);
    }

    /**
     * Each operator is appended after its right operand, giving postfix order: "id:a & id:b |
     * habitat:c" yields SPECIFIC a, SPECIFIC b, AND, HABITAT c, OR.
     */
    private void conditions(List<WithExpressionNode> postfix) throws InterpretationException
    {
        conditionTerm(postfix);
        while (peek().is("|")) {
            next();
            conditionTerm(postfix);
            postfix.add(new WithNode(WithExpressionType.OR, "|"));
        }
    }

    private void conditionTerm(List<WithExpressionNode> postfix) throws InterpretationException
    {
        condition(postfix);
        while (peek().is("&")) {
            next();
            condition(postfix);
            postfix.add(new WithNode(WithExpressionType.AND, "&"));
        }
    }

    private void condition(List<WithExpressionNode> postfix) throws InterpretationException
    {
        Token token = next();
        // Parentheses add no node; they only change the order in which operands and operators
        // reach the list.
        if (token.is("(")) {
            conditions(postfix);
            expect(")");
        } else if (token.is("attribute")) {
            Token body = next();
            // This only succeeds when the lexer saw "[{" right after "attribute"; with a space
            // between them the next token is "[" punctuation.
            if (body.kind != Kind.ATTRIBUTE_BODY)
                throw error(body, "Expected [{ after attribute but found " + body);
            // The body is stored with its "[{", "}]" and backslash escapes as written.
            postfix.add(new WithNode(WithExpressionType.ATTRIBUTE, body.text));
        } else if (token.is("id")) {
            expect(":");
            // The "id" keyword becomes a SPECIFIC node holding the word after ':'.
            postfix.add(new WithNode(WithExpressionType.SPECIFIC, word().text));
        } else if (token.is("habitat")) {
            expect(":");
            postfix.add(new WithNode(WithExpressionType.HABITAT, word().text));
        } else if (token.is("documenttype")) {
            expect(":");
            postfix.add(new WithNode(WithExpressionType.DOCUMENTTYPE, word().text));
        } else {
            throw error(token, "Expected a condition but found " + token);
        }
    }

    private DataType type(Token token) throws InterpretationException
    {
        // Only WORD tokens can name a type, so punctuation or END gives the "Expected a type"
        // error instead of a lookup.
        DataType type = token.kind == Kind.WORD ? DataType.fromScript(token.text) : null;
        if (type == null)
            throw error(token, "Expected a type but found " + token);
        return type;
    }

    private Token name() throws InterpretationException
    {
        return word();
    }

    private Token word() throws InterpretationException
    {
        Token token = next();
        if (token.kind != Kind.WORD)
            throw error(token, "Expected a name but found " + token);
        return token;
    }

    private void expect(String text) throws InterpretationException
    {
        Token token = next();
        // The comparison ignores case, so "LIST" satisfies expect("list").
        if ( !token.is(text))
            throw error(token, "Expected '" + text + "' but found " + token);
    }

    private Token peek()
    {
        return tokens.get(index);
    }

    private Token next()
    {
        Token token = tokens.get(index);
        // Repeated calls at the end keep returning END, so no loop can read past the list.
        if (token.kind != Kind.END)
            index++;
        return token;
    }

    private static InterpretationException error(Token token, String message)
    {
        return new InterpretationException(message + " (" + token.position() + ")");
    }
}
