/*
 * Builds the JavaScript source for a drop-down cell renderer in the web UI. getRenderer loads a
 * bundled script resource as one string. It then places a "var refinement" object literal in front
 * of it. The literal holds, for each named refinement, the key/label pairs of its "option"
 * elements, with each string escaped by jsString.
 */
package se.pelrabex.mt.option.presenter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.stream.Collectors;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeWebWidget;
import se.pelrabex.extensions.attribute.AttributeWidget;
import se.pelrabex.extensions.attribute.Refinement;
import se.pelrabex.extensions.attribute.RefinementElement;

public class OptionWebWidget implements AttributeWebWidget {

  @Override
  public String getRenderer(AttributeWidget.WidgetType widgetType, AttributeDataType type, Map<String, Refinement> refinements) {
    StringBuilder result = new StringBuilder();
    // The \A delimiter returns the whole resource as a single token; the scanner is closed
    // explicitly after that token has been read.
    Scanner scanner = new Scanner(getClass().getResourceAsStream("/js/option/cell.js"), "UTF-8").useDelimiter("\\A");
    if (scanner.hasNext()) {
      // An entry "size" with option rows (s,Small),(l,Large) becomes "size" :
      // {"s":"Small","l":"Large"}, and all entries are joined by commas between outer braces.
      String refinement = refinements.entrySet().stream().map((entry) -> {
        StringBuilder keyValues = new StringBuilder("{");
        Refinement ref = entry.getValue();
        for (RefinementElement elem : ref.getElements()) {
          if (elem.getID().equals("option")) {
            for (int row = 0; row < elem.getRowSize(); row++) {
              String key = elem.getValueAt(row, 0);
              String value = elem.getValueAt(row, 1);
              keyValues
                 .append(jsString(key))
                 .append(":")
                 .append(jsString(value));
              // Rows are separated by commas, with none after the last row.
              if (row < elem.getRowSize() - 1) {
                keyValues.append(",");
              }
            }
          }
        }
        keyValues.append("}");
        return jsString(entry.getKey()) + " : " + keyValues.toString();
      }).collect(Collectors.joining(",", "{", "}"));
      result.append("var refinement = ").append(refinement).append(";\n").append(scanner.next());
    }
    scanner.close();
    return result.toString();
  }

  private static String jsString(String s) {
    StringBuilder sb = new StringBuilder("\"");
    if (s != null) {
      for (int i = 0; i < s.length(); i++) {
        char c = s.charAt(i);
        switch (c) {
          case '"': sb.append("\\\""); break;
          case '\\': sb.append("\\\\"); break;
          case '\n': sb.append("\\n"); break;
          case '\r': sb.append("\\r"); break;
          case '\t': sb.append("\\t"); break;
          default:
            if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\'' || c == '\u2028' || c == '\u2029') {
              sb.append(String.format("\\u%04x", (int) c));
            } else {
              sb.append(c);
            }
        }
      }
    }
    return sb.append("\"").toString();
  }

  @Override
  public boolean isSupported(AttributeDataType type) {
    return type.getID().equals("se.pelrabex.option.attribute");
  }

  @Override
  public String getName() {
    return "Web presentation for drop down menus";
  }

  @Override
  public String getID() {
    return "se.pelrabex.option.webwidget";
  }

  @Override
  public Set<AttributeWidget.WidgetType> getSupportedWidgetTypes() {
    return new HashSet<>(Arrays.asList(AttributeWidget.WidgetType.CELL));
  }

}
