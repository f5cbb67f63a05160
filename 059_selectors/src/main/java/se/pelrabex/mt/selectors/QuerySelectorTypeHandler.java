/*
 * Describes how the selector deals with one kind of entity: which query type and result class to
 * use, how to name and draw it, and which queries select everything, a given set of ids or a named
 * list. The default methods read row id, identity, title and parent revision id from MTNamedObject
 * entities and return null for anything else, while withCurrentVersions returns the query
 * unchanged.
 */
package se.pelrabex.mt.selectors;

import java.util.Collection;
import java.util.List;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;

public interface QuerySelectorTypeHandler {

    public QueryBuilderFactory.QueryType getType();

    public Class getResultType();

    public String getEntityName(boolean plural);

    public Icon getIcon16();

    public Icon getIcon32();

    public boolean isBrowseable();
    
    public MTQuery getSelectAllQuery();

    public MTQuery getSelectionQuery(List<?> ids, boolean expanded);

    public MTQuery getListQuery(MTNamedQuery query);

    public Collection<MTNamedQuery> getTypedQueries(MTQueryProvider qprovider);

    public boolean isFiltered(MTQuery query);

    public Icon getIcon(Object entity);

    /**
     * Checked, together with getParentRevisionID, against the calculated selection list to mark
     * rows as calculated.
     */
    public default Object getRowId(Object entity) {
        if (entity instanceof MTNamedObject) {
            return ((MTNamedObject) entity).getID();
        } else {
            return null;
        }
    }

    /**
     * QuerySelectorResult carries ticks across reloads by looking this value up with contains, so
     * its equals decides which rows come back ticked.
     */
    public default Object getIdentity(Object entity) {
        if (entity instanceof MTNamedObject) {
            return ((MTNamedObject) entity).getUUID();
        } else {
            return null;
        }
    }

    public default String getTitle(Object entity) {
        if (entity instanceof MTNamedObject) {
            return ((MTNamedObject) entity).getTitle();
        } else {
            return null;
        }
    }

    public default Object getParentRevisionID(Object entity) {
        if (entity instanceof MTNamedObject) {
            return ((MTNamedObject) entity).getParentRevisionID();
        } else {
            return null;
        }
    }

    public default MTQuery withCurrentVersions(MTQuery query) {
        return query;
    }
}
