/*
 * Adapts stored queries from a ListBean into MTNamedQuery items for one repository. getQueries
 * asks the bean on every call, first for the repository's saved lists and then for its common
 * fixed queries. Each StoredQuery is wrapped in a private wrapper that forwards UUID and XML reads
 * to it. The returned list keeps that order, and nothing is cached between calls.
 */
package se.pelrabex.mt.backend.ejb.beans.query.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import se.pelrabex.mt.backend.ejb.beans.query.list.ListBean;
import se.pelrabex.mt.backend.ejb.beans.query.list.StoredQuery;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;

/**
 * This class will provide the previously 
 * defined fixed, i.e database saved queries,
 * in the way compatible with 'MTQueryProvider' 
 */
public class NamedQueryProvider
        implements MTQueryProvider
{
    /**
     * Both fields are fixed at construction, so every getQueries call passes the same repository
     * to the bean.
     */
    private final ListBean listBean;
    private final RepositoryEntity repository;

    public NamedQueryProvider(
            ListBean listBean, RepositoryEntity repository)
    {
        this.listBean = listBean;
        this.repository = repository;
    }

    @Override
    public List<MTNamedQuery> getQueries()
    {
        // A new list is built on each call, so a caller that modifies it does not affect later
        // results.
        List<MTNamedQuery> result = new ArrayList<>();
        for (StoredQuery query : listBean.findLists(repository))
        {
            result.add(
                    new StoredQueryWrapper(query));
        }

        // Fixed queries are appended after the saved lists; a query returned by both bean calls is
        // added twice.
        for (StoredQuery query : listBean.createCommonFixedQueries(repository))
        {
            result.add(
                    new StoredQueryWrapper(query));
        }
        return result;
    }

    /**
     * A non-static inner class, so each wrapper also keeps a reference to the provider that
     * created it.
     */
    private class StoredQueryWrapper
            implements MTNamedQuery
    {
        private final StoredQuery storedQuery;

        public StoredQueryWrapper(StoredQuery storedQuery)
        {
            // A null is rejected here, which lets getUUID and getQueryXML delegate without checks.
            if (storedQuery == null)
            {
                throw new IllegalArgumentException(
                        "StoredQuery cannot be null");
            }
            this.storedQuery = storedQuery;
        }

        @Override
        public UUID getUUID()
        {
            return storedQuery.getUUID();
        }

        @Override
        public String getQueryXML()
        {
            return storedQuery.getQueryXML();
        }

        /**
         * hashCode and equals both depend only on the wrapped StoredQuery, so two wrappers are
         * equal exactly when StoredQuery.equals says their queries are.
         */
        @Override
        public int hashCode()
        {
            int hash = 5;
            hash = 37 * hash + Objects.hashCode(this.storedQuery);
            return hash;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null)
            {
                return false;
            }
            if (getClass() != obj.getClass())
            {
                return false;
            }
            final StoredQueryWrapper other = (StoredQueryWrapper) obj;
            return Objects.equals(this.storedQuery, other.storedQuery);
        }
        
    }

}
