/*
 * Presents the current repository's document types for selection, as all of them, a manual pick,
 * or a named document type query gathered from the context's query providers, and turns the choice
 * into an MTQuery. findEntities copies the repository's iterator into a list ordered by title
 * without regard to case, and findQueries does the same by name for the providers' queries.
 * getSelectedContent maps the mode the base class reports onto a new documentTypes query or the
 * chosen named one. The readers at the end inspect only the documentTypes part of an existing
 * query's state.
 */
package se.pelrabex.mt.selectors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.mt.tools.URLS;

public class DocumentTypeSelector extends DefaultContentSelector<MTDocumentTypeHeader>
{
    private final Context context;
    /**
     * Fixed at construction; the workspace and repository are looked up on it at each call, so
     * they reflect the store's current state.
     */
    private final MTStore store;

    public DocumentTypeSelector( final Context ctx, boolean selectionMandatory )
    {
        super(

            Babel.getInstance().getString( "DocumentTypeSelector.entitiesName" ),
            selectionMandatory
        );
        this.context = ctx;
        this.store = ctx.getStore();
    }

    public Icon getTinyIcon( boolean inverted )
    {
        // getIcon reuses this same resource path, so every listed type looks like the selector's
        // tiny icon.
        return new ImageIcon( URLS.createURL(

            "icon:o16/bookmark.png"
        ) );
    }

    public Icon getMediumIcon( boolean inverted )
    {
        return new ImageIcon( URLS.createURL(

            "icon:o32/bookmark.png"
        ) );
    }

    public String getTitle()
    {
        return Babel.getInstance().getString( "DocumentTypeSelector.title" );
    }

    @Override
    public MTQuery getSelectedContent()
    {
        // Tested in this order with the first match winning; when no mode is selected the result
        // is null.
        if( isAllSelected() )
        {
            return store.getCurrentWorkspace().createQuery().documentTypes()
                .selectAll();
        }
        else if( isManualSelectionSelected() )
        {
            return store.getCurrentWorkspace().createQuery().documentTypes()
                .select( getSelection() );
        }
        else if( isQuerySelected() )
        {
            // The selected named query is returned as is rather than being wrapped in a
            // documentTypes query.
            return getQuery();
        }

        return null;
    }


    @Override
    public Long getID( MTDocumentTypeHeader entity )
    {
        return entity.getID();
    }

    @Override
    public Icon getIcon( MTDocumentTypeHeader entity, boolean inverted )
    {
        return new ImageIcon( URLS.createURL(

            "icon:o16/bookmark.png"
        ) );
    }

    @Override
    public String getTitle( MTDocumentTypeHeader entity )
    {
        return entity.getTitle();
    }

    @Override
    public List<MTDocumentTypeHeader> findEntities()
    {
        // A new mutable list is filled here so that the sort below can reorder it in place.
        final List<MTDocumentTypeHeader> list = new ArrayList<MTDocumentTypeHeader>();

        final MTIterator<MTDocumentTypeHeader> it = store.getCurrentRepository()
            .findDocumentTypeHeaders();

        while( it.hasNext() )
        {
            // Every element the iterator yields is copied, until hasNext reports false.
            list.add( it.next() );
        }

        Collections.sort( list,
            new Comparator<MTDocumentTypeHeader>() {

            @Override
            public int compare( MTDocumentTypeHeader o1, MTDocumentTypeHeader o2 )
            {
                // Case is ignored, so "memo" sorts before "Report"; with compareTo, "Report" would
                // come first because 'R' (82) sorts below 'm' (109).
                return o1.getTitle().compareToIgnoreCase( o2.getTitle() );
            }
        } );

        return list;
    }

    @Override
    public List<MTNamedQuery> findQueries()
    {
        /* Collect all document type queries from all query providers */
        final List<MTNamedQuery> result = new ArrayList<>();
        // Provider queries are concatenated in provider order, and duplicates across providers are
        // kept.
        for( MTQueryProvider provider : context.getQueryProviders() )
        {
            result.addAll( provider.getDocumentTypeQueries() );
        }

        /* Sort by name */
        Collections.sort( result, new Comparator<MTNamedQuery>() {

            @Override
            public int compare( final MTNamedQuery o1,
                final MTNamedQuery o2 )
            {
                return o1.getName().compareToIgnoreCase( o2.getName() );
            }
        });

        return result;
    }

    @Override
    public boolean isSelectAll( MTQuery query )
    {
        // Reads only the documentTypes part of the query's state, as do the IDs and named-query
        // readers below.
        return query.documentTypes().getState().isSelectAll();
    }

    @Override
    public boolean isSelectByIDs( MTQuery query )
    {
        return query.documentTypes().getState().isSelectByIDs();
    }

    @Override
    public List<Long> getSelectedIDs( MTQuery query )
    {
        return query.documentTypes().getState().getIDs();
    }

    @Override
    public boolean isSelectNamedQuery( MTQuery query )
    {
        return query.documentTypes().getState().isSelectNamedQuery();
    }

    @Override
    public String getNamedQueryUUID( MTQuery query )
    {
        final MTNamedQuery namedQuery = query.documentTypes().getState()
            .getNamedQuery();

        // Null when no named query is held in the state; otherwise its UUID rendered as a string.
        return namedQuery == null? null : namedQuery.getUUID().toString();
    }
}
