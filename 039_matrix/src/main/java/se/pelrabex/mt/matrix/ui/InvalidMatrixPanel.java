/*
 * Shows why a matrix cannot be displayed: a 48-pixel error icon beside an HTML label holding a
 * localized bold heading and the given validation message. The constructor builds the layout first
 * and only then fills the two labels.
 */
package se.pelrabex.mt.matrix.ui;

import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class InvalidMatrixPanel extends JPanel {

  private final ResourceBundle langBundle = ResourceBundle.getBundle( "i18n" );

  private JLabel lblIcon;
  private JLabel lblValidationMessage;

  public InvalidMatrixPanel( final String validationMessage ) {
    initComponents();

    lblIcon.setIcon( new HiDpiIcon( URLS.createURL(  "icon:t48/error.png" ) ) );

    // Each run of newlines becomes a single line break, so "a\n\nb" shows as "a<br>b"; the message
    // is placed into the HTML as it is, so any markup in it is rendered.
    lblValidationMessage.setText( "<html><b>" + langBundle.getString( "InvalidMatrixPanel.message" ) + "</b><br><br>" + validationMessage.replaceAll( "\n+", "<br>" ) + "</html>" );
  }

  /**
   * The icon keeps a fixed width of 48, and the label starts at a preferred width of 330 and grows
   * to fill the rest.
   */
  private void initComponents() {
    lblValidationMessage = new JLabel();
    lblIcon              = new JLabel();

    // Top alignment keeps the text level with the icon when the label is taller.
    lblValidationMessage.setVerticalAlignment( SwingConstants.TOP );

    GroupLayout layout = new GroupLayout( this );
    setLayout( layout );
    layout.setHorizontalGroup(
      layout.createParallelGroup( GroupLayout.Alignment.LEADING )
            .addGroup( GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                             .addContainerGap()
                                                             .addComponent( lblIcon, GroupLayout.PREFERRED_SIZE, 48, GroupLayout.PREFERRED_SIZE )
                                                             .addPreferredGap( LayoutStyle.ComponentPlacement.RELATED )
                                                             .addComponent( lblValidationMessage, GroupLayout.DEFAULT_SIZE, 330, Short.MAX_VALUE )
                                                             .addContainerGap() )
    );
    // Vertically the label fills the height, while the icon stays at the top with a stretchable
    // gap (preferred 228, unbounded) below it.
    layout.setVerticalGroup(
      layout.createParallelGroup( GroupLayout.Alignment.LEADING )
            .addGroup( layout.createSequentialGroup()
                             .addContainerGap()
                             .addGroup( layout.createParallelGroup( GroupLayout.Alignment.LEADING )
                                              .addComponent( lblValidationMessage, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE )
                                              .addGroup( layout.createSequentialGroup()
                                                               .addComponent( lblIcon, GroupLayout.PREFERRED_SIZE, 48, GroupLayout.PREFERRED_SIZE )
                                                               .addGap( 0, 228, Short.MAX_VALUE ) ) )
                             .addContainerGap() )
    );
  }
}
