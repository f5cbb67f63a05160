/*
 * Defines user filters that narrow model or document queries to content tied to chosen users,
 * either through a workflow role (maintainer, reviewer, approver) or through who created or last
 * changed it. UserSelectionFilter holds what they share: the label key, icon, result type and
 * workflow flag, the users loaded from the user store and sorted by full name, and matching by
 * user id. Each subclass only says how to read its users from the query state and how to narrow
 * the query with them. Workflow role filters are offered only while revisions are enabled and rank
 * above the others.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.query.MTDocumentQuery;
import se.pelrabex.extensions.store.query.MTModelQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Filters that narrow a query to content some chosen users have a role on: workflow roles of
 * models, or who created or last changed the content.
 */
public interface UserFilter extends QueryFilter {

    /**
     * Models the chosen users maintain.
     */
    class MaintainerFilter extends UserSelectionFilter {
        public MaintainerFilter(Context context) {
            // The last argument marks a workflow role, so this filter is offered only with
            // revisions enabled and gets NORMAL priority.
            super(context, "UserFilter.maintainer", "icon:t24/user_edit.png", QueryBuilderFactory.QueryType.MODEL, true);
        }

        @Override
        public boolean isApplied(MTQuery query) {
            return query.getState().isWithMaintainers();
        }

        @Override
        List<MTUserHeader> readSelection(MTQuery query) {
            // Handed to loadFromQuery, which copies the list before keeping it.
            return query.getState().getMaintainers();
        }

        @Override
        MTQuery applySelection(MTQuery query, List<MTUserHeader> users) {
            // Goes through models() before narrowing; the list is never empty here, as
            // ValueSelectionFilter skips an empty selection.
            return query.models().withMaintainers(false, users.toArray(new MTUserHeader[0]));
        }
    }

    /**
     * Models the chosen users review.
     */
    class ReviewerFilter extends UserSelectionFilter {
        public ReviewerFilter(Context context) {
            super(context, "UserFilter.reviewer", "icon:t24/eyeglasses.png", QueryBuilderFactory.QueryType.MODEL, true);
        }

        @Override
        public boolean isApplied(MTQuery query) {
            return query.getState().isWithReviewers();
        }

        @Override
        List<MTUserHeader> readSelection(MTQuery query) {
            return query.getState().getReviewers();
        }

        @Override
        MTQuery applySelection(MTQuery query, List<MTUserHeader> users) {
            return query.models().withReviewers(false, users.toArray(new MTUserHeader[0]));
        }
    }

    /**
     * Models the chosen users approve.
     */
    class ApproverFilter extends UserSelectionFilter {
        public ApproverFilter(Context context) {
            super(context, "UserFilter.approver", "icon:t24/hand_thumb_up.png", QueryBuilderFactory.QueryType.MODEL, true);
        }

        @Override
        public boolean isApplied(MTQuery query) {
            return query.getState().isWithApprovers();
        }

        @Override
        List<MTUserHeader> readSelection(MTQuery query) {
            return query.getState().getApprovers();
        }

        @Override
        MTQuery applySelection(MTQuery query, List<MTUserHeader> users) {
            return query.models().withApprovers(false, users.toArray(new MTUserHeader[0]));
        }
    }

    /**
     * Models created by the chosen users.
     */
    class ModelCreatorFilter extends UserSelectionFilter {
        public ModelCreatorFilter(Context context) {
            // Not a workflow role: offered whether or not revisions are enabled, with LOW
            // priority.
            super(context, "UserFilter.creator", "icon:t24/user.png", QueryBuilderFactory.QueryType.MODEL, false);
        }

        @Override
        public boolean isApplied(MTQuery query) {
            return query.getState().isWithCreators();
        }

        @Override
        List<MTUserHeader> readSelection(MTQuery query) {
            return query.getState().getCreators();
        }

