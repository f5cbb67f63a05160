/*
 * Shows an animated bar icon centred in a panel that paints no background of its own, and catches
 * mouse and key events while it is shown. Making the panel visible starts the icon's animation and
 * hiding it stops it, so the animation runs only while the panel can be seen.
 */
package se.pelrabex.mt.drawingboard;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;

import javax.swing.JLabel;
import javax.swing.JPanel;

import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;

class TickerPane extends JPanel {

    /**
     * Built once and reused across every show and hide cycle, at 64 by 64 pixels.
     */
    private UIBarsLoadIcon bli = new UIBarsLoadIcon(new Dimension(64, 64), 4);
    private JLabel loadLabel;

    public TickerPane() {
        setLayout(new BorderLayout());
        loadLabel = new JLabel(bli);
        loadLabel.setOpaque(false);
        setOpaque(false);
        add(loadLabel, BorderLayout.CENTER);

        // Empty listeners keep mouse and key events from reaching components below
        addMouseListener(new MouseAdapter() {
        });

        addKeyListener(new KeyAdapter() {
        });
    }

    @Override
    public void setVisible(boolean aFlag) {
        // Starting before super.setVisible means the animation is already running when the panel
        // appears; the label is the component handed to the icon.
        if (aFlag) {
            bli.start(new Component[]{loadLabel});

        } else {
            bli.stop();
        }
        super.setVisible(aFlag);
    }

    @Override
    public void paintComponent(Graphics g) {
        // Sets 85 percent opacity on the graphics context but paints no background itself, and
        // with opaque set to false what lies beneath shows through.
        Graphics2D g2 = (Graphics2D) g;
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.85f));
    }
}
