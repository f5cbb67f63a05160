/*
 * Turns script text into a flat token list that always ends in one END token, and records the
 * 1-based line and column where each token starts. tokenize loops over the text: it skips
 * whitespace, then reads one longest run of word characters, a "<<", or one punctuation character,
 * and throws on any other character. When the word "attribute" (any case) is followed at once by
 * "[{", attributeBody takes the whole condition as one raw token, so its contents are never split
 * into tokens. The pos, line and lineStart fields are shared by every method and only move
 * forward, so one lexer reads its text once.
 */
package se.pelrabex.tpp2.interpreter;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a script into tokens: words (letters, digits, '_', '@', '-'), the punctuation
 * { } ( ) [ ] ; , : | & and "<<", and the raw "[{...}]" body that follows the word "attribute".
 */
final class ScriptLexer
{

    /**
     * END is added once, after the last character; ATTRIBUTE_BODY carries raw condition text that
     * the parser stores as written.
     */
    enum Kind
    {
        WORD, PUNCT, ATTRIBUTE_BODY, END
    }

    static final class Token
    {
        final Kind kind;
        final String text;
        final int line;
        final int column;

        Token(Kind kind, String text, int line, int column)
        {
            this.kind = kind;
            this.text = text;
            this.line = line;
            this.column = column;
        }

        /**
         * Case-insensitive keyword test that never matches END or an attribute body, so matching
         * never depends on END's empty text or on raw body text.
         */
        boolean is(String value)
        {
            return kind != Kind.END && kind != Kind.ATTRIBUTE_BODY && text.equalsIgnoreCase(value);
        }

        String position()
        {
            return "line " + line + ", column " + column;
        }

        @Override
        public String toString()
        {
            // Used in error messages, so the end of input reads as "end of script" and not as
            // quoted empty text.
            return kind == Kind.END ? "end of script" : "'" + text + "'";
        }
    }

    private final String text;
    /**
     * Index of the next unread character.
     */
    private int pos;
    private int line = 1;
    /**
     * Index of the first character of the current line; column() is pos - lineStart + 1, so in
     * "ab\ncd" the 'c' at pos 3 with lineStart 3 is column 1.
     */
    private int lineStart;

    ScriptLexer(String text)
    {
        this.text = text;
    }

    List<Token> tokenize() throws InterpretationException
    {
        List<Token> tokens = new ArrayList<>();
        while (true) {
            skipWhitespace();
            if (pos >= text.length()) {
                tokens.add(new Token(Kind.END, "", line, column()));
                return tokens;
            }
            char c = text.charAt(pos);
            // Taken before pos moves, so every token gets the column of its first character.
            int column = column();
            if (isWordChar(c)) {
                int start = pos;
                while (pos < text.length() && isWordChar(text.charAt(pos)))
                    pos++;
                String word = text.substring(start, pos);
                tokens.add(new Token(Kind.WORD, word, line, column));
                // Only a "[{" right after the word counts; in "attribute [{" the space makes '['
                // and '{' separate punctuation tokens.
                if (word.equalsIgnoreCase("attribute") && text.startsWith("[{", pos))
                    tokens.add(attributeBody());
            } else if (c == '<' && text.startsWith("<<", pos)) {
                tokens.add(new Token(Kind.PUNCT, "<<", line, column));
                pos += 2;
            } else if ("{}()[];,:|&".indexOf(c) >= 0) {
                tokens.add(new Token(Kind.PUNCT, String.valueOf(c), line, column));
                pos++;
            } else {
                throw new InterpretationException("Unexpected character '" + c + "' at line " + line
                    + ", column " + column);
            }
        }
    }

    /**
     * Reads from "[{" to the first "}]" whose '}' is not escaped by a backslash. The text is kept
     * as written, escapes included.
     */
    private Token attributeBody() throws InterpretationException
    {
        // Starts at the '[' of "[{", so the token text keeps both opening and closing brackets.
        int start = pos;
        int startLine = line;
        int column = column();
        pos += 2;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            // A backslash always skips the next character, so "\}]" does not end the body. If the
            // backslash is the last character, pos passes the end and the unterminated error
            // follows.
            if (c == '\\') {
                // A newline escaped by a backslash still counts as a new line, so later positions
                // stay right.
                if (pos + 1 < text.length() && text.charAt(pos + 1) == '\n') {
                    line++;
                    lineStart = pos + 2;
                }
                pos += 2;
                continue;
            }
            if (c == '\n') {
                line++;
                lineStart = pos + 1;
            }
            // Ends at the first unescaped "}]"; with "[{a\}]b}]" the body runs to the second "}]".
            if (c == '}' && pos + 1 < text.length() && text.charAt(pos + 1) == ']') {
                pos += 2;
                return new Token(Kind.ATTRIBUTE_BODY, text.substring(start, pos), startLine, column);
            }
            pos++;
        }
        throw new InterpretationException("Unterminated attribute condition at line " + startLine + ", column "
            + column);
    }

    private void skipWhitespace()
    {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            // Only '\n' starts a new line, so "\r\n" counts as one line break.
            if (text.charAt(pos) == '\n') {
                line++;
                lineStart = pos + 1;
            }
            pos++;
        }
    }

    private int column()
    {
        return pos - lineStart + 1;
    }

    private static boolean isWordChar(char c)
    {
        // Digits and '-' are word characters, so "12" and "a-b" each come out as one word.
        return Character.isLetterOrDigit(c) || c == '_' || c == '@' || c == '-';
    }
}
