/*
 * Filters documents by document root, where the roots are the repository variables found under
 * mtDocumentRoot. init loads them from the current repository, sorts them by title ignoring case
 * and puts a dynamic proxy first that stands for documents with no root; dispose empties that
 * list. Filters keep the selected roots and save them as keys joined with colons. In apply they
 * split the selection into a flag for the no-root entry plus the real roots. Saved strings are
 * resolved against the loaded list, so filters should be created after init.
 */
package se.pelrabex.mt.documents.filters;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.extensions.documents.DocumentFilterType;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.query.FilterEditorType;
import se.pelrabex.extensions.store.query.MTDocumentQuery;
import se.pelrabex.mt.documents.MTDocumentSource;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class DocumentRootFilter
  extends AbstractFilterType {
  
  private static final ResourceBundle langBundle = 
    ResourceBundle.getBundle("/DocumentStrings");
  
  /**
   * Shared placeholder for "no root", built once per type and reused across init calls.
   */
  private final MTVariable noRootProxy;
  /**
   * Sorted roots with the no-root proxy at index 0; empty before init and after dispose.
   */
  private final List<MTVariable> roots = new ArrayList<>();
  
  public DocumentRootFilter(MTDocumentSource source) {
    super(source);
    this.noRootProxy = createNoRootProxy();
  }
  
  @Override
  public void init() {
    roots.clear();
    roots.addAll(loadSortedRoots(getDocumentSource().getStore()));
  }

  @Override
  public void dispose() {
    roots.clear();
  }
  
  @Override
  public String getID() {
    return "mt.filter.docroots";
  }

  @Override
  public String getTitle() {
    return langBundle.getString("DocumentRootFilter.title");
  }

  @Override
  public Optional<Icon> getIcon() {
    return Optional.of(new HiDpiIcon("icon:t24/folder.png"));
  }

  @Override
  public AbstractFilter createFilter() {
    return new Filter(null);
  }

  @Override
  public AbstractFilter createFilter(String filterString) {
    return new Filter(filterString);
  }
  
  /**
   * Keyed by variable key, so if two variables share a key, only the one found last is kept.
   */
  private Map<String, MTVariable> loadRoots(MTStore store) {
    Map<String, MTVariable> result = new HashMap<>();
    for (MTVariable root : 
         store.getCurrentRepository()
              .findVariables("mtDocumentRoot")) {
      result.put(root.getKey(), root);
    }
    return result;
  }
  
  private List<MTVariable> loadSortedRoots(MTStore store) {
    List<MTVariable> list = 
      loadRoots(store).values()
                      .stream()
                      .sorted((a, b) -> a.getTitle().compareToIgnoreCase(b.getTitle()))
                      .collect(Collectors.toList());
    // Inserted after sorting so the no-root entry leads the list whatever its title.
    list.add(0, noRootProxy);
    return list;
  }
  
  /**
   * The proxy answers only getID (-1), getKey ("none"), getTitle, equals and hashCode; any other
   * MTVariable method throws UnsupportedOperationException, so code given this entry must stay
   * with those calls.
   */
  private MTVariable createNoRootProxy() {
    return (MTVariable) Proxy.newProxyInstance(getClass().getClassLoader(), 
                                               new Class[] { MTVariable.class }, 
                                               (proxy, method, args) -> {
      if ("getID".equals(method.getName())) {
        return -1L;
      } else if ("getKey".equals(method.getName())) {
        return "none";
      } else if ("getTitle".equals(method.getName())) {
        return langBundle.getString("DocumentRootFilter.none");
      } else if ("equals".equals(method.getName())) {
        // Equal to any MTVariable whose ID is -1, including itself; hashCode is the same for all
        // of them.
        return args[0] instanceof MTVariable && ((MTVariable)args[0]).getID() == -1L;
      } else if ("hashCode".equals(method.getName())) {
        return Long.hashCode(-1L);
      } else {
        throw new UnsupportedOperationException(
            method.getName() + " not supported on proxy.");
      }
    });
  }
  
  private class Filter
    extends AbstractFilter {
    
    private List<MTVariable> selected = new ArrayList<>();
    
    /**
     * The string is keys joined by colons. Keys not found among the loaded roots are dropped, e.g.
     * "none:abc" with no root keyed abc selects only the no-root entry.
     */
    public Filter(String filter) {
      super(false);
      if (filter != null && !filter.isEmpty()) {
        Arrays.asList(filter.split(":"))
              .stream()
              .map(this::getRoot)
              .filter(t -> t != null)
              .forEach(selected::add);
      }
    }

    @Override
    public MTDocumentQuery apply(MTDocumentQuery query) {
      // ID -1 marks the no-root proxy: it becomes the boolean flag and is kept out of the root
      // array passed to withDocumentRoots.
      boolean includeNoRoots = selected.stream().anyMatch(type -> type.getID() == -1);
      List<MTVariable> roots = 
        selected.stream().filter(type -> type.getID() != -1).collect(Collectors.toList());
      return query.withDocumentRoots(includeNoRoots, roots.toArray(new MTVariable[0]));
    }

    @Override
    public DocumentFilterType getFilterType() {
      return DocumentRootFilter.this;
    }

    @Override
    public String getFilterString() {
      // Reverses the constructor's parsing; an empty selection gives an empty string, which the
      // constructor reads as no selection.
      return selected.stream()
                     .map(MTVariable::getKey)
                     .collect(Collectors.joining(":"));
    }

    @Override
    public String getFilterRepresentation() {
      String s = DocumentRootFilter.this.getTitle() + ": ";
      // No selection means no restriction, which is shown as the localized "all" text.
      if (getSelectedKeys().isEmpty()) {
        s += langBundle.getString("Text.all");
      } else {
        s += (getSelectedKeys().stream()
              .map(this::getTitle)
              .collect(Collectors.joining(", ")));
      }
      return s;
    }

    @Override
    public boolean isFiltering() {
      return !selected.isEmpty();
    }

    @Override
    public FilterEditorType getEditorType() {
      return FilterEditorType.SELECTED_KEYS;
    }

    @Override
    public List<Object> getAvailableKeys() {
      // Returns a copy, so changes to the returned list leave the shared roots untouched.
      return new ArrayList<>(roots);
    }

    @Override
    public String getTitle(Object key) {
      return ((MTVariable)key).getTitle();
    }

    @Override
    public Icon getIcon(Object key) {
      // The no-root proxy is recognized by its key "none" and gets a minus icon.
      if ("none".equals(((MTVariable)key).getKey())) {
        return new HiDpiIcon(URLS.createURL("icon:t24/navigate_minus.png"));
      }
      return new HiDpiIcon(URLS.createURL("icon:t24/folder.png"));
    }

    @Override
    public List<Object> getSelectedKeys() {
      return Collections.unmodifiableList(selected);
    }

    @Override
    public void setSelectedKeys(List<Object> selectedKeys) {
      // Replaces the selection instead of merging with it; each key must be an MTVariable or the
      // cast throws ClassCastException.
      this.selected = selectedKeys.stream()
                                  .map(MTVariable.class::cast)
                                  .collect(Collectors.toList());
    }

    private MTVariable getRoot(String id) {
      return roots  == null ? 
               null : 
               roots.stream()
                    .filter(t -> id.equals(t.getKey()))
                    .findAny()
                    .orElse(null);
    }
    
  }
  
}
