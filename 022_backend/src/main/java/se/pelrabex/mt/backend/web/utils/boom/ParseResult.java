package se.pelrabex.mt.backend.web.utils.boom;

import java.util.Optional;

/**
 * Result from parsing an expression
 */
public class ParseResult {

  private final String error;
  private final ParseNode<Boolean> parseTree;

  /**
   * Only the factories below call this, and each sets one field and leaves the other null.
   * isParseOK looks only at error, so error(null) counts as OK.
   */
  private ParseResult(String error, ParseNode<Boolean> parseTree) {
    this.error = error;
    this.parseTree = parseTree;
  }

  /**
   * Generates an erroneous parse result
   *
   * @param error Error from parse
   * @return Generated parse result
   */
  public static ParseResult error(String error) {
    return new ParseResult(error, null);
  }

  /**
   * Generates a successful parse tree
   *
   * @param parseTree Root of the parse tree
   * @return Generated parse result
   */
  public static ParseResult success(ParseNode<Boolean> parseTree) {
    return new ParseResult(null, parseTree);
  }

  public boolean isParseOK() {
    return error == null;
  }

  public Optional<String> getParseError() {
    return Optional.ofNullable(error);
  }

  /**
   * Empty for failed parses, and also for success(null).
   */
  public Optional<ParseNode<Boolean>> getParseTree() {
    return Optional.ofNullable(parseTree);
  }
}
