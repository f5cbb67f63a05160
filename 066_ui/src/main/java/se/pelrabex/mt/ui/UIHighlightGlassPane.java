/*
 * Glass pane that dims the whole window except one component, pulses an orange border around that
 * component and, when a message is given, paints it in a white rounded box beside the component.
 * Showing the pane starts a Trident timeline that repeatedly calls setBorderOpacity, which
 * rebuilds the component's border around the border it had at construction. Hiding the pane,
 * including through any mouse press on it, cancels the timeline. The message is painted directly
 * in paintComponent only while the timeline exists, placed above, below, right or left of the
 * component depending on free space.
 */
package se.pelrabex.mt.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.Border;

import org.pushingpixels.trident.Timeline;
import org.pushingpixels.trident.callback.TimelineCallback;

import se.pelrabex.mt.tools.text.HorizontalAlign;
import se.pelrabex.mt.tools.text.TextPainter;
import se.pelrabex.mt.tools.text.VerticalAlign;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * Highlights the specified component either by temporary bordering it
 * with the "brand orange" color and/or displaying a text message. 
 */
public class UIHighlightGlassPane extends JComponent {
    /**
     * Default wrap width in pixels for the message text, before padding is added.
     */
    public static final int DEFAULT_MESSAGE_WIDTH = 400;

    private final JComponent component;
    /**
     * Border the component had when this pane was created; every animated border wraps it, and it
     * is put back when the timeline goes idle.
     */
    private final Border defaultBorder;

    private final String message;
    private final int messageWidth;

    /**
     * Running pulse animation, or null when hidden; paintComponent also checks it to decide
     * whether to draw the message.
     */
    private Timeline highlighter;
    private UIPopup messagePopup;


    public UIHighlightGlassPane(JComponent component, String message) {
        this(component, message, DEFAULT_MESSAGE_WIDTH);
    }


