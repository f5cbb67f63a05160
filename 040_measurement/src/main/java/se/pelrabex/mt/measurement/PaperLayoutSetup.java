package se.pelrabex.mt.measurement;

import javax.swing.JPanel;

/**
 * GUI component for specifying <code>PaperLayout</code> properties. It can be
 * added to a <code>javax.swing</code> or <code>java.awt</code> container, and
 * the chosen layout is obtained with <code>getPaperLayout</code>.
 */
abstract public class PaperLayoutSetup extends JPanel {
    /**
     * Returns the layout chosen in this panel.
     */
    public abstract PaperLayout getPaperLayout();
}
