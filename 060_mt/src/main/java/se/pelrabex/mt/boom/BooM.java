package se.pelrabex.mt.boom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import se.pelrabex.mt.boom.context.Context;

/**
 * A simple boolean matching engine for evaluating rule sets on an entity.
 * An expression is parsed once and can then be evaluated against a {@link Context}
 * that supplies the values of named identifiers.
 *
 * Expressions are written in postfix form: the operands come first, followed by the operator.
 * Boolean combinations are enclosed in parentheses, e.g.
 * (#VAR 2 > $NAME [foo] =I OR)
 *
 * Operands:
 *  - #identifier A numeric value looked up in the context.
 *  - $identifier A string value looked up in the context.
 *  - Numbers, e.g. 2 or 7.5
 *  - Literal strings enclosed in '[' and ']'. A '\' escapes the following character.
 *
 * Binary operators:
 *  - <, >, <=, >= Comparison of numeric values.
 *  - = Equality of string values, or numeric values. No type conversions.
 *  - =I Case-insensitive equality.
 *  - ~ String contains value
 *  - ~I String contains value, case insensitive.
 *  - ^ String contains value as word. a word being a value at word boundary, and without trailing word characters.
 *  - ^I String contains value as word. a word being a value at word boundary, and without trailing word characters. Ignore case.
 *  - AND, OR Boolean combination of two terms.
 *
 * Unary operators:
 *  - ? Value is absent/empty. Can be used on both strings and numbers.
 *  - NOT Negation of a term.
 */
public class BooM {
    
    /**
     * Tokens as understood by the lex.
     */
    enum Token {
        GT, GTE, LT, LTE,
        EQ, EQI,
        CONTAINS, CONTAINSI,
        CONTAINS_WB, CONTAINS_WBI,
        IS_EMPTY, NOT,
        OR, AND,
        LP, RP,
        /**
         * Comparables carry the name after '#' or '$'. STRING carries the bracket content without
         * the brackets.
         */
        N_COMPARABLE, S_COMPARABLE,
        STRING,
        NUMBER
    }
    
    /**
     * Provides information about the lexed token.
     */
    static class TokenInfo {
        public final Token token;
        public final int pos;
        public final String value;
        public TokenInfo(Token token, int pos, String value) {
            this.token = token;
            this.pos = pos;
            this.value = value;
        }

        @Override
        public String toString() {
            return token.name() + " @ " + pos + " : " + value;
        }
    }

    /**
     * Provides an empty payload for internal context lookups.
     */
    private static Context literalContext = Context.createContext(str -> Optional.empty(), d -> Optional.empty());
    
    /**
     * Digits, an optional '.', then optional digits: "7", "7." and "7.5" match. There is no sign
     * or exponent.
     */
    private final static String NUMBER_REGEXP = "[0-9]+[\\.]?([0-9])*";
    /**
     * A letter or digit first, then letters, digits or '-', ASCII only.
     */
    private final static String IDENTIFIER_REGEXP = "[a-zA-Z0-9]+[a-zA-Z0-9\\-]*";

    /**
     * Parses a boolean expression and returns a successful ParseResult.
     * Throws if any syntax error is detected.
     * @param expression
     * @return a successful parse result holding the parse tree.
     */
    public static ParseResult parseAndThrow(String expression) throws ParseException, LexException {
        ParseNode<Boolean> parseTree = parseExpression(expression);
        return ParseResult.success(parseTree);
    }

    /**
     * Parses the expression, returning an error result on parse errors. Will log the exception
     * using the java.util Logger of this class.
     * @param expression
     * @return
     */
    public static ParseResult parseLogException(String expression) {
        try {
            return parseAndThrow(expression);
        } catch (BooM.ParseException | BooM.LexException ex) {
            // Only lexer and parser errors become an error result; other exceptions propagate.
            Logger.getLogger(BooM.class.getName()).log(Level.WARNING, "", ex);
            return ParseResult.error(ex.getMessage());
        }
    }
    
    public static ParseResult parse(String expression) {
        try {
            return parseAndThrow(expression);
        } catch (BooM.ParseException | BooM.LexException ex) {
            return ParseResult.error(ex.getMessage());
        }
    }

    /**
     * Extracts a Matcher for evaluating the entity down a ParseNode tree.
     * @param parseResult the parse result from which a Matcher is requested.
     * @return a Matcher enabling running the parsed expression.
     */
    public static Matcher matcher(final ParseResult parseResult) {
        return new Matcher(parseResult);
    }

    /**
     * Allows the traversal of the expression for the purpose of rewriting it.
     * Operations applied must leave the tree in a valid state, i.e. operator
     * and comparable type nodes can not be removed or changed to another type.
     * Only numerical and string values may be switched, similar to how for
     * instance N_COMPARABLE cn be changed to NUMBER. This restriction is
     * not enforced in any way.
     * @param parseResult
     * @param consumer
     */
    public static void rewrite(final ParseResult parseResult, final Consumer<ParseNode<?>> consumer) {
        ParseNode<?> root = parseResult.getParseTree().get();
        rewrite(root, consumer);
    }

    /**
     * Returns all identifiers that are used as strings.
     * @param parseResult
     * @return
     */
    public static Set<String> stringIdentifiers(ParseResult parseResult) {
        return identifiers(parseResult, ParseNode.NodeType.STRING_COMPARABLE);
    }

