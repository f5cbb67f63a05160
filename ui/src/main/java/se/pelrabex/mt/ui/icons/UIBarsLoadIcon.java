package se.pelrabex.mt.ui.icons;

import java.awt.AWTEventMulticaster;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Timer;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A loading indicator of vertical bars that grow and shrink one after the other, like a wave.
 * Each bar has its own fill and border paint. The icon can fade out when it is stopped with a
 * delay.
 */
public class UIBarsLoadIcon implements UIRunnableIcon {

    /**
     * Milliseconds between two animation steps.
     */
    private static final int FRAME_DELAY = 40;

    /**
     * Time for one bar to grow and shrink again.
     */
    private static final double PERIOD = 1000.0;

    private final int width;
    private final int height;
    private final int numBars;
    private final Color[] fills;
    private final Color[] borders;

    private final List<Component> components = new ArrayList<>();
    private Timer timer;
    private Timer fadeTimer;
    private long startTime;
    private float alpha = 1f;
    private ActionListener stoppedListeners;

    /**
     * @param size the size of the icon
     * @param numBars the number of bars, at least one
     */
    public UIBarsLoadIcon(Dimension size, int numBars) {
        this.width = size.width;
        this.height = size.height;
        this.numBars = Math.max(1, numBars);
        this.fills = new Color[this.numBars];
        this.borders = new Color[this.numBars];
        Arrays.fill(fills, UIColorScheme.PELRABEX_ORANGE_MEDIUM);
        Arrays.fill(borders, UIColorScheme.PELRABEX_ORANGE_DARK);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getNumBars() {
        return numBars;
    }

    /**
     * Sets the paint of one bar.
     *
     * @param fill the fill color
     * @param border the border color, or null for no border
     * @param bar the index of the bar, from 0 to getNumBars() - 1
     */
    public void setPaint(Color fill, Color border, int bar) {
        fills[bar] = fill;
        borders[bar] = border;
    }

    /**
     * Mixes two colors. A weight of 1 gives the first color, 0 the second.
     */
    public Color interpolate(Color first, Color second, float weight) {
        float w = Math.max(0f, Math.min(1f, weight));
        int r = Math.round(first.getRed() * w + second.getRed() * (1 - w));
        int g = Math.round(first.getGreen() * w + second.getGreen() * (1 - w));
        int b = Math.round(first.getBlue() * w + second.getBlue() * (1 - w));
        int a = Math.round(first.getAlpha() * w + second.getAlpha() * (1 - w));
        return new Color(r, g, b, a);
    }

    @Override
    public synchronized void start(Component... components) {
        this.components.clear();
        if (components != null) {
            for (Component c : components) {
                if (c != null) {
                    this.components.add(c);
                }
            }
        }
        if (fadeTimer != null) {
            fadeTimer.stop();
            fadeTimer = null;
            stoppedListeners = null;
        }
        alpha = 1f;
        if (timer == null) {
            startTime = System.currentTimeMillis();
            timer = new Timer(FRAME_DELAY, e -> repaintComponents());
            timer.start();
        }
    }

    @Override
    public synchronized void stop() {
        ActionListener stopped = stoppedListeners;
        stoppedListeners = null;
        if (fadeTimer != null) {
            fadeTimer.stop();
            fadeTimer = null;
        }
        if (timer != null) {
            timer.stop();
            timer = null;
        }
        alpha = 1f;
        repaintComponents();
        if (stopped != null) {
            stopped.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "stopped"));
        }
    }

    /**
     * Fades the icon out over the given time, then stops it.
     *
     * @param fadeMillis the fade time in milliseconds
     */
    public void stop(int fadeMillis) {
        stop(fadeMillis, null);
    }

    /**
     * Fades the icon out over the given time, then stops it and notifies the listener on the
     * event thread. An icon that is not running stops at once and notifies the listener. A stop
     * during a fade fades over its own time and notifies the listeners of both.
     *
     * @param fadeMillis the fade time in milliseconds
     * @param onStopped called when the icon has stopped, may be null
     */
    public synchronized void stop(int fadeMillis, ActionListener onStopped) {
        if (timer == null || fadeMillis <= 0) {
            stop();
            if (onStopped != null) {
                onStopped.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "stopped"));
            }
            return;
        }
        stoppedListeners = AWTEventMulticaster.add(stoppedListeners, onStopped);
        if (fadeTimer != null) {
            fadeTimer.stop();
        }
        final long fadeStart = System.currentTimeMillis();
        fadeTimer = new Timer(FRAME_DELAY, null);
        fadeTimer.addActionListener(e -> {
            long elapsed = System.currentTimeMillis() - fadeStart;
            boolean done;
            ActionListener stopped = null;
            synchronized (UIBarsLoadIcon.this) {
                alpha = Math.max(0f, 1f - (float) elapsed / fadeMillis);
                done = elapsed >= fadeMillis;
                if (done) {
                    ((Timer) e.getSource()).stop();
                    if (fadeTimer == e.getSource()) {
                        fadeTimer = null;
                        if (timer != null) {
                            timer.stop();
                            timer = null;
                        }
                        alpha = 1f;
                        stopped = stoppedListeners;
                        stoppedListeners = null;
                    }
                }
            }
            repaintComponents();
            if (stopped != null) {
                stopped.actionPerformed(new ActionEvent(UIBarsLoadIcon.this, ActionEvent.ACTION_PERFORMED, "stopped"));
            }
        });
        fadeTimer.start();
    }

    @Override
    public synchronized boolean isRunning() {
        return timer != null;
    }

    private void repaintComponents() {
        List<Component> targets;
        synchronized (this) {
            targets = new ArrayList<>(components);
        }
        for (Component c : targets) {
            c.repaint();
        }
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            float currentAlpha;
            long now;
            synchronized (this) {
                currentAlpha = alpha;
                now = timer == null ? startTime : System.currentTimeMillis();
            }
            if (currentAlpha < 1f) {
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, currentAlpha));
            }
            // Bars share the width with gaps of half a bar between them.
            double slot = (double) width / (numBars * 1.5 - 0.5);
            double barWidth = slot;
            double gap = slot / 2;
            double minHeight = height * 0.4;
            double elapsed = now - startTime;
            for (int i = 0; i < numBars; i++) {
                // Each bar lags behind the previous one, so the growth runs from left to right.
                double phase = ((elapsed / PERIOD) - (double) i / (numBars * 2)) * 2 * Math.PI;
                double level = timer == null ? 0 : (Math.sin(phase) + 1) / 2;
                double barHeight = minHeight + (height - minHeight) * level;
                double bx = x + i * (barWidth + gap);
                double by = y + (height - barHeight) / 2;
                RoundRectangle2D bar = new RoundRectangle2D.Double(bx, by, Math.max(1, barWidth - 1),
                        Math.max(1, barHeight - 1), barWidth / 3, barWidth / 3);
                g2.setColor(fills[i]);
                g2.fill(bar);
                if (borders[i] != null) {
                    g2.setColor(borders[i]);
                    g2.draw(bar);
                }
            }
        } finally {
            g2.dispose();
        }
    }

    @Override
    public int getIconWidth() {
        return width;
    }

    @Override
    public int getIconHeight() {
        return height;
    }
}
