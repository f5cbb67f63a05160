/*
 * Extends the search box with a funnel button that opens a document type sub-filter, so document
 * sources can be narrowed by text, by type filters, or by both. The button sits at the west of the
 * inherited panel. Changes to the sub-filter fire a change right away, without the typing delay,
 * and mark the button as selected while it is active. Building the query applies the text pattern
 * only when text is present, and then each active sub-filter in turn.
 */
package se.pelrabex.mt.selectors.filters;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jdesktop.swingx.HorizontalLayout;

import se.pelrabex.extensions.documents.DocumentFilter;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.query.MTDocumentSourceQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.selectors.Context;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class DocumentSourceFilter extends AbstractContentFilter {

    private final Context context;

    private final JPanel filterComponent;
    private final JButton typeButton;

    private final DocumentTypeSubFilter typeFilter;

    public DocumentSourceFilter( Context context ) {
        super( context.getStore() );
        this.context = context;

        // Reuses the base panel, which already holds the search field in its BorderLayout center,
        // so only the west side is added here.
        filterComponent = (JPanel) super.getFilterComponent();

        JPanel left = new JPanel( new HorizontalLayout() );

        // The callback refers to typeButton, so it works only after the button is assigned below.
        typeFilter = new DocumentTypeSubFilter( context, this::onDataChange );
        typeButton = new JButton( new AbstractAction( "", new HiDpiIcon( URLS.createURL( "icon:t16/funnel_popup.png" ) ) ) {

            @Override
            public void actionPerformed( ActionEvent e ) {
                // Opens the sub-filter just below the button.
                typeFilter.show( typeButton, new Point( 0, typeButton.getHeight() ) );
            }

        } );
        typeButton.setPreferredSize( new Dimension( 28, 28 ) );
        typeButton.setBorderPainted( false );
        left.add( typeButton );
        left.add( Box.createHorizontalStrut( 5 ) );

        filterComponent.add( left, BorderLayout.WEST );

        // No listener can be registered yet, so in practice this only syncs the button's selected
        // state.
        onDataChange();
    }

    @Override
    protected void resetCustomFilters() {
        // Reached from reset, which runs only while isFiltering is true, so the text or the type
        // filter is active.
        typeFilter.reset();
    }

    @Override
    public JComponent getFilterComponent() {
        return filterComponent;
    }

    @Override
    MTQuery allContent() {
        return createQuery().documentSources().selectAll();
    }

    @Override
    public boolean isFiltering() {
        // Counting the type filter here means the base class calls filterContent even when the
        // text is blank, and then the search string is empty.
        return super.isFiltering() || typeFilter.isFiltering();
    }

    @Override
    MTQuery filterContent( MTQuery query, String searchString, MTLanguage language ) {
        if( query instanceof MTDocumentSourceQuery ) {
            MTDocumentSourceQuery documentQuery = (MTDocumentSourceQuery) query;

            // Skips the pattern when only type filters are active, so a blank search does not
            // narrow the result.
            if( searchString != null && !searchString.trim().isEmpty() ) {
                documentQuery = documentQuery.withPattern( searchString, language, false, true );
            }

            // Filters stack on one another: a SourceFilter narrows by its sources, and any other
            // filter is added as a generic document filter.
            for( DocumentFilter filter : typeFilter.getActiveFilters() ) {
                if( filter instanceof DocumentTypeSubFilter.SourceFilter ) {
                    documentQuery = documentQuery.withSources( ( (DocumentTypeSubFilter.SourceFilter) filter ).getSources() );
                } else {
                    documentQuery = documentQuery.withFilter( filter );
                }
            }

            return documentQuery;

        } else {
            return query;

        }
    }

    /**
     * Fires at once instead of waiting for the search timer.
     */
    private void onDataChange() {
        typeButton.setSelected( typeFilter.isFiltering() );
        super.fireChange();
    }
}