    /**
     * Returns all identifiers that are used as numbers.
     * @param parseResult
     * @return
     */
    public static Set<String> numberIdentifiers(ParseResult parseResult) {
        return identifiers(parseResult, ParseNode.NodeType.NUMBER_COMPARABLE);
    }

    /**
     * Gets all string literals used in the parsing of the tree.
     * @param parseResult
     * @return
     */
    public static Set<String> stringLiterals(final ParseResult parseResult) {
        // Optional.get throws NoSuchElementException for a failed parse, here and in
        // numberLiterals and rewrite. identifiers reports IllegalArgumentException instead.
        return stringLiterals(parseResult.getParseTree().get(), new HashSet<>());
    }

    /**
     * Enumerates all numeric literals in the expression.
     * @param parseResult
     * @return
     */
    public static Set<Double> numberLiterals(final ParseResult parseResult) {
        return numberLiterals(parseResult.getParseTree().get(), new HashSet<>());
    }
    
    private static Set<Double> numberLiterals(final ParseNode<?> root, final Set<Double> acc) {
        root.children().forEach(node -> numberLiterals(node, acc));
        if(root.getType() == ParseNode.NodeType.NUMBER_COMPARABLE) {
            // literalContext resolves every name to empty, so only literal nodes add a value and
            // identifiers are skipped. Duplicates collapse, so "2" and "2.0" give one entry.
            root.getPayload(literalContext).ifPresent(e -> acc.add((Double) e));
        }
        return acc;
    }
    
    private static Set<String> stringLiterals(final ParseNode<?> root, final Set<String> acc) {
        root.children().forEach(node -> stringLiterals(node, acc));
        if(root.getType() == ParseNode.NodeType.STRING_COMPARABLE) {
            // As for numbers, only literals contribute; "[a]" used twice gives one entry.
            root.getPayload(literalContext).ifPresent(e -> acc.add((String) e));
        }
        return acc;
    }
    
    /**
     * Post-order: children are visited before their parent, and each node exactly once.
     */
    private static void rewrite(final ParseNode<?> root, final Consumer<ParseNode<?>> consumer) {
        root.children().forEach(node -> rewrite(node, consumer));
        consumer.accept(root);
    }

    /**
     * "#x" and "$x" are separate kinds, so a name used with both sigils appears in both sets.
     */
    private static Set<String> identifiers(ParseResult parseResult, ParseNode.NodeType type) {
        final ParseNode pn = parseResult.getParseTree()
                .orElseThrow(() -> new IllegalArgumentException("The parse result represents a failed parse."));
        final Set<String> result = new HashSet<>();
        rewrite(pn, node -> {
            // A name used several times appears once in the set.
            if(node.getType() == type && node.isIdentifier()) {
                result.add(node.getIdentifier().get());
            }
        });
        return result;
    }
    
