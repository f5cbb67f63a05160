/*
 * Paints and drives a pill-shaped on/off toggle for OnOffButton: a rounded track filled with an
 * interpolated colour, and a white round knob shifted sideways by buttonPosition. A mouse release
 * flips the button's 'on' property, and mouse enter and exit set rollover. The property listener
 * reacts to those two properties, either restarting a UIAnimation that slides the knob between 0
 * and 23 pixels or recomputing the colour. The animation callback updates the shared fields color
 * and buttonPosition and then repaints, so paintButton only reads state that the listener and the
 * callback keep current.
 */
package se.pelrabex.mt.ui.custom;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

import se.pelrabex.mt.ui.animation.UIAnimation;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * The default UI for OnOffButton. This UI ignore the ActionListeners/ButtonModels
 * of the button and uses the 'on' property to determine the buton state.<br>
 * To switch on/off the OnOffButton, do not use doClick() or mouse input simulation;
 * just call setOn(true) or setOn(false) on the OnOffButton.
 */
public class BasicOnOffButtonUI extends ComponentUI
{
    private final double x = 0;
    private final double y = 0;
    private final double h = 18;
    private final double w = 41;
    private final double r = 9;
    /**
     * Bezier control-point distance for a quarter circle of radius r: 4*(sqrt 2 - 1)/3 is about
     * 0.5523, so with r = 9 this is about 4.97.
     */
    private final double cons = 4 * (Math.sqrt(2) - 1)/3 * r;
    private final double offset = 1;
    
    private final Color offColor = UIColorScheme.PELRABEX_GRAY_MEDIUM,
            offColorRoll = new Color(215, 215, 215),
        onColor = UIColorScheme.PELRABEX_ORANGE_MEDIUM,
        onColorRoll = UIColorScheme.PELRABEX_MENU_BAR_BACKGROUND_HOVER;
    
    private GeneralPath toggleBG;
    private Ellipse2D state;
    
    private final OnOffButton button;

    private final MouseAdapter mouseHandler = new MouseAdapter()
    {
        @Override
        public void mouseReleased(MouseEvent e) { trySwitchState(e); }
        @Override
        public void mouseEntered(MouseEvent e)
        {
            OnOffButton oob = (OnOffButton)e.getComponent();
            oob.setRollover(true);
        }
        @Override
        public void mouseExited(MouseEvent e)
        {
            OnOffButton oob = (OnOffButton)e.getComponent();
            oob.setRollover(false);
        }

        // Flips 'on' once per release; the listener on that property then starts the slide
        // animation.
        private void trySwitchState(MouseEvent e)
        {
            OnOffButton oob = (OnOffButton)e.getComponent();
            if(!oob.isOn())
                oob.setOn(true);
            else if(oob.isOn())
                oob.setOn(false);
        }
    };

    private final PropertyChangeListener changeHandler;

    private final UIAnimation animation;
    private int buttonPosition;
    private Color color;
    private int startPos;
    private int endPos;

    public BasicOnOffButtonUI(OnOffButton oob)
    {
        button = oob;
        // 23 is the knob's travel: the track width 41, minus the 2-pixel inset on each side and
        // the 14-pixel knob (41 - 2 - 14 - 2 = 23). The same value sets the animation end point
        // and scales the colour in getColor.
        buttonPosition = button.isOn() ? 23 : 0;

        changeHandler = (PropertyChangeEvent evt) ->
        {
            if(evt.getPropertyName().equals("on")) {
                restartAnimation();
            } else {
                // oob rollover
                color = getColor(0, true);
                oob.repaint();
            }
        };

        // Each tick's progress is used directly as the knob offset in pixels and as the colour
        // ratio. On the final tick the offset snaps to 0 or 23 from isOn(), so the knob always
        // ends at a rest position.
        animation = new UIAnimation((int progress, boolean done) ->
        {
            color = getColor(progress, done);
            if(done) buttonPosition = button.isOn() ? 23 : 0;
            else buttonPosition = progress;
            button.repaint();
        }, 5);
        
        // The starting colour uses the non-rollover palette and matches the starting
        // buttonPosition above.
        color = button.isOn() ? UIColorScheme.PELRABEX_ORANGE_MEDIUM : UIColorScheme.PELRABEX_GRAY_MEDIUM;
    }

    public static ComponentUI createUI(JComponent c)
    {
        if(c instanceof OnOffButton)
            return new BasicOnOffButtonUI((OnOffButton)c);
        throw new IllegalArgumentException("This UI is designed for "+
                OnOffButton.class.getName()+", not "+
                (c == null ? "[null]" : c.getClass().getName())+".");
    }

