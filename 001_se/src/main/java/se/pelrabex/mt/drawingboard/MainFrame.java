/*
 * Sets up the main application window with its title, icons, a BorderLayout content pane and a few
 * drawing defaults. It turns off the grid and the margin. It also turns off shadows and
 * transparent drawing of non-owned items, but only where the profile lets those settings be
 * edited.
 */
package se.pelrabex.mt.drawingboard;

import galvovan.ApplicationPreference;
import galvovan.ApplicationProfileDudemeister;

import java.awt.BorderLayout;
import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.ToolTipManager;

import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.gui.Margin;
import se.pelrabex.mt.tools.graphics.GraphicsUtil;

public class MainFrame extends JFrame {

    public MainFrame() {
        super();

        setTitle("2c8 Lite");
        // With this setting, the close button alone neither hides nor disposes the frame.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout());
        setIconImages(getApplicationImages());

        Grid.instance().disable();
        Margin.instance().setEnabled(false);
        // Each preference is changed only when the profile reports it as editable.
        if (ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.DrawShadows)) {
            ApplicationProfileDudemeister.instance().setDrawShadows(false);
        }
        if (ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.DrawNonownedTransparent)) {
            ApplicationProfileDudemeister.instance().setDrawNonownedTransparent(false);
        }

        // Tooltips appear after 100 milliseconds.
        ToolTipManager.sharedInstance().setInitialDelay(100);
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    private List<Image> getApplicationImages() {
        List<Image> icons = new ArrayList<Image>();

        // Loads ten images, logo_lite_0 to logo_lite_9, and hands all of them to the frame as its
        // icon images.
        for (int i = 0; i <= 9; i++) {
            icons.add(GraphicsUtil.getLoadedImage(
                    getClass().getResource("/images/logo_lite_" + i + ".png")));
        }

        return icons;
    }

}