    /**
     * Lex the expression.
     * Note that whitespace and reserved characters inside `[ ]` are part of the string value.
     * @param expression
     * @return The lexed tokens. Throws a LexException on an unexpected character.
     */
    static List<TokenInfo> lex(final String expression) {
       final List<TokenInfo> tokens = new ArrayList<>();
       final List<String> compoundToken = new ArrayList<>();
       // Single-element arrays let the lambdas below update shared state, since captured locals
       // must be effectively final.
       final int[] pos = new int[] {0};
       final boolean[] escapedString = new boolean[]{ false };
       final Token[] ongoing = new Token[]{null};

       // if emit is called and the compoundToken is non-empty, there was at least one non-partially accepted character
       // before new instances were accepted! If pushing comparables trough here, these would be emitted.
       // So the comparables are proactively emitted beforehand
       Consumer<TokenInfo> emit = t -> {
           // Flushing ongoing clears its characters first, so anything left here is unfinished
           // keyword letters. Input such as "NO?" or "AN(" therefore fails at this point.
           if(compoundToken.isEmpty()) {
               tokens.add(t);
                ongoing[0] = null;
           } else {
               throw new BooM.LexException("Lex error. Expected non-compound token near position: " + t.pos
                       + ". Current compound is " + compoundToken.stream().collect(Collectors.joining()));
           }
       };

       Runnable emitOngoing = () -> {
            if(ongoing[0] == null) {
                return;
            }
            final String ident = compoundToken.stream()
                    .reduce("", (str, cha) -> str+cha, (a, b) -> a);
            compoundToken.clear();
            // The position points back to the first accumulated character. For "#ab " flushed at
            // the space (index 3) it is 3 - 2 = 1, the 'a'. Brackets of a string are not counted.
            emit.accept(new BooM.TokenInfo(ongoing[0], pos[0] - ident.length(), ident));
            ongoing[0] = null;
       };

       expression.codePoints().forEach(ch -> {
           // This chain only settles a pending one-character operator. When the current character
           // does not extend it, the operator is flushed and control falls through, so the chain
           // below handles the same character again. For example "<(" yields LT, then LP.
           if(ongoing[0] == Token.EQ) {
               // A following 'I' turns the operator into its case-insensitive form. The 'I' is
               // consumed with it and never seen as a character of its own.
               if(ch == 'I') {
                   compoundToken.clear();
                   emit.accept(new BooM.TokenInfo(Token.EQI, pos[0], "=I"));
                   ongoing[0] = null;
                   pos[0]++;
                   return;
               }
               else {
                   emitOngoing.run();
               }
           } else if(ongoing[0] == Token.CONTAINS) {
               if(ch == 'I') {
                   compoundToken.clear();
                   emit.accept(new BooM.TokenInfo(Token.CONTAINSI, pos[0], "~I"));
                   ongoing[0] = null;
                   pos[0]++;
                   return;
               }
               else {
                   emitOngoing.run();
               }
           } else if(ongoing[0] == Token.CONTAINS_WB) {
               if(ch == 'I') {
                   compoundToken.clear();
                   emit.accept(new BooM.TokenInfo(Token.CONTAINS_WBI, pos[0], "^I"));
                   ongoing[0] = null;
                   pos[0]++;
                   return;
               }
               else {
                   emitOngoing.run();
               }
           } else if(ongoing[0] == Token.STRING && ch == '\\' && !escapedString[0]) {
               // A backslash is dropped and marks the next character as literal. The flag only
               // matters for ']', so "[a\]b]" yields the string a]b instead of ending at the first
               // ']'.
               escapedString[0] = true;
               pos[0]++;
               return;
           } else if(ongoing[0] == Token.LT) {
               // Same lookahead as for 'I' above, giving "<=" as one token; ">=" works the same
               // way below.
               if(ch == '=') {
                   compoundToken.clear();
                   emit.accept(new BooM.TokenInfo(Token.LTE, pos[0], "<="));
                   ongoing[0] = null;
                   pos[0]++;
                   return;
               }
               else {
                  emitOngoing.run();
               }
           }
           else if(ongoing[0] == Token.GT) {
               if(ch == '=') {
                   compoundToken.clear();
                   emit.accept(new BooM.TokenInfo(Token.GTE, pos[0], ">="));
                   ongoing[0] = null;
                   pos[0]++;
                   return;
               }
               else {
                  emitOngoing.run();
               }
           }
           
           // Operator characters end an identifier or number without a space, so "#a>" yields
           // N_COMPARABLE a, then GT. Inside a string they are plain text.
           if(ch == '>' && ongoing[0] != Token.STRING) {
               emitOngoing.run();
               ongoing[0] = Token.GT;
               compoundToken.add(">");
           }
           else if(ch == '<' && ongoing[0] != Token.STRING) {
               emitOngoing.run();
               ongoing[0] = Token.LT;
               compoundToken.add("<");
           }
           else if(ch == '=' && ongoing[0] != Token.STRING) {
               emitOngoing.run();
               ongoing[0] = Token.EQ;
               compoundToken.add("=");
           }
           else if(ch == '~' && ongoing[0] != Token.STRING) {
               emitOngoing.run();
               ongoing[0] = Token.CONTAINS;
               compoundToken.add("~");
           }
           else if(ch == '^' && ongoing[0] != Token.STRING) {
               emitOngoing.run();
               ongoing[0] = Token.CONTAINS_WB;
               compoundToken.add("^");
           }
           else if(ch == '(' && ongoing[0] != Token.STRING) {
               emitOngoing.run();
               emit.accept(new BooM.TokenInfo(Token.LP, pos[0], "("));
           }
           else if(ch == ')' && ongoing[0] != Token.STRING) {
               emitOngoing.run();
               emit.accept(new BooM.TokenInfo(Token.RP, pos[0], ")"));
           }
           else if(ch == '?' && ongoing[0] != Token.STRING) {
               emitOngoing.run();
               emit.accept(new BooM.TokenInfo(Token.IS_EMPTY, pos[0], "?"));
           }
           else if(ch == 'N' && ongoing[0] == null) { // Start accumulating, end of partial will be checked at end of block
                // Only upper-case keyword letters are collected here. Any other bare letter,
                // including a lower-case "and", falls through to the error below. Inside strings
                // and identifiers these letters are plain text because ongoing is set.
                compoundToken.add("N");
           } else if(ch == 'O' && ongoing[0] == null) {
                compoundToken.add("O");
            } else if(ch == 'T' && ongoing[0] == null) {
                compoundToken.add("T");
           } else if(ch == 'R' && ongoing[0] == null) {
                compoundToken.add("R");
           } else if(ch == 'A' && ongoing[0] == null) {
                compoundToken.add("A");
            } else if(ch == 'D' && ongoing[0] == null) {
                compoundToken.add("D");
           }
           else if(ch == '[' && ongoing[0] != Token.STRING) {
               emitOngoing.run();
               ongoing[0] = Token.STRING;
           }
           else if(ch == '#' && ongoing[0] != Token.STRING) {
               emitOngoing.run();
               ongoing[0] = Token.N_COMPARABLE;
           }
           else if(ch == '$' && ongoing[0] != Token.STRING) {
               emitOngoing.run();
               ongoing[0] = Token.S_COMPARABLE;
           }

           // A digit outside of any other token starts a number literal
           else if(Pattern.matches(NUMBER_REGEXP, ""+(char)ch) && ongoing[0] == null) {
                // For a single character the number pattern only matches a digit, so a number
                // literal always starts with one; ".5" is rejected.
                ongoing[0] = Token.NUMBER;
                compoundToken.add(new String(Character.toChars(ch)));
           }
           else if(ch == ']' && ongoing[0] == Token.STRING && !escapedString[0]) {
               emitOngoing.run();
           }
           else if(ch == ' ' && (ongoing[0] == Token.N_COMPARABLE || ongoing[0] == Token.NUMBER || ongoing[0] == Token.S_COMPARABLE)) {
               // Only a plain space ends a number or identifier. A tab or newline right after one
               // fails both prefix checks and reaches the error below.
               emitOngoing.run();
           }
           // add to the identifier number compound if it matches the entire indetifier or a prefix of it!
           else if((ongoing[0] == Token.N_COMPARABLE || ongoing[0] == Token.NUMBER || ongoing[0] == Token.S_COMPARABLE)
                   && (isNumberPrefix(compoundToken, ch) || (ongoing[0] != Token.NUMBER && isIdentifierPrefix(compoundToken, ch)))) {
               // Each added character must keep the whole text matching one pattern, so "#-a"
               // fails on '-'. A digit-only name may carry one decimal point, e.g. #1.5. Other
               // names allow letters, digits and '-' after the first character.
               compoundToken.add(new String(Character.toChars(ch)));
               
           }
           else if(ongoing[0] == Token.STRING){
                compoundToken.add(new String(Character.toChars(ch)));
               escapedString[0] = false; // Escape only lasts one step
           }
           else if(!isWhiteSpace(ch) || (isWhiteSpace(ch) && ongoing[0] != null)) { // whitespace is only accepted between tokens
               // Whitespace is accepted only while no token is in progress; a string has already
               // taken it as content above.
               throw new LexException("Unexpected character '" + (char)ch + "' near position " + pos[0] + ".");
           }
            
            // Gather and consume token fragments
            final String compound = compoundToken.stream()
                    .reduce("", (str, cha) -> str+cha, (a, b) -> a)
                    .trim();

            // Keyword letters collect only while nothing else is in progress and are checked after
            // every character, so "NOTOR" lexes as NOT followed by OR. The token is added directly
            // because emit would reject the fragment list that holds the keyword itself. pos minus
            // 2 points at the keyword's first letter.
            if(ongoing[0] == null && compound.equals("NOT")) {
               tokens.add(new BooM.TokenInfo(Token.NOT, pos[0]-2, "NOT"));
               compoundToken.clear();
               ongoing[0] = null;
           }

            else if(ongoing[0] == null && compound.equals("OR")) {
               // pos minus 1 points at the first letter of the two-letter keyword.
               tokens.add(new BooM.TokenInfo(Token.OR, pos[0]-1, "OR"));
               compoundToken.clear();
               ongoing[0] = null;
           }

            else if(ongoing[0] == null && compound.equals("AND")) {
                tokens.add(new BooM.TokenInfo(Token.AND, pos[0]-2, "AND"));
                compoundToken.clear();
                ongoing[0] = null;
            }

            pos[0]++;
        });

       // End of stream, finish the current token in progress. If a partial detection was still ongoing, produce a string to be matched as token.
        if(ongoing[0] != null) {
            // Flushes what is still pending at end of input, e.g. the trailing '>' of "#a 2 >",
            // which no later character would flush. The position reported here is the end of
            // input, not the token start.
            final String compound = compoundToken.stream()
                .reduce("", (str, cha) -> str+cha, (a, b) -> a)
                .trim();
            compoundToken.clear();
            emit.accept(new TokenInfo(ongoing[0], pos[0], compound));
            ongoing[0] = null;
        } else if(!compoundToken.isEmpty()) {
            throw new LexException("Lex error. Incomplete token at end of input near position " + pos[0]
                    + ". Current compound is " + String.join("", compoundToken));
        }

       return tokens;
    }

