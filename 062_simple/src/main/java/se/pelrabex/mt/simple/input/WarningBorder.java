/*
 * Marks a text component with an orange or red frame and a filled band at its right edge that
 * holds a warning icon, and shows the warning text in a popup while the mouse is over that band.
 * The constructor attaches a Handler for mouse events and a listener on the component's "border"
 * property, and the border must then be installed with setBorder. When the border is later
 * replaced by any other value, that listener closes the popup, restores the text cursor the
 * Handler captured, and detaches both the Handler and itself. The Handler finds the band by asking
 * the currently installed border for its insets.
 */
package se.pelrabex.mt.simple.input;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * Warning border.
 */
final class WarningBorder implements Border {
  private final String warningText;
  private final HiDpiIcon icon;
  /**
   * The 28-pixel right inset reserves the band for the icon; isInWarningArea and the popup anchor
   * both read it back through getBorderInsets and getInsets.
   */
  private final Insets ins = new Insets(3, 3, 3, 28);
  private final PropertyChangeListener cleanUp;
  /**
   * When true, the constructor picks the harmful-sign icon and paintBorder uses red; otherwise the
   * plain sign and orange are used.
   */
  private final boolean isError;
  /** The field's text cursor as captured by this border's mouse handler. */
  private final Cursor textCursor;

  public WarningBorder(JTextComponent toBorder, String warningText, boolean isError) {
    this.warningText = warningText;
    this.isError = isError;
    if (isError) {
      icon = new HiDpiIcon( URLS.createURL("icon:o16/color1=ffffff&color2=ffffff/sign_warning_harmful.png"));
    } else {
      icon = new HiDpiIcon( URLS.createURL("icon:o16/color1=ffffff&color2=ffffff/sign_warning.png"));
    }
    // A warning border still installed may have left the arrow cursor on the field; its text
    // cursor is put back before the new handler captures the cursor.
    if (toBorder.getBorder() instanceof WarningBorder) {
      toBorder.setCursor(((WarningBorder) toBorder.getBorder()).textCursor);
    }
    final Handler textMouseListener = new Handler(toBorder);
    textCursor = textMouseListener.defaultTextCursor;
    // Fires on every border change. Setting this same border again leaves everything in place,
    // while any other value, including null, tears down the popup, the cursor and the listeners.
    cleanUp = new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getNewValue() != WarningBorder.this) {
          textMouseListener.showWarningText(false);
          toBorder.setCursor(textMouseListener.defaultTextCursor);
          toBorder.removeMouseListener(textMouseListener);
          toBorder.removeMouseMotionListener(textMouseListener);
          toBorder.removePropertyChangeListener("border", WarningBorder.this.cleanUp);
        }
      }
    };
    toBorder.addMouseListener(textMouseListener);
    toBorder.addMouseMotionListener(textMouseListener);
    toBorder.addPropertyChangeListener("border", cleanUp);
  }

  @Override
  public void paintBorder(Component c, Graphics g,  int x, int y, int width, int height) {
    Graphics2D g2 = (Graphics2D) g;
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    if (isError) {
      g2.setColor(UIColorScheme.PELRABEX_RED);
    } else {
      g2.setColor(UIColorScheme.PELRABEX_ORANGE_MEDIUM);
    }


    // Subtracting one from width and height keeps the one-pixel outline inside the component's
    // bounds.
    g2.draw(new Rectangle(x, y, width-1, height-1));
    // The band is the icon width plus 10 pixels wide and ends at width-1, so it starts the icon
    // width plus 11 pixels from the right. The icon is drawn 5 pixels in from the right edge and
    // centred vertically, then shifted down one pixel.
    g2.fill(new Rectangle(width - icon.getIconWidth() - 11, y, icon.getIconWidth() + 10, height - 1));
    g2.drawImage(icon.getImage(), width - icon.getIconWidth() - 5, (height - icon.getIconHeight()) / 2+1, null);
  }

  @Override
  public Insets getBorderInsets(Component c) {
    return ins;
  }

  @Override
  public boolean isBorderOpaque() {
    return true;
  }

  /**
   * Tracks the mouse over the bordered field and switches between the arrow cursor and the text
   * cursor. It owns at most one popup at a time in pp, which is null whenever no popup is shown.
   */
  private  static class Handler extends MouseAdapter {
    private UIPopup pp;
    private final  JTextComponent toBorder;
    private final Cursor defaultTextCursor;

    public Handler(JTextComponent toBorder) {
      // Captured once here and later used to restore the field's cursor on leaving the band or on
      // cleanup.
      defaultTextCursor = toBorder.getCursor();
      this.toBorder = toBorder;
    }

    @Override
    public void mouseMoved(MouseEvent e) {
      if (isInWarningArea(e.getPoint())) {
        toBorder.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        showWarningText(true);

      } else {
        showWarningText(false);
        toBorder.setCursor(defaultTextCursor);
      }
    }

    @Override
    public void mouseExited(MouseEvent e) {
      // Leaving the field hides the popup but leaves the cursor alone; the next mouseMoved inside
      // the field sets the cursor again.
      showWarningText(false);
    }


    private void showWarningText(boolean show) {
      if (show) {
        // Repeated mouseMoved calls within the band reach here with pp already set, so the popup
        // is built and shown only once per visit.
        if (pp == null) {
          Window parent = SwingUtilities.getWindowAncestor(toBorder);
          pp = new UIPopup(parent, false, true) {
            @Override
            protected void onConfirm() {
            }
            @Override
            protected void onCancel() {
            }
            @Override
            protected void onHide() {
            }
          };
          pp.setLayout(new BorderLayout());
          // The cast holds because show(true) is only reached after isInWarningArea has seen a
          // WarningBorder. The text comes from whichever WarningBorder is installed when the popup
          // opens.
          pp.add(new JLabel(((WarningBorder) toBorder.getBorder()).warningText), BorderLayout.NORTH);
          pp.setFocusableWindowState(false);
          pp.setPreferredArrowDirection(ShapeTools.Direction.TOP);
          pp.setBorderColor(UIColorScheme.PELRABEX_ORANGE_MEDIUM);
          // Anchors the popup's arrow at the bottom edge, halfway across the field's right inset,
          // which places it under the icon band.
          Point point = new Point(toBorder.getWidth() - toBorder.getInsets().right / 2, toBorder.getHeight());
          pp.show(toBorder, point.x, point.y);
        }
      } else {
        if (pp != null) {
          // Closing and disposing before clearing pp releases the popup window, so a later
          // show(true) builds a fresh one.
          pp.close(true);
          pp.dispose();
          pp = null;
        }
      }
    }

    /**
     * True only for x strictly between the width minus the right inset and the width. For a field
     * 200 pixels wide with the 28-pixel inset, that is x from 173 to 199. Any other border, or
     * none, yields false.
     */
    private boolean isInWarningArea(Point p) {
      Border border = toBorder.getBorder();
      if (border instanceof WarningBorder) {
        Insets ins = border.getBorderInsets(toBorder);
        return p.x > toBorder.getWidth() - ins.right && p.x < toBorder.getWidth();
      } else {
        return false;
      }
    }

  }
}