        @Override
        MTQuery applySelection(MTQuery query, List<MTUserHeader> users) {
            // The cast needs the query to be an MTModelQuery already; otherwise it throws
            // ClassCastException.
            return ((MTModelQuery) query).withCreators(users.toArray(new MTUserHeader[0]));
        }
    }

    /**
     * Objects created by the chosen users. The store offers no narrowing of object queries by
     * creator, so the filter is offered on no query; a query holding it is still recognised.
     */
    class SymbolCreatorFilter extends UserSelectionFilter {
        public SymbolCreatorFilter(Context context) {
            super(context, "UserFilter.creator", "icon:t24/user.png", QueryBuilderFactory.QueryType.SYMBOL, false);
        }

        @Override
        public boolean isApplicable(MTQuery query) {
            // Never offered, whatever the query.
            return false;
        }

        @Override
        public boolean isApplied(MTQuery query) {
            // The creator flag in the state is also read by the model and document creator
            // filters, so the inherited type check makes this filter claim it only on queries
            // whose result type is SYMBOL.
            return super.isApplicable(query) && query.getState().isWithCreators();
        }

        @Override
        List<MTUserHeader> readSelection(MTQuery query) {
            return query.getState().getCreators();
        }

        @Override
        MTQuery applySelection(MTQuery query, List<MTUserHeader> users) {
            // Returns the query unchanged, so a selection made here does not narrow it.
            return query;
        }
    }

    /**
     * Documents created by the chosen users.
     */
    class DocumentCreatorFilter extends UserSelectionFilter {
        public DocumentCreatorFilter(Context context) {
            super(context, "UserFilter.creator", "icon:t24/user.png", QueryBuilderFactory.QueryType.DOCUMENT, false);
        }

        @Override
        public boolean isApplied(MTQuery query) {
            return query.getState().isWithCreators();
        }

        @Override
        List<MTUserHeader> readSelection(MTQuery query) {
            return query.getState().getCreators();
        }

        @Override
        MTQuery applySelection(MTQuery query, List<MTUserHeader> users) {
            // Same cast rule as for models: the query must already be an MTDocumentQuery.
            return ((MTDocumentQuery) query).withCreators(users.toArray(new MTUserHeader[0]));
        }
    }

    /**
     * Models last changed by the chosen users.
     */
    class ModelLastModifiedByFilter extends UserSelectionFilter {
        public ModelLastModifiedByFilter(Context context) {
            super(context, "UserFilter.lastModifiedBy", "icon:t24/user_edit.png", QueryBuilderFactory.QueryType.MODEL, false);
        }

        @Override
        public boolean isApplied(MTQuery query) {
            return query.getState().isWithLastModifiedBy();
        }

        @Override
        List<MTUserHeader> readSelection(MTQuery query) {
            return query.getState().getLastModifiedBy();
        }

        @Override
        MTQuery applySelection(MTQuery query, List<MTUserHeader> users) {
            // The cast needs an MTModelQuery, as for model creators.
            return ((MTModelQuery) query).withLastModifiedBy(users.toArray(new MTUserHeader[0]));
        }
    }

    /**
     * Objects last changed by the chosen users. The store offers no narrowing of object queries
     * by modifier, so the filter is offered on no query; a query holding it is still recognised.
     */
    class SymbolLastModifiedByFilter extends UserSelectionFilter {
        public SymbolLastModifiedByFilter(Context context) {
            super(context, "UserFilter.lastModifiedBy", "icon:t24/user_edit.png", QueryBuilderFactory.QueryType.SYMBOL, false);
        }

        @Override
        public boolean isApplicable(MTQuery query) {
            return false;
        }

        @Override
        public boolean isApplied(MTQuery query) {
            // As for object creators, the inherited check limits the shared last-modified flag to
            // queries with a SYMBOL result type.
            return super.isApplicable(query) && query.getState().isWithLastModifiedBy();
        }

        @Override
        List<MTUserHeader> readSelection(MTQuery query) {
            return query.getState().getLastModifiedBy();
        }

