/*
 * Draws a speech-bubble outline as a Swing border, with a triangular arrow on one edge and,
 * optionally, two round clickable buttons in the bottom-right corner. The constructor adds resize,
 * mouse and motion listeners to the bordered component. A resize recomputes the button shapes, and
 * mouse events move each button through the ButtonState machine, firing onConfirm or onCancel when
 * a click completes. setArrowPoint chooses the arrow edge and offset for a target screen point and
 * returns the window location. paintBorder and getBorderInsets then read the same arrowDirection
 * and arrowOffset fields.
 */
package se.pelrabex.mt.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.Border;

import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.tools.geom.ShapeTools.Direction;
import se.pelrabex.mt.ui.internal.UIIconStore;
import se.pelrabex.mt.ui.laf.PelrabexLookAndFeel;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * Paints a speech bubble border with an arrow pointing at a given location, optionally with
 * confirm and cancel buttons at the bottom.
 */
public class UIBubbleBorder implements Border {
    private static final Color FILL_COLOR = Color.WHITE;
    private static final Color BORDER_COLOR = UIColorScheme.PELRABEX_WINDOW_BORDER;

    /**
     * The arrow juts out ARROW_HEIGHT pixels from its edge, and its base spans twice that, 20
     * pixels, centred on the arrow point.
     */
    private static final int ARROW_HEIGHT = 10;
    private static final int ARROW_WIDTH = 20;
    /**
     * Distance from the start of the arrow's edge to the arrow tip when no sliding is needed. It
     * is also the smallest margin kept between the tip and either end of a top or bottom edge when
     * setArrowPoint slides the bubble.
     */
    private static final int MIN_ARROW_OFFSET = 26;

    private static final int PADDING = 9;
    private static final int BUTTON_SPACING = 4;
    /**
     * Each button occupies a BUTTON_SIZE square, and its clickable ellipse extends 3 pixels beyond
     * that square on every side.
     */
    private static final int BUTTON_SIZE = 24;

    /**
     * With a radius of zero, each quadTo in paintBorder has its control point and end point on the
     * corner, so the corners come out square.
     */
    private static final int BORDER_BEND_RADIUS = 0;

    /**
     * HOVER, ARMED and NONE are the enabled states. DISABLED is painted greyed and ignores mouse
     * events. INVISIBLE is never painted, adds no inset and can never be left.
     */
    private enum ButtonState {
        HOVER, ARMED, NONE, DISABLED, INVISIBLE;

        public boolean isHover() {
            return this == HOVER;
        }

        public boolean isNone() {
            return this == NONE;
        }

        public boolean isArmed() {
            return this == ARMED;
        }

        public boolean isVisible() {
            return this != INVISIBLE;
        }

        public boolean isEnabled() {
            return this == ARMED || this == HOVER || this == NONE;
        }
    }

    /**
     * Holds one button's state and its clickable shape in the bordered component's coordinates,
     * and repaints and sets the cursor on that component when the state changes.
     */
    private static class Button {
        private final JComponent component;
        private ButtonState state;
        private Shape shape;

        public Button(ButtonState state, JComponent component) {
            this.component = component;
            this.state = state;
            // The shape stays empty until setButtonShapes runs, so no point hits it before then.
            this.shape = new Rectangle(0, 0, 0, 0);
        }

        /**
         * Invisible buttons keep their empty shape, so hit tests on them always fail.
         */
        final void updateShape(Shape shape) {
            if (state != ButtonState.INVISIBLE)
                this.shape = shape;
        }

        /**
         * Repaints and switches the cursor only when leaving an enabled state for HOVER, ARMED or
         * NONE, using the current shape's bounds. The new state is stored unless both the old and
         * new states are non-enabled, and an INVISIBLE button never changes. For example, DISABLED
         * to NONE is stored without a repaint, and DISABLED to INVISIBLE is dropped.
         */
        final void changeState(ButtonState newState) {
            if (state.isVisible() && newState != state) {
                if (state.isEnabled()) {
                    if (newState.isArmed() || newState.isHover()) {
                        component.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                        component.repaint(shape.getBounds());
                    } else if (newState.isNone()) {
                        component.repaint(shape.getBounds());
                        // A null cursor makes the component use its parent's cursor again.
                        component.setCursor(null);
                    }
                }

                if (state.isEnabled() || newState.isEnabled())
                    state = newState;
            }
        }

