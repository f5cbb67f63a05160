/*
 * Builds the JavaScript source that the web view uses to render number and simple text attributes
 * in table cells. For numbers, it starts with the formatter script from the classpath. It then
 * defines units and separators objects keyed by language UUID, filled from each language's
 * refinement. For every type, the cell script is appended last, so it follows those definitions in
 * the same source.
 */
package se.pelrabex.mt.simple.presenter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeWebWidget;
import se.pelrabex.extensions.attribute.AttributeWidget;
import se.pelrabex.extensions.attribute.Refinement;
import se.pelrabex.mt.xml.refinement.XMLRefinement;

public class StringWebWidget implements AttributeWebWidget {

  @Override
  public String getRenderer(AttributeWidget.WidgetType widgetType, AttributeDataType type, Map<String, Refinement> refinements) {
    StringBuilder result = new StringBuilder();
    if (type.getID().equals("se.pelrabex.number")) {
      // The \A delimiter makes next() return the whole resource as one token; an empty resource
      // adds nothing.
      Scanner s = new Scanner(getClass().getResourceAsStream("/js/formatter.js"), "UTF-8").useDelimiter("\\A");
      result.append(s.hasNext() ? s.next() : "");
      s.close();
      result.append("var units = {};\n");
      result.append("var separators = {};\n");
      // Each language adds two lines such as separators['<uuid>']=','; and units['<uuid>']='kg';.
      // Every value must be an XMLRefinement holding separator and unit elements, and the first of
      // each is read at cell (0, 0).
      for (Map.Entry<String, Refinement> refEntry : refinements.entrySet()) {
        String langUUID = refEntry.getKey();
        XMLRefinement r = (XMLRefinement) refEntry.getValue();
        result.append("separators['").append(jsEscape(langUUID)).append("']='")
                .append(jsEscape(r.getElementsByTemplateID("separator").get(0).getValueAt(0, 0))).append("';\n");
        result.append("units['").append(jsEscape(langUUID)).append("']='")
                .append(jsEscape(r.getElementsByTemplateID("unit").get(0).getValueAt(0, 0))).append("';\n");
      }
    }
    Scanner s = new Scanner(getClass().getResourceAsStream("/js/cell.js"), "UTF-8").useDelimiter("\\A");
    result.append(s.hasNext() ? s.next() : "");
    s.close();
    return result.toString();
  }

  // Escapes a value for use inside a single-quoted JavaScript string literal
  private static String jsEscape(String value) {
    if (value == null) {
      return null;
    }
    // Backslashes are doubled first, so the backslashes added by the later replacements are not
    // doubled again. For example, a'b becomes a\'b, and a less-than sign becomes \x3c.
    return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r").replace("<", "\\x3c");
  }

  @Override
  public boolean isSupported(AttributeDataType dataType) {
    // Rich text is not among the supported types here, unlike in StringPresenter.
    return (dataType.getID().equals("se.pelrabex.number") || dataType.getID().equals("se.pelrabex.simple.text")) ;
  }

  @Override
  public String getName() {
    return "String web widget";
  }

  @Override
  public String getID() {
    return "se.pelrabex.string.webwidget";
  }

  @Override
  public Set<AttributeWidget.WidgetType> getSupportedWidgetTypes() {
    // A new mutable set holding only CELL is returned on each call.
    return new HashSet<>(Arrays.asList(AttributeWidget.WidgetType.CELL));
  }

}
