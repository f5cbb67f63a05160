/*
 * Offers documents from the current repository for selection, as all of them, a hand-picked set,
 * or a named document query from the context's query providers, and converts the choice into an
 * MTQuery. findEntities drains the repository's iterator into a list sorted by title, and
 * findQueries merges the providers' queries and sorts them by name. getSelectedContent builds the
 * query from whichever mode the base class reports. The remaining readers look only at the
 * documents part of a given query's state. Display titles carry the document's prefix when it has
 * one.
 */
package se.pelrabex.mt.selectors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.mt.tools.URLS;

public class DocumentSelector
    extends DefaultContentSelector<MTDocumentHeader>
{
    private final Context context;
    /**
     * Taken from the context once; getCurrentWorkspace and getCurrentRepository are asked of it on
     * each call, so they track the store's current state.
     */
    private final MTStore store;

    public DocumentSelector( final Context ctx,
        boolean selectionMandatory )
    {
        super(

            Babel.getInstance().getString( "DocumentSelector.entitiesName" ),
            selectionMandatory
        );
        this.context = ctx;
        this.store = ctx.getStore();
    }

    public Icon getTinyIcon( boolean inverted )
    {
        return new ImageIcon(

            URLS.createURL( "icon:o16/document_empty.png" )
        );
    }

    public Icon getMediumIcon( boolean inverted )
    {
        return new ImageIcon(

            URLS.createURL( "icon:o32/document_empty.png" )
        );
    }

    public String getTitle()
    {
        return Babel.getInstance().getString( "DocumentSelector.title" );
    }

    @Override
    public MTQuery getSelectedContent()
    {
        // The first mode that holds decides the result, and with no mode selected the method
        // returns null.
        if( isAllSelected() )
        {
            return store.getCurrentWorkspace().createQuery().documents()
                .selectAll();
        }
        else if( isManualSelectionSelected() )
        {
            return store.getCurrentWorkspace().createQuery().documents()
                .select( getSelection() );
        }
        else if( isQuerySelected() )
        {
            // A named query is passed back unchanged instead of being wrapped in a documents
            // query.
            return getQuery();
        }

        return null;
    }


    @Override
    public Long getID( MTDocumentHeader entity )
    {
        return entity.getID();
    }

    @Override
    public Icon getIcon( MTDocumentHeader entity, boolean inverted )
    {
        // Each document supplies its own icon, unlike the fixed resource used by getTinyIcon and
        // getMediumIcon.
        return new ImageIcon( entity.getIcon() );
    }

    @Override
    public String getTitle( MTDocumentHeader entity )
    {
        final StringBuilder sb = new StringBuilder();
        // A non-null prefix and a space go first: prefix "A1" with title "Intro" gives "A1 Intro",
        // and a null prefix gives just "Intro".
        if( entity.getPrefix() != null )
        {
            sb.append( entity.getPrefix() ).append( " " );
        }
        sb.append( entity.getTitle() );

        return sb.toString();
    }

    @Override
    public List<MTDocumentHeader> findEntities()
    {
        final List<MTDocumentHeader> list = new ArrayList<MTDocumentHeader>();

        final MTIterator<MTDocumentHeader> it = store.getCurrentRepository()
            .findDocumentHeaders();

        while( it.hasNext() )
        {
            MTDocumentHeader document = it.next();
            // Null entries from the iterator are dropped, so the list and the comparator below
            // only ever see real headers.
            if( document != null )
            {
                list.add( document );
            }
        }

        Collections.sort( list,
            new Comparator<MTDocumentHeader>() {

            @Override
            public int compare( MTDocumentHeader o1, MTDocumentHeader o2 )
            {
                // Sorting uses the bare title, not the prefixed text from getTitle(entity), so "Z9
                // Apple" still sorts before "A1 Banana".
                return o1.getTitle().compareToIgnoreCase( o2.getTitle() );
            }
        } );

        return list;
    }

    @Override
    public List<MTNamedQuery> findQueries()
    {
        /* Collect all document queries from all query providers */
        final List<MTNamedQuery> result = new ArrayList<>();
        // Each provider's document queries are appended in provider order before the sort, and a
        // name shared by two providers is kept twice.
        for( MTQueryProvider provider : context.getQueryProviders() )
        {
            result.addAll( provider.getDocumentQueries() );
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
        // Only the documents part of the query's state is read; the other readers below work the
        // same way for IDs and named queries.
        return query.documents().getState().isSelectAll();
    }

    @Override
    public boolean isSelectByIDs( MTQuery query )
    {
        return query.documents().getState().isSelectByIDs();
    }

    @Override
    public List<Long> getSelectedIDs( MTQuery query )
    {
        return query.documents().getState().getIDs();
    }

    @Override
    public boolean isSelectNamedQuery( MTQuery query )
    {
        return query.documents().getState().isSelectNamedQuery();
    }

    @Override
    public String getNamedQueryUUID( MTQuery query )
    {
        final MTNamedQuery namedQuery = query.documents().getState()
            .getNamedQuery();

        // Null when the state has no named query; otherwise the UUID as a string.
        return namedQuery == null? null : namedQuery.getUUID().toString();
    }
}
