/*
 * Lets a user pick categories from the current repository, either all of them, a hand-picked set,
 * or a named query offered by the context's query providers, and turns that choice into an
 * MTQuery. findEntities and findQueries supply the choices, both sorted case-insensitively, and
 * getSelectedContent builds the query from whichever mode the base class reports as selected. The
 * isSelect..., getSelectedIDs and getNamedQueryUUID readers inspect only the categories part of an
 * existing query for the same three cases.
 */
package se.pelrabex.mt.selectors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.mt.tools.URLS;

public class CategorySelector
    extends DefaultContentSelector<MTCategoryHeader>
{
    /**
     * Kept only to reach the query providers each time findQueries runs.
     */
    private final Context context;
    private final MTStore store;

    public CategorySelector( final Context ctx, boolean selectionMandatory )
    {
        super(

            Babel.getInstance().getString( "CategorySelector.entitiesName" ),
            selectionMandatory
        );
        this.context = ctx;
        // Captured once, but the workspace and repository are asked of this store on every call,
        // so they follow its current state.
        this.store = ctx.getStore();
    }

    public Icon getTinyIcon( boolean inverted )
    {
        return new ImageIcon(

            URLS.createURL( "icon:o16/pin2.png" )
        );
    }

    public Icon getMediumIcon( boolean inverted )
    {
        return new ImageIcon(

            URLS.createURL( "icon:o32/pin2.png" )
        );
    }

    public String getTitle()
    {
        return Babel.getInstance().getString( "CategorySelector.title" );
    }

    @Override
    public MTQuery getSelectedContent()
    {
        // The modes are tested in this order and the first that holds wins; if none holds the
        // result is null, and the first two modes build a fresh query on each call.
        if( isAllSelected() )
        {
            return store.getCurrentWorkspace().createQuery().categories()
                .selectAll();
        }
        else if( isManualSelectionSelected() )
        {
            return store.getCurrentWorkspace().createQuery().categories()
                .select( getSelection() );
        }
        else if( isQuerySelected() )
        {
            // The chosen named query is returned as it is, not wrapped in a new categories query.
            return getQuery();
        }

        return null;
    }


    @Override
    public Long getID( MTCategoryHeader entity )
    {
        return entity.getID();
    }

    @Override
    public Icon getIcon( MTCategoryHeader entity, boolean inverted )
    {
        // Every category gets the same resource as getTinyIcon.
        return new ImageIcon(

            URLS.createURL( "icon:o16/pin2.png" )
        );
    }

    @Override
    public String getTitle( MTCategoryHeader entity )
    {
        return entity.getTitle();
    }

    @Override
    public List<MTCategoryHeader> findEntities()
    {
        // The list the repository returns is sorted in place and handed back as the same object.
        final List<MTCategoryHeader> list = store.getCurrentRepository()
            .findCategoryHeaders();

        Collections.sort( list, new Comparator<MTCategoryHeader>() {

            @Override
            public int compare(MTCategoryHeader o1, MTCategoryHeader o2)
            {
                // Ignoring case puts "alpha" before "Beta"; a plain compareTo would put "Beta"
                // first because 'B' (66) sorts below 'a' (97).
                return o1.getTitle().compareToIgnoreCase( o2.getTitle() );
            }
        } );

        return list;
    }

    @Override
    public List<MTNamedQuery> findQueries()
    {
        /* Collect all category queries from all query providers */
        final List<MTNamedQuery> result = new ArrayList<>();
        // Queries are appended in provider order before sorting, and a name offered by two
        // providers appears twice.
        for( MTQueryProvider provider : context.getQueryProviders() )
        {
            result.addAll( provider.getCategoryQueries() );
        }

        /* Sort by name */
        Collections.sort( result, new Comparator<MTNamedQuery>() {

            @Override
            public int compare(MTNamedQuery o1, MTNamedQuery o2) {
                return o1.getName().compareToIgnoreCase( o2.getName() );
            }
        });

        return result;
    }

    @Override
    public boolean isSelectAll( MTQuery query )
    {
        return query.categories().getState().isSelectAll();
    }

    @Override
    public boolean isSelectByIDs( MTQuery query )
    {
        return query.categories().getState().isSelectByIDs();
    }

    @Override
    public List<Long> getSelectedIDs( MTQuery query )
    {
        return query.categories().getState().getIDs();
    }

    @Override
    public boolean isSelectNamedQuery( MTQuery query )
    {
        return query.categories().getState().isSelectNamedQuery();
    }

    @Override
    public String getNamedQueryUUID( MTQuery query )
    {
        final MTNamedQuery namedQuery = query.categories().getState()
            .getNamedQuery();

        // Null when the state holds no named query, otherwise that query's UUID in string form.
        return namedQuery == null? null : namedQuery.getUUID().toString();
    }
}
