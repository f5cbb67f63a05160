package se.pelrabex.mt.backend.web.utils.boom;

import java.util.List;
import java.util.Optional;

/**
 * Interface for a node in the parse tree
 * @param <T> Return type when evaluating the node
 */
public interface ParseNode<T> {

  /**
   * Tells the kind of each node to code that walks the tree without evaluating it.
   */
  enum NodeType {
    STRING_COMPARABLE, NUMBER_COMPARABLE,
    BOOLEAN_OPERATOR,
    STRING_OPERATOR,
    NUMBER_OPERATOR;
  }

  /**
   * Evaluates the parse tree in the context provided
   *
   * @param context Context to use for looking up values for identifiers
   *
   * @return Generated result
   */
  T eval(Context context);

  /**
   * @return child elements of this parsenode
   */
  List<ParseNode> children();

  /**
   * @return Actual type of the parsenode.
   */
  NodeType getType();

  /**
   * Default is that this is not an identifier
   * @return true if the node is an identifier, false otherwise
   */
  default boolean isIdentifier() {
    // getIdentifier defaults to empty to match. A node that overrides only one of the two reports
    // itself inconsistently.
    return false;
  }

  /**
   * @return identifier value of this node
   */
  default Optional<String> getIdentifier() {
    // Empty for every node that is not an identifier.
    return Optional.empty();
  }

  /**
   * Gets the value of the node.
   * @param context Context to get values from
   */
  Optional<? extends Object> getPayload(Context context);

}