        /**
         * Mouse handling goes through here so that pointer activity cannot re-enable a disabled
         * button; only setConfirmButtonEnabled and setCancelButtonEnabled can.
         */
        final void changeStateFromUIEvent(ButtonState newState) {
            if (state == ButtonState.DISABLED)
                return;
            changeState(newState);
        }

        final ButtonState getState() {
            return state;
        }

        final Shape getShape() {
            return shape;
        }

        /**
         * Undoes the 3-pixel growth applied in setButtonShapes, giving back the BUTTON_SIZE square
         * that the icon is centred in. On the initial empty shape, the result has a negative size.
         */
        final Rectangle getInnerBounds() {
            final Rectangle r = shape.getBounds();
            r.x += 3;
            r.y += 3;
            r.width -= 6;
            r.height -= 6;
            return r;
        }
    }

    /**
     * The two icons come from different size classes, and paintBorder centres whichever size is
     * returned inside the button square.
     */
    public static Icon getConfirmIcon() {
        return UIIconStore.getSmallIcon("check-smaller");
    }

    public static Icon getCancelIcon() {
        return UIIconStore.getTinyIcon("cancel");
    }

    private final JComponent component;

    /**
     * The edge the arrow sits on. It is read by paintBorder, getBorderInsets, setButtonShapes and
     * getArrowPoint, and rewritten by setArrowPoint.
     */
    private ShapeTools.Direction arrowDirection;
    /**
     * When this is null, setArrowPoint picks BOTTOM, or TOP when the bubble would extend above the
     * screen.
     */
    private ShapeTools.Direction preferredArrowDirection;
    /**
     * Position of the arrow tip along its edge, measured from the edge's left end for TOP and
     * BOTTOM, or from its top for LEFT and RIGHT.
     */
    private int arrowOffset;
    private Color borderColor;
    private Color backgroundColor;

    private final Button confirmButton;
    private final Button cancelButton;

    /**
     * Builds a bubble without buttons.
     */
    public UIBubbleBorder(JComponent component) {
        this(component, false);
    }

    public UIBubbleBorder(JComponent component, boolean showButtons) {
        this(component, showButtons, showButtons, ShapeTools.Direction.BOTTOM,
                MIN_ARROW_OFFSET);
    }

    public UIBubbleBorder(JComponent component, boolean showConfirmButton, boolean showCancelButton) {
        this(component, showConfirmButton, showCancelButton, ShapeTools.Direction.BOTTOM, MIN_ARROW_OFFSET);
    }

