package se.pelrabex.mt.boom;

import java.util.Optional;

/**
 * Holds parse result from a call to {@link BOOMParser#parse(java.lang.String)}.
 * <br>
 * {@link #isParseOK() } provides quick information about parse success/failure.
 * If parse won't succeed, only information related to the parse failure is
 * available.
 * <br>
 *
 */
public class ParseResult {
    
    /**
     * Exactly one of error and parseTree is set by the factories. A null error alone marks
     * success, even if parseTree is null too.
     */
    private final String error;
    
    private final ParseNode<Boolean> parseTree;
    
    private ParseResult(String error, ParseNode<Boolean> parseTree) {
        this.error = error;
        this.parseTree = parseTree;
    }
    
    /**
     * error must be non-null, or the result reports success with no tree and matches as false.
     */
    static ParseResult error(String error) {
        return new ParseResult(error, null);
    }
    
    static ParseResult success(ParseNode<Boolean> parseTree) {
        return new ParseResult(null, parseTree);
    }
    
    /**
     * A quick test which tells whether expression parse was successful or not.
     * 
     * @return true iff parse was successful.
     */
    public boolean isParseOK() {
        return error == null;
    }
    
    /**
     * Returns an optional error message.
     * 
     * @return If parse fails, an optional containing an error message is
     * returned.
     */
    public Optional<String> getParseError() {
        return Optional.ofNullable(error);
    }
    
    /**
     * If parse is successful, an optional containing the root node of the parse
     * tree is returned.
     * 
     * @return An optional root node
     */
    Optional<ParseNode<Boolean>> getParseTree() {
        // Empty whenever parsing failed, and also if success was given a null tree.
        return Optional.ofNullable(parseTree);
    }
    
}