    private static boolean isWhiteSpace(int ch) {
        return ch == ' ' || ch == '\n' || ch == '\t' || ch == '\r';
    }

    private static boolean isNumberPrefix(List<String> soFar, int incoming) {
       final String prefix = soFar.stream()
               .reduce("", (str, cha) -> str+cha, (a, b) -> a);
       return Pattern.matches(NUMBER_REGEXP, prefix + (char)(incoming));
    }

    private static boolean isIdentifierPrefix(List<String> soFar, int incoming) {
        final String prefix = soFar.stream()
                .reduce("", (str, cha) -> str+cha, (a, b) -> a);
        return Pattern.matches(IDENTIFIER_REGEXP, prefix + (char)(incoming));
     }

    private static BooM.TokenInfo peek(List<BooM.TokenInfo> tokens) {
        if(tokens.isEmpty()) {
            throw new BooM.ParseException("Unexpected EOF");
        }
        return tokens.get(0);
    }

    private static BooM.TokenInfo next(List<BooM.TokenInfo> tokens) {
        if(tokens.isEmpty()) {
            throw new BooM.ParseException("Unexpected EOF");
        }
        return tokens.remove(0);
    }
    
    /**
     * The whole input must form a single term. "#a 2 > #b 3 <" fails with leftover tokens, so
     * combinations need enclosing parentheses.
     */
    private static ParseNode<Boolean> parseExpression(final String expression) {
        final List<BooM.TokenInfo> tokens = BooM.lex(expression);
        final ParseNode<Boolean> result = boolTerm(tokens);
        if(tokens.isEmpty()) {
            return result;
        }
        else {
            throw new BooM.ParseException("Expected EOF but found: '" + tokens.get(0).token + "'.");
        }
    }
    
