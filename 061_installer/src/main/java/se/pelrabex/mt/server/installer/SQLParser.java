/*
 * Splits a SQL script read from a Reader into a list of statement strings. Characters pass through
 * CommentFilteredReader, which blanks out block comments and drops line comments, and then through
 * a BufferedReader that lets Tokenizer peek one character ahead. Tokenizer turns the characters
 * into Tokens that carry their row and column. The parser keeps one token of lookahead in next,
 * and consume appends each accepted token to statementTokens, which createStatement renders to
 * text and clears once parseStatement has read a whole statement. Statements are recognized only
 * by their first keyword (ALTER, INSERT, CREATE or GO); their bodies are swallowed token by token
 * up to a terminator rather than parsed.
 */
package se.pelrabex.mt.server.installer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class SQLParser {
    private final Tokenizer tokenizer;
    /**
     * The single pending lookahead token; it is null until initTokenizer runs, so lookahead and
     * consume must not be called before that.
     */
    private Token next;
    
    /**
     * Parses a fixed script path, relative to the working directory and written with Windows
     * separators, and discards the statements. Files.newBufferedReader returns a BufferedReader,
     * which passes the mark() check in Tokenizer.
     */
    public static void main(String[] args) throws IOException {
        Path path = Paths.get("src\\main\\wix\\server\\deploy\\mt_mssql.sql");
        try (Reader reader = Files.newBufferedReader(path)) {
            SQLParser parser = new SQLParser(reader);
            parser.parse();
        }
    }

    public SQLParser(Reader reader) {
        this.tokenizer = new Tokenizer(reader);
    }

    /**
     * Each loop pass reads one statement and renders it. A GO on its own is a statement whose only
     * token is skipped when rendering, so it adds an empty string to the list. A script that is
     * empty or holds only comments returns an empty list.
     */
    public List<String> parse() throws IOException {
        
        List<String> statements = new ArrayList<>();
        // Loads the first token so that next is non-null before lookahead dereferences it.
        initTokenizer();
        while (lookahead() != Token.Type.EOF) {
            parseStatement();
            statements.add(createStatement());
        }
        return statements;
    }

    /**
     * Tokens accepted by consume since the last createStatement call, in source order;
     * createStatement empties it after each statement.
     */
    private final List<Token> statementTokens = new ArrayList<>();
    
    /**
     * Rebuilds SQL text from the recorded tokens. Identifiers, numbers, keywords, ')' and ']' get
     * a trailing space; '(', ',', '.', '=', '[' and strings get none; ';' is followed by a
     * newline. For INSERT INTO t (a, b) VALUES (1, 'x'); the result is INSERT INTO t (a ,b )
     * VALUES (1 ,'x') ; followed by a newline. Keywords are written from their enum content, so
     * they come out upper case whatever their case in the source.
     */
    private String createStatement() {
        StringBuilder builder = new StringBuilder();
        for (Token token : statementTokens) {
            switch (token.type) {
                // GO only separates batches and is left out of the text.
                case GO:
                    continue;
                case LEFT_PAREN:
                    builder.append('(');
                    continue;
                case RIGHT_PAREN:
                    builder.append(") ");
                    continue;
                case COMMA:
                    builder.append(',');
                    continue;
                case PERIOD:
                    builder.append('.');
                    continue;
                case ASSIGN:
                    builder.append('=');
                    continue;
                case LEFT_BRACKET:
                    builder.append('[');
                    continue;
                case RIGHT_BRACKET:
                    builder.append("] ");
                    continue;
                case NUMBER:
                    builder.append(token.value).append(' ');
                    continue;
                case IDENTIFIER:
                    builder.append(token.value).append(" ");
                    continue;
                case SEMICOLON:
                    builder.append(";\n");
                    continue;
                // The quotes stripped by the tokenizer are put back. Because no space follows, an
                // escaped quote survives: 'it''s' lexes as STRING it followed by STRING s and is
                // rendered back as 'it''s'.
                case STRING:
                    builder.append("'").append(token.value).append("'");
                    continue;
            }
            
            // Keyword types fall out of the switch and are written from their content. The only
            // empty-content type not handled above is EOF, which no parse method consumes.
            String name = token.type.content;
            if (name.isEmpty())
                throw new RuntimeException("Token type with no content: " + token.type);
            builder.append(name).append(" ");
        }
        // Clearing here keeps each statement's tokens separate; without it every returned string
        // would repeat all the earlier statements.
        statementTokens.clear();
        return builder.toString();
    }    
    
    /**
     * Dispatches on the first token only. Any other leading keyword or symbol, such as SELECT or
     * DROP, stops parsing with an exception that gives its position.
     */
    private void parseStatement() throws IOException {
        Token.Type ll = lookahead();
        switch (ll) {
            case ALTER:
                parseAlter();                
                break;
            case INSERT:
                parseInsert();                
                break;
            case GO:
                parseGo();
                break;
            case CREATE:
                parseCreate();
                break;
            default:
                throw new RuntimeException(String.format("Unknown token %s at row %s col %s", ll.name(), next.row, next.col));
        }
    }

    /**
     * CREATE TRIGGER runs to the next GO because a trigger body holds its own semicolons. CREATE
     * INDEX, CREATE UNIQUE and CREATE TABLE end at the first semicolon. Other CREATE forms, such
     * as VIEW or PROCEDURE, throw.
     */
    private void parseCreate() throws IOException {
        consume(Token.Type.CREATE);
        Token.Type ll = lookahead();
        switch (ll) {
            case TRIGGER:
                parseCreateTrigger();
                break;
            case INDEX:
                glob(Token.Type.SEMICOLON);
                break;
            case UNIQUE:
                glob(Token.Type.SEMICOLON);
                break;
            case TABLE:
                glob(Token.Type.SEMICOLON);
                break;
            default:
                throw new RuntimeException(String.format("Unknown insert type %s at row %s col %s", ll.name(), next.row, next.col));
        }
    }

    /**
     * Consumes tokens up to and including the first one of type until, so the terminator is
     * recorded in the statement as well. Reaching EOF first throws, which means the last statement
     * of a script must end with its terminator.
     */
    private void glob(Token.Type until) throws IOException {
        for (;;) {
            Token.Type ll = lookahead();
            if (ll == until) {
                consume(until);
                return;
            }
            if (ll == Token.Type.EOF) {
                throw new RuntimeException("Unexpected end of file");
            }
            consume(ll);
        }
    }
    
    /**
     * The GO consumed by glob is recorded but skipped by createStatement, so the trigger text ends
     * with its last body token.
     */
    private void parseCreateTrigger() throws IOException {
        consume(Token.Type.TRIGGER);
        glob(Token.Type.GO);
    }

    /**
     * Everything through the first semicolon belongs to the INSERT, including any semicolon-free
     * subquery or value list.
     */
    private void parseInsert() throws IOException {
        consume(Token.Type.INSERT);
        glob(Token.Type.SEMICOLON);
    }

    private void parseAlter() throws IOException {
        consume(Token.Type.ALTER);
        glob(Token.Type.SEMICOLON);        
    }

    private void parseGo() throws IOException {
        consume(Token.Type.GO);
    }

    private void initTokenizer() throws IOException {
        this.next = tokenizer.next();
    }

    /**
     * Produces one Token per call from the filtered character stream. It keeps a row that starts
     * at 1 and a column that restarts at 0 at each line start.
     */
    private static class Tokenizer {
        private final Reader reader;
        
        private int row = 1;
        private int col = 0;

        /**
         * The mark() check applies to the caller's reader, which CommentFilteredReader uses for
         * its one-character lookahead; the outer BufferedReader supplies the mark() that peek
         * needs.
         */
        public Tokenizer(Reader reader) {
            if (reader == null) {
                throw new IllegalArgumentException("reader is null");
            }
            if (!reader.markSupported()) {
                throw new IllegalArgumentException("Reader does not support mark(): " + reader.getClass().getCanonicalName());
            }
            this.reader = new BufferedReader(new CommentFilteredReader(reader));
        }
        
        /**
         * Comments never reach this method, because CommentFilteredReader has already removed
         * them. The position is captured before any character of the token is read, so a token at
         * the very start of a line gets column 0 and that line's row.
         */
        private Token next() throws IOException {
            
            skipWhitespace();            
            skipComments();
            skipWhitespace();
            
            int next = peek();
            int r = row;
            int c = col;            
            if (next == -1) {
                return new Token(Token.Type.EOF, r, c);
            }
                        
            // Words are matched against the keyword list case-insensitively. A keyword token keeps
            // no text, while any other word becomes an IDENTIFIER with its original spelling. Type
            // names such as INT are not in the list and so come out as identifiers; '_' and '$'
            // may start a word.
            if (Character.isJavaIdentifierStart((char) next)) {
                StringBuilder builder = new StringBuilder();
                builder.append((char) read());
                while (Character.isJavaIdentifierPart((char) peek())) {
                    builder.append((char) read());
                }
                Token.Type keyword = Token.Type.getKeyword(builder.toString());
                if (keyword != null) {
                    return new Token(keyword, r, c);
                }
                return new Token(Token.Type.IDENTIFIER, builder.toString(), r, c);
            }

            // Only unsigned numbers are read. A '.' after the digits and the digits after it are
            // kept as the fractional part of the number.
            if (Character.isDigit((char) next)) {
                StringBuilder builder = new StringBuilder();
                while (Character.isDigit((char) peek())) {
                    builder.append((char) read());
                }
                if (peek() == (int) '.') {
                    builder.append((char) read());
                    while (Character.isDigit((char) peek())) {
                        builder.append((char) read());
                    }
                }
                return new Token(Token.Type.NUMBER, builder.toString(), r, c);
            }
            
            // The quotes are dropped from the value. A doubled quote inside a literal ends this
            // token and starts another one, which createStatement joins back together.
            if (next == (int) '\'') {
                read();
                StringBuilder builder = new StringBuilder();
                while (peek() != (int) '\'') {
                    builder.append((char) read());
                }
                read();
                return new Token(Token.Type.STRING, builder.toString(), r, c);
            }
  
            // Double-quoted names become plain identifiers without their quotes, and
            // createStatement does not add the quotes back.
            if (next == (int) '\"') {
                read();
                StringBuilder builder = new StringBuilder();
                while (peek() != (int) '\"') {
                    builder.append((char) read());
                }
                read();
                return new Token(Token.Type.IDENTIFIER, builder.toString(), r, c);
            }
            
            if (next == (int) '(') {
                read();
                return new Token(Token.Type.LEFT_PAREN, r, c);
            }
 
            if (next == (int) ')') {
                read();
                return new Token(Token.Type.RIGHT_PAREN, r, c);
            }
            
            if (next == (int) '[') {
                read();
                return new Token(Token.Type.LEFT_BRACKET, r, c);
            }
 
            if (next == (int) ']') {
                read();
                return new Token(Token.Type.RIGHT_BRACKET, r, c);
            } 
            
            if (next == (int) ';') {
                read();
                return new Token(Token.Type.SEMICOLON, r, c);
            } 
            
            if (next == (int) ',') {
                read();
                return new Token(Token.Type.COMMA, r, c);
            }  
            
            if (next == (int) '.') {
                read();
                return new Token(Token.Type.PERIOD, r, c);
            }  
            
            if (next == (int) '=') {
                read();
                return new Token(Token.Type.ASSIGN, r, c);
            }  
                        
            // Any other character, such as '@', '*', '+', '<' or a lone '-', is rejected with its
            // character code and position.
            throw new RuntimeException("Unknown character: '" + (char) next + "' (decimal " + next + ") at row " + r + " column " + c);
        }
        
        private void skipWhitespace() throws IOException {
            while (isWhitespace(peek())) {
                read();
            }
        }

        private void skipComments() throws IOException {            
        }
        
        private boolean isWhitespace(int value) {
            return Character.isWhitespace((char) value);
        }
        
        /**
         * Every consumed character goes through here so that row and col stay in step. A '\n'
         * moves to the next row and resets the column; any other character, '\r' included, adds
         * one to it.
         */
        private int read() throws IOException {
            int value = reader.read();
            if (value == (int)'\n') {
                row += 1;
                col = 0;
            }
            else {
                col += 1;
            }
            return value;
        }

        /**
         * Reads one character and rewinds, so the next read returns it again. It returns -1 at end
         * of input and leaves row and col unchanged.
         */
        private int peek() throws IOException {
            reader.mark(1);
            int value = reader.read();
            reader.reset();
            return value;
        }
    }

    /**
     * Records the current token in statementTokens before advancing, which is how the parse
     * methods build the statement text. A type mismatch throws with the position of the token that
     * was found.
     */
    private void consume(Token.Type type) throws IOException {
         
        if (next.type != type) {
            throw new RuntimeException(String.format("Expected %s got %s at row %s col %s", type.name(), next.type.name(), next.row, next.col));
        }
        statementTokens.add(next);
        this.next = tokenizer.next();
    }
 
    private static class Token {
        private final Type type;
        /**
         * Text for IDENTIFIER, NUMBER and STRING tokens; null for keywords and punctuation, whose
         * text comes from the type.
         */
        private final String value;
        private final int row;
        private final int col;
        
        public Token(Type type, String value, int row, int col) {
            this.type = type;
            this.value = value;
            this.row = row;
            this.col = col;
        }

        public Token(Type type, int row, int col) {
            this.type = type;
            this.value = null;
            this.row = row;
            this.col = col;
        }
        
        /**
         * Types with no content are token classes and punctuation; all the others are keywords,
         * matched and printed by their content.
         */
        public enum Type {
            EOF,            
            IDENTIFIER,
            STRING,
            NUMBER,
            SEMICOLON,
            LEFT_PAREN,
            RIGHT_PAREN,
            COMMA,
            PERIOD,
            ASSIGN,
            LEFT_BRACKET,
            RIGHT_BRACKET,
            
            GO("GO"),
            ADD("ADD"),
            ALL("ALL"),
            ALTER("ALTER"),
            AND("AND"),
            ANY("ANY"),
            AS("AS"),
            ASC("ASC"),
            AUTHORIZATION("AUTHORIZATION"),
            BACKUP("BACKUP"),
            BEGIN("BEGIN"),
            BETWEEN("BETWEEN"),
            BREAK("BREAK"),
            BROWSE("BROWSE"),
            BULK("BULK"),
            BY("BY"),
            CASCADE("CASCADE"),
            CASE("CASE"),
            CHECK("CHECK"),
            CHECKPOINT("CHECKPOINT"),
            CLOSE("CLOSE"),
            CLUSTERED("CLUSTERED"),
            COALESCE("COALESCE"),
            COLLATE("COLLATE"),
            COLUMN("COLUMN"),
            COMMIT("COMMIT"),
            COMPUTE("COMPUTE"),
            CONSTRAINT("CONSTRAINT"),
            CONTAINS("CONTAINS"),
            CONTAINSTABLE("CONTAINSTABLE"),
            CONTINUE("CONTINUE"),
            CONVERT("CONVERT"),
            CREATE("CREATE"),
            CROSS("CROSS"),
            CURRENT("CURRENT"),
            CURRENT_DATE("CURRENT_DATE"),
            CURRENT_TIME("CURRENT_TIME"),
            CURRENT_TIMESTAMP("CURRENT_TIMESTAMP"),
            CURRENT_USER("CURRENT_USER"),
            CURSOR("CURSOR"),
            DATABASE("DATABASE"),
            DBCC("DBCC"),
            DEALLOCATE("DEALLOCATE"),
            DECLARE("DECLARE"),
            DEFAULT("DEFAULT"),
            DELETE("DELETE"),
            DENY("DENY"),
            DESC("DESC"),
            DISK("DISK"),
            DISTINCT("DISTINCT"),
            DISTRIBUTED("DISTRIBUTED"),
            DOUBLE("DOUBLE"),
            DROP("DROP"),
            DUMP("DUMP"),
            ELSE("ELSE"),
            END("END"),
            ERRLVL("ERRLVL"),
            ESCAPE("ESCAPE"),
            EXCEPT("EXCEPT"),
            EXEC("EXEC"),
            EXECUTE("EXECUTE"),
            EXISTS("EXISTS"),
            EXIT("EXIT"),
            EXTERNAL("EXTERNAL"),
            FETCH("FETCH"),
            FILE("FILE"),
            FILLFACTOR("FILLFACTOR"),
            FOR("FOR"),
            FOREIGN("FOREIGN"),
            FREETEXT("FREETEXT"),
            FREETEXTTABLE("FREETEXTTABLE"),
            FROM("FROM"),
            FULL("FULL"),
            FUNCTION("FUNCTION"),
            GOTO("GOTO"),
            GRANT("GRANT"),
            GROUP("GROUP"),
            HAVING("HAVING"),
            HOLDLOCK("HOLDLOCK"),
            IDENTITY("IDENTITY"),
            IDENTITY_INSERT("IDENTITY_INSERT"),
            IDENTITYCOL("IDENTITYCOL"),
            IF("IF"),
            IN("IN"),
            INDEX("INDEX"),
            INNER("INNER"),
            INSERT("INSERT"),
            INTERSECT("INTERSECT"),
            INTO("INTO"),
            IS("IS"),
            JOIN("JOIN"),
            KEY("KEY"),
            KILL("KILL"),
            LEFT("LEFT"),
            LIKE("LIKE"),
            LINENO("LINENO"),
            LOAD("LOAD"),
            MERGE("MERGE"),
            NATIONAL("NATIONAL"),
            NOCHECK("NOCHECK"),
            NONCLUSTERED("NONCLUSTERED"),
            NOT("NOT"),
            NULL("NULL"),
            NULLIF("NULLIF"),
            OF("OF"),
            OFF("OFF"),
            OFFSETS("OFFSETS"),
            ON("ON"),
            OPEN("OPEN"),
            OPENDATASOURCE("OPENDATASOURCE"),
            OPENQUERY("OPENQUERY"),
            OPENROWSET("OPENROWSET"),
            OPENXML("OPENXML"),
            OPTION("OPTION"),
            OR("OR"),
            ORDER("ORDER"),
            OUTER("OUTER"),
            OVER("OVER"),
            PERCENT("PERCENT"),
            PIVOT("PIVOT"),
            PLAN("PLAN"),
            PRECISION("PRECISION"),
            PRIMARY("PRIMARY"),
            PRINT("PRINT"),
            PROC("PROC"),
            PROCEDURE("PROCEDURE"),
            PUBLIC("PUBLIC"),
            RAISERROR("RAISERROR"),
            READ("READ"),
            READTEXT("READTEXT"),
            RECONFIGURE("RECONFIGURE"),
            REFERENCES("REFERENCES"),
            REPLICATION("REPLICATION"),
            RESTORE("RESTORE"),
            RESTRICT("RESTRICT"),
            RETURN("RETURN"),
            REVERT("REVERT"),
            REVOKE("REVOKE"),
            RIGHT("RIGHT"),
            ROLLBACK("ROLLBACK"),
            ROWCOUNT("ROWCOUNT"),
            ROWGUIDCOL("ROWGUIDCOL"),
            RULE("RULE"),
            SAVE("SAVE"),
            SCHEMA("SCHEMA"),
            SECURITYAUDIT("SECURITYAUDIT"),
            SELECT("SELECT"),
            SEMANTICKEYPHRASETABLE("SEMANTICKEYPHRASETABLE"),
            SEMANTICSIMILARITYDETAILSTABLE("SEMANTICSIMILARITYDETAILSTABLE"),
            SEMANTICSIMILARITYTABLE("SEMANTICSIMILARITYTABLE"),
            SESSION_USER("SESSION_USER"),
            SET("SET"),
            SETUSER("SETUSER"),
            SHUTDOWN("SHUTDOWN"),
            SOME("SOME"),
            STATISTICS("STATISTICS"),
            SYSTEM_USER("SYSTEM_USER"),
            TABLE("TABLE"),
            TABLESAMPLE("TABLESAMPLE"),
            TEXTSIZE("TEXTSIZE"),
            THEN("THEN"),
            TO("TO"),
            TOP("TOP"),
            TRAN("TRAN"),
            TRANSACTION("TRANSACTION"),
            TRIGGER("TRIGGER"),
            TRUNCATE("TRUNCATE"),
            TRY_CONVERT("TRY_CONVERT"),
            TSEQUAL("TSEQUAL"),
            UNION("UNION"),
            UNIQUE("UNIQUE"),
            UNPIVOT("UNPIVOT"),
            UPDATE("UPDATE"),
            UPDATETEXT("UPDATETEXT"),
            USE("USE"),
            USER("USER"),
            VALUES("VALUES"),
            VARYING("VARYING"),
            VIEW("VIEW"),
            WAITFOR("WAITFOR"),
            WHEN("WHEN"),
            WHERE("WHERE"),
            WHILE("WHILE"),
            WITH("WITH"),
            WRITETEXT("WRITETEXT"),
            WITHIN_GROUP("WITHIN GROUP");
            
            /**
             * Upper-case keyword text, used both for matching in getKeyword and for output in
             * createStatement; it is empty for non-keywords.
             */
            private final String content;

            private Type() {
                this.content = "";
            }
 
            private Type(String content) {
                this.content = content;
            }

            /**
             * Upper-cases the word, scans every type in declaration order and returns null for a
             * non-keyword. Empty content never matches, because a scanned word has at least one
             * character.
             */
            public static Type getKeyword(String name) {
                name = name.toUpperCase();
                for (Type type : Type.values()) {
                    if (type.content.equals(name)) {
                        return type;
                    }
                }
                return null;
            }
        }

        @Override
        public String toString() {
            return "Token{" + "type=" + type + ", value=" + value + ", row=" + row + ", col=" + col + '}';
        }
    }

    /**
     * Reports the type of the pending token without advancing.
     */
    private Token.Type lookahead() {
        return next.type;
    }
    
    // Replaces block comments with spaces and drops line comments
    private static class CommentFilteredReader extends Reader {
        
        /**
         * The caller's reader; lookahead relies on its mark() support.
         */
        private final Reader delegate;

        /**
         * True when the last character seen inside a block comment was '*', so that a following
         * '/' closes the comment.
         */
        private boolean previousWasWildcard;
        private boolean previousWasNewLine;
        /**
         * Set by a '/' followed by '*'. While it is set, every character is replaced by a space
         * except '\n', which is kept so that the tokenizer's row count stays correct.
         */
        private boolean insideComment;
        /**
         * Toggled by every single quote outside block comments; a doubled quote toggles it twice
         * and leaves the state unchanged.
         */
        private boolean insideString;
        
        public CommentFilteredReader(Reader delegate) {
            if (delegate == null) {
                throw new IllegalArgumentException("delegate is null");
            }
            if (!delegate.markSupported()) {
                throw new IllegalArgumentException("delegate does not support mark(): " + delegate.getClass().getCanonicalName());
            }
            this.delegate = delegate;
        }
        
        @Override
        public int read() throws IOException {
            // Block comment characters come out one for one as spaces, so the rows and columns the
            // tokenizer reports match the source.
            int value = delegate.read();
            if (value == -1) {
                return -1;
            }
            // The comment check comes before the string check so that quotes inside a comment do
            // not toggle insideString.
            if (insideComment) {
                if (value == (int) '/' && previousWasWildcard) {
                    insideComment = false;
                }
                setLastCharacter(value);
                return value == (int) '\n' ? (int) '\n' : (int) ' ';
            }
            // Characters inside a single-quoted string are passed through unfiltered.
            if (value == (int) '\'') {
                insideString = !insideString;
            }
            if (insideString) {
                return value;
            }
            // The opening '/' becomes a space. The '*' is read next with insideComment already set
            // and also becomes a space.
            if (value == (int) '/' && lookahead() == (int) '*') {
                insideComment = true;
                setLastCharacter(value);
                return value == (int) '\n' ? (int) '\n' : (int) ' ';
            }
            // A line comment is skipped up to its line end, and the terminating '\n' or '\r' is
            // returned in its place, or -1 if the input ends inside the comment. For a -- x line
            // ending in CRLF, '\r' is returned here and the following '\n' passes through
            // normally.
            if (value == (int) '-' && lookahead() == (int) '-') {
                do  {
                    value = delegate.read();
                } while (value != -1 && value != (int)'\n' && value != (int)'\r');
                return value;
            }
            
            
            return value;
        }

        @Override
        public int read(char[] cbuf, int off, int len) throws IOException {
            // Fills the buffer through the single-character read so that every character is
            // filtered. It returns -1 only when end of input comes before any character is read.
            for (int i = off; i < (off + len); i++) {
                int value = read();
                if (value == -1) {
                    int read = i - off;
                    return read > 0 ? read : -1;
                }
                cbuf[i] = (char) value;
            }
            return len;
        }

        @Override
        public void close() throws IOException {
            throw new UnsupportedOperationException("Not supported yet.");
        }
        
        /**
         * Peeks at one character of the delegate without consuming it; it returns -1 at end of
         * input.
         */
        private int lookahead() throws IOException {
            delegate.mark(1);
            int value = delegate.read();
            delegate.reset();
            return value;
        }
        
        /**
         * Called only for characters that open a block comment or lie inside one.
         */
        private void setLastCharacter(int value) {
            this.previousWasNewLine = value == (int) '\n' || value == (int) '\r';
            this.previousWasWildcard = value == (int) '*';
        }
    }    
}
