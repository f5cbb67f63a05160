/*
 * Offers a popup of checkbox lists, one per attribute type whose registered filter selects from a
 * set of keys, and keeps the set of filters that currently have a selection. The list of types is
 * gathered in a background worker, and the popup is built and shown on the event thread when the
 * worker finishes. Each checkbox change writes the selection back to its filter, rebuilds the
 * active set from every filter in the open popup and runs the onChange callback. Reopening the
 * popup reuses the active filter objects, so earlier selections stay checked.
 */
package se.pelrabex.mt.selectors.filters;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.jdesktop.swingx.HorizontalLayout;
import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.query.FilterEditorType;
import se.pelrabex.extensions.store.query.MTAttributeFilter;
import se.pelrabex.mt.selectors.Babel;
import se.pelrabex.mt.selectors.Context;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class AttributeTypeSubFilter {

    /**
     * Derived from a default label's font at 16 points and shared by the popup's labels and
     * checkboxes.
     */
    private final Font CONTROL_FONT = new JLabel().getFont().deriveFont( 16f );
    private final Context context;
    private final Runnable onChange;
    /**
     * Decides which attribute types may appear in the popup; types it rejects are never offered.
     */
    private final Predicate<MTAttributeType> typeFilter;
    /**
     * Holds only filters that reported isFiltering when the popup last changed; an empty set means
     * no attribute filtering.
     */
    private final Set<MTAttributeFilter> activeFilters = new HashSet<>();

    public AttributeTypeSubFilter( Context context, Predicate<MTAttributeType> typeFilter, Runnable onChange ) {
        this.context = context;
        this.typeFilter = typeFilter;
        this.onChange = onChange;
    }

    public Set<MTAttributeFilter> getActiveFilters() {
        // A read-only view of the live set, so later changes show through it.
        return Collections.unmodifiableSet( activeFilters );
    }

    public boolean isFiltering() {
        return !activeFilters.isEmpty();
    }

    /**
     * onChange runs only when something was active. Filters dropped here are not reused by a later
     * show, which then builds fresh filter objects for those types.
     */
    public void reset() {
        if( isFiltering() ) {
            activeFilters.clear();
            onChange.run();
        }
    }

    public void show( Component invoker ) {
        SwingWorker<List<MTAttributeFilter>, Void> worker = new SwingWorker<List<MTAttributeFilter>, Void>() {

            @Override
            protected List<MTAttributeFilter> doInBackground() throws Exception {
                List<MTAttributeFilter> filters = new ArrayList<>();

                // Runs off the event thread; a type is offered only if it passes typeFilter, has a
                // registered filter kind and that filter edits selected keys.
                context.getStore().getCurrentRepository().findAttributeTypes().forEach( type -> {
                    if( typeFilter.test( type ) ) {
                        context.getAttributeFilter( type ).ifPresent( filterType -> {
                            MTAttributeFilter filter = filterType.createFilter( type );

                            if( filter.getEditorType() == FilterEditorType.SELECTED_KEYS ) {
                                // An already active filter for the same attribute type is reused in done() so its selection is kept
                                filters.add( filter );
                            }
                        } );
                    }
                } );

                // Sorts by attribute type title, ignoring case, so "color" and "Size" appear in
                // that order.
                Collections.sort( filters, ( a, b ) -> {
                    return a.getAttributeType().getTitle().compareToIgnoreCase( b.getAttributeType().getTitle() );
                } );

                return filters;
            }

            @Override
            protected void done() {
                try {
                    List<MTAttributeFilter> filters = get();
                    // Swaps each new filter for an active one with the same attribute type, so the
                    // checkboxes show the selection already in force.
                    filters.replaceAll( filter -> activeFilters.stream().filter( active -> active.getAttributeType().equals( filter.getAttributeType() ) ).findAny().orElse( filter ) );

                    JPopupMenu menu = new JPopupMenu();
                    JPanel content = new JPanel( new HorizontalLayout() );

                    JScrollPane sp = new JScrollPane( ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED );
                    sp.setViewportView( content );
                    sp.setBorder( null );
                    sp.getVerticalScrollBar().setUnitIncrement( 20 );
                    sp.getHorizontalScrollBar().setUnitIncrement( 20 );

                    menu.add( sp );

                    // With no offered types the popup shows a localized notice instead of empty
                    // space.
                    if( filters.isEmpty() ) {
                        JLabel label = new JLabel( Babel.getInstance().getString( "AttributeTypeSubFilter.noFilters" ) );
                        label.setBorder( BorderFactory.createEmptyBorder( 5, 10, 5, 10 ) );
                        label.setFont( CONTROL_FONT );

                        content.add( label );

                    } else {
                        filters.forEach( filter -> {
                            // The callback rebuilds the active set from all filters in this popup,
                            // not only the one that changed, then tells the owner.
                            content.add( new AttributeFilterPanel( filter, () -> {
                                activeFilters.clear();
                                filters.stream().filter( MTAttributeFilter::isFiltering ).forEach( activeFilters::add );
                                onChange.run();
                            } ) );
                        } );

                    }

                    // Adds 10 pixels of padding and caps the size at 800 by 250; content preferred
                    // at 300 by 400 gives a 310 by 250 popup that scrolls vertically.
                    int width = Math.min( 800, content.getPreferredSize().width + 10 );
                    int height = Math.min( 250, content.getPreferredSize().height + 10 );
                    menu.setPopupSize( width, height );

                    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                    Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets( invoker.getGraphicsConfiguration() );
                    // The usable screen area is the screen size minus insets such as a taskbar.
                    Rectangle viewableArea = new Rectangle( screenInsets.left, screenInsets.top, screenSize.width - ( screenInsets.left + screenInsets.right ), screenSize.height - ( screenInsets.top + screenInsets.bottom ) );

                    // Starts at the invoker's bottom-left corner in screen coordinates.
                    Point p = new Point( 0, invoker.getHeight() );
                    SwingUtilities.convertPointToScreen( p, invoker );

                    int y = p.y;

                    // Show the popup above the invoker if it would not fit below it
                    if( p.y + height > viewableArea.getMaxY() ) {
                        // Moves the popup so its bottom meets the invoker's top. With the invoker
                        // 30 tall, p.y 900, popup height 250 and usable bottom 1040, 1150 exceeds
                        // 1040, so y becomes 900 - 250 - 30 = 620.
                        y -= height + invoker.getHeight();
                    }

                    p = new Point( p.x, y );
                    // menu.show expects coordinates relative to the invoker, so the screen point
                    // is converted back.
                    SwingUtilities.convertPointFromScreen( p, invoker );

                    menu.show( invoker, p.x, p.y );

                } catch( ExecutionException | InterruptedException ex ) {
                    // A failure in the background step surfaces here, on the event thread, as an
                    // unchecked exception.
                    throw new RuntimeException( ex );
                }
            }

        };

        worker.execute();
    }

    /**
     * Shows an attribute type's title with a 24-pixel icon, a separator, then one row per
     * available key with that key's icon and a checkbox.
     */
    private final class AttributeFilterPanel extends JPanel {

        /**
         * Starts as a copy of the filter's selected keys; checkbox changes edit this list, and the
         * whole list is written back each time.
         */
        private final List<Object> selectedValues;
        private final Runnable onChange;

        public AttributeFilterPanel( MTAttributeFilter filter, Runnable onChange ) {
            this.onChange = onChange;

            setLayout( new VerticalLayout() );
            setBorder( BorderFactory.createEmptyBorder( 5, 6, 0, 0 ) );

            JLabel label = new JLabel( filter.getAttributeType().getTitle(), getTypeIcon( filter.getAttributeType() ), SwingConstants.LEADING );
            label.setFont( CONTROL_FONT );
            add( label );

            add( Box.createVerticalStrut( 5 ) );
            add( new JSeparator( SwingConstants.HORIZONTAL ) );
            add( Box.createVerticalStrut( 5 ) );

            // The filter's keys are copied so that only the checkbox listener below changes the
            // selection.
            selectedValues = new ArrayList<>( filter.getSelectedKeys() );

            filter.getAvailableKeys().forEach( value -> {
                JPanel row = new JPanel( new HorizontalLayout() );

                JLabel iconLabel = new JLabel( filter.getIcon( value ) );
                row.add( iconLabel );

                JCheckBox cb = new JCheckBox( filter.getTitle( value ), selectedValues.contains( value ) );
                cb.setFont( CONTROL_FONT );
                cb.setIconTextGap( 10 );
                // Fires on each state change. Selecting appends the key, deselecting removes it,
                // and then the whole list goes to the filter before the owner is notified.
                cb.addItemListener( evt -> {
                    if( evt.getStateChange() == ItemEvent.SELECTED ) {
                        selectedValues.add( value );
                    } else {
                        selectedValues.remove( value );
                    }

                    filter.setSelectedKeys( selectedValues );

                    onChange.run();
                } );

                row.add( cb );

                add( row );
            } );
        }

        /**
         * Asks for the 24-pixel form of the type's icon by rewriting the URL:
         * "icon:symbol/16/x.png" becomes "icon:symbol/24/x.png", and a URL containing "o16" has
         * every occurrence replaced with "o24".
         */
        private Icon getTypeIcon( MTAttributeType type ) {
            String url = type.getIconURL().toString();

            if( url.contains( "o16" ) ) {
                url = url.replace( "o16", "o24" );
            } else if( url.contains( "icon:symbol/16/" ) ) {
                url = url.replace( "icon:symbol/16/", "icon:symbol/24/" );
            }

            return new HiDpiIcon( URLS.createURL( url ) );
        }
    }
}
