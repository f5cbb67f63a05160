/*
 * A panel holds a toolbar with save and cancel buttons from the given actions, followed by a
 * large-font text field, with a bottom border line. Callers read the field through getTextField
 * and can hide the cancel button.
 */
package se.pelrabex.mt.matrix.ui;

import java.awt.FlowLayout;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.layouts.UIWrappedLayout;

public class SaveMatrixPanel extends JPanel {
  private final JTextField jTextField;
  private final JButton cancelButton;
  private final JButton saveButton;

  public SaveMatrixPanel(Action saveAction, Action cancelAction) {
    super();
    setLayout(new UIWrappedLayout(FlowLayout.LEADING));
    
    UIToolBar tb = new UIToolBar(SwingConstants.HORIZONTAL);
    saveButton = tb.addLeft(saveAction);
    tb.addSpaceLeft();
    cancelButton = tb.addLeft(cancelAction);
    tb.addSpaceLeft();
    
    // Both buttons are given the larger of their two preferred sizes, so they line up with the
    // same size.
    if (saveButton.getPreferredSize().width >= cancelButton.getPreferredSize().width) {
      cancelButton.setPreferredSize(saveButton.getPreferredSize());
    } else {
      saveButton.setPreferredSize(cancelButton.getPreferredSize());
    }
    
    add(tb);
    
    add(jTextField = new JTextField(30));
    jTextField.setFont(jTextField.getFont().deriveFont(16f));
    add(jTextField);
    setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0,
        UIColorScheme.PELRABEX_BORDER_COLOR));
  }

  public JTextField getTextField() {
    return jTextField;
  }
  
  /**
   * Only the cancel button's visibility changes; the action itself is left as it is.
   */
  public void setCancelEnabled(boolean enabled) {
    cancelButton.setVisible(enabled);
  }
}
