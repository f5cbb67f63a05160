package se.pelrabex.mt.ui;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;

import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A glass pane for a window that is working: it dims the window, shows a loading ticker in the
 * middle and swallows mouse and key input while it is visible.
 */
public class UIWorkingGlassPane extends JComponent {

    /**
     * The size of the ticker.
     */
    public enum TickerType {
        MEDIUM(48, 4), LARGE(64, 4);

        private final int size;
        private final int bars;

        TickerType(int size, int bars) {
            this.size = size;
            this.bars = bars;
        }
    }

    private static final float DIM_OPACITY = 0.3f;

    private final UIBarsLoadIcon ticker;

    /**
     * A glass pane with a large ticker, for main windows.
     */
    public UIWorkingGlassPane() {
        this(TickerType.LARGE);
    }

    public UIWorkingGlassPane(TickerType type) {
        ticker = new UIBarsLoadIcon(new Dimension(type.size, type.size), type.bars);
        setOpaque(false);
        // Listeners make the pane the target of all input, so nothing reaches the window below.
        addMouseListener(new MouseAdapter() {
        });
        addMouseMotionListener(new MouseAdapter() {
        });
        addMouseWheelListener(e -> e.consume());
        addKeyListener(new KeyAdapter() {
        });
        setFocusTraversalKeysEnabled(false);
    }

    /**
     * Showing the pane starts the ticker and takes the focus, hiding it stops the ticker.
     */
    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            ticker.start(this);
            requestFocusInWindow();
        } else {
            ticker.stop();
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, DIM_OPACITY));
            g2.setColor(UIColorScheme.PELRABEX_GRAY_MEDIUM);
            g2.fillRect(0, 0, getWidth(), getHeight());
        } finally {
            g2.dispose();
        }
        ticker.paintIcon(this, g, (getWidth() - ticker.getIconWidth()) / 2,
                (getHeight() - ticker.getIconHeight()) / 2);
    }
}
