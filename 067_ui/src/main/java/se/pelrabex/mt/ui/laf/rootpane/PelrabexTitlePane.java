/*
 * Draws a custom window title bar with the window title, an optional sub-title and a row of window
 * buttons (minimize, maximize or restore, close). When the bar is added to a window, addNotify
 * finds the ancestor window, reads its state and active flag, and registers a property listener.
 * Window property events and each repaint feed the frame's extended state into setState, which
 * rebuilds the buttons only when that state changes or a rebuild is forced. The bar's colours
 * change with the active flag, and the buttons read that flag when they paint. Pressing a button
 * runs its action, which iconifies, maximizes, restores or closes the window.
 */
package se.pelrabex.mt.ui.laf.rootpane;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Composite;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Area;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.HorizontalLayout;

import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * Title bar component placed inside a root pane; it expects a root pane whose "sub-title" client
 * property, if set, is a String.
 */
class PelrabexTitlePane extends JComponent {

  /**
   * Ancestor window found in addNotify and cleared in removeNotify; every window operation and
   * title lookup goes through it, so they do nothing while it is null.
   */
  private Window window;

  private final JRootPane rootPane;
  private final PelrabexRootPaneUI rootPaneUI;

  private final Icon logo = new HiDpiIcon(getClass().getResource("/icons/small/mt_logo_white.png"));

  private final JPanel windowStatePanel;
  private Action iconifyAction;
  private Action maximizeAction;
  private Action restoreAction;
  private Action closeAction;

  private PropertyChangeListener propertyChangeListener;
  private WindowListener windowListener;

  /**
   * Last extended state the buttons were laid out for; it starts at -1, which matches no Frame
   * state, so the first setState call always builds the buttons.
   */
  private int state;
  /**
   * Read by WindowStateButton.paintComponent to choose between normal and inactive button colours.
   */
  private boolean windowActive;

  public PelrabexTitlePane(JRootPane rootPane, PelrabexRootPaneUI ui) {
    this.rootPane = rootPane;
    rootPaneUI = ui;
    state = -1;
    setLayout(new BorderLayout());

    setOpaque(true);

    setBackground(UIColorScheme.PELRABEX_WINDOW_HEADER);

    setPreferredSize(new Dimension(1, 32));

    // Create window state panel
    JPanel fill = new JPanel();
    fill.setOpaque(false);
    add(fill, BorderLayout.CENTER);
    windowStatePanel = new JPanel(new BorderLayout());
    windowStatePanel.setOpaque(false);

    add(windowStatePanel, BorderLayout.EAST);

    // Initialize window actions
    createWindowStateActions();

    // Set default foreground
    setForeground(UIColorScheme.PELRABEX_GRAY_DARK);

    // Taller header when a sub-title is shown
    rootPane.addPropertyChangeListener("sub-title", evt -> {
      // A null sub-title gives the 32 pixel bar; any other value gives 38 pixels so there is room
      // for the second text line.
      setPreferredSize(new Dimension(1, evt.getNewValue() == null ? 32 : 38));
      revalidate();
      rootPane.repaint();
    });

  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);

    if (getFrame() != null) {
      // The buttons are kept in step with the frame on every paint, so a state change that fired
      // no property event still shows up; setState does nothing when the state is unchanged.
      setState(getFrame().getExtendedState());
    }

    Graphics2D g2 = (Graphics2D) g;
    g2.setColor(getBackground());
    g2.fill(g2.getClip());

    Toolkit tk = Toolkit.getDefaultToolkit();
    // Applies the desktop's font hints, such as text antialiasing, so the title renders like
    // native text.
    g2.addRenderingHints((Map<?, ?>) tk.getDesktopProperty("awt.font.desktophints"));

    String title = this.getTitle();
    String subTitle = Optional.ofNullable(this.getSubTitle()).orElse("");
    int x = 0;
    int y = 10;