        @Override
        MTQuery applySelection(MTQuery query, List<MTUserHeader> users) {
            // Returns the query unchanged, as the object creator filter does.
            return query;
        }
    }

    /**
     * Documents last changed by the chosen users.
     */
    class DocumentLastModifiedByFilter extends UserSelectionFilter {
        public DocumentLastModifiedByFilter(Context context) {
            super(context, "UserFilter.lastModifiedBy", "icon:t24/user_edit.png", QueryBuilderFactory.QueryType.DOCUMENT, false);
        }

        @Override
        public boolean isApplied(MTQuery query) {
            return query.getState().isWithLastModifiedBy();
        }

        @Override
        List<MTUserHeader> readSelection(MTQuery query) {
            return query.getState().getLastModifiedBy();
        }

        @Override
        MTQuery applySelection(MTQuery query, List<MTUserHeader> users) {
            // The cast needs an MTDocumentQuery, as for document creators.
            return ((MTDocumentQuery) query).withLastModifiedBy(users.toArray(new MTUserHeader[0]));
        }
    }
}

/**
 * A user filter on one result type. Workflow role filters need revisions to be enabled.
 */
abstract class UserSelectionFilter extends ValueSelectionFilter<MTUserHeader> implements UserFilter {

    /**
     * Babel key of the label; the description key is this key with .description added.
     */
    private final String key;
    private final String icon;
    private final QueryBuilderFactory.QueryType type;
    /**
     * True for the maintainer, reviewer and approver filters: they need revisions and rank NORMAL
     * instead of LOW.
     */
    private final boolean workflowRole;

    UserSelectionFilter(Context context, String key, String icon, QueryBuilderFactory.QueryType type,
            boolean workflowRole) {
        super(context);
        this.key = key;
        this.icon = icon;
        this.type = type;
        this.workflowRole = workflowRole;
        // The base constructor ran before the fields were set, so the editor text is set again.
        setSelection(getSelection(), false);
    }

    @Override
    public String getName() {
        // key is still null while the base constructor runs and calls getName through
        // setSelection, so an empty name is used then.
        return key == null ? "" : Babel.getInstance().getString(key);
    }

    @Override
    public Optional<String> getDescription() {
        // For example, UserFilter.maintainer becomes UserFilter.maintainer.description.
        return Optional.of(Babel.getInstance().getString(key + ".description"));
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL(icon));
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
        // Workflow role filters are ranked NORMAL, the creator and last-modified filters LOW.
        return workflowRole ? MTQueryActionProvider.Priority.NORMAL : MTQueryActionProvider.Priority.LOW;
    }

    @Override
    public boolean isApplicable(MTQuery query) {
        // Example: with revisions disabled, MaintainerFilter on a model query gives false while
        // ModelCreatorFilter gives true; with revisions enabled both give true. A missing result
        // type gives false.
        boolean revisions = !workflowRole || getContext().getConfiguration().isRevisionsEnabled();
        return revisions && getResultType(query).map(t -> t == type).orElse(false);
    }

    @Override
    List<MTUserHeader> loadValues() {
        List<MTUserHeader> users = new ArrayList<>();
        MTIterator<MTUserHeader> it = getContext().getStore().getUserStore().findUserHeaders();
        try {
            it.forEach(users::add);
        } finally {
            // dispose runs in finally, so the iterator is released even when reading a header
            // throws.
            it.dispose();
        }
        // Sorted by full name ignoring case, so anna comes before Bertil.
        users.sort(Comparator.comparing(MTUserHeader::getFullName, String.CASE_INSENSITIVE_ORDER));
        return users;
    }

    @Override
    Object getKey(MTUserHeader user) {
        // Users are matched by id, so a header loaded again matches the one chosen before even
        // when it is a different object.
        return user.getUserId();
    }

    @Override
    String getValueName(MTUserHeader user) {
        return user.getFullName();
    }

    @Override
    Icon getValueIcon(MTUserHeader user) {
        // MultipleSelectionPanel shows no icon label when this returns null.
        return user.getAvatar24();
    }
}
