/*
 * A filter type that lets users pick document types "File" and "Directory". createFilter builds an
 * inner Filter whose selection is parsed from a colon-separated string, and which matches
 * documents whose type string is among the selected keys. The filter string round-trips:
 * "File:Directory" parses into two keys and getFilterString joins them back the same way. The
 * inner class reaches its outer instance for its filter type and title.
 */
package se.pelrabex.mt.backend.ejb.beans.documents.exampledocumentsource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import se.pelrabex.extensions.documents.DocumentFilter;
import se.pelrabex.extensions.documents.DocumentFilterType;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.store.query.FilterEditorType;
import se.pelrabex.mt.tools.URLS;

public class ExampleTypeFilter implements DocumentFilterType {

  private final ExampleDocumentSource source;

  public ExampleTypeFilter(ExampleDocumentSource source) {
    this.source = source;
  }

  @Override
  public String getID() {
    return "se.pelrabex.documents.impl.testdocumentsource.typefilter";
  }

  @Override
  public DocumentSource getDocumentSource() {
    return this.source;
  }

  @Override
  public String getTitle() {
    return "File type";
  }

  public Optional<Icon> getIcon() {
    return Optional.of(new ImageIcon(URLS.createURL("icon:t24/folder_document2.png")));
  }

  @Override
  public DocumentFilter createFilter() {
    return new Filter(null);
  }

  @Override
  public DocumentFilter createFilter(String filterString) {
    return new Filter(filterString);
  }

  private class Filter implements DocumentFilter, ExampleDocumentFilter {


    /**
     * available lists the keys offered to editors. selected holds the chosen keys; parsed strings
     * are not checked against available.
     */
    private final List<String> available = Arrays.asList("File", "Directory");
    private List<Object> selected = new ArrayList<>();

    /**
     * Null or empty input leaves the selection empty, so isFiltering returns false and the source
     * skips the filter.
     */
    public Filter(String filter) {
      if (filter == null || filter.isEmpty()) {
        return;
      }
      Arrays.asList(filter.split(":")).stream()
              .forEach(selected::add);
    }

    /**
     * Case-sensitive equality on the type string. An empty selection matches nothing, but it is
     * never applied because isFiltering is false.
     */
    @Override
    public boolean isMatch(ExampleDocument document) {
      return this.selected.contains(document.getType());
    }

    @Override
    public DocumentFilterType getFilterType() {
      return ExampleTypeFilter.this;
    }

    public String getFilterString() {
      return this.selected.stream()
              .map(Object::toString)
              .collect(Collectors.joining(":"));
    }

    /**
     * Example: with File and Directory selected this gives "File type: File, Directory"; with
     * nothing selected it gives "File type: All".
     */
    public String getFilterRepresentation() {
      String s = ExampleTypeFilter.this.getTitle() + ": ";
      if (getSelectedKeys().isEmpty()) {
        s += "All";
      } else {
        s += getSelectedKeys().stream()
                .map(this::getTitle)
                .collect(Collectors.joining(", "));
      }
      return s;
    }

    @Override
    public boolean isFiltering() {
      return !this.selected.isEmpty();
    }

    public FilterEditorType getEditorType() {
      return FilterEditorType.SELECTED_KEYS;
    }

    public List<Object> getAvailableKeys() {
      return new ArrayList<>(this.available);
    }

    public String getTitle(Object key) {
      return key.toString();
    }

    /**
     * Any key other than "File" gets the folder icon.
     */
    public Icon getIcon(Object key) {
      if ("File".equals(key)) {
        return new ImageIcon(URLS.createURL("icon:t24/document_header.png"));
      } else {
        return new ImageIcon(URLS.createURL("icon:t24/folder.png"));
      }
    }

    /**
     * Read-only view of the current list. setSelectedKeys swaps in a copy, so a view obtained
     * earlier keeps showing the old selection.
     */
    public List<Object> getSelectedKeys() {
      return Collections.unmodifiableList(this.selected);
    }

    public void setSelectedKeys(List<Object> selectedKeys) {
      this.selected = new ArrayList<>(selectedKeys);
    }
  }
}
