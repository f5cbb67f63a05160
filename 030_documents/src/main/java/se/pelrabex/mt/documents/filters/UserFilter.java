/*
 * Defines filter types that restrict a document query to a chosen set of users, with one concrete
 * subclass each for creator, owner and last modifier. The type loads the users with repository
 * access in init, sorted by last then first name, and keeps them in a shared list that every
 * filter it creates reads. Each filter keeps its own selection, writes it as user IDs joined by
 * colons, and on apply hands the selected users to the query method its subclass binds. Filters
 * should be created between init and dispose, since parsing a filter string looks IDs up in that
 * list.
 */
package se.pelrabex.mt.documents.filters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.extensions.documents.DocumentFilterType;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.query.FilterEditorType;
import se.pelrabex.extensions.store.query.MTDocumentQuery;
import se.pelrabex.mt.documents.MTDocumentSource;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public abstract class UserFilter
    extends AbstractFilterType
{
    private static final ResourceBundle langBundle = ResourceBundle.getBundle("/DocumentStrings");
    private static final Logger LOG = Logger.getLogger (UserFilter.class.getName());

    /**
     * Shared by all filters from this type: they offer it as the available keys and resolve
     * filter-string IDs against it, so it is empty until init and after dispose.
     */
    private List<MTUserHeader> users = new ArrayList<>();

    public UserFilter (final MTDocumentSource source)
    {
        super (source);
    }

    @Override
    public void init()
    {
        // Replaces the list, so calling init twice without dispose lists each user once.
        users.clear();
        users.addAll (loadSortedUsers());
    }

    @Override
    public void dispose()
    {
        users.clear();
    }

    @Override
    public Optional<Icon> getIcon()
    {
        return Optional.of (new HiDpiIcon (URLS.createURL ("icon:t24/user.png")));
    }

    private List<MTUserHeader> loadSortedUsers()
    {
        final MTRepository repo = getDocumentSource().getStore().getCurrentRepository();
        // Without a current repository there are no users to offer, so filters built now get no
        // keys and drop every ID in their filter string.
        if (repo == null)
        {
            LOG.warning ("UserFilter does not have a repository, will return empty");
            return List.of();
        }

        // Sorting by last name and then first name fixes the order in which users are offered for
        // selection.
        return repo.findAllUsersWithAccess().stream()
                .sorted (Comparator.comparing (MTUserHeader::getLastName)
                        .thenComparing (MTUserHeader::getFirstName))
                .collect (Collectors.toList());
    }

    private abstract class UserFilterImpl
        extends AbstractFilter
    {
        private final UserFilter filterType;

        /**
         * Replaced as a whole by setSelectedKeys; an empty selection means the filter does not
         * restrict the query.
         */
        private List<MTUserHeader> selected = new ArrayList<>();

        public UserFilterImpl (final String filter,
                final UserFilter filterType)
        {
            super (false);

            this.filterType = filterType;
            // Null or empty input leaves the selection empty. Otherwise each colon-separated part
            // is looked up among the loaded users and unknown IDs are dropped: with only u1
            // loaded, "u1:u9" selects just u1, so getFilterString later yields "u1".
            if ((filter != null) && !filter.isEmpty())
            {
                Arrays.asList (filter.split (":")).stream()
                        .map (this::getUser)
                        .filter (t -> (t != null))
                        .forEach (selected::add);
            }
        }

        abstract MTDocumentQuery apply (MTDocumentQuery query,
                MTUserHeader... users);

        @Override
        public MTDocumentQuery apply (final MTDocumentQuery query)
        {
            // Passes the selection as a varargs array to the subclass-specific apply, which
            // decides which user field of the query is matched.
            return apply (query, selected.toArray (new MTUserHeader[0]));
        }

        @Override
        public DocumentFilterType getFilterType()
        {
            return filterType;
        }

        @Override
        public String getFilterString()
        {
            // Inverse of the constructor's parsing: the selected IDs in selection order, joined by
            // colons, and "" when nothing is selected.
            return selected.stream()
                    .map (MTUserHeader::getUserId)
                    .collect (Collectors.joining (":"));
        }

        @Override
        public String getFilterRepresentation()
        {
            String s = UserFilter.this.getTitle() + ": ";
            // With nothing selected the text is the type title followed by the localized word for
            // all, matching isFiltering being false then.
            if (getSelectedKeys().isEmpty())
            {
                s += langBundle.getString ("Text.all");
            }
            else
            {
                s += getSelectedKeys().stream()
                        .map (this::getTitle)
                        .collect (Collectors.joining (", "));
            }

            return s;
        }

        @Override
        public boolean isFiltering()
        {
            return !selected.isEmpty();
        }

        @Override
        public FilterEditorType getEditorType()
        {
            return FilterEditorType.SELECTED_KEYS;
        }

        @Override
        public List<Object> getAvailableKeys()
        {
            // A new list on each call, so callers can change it without touching the type's shared
            // user list.
            return new ArrayList<>(users);
        }

        @Override
        public String getTitle (final Object key)
        {
            return ((MTUserHeader) key).getFullName();
        }

        @Override
        public Icon getIcon (final Object key)
        {
            return ((MTUserHeader) key).getAvatar24();
        }

        @Override
        public List<Object> getSelectedKeys()
        {
            // Read-only view of the current list; after setSelectedKeys it still shows the old
            // list, because that method assigns a new one.
            return Collections.unmodifiableList (selected);
        }

        @Override
        public void setSelectedKeys (final List<Object> selectedKeys)
        {
            // Every key must be an MTUserHeader, otherwise the cast throws ClassCastException and
            // the previous selection stays in place.
            selected = selectedKeys.stream()
                    .map (MTUserHeader.class::cast)
                    .collect (Collectors.toList());
        }

        private MTUserHeader getUser (final String id)
        {
            // Linear search by user ID; returns null for an unknown ID so the constructor can
            // filter it out.
            return (UserFilter.this.users == null) ? null :
                    UserFilter.this.users.stream()
                            .filter (u -> id.equals (u.getUserId()))
                            .findAny()
                            .orElse (null);
        }
    }

    public static final class Creator
        extends
        UserFilter
    {
        public Creator (final MTDocumentSource source)
        {
            super (source);
        }

        @Override
        public String getID()
        {
            return "mt.filter.creator";
        }

        @Override
        public String getTitle()
        {
            return langBundle.getString ("UserFilter.creator.title");
        }

        @Override
        public AbstractFilter createFilter()
        {
            // No filter string gives a filter with an empty selection, which does not restrict the
            // query until users are selected.
            return createFilter (null);
        }

        @Override
        public AbstractFilter createFilter (final String filterString)
        {
            return new UserFilterImpl (filterString, this)
            {
                @Override
                MTDocumentQuery apply (final MTDocumentQuery query,
                        final MTUserHeader... users)
                {
                    // Binds the selection to the creator condition; Owner and LastModifiedBy below
                    // differ only in the query method they call.
                    return query.withCreators (users);
                }
            };
        }
    }

    public static final class Owner
        extends
        UserFilter
    {
        public Owner (final MTDocumentSource source)
        {
            super (source);
        }

        @Override
        public String getID()
        {
            return "mt.filter.owner";
        }

        @Override
        public String getTitle()
        {
            return langBundle.getString ("UserFilter.creator.owner");
        }

        @Override
        public AbstractFilter createFilter()
        {
            return createFilter (null);
        }

        @Override
        public AbstractFilter createFilter (final String filterString)
        {
            return new UserFilterImpl (filterString, this)
            {
                @Override
                MTDocumentQuery apply (final MTDocumentQuery query,
                        final MTUserHeader... users)
                {
                    return query.withOwners (users);
                }
            };
        }
    }

    public static final class LastModifiedBy
        extends
        UserFilter
    {
        public LastModifiedBy (final MTDocumentSource source)
        {
            super (source);
        }

        @Override
        public String getID()
        {
            return "mt.filter.lastModifiedBy";
        }

        @Override
        public String getTitle()
        {
            return langBundle.getString ("UserFilter.creator.lastModifiedBy");
        }

        @Override
        public AbstractFilter createFilter()
        {
            return createFilter (null);
        }

        @Override
        public AbstractFilter createFilter (final String filterString)
        {
            return new UserFilterImpl (filterString, this)
            {
                @Override
                MTDocumentQuery apply (final MTDocumentQuery query,
                        final MTUserHeader... users)
                {
                    return query.withLastModifiedBy (users);
                }
            };
        }
    }
}
