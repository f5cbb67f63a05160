/*
 * Swing component that keeps an on flag and a rollover flag and hands its look to a delegate that
 * UIManager finds under the key "OnOffButtonUI". Each setter stores the new value and fires a
 * property change named "on" or "rollover", so registered listeners learn of each change. The
 * delegate is installed in the constructor, so the key must be mapped to a delegate class before
 * any instance is built, as main does.
 */
package se.pelrabex.mt.ui.custom;

import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.ui.UISwingUtils;

public class OnOffButton extends JComponent {

    /**
     * Returned by getUIClassID; UIManager.getUI looks up the delegate class mapped to this key.
     */
    private final static String uiClassID = "OnOffButtonUI";

    private boolean state;
    private boolean rollover;

    public OnOffButton(boolean state) {
        this.state = state;
        this.rollover = false;


        updateUI();
    }

    /**
     * Ignores every call, so no layout manager can be set through this method.
     */
    public void setLayout(LayoutManager mgr) {
        // override to prevent layout manager use
    }

    public boolean isOn() {
        return state;
    }

    public void setOn(boolean state) {
        boolean old = this.state;
        this.state = state;
        // firePropertyChange with booleans notifies only when old and new differ, so setting the
        // current value sends no event.
        firePropertyChange("on", old, state);
    }

    public boolean isRollover() {
        return rollover;
    }

    public void setRollover(boolean rollover) {
        boolean old = this.rollover;
        this.rollover = rollover;
        firePropertyChange("rollover", old, rollover);
    }

    @Override
    public String getUIClassID() {
        return uiClassID;
    }

    @Override
    public void updateUI() {
        // The cast throws ClassCastException if the key maps to a delegate that is not a
        // BasicOnOffButtonUI.
        setUI((BasicOnOffButtonUI) UIManager.getUI(this));
    }

    /**
     * Sets the LookAndFeel
     */
    public void setUI(BasicOnOffButtonUI newUI) {
        super.setUI(newUI);
    }

    /**
     * Gets the LookAndFeel
     */
    public BasicOnOffButtonUI getUI() {
        return (BasicOnOffButtonUI) ui;
    }

    public static void main(String[] args) {
        UISwingUtils.initLAF(false);
        SwingUtilities.invokeLater(() -> {

            // UIManager overwrite
            UIManager.put(uiClassID, BasicOnOffButtonUI.class.getName());

            JFrame testFrame = new JFrame("TEST");
            testFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            OnOffButton oob = new OnOffButton(false);
            // The button already starts off, so this call fires no event.
            oob.setOn(false);
            JPanel p = new JPanel(new MigLayout(""));
            p.add(new JLabel("hello"), "cell 0 0");
            p.add(oob, "cell 0 1");
            p.add(new OnOffButton(true), "cell 0 2");
            p.add(new JLabel("bye"), "cell 0 3");
            testFrame.add(p);
            testFrame.pack();
            testFrame.setVisible(true);
        });
    }
}
