/*
 * Offers a document filter that narrows documents by permission group. init loads the source's
 * permission groups into a shared list, sorted by group name ignoring case, and dispose empties
 * that list. Each filter made by createFilter turns a colon-separated string of group UUIDs into a
 * selection by matching against that list, and writes its selection back in the same form. When
 * applied, it hands the selected groups to the builder but leaves out any whose group id is -1.
 * Because lookups read the shared list, a saved string restores its selection only after init has
 * run.
 */
package se.pelrabex.mt.backend.ejb.beans.documents.filters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.extensions.documents.DocumentFilterType;
import se.pelrabex.extensions.store.query.FilterEditorType;
import se.pelrabex.mt.backend.ejb.beans.documents.HiDpiIcon;
import se.pelrabex.mt.backend.ejb.beans.documents.MTDocumentSource;
import se.pelrabex.mt.backend.web.db.entities.PermissionGroupEntity;
import se.pelrabex.mt.tools.URLS;

public class GroupFilter extends AbstractFilterType {

  private static final ResourceBundle langBundle =
      ResourceBundle.getBundle("DocumentStrings");

  /**
   * Shared by every filter this type creates; the inner filters reach it through GroupFilter.this.
   */
  private List<PermissionGroupEntity> groups = new ArrayList<>();

  public GroupFilter(MTDocumentSource source) {
    super(source);
  }

  @Override
  public void init() {
    // addAll appends, so the list holds each group once only if dispose has run since the previous
    // init.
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

  public Optional<Icon> getIcon() {
    return Optional.of(new HiDpiIcon(URLS.createURL("icon:t24/users.png")));
  }

  @Override
  public AbstractFilter createFilter() {
    // A null string yields a filter with nothing selected, which isFiltering reports as not
    // filtering.
    return createFilter(null);
  }

  @Override
  public AbstractFilter createFilter(String filterString) {
    return new GroupFilterImpl(filterString, this);
  }

  private List<PermissionGroupEntity> loadSortedGroups() {
    // compareToIgnoreCase puts "admin" before "Editors" even though uppercase letters sort first
    // by plain comparison.
    return getDocumentSource().getPermissionGroups().stream()
             .sorted((u1, u2) -> u1.getGroupEntity().getName().compareToIgnoreCase(u2.getGroupEntity().getName()))
             .toList();
  }

  private class GroupFilterImpl extends AbstractFilter {

    private final GroupFilter filterType;
    private List<PermissionGroupEntity> selected = new ArrayList<>();

    public GroupFilterImpl(String filter, GroupFilter filterType) {
      super(false);
      this.filterType = filterType;
      // For "a1:b2:zz", where no loaded group has UUID "zz", the selection becomes the groups for
      // a1 and b2 in that order; unknown UUIDs are dropped without error.
      if (filter != null && !filter.isEmpty()) {
        Arrays.asList(filter.split(":"))
              .stream()
              .map(this::getGroup)
              .filter(g -> g != null)
              .forEach(selected::add);
      }
    }

    @Override
    public DocumentFilterBuilder apply(DocumentFilterBuilder builder) {
      // Groups with id -1 stay selected and in the filter string but never reach the builder; if
      // every selected group has id -1, the builder gets an empty list.
      final List<PermissionGroupEntity> groups = selected.stream().
          filter(type -> type.getGroupEntity().getId() != -1).
          toList();
      return builder.withGroups(groups);
    }

    @Override
    public DocumentFilterType getFilterType() {
      return filterType;
    }

    /**
     * Produces the format the constructor parses, so a filter rebuilt from this string after init
     * gets the same groups back.
     */
    public String getFilterString() {
      return selected.stream()
          .map(g -> g.getGroupEntity().getUuid())
          .collect(Collectors.joining(":"));
    }

    public String getFilterRepresentation() {
      // The result is the type title, ": ", then either the bundle's Text.all string when nothing
      // is selected or the group names joined by ", ".
      String s = GroupFilter.this.getTitle() + ": ";
      if (getSelectedKeys().isEmpty()) {
        s += langBundle.getString("Text.all");
      } else {
        s += getSelectedKeys().stream()
                 .map(this::getTitle)
                 .collect(Collectors.joining(", "));
      }
      return s;
    }

    @Override
    public boolean isFiltering() {
      return !selected.isEmpty();
    }

    public FilterEditorType getEditorType() {
      return FilterEditorType.SELECTED_KEYS;
    }

    public List<Object> getAvailableKeys() {
      // Returns a copy, so an editor changing the returned list does not alter the shared group
      // list.
      return new ArrayList<>(GroupFilter.this.groups);
    }

    public String getTitle(Object key) {
      return ((PermissionGroupEntity)key).getGroupEntity().getName();
    }

    public Icon getIcon(Object key) {
      return new HiDpiIcon(URLS.createURL("icon:t24/users.png"));
    }

    public List<Object> getSelectedKeys() {
      // Callers get a read-only view; changes go through setSelectedKeys, which replaces the list.
      return Collections.unmodifiableList(selected);
    }

    public void setSelectedKeys(List<Object> selectedKeys) {
      // Every key must be a PermissionGroupEntity, or the cast throws ClassCastException.
      selected = selectedKeys.stream()
                             .map(PermissionGroupEntity.class::cast)
                             .collect(Collectors.toList());
    }

    private PermissionGroupEntity getGroup(String id) {
      // Linear scan by UUID; a miss gives null, which the constructor filters out.
      return GroupFilter.this.groups == null ? null: GroupFilter.this.groups.stream()
          .filter(g -> id.equals(g.getGroupEntity().getUuid()))
          .findAny()
          .orElse(null);
    }
  }

}
