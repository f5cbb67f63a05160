/*
 * Document source kinds; toString gives lower-case text, for example "managed".
 */
package se.pelrabex.mt.backend.web.db;

public enum InternalDocumentSource {
  FILE,
  URL,
  MANAGED;

  @Override
  public String toString() {
    String name = name();
    return name.toLowerCase().replace("_", " ");
  }
}