    /**
     * Registers listeners on the component, and the button shapes are kept in that component's
     * coordinates. The initial shapes use the component's current size, which may still be zero
     * before layout; the resize listener replaces them once the real size is known.
     */
    private UIBubbleBorder(JComponent component, boolean showConfirmButton, boolean showCancelButton,
            ShapeTools.Direction arrowDirection, int arrowOffset) {
        this.component = component;
        this.arrowDirection = arrowDirection;
        this.arrowOffset = arrowOffset;
        this.confirmButton = new Button(showConfirmButton ? ButtonState.NONE : ButtonState.INVISIBLE,
                component);
        this.cancelButton = new Button(showCancelButton ? ButtonState.NONE : ButtonState.INVISIBLE, component);

        setButtonShapes(component.getSize());
        component.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                setButtonShapes(e.getComponent().getSize());
            }
        });

        component.addMouseListener(new MouseAdapter() {
            // A press arms the button under the pointer and leaves the other unchanged. A press
            // elsewhere puts both back to NONE.
            @Override
            public void mousePressed(MouseEvent e) {
                if (isConfirmBounds(e.getPoint())) {
                    confirmButton.changeStateFromUIEvent(ButtonState.ARMED);
                } else if (isCancelBounds(e.getPoint())) {
                    cancelButton.changeStateFromUIEvent(ButtonState.ARMED);
                } else {
                    confirmButton.changeStateFromUIEvent(ButtonState.NONE);
                    cancelButton.changeStateFromUIEvent(ButtonState.NONE);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (isArmedConfirmBounds(e.getPoint())) {
                    confirmButton.changeStateFromUIEvent(ButtonState.HOVER);
                    onConfirm();
                } else if (isArmedCancelBounds(e.getPoint())) {
                    cancelButton.changeStateFromUIEvent(ButtonState.HOVER);
                    onCancel();
                } else {
                    confirmButton.changeStateFromUIEvent(ButtonState.NONE);
                    cancelButton.changeStateFromUIEvent(ButtonState.NONE);
                }
            }
        });

        component.addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                if (isConfirmBounds(e.getPoint())) {
                    cancelButton.changeStateFromUIEvent(ButtonState.NONE);
                    confirmButton.changeStateFromUIEvent(ButtonState.HOVER);
                } else if (isCancelBounds(e.getPoint())) {
                    confirmButton.changeStateFromUIEvent(ButtonState.NONE);
                    cancelButton.changeStateFromUIEvent(ButtonState.HOVER);
                } else {
                    confirmButton.changeStateFromUIEvent(ButtonState.NONE);
                    cancelButton.changeStateFromUIEvent(ButtonState.NONE);
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (!cancelButton.getState().isArmed() && isConfirmBounds(e.getPoint())) {
                    confirmButton.changeStateFromUIEvent(ButtonState.ARMED);
                } else if (!confirmButton.getState().isArmed() && isCancelBounds(e.getPoint())) {
                    cancelButton.changeStateFromUIEvent(ButtonState.ARMED);
                }
            }
        });
    }

    /**
     * Called on the event thread after a completed click on the confirm button; it does nothing by
     * default.
     */
    protected void onConfirm() {
        // to be overridden
    }

    protected void onCancel() {
        // to be overridden
    }

    /**
     * Null restores BORDER_COLOR at the next paint; this setter does not repaint by itself.
     */
    public final void setBorderColor(Color color) {
        this.borderColor = color;
    }

    public final void setBackgroundColor(Color color) {
        this.backgroundColor = color;
    }

    /**
     * Uses changeState directly rather than the mouse path, so it can also leave DISABLED. It has
     * no effect on a button hidden at construction, and entering or leaving DISABLED here triggers
     * no repaint.
     */
    public final void setConfirmButtonEnabled(boolean enabled) {
        if (enabled)
            confirmButton.changeState(ButtonState.NONE);
        else
            confirmButton.changeState(ButtonState.DISABLED);
    }

    public final void setCancelButtonEnabled(boolean enabled) {
        if (enabled)
            cancelButton.changeState(ButtonState.NONE);
        else
            cancelButton.changeState(ButtonState.DISABLED);
    }

    public Direction getArrowDirection() {
        return arrowDirection;
    }

    /**
     * Call {@link #setArrowPoint(Component, Point)} to move the popup on-screen
     */
    public void setPreferredArrowDirection(Direction preferredArrowDirection) {
        this.preferredArrowDirection = preferredArrowDirection;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int curX, curY;
        // The tip comes from arrowOffset. The path below uses only the coordinate along the
        // arrow's edge and adds or subtracts ARROW_HEIGHT to reach the tip. For BOTTOM with offset
        // 26, the base runs from x=16 to x=36 and the tip lands at height-1.
        Point2D arrowPoint = getArrowPoint(c);

        // top-left corner:
        curX = (arrowDirection == Direction.LEFT) ? ARROW_HEIGHT : 0;
        // On the arrow's edge, the body is inset by ARROW_HEIGHT so the arrow fits inside the
        // component.
        curY = (arrowDirection == Direction.TOP) ? ARROW_HEIGHT : 0;
        // The path runs clockwise from the top-left corner and inserts the arrow's three points
        // when it reaches the arrow's edge, so one closed shape serves both the fill and the
        // outline.
        GeneralPath path = new GeneralPath();
        path.moveTo(curX + 0, curY);

        // arrow on the top edge:
        if (arrowDirection == Direction.TOP) {
            path.lineTo(arrowPoint.getX() - ARROW_HEIGHT, curY);
            path.lineTo(arrowPoint.getX(), curY - ARROW_HEIGHT);
            path.lineTo(arrowPoint.getX() + ARROW_HEIGHT, curY);
        }

        // top-right corner:
        curX = c.getWidth() - 1;
        // The right and bottom edges sit at size minus 1, so the one-pixel outline stays within
        // the component's pixels.
        if (arrowDirection == Direction.RIGHT)
            curX -= ARROW_HEIGHT;

        path.lineTo(curX - BORDER_BEND_RADIUS, curY);
        path.quadTo(curX, curY, curX, curY + BORDER_BEND_RADIUS);

        // arrow on the right edge:
        if (arrowDirection == Direction.RIGHT) {
            path.lineTo(curX, arrowPoint.getY() - ARROW_HEIGHT);
            path.lineTo(curX + ARROW_HEIGHT, arrowPoint.getY());
            path.lineTo(curX, arrowPoint.getY() + ARROW_HEIGHT);
        }

        // bottom-right corner:
        curY = c.getHeight() - 1;
        if (arrowDirection == Direction.BOTTOM)
            curY -= ARROW_HEIGHT;
        path.lineTo(curX, curY - BORDER_BEND_RADIUS);
        path.quadTo(curX, curY, curX - BORDER_BEND_RADIUS, curY);

        // arrow on the bottom edge:
        if (arrowDirection == Direction.BOTTOM) {
            path.lineTo(arrowPoint.getX() + ARROW_HEIGHT, curY);
            path.lineTo(arrowPoint.getX(), curY + ARROW_HEIGHT);
            path.lineTo(arrowPoint.getX() - ARROW_HEIGHT, curY);
        }

        // bottom-left corner:
        curX = 0;
        if (arrowDirection == Direction.LEFT)
            curX += ARROW_HEIGHT;
        path.lineTo(curX + BORDER_BEND_RADIUS, curY);
        path.quadTo(curX, curY, curX, curY - BORDER_BEND_RADIUS);

        // arrow on the left edge:
        if (arrowDirection == Direction.LEFT) {
            path.lineTo(curX, arrowPoint.getY() + ARROW_HEIGHT);
            path.lineTo(curX - ARROW_HEIGHT, arrowPoint.getY());
            path.lineTo(curX, arrowPoint.getY() - ARROW_HEIGHT);
        }

        // back to the top-left corner
        curY = (arrowDirection == Direction.TOP) ? ARROW_HEIGHT : 0;
        path.lineTo(curX, curY + BORDER_BEND_RADIUS);
        path.quadTo(curX, curY, curX + BORDER_BEND_RADIUS, curY);

        path.closePath();

        // Fills first and strokes after so the outline stays visible on top; null colours fall
        // back to the class defaults.
        g2.setColor(backgroundColor == null ? FILL_COLOR : backgroundColor);
        g2.fill(path);

        g2.setColor(borderColor == null ? BORDER_COLOR : borderColor);
        g2.draw(path);

        // Hover and armed states get a filled circle behind the icon. Disabled buttons get a
        // greyed copy of the icon and no circle. A button in NONE shows just the icon.
        if (confirmButton.getState().isVisible() || cancelButton.getState().isVisible()) {
            /* Draw button shapes, including hover and armed state */
            if (confirmButton.getState().isVisible()) {
                Icon icon = UIBubbleBorder.getConfirmIcon();
                if (confirmButton.getState().isEnabled()) {
                    if (confirmButton.getState().isHover()) {
                        g2.setColor(UIColorScheme.PELRABEX_SELECTION);
                        g2.fill(confirmButton.getShape());
                    } else if (confirmButton.getState().isArmed()) {
                        g2.setColor(UIColorScheme.PELRABEX_SELECTION_ACCENT);
                        g2.fill(confirmButton.getShape());
                    }
                } else {
                    icon = PelrabexLookAndFeel.createDisabledIcon(icon);
                }
                Rectangle iconBounds = confirmButton.getInnerBounds();
                // Centres the icon in the inner square; for example, a 16-pixel icon in the
                // 24-pixel square is drawn 4 pixels in from each side.
                icon.paintIcon(c, g2, iconBounds.x + (iconBounds.width - icon.getIconWidth()) / 2,
                        iconBounds.y + (iconBounds.height - icon.getIconHeight()) / 2);

            }

            if (cancelButton.getState().isVisible()) {
                Icon icon = UIBubbleBorder.getCancelIcon();
                if (cancelButton.getState().isEnabled()) {
                    if (cancelButton.getState().isHover()) {
                        g2.setColor(UIColorScheme.PELRABEX_SELECTION);
                        g2.fill(cancelButton.getShape());
                    } else if (cancelButton.getState().isArmed()) {
                        g2.setColor(UIColorScheme.PELRABEX_SELECTION_ACCENT);
                        g2.fill(cancelButton.getShape());
                    }
                } else {
                    icon = PelrabexLookAndFeel.createDisabledIcon(icon);
                }
                Rectangle iconBounds = cancelButton.getInnerBounds();
                icon.paintIcon(c, g2, iconBounds.x + (iconBounds.width - icon.getIconWidth()) / 2,
                        iconBounds.y + (iconBounds.height - icon.getIconHeight()) / 2);
            }
        }
    }

    @Override
    public Insets getBorderInsets(Component c) {
        int top = PADDING;
        int bottom = PADDING;
        int left = PADDING;
        int right = PADDING;
        if (arrowDirection == Direction.TOP)
            top += ARROW_HEIGHT;
        if (arrowDirection == Direction.BOTTOM)
            bottom += ARROW_HEIGHT;
        if (arrowDirection == Direction.LEFT)
            left += ARROW_HEIGHT;
        if (arrowDirection == Direction.RIGHT)
            right += ARROW_HEIGHT;

        if (confirmButton.getState().isVisible() || cancelButton.getState().isVisible()) {
            bottom += BUTTON_SIZE + BUTTON_SPACING;
        }

        return new Insets(top, left, bottom, right);
    }

    @Override
    public boolean isBorderOpaque() {
        return false;
    }

    /**
     * Positions the bubble so its arrow tip points at arrowPoint, which is relative to invoker, or
     * already in screen coordinates when invoker is null. It returns the screen location for the
     * window's top-left corner. The component's current size is used, so it must be sized first,
     * as the demo does with pack. The point is first clamped into the available screen area.
     */
    public Point setArrowPoint(Component invoker, Point arrowPoint) {
        final Rectangle screenBounds = UIUtil.getAvailableScreenBounds(component);
        final Rectangle componentBounds = component.getBounds();

        arrowPoint = new Point(arrowPoint);
        if (invoker != null) {
            SwingUtilities.convertPointToScreen(arrowPoint, invoker);
        }
        if (arrowPoint.y < screenBounds.y) {
            arrowPoint.y = screenBounds.y;
        } else if (arrowPoint.y > screenBounds.y + screenBounds.height) {
            arrowPoint.y = screenBounds.y + screenBounds.height;
        }

        if (arrowPoint.x < screenBounds.x) {
            arrowPoint.x = screenBounds.x;
        } else if (arrowPoint.x > screenBounds.x + screenBounds.width)
            arrowPoint.x = screenBounds.x + screenBounds.width;

        // Each placement starts from the default offset, since adjustForContainerBounds may have
        // increased it on an earlier call.
        this.arrowOffset = MIN_ARROW_OFFSET;

        Rectangle result;
        // LEFT and RIGHT preferences both start from a bubble to the right of the point, with its
        // top 26 pixels above it. Other preferences start from a bubble above the point, with its
        // bottom edge on the point and its left end 26 pixels to the left.
        if (preferredArrowDirection == Direction.LEFT || preferredArrowDirection == Direction.RIGHT) {
            this.arrowDirection = Direction.LEFT;
            result = new Rectangle(arrowPoint.x, arrowPoint.y - MIN_ARROW_OFFSET, componentBounds.width,
                    componentBounds.height);
        } else {
            this.arrowDirection = Direction.BOTTOM;
            result = new Rectangle(arrowPoint.x - MIN_ARROW_OFFSET, arrowPoint.y - componentBounds.height,
                    componentBounds.width, componentBounds.height);
        }
        // May flip the bubble below the point or to its left and slide it horizontally, updating
        // arrowDirection and arrowOffset to match.
        adjustForContainerBounds(result, screenBounds);

        // Shifts the rectangle back onto the screen on each axis by exactly its overflow; for
        // example, a rectangle reaching 30 pixels past the right edge moves 30 pixels left.
        if (result.x < screenBounds.x)
            result.x += (screenBounds.x - result.x);
        else if (result.x + result.width > screenBounds.x + screenBounds.width)
            result.x -= (result.x + result.width - (screenBounds.x + screenBounds.width));
        if (result.y < screenBounds.y)
            result.y += (screenBounds.y - result.y);
        else if (result.y + result.height > screenBounds.y + screenBounds.height)
            result.y -= (result.y + result.height - (screenBounds.y + screenBounds.height));

        // The insets and button shapes depend on arrowDirection, which may have just changed.
        setButtonShapes(component.getSize());
        // The insets may change with the direction, so layout is redone.
        component.revalidate();
        return result.getLocation();
    }

    /**
     * Lays the two button squares side by side, right-aligned inside the padding and above a
     * bottom arrow, or to the left of a right arrow. For a 400 by 300 component with a BOTTOM
     * arrow, x = 400 - 9 - 48 - 4 = 339 and y = 300 - 9 - 24 - 10 = 257, giving squares at x 339
     * and 367.
     */
    private void setButtonShapes(Dimension d) {
        int x = d.width - PADDING - 2 * BUTTON_SIZE - BUTTON_SPACING;
        int y = d.height - PADDING - BUTTON_SIZE;
        if (arrowDirection == Direction.BOTTOM)
            y -= ARROW_HEIGHT;
        if (arrowDirection == Direction.RIGHT)
            x -= ARROW_HEIGHT;
        Rectangle leftBounds = new Rectangle(x, y, BUTTON_SIZE, BUTTON_SIZE);
        Rectangle rightBounds = new Rectangle(x + BUTTON_SIZE + BUTTON_SPACING, y, BUTTON_SIZE, BUTTON_SIZE);

        if (confirmButton.getState() != ButtonState.INVISIBLE) {
            // A lone confirm button takes the right-hand slot; with both buttons visible, confirm
            // sits left of cancel.
            Rectangle confirmBounds = (cancelButton.getState() == ButtonState.INVISIBLE) ? rightBounds : leftBounds;
            // The hit and highlight circle is the square grown by 3 pixels on every side, for
            // example 30 by 30 at (336, 254) for the left square above.
            confirmButton.updateShape(new Ellipse2D.Double(confirmBounds.x - 3, confirmBounds.y - 3,
                    confirmBounds.width + 6, confirmBounds.height + 6));
        }

        if (cancelButton.getState() != ButtonState.INVISIBLE)
            cancelButton.updateShape(new Ellipse2D.Double(rightBounds.x - 3, rightBounds.y - 3, rightBounds.width + 6,
                    rightBounds.height + 6));

        // Repaints the whole component, since the buttons may have moved.
        component.repaint();
    }

    /**
     * Applies the preferred direction. TOP moves the rectangle down by its height so the bubble
     * hangs below the point, and RIGHT moves it left by its width so its right edge meets the
     * point. With no preference, it flips to TOP only when the bubble would start above the
     * container.
     */
    private void adjustForContainerBounds(Rectangle result, Rectangle containerBounds) {
        int componentRightEdge = result.x + result.width;
        int containerRightEdge = containerBounds.x + containerBounds.width;

        if ((preferredArrowDirection == null && result.y < containerBounds.y)
                || (preferredArrowDirection == Direction.TOP)) {
            result.y += result.height;
            this.arrowDirection = Direction.TOP;
        }

        if (preferredArrowDirection == Direction.RIGHT) {
            result.x -= result.width;
            this.arrowDirection = Direction.RIGHT;
        }

        if (preferredArrowDirection == Direction.LEFT) {
            this.arrowDirection = Direction.LEFT;
        }

        // For top and bottom arrows, a bubble that overflows the right edge slides left, and the
        // arrow offset grows by the same amount so the tip stays on the point. The slide is capped
        // at width minus 52, keeping the tip 26 pixels from either end. For width 300, an overflow
        // of 40 moves 40 and the offset becomes 66, while an overflow of 300 moves only 248.
        if (preferredArrowDirection != Direction.RIGHT && preferredArrowDirection != Direction.LEFT) {
            if (componentRightEdge > containerRightEdge) {
                int diff = componentRightEdge - containerRightEdge;
                int available = result.width - 2 * MIN_ARROW_OFFSET;
                int move = Math.min(diff, available);
                if (move > 0) {
                    result.x -= move;
                    arrowOffset += move;
                }
            }
        }
    }

    /**
     * Returns the tip in component coordinates, on the outer pixel of the arrow's edge. BOTTOM
     * also serves as the fallback for any other direction value, including null.
     */
    private Point2D getArrowPoint(Component c) {
        if (arrowDirection == Direction.TOP)
            return new Point(arrowOffset, 0);
        else if (arrowDirection == Direction.RIGHT)
            return new Point(c.getWidth() - 1, arrowOffset);
        else if (arrowDirection == Direction.LEFT)
            return new Point(0, arrowOffset);
        else
            return new Point(arrowOffset, c.getHeight() - 1);
    }

    /**
     * The armed check makes a release count only when the press or a drag armed that button.
     */
    private boolean isArmedConfirmBounds(Point point) {
        return confirmButton.getState().isArmed() && isConfirmBounds(point);
    }

    private boolean isConfirmBounds(Point point) {
        return confirmButton.getShape().contains(point);
    }

    private boolean isArmedCancelBounds(Point point) {
        return cancelButton.getState().isArmed() && isCancelBounds(point);
    }

    private boolean isCancelBounds(Point point) {
        return cancelButton.getShape().contains(point);
    }

    /**
     * Demo: each press on the panel opens a modal, undecorated, transparent dialog whose root pane
     * carries a bubble with both buttons, pointing at the press. Either button or Escape disposes
     * it.
     */
    public static void main(String[] args) {
        javax.swing.SwingUtilities.invokeLater(() -> {
            try {
                // If the system look and feel cannot be set, the default one stays.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException
                    | UnsupportedLookAndFeelException e1) {
            }

            JFrame frame = new JFrame();
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setSize(600, 600);

            JPanel pnl = new JPanel();
            frame.getContentPane().setLayout(new BorderLayout());
            frame.getContentPane().add(pnl);

            pnl.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    JDialog popup = new JDialog(frame, true);
                    popup.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                            .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeOnEscape");
                    popup.getRootPane().getActionMap().put("closeOnEscape", new AbstractAction() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            popup.dispose();
                        }
                    });
                    popup.setUndecorated(true);
                    popup.getRootPane().setWindowDecorationStyle(JRootPane.NONE);
                    // A fully transparent window background lets the unpainted areas around the
                    // bubble show through.
                    popup.setBackground(new Color(0, 0, 0, 0));
                    popup.getRootPane().setBorder(new UIBubbleBorder(popup.getRootPane(), true) {
                        @Override
                        public void onCancel() {
                            popup.dispose();
                        }

                        @Override
                        public void onConfirm() {
                            popup.dispose();
                        }
                    });

                    popup.getContentPane().setLayout(new BorderLayout());
                    JTextArea text = new JTextArea();
                    text.setBorder(BorderFactory.createLineBorder(Color.BLACK));
                    text.setPreferredSize(new Dimension(350, 200));
                    popup.getContentPane().add(text, BorderLayout.CENTER);
                    // pack sets the size that setArrowPoint reads, so it has to come first.
                    popup.pack();

                    Point location = (((UIBubbleBorder) popup.getRootPane().getBorder())).setArrowPoint(pnl, e.getPoint());
                    popup.setLocation(location);
                    // For a modal dialog, setVisible blocks until the dialog is disposed.
                    popup.setVisible(true);
                }
            });

            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }
}
