/*
 * Edits an ordered list of colour strings as a row of swatches. The first child is the '+' button,
 * and every later child is a swatch whose child index minus one is its index in the list. Adding,
 * recolouring or removing a swatch changes the list and the children together, then hands the list
 * to the listener, while setColors rebuilds both from a new list. Colours are read as "#rrggbb" or
 * "rgb(r,g,b)" strings and written back as lowercase "#rrggbb". ColorPanel is a separate RGB
 * editor whose sliders and text fields keep each other in sync.
 */
package se.pelrabex.mt.matrix.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.colors.UIColorChooser;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class ColorPatternPicker extends JPanel {

  /**
   * Each channel has a 0–255 slider and a text field that update each other, and a swatch shows
   * the combined colour.
   */
  private static class ColorPanel extends JPanel {

    private final JPanel preview;
    private final JSlider rSlider, gSlider, bSlider;
    private final JTextField rField, gField, bField;

    /**
     * Set just before a field edit pushes a value into its slider, so the slider listener skips
     * writing the value back into the field that is still mid-edit; the listener clears it on that
     * event.
     */
    private boolean eventCycle = false;

    public ColorPanel(int r, int g, int b){
      preview = new JPanel();
      rSlider = new JSlider( 0, 255, r );
      gSlider = new JSlider( 0, 255, g );
      bSlider = new JSlider( 0, 255, b );

      rField = new JTextField();
      gField = new JTextField();
      bField = new JTextField();

      // Columns hold the preview, the labels, the sliders and the fields, the last with a minimum
      // width of 30.
      setLayout( new MigLayout( "fill", "[]10[grow][grow][fill, grow, 30::]", "[][][]" ) );
      setOpaque( false );

      // Shared by all three sliders; the preview refreshes on every change, including changes
      // started from a field.
      ChangeListener cl = e -> {
        updatePreview();
        if( eventCycle ) {
          eventCycle = false;
          return;
        }

        JTextField field;
        // The field is chosen by which slider fired, and any source other than red or green falls
        // through to blue.
        if( e.getSource() == rSlider ) field = rField;
        else if( e.getSource() == gSlider ) field = gField;
        else field = bField;

        field.setText( Integer.toString( ((JSlider) e.getSource()).getValue() ) );
      };
      rSlider.addChangeListener( cl );
      gSlider.addChangeListener( cl );
      bSlider.addChangeListener( cl );

      rSlider.setOpaque( false );
      gSlider.setOpaque( false );
      bSlider.setOpaque( false );

      // The documents are installed before the setText calls below, so the initial values pass the
      // range check; since each slider already holds its value, no slider update follows.
      rField.setDocument( createIntegerDocument( rSlider, rField ) );
      gField.setDocument( createIntegerDocument( gSlider, gField ) );
      bField.setDocument( createIntegerDocument( bSlider, bField ) );

      rField.setText( Integer.toString( r ) );
      gField.setText( Integer.toString( g ) );
      bField.setText( Integer.toString( b ) );

      // The preview spans all three rows at a fixed 50x50.
      add( preview, "cell 0 0, span 0 3, w 50!, h 50!" );

      add( new JLabel( "Red" ),   "cell 1 0" );
      add( rSlider, "cell 2 0" );
      add( rField,  "cell 3 0" );

      add( new JLabel( "Green" ), "cell 1 1" );
      add( gSlider, "cell 2 1" );
      add( gField,  "cell 3 1" );

      add( new JLabel( "Blue" ),  "cell 1 2" );
      add( bSlider, "cell 2 2" );
      add( bField,  "cell 3 2" );

      updatePreview();
    }

    private void updatePreview(){
      preview.setBackground( getColor() );
    }

    /**
     * The returned document admits only integers within the slider's range and forwards each
     * accepted value to the slider; the field also gets the focus handling below.
     */
    private Document createIntegerDocument( JSlider toSync, JTextField tf ){
      Document result = new PlainDocument() {

        // True while replace runs, so the removal inside a replace does not sync the slider to
        // half-edited text; the insert part of the replace does the sync.
        private boolean fromReplace = false;

        @Override
        public void insertString( int offset, String str, AttributeSet a ) throws BadLocationException {
          // Accepts an edit only if the resulting text still parses as a base-10 integer within the
          // slider's range; typing "a" into "12" is silently dropped.
          String foo = getText( 0, offset ) + str + getText( offset, getLength() - offset );
          try {
            int value = Integer.parseInt( foo, 10 );
            // The whole edit is dropped when it leaves the range: typing "6" after "25" would give
            // 256, which is above 255, so the text stays "25".
            if( value < toSync.getMinimum() || value > toSync.getMaximum() ) return;
            super.insertString( offset, str, a );
            // The slider is set only when its value differs, which avoids a change event when the
            // value already matches.
            if( toSync.getValue() != value ) {
              eventCycle = true;
              toSync.setValue( value );
            }
          } catch ( NumberFormatException ignore ) {} // ignored on purpose
        }

        @Override
        public void remove( int offs, int len ) throws BadLocationException {
          // The removal always goes through; deleting "5" from "255" moves the slider to 25, while
          // deleting every character leaves the slider where it was.
          super.remove( offs, len );
          if( !fromReplace ) {
            String text = this.getText( 0, getLength() );
            if( text.length() > 0 && toSync.getValue() != Integer.parseInt( text ) ) {
              eventCycle = true;
              toSync.setValue( Integer.parseInt( text ) );
            }
          }
        }

        // JTextComponent.setText and typing over a selection both arrive here as a remove followed
        // by an insert.
        @Override public void replace( final int offset, final int length, final String text, final AttributeSet attrs ) throws BadLocationException {
          fromReplace = true;
          super.replace( offset, length, text, attrs );
          fromReplace = false;
        }
      };

      tf.addFocusListener( new FocusAdapter() {
        @Override public void focusLost( final FocusEvent e ) {
          // An emptied field becomes "0" on focus loss, and that text goes through replace and
          // insertString, moving the slider to 0.
          if( (tf.getText()).length() == 0 ) tf.setText( "0" );
        }
        @Override public void focusGained( final FocusEvent e ) {
          // Selecting everything makes the next keystroke replace the whole value.
          tf.selectAll();
        }
      });

      return result;
    }

    private Color getColor(){
      return new Color( rSlider.getValue(), gSlider.getValue(), bSlider.getValue() );
    }
  }

  /**
   * A 32x16 icon with a dark 16x4 bar centred in it, at x+8 and y+6.
   */
  private static final Icon removeIcon = new Icon() {
    private final int width = 16;
    private final int height = 4;

    @Override public void paintIcon( final Component c, final Graphics g, final int x, final int y ) {
      g.setColor( UIColorScheme.PELRABEX_GRAY_DARK );
      g.fillRect( x + (getIconWidth() / 2) - (width / 2), y + (getIconHeight() / 2) - (height / 2), width, height );
    }

    @Override public int getIconWidth() {
      return 32;
    }

    @Override public int getIconHeight() {
      return 16;
    }
  };

  /**
   * A swatch painted in its colour, with a remove strip on top and a click area below. A
   * left-button release on either part passes the swatch itself to the matching callback, so the
   * owner can work out its index.
   */
  private static class ColorButton extends JPanel {
    private final JLabel remove, change;

    public ColorButton( Color color, Consumer<JComponent> changeListener, Consumer<JComponent> removeListener ) {
      setBackground( color );
      setBorder( BorderFactory.createLineBorder( UIColorScheme.PELRABEX_GRAY_DARK ) );

      // One column; the first row holds the remove label at its preferred height and the second
      // row lets the change label fill the rest.
      setLayout( new MigLayout( "fill, insets 0", "[fill, grow, al center]", "[fill, pref!]0[fill]" ) );

      remove = new JLabel();
      remove.setBorder( BorderFactory.createMatteBorder( 0, 0, 1, 1, UIColorScheme.PELRABEX_GRAY_DARK ) );

      // Has no text or icon; it serves only as the click area that fills the swatch body.
      change = new JLabel();

      remove.setIcon( removeIcon );

      change.addMouseListener( new MouseAdapter() {
        @Override public void mouseReleased( final MouseEvent e ) {
          if( e.getButton() == MouseEvent.BUTTON1 ) {
            changeListener.accept( ColorButton.this );
          }
        }
      } );

      remove.addMouseListener( new MouseAdapter() {
        @Override public void mouseReleased( final MouseEvent e ) {
          if( e.getButton() == MouseEvent.BUTTON1 ) {
            removeListener.accept( ColorButton.this );
          }
        }
      } );

      add( remove, "cell 0 0" );
      add( change, "cell 0 1" );
    }
  }

  /**
   * Colour strings in display order; entry i belongs to child i+1.
   */
  private final List<String> cols;
  /**
   * Receives cols itself on every change, not a copy.
   */
  private Consumer<List<String>> listener;

  /**
   * Every child, the '+' button included, is fixed at 32x32.
   */
  private static String componentConstraints = "h 32!, w 32!";

  public ColorPatternPicker( List<String> colors, Consumer<List<String>> colorsChanged ){
    // The copy means later edits never touch the caller's list.
    cols = new ArrayList<>( colors );

    listener = colorsChanged;

    Action newColor = new AbstractAction() {

      @Override public void actionPerformed (final ActionEvent e ) {
          // The dialog starts at black, and a cancelled dialog adds nothing.
          pickColor( Color.BLACK, c -> {
            // The index is looked up at click time from the current children, so earlier removals
            // are accounted for; minus one skips the '+' button.
            add( new ColorButton(  c,
                                   comp -> changeColor( cols, Arrays.asList( getComponents() ).indexOf( comp ) - 1, listener  ),
                                   comp -> removeColor( cols, Arrays.asList( getComponents() ).indexOf( comp ) - 1, listener ) ),
                 componentConstraints );

            ColorPatternPicker.this.revalidate();

            // addColor appends the new hex string to cols and returns the same list.
            listener.accept( addColor( cols, c ) );
          } );
      }
    };

    // The dark grey's hex string is put into the icon URL without its leading '#'.
    newColor.putValue( Action.SMALL_ICON, new HiDpiIcon( URLS.createURL("icon:t16/color1=" + colorToHex( UIColorScheme.PELRABEX_GRAY_DARK ).substring( 1 ) + "/add.png" ) ) );

    JButton addButton = new JButton( newColor );

    setLayout( new MigLayout( "inset 0", "[fill]" ) );
    // Added first so it sits at child index 0, which all of the index arithmetic relies on.
    add( addButton, componentConstraints );

    colors.stream()
          .map( ColorPatternPicker::hexToColor )
          .forEach( color -> {
            ColorButton cb = new ColorButton( color, comp -> changeColor( cols, Arrays.asList( getComponents() ).indexOf( comp ) - 1, listener ),
                                              comp -> removeColor( cols, Arrays.asList( getComponents() ).indexOf( comp ) - 1, listener ) );
            add( cb, componentConstraints );
          } );
  }

  /**
   * The list is refilled in place, so the listener keeps getting the same list object; the
   * listener is notified even though the change came from the caller.
   */
  public void setColors( List<String> colors ){
    cols.clear();
    cols.addAll( colors );

    for( int i = getComponentCount() - 1; i > 0; --i ) { // not 0, this is the '+' button
      // Children are removed from the end so that the indices still to be removed stay valid.
      remove( i );
    }

    colors.stream()
          .map( ColorPatternPicker::hexToColor )
          .forEach( color -> {
            ColorButton cb = new ColorButton( color, comp -> changeColor( cols, Arrays.asList( getComponents() ).indexOf( comp ) - 1, listener ),
                                              comp -> removeColor( cols, Arrays.asList( getComponents() ).indexOf( comp ) - 1, listener ) );
            add( cb, componentConstraints );
          } );

    listener.accept( cols );
    revalidate();
  }

  private void pickColor( Color current, Consumer<Color> picked ){
    // The window ancestor is the dialog's owner; a null result means the dialog was cancelled, and
    // the callback is skipped.
    Color chosen = UIColorChooser.showDialog( SwingUtilities.getWindowAncestor( this ), "", current );

    if( chosen != null ) {
      picked.accept( chosen );
    }
  }

  /**
   * For example, clicking the third swatch (child 3) gives index 2; both the list entry and that
   * child's background get the new colour.
   */
  private void changeColor( List<String> colors, int indexOfColorToChange, Consumer<List<String>> changeListener ) {
    Color current = hexToColor( colors.get( indexOfColorToChange ) );
    JComponent comp = (JComponent) getComponent( indexOfColorToChange + 1 );
    pickColor( current, c -> {
      comp.setBackground( c );
      colors.set( indexOfColorToChange, colorToHex( c ) );
      changeListener.accept( colors );
    } );
  }

  private void removeColor( List<String> colors, int toRemove, Consumer<List<String>> changeListener ){
    colors.remove( toRemove );
    // The list entry and the child are removed at matching offsets to keep them paired, and
    // revalidate and repaint then lay out the row again.
    this.remove( toRemove + 1 );
    revalidate();
    repaint();
    changeListener.accept( colors );
  }

  private static List<String> addColor( List<String> current, Color toAdd ){
    current.add( colorToHex( toAdd ) );

    return current;
  }

  /**
   * Each channel is padded to two hex digits: Color(10, 200, 5) gives "0a", "c8" and "05", so the
   * result is "#0ac805".
   */
  private static String colorToHex( Color c ) {
    int r = c.getRed();
    int g = c.getGreen();
    int b = c.getBlue();

    String rs = Integer.toHexString( r );
    String gs = Integer.toHexString( g );
    String bs = Integer.toHexString( b );

    if( r < 16 ) {
      rs = "0" + rs;
    }
    if( g < 16 ) {
      gs = "0" + gs;
    }
    if( b < 16 ) {
      bs = "0" + bs;
    }

    return "#" + rs + gs + bs;
  }

  private static Color hexToColor( String color ){
    if( color.startsWith( "#" ) ){
      return Color.decode( color );
    }
    if( color.startsWith( "rgb(" )) {
      // "rgb(1, 2, 3)" becomes "1,2,3" and then Color(1, 2, 3); a non-numeric part throws
      // NumberFormatException, and fewer than three numbers throw IndexOutOfBoundsException.
      color = color.substring( 4 ).replace( ")", "" ).replace( " ", "" );
      List<Integer> components = Stream.of( color.split( "," ) )
                                       .map( Integer::parseInt )
                                       .collect( Collectors.toList() );

      return new Color( components.get( 0 ), components.get( 1 ), components.get( 2 ) );
    }
    // Any other form yields a light grey (240, 240, 240).
    return new Color( 240, 240, 240 ); // XXX catch exceptions here, at least output some warnings
  }
}