    /**
     * A term is a relation, "(term)", "(term NOT)" or "(term term AND|OR)". A group holds at most
     * two terms, so three relations a, b, c need nesting, e.g. "((a b AND) c OR)".
     */
    private static ParseNode<Boolean> boolTerm(final List<BooM.TokenInfo> tokens) {
        BooM.TokenInfo t = peek(tokens);
        if(t.token != BooM.Token.N_COMPARABLE && t.token != BooM.Token.NUMBER
                && t.token != BooM.Token.S_COMPARABLE && t.token != BooM.Token.STRING) {
           if(t.token == BooM.Token.LP) {
               next(tokens);
               ParseNode<Boolean> operand = BooM.boolTerm(tokens);
               // Look for an unary token and finish of!
               t = peek(tokens);
               ParseNode<Boolean> result; // possibly NOT(...)
                if(null == t.token) {
                    result = binaryTerm(tokens, operand);
                }
                else {
                    switch(t.token) {
                    case NOT:
                        next(tokens);
                        result = unaryTerm(tokens, operand);
                        break;
                    case RP:
                        // Expect to be unitary!
                        next(tokens);
                        // "(term)" returns the inner term unwrapped. The ')' is consumed here, so
                        // the closing check below is not reached.
                        return operand;
                    default:
                        result = binaryTerm(tokens, operand);
                        break;
                    }
                }
                // the parenthesized term must be closed by )
                t = peek(tokens);
                if(t.token != BooM.Token.RP) {
                    throw new BooM.ParseException("Expected ) but found : '" + t.value + "'.");
                }
                else {
                    next(tokens);
                }
                // LP branches always represent a terminal expression
                return result;
           }
           else {
               throw new BooM.ParseException("Expected [(, $, [, #, Number, String] but found : '" + t.value + "'");
           }
        }
        return relation(tokens);
    }
    
    /**
     * NOT is already consumed here; the caller checks the closing ')'.
     */
    private static ParseNode<Boolean> unaryTerm(final List<BooM.TokenInfo> tokens, final ParseNode<Boolean> operand) {
        return new BooleanNot(operand);
    }
    
    /**
     * Operators follow their operands, so the right term is parsed before AND or OR is looked at.
     * The caller still expects the closing ')'.
     */
    private static ParseNode binaryTerm(final List<BooM.TokenInfo> tokens, final ParseNode lhs) {
        final ParseNode rhs = boolTerm(tokens);
        BooM.TokenInfo t = peek(tokens);
        if(t.token == BooM.Token.OR) {
            next(tokens);
            return new BooleanOr(lhs, rhs);
        }
        else if(t.token == BooM.Token.AND) {
            next(tokens);
            return new BooleanAnd(lhs, rhs);
        }
        else {
            throw new BooM.ParseException("Expected [OR, AND] but found : '" + t.value + "'.");
        }
    }
    
    private static ParseNode relation(final List<BooM.TokenInfo> tokens) {
        BooM.TokenInfo t = peek(tokens);
        if(null != t.token) switch (t.token) {
            case LP:
                next(tokens);
                ParseNode result = relation(tokens);
                t = peek(tokens);
                if(t.token != BooM.Token.RP) {
                    throw new BooM.ParseException("Expected ) but found : '" + t.value + "'.");
                }
                else {
                    return result;
                }
            case N_COMPARABLE:
            case NUMBER:
                return numberFunction(tokens);
            case S_COMPARABLE:
            case STRING:
                return stringFunction(tokens);
            default:
                break;
        }
        throw new BooM.ParseException("Expected [(, Number, String] but found : '" + t.value + "'"); // eof
    }
    
    private static ParseNode stringFunction(final List<BooM.TokenInfo> tokens) {
        BooM.BooleanSComparable lhs = sComparable(tokens);
       return stringRelOp(tokens, lhs);
    }
    
    private static ParseNode stringRelOp(final List<BooM.TokenInfo> tokens, final BooleanSComparable lhs) {
        BooM.TokenInfo t = peek(tokens);
        // Both operands must be string comparables. A number on the right, as in "$a 2 =", fails
        // because there is no conversion between the two kinds.
        if(t.token == BooM.Token.S_COMPARABLE || t.token == BooM.Token.STRING) {
            final BooleanSComparable rhs = sComparable(tokens);
            t = peek(tokens);
            if(t.token == BooM.Token.EQ || t.token == BooM.Token.EQI) {
                next(tokens);
                return new BooleanSRelOp(t.token==BooM.Token.EQI, lhs, rhs);
            }
            if(t.token == BooM.Token.CONTAINS || t.token == BooM.Token.CONTAINSI) {
                next(tokens);
                return new BooleanContainsRelOp(t.token==BooM.Token.CONTAINSI, lhs, rhs);
            }
            if(t.token == BooM.Token.CONTAINS_WB || t.token == BooM.Token.CONTAINS_WBI) {
                next(tokens);
                return new BooleanContainsWordBoundryRelOp(t.token==BooM.Token.CONTAINS_WBI, lhs, rhs);
            }
        } else if(t.token == BooM.Token.IS_EMPTY) {
            // '?' takes only the left operand, as in "$name ?".
            next(tokens);
            return new BooleanEmpty(lhs);
        }
        throw new BooM.ParseException("Expected [=, =I, ~, ~I, ^, ^I, ?] but found : '" + t.value + "'");
    }
    