    @Override
    public final void paint(Graphics g, JComponent c)
    {
        super.paint(g, c);
        paintButton((Graphics2D)g, (OnOffButton)c);
    }

    protected void paintButton(Graphics2D g2, OnOffButton oob)
    {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        toggleBG = new GeneralPath();

        // Centres the 41 by 18 track in the component; at the preferred 42 by 19 size both offsets
        // are 0.5.
        double x = this.x + (oob.getWidth() - w)/2d;
        double y = this.y + (oob.getHeight() - h)/2d;

        // The knob rests 2 pixels inside the track's top-left corner; the later translate moves it
        // right by buttonPosition.
        state = new Ellipse2D.Double(x+2, y+2, 14, 14);

        // Traces the track from the top of the left arc: the left semicircle, the bottom edge, the
        // right semicircle, then back along the top edge.
        toggleBG.moveTo(x+r, y);
        toggleBG.curveTo(x+r - cons, y, x, y+r - cons, x, y+r);
        toggleBG.curveTo(x, y+r + cons, x+r - cons, y+h, x+r, y+h);
        toggleBG.lineTo(x+w-r-offset, y+h);
        toggleBG.curveTo(x+w-r+cons, y+h, x+w, y+r + cons, x+w, y+r);
        toggleBG.curveTo(x+w, y+r - cons, x+w-r+cons, y, x+w-r, y);
        toggleBG.lineTo(x+r+offset, y);
        
        g2.setPaint(color);
        g2.fill(toggleBG);
        
        g2.setPaint(Color.WHITE);
        // The translation comes after the track is filled, so only the knob moves.
        g2.translate(buttonPosition, 0);
        g2.fill(state);
    }

    @Override
    public void installUI(JComponent c)
    {
        super.installUI(c);
        installListeners((OnOffButton)c);
    }

    @Override
    public void uninstallUI(JComponent c)
    {
        super.uninstallUI(c);
        uninstallListeners((OnOffButton)c);
    }

    @Override
    public Dimension getPreferredSize(JComponent c)
    {
        // The minimum and maximum sizes return this same value, which fixes the component at one
        // pixel larger than the drawn track in each direction.
        return new Dimension(42, 19);
    }

    @Override
    public Dimension getMinimumSize(JComponent c) { return getPreferredSize(c); }
    @Override
    public Dimension getMaximumSize(JComponent c) { return getPreferredSize(c); }

    protected void installListeners(OnOffButton oob)
    {
        oob.addMouseListener(mouseHandler);
        // One handler serves both properties and branches on the property name.
        oob.addPropertyChangeListener("on", changeHandler);
        oob.addPropertyChangeListener("rollover", changeHandler);
    }

    protected void uninstallListeners(OnOffButton oob)
    {
        oob.removeMouseListener(mouseHandler);
        oob.removePropertyChangeListener("on", changeHandler);
        oob.removePropertyChangeListener("rollover", changeHandler);
    }

    private void restartAnimation()
    {
        int runTime = 300;
        startPos = buttonPosition;
        endPos = button.isOn() ? 23 : 0;

        // Cancelling first keeps two runs from driving buttonPosition at once. The new run starts
        // from the knob's current offset. If the old run was interrupted, the new one gets 300
        // minus the cancelled run's timeLeft, so reversing mid-slide continues from where the knob
        // is.
        UIAnimation.CancelInfo ci = animation.cancel();
        if(!ci.wasDone)
            animation.start(startPos, endPos, runTime - ci.timeLeft, UIAnimation.CUBIC_OUT);
        else
            animation.start(startPos, endPos, runTime, UIAnimation.CUBIC_OUT);
    }
    
    private Color getColor(int absoluteProgress, boolean done)
    {
        // Maps the knob offset 0..23 to 0..1. For example, offset 12 gives about 0.52, so each
        // channel moves just over halfway from start to end.
        double relativeProgress = absoluteProgress / 23d;
        Color start = button.isRollover() ? offColorRoll : offColor;
        Color end = button.isRollover() ? onColorRoll : onColor;
        
        if(done) return button.isOn() ? end : start;
        
        int r = (int)(start.getRed() + (end.getRed()-start.getRed()) * relativeProgress);
        int g = (int)(start.getGreen() + (end.getGreen()-start.getGreen()) * relativeProgress);
        int b = (int)(start.getBlue() + (end.getBlue()-start.getBlue()) * relativeProgress);

        // Color rejects a channel outside 0-255, which happens when progress lies outside 0..23;
        // in that case the non-rollover on or off colour is returned.
        try
        {
            return new Color(r, g, b);
        }
        catch(IllegalArgumentException ex)
        {
            return button.isOn() ? onColor : offColor;
        }
    }
}