    if (title != null) {
      Font f1 = new JLabel().getFont().deriveFont(Font.BOLD, 15);
      Font f2 = f1.deriveFont(Font.PLAIN, 12);

      g2.setFont(f1);
      g2.setColor(getForeground());
      FontMetrics fm = g2.getFontMetrics();

      // Center the title relative to the whole root pane
      int w = fm.stringWidth(title);
      int rootX = (rootPane.getWidth() - w) / 2;
      x = SwingUtilities.convertPoint(rootPane, new Point(rootX, 0), this).x;
      // With no sub-title the baseline is centred vertically: height 32, ascent 14 and descent 4
      // give (32+14-4)/2 = 21. With a sub-title the title moves up to its line height minus 3.
      y = subTitle.isEmpty() ? ((getHeight() + fm.getAscent() - fm.getDescent()) / 2) : (fm.getHeight() - 3);

      g2.setFont(f2);
      fm = g2.getFontMetrics();
      int subW = fm.stringWidth(subTitle);
      rootX = (rootPane.getWidth() - subW) / 2;
      int subX = SwingUtilities.convertPoint(rootPane, new Point(rootX, 0), this).x;
      // The sub-title's baseline sits 3 pixels above the descent at the bottom of the bar.
      int subY = (getHeight() - fm.getDescent() - 3);
      int maxW = Math.max(w, subW);

      g2.setFont(f1);
      fm = g2.getFontMetrics();
      // Taking the larger of the two positions stops text that is wider than the root pane from
      // starting off the left edge. For a 100 pixel root pane and a 200 pixel title with no
      // sub-title, rootX is -50 and (200-200)/2 is 0, so the title is drawn at 0.
      g2.drawString(title, Math.max(x, (maxW - w) / 2), y);

      if (!subTitle.isEmpty()) {
        g2.setFont(f2);
        fm = g2.getFontMetrics();

        g2.drawString(subTitle, Math.max(subX, (maxW - subW) / 2), subY);
      }

    }
  }

  @Override
  public void addNotify() {
    super.addNotify();

    // Removes any listener from a window that is still referenced before the ancestor is looked up
    // again, so one window never holds two listeners from this bar.
    uninstallListeners();

    window = SwingUtilities.getWindowAncestor(this);
    if (window != null) {
      if (window instanceof Frame) {
        setState(((Frame)window).getExtendedState());
      } else {
        // Dialogs and other non-Frame windows are treated as normal; since getFrame returns null
        // for them, they only get a close button.
        setState(Frame.NORMAL);
      }

      setActive(window.isActive());

      installListeners();
    }
  }

  @Override
  public void removeNotify() {
    super.removeNotify();

    uninstallListeners();
    window = null;
  }


  private boolean hasMenuBar() {
    return (getFrame() instanceof JFrame) && ((JFrame) getFrame()).getJMenuBar() != null;
  }

  private void installListeners() {
    if (window != null) {
      propertyChangeListener = createWindowPropertyChangeListener();
      window.addPropertyChangeListener(propertyChangeListener);
    }
  }

  private void uninstallListeners() {
    if (window != null) {
      window.removePropertyChangeListener(propertyChangeListener);
    }
  }

  private PropertyChangeListener createWindowPropertyChangeListener() {
    return new PropertyChangeHandler();
  }

  /**
   * Sends WINDOW_CLOSING, the same event the system close button produces, so the window's close
   * operation and its listeners decide what happens next.
   */
  private void close() {
    Window w = getWindow();

    if (w != null) {

      w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
    }
  }

  private void iconify() {
    Frame frame = getFrame();
    if (frame != null) {
      PelrabexRootPaneUI.setIconified(frame, true);
    }
  }

  private void maximize() {

    Frame frame = getFrame();

    if (frame != null) {
      UISwingUtils.setMaximized(frame, true);
    }
  }

  /**
   * Undoes whichever state is current: an iconified frame is de-iconified, otherwise it is
   * un-maximized.
   */
  private void restore() {
    Frame frame = getFrame();

    if (frame == null) return;

    if (PelrabexRootPaneUI.isIconified(frame)) {
      PelrabexRootPaneUI.setIconified(frame, false);
    } else {
      UISwingUtils.setMaximized(frame, false);
    }
  }

  /**
   * The bar also stays in its active colours when UISwingUtils.isShowingDialog reports true for
   * the window, so the header does not grey out while a dialog is up.
   */
  void setActive(boolean isActive) {
    windowActive = isActive || UISwingUtils.isShowingDialog(window);
    setBackground(windowActive ? UIColorScheme.PELRABEX_WINDOW_HEADER : UIColorScheme.PELRABEX_WINDOW_HEADER_INACTIVE);
    setForeground(windowActive ? UIColorScheme.PELRABEX_WINDOW_TITLE_COLOR : UIColorScheme.PELRABEX_WINDOW_TITLE_COLOR_INACTIVE);
  }

  private void createWindowStateActions() {

    iconifyAction = new AbstractAction("iconify", new HiDpiIcon(this.getClass().getResource("/icons/tiny/navigate_minus_white_thin.png"))) {
      public void actionPerformed(ActionEvent e) {
        iconify();
      }
    };

    restoreAction = new AbstractAction("restore", new HiDpiIcon(this.getClass().getResource("/icons/tiny/windows_white_thin.png"))) {
      public void actionPerformed(ActionEvent e) {
        restore();
      }
    };

    maximizeAction = new AbstractAction("min", new HiDpiIcon(this.getClass().getResource("/icons/tiny/window_white_thin.png"))) {
      public void actionPerformed(ActionEvent e) {
        maximize();
      }
    };

    closeAction = new AbstractAction("close", new HiDpiIcon(this.getClass().getResource("/icons/tiny/close_white_thin.png"))) {
      public void actionPerformed(ActionEvent e) {
        close();
      }
    };
  }

  /**
   * The buttons are rebuilt from scratch each time, which also resets every hover flag. The choice
   * between restore and maximize comes from PelrabexRootPaneUI.isMaximized, not from the state
   * argument. Non-resizable frames and non-frames get only the close button.
   */
  private void layoutWindowStatePanel(final int state) {
    Frame frame = getFrame();

    windowStatePanel.removeAll();

    JPanel buttonPanel = new JPanel(new HorizontalLayout());
    windowStatePanel.add(buttonPanel, BorderLayout.CENTER);

    if (frame != null && frame.isResizable()) {
      buttonPanel.add(new WindowStateButton(iconifyAction));
      if (PelrabexRootPaneUI.isMaximized(frame)) {
        buttonPanel.add(new WindowStateButton(restoreAction));
      } else {
        buttonPanel.add(new WindowStateButton(maximizeAction));
      }
    }

    buttonPanel.add(new WindowStateButton(closeAction));

    windowStatePanel.revalidate();
    windowStatePanel.repaint();
  }

  private void setState(final int state) {
    setState(state, false);
  }

  /**
   * updateRegardless forces a rebuild when something other than the extended state has changed,
   * such as the resizable flag.
   */
  private void setState(final int state, boolean updateRegardless) {

    if (this.state == state && !updateRegardless) return;

    layoutWindowStatePanel(state);

    this.state = state;
  }

  private String getTitle() {
    Window w = getWindow();

    if (w instanceof Frame) {
      return ((Frame)w).getTitle();
    } else if (w instanceof Dialog) {
      return ((Dialog)w).getTitle();
    }

    return null;
  }

  private String getSubTitle() {
    return (String) rootPane.getClientProperty("sub-title");
  }

  private Window getWindow() {
    return window;
  }

  private Frame getFrame() {
    Window w = getWindow();

    if (w instanceof Frame) {
      return (Frame) w;
    }

    return null;
  }

  /**
   * Returns the button area in the parent's coordinates, trimmed 5 pixels at the top, bottom and
   * right. For example, bounds (800,0,150,32) give the rectangle (800,5,145,22).
   */
  Area getStatePanelArea() {
    Rectangle statePanel = windowStatePanel.getBounds();

    statePanel.setLocation(SwingUtilities.convertPoint(this, statePanel.getLocation(), getParent()));

    return new Area(new Rectangle(statePanel.x, statePanel.y + 5,
        statePanel.width - 5, statePanel.height - 10));
  }

  /**
   * A label that acts as a window button: its Action's NAME picks the colour set, and its
   * SMALL_ICON is drawn over a filled background.
   */
  private class WindowStateButton extends JLabel {
    private boolean active;
    private final String name;

    public WindowStateButton(Action action) {
      // The name decides the paint branch: "close" and "iconify" have their own colours, and all
      // other names, including "restore" and "min", use the min/max colours.
      this.name = (String) action.getValue(Action.NAME);

      setText("");
      setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));

      setIcon((Icon) action.getValue(Action.SMALL_ICON));

      addMouseListener(new MouseAdapter() {
        public void mouseEntered(MouseEvent e) {
          WindowStateButton.this.active = true;
          repaint();
        }

        public void mouseExited(MouseEvent e) {
          WindowStateButton.this.active = false;
          repaint();
        }

        public void mouseReleased(MouseEvent e) {
          // The action fires on release only if the pointer is still over the button, so pressing
          // and then dragging away cancels the click.
          if (WindowStateButton.this.active) {
            action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
          }
        }
      });
    }

    @Override
    protected void paintComponent(Graphics g) {
      Graphics2D g2 = (Graphics2D) g;
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
          RenderingHints.VALUE_ANTIALIAS_ON);

      // The background is painted before super.paintComponent so that the icon ends up on top of
      // it.
      if ("close".equals(name)) {
        g2.setColor(UIColorScheme.PELRABEX_WINDOW_CLOSE_BUTTON);
        if (!windowActive) {
          g2.setColor(UIColorScheme.PELRABEX_WINDOW_CLOSE_INACTIVE);
        }
        g2.fill(g2.getClipBounds());
        if (active) {
          Composite c = g2.getComposite();

          // On hover, the hover colour is drawn at 70 percent alpha over the base fill, and the
          // previous composite is restored afterwards so the icon is drawn opaque.
          g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, .7f));
          g2.setColor(UIColorScheme.PELRABEX_WINDOW_CLOSE_BUTTON_HOVER);
          g2.fill(g2.getClipBounds());
          g2.setComposite(c);
        }

      } else if ("iconify".equals(name)) {

        g2.getClip().getBounds();

        g2.setColor(UIColorScheme.PELRABEX_WINDOW_ICONIFY_BUTTON);
        if (!windowActive) {
          g2.setColor(UIColorScheme.PELRABEX_WINDOW_ICONIFY_INACTIVE);
        }
        g2.fill(g2.getClipBounds());
        if (active) {
          Composite c = g2.getComposite();

          g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, .7f));
          g2.setColor(UIColorScheme.PELRABEX_WINDOW_ICONIFY_BUTTON_HOVER);
          g2.fill(g2.getClipBounds());
          g2.setComposite(c);
        }
      } else {

        g2.getClip().getBounds();

        g2.setColor(UIColorScheme.PELRABEX_WINDOW_MIN_MAX_BUTTON);
        if (!windowActive) {
          g2.setColor(UIColorScheme.PELRABEX_WINDOW_MIN_MAX_INACTIVE);
        }
        g2.fill(g2.getClipBounds());
        if (active) {
          Composite c = g2.getComposite();

          g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, .7f));
          g2.setColor(UIColorScheme.PELRABEX_WINDOW_MIN_MAX_BUTTON_HOVER);
          g2.fill(g2.getClipBounds());
          g2.setComposite(c);
        }
      }

      super.paintComponent(g);
    }
  }

  /**
   * Reacts to property changes on the ancestor window and updates the bar's layout, title or
   * buttons.
   */
  private class PropertyChangeHandler implements PropertyChangeListener {
    public void propertyChange(PropertyChangeEvent pce) {
      String name = pce.getPropertyName();


      switch (name) {

        case "iconImage":
          revalidate();
          repaint();
          break;

        case "title":
          repaint();
          break;

        case "resizable":
        // Both cases force a button rebuild, because a change to the resizable flag does not
        // change the extended state; for a resizable change the whole root pane is repainted as
        // well.
        case "state":
          Frame frame = getFrame();

          if (frame != null) {
            setState(frame.getExtendedState(), true);
          }
          if ("resizable".equals(name)) {
            rootPane.repaint();
          }
          break;

        case "componentOrientation":
          revalidate();
          repaint();
          break;

      }
    }
  }

  /**
   * Demo window with a menu bar and sub-title. It relies on initLAF installing
   * PelrabexRootPaneUI; otherwise the cast below throws ClassCastException.
   */
  public static void main(String[] args) throws Exception {

    UISwingUtils.initLAF(false);

    SwingUtilities.invokeLater(() -> {
      JFrame frame = new JFrame("2c8 Modeling Tool");
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      frame.setSize(1000, 800);

      JMenuBar menuBar = new JMenuBar();
      menuBar.add(new JMenu("Arkiv"));
      menuBar.add(new JMenu("Redigera"));
      menuBar.add(new JMenu("Verktyg"));
      menuBar.add(new JMenu("Hj\u00e4lp"));

      frame.setJMenuBar(menuBar);

      // Setting this property before the frame is shown gives the demo the taller two-line header.
      frame.getRootPane().putClientProperty("sub-title", "Some repository");

      PelrabexRootPaneUI ui = (PelrabexRootPaneUI) frame.getRootPane().getUI();
      // This action is stored in the root pane UI; what triggers it is handled there.
      ui.setIconAction(new AbstractAction() {

        @Override
        public void actionPerformed(ActionEvent e) {
          JOptionPane.showMessageDialog(frame, "Icon action triggered.");
        }
      });

      frame.setVisible(true);
    });
  }
}