    private static ParseNode numberFunction(final List<BooM.TokenInfo> tokens) {
        BooM.BooleanNComparable lhs = nComparable(tokens);
        return numberRelOp(tokens, lhs);
    }
    
    private static ParseNode numberRelOp(final List<BooM.TokenInfo> tokens, final BooleanNComparable lhs) {
        BooM.TokenInfo t = peek(tokens);
        if(t.token == BooM.Token.N_COMPARABLE || t.token == BooM.Token.NUMBER) {
            final BooleanNComparable rhs = nComparable(tokens);
            t = peek(tokens);
            if(t.token == BooM.Token.EQ || t.token == BooM.Token.GT || t.token == BooM.Token.LT || t.token == BooM.Token.LTE || t.token == BooM.Token.GTE) {
                next(tokens);
                // The token's text, not its enum constant, becomes the node's operator.
                return new BooleanNRelOp(t.value, lhs, rhs);
            }
        } else if(t.token == BooM.Token.IS_EMPTY) {
            next(tokens);
            return new BooleanEmpty(lhs);
        }
        throw new BooM.ParseException("Expected [<, >, <=, >=, =, ?] but found : '" + t.value + "'");
    }
    
    private static BooleanNComparable nComparable(final List<BooM.TokenInfo> tokens) {
        BooM.TokenInfo t = peek(tokens);
        if(t.token == BooM.Token.N_COMPARABLE) {
            next(tokens);
            return new BooleanNComparable(t.value);
        }
        else if(t.token == BooM.Token.NUMBER) {
            return number(tokens);
        }
        throw new BooM.ParseException("Expected [Number] but found : '" + t.value + "'");
    }
    
    private static BooleanSComparable sComparable(final List<BooM.TokenInfo> tokens) {
        BooM.TokenInfo t = peek(tokens);
        if(t.token == BooM.Token.S_COMPARABLE) {
            next(tokens);
            return new BooleanSComparable(t.value, true);
        }
        else if(t.token == BooM.Token.STRING) {
            return string(tokens);
        }
        throw new BooM.ParseException("Expected [String] but found : '" + t.value + "'");
    }
    
    private static BooleanSComparable string(final List<BooM.TokenInfo> tokens) {
        BooM.TokenInfo t = peek(tokens);
        if(t.token == BooM.Token.STRING) {
            next(tokens);
            return new BooleanSComparable(t.value, false);
        }
        throw new BooM.ParseException("Expected [ but found : '" + t.value + "'");
    }
    
    private static BooleanNComparable number(final List<BooM.TokenInfo> tokens) {
        BooM.TokenInfo t = peek(tokens);
        if(t.token == BooM.Token.NUMBER) {
            next(tokens);
            // The lexed text may end in '.', e.g. "7." parses to 7.0.
            return new BooleanNComparable(Double.parseDouble(t.value));
        }
        throw new BooM.ParseException("Expected Number but found : '" + t.value + "'"); // eof
    }

    /**
     * Inverts the single operand of "(term NOT)".
     */
    private static class BooleanNot implements ParseNode<Boolean> {
        private final ParseNode<Boolean> operand;
        public BooleanNot(ParseNode<Boolean> operand) {
            this.operand = operand;
        }
        @Override
        public Boolean eval(Context context) {
            return !operand.eval(context);
        }

        @Override
        public Optional<String> getPayload(Context context) {
            return Optional.of("NOT"); // shouldn't be fetched anyway
        }

        @Override
        public ParseNode.NodeType getType() {
            return ParseNode.NodeType.BOOLEAN_OPERATOR;
        }

        @Override
        public List<ParseNode> children() {
            return Arrays.asList(operand);
        }
    }

    /**
     * Unary '?' node, applied to either a string or a number comparable.
     */
    private static class BooleanEmpty implements ParseNode<Boolean> {
        private final ParseNode operand;
        public BooleanEmpty(ParseNode operand) {
            this.operand = operand;
        }
        @Override
        public Boolean eval(Context context) {
            // Only an absent value counts as empty; the text itself is not inspected. A literal is
            // always present, so "[] ?" is false.
            return !operand.getPayload(context).isPresent();
        }

        @Override
        public Optional<String> getPayload(Context context) {
            return Optional.of("?"); // shouldn't be fetched anyway
        }

        @Override
        public ParseNode.NodeType getType() {
            return ParseNode.NodeType.BOOLEAN_OPERATOR;
        }

        @Override
        public List<ParseNode> children() {
            return Arrays.asList(operand);
        }
    }

    /**
     * Specifies boolean OR operation lhs || rhs.
     */
    private static class BooleanOr implements ParseNode<Boolean> {
        private final ParseNode<Boolean> lhs;
        private final ParseNode<Boolean> rhs;
        
        public BooleanOr(final ParseNode<Boolean> lhs, final ParseNode<Boolean> rhs) {
            this.lhs = lhs;
            this.rhs = rhs;
        }
        
        @Override
        public Boolean eval(Context context) {
            // || short-circuits, so the right term and its context lookups are skipped when the
            // left is true.
            return lhs.eval(context) || rhs.eval(context);
        }

