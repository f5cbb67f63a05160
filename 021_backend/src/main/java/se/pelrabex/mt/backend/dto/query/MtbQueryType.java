/*
 * Sixteen result kinds in alphabetical order; Jackson writes them by constant name.
 */
package se.pelrabex.mt.backend.dto.query;

public enum MtbQueryType {
  ATTRIBUTE_TYPE,
  COLOR_SCHEME,
  DOCUMENT,
  DOCUMENT_TYPE,
  ENTITY_PROPERTY,
  IMAGE,
  LAYER_TYPE,
  LIST,
  MODEL,
  PLUGIN_DATA,
  PUBLISH_PROFILE,
  SUBSCRIBER,
  SYMBOL,
  TIMESTAMP,
  USER,
  VARIABLE;
}
