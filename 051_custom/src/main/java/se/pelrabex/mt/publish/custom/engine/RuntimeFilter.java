/*
 * Merges the breakdown filters that each runtime filter reports for a named query into one map
 * from a breakdown path to the breakdowns allowed under it. It can write that map as XML and trim
 * breakdown lists against it.
 */
package se.pelrabex.mt.publish.custom.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.publish.PublishRuntimeFilter;
import se.pelrabex.extensions.store.query.MTNamedQuery;

public class RuntimeFilter
{

  /**
   * Keys are paths joined with "|"; values keep first-seen order with no duplicates.
   */
  private final Map<String, List<String>> breakDownFilters = new HashMap<>();

  public RuntimeFilter(Collection<PublishRuntimeFilter> runtimeFilters, MTNamedQuery query)
  {
    for (PublishRuntimeFilter filter : runtimeFilters) {
      // A null result means this filter adds nothing for the query.
      Collection<PublishRuntimeFilter.BreakdownFilter> bdFilters = filter.getBreakdownFilters(query);
      if (bdFilters != null) {
        for (PublishRuntimeFilter.BreakdownFilter bdFilter : bdFilters) {
          String pathString = pathToString(bdFilter.getPath());
          // Filters giving the same path are merged: for example, [a, b] then [b, c] for one path
          // gives [a, b, c].
          List<String> models = breakDownFilters.get(pathString);
          if (models == null) {
            models = new ArrayList<>();
            breakDownFilters.put(pathString, models);
          }
          for (String model : bdFilter.getIncludedBreakdowns()) {
            if (!models.contains(model)) {
              models.add(model);
            }
          }
        }
      }
    }
  }

  public void writeToXML(XMLStreamWriter w)
          throws XMLStreamException
  {
    w.writeStartDocument();
    w.writeStartElement("filters");
    w.writeStartElement("breakdown-filters");
    // Entry order follows the HashMap, so it is not fixed. Each path becomes a breakdown-filter
    // element, with one included-breakdown child per allowed ID.
    for (Map.Entry<String, List<String>> entry : breakDownFilters.entrySet()) {
      w.writeStartElement("breakdown-filter");
      w.writeAttribute("path", entry.getKey());
      for (String model : entry.getValue()) {
        w.writeStartElement("included-breakdown");
        w.writeAttribute("id", model);
        w.writeEndElement();
      }
      w.writeEndElement();
    }
    w.writeEndElement();
    w.writeEndElement();
    w.writeEndDocument();
  }

  public List<String> filterBreakdowns(List<String> path, List<String> breakdowns)
  {
    // Works on a copy, so the caller's list is untouched and keeps its order. With [x] allowed for
    // the path, [x, y] becomes [x]; a path with no entry leaves [x, y] unchanged.
    List<String> result = new ArrayList(breakdowns);
    List<String> included = breakDownFilters.get(pathToString(path));
    if (included != null) {
      result.retainAll(included);
    }
    return result;
  }

  private String pathToString(List<String> models)
  {
    StringBuilder sb = new StringBuilder();
    // A separator goes only between elements, so [A, B, C] becomes "A|B|C" and a single element
    // stands alone.
    for (int i = 0; i < models.size(); i++) {
      sb.append(models.get(i));
      if (i < models.size()-1) {
        sb.append("|");
      }
    }
    return sb.toString();
  }
}