        @Override
        public Optional<String> getPayload(Context context) {
            return Optional.of("OR"); // shouldn't be fetched anyway
        }

        @Override
        public ParseNode.NodeType getType() {
            return ParseNode.NodeType.BOOLEAN_OPERATOR;
        }

        @Override
        public List<ParseNode> children() {
            return Arrays.asList(lhs, rhs);
        }
    }
    
    /**
     * Specifies boolean AND operation lhs && rhs.
     */
    private static class BooleanAnd implements ParseNode<Boolean> {
        
        private final ParseNode<Boolean> lhs;
        private final ParseNode<Boolean> rhs;
        
        public BooleanAnd(final ParseNode<Boolean> lhs, final ParseNode<Boolean> rhs) {
            this.lhs = lhs;
            this.rhs = rhs;
        }

        @Override
        public Boolean eval(Context context) {
            // && short-circuits, so the right term is skipped when the left is false.
            return lhs.eval(context) && rhs.eval(context);
        }

        @Override
        public List<ParseNode> children() {
            return Arrays.asList(lhs, rhs);
        }

        @Override
        public Optional<String> getPayload(Context context) {
            return Optional.of("AND"); // shouldn't be fetched anyway
        }

        @Override
        public ParseNode.NodeType getType() {
            return ParseNode.NodeType.BOOLEAN_OPERATOR;
        }
    }
    
    /**
     * Defines a relation between two numeric values that can be identifiers (resolved) or literals (unchanged).
     */
    private static class BooleanNRelOp implements ParseNode<Boolean> {
        
        private final BooleanNComparable lhs;
        private final BooleanNComparable rhs;
        private final String operator;
        
        public BooleanNRelOp(final String operator, BooleanNComparable lhs, BooleanNComparable rhs) {
            this.operator = operator;
            this.lhs = lhs;
            this.rhs = rhs;
        }
        
        @Override
        public Boolean eval(Context context) {
            Optional<Double> leftOp = lhs.eval(context);
            Optional<Double> rightOp = rhs.eval(context);
            // An absent value on either side makes the relation false, so "(#x 2 > NOT)" is true
            // when x is absent. String relations follow the same rule.
            if(leftOp.isPresent() && rightOp.isPresent()) {
                Double left = leftOp.get();
                Double right = rightOp.get();
                // Double.compareTo is used, so -0.0 sorts below 0.0 and NaN equals NaN, unlike the
                // primitive operators. With x = -0.0, "#x 0 =" is false and "#x 0 <" is true.
                int result = left.compareTo(right);
                if(operator.equals(">")) {
                    return result > 0;
                }
                else if(operator.equals("<")) {
                    return result < 0;
                }
                else if(operator.equals(">=")) {
                    return result >= 0;
                }
                else if(operator.equals("<=")) {
                    return result <= 0;
                }
                else {
                    // Any operator text other than the four comparisons is treated as equality.
                    return result == 0;
                }
            }
            else {
                return false;
            }
        }

        @Override
        public Optional<String> getPayload(Context context) {
            return Optional.of(operator);
        }

        @Override
        public ParseNode.NodeType getType() {
            return ParseNode.NodeType.NUMBER_OPERATOR;
        }

        @Override
        public List<ParseNode> children() {
            return Arrays.asList(lhs, rhs);
        }
    }
    
   /**
     * Defines an equality between two strings.
     */
    private static class BooleanSRelOp implements ParseNode<Boolean> {
        private final BooleanSComparable lhs;
        private final BooleanSComparable rhs;
        private final boolean ignoreCase;
        
        public BooleanSRelOp(final boolean ignoreCase, final BooleanSComparable lhs, final BooleanSComparable rhs) {
            this.ignoreCase = ignoreCase;
            this.lhs = lhs;
            this.rhs = rhs;
        }
        
        @Override
        public Boolean eval(Context context) {
            Optional<String> leftOp = lhs.eval(context);
            Optional<String> rightOp = rhs.eval(context);
            if(leftOp.isPresent() && rightOp.isPresent()) {
                String left = leftOp.get();
                String right = rightOp.get();
                if(ignoreCase) {
                    return left.equalsIgnoreCase(right);
                }
                return left.equals(right);
            }
            else {
                return false;
            }
        }

        @Override
        public Optional<String> getPayload(Context context) {
            return Optional.of(ignoreCase ? "=I" : "=");
        }

        @Override
        public ParseNode.NodeType getType() {
            return ParseNode.NodeType.STRING_OPERATOR;
        }

        @Override
        public List<ParseNode> children() {
            return Arrays.asList(lhs, rhs);
        }
    }

   /**
     * Defines an contains relation between two strings.
     */
    private static class BooleanContainsRelOp implements ParseNode<Boolean> {
        private final BooleanSComparable lhs;
        private final BooleanSComparable rhs;
        private final boolean ignoreCase;
        
        public BooleanContainsRelOp(final boolean ignoreCase, final BooleanSComparable lhs, final BooleanSComparable rhs) {
            this.ignoreCase = ignoreCase;
            this.lhs = lhs;
            this.rhs = rhs;
        }
        
