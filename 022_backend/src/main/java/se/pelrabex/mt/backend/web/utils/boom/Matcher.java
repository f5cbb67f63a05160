package se.pelrabex.mt.backend.web.utils.boom;

/**
 * Matcher for a parse tree, asking the user for the presence
 * of values corresponding to the identifiers in the parse tree
 */
public class Matcher {

  /**
   * Runtime exception for interpretation-time errors
   */
  public static class InterpretationException extends RuntimeException {

    public InterpretationException(Exception e) {
      super(e);
    }

    public InterpretationException(String message) {
      super(message);
    }
  }


  private final ParseResult parseResult;

  Matcher(ParseResult parseResult) {
    this.parseResult = parseResult;
  }

  /**
   * Does the actual interpretation of the parse tree
   *
   * @param context Context to use when fishing for values
   *                corresponding to found identifiers
   * @return Returns true/false based on the parse-result and the
   * values generated
   */
  public boolean match(Context context) throws InterpretationException{

    // Parse errors are reported before any evaluation. A failed parse always has a non-null error,
    // so the get() below cannot be empty.
    if (!parseResult.isParseOK()) {
      throw new InterpretationException(parseResult.getParseError().get());
    }

    // A successful parse with no tree matches nothing and yields false rather than throwing.
    return parseResult.getParseTree().map(pt -> {
      // Any RuntimeException from evaluation is wrapped, so callers handle one exception type. An
      // InterpretationException thrown inside a node gets wrapped a second time.
      try {
        return pt.eval(context);
      } catch (RuntimeException e) {
        throw new InterpretationException(e);
      }
    }).orElse(false);
  }


}
