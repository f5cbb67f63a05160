/*
 * Launches the gradient debug panel in a 640 by 480 window that exits the program when closed.
 */
package se.pelrabex.mt.renderer.debug;

import java.awt.BorderLayout;

import javax.swing.JFrame;

public class DebugGradient {

    public static void main(String[] args) {
        DebugGradientPanel panel = new DebugGradientPanel();

        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(640, 480);
        frame.setLayout(new BorderLayout());
        frame.add(panel, BorderLayout.CENTER);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);

        // reset runs after the frame is shown so the panel has its laid-out size when the relative
        // points are scaled.
        panel.reset();
    }

}