        @Override
        public Boolean eval(Context context) {
            Optional<String> leftOp = lhs.eval(context);
            Optional<String> rightOp = rhs.eval(context);
            if(leftOp.isPresent() && rightOp.isPresent()) {
                String left = leftOp.get();
                String right = rightOp.get();
                if(ignoreCase) {
                    return left.toLowerCase().contains(right.toLowerCase());
                }
                return left.contains(right);
            }
            else {
                return false;
            }
        }

        @Override
        public Optional<String> getPayload(Context context) {
            return Optional.of(ignoreCase ? "~I" : "~");
        }

        @Override
        public ParseNode.NodeType getType() {
            return ParseNode.NodeType.STRING_OPERATOR;
        }

        @Override
        public List<ParseNode> children() {
            return Arrays.asList(lhs, rhs);
        }
    }
    
    /**
     * Defines an contains _word_ relation between two strings. A word is something being
     * on a word boundary in the left string. So the right side must be a complete word matching
     * set of characters. Word characters directly after the said match indicate no word match.
     */
    private static class BooleanContainsWordBoundryRelOp implements ParseNode<Boolean> {
        private final BooleanSComparable lhs;
        private final BooleanSComparable rhs;
        private final boolean ignoreCase;
        
        public BooleanContainsWordBoundryRelOp(final boolean ignoreCase, final BooleanSComparable lhs, final BooleanSComparable rhs) {
            this.ignoreCase = ignoreCase;
            this.lhs = lhs;
            this.rhs = rhs;
        }
        
        @Override
        public Boolean eval(Context context) {
            
            Optional<String> leftOp = lhs.eval(context);
            Optional<String> rightOp = rhs.eval(context);
            if(leftOp.isPresent() && rightOp.isPresent()) {
                String left = leftOp.get();
                // Pattern.quote makes the right value match literally, so '.' or '(' in it have no
                // regex meaning. The \b anchors need a word boundary on both sides: left "a foo-b"
                // with right "foo" matches, while "foobar" or "xfoo" do not. The ".*" wrappers are
                // needed because matches() must cover the whole left string.
                String right = Pattern.quote(rightOp.get());
                if(ignoreCase) {
                    return left.matches("(?is).*\\b" + right + "\\b.*");
                }
                return left.matches("(?s).*\\b" + right +"\\b.*");
            }
            else {
                return false;
            }
        }

        @Override
        public Optional<String> getPayload(Context context) {
            return Optional.of(ignoreCase ? "^I" : "^");
        }

        @Override
        public ParseNode.NodeType getType() {
            return ParseNode.NodeType.STRING_OPERATOR;
        }

        @Override
        public List<ParseNode> children() {
            return Arrays.asList(lhs, rhs);
        }
    }
    
    /**
     * Numeric constant or variable name to be entered onto the LHS or RHS of
     * numeric relations.
     */
    private static class BooleanNComparable implements ParseNode<Optional<Double>> {
        private final String var;
        private final Double number;
        
        /**
         * A name resolved through the context at evaluation. The double constructor below holds a
         * literal instead.
         */
        public BooleanNComparable(final String value) {
            var = value;
            number = null;
        }
        
        public BooleanNComparable(final double value) {
            this.var = null;
            this.number = value;
        }
        
        @Override
        public Optional<Double> eval(Context context) {
            // A literal ignores the context; only names are looked up.
            if(var == null) {
                return Optional.of(number);
            }
            // resolve the variable through the context
            return context.asDouble(var);
        }

        /**
         * Gets that represented payload or fetches the named variable from the context.
         */
        @Override
        public Optional<Double> getPayload(final Context context) {
            return var == null ? Optional.of(number) : context.asDouble(var);
        }

        @Override
        public ParseNode.NodeType getType() {
            return ParseNode.NodeType.NUMBER_COMPARABLE;
        }

        @Override
        public List<ParseNode> children() {
            return Arrays.asList();
        }

        @Override
        public boolean isIdentifier() {
            return var != null;
        }

        @Override
        public Optional<String> getIdentifier() {
            return var != null ? Optional.of(var) : Optional.empty();
        }
    }
    
   /**
    * Accounts for either literal strings or a variable name being made to patch into the context for evaluation.
    */
    private static class BooleanSComparable implements ParseNode<Optional<String>> {
        private final String value;
        private final boolean isVar;
        
        /**
         * isVariable is true for "$name" tokens and false for bracketed literals, whose text is
         * used as is.
         */
        public BooleanSComparable(final String value, final boolean isVariable) {
            this.value = value;
            this.isVar = isVariable;
        }
        
        @Override
        public Optional<String> eval(Context context) {
            if(isVar) {
                return context.asString(value);
            }
            return Optional.of(value);
        }

        @Override
        public Optional<String> getPayload(Context context) {
            return isVar ? context.asString(value) : Optional.of(value);
        }

        @Override
        public ParseNode.NodeType getType() {
            return ParseNode.NodeType.STRING_COMPARABLE;
        }

        @Override
        public List<ParseNode> children() {
            return Arrays.asList();
        }

        @Override
        public boolean isIdentifier() {
            return isVar;
        }

        @Override
        public Optional<String> getIdentifier() {
            return isVar ? Optional.of(value) : Optional.empty();
        }
    }
    
    public static class LexException extends RuntimeException {
        public LexException(String msg) {
            super(msg);
        }
    }
    
    public static class ParseException extends RuntimeException {
        public ParseException(String msg) {
            super(msg);
        }
    }
}
