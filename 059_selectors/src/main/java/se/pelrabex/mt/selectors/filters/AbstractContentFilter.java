/*
 * Supplies the shared search box that the content selectors use to narrow store queries, with
 * change listeners told when the search settles. Typing restarts a one-second timer, and the timer
 * fires a single change event once edits pause, so listeners see one event per burst of typing.
 * When asked for content, the trimmed, lowercased text and the store's current language are handed
 * to the subclass, which narrows either its own base query or a query given by the caller. The
 * field paints a localized hint while empty and unfocused, and gets an orange border while it
 * holds non-blank text.
 */
package se.pelrabex.mt.selectors.filters;

import java.awt.BorderLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.EventListenerList;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.selectors.ContentFilter;
import se.pelrabex.mt.selectors.Babel;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.text.UIDocumentAdapter;

/**
 * Base for content filters with a text search field.
 *
 */
public abstract class AbstractContentFilter implements ContentFilter {

    private final MTStore store;
    /**
     * Holds only ChangeListener entries; fireChange reads them back in registration order on each
     * call.
     */
    private final EventListenerList listeners = new EventListenerList();

    private final JPanel filterComponent;
    /**
     * Assigned by createSearchField during construction, so non-null once the constructor returns.
     */
    private JTextField searchField;
    /**
     * Also created in createSearchField; the timer stops itself when it fires, so it runs at most
     * once per start or restart.
     */
    private Timer searchTimer;

    /**
     * Constructs a new instance.
     *
     * @param store The store.
     */
    public AbstractContentFilter( MTStore store ) {
        this.store = store;

        filterComponent = new JPanel( new BorderLayout() );

        createSearchField();

        filterComponent.add( searchField );
    }

    /**
     * Receives a search string that has already been trimmed and lowercased; it returns the query
     * it was given when it cannot narrow it.
     */
    abstract MTQuery filterContent( MTQuery query, String searchString, MTLanguage language );

    abstract MTQuery allContent();

    /**
     * Hook run by reset after the text is cleared; subclasses with extra filter controls clear
     * them here.
     */
    protected void resetCustomFilters() {}

    @Override
    public void addChangeListener( ChangeListener l ) {
        listeners.add( ChangeListener.class, l );
    }

    public void removeChangeListener( ChangeListener l ) {
        listeners.remove( ChangeListener.class, l );
    }

    @Override
    public JComponent getFilterComponent() {
        return filterComponent;
    }

    @Override
    public boolean isFiltering() {
        // Whitespace-only text counts as not filtering, matching the border logic in
        // createSearchField.
        return !searchField.getText().trim().isEmpty();
    }

    @Override
    public MTQuery filterContent() {
        return filterContent( allContent() );
    }

    public MTQuery filterContent( MTQuery query ) {
        // With no filter active the caller's query comes back unchanged, so callers can always
        // route queries through here.
        return isFiltering() ? filterContent( query, searchField.getText().trim().toLowerCase(), store.getCurrentLanguage() ) : query;
    }

    public void reset() {
        // Uses the overridable isFiltering, so a subclass whose extra filters are active also gets
        // cleared even when the text is blank.
        if( isFiltering() ) {
            // Clearing the text fires the document listener, which starts the timer; stopping it
            // on the next line prevents a second, delayed change event.
            searchField.setText( "" );
            searchTimer.stop();
            resetCustomFilters();
            fireChange();
        }
    }

    @Override
    public void setEditable( boolean editable ) {
        searchField.setEditable( editable );
    }

    @Override
    public void requestFocus() {
        searchField.requestFocusInWindow();
    }

    protected MTQuery createQuery() {
        return store.getCurrentWorkspace().createQuery();
    }

    protected void fireChange() {
        ChangeEvent evt = new ChangeEvent( this );

        // getListeners returns a snapshot array, so a listener that removes itself while being
        // notified does not disturb this loop.
        for( ChangeListener l : listeners.getListeners( ChangeListener.class ) ) {
            l.stateChanged( evt );
        }
    }

    private void createSearchField() {
        searchField = new JTextField() {

            @Override
            protected void paintComponent( Graphics g ) {
                super.paintComponent( g );

                // The hint is drawn only when the field is empty and unfocused; the focus listener
                // below repaints on focus changes so the hint appears and disappears.
                if( getText().length() <= 0 && !hasFocus() ) {
                    Graphics2D g2 = (Graphics2D) g;

                    g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
                    g2.setColor( UIColorScheme.PELRABEX_GRAY_MEDIUM );

                    String text = Babel.getInstance().getString( "AbstractContentFilter.filter" );
                    FontMetrics fm = g2.getFontMetrics();

                    // Centers the text vertically: with height 30, font height 20 and ascent 16
                    // the baseline is (30 - 20) / 2 + 16 = 21, inset 5 pixels from the left.
                    g.drawString( text, 5, ( getHeight() - fm.getHeight() ) / 2 + fm.getAscent() );
                }

            }

        };
        searchField.addFocusListener( new FocusListener() {

            @Override
            public void focusGained( FocusEvent e ) {
                searchField.repaint();
            }

            @Override
            public void focusLost( FocusEvent e ) {
                searchField.repaint();
            }

        } );
        // A one-column preferred width keeps the field small on its own; the panel's BorderLayout
        // center stretches it to the available width.
        searchField.setColumns( 1 );
        searchField.setFont( new JLabel().getFont().deriveFont( 16f ) );

        // Captured before any change so blanking the text can restore the look-and-feel's own
        // border.
        Border defaultFilterBorder = searchField.getBorder();
        Border activeFilterBorder = BorderFactory.createCompoundBorder( BorderFactory.createLineBorder( UIColorScheme.PELRABEX_ORANGE_MEDIUM, 2 ),
                BorderFactory.createEmptyBorder( 1, 1, 1, 1 ) );

        Runnable updateFilterState = () -> {
            if( searchField.getText().trim().isEmpty() ) {
                searchField.setBorder( defaultFilterBorder );

            } else {
                searchField.setBorder( activeFilterBorder );

            }
        };

        // Debounces typing: each edit restarts the 1000 ms delay, so the change fires one second
        // after the last keystroke.
        searchTimer = new Timer( 1000, evt -> {
            ( (Timer) evt.getSource() ).stop();
            fireChange();
        } );

        searchField.getDocument().addDocumentListener( new UIDocumentAdapter() {

            protected void onChange( DocumentEvent e ) {
                updateFilterState.run();

                if( searchTimer.isRunning() ) {
                    searchTimer.restart();

                } else {
                    searchTimer.start();

                }

            }

        } );

        // Applies the border for the initial, empty text.
        updateFilterState.run();
    }

    @Override
    public boolean isSearchTimerRunning() {
        return searchTimer.isRunning();
    }

}
