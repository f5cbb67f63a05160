/*
 * Callback contract for handlers that read one named section of elements.
 */
package se.pelrabex.mt.exp.converter;

import java.util.Map;

interface Handler {

  String getRootElementName();

  void peek(String name, Map<String, String> attributes);

  void read(String name, Map<String, String> attributes, String value);
}
