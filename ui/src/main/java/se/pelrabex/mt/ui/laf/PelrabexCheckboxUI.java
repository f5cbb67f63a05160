package se.pelrabex.mt.ui.laf;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicCheckBoxUI;

/**
 * Check boxes drawn with {@link PelrabexCheckBoxIcon}, which shows the rollover state.
 */
public class PelrabexCheckboxUI extends BasicCheckBoxUI {

    public static ComponentUI createUI(JComponent c) {
        return new PelrabexCheckboxUI();
    }

    @Override
    protected void installDefaults(AbstractButton b) {
        super.installDefaults(b);
        b.setRolloverEnabled(true);
    }
}
