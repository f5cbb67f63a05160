/*
 * Filters documents by permission group. init loads the current repository's permission groups
 * into a shared list, sorted by title. Filters parse a colon-joined string of group UUIDs against
 * that list, keep the matches as the selection, and in apply hand them to the query's withGroups.
 * The query call sits in an abstract apply overload that createFilter fills in with an anonymous
 * subclass, while the base filter class handles parsing, display and selection. Filters created
 * before init find no groups and start empty.
 */
package se.pelrabex.mt.documents.filters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.extensions.documents.DocumentFilterType;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.query.FilterEditorType;
import se.pelrabex.extensions.store.query.MTDocumentQuery;
import se.pelrabex.mt.documents.MTDocumentSource;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class GroupFilter 
  extends AbstractFilterType {
  
  private static final ResourceBundle langBundle = 
    ResourceBundle.getBundle("/DocumentStrings");
  
  /**
   * Empty until init and after dispose; the same list object is refilled rather than replaced.
   */
  private List<MTGroupHeader> groups = new ArrayList<>();
  
  public GroupFilter(MTDocumentSource source) {
    super(source);
  }
  
  @Override
  public void init() {
    // Replaces the list with the repository's groups, sorted by title ignoring case.
    groups.clear();
    groups.addAll(loadSortedGroups());
  }

  @Override
  public void dispose() {
    groups.clear();
  }
  
  @Override
  public String getID() {
    return "mt.filter.group";
  }

  @Override
  public String getTitle() {
    return langBundle.getString("GroupFilter.title");
  }

  @Override
  public Optional<Icon> getIcon() {
    return Optional.of(new HiDpiIcon(URLS.createURL("icon:t24/users.png")));
  }

  @Override
  public AbstractFilter createFilter() {
    return createFilter(null);
  }
  
  @Override
  public AbstractFilter createFilter(String filterStr) {
    // The anonymous subclass supplies the only query step: the selected groups go to withGroups.
    return (new GroupFilterImpl(filterStr, this) {
      @Override
      MTDocumentQuery apply(MTDocumentQuery query, MTGroupHeader... groups) {
        return query.withGroups(groups);
      }
    });
  }
  
  private List<MTGroupHeader> loadSortedGroups() {
    return getDocumentSource().getStore()
                              .getCurrentRepository()
                              .findPermissionGroups()
                              .stream()
                              .sorted((u1, u2) -> {
                                return u1.getTitle().compareToIgnoreCase(u2.getTitle());
                              })
                              .collect(Collectors.toList());
  }
  
  /**
   * Inner class, so it reads the enclosing type's groups list both when parsing and when listing
   * available keys.
   */
  private abstract class GroupFilterImpl
    extends AbstractFilter {
    
    private final GroupFilter filterType;
    private List<MTGroupHeader> selected = new ArrayList<>();
    
    public GroupFilterImpl(String filter, GroupFilter filterType) {
      super(false);
      this.filterType = filterType;
      // Example: "u1:u2" where only u1 is loaded selects just u1; unknown UUIDs are dropped, and a
      // null or empty string selects nothing.
      if (filter != null && !filter.isEmpty()) {
        Arrays.asList(filter.split(":"))
              .stream()
              .map(this::getGroup)
              .filter(g -> g != null)
              .forEach(selected::add);
      }
    }

    /**
     * Receives the selection as an array, which is empty when nothing is selected.
     */
    abstract MTDocumentQuery apply(MTDocumentQuery query, MTGroupHeader... groups);
    
    @Override
    public MTDocumentQuery apply(MTDocumentQuery query) {
      return apply(query, selected.toArray(new MTGroupHeader[0]));
    }

    @Override
    public DocumentFilterType getFilterType() {
      return filterType;
    }

    @Override
    public String getFilterString() {
      // UUIDs joined by colons, the format the constructor parses; an empty selection gives an
      // empty string.
      return selected.stream()
                     .map(MTGroupHeader::getUUID)
                     .collect(Collectors.joining(":"));
    }

    @Override
    public String getFilterRepresentation() {
      String s = GroupFilter.this.getTitle() + ": ";
      // No selection is shown as the localized "all" text, matching isFiltering returning false.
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
      // A copy of the loaded groups, in title order.
      return new ArrayList<>(groups);
    }

    @Override
    public String getTitle(Object key) {
      return ((MTGroupHeader)key).getTitle();
    }

    /**
     * Every group gets the same icon; this type has no placeholder entry.
     */
    @Override
    public Icon getIcon(Object key) {
      return new HiDpiIcon(URLS.createURL("icon:t24/users.png"));
    }

    @Override
    public List<Object> getSelectedKeys() {
      return Collections.unmodifiableList(selected);
    }

    @Override
    public void setSelectedKeys(List<Object> keys) {
      // Replaces the selection; each key must be an MTGroupHeader or the cast throws
      // ClassCastException.
      this.selected = keys.stream()
                          .map(MTGroupHeader.class::cast)
                          .collect(Collectors.toList());
    }

    private MTGroupHeader getGroup(String id) {
      return groups  == null ? 
               null : 
                 groups.stream()
                       .filter(g -> id.equals(g.getUUID()))
                       .findAny()
                       .orElse(null);
    }

  }
  
}