    public UIHighlightGlassPane(JComponent component, String message, int messageWidth) {
        this.component = component;
        this.message = message;
        this.messageWidth = messageWidth;

        this.defaultBorder = component.getBorder();
        
        // Any mouse press on the pane hides it, which also stops the animation through setVisible.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                setVisible(false);
            }
        });
    }


    public void setVisible(boolean aFlag) {
        super.setVisible(aFlag);
        // Starts only when no timeline exists, so showing an already visible pane does not restart
        // the pulse.
        if (aFlag && this.highlighter == null) {
            start();
            
        } else if (!aFlag) {
            stop();
        }
    }


    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        Composite composite = g2.getComposite();

        // dim everything 
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
        g2.setColor(UIColorScheme.BRAND_GRAY);
        // The 18-point font is also the font the message is measured and laid out with below.
        g2.setFont(g2.getFont().deriveFont(18f));

        // get the component's bounds in our coordinate system
        Point componentLocation = component.getLocation();
        // getLocation is relative to the parent, so it is converted into this pane's coordinates
        // before being compared with the pane's size.
        componentLocation = SwingUtilities.convertPoint(component.getParent(), componentLocation, this);
        Rectangle componentBounds = new Rectangle(componentLocation.x, componentLocation.y, 
                                                  component.getWidth(), component.getHeight());

        // fill everything outside the component
        Area area = new Area(g2.getClipBounds());
        // XOR of the clip with the component rectangle leaves the clip minus the component, so
        // only the surroundings are dimmed with 40% gray.
        area.exclusiveOr(new Area(componentBounds));
        g2.fill(area);

        int padding = 5;
        int offset = 15;
        int titleHeight = 32;
        
        if (highlighter != null && message != null) {
            // Width fixed to the wrap width and height unbounded, so the measured height follows
            // the number of wrapped lines.
            Rectangle textBounds = new Rectangle(0, 0, messageWidth, Integer.MAX_VALUE);
            Dimension dim = TextPainter.calculateDimension(message, textBounds, g2.getFont(), null, false);
            List<String> messageLines = TextPainter.layoutText(g2, textBounds, message, null, false);

            // Adds five pixels of padding top and bottom and ten left and right around the
            // measured text.
            dim.height += padding * 2;
            dim.width += padding * 4;

            // calculate location for the message popup - put it on top, bottom, left or right side of component
            Point messageLocation = null;
            // Above when the space over the component fits the box, the 15-pixel offset and a
            // 32-pixel title allowance. Example: box height 60 needs y >= 107; a component at y
            // 120 gets the box at y 120 - 15 - 60 = 45.
            if (componentLocation.y >= dim.height + offset + titleHeight) { 
                messageLocation = new Point(componentLocation.x + (component.getWidth() - dim.width) / 2, 
                                            componentLocation.y - offset - dim.height);

            } else if ((componentLocation.y + component.getHeight()) < (getHeight() - offset - dim.height)) {
                // Below when the box plus offset fits under the component's bottom edge, centered
                // horizontally as in the top case.
                messageLocation = new Point(componentLocation.x + (component.getWidth() - dim.width) / 2, 
                                            componentLocation.y + component.getHeight() + offset);

            } else if ((componentLocation.x + component.getWidth() + offset + dim.width) < getWidth()) {
                // Right of the component, vertically centered, when the box fits before the pane's
                // right edge.
                messageLocation = new Point(componentLocation.x + component.getWidth() + offset, 
                                            componentLocation.y + (component.getHeight() - dim.height) / 2);

            } else if (componentLocation.x > dim.width + offset) {
                // Left of the component as the last choice; if no side fits, messageLocation stays
                // null and no message is drawn.
                messageLocation = new Point(componentLocation.x - offset - dim.width, 
                                            componentLocation.y + (component.getHeight() - dim.height) / 2);
            }
          
            if (messageLocation != null) {
                // make sure we don't go out of bounds horizontally
                messageLocation.x = Math.max(messageLocation.x, 10);
                // Only x is clamped to a 10-pixel margin; min runs last, so the right margin wins
                // on a narrow pane. Example: component x 50, width 100, box width 420 gives x
                // -110, raised to 10, and a 500-wide pane's limit of 70 keeps it at 10.
                messageLocation.x = Math.min(messageLocation.x, getWidth() - dim.width - 10);

                RoundRectangle2D outline = new RoundRectangle2D.Double(messageLocation.x, messageLocation.y, 
                                                                        dim.width, dim.height, 5,5);

                // fill the popup area with white
                g2.setComposite(composite);
                // The saved composite is restored first so the box is painted opaque rather than
                // at the 40% dimming alpha.
                g2.setColor(Color.WHITE);
                g2.fill(outline);
                
                g2.setColor(UIColorScheme.BRAND_ORANGE);
                g2.setStroke(new BasicStroke(2));
                g2.draw(outline);
                
                g2.setColor(UIColorScheme.PELRABEX_TEXT_COLOR);
                // Text is centered both ways inside the box bounds, padding included.
                TextPainter.drawText(g2, outline.getBounds(), messageLines, 
                                     HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
            }
        }
    }
    

    /**
     * Called by the timeline through the borderOpacity property on each pulse, with op moving
     * between 255 and 140. Truncated to int, it becomes the alpha of a 3-pixel orange line drawn
     * outside the original border.
     */
    public void setBorderOpacity(float op) {
        Color c = UIColorScheme.BRAND_ORANGE;
        component.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(new Color(c.getRed(), c.getGreen(), c.getBlue(), (int)op), 3),
                    defaultBorder));
    }


    private void start() {
        if (highlighter != null) {
            highlighter.cancel();
            highlighter = null;
        }
        
        // The timeline targets this pane, so interpolating borderOpacity goes through
        // setBorderOpacity.
        highlighter = new Timeline(this);
        highlighter.addPropertyToInterpolate("borderOpacity", 255f, 140f);
        // One half-second sweep from full opacity down to about 55%.
        highlighter.setDuration(500L);

        highlighter.addCallback(new TimelineCallback() {
           public void onTimelineStateChanged(Timeline.TimelineState oldState, Timeline.TimelineState newState,
                                              float durationFraction, float timelinePosition) {
               // Puts the original border back when the timeline reports the IDLE state.
               if (newState == Timeline.TimelineState.IDLE) {
                   component.setBorder(defaultBorder);
               }
           }
           public void onTimelinePulse(float durationFraction, float timelinePosition) {}
       });

        // Loops forever, reversing direction each cycle, until stop cancels it.
        highlighter.playLoop(Timeline.RepeatBehavior.REVERSE);
    }
    

    private void stop() {
        if (highlighter != null) {
            highlighter.cancel();
            // Clearing the reference lets the next show start a fresh timeline and makes
            // paintComponent stop drawing the message.
            highlighter = null;
        }
        
        if (messagePopup != null) {
            messagePopup.dispose();
            messagePopup = null;
        }
    }


    /**
     * Demo window with a plain button and a Highlight button that shows the pane over the first
     * one with a sample message; a click anywhere on the shown pane hides it.
     */
    public static void main(String[] args) throws Exception {
        UISwingUtils.initLAF(false);
        
        SwingUtilities.invokeLater(() -> { 
            JFrame frame = new JFrame();
            frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
            frame.getContentPane().setLayout(new FlowLayout());
            frame.getContentPane().setBackground(Color.WHITE);

            JButton button = new JButton("The button");

            final UIHighlightGlassPane gp = new UIHighlightGlassPane(button, "All content you create " +
                    "will belong to this permission group, whether you like it or not!");

            frame.setGlassPane(gp);

            frame.getContentPane().add(button);
            frame.getContentPane().add(new JButton(new AbstractAction("Highlight") {
                public void actionPerformed(ActionEvent e) {
                    gp.setVisible(true);
                }
            }));

            frame.setSize(500, 500);
            frame.setVisible(true);
        });
    }
}
