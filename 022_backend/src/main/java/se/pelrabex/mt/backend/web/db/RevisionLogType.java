/*
 * Kinds of revision log entry: locks, new symbols or models, renames, and revision changes.
 */
package se.pelrabex.mt.backend.web.db;

public enum RevisionLogType {
  LOCKED_SYMBOL_BY_USER,
  LOCKED_MODEL_BY_USER,
  LOCKED_SYMBOL_IN_MODEL,
  NEW_SYMBOL_BY_USER,
  NEW_MODEL_BY_USER,
  NEW_MODEL_CONTAINS_SYMBOL,
  NEW_MODEL_SYMBOL_RENAMED,
  CHANGES_IN_REVISION,
  
}
