/*
 * Base for three filter types that choose users from those with repository access, as creator,
 * owner or last modifier of a document. init loads those users into a shared list sorted by last
 * name then first name, and dispose empties it. Each subclass's createFilter builds an anonymous
 * UserFilterImpl whose apply hands the selection to a different builder method, while parsing,
 * colon-joined user-id strings, display text and key editing are shared. Saved strings restore
 * their selection only after init has loaded the users.
 */
package se.pelrabex.mt.backend.ejb.beans.documents.filters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.extensions.documents.DocumentFilterType;
import se.pelrabex.extensions.store.query.FilterEditorType;
import se.pelrabex.mt.backend.ejb.beans.documents.HiDpiIcon;
import se.pelrabex.mt.backend.ejb.beans.documents.MTDocumentSource;
import se.pelrabex.mt.backend.web.db.entities.UserEntity;
import se.pelrabex.mt.tools.URLS;

public abstract class UserFilter extends AbstractFilterType {

  private static final ResourceBundle langBundle =
      ResourceBundle.getBundle("DocumentStrings");

  /**
   * Shared by every filter this type creates; inner filters read it through UserFilter.this.
   */
  private List<UserEntity> users = new ArrayList<>();

  public UserFilter(MTDocumentSource source) {
    super(source);
  }

  @Override
  public void init() {
    // addAll appends, so each user appears once only if dispose has run since the previous init.
    users.addAll(loadSortedUsers());
  }

  @Override
  public void dispose() {
    users.clear();
  }

  public Optional<Icon> getIcon() {
    return Optional.of(new HiDpiIcon(URLS.createURL("icon:t24/user.png")));
  }

  private List<UserEntity> loadSortedUsers() {
    // Natural String order is case-sensitive; with equal last names, "Anna" sorts before "Erik".
    return getDocumentSource().getUsersWithRepoAccess().stream()
        .sorted(Comparator.comparing(UserEntity::getLastName)
                          .thenComparing(UserEntity::getFirstName))
        .collect(Collectors.toList());
  }

  /**
   * Abstract so each subclass supplies only apply; everything else about selection is shared here.
   */
  private abstract class UserFilterImpl extends AbstractFilter {

    private final UserFilter filterType;
    /**
     * Protected so the anonymous apply overrides in the subclasses can pass it to the builder.
     */
    protected List<UserEntity> selected = new ArrayList<>();

    public UserFilterImpl(String filter, UserFilter filterType) {
      super(false);
      this.filterType = filterType;
      // For "u1:u9", where no loaded user has id "u9", the selection holds only the user for u1.
      if (filter != null && !filter.isEmpty()) {
        Arrays.asList(filter.split(":")).stream()
            .map(this::getUser)
            .filter(t -> t != null)
            .forEach(selected::add);
      }
    }

    @Override
    public abstract DocumentFilterBuilder apply(DocumentFilterBuilder builder);

    @Override
    public DocumentFilterType getFilterType() {
      return filterType;
    }

    public String getFilterString() {
      // Produces the format the constructor parses, so a filter rebuilt after init gets the same
      // users back.
      return selected.stream()
                     .map(UserEntity::getUserId)
                     .collect(Collectors.joining(":"));
    }

    public String getFilterRepresentation() {
      // The result is the type title, ": ", then either the bundle's Text.all string or names such
      // as "Anna Berg, Erik Berg".
      String s = UserFilter.this.getTitle() + ": ";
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
      // Returns a copy, so changes to it do not touch the shared user list.
      return new ArrayList<>(UserFilter.this.users);
    }

    public String getTitle(Object key) {
      UserEntity entity = (UserEntity) key;
      // Displays first name first, although the list is sorted by last name.
      return entity.getFirstName() + " " + entity.getLastName();
    }

    public Icon getIcon(Object key) {
      // No per-user icon is supplied, unlike the group filter.
      return null;
    }

    public List<Object> getSelectedKeys() {
      return Collections.unmodifiableList(selected);
    }

    public void setSelectedKeys(List<Object> selectedKeys) {
      // Replaces the list; any key that is not a UserEntity throws ClassCastException.
      selected = selectedKeys.stream()
                             .map(UserEntity.class::cast)
                             .collect(Collectors.toList());
    }

    private UserEntity getUser(String id) {
      // Linear scan by user id; a miss gives null, which the constructor drops.
      return UserFilter.this.users == null ? null : UserFilter.this.users.stream().
          filter(u -> id.equals(u.getUserId())).
          findAny().
          orElse(null);
    }
  }

  /**
   * Chooses documents by who created them.
   */
  public static final class Creator extends UserFilter {

    public Creator(MTDocumentSource source) {
      super(source);
    }

    @Override
    public String getID() {
      return "mt.filter.creator";
    }

    @Override
    public String getTitle() {
      return langBundle.getString("UserFilter.creator.title");
    }

    @Override
    public AbstractFilter createFilter() {
      return createFilter(null);
    }

    @Override
    public AbstractFilter createFilter(String filterString) {
      return new UserFilterImpl(filterString, this) {
        @Override
        public DocumentFilterBuilder apply(DocumentFilterBuilder builder) {
          // The builder receives this filter's own selected list object, not a copy.
          return builder.withCreators(selected);
        }
      };
    }

  }

  /**
   * Chooses documents by owner through withOwners.
   */
  public static final class Owner extends UserFilter {

    public Owner(MTDocumentSource source) {
      super(source);
    }

    @Override
    public String getID() {
      return "mt.filter.owner";
    }

    @Override
    public String getTitle() {
      return langBundle.getString("UserFilter.creator.owner");
    }

    @Override
    public AbstractFilter createFilter() {
      return createFilter(null);
    }

    @Override
    public AbstractFilter createFilter(String filterString) {
      return new UserFilterImpl(filterString, this) {
        @Override
        public DocumentFilterBuilder apply(DocumentFilterBuilder builder) {
          return builder.withOwners(selected);
        }
      };
    }

  }

  /**
   * Chooses documents by the user who changed them last, through withLastModifiedBy.
   */
  public static final class LastModifiedBy extends UserFilter {

    public LastModifiedBy(MTDocumentSource source) {
      super(source);
    }

    @Override
    public String getID() {
      return "mt.filter.lastModifiedBy";
    }

    @Override
    public String getTitle() {
      return langBundle.getString("UserFilter.creator.lastModifiedBy");
    }

    @Override
    public AbstractFilter createFilter() {
      return createFilter(null);
    }

    @Override
    public AbstractFilter createFilter(String filterString) {
      return new UserFilterImpl(filterString, this) {
        @Override
        public DocumentFilterBuilder apply(DocumentFilterBuilder builder) {
          return builder.withLastModifiedBy(selected);
        }
      };
    }

  }

}
