/*
 * A non-floating rollover Swing toolbar that splits its items into two groups around one glue
 * component. Items added on the left or top go just before the glue, and items added on the right
 * or bottom go after it, so the glue pushes the two groups to opposite ends. The add overloads
 * that take a Component pass it through fixComponent, which gives buttons a compact, flat,
 * icon-only look. Action buttons are built by createCustomActionComponent, and removeAll puts the
 * glue back so the split keeps working.
 */
package se.pelrabex.mt.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class UIToolBar extends JToolBar {
  /**
   * Gap in pixels used by the space methods, either as the width of a rigid area or as the length
   * of a strut.
   */
  private static final int SPACE = 15;
  /**
   * Marks the boundary between the two groups; the left and top methods look up its index on every
   * call, so it must stay in the toolbar.
   */
  private final Component glue;


  public UIToolBar(int orientation) {
    super(orientation);
    // The glue goes through the overridden add, where fixComponent leaves it untouched because it
    // is not a button.
    add(glue=orientation==JToolBar.VERTICAL ? Box.createVerticalGlue() : Box.createHorizontalGlue());
    setFloatable(false);
    setRollover(true);
  }


  @Override
  public void removeAll() {
    super.removeAll();
    // Re-adding the glue after clearing keeps the boundary in place, so later left and right items
    // are still split to opposite ends.
    add(glue);
  }


  public JComponent addLeft(JComponent c) {
    // Inserting at the glue's current index puts c just before the glue, so successive calls keep
    // their call order: left1, left2, glue.
    add(c, getComponentIndex(glue));
    return c;
  }


  public JButton addLeft(Action a) {
    return addAction(a, getComponentIndex(glue));
  }


  public JComponent addSeparatorLeft() {
    return addLeft(new Separator(null));
  }


  public JComponent addSpaceLeft() {
    // A 15x1 rigid area, which adds 15 pixels of fixed width in a horizontal toolbar.
    return addLeft((JComponent)Box.createRigidArea(new Dimension(SPACE, 1)));
  }


  public JComponent addTop(JComponent c) {
    return addLeft(c);
  }


  public JButton addTop(Action a) {
    return addLeft(a);
  }


  public JComponent addSeparatorTop() {
    return addSeparatorLeft();
  }


  public JComponent addSpaceTop() {
    // Unlike addSpaceLeft, this uses a vertical strut, so the gap runs along the vertical axis.
    return addTop((JComponent)Box.createVerticalStrut(SPACE));
  }


  public JComponent addRight(JComponent c) {
    // Appending places c after the glue and after earlier right items, giving glue, right1, right2
    // at the far end.
    add(c);
    return c;
  }


  public JButton addRight(Action a) {
    return addAction(a);
  }


  public JComponent addSeparatorRight() {
    return addRight(new Separator(null));
  }


  public JComponent addSpaceRight() {
    return addRight((JComponent)Box.createHorizontalStrut(SPACE));
  }


  public JComponent addBottom(JComponent c) {
    return addRight(c);
  }


  public JComponent addBottom(Action a) {
    // Returns the created JButton, typed only as JComponent.
    return addRight(a);
  }


  public JComponent addSeparatorBottom() {
    return addSeparatorRight();
  }


  public JComponent addSpaceBottom() {
    return addBottom((JComponent)Box.createVerticalStrut(SPACE));
  }


  private JButton addAction(Action action, int index) {
    JButton b=createCustomActionComponent(action);
    // The component name is taken from the action's short description, which may be null.
    b.setName((String)action.getValue(Action.SHORT_DESCRIPTION));
    // Calling the superclass add skips the overridden add, so fixComponent is not applied a second
    // time.
    super.add(b, index);
    return b;
  }


  private JButton addAction(Action action) {
    // Goes through the overridden add(Action), which appends after the glue and does not copy the
    // short description to the name.
    return add(action);
  }


  @Override
  public Component add(Component comp, int index) {
    return super.add(fixComponent(comp), index);
  }


  @Override
  public Component add(Component comp) {
    return super.add(fixComponent(comp));
  }


  @Override
  public void add(Component comp, Object constraints) {
    super.add(fixComponent(comp), constraints);
  }


  @Override
  public Component add(String name, Component comp) {
    return super.add(name, fixComponent(comp));
  }


  @Override
  public void add(Component comp, Object constraints, int index) {
    super.add(fixComponent(comp), constraints, index);
  }



  @Override
  public JButton add(Action a) {
    JButton b=createCustomActionComponent(a);
    super.add(b);
    return b;
  }


  protected JButton createCustomActionComponent(Action a) {
    // Only Boolean.TRUE keeps a plain JButton; a missing value or FALSE selects the compact style,
    // and a value of another type makes the cast fail.
    Boolean defaultStyle=(Boolean)a.getValue("UIToolbar.defaultStyle");
    if (!Boolean.TRUE.equals(defaultStyle)) {
      // do not update button text when a is changed
      JButton button=new JButton(a) {
        @Override
        public void setText(String text) {}
      };
      // fixComponent returns its argument, so the cast back to JButton always holds.
      button=(JButton)fixComponent(button);
      return button;
    } else {
      // Default-style buttons keep the action's text and normal look, because they skip
      // fixComponent.
      return new JButton(a);
    }
  }


  protected Component fixComponent(Component c) {
    // Only AbstractButton instances change; glue, struts, separators and other components are
    // returned as they are.
    if (c instanceof AbstractButton) {
      AbstractButton b=(AbstractButton)c;
      if (!(b instanceof JCheckBox) && !(b instanceof JRadioButton)) {
        // do not clear text for JCheckBox and JRadioButton
        b.setText("");
      }
      b.setMargin(new Insets(4, 4, 4, 4));
      // Sets a 32x32 size with 4-pixel margins; the toolbar's layout later assigns the actual
      // bounds.
      b.setSize(new Dimension(32, 32));
      // Border and focus ring are not drawn, so the buttons appear flat.
      b.setBorderPainted(false);
      b.setFocusPainted(false);
    }
    return c;
  }


  public static void main(String[] args) {
    // Demo built on the event dispatch thread: a horizontal toolbar at the top and a vertical one
    // at the east edge, each with two items per side, showing the glue split.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        JFrame frame=new JFrame();
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        frame.setSize(500, 500);
        frame.getContentPane().setLayout(new BorderLayout());
        UIToolBar toolbar1=new UIToolBar(JToolBar.HORIZONTAL);
        frame.getContentPane().add(toolbar1, BorderLayout.NORTH);
        JPanel pnl=new JPanel(new BorderLayout());
        pnl.add(new JPanel(), BorderLayout.CENTER);
        frame.getContentPane().add(pnl, BorderLayout.CENTER);
        UIToolBar toolbar2=new UIToolBar(JToolBar.VERTICAL);
        pnl.add(toolbar2, BorderLayout.EAST);
        toolbar1.addLeft(new JButton("left1"));
        toolbar1.addLeft(new JButton("left2"));
        toolbar1.addRight(new JButton("right1"));
        toolbar1.addRight(new JButton("right2"));
        toolbar2.addTop(new JButton("top1"));
        toolbar2.addTop(new JButton("top2"));
        toolbar2.addBottom(new JButton("bottom1"));
        toolbar2.addBottom(new JButton("bottom2"));
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
      }
    });
  }


}
