/*
 * Keeps a panel of rows, each a RowComponent, in one MigLayout column or row, and lets the user
 * reorder them by dragging a row's move area. Every added component is wrapped if needed and given
 * a mouse listener once. Pressing starts a drag in RowInfo and paints a ghost image with a drop
 * shadow onto a temporary glass pane, and dragging moves that ghost. Releasing waits for RowInfo's
 * animation, then rebuilds the child order on the Swing thread and notifies RowOrderListeners.
 * While the panel is displayable, a toolkit-wide mouse listener marks the row under the pointer as
 * hovered, and the shared isMoving flag stops hover changes during a drag.
 */
package se.pelrabex.mt.ui.dnd;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A vertical / horizontal container where the rows can be reordered by clicking on the left border
 * and dragging the component.
 *
 * <p><b>It is preferred that all components added to this panel are wrapped in RowComponents.</b></p>
 *
 * <p>
 *   In order to add custom components to <b>non-vertical</b> RowContainer it is recommended to specify the
 *   height of the the <b>wrapping</b> RowComponent to specified height (optimally 24px) like so:
 *   <pre> {@code
 *   JComponent someComponent = ...
 *   someComponent.setPreferredSize(new Dimension(-1, 24));
 *   RowContainer container = new RowContainer();
 *   container.add(RowComponent.wrap(someComponent));}</pre>
 * </p>
 *
 * <p>
 *   A RowContainer may optionally have one or several RowActions. A {@link RowAction} is a button which is is displayed
 *   next to the drag symbol. Another reason
 *   for adding actions to plain components (like {@link #add(Component)} does) is that the drag symbol will be
 *   visible when hovering over the component.
 *   A custom RowAction can be added for a RowComponent using the method
 *   {@code RowComponent.wrap(JComponent component, List<RowAction> actions)}.
 *   The actions are sorted according to order in list while the drag symbol is is always placed in the leftmost
 *   position in vertical mode. If there are no actions, the drag element is placed at the left (horizontal mode)
 *   or top (vertical mode).
 * </p>
 * Since it is currently not part of the {@link Container} interface to support listeners for components
 * being add or removed, use the {@link #addRowOrderListener(RowOrderListener listener)} method to listen to
 * situations where a row used has changed the order of the rows.
 *
 */
public class RowContainer extends JPanel {

    /**
     * Cursor shown over every move area and over the glass pane while a ghost is being dragged.
     */
    private static final int MOVING_CURSOR_TYPE = Cursor.MOVE_CURSOR;

    private final boolean verticalLayout;
    private final RowInfo rowInfo;
    private final List<RowOrderListener> listeners;
    /**
     * Row currently marked as hovered, or null; it is compared against the pointer on each move so
     * hovering only changes when the pointer leaves it.
     */
    private RowComponent hovering;
    /**
     * True from a press on a move area until the release animation has finished; while set,
     * mouseMoved and mouseExited leave the hover state alone.
     */
    private boolean isMoving;
    /**
     * Receives mouse events from the whole application once registered in addNotify, so the
     * handlers below must filter by position and source themselves.
     */
    private final AWTEventListener hoverHandler;


    /**
     * Creates a row container with the given gap where the rows are placed vertically or horizontally.
     */
    public RowContainer(int componentGap, boolean verticalLayout) {
        // Vertical mode stacks rows in one growing column with componentGap below each row, e.g.
        // gap 4 gives row constraints "[]4". Horizontal mode gives every column a fixed 200 px
        // width followed by the gap, and a single row fixed at 24 px.
        this.verticalLayout = verticalLayout;
        String layoutConstraints = "ins 0";
        String columnConstraints = "[grow, fill]";
        String rowConstraints = "[]" + componentGap;
        if (!verticalLayout) {
            columnConstraints = "[200!, fill]" + componentGap;
            rowConstraints = "[grow, fill, 24!]";
        } else {
            layoutConstraints += ",flowy";
        }

        // Goes through super because this class's own setLayout ignores every call.
        super.setLayout(new MigLayout(layoutConstraints, columnConstraints, rowConstraints));

        // RowInfo gets the same gap and direction so its hit testing and drop positions match the
        // MigLayout placement.
        this.rowInfo = new RowInfo(componentGap,verticalLayout);
        this.listeners = new ArrayList<>();

        // Only MOUSE_MOVED and MOUSE_EXITED are acted on; every other mouse event the toolkit
        // delivers is ignored.
        hoverHandler = event -> {
            if (event instanceof MouseEvent) {

                MouseEvent evt = (MouseEvent) event;
                if (evt.getID() == MouseEvent.MOUSE_MOVED) {
                    mouseMoved(evt);
                } else if (evt.getID() == MouseEvent.MOUSE_EXITED) {
                    mouseExited(evt);
                }
            }
        };
        setName("RowContainer");
    }

    public RowContainer(int componentGap) {
        this(componentGap,true);
    }

    /**
     * Creates a row container with vertical or horizontal layout and default gap of 4 pixels.
     * @param verticalLayout if the rows should be placed vertically.
     */
    public RowContainer(boolean verticalLayout) {
        this(4,verticalLayout);
    }


    /**
     * Creates a row container with vertical layout and default gap of 4 pixels.
     */
    public RowContainer() {
       this(4);
    }


    /**
     * The MigLayout installed by the constructor is what the drag logic and RowInfo rely on, so
     * replacing it is refused silently.
     */
    @Override
    public void setLayout(LayoutManager mgr) {
        // Not possible to change layout manager
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Registered only while the panel is displayable, and removed in removeNotify, so a
        // detached container does not keep receiving global mouse events.
        Toolkit.getDefaultToolkit().addAWTEventListener(hoverHandler, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    @Override
    public void removeNotify() {
        Toolkit.getDefaultToolkit().removeAWTEventListener(hoverHandler);
        super.removeNotify();
    }

    @Override
    public void doLayout() {
        super.doLayout();
        // Refreshes RowInfo after every layout pass, so hit testing and drop computation use the
        // rows' current bounds.
        rowInfo.setRows(getRowComponents());
    }

    public void addRowOrderListener(RowOrderListener listener) {
        // Plain list: adding the same listener twice makes it be called twice per change.
        listeners.add(listener);
    }

    public void removeRowOrderListener(RowOrderListener listener) {
       listeners.remove(listener);
    }

    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        // Both the constraints and the index are discarded and each row is appended at the end
        // with empty constraints. In main, d added at index 34 and c added with "cell 0 0" still
        // land after the rows added before them.
        synchronized (getTreeLock()) {
            int currentSize = getRowComponents().size();
            RowComponent rowComponent;
            if (comp instanceof RowComponent) {
               rowComponent = (RowComponent)comp;
            } else {
                // Wrapping here guarantees that every child is a RowComponent, which
                // getRowComponents depends on when it casts.
                rowComponent = RowComponent.wrap(comp);
            }
            initializeRow(rowComponent);
            if (verticalLayout) {
                super.addImpl(rowComponent, "", -1);
            } else {
                super.addImpl(rowComponent, "", -1);
            }
        }
    }

    private void initializeRow(RowComponent rowComponent) {
        // Rows are re-added through addImpl whenever a drag finishes, so this flag keeps a second
        // listener from being attached to the same move area.
        if (rowComponent.isInitialized()) {
            return;
        }
        RowMoveArea moveArea = rowComponent.getRowMoveArea();

        moveArea.setCursor(Cursor.getPredefinedCursor(MOVING_CURSOR_TYPE));
        // One listener per row, holding that row's own ghost label, glass pane and press point
        // between press, drag and release.
        MouseAdapter listener = new MouseAdapter() {
            private final JLabel ghostComponent = new JLabel();
            private final JPanel glassPane = new JPanel();
            private final int shadowSize = 10;
            private Cursor previousCursor;
            private Component oldGlassPane;

            private Point pressedAt;


            @Override
            public void mousePressed(MouseEvent e) {
                isMoving = true;
                // RowInfo is fed points in container coordinates, while the glass pane code keeps
                // the point relative to the move area.
                rowInfo.startDrag(getPoint(e));
                setupGlassPane(e.getPoint());
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                // Hides the real row so that only the ghost on the glass pane shows it while it is
                // being dragged.
                rowComponent.setVisible(false);
                rowInfo.dragging(getPoint(e));
                moveOnGlassPane(e.getPoint());
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // StopInfo carries the drag and drop indexes and a completion stage for the drop
                // animation; the reordering waits for that stage.
                RowInfo.StopInfo stopInfo = rowInfo.dragStopped(getPoint(e));
                // Runs through SwingUtilities.invokeLater, so the child list is rebuilt on the
                // event dispatch thread, and handle runs whether the animation completed normally
                // or exceptionally.
                stopInfo.animationTracker.handleAsync((val, ex) -> {
                    isMoving = false;
                    rowComponent.setVisible(true);
                    releaseGlassPane();
                    List<RowComponent> rowComponents = getRowComponents();
                    // Children are snapshotted, removed and re-added in the new order. With rows
                    // [a,b,c,d], dragIndex 0 and dropIndex 2: removing a gives [b,c,d], and
                    // inserting at 2 gives [b,c,a,d].
                    removeAll();
                    int dragIndex = stopInfo.dragIndex;
                    int dropIndex = stopInfo.dropIndex;
                    RowComponent moved = rowComponents.get(dragIndex);
                    rowComponents.remove(dragIndex);
                    rowComponents.add(dropIndex, moved);
                    rowComponents.forEach(row -> RowContainer.this.add(row));
                    // RowInfo is updated at once instead of waiting for the next doLayout, so
                    // hovering right after a drop already sees the new order.
                    rowInfo.setRows(RowContainer.this.getRowComponents());
                    revalidate();
                    fireRowOrderChanged(dragIndex, dropIndex);
                    return val;
                }, SwingUtilities::invokeLater);
            }

            private void setupGlassPane(Point point) {
                JRootPane root = SwingUtilities.getRootPane(RowContainer.this);
                // Without a root pane no glass pane is swapped in, but the ghost image is still
                // built.
                if (root != null) {
                    oldGlassPane = root.getGlassPane();
                    glassPane.setOpaque(false);
                    glassPane.setLayout(null);
                    root.setGlassPane(glassPane);
                    root.revalidate();
                }
                // First pass paints only the wrapped content, non-opaque so the background stays
                // transparent; this image is the source of the shadow.
                BufferedImage componentImg = new BufferedImage(rowComponent.getWidth(),rowComponent.getHeight(),BufferedImage.TYPE_INT_ARGB);
                Graphics2D imgG2 = componentImg.createGraphics();

                rowComponent.setOpaque(false);
                rowComponent.setOnlyWrappedVisible(true);
                rowComponent.paint(imgG2);
                rowComponent.setOpaque(true);
                rowComponent.setOnlyWrappedVisible(false);

                imgG2.dispose();
                BufferedImage shadow = ShadowUtil.createDropShadow(componentImg, shadowSize);


                // Second pass paints the row without its actions; this is the image the user sees
                // being dragged.
                componentImg = new BufferedImage(rowComponent.getWidth(),rowComponent.getHeight(),BufferedImage.TYPE_INT_ARGB);
                imgG2 = componentImg.createGraphics();

                rowComponent.setOpaque(false);
                rowComponent.setActionsVisible(false);
                rowComponent.paint(imgG2);
                rowComponent.setOpaque(true);
                rowComponent.setActionsVisible(true);

                imgG2.dispose();

                // The canvas is shadowSize larger than the shadow in each direction. The shadow is
                // drawn at 30% alpha shifted up-left by shadowSize, and the row image is drawn at
                // (shadowSize, shadowSize) over it.
                BufferedImage result = new BufferedImage(shadow.getWidth()+shadowSize, shadow.getHeight()+shadowSize,BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2 = result.createGraphics();

                g2.setComposite(AlphaComposite.SrcOver.derive(0.3f));
                g2.drawImage(shadow, -shadowSize, -shadowSize, null);
                g2.setComposite(AlphaComposite.SrcOver);
                g2.drawImage(componentImg, shadowSize, shadowSize, null);

                g2.dispose();

                ghostComponent.setIcon(new ImageIcon(result));
                ghostComponent.setSize(new Dimension(result.getWidth(), result.getHeight()));
                glassPane.add(ghostComponent);

                pressedAt = point;
                // Saves the container's cursor; releaseGlassPane puts it back on the glass pane.
                previousCursor = getCursor();
                glassPane.setCursor(Cursor.getPredefinedCursor(MOVING_CURSOR_TYPE));

                repaint();
            }

            private void moveOnGlassPane(Point p) {
                Point gpPoint;
                // The ghost moves along the layout axis only. Vertically, pressing at y 5 and
                // dragging to y 45 puts it at y 45-5-10 = 30 in move-area coordinates, and x stays
                // at -shadowSize; subtracting shadowSize cancels the offset at which the row image
                // sits inside the ghost.
                if (verticalLayout) {
                     gpPoint = new Point(-shadowSize, p.y - pressedAt.y - shadowSize);
                } else {
                     gpPoint = new Point(p.x - pressedAt.x - shadowSize, -shadowSize);
                }
                // The position is worked out relative to the move area, which receives the drag
                // events, and is then mapped into glass pane coordinates.
                ghostComponent.setLocation(SwingUtilities.convertPoint(moveArea, gpPoint,glassPane));
                glassPane.setVisible(true);
                repaint();
            }

            private void releaseGlassPane() {
                glassPane.setVisible(false);
                JRootPane root = SwingUtilities.getRootPane(RowContainer.this);
                if (root != null) {
                    // Restores the glass pane that was in place before the drag.
                    root.setGlassPane(oldGlassPane);
                }
                glassPane.setCursor(previousCursor);
                repaint();
            }


            private Point getPoint(MouseEvent e) {
                Point point = e.getPoint();
                // Converts from the source component, which is the move area here, to container
                // coordinates as RowInfo expects.
                return SwingUtilities.convertPoint(e.getComponent(), point,RowContainer.this);
            }
        };
        moveArea.addMouseListener(listener);
        moveArea.addMouseMotionListener(listener);
        rowComponent.setInitialized(true);
    }

    protected void fireRowOrderChanged(int dragIndex, int dropIndex) {
        // A row dropped back at its own index does not notify listeners.
        if (dragIndex != dropIndex) {
            listeners.forEach(listener -> listener.rowOrderChanged(dragIndex, dropIndex));
        }
    }

    private List<RowComponent> getRowComponents() {
        // Every child is cast; this holds only because addImpl wraps anything that is not a
        // RowComponent.
        return Arrays.stream(getComponents()).map(comp -> (RowComponent)comp).collect(Collectors.toList());
    }

    private void mouseMoved(MouseEvent event) {
        Component source = event.getComponent();
        if (source == null) {
            return; // Hopefully never seen
        }

        // Events come from any component in the application, so the point is mapped into this
        // container and events outside its bounds are dropped.
        Point point = SwingUtilities.convertPoint(source, event.getPoint(), this);
        if (!contains(point)) {
            return;
        }

        if (isMoving) {
            return;
        }
        if (hovering != null) {
            // Check that we are not hovering over the hovering component
            // If we move over hovering child, the area should
            // still be marked as hovered.
            Point local = SwingUtilities.convertPoint(this, point, hovering);
            // A move that stays inside the hovered row keeps it hovered, even over its child
            // components; leaving it clears the mark and looks up the row at the pointer's y
            // (vertical) or x (horizontal) position.
            if (!hovering.contains(local)) {
                hovering.setHovering(false);
                int value = verticalLayout ? point.y : point.x;
                hovering = rowInfo.getComponentAt(value);
            }
        } else {
            int value = verticalLayout ? point.y : point.x;
            hovering = rowInfo.getComponentAt(value);
        }
        if (hovering != null) {
            // The hover mark is only set when the event source lies inside this container or
            // contains it.
            if (!SwingUtilities.isDescendingFrom(this, source)
                    && !SwingUtilities.isDescendingFrom(source, this)) {
                return;
            }
            hovering.setHovering(true);
        }
    }

    private void mouseExited(MouseEvent event) {
        Component source = event.getComponent();
        if (source == null) {
            return; // Hopefully never seen
        }
        event = SwingUtilities.convertMouseEvent(source, event, this);
        // Clears the hover mark when the pointer leaves the container's bounds, but not during a
        // drag. The hovering field keeps its value, and the next move inside the container
        // replaces it.
        if (!contains(event.getPoint())) {
            if (hovering != null) {
                if (!isMoving) {
                    hovering.setHovering(false);
                }
            }
        }
    }


    /**
     * Demo window with a horizontal container mixing rows that have actions, a plain text field, a
     * table, an auto-wrapped label and a small fixed-size panel.
     */
    public static void main(String[] args) {
        UISwingUtils.initLAF(false);
        JFrame frame = new JFrame("Test");
        frame.setLayout(new BorderLayout());

        RowContainer container = new RowContainer(false);
        RowComponent a = RowComponent.wrap(
                new JLabel("Hello"),
                List.of(
                        RowAction.createRowAction(cancel(), () -> System.out.println("CANCELED")),
                        RowAction.createRowAction(logo(), () -> System.out.println("LOGO PRESSED"))
                )
        );
        RowComponent b = RowComponent.wrap(new  JTextField("This is text"));
        RowComponent c = RowComponent.wrap(
                new JButton("Don't add buttons, add actions"),
                List.of(RowAction.createRowAction(cancel(), () -> System.out.println("REMOVED")))
        );
        RowComponent d = RowComponent.wrap(
                new JTable(new DefaultTableModel(3,4)),
                List.of(
                        RowAction.createRowAction(cancel(), RowContainer::showPopup, "Click to choose"),
                        RowAction.createRowAction(logo(), () -> System.out.println("LOGO PRESSED"))
                )
        );
        JLabel e = new JLabel("Auto-wrapped");
        JPanel small = new JPanel();
        small.setBackground(UIColorScheme.PELRABEX_BLUE_LIGHT);
        small.setPreferredSize(new Dimension(10,10));
        small.setMaximumSize(new Dimension(10,10));
        small.setMinimumSize(new Dimension(10,10));
        RowComponent f = RowComponent.wrap(
                small,
                List.of(RowAction.createRowAction(cancel(), () -> System.out.println("REMOVED")))
        );

        a.setName("a");
        b.setName("b");
        c.setName("c");
        d.setName("d");
        e.setName("e");
        f.setName("f");
        container.add(a);
        container.add(b);
        // The index 34 here and the constraint on the next line are both ignored by addImpl, so
        // each row is simply appended.
        container.add(d, null, 34);
        container.add(c, "cell 0 0");
        container.add(e);
        container.add(f);


        frame.add(container, BorderLayout.CENTER);

        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    }

    /**
     * Class-path resource lookups; getResource returns null if the image is not on the class path.
     */
    private static URL logo() {
        return RowContainer.class.getResource("/icons/small/mt_logo@2x.png");
    }

    private static URL cancel() {
        return RowContainer.class.getResource("/icons/tiny/cancel.png");
    }


    /**
     * Callback for the table row's first action, receiving a point and the invoking component; it
     * shows a popup at that point relative to the invoker.
     */
    private static void showPopup(Point p, JComponent invoker) {
        UIPopup popup = new UIPopup() {
            @Override
            protected void onConfirm() {
                System.out.println("CONFIRMED");
            }

            @Override
            protected void onCancel() {
                System.out.println("CANCELED");
            }

            @Override
            protected void onHide() {
                System.out.println("HIDDEN");
            }
        };
        popup.add(new JButton(new AbstractAction("Close application") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Ends the whole JVM, not just this window.
                System.exit(0);
            }
        }));
        popup.show(invoker, p.x,p.y);
    }

}
