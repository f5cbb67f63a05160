/*
 * An interactive Swing tool for checking angle calculations. GradientPanel draws a line between a
 * "from" handle (green square) and a "to" handle (red circle) that can be dragged with the mouse.
 * Each move fires a "from" or "to" property change, and the outer panel then shows
 * ShapeTools.iangle of the two points as is and in degrees. The paint code also marks the panel
 * centre and the two points that ShapeTools.boundsIntersection returns for an inset rectangle and
 * that angle.
 */
package se.pelrabex.mt.renderer.debug;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

import se.pelrabex.mt.tools.geom.ShapeTools;

public class DebugGradientPanel extends javax.swing.JPanel {

    /**
     * Created when the field is initialised, but added to container only after initComponents has
     * built the surrounding layout.
     */
    private GradientPanel gradientPanel = new GradientPanel();
    private JLabel angleDegLbl;
    private JLabel angleRadLbl;
    private ButtonGroup buttonGroup1;
    private javax.swing.JPanel container;
    private JLabel angleDegCaptionLbl;
    private JLabel angleRadCaptionLbl;
    private JPanel debugPanel;

    public DebugGradientPanel() {
        initComponents();

        // The GroupLayout that initComponents sets on container has no components, so it is
        // replaced with a BorderLayout before gradientPanel goes in the centre.
        container.setLayout(new BorderLayout());
        container.add(gradientPanel, BorderLayout.CENTER);

        // Only changes to the two handle points trigger refresh; other property changes Swing
        // fires on the panel are ignored.
        gradientPanel.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals("from") || evt.getPropertyName().equals("to")) {
                    refresh();
                }
            }
        });


    }

    /**
     * Until the first from or to change, the value labels keep the placeholder text set in
     * initComponents.
     */
    private void refresh() {
        angleRadLbl.setText(Double.toString(ShapeTools.iangle(gradientPanel.getFrom(), gradientPanel.getTo())));
        angleDegLbl.setText(Double.toString(Math.toDegrees(ShapeTools.iangle(gradientPanel.getFrom(), gradientPanel.getTo()))));
    }

    /**
     * Points are fractions of the current size: on a 300 by 100 panel, from becomes (150, 50) and
     * to becomes (270, 90). firePropertyChange sends no event when old and new points are equal,
     * so the labels refresh only when a point actually moves.
     */
    public void reset() {
        gradientPanel.setRelativeFrom(new Point2D.Double(0.5, 0.5));
        gradientPanel.setRelativeTo(new Point2D.Double(0.9, 0.9));
    }

    /**
     * Stacks container above debugPanel. The debug panel has two caption and value rows for the
     * angle in radians and degrees.
     */
    private void initComponents() {

        buttonGroup1 = new ButtonGroup();
        container = new javax.swing.JPanel();
        debugPanel = new JPanel();
        angleRadCaptionLbl = new JLabel();
        angleRadLbl = new JLabel();
        angleDegCaptionLbl = new JLabel();
        angleDegLbl = new JLabel();

        container.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));

        GroupLayout containerLayout = new GroupLayout(container);
        container.setLayout(containerLayout);
        // These gaps only size the placeholder layout, which the constructor replaces.
        containerLayout.setHorizontalGroup(
            containerLayout.createParallelGroup(Alignment.LEADING)
            .addGap(0, 311, Short.MAX_VALUE));
        containerLayout.setVerticalGroup(
            containerLayout.createParallelGroup(Alignment.LEADING)
            .addGap(0, 99, Short.MAX_VALUE));

        debugPanel.setBorder(BorderFactory.createTitledBorder("Debug"));

        angleRadCaptionLbl.setText("Angle (rad):");

        angleRadLbl.setText("jLabel4");

        angleDegCaptionLbl.setText("Angle (deg):");

        angleDegLbl.setText("jLabel6");

        GroupLayout debugPanelLayout = new GroupLayout(debugPanel);
        debugPanel.setLayout(debugPanelLayout);
        debugPanelLayout.setHorizontalGroup(
            debugPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(debugPanelLayout.createSequentialGroup()
            .addContainerGap()
            .addGroup(debugPanelLayout.createParallelGroup(Alignment.LEADING)
            .addComponent(angleDegCaptionLbl)
            .addComponent(angleRadCaptionLbl))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(debugPanelLayout.createParallelGroup(Alignment.LEADING)
            .addComponent(angleRadLbl, GroupLayout.DEFAULT_SIZE, 225, Short.MAX_VALUE)
            .addComponent(angleDegLbl, GroupLayout.DEFAULT_SIZE, 225, Short.MAX_VALUE))
            .addContainerGap())
        );
        debugPanelLayout.setVerticalGroup(
            debugPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(debugPanelLayout.createSequentialGroup()
            .addGroup(debugPanelLayout.createParallelGroup(Alignment.BASELINE)
            .addComponent(angleRadCaptionLbl)
            .addComponent(angleRadLbl))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(debugPanelLayout.createParallelGroup(Alignment.BASELINE)
            .addComponent(angleDegCaptionLbl)
            .addComponent(angleDegLbl))
            .addContainerGap(71, Short.MAX_VALUE))
        );

        // Horizontally, debugPanel spans the full width and container is indented 10 px.
        // Vertically, container takes the spare height while debugPanel stays at its preferred
        // height.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
            .addGroup(layout.createParallelGroup(Alignment.LEADING)
            .addComponent(debugPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
            .addGap(10, 10, 10)
            .addComponent(container, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
            .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
            .addContainerGap()
            .addComponent(container, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(debugPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addContainerGap())
        );
    }

    /**
     * Stores both points in pixel coordinates. Setters clone their input and getters return
     * clones, so a caller's Point, such as one reused by a mouse event, cannot move a handle
     * afterwards.
     */
    private static class GradientPanel extends JPanel {

        /**
         * Starts as a java.awt.Point at the origin; the setters replace it with clones of whatever
         * Point2D subclass is passed.
         */
        private Point2D from = new Point();
        private Point2D to = new Point();
        private MouseHandler handler = new MouseHandler();

        public GradientPanel() {
            handler.register(this);
        }

        /**
         * Example: (0.5, 0.5) on a 400 by 200 panel gives (200, 100). With zero size, both
         * coordinates become 0.
         */
        public void setRelativeFrom(Point2D p) {
            setFrom(new Point2D.Double(p.getX() * getWidth(), p.getY() * getHeight()));
        }

        public void setRelativeTo(Point2D p) {
            setTo(new Point2D.Double(p.getX() * getWidth(), p.getY() * getHeight()));
        }

        /**
         * Divides by the current size as doubles, so zero width or height gives an infinite or NaN
         * result instead of an exception.
         */
        public Point2D getRelativeFrom() {
            return new Point2D.Double(from.getX() / getWidth(), from.getY() / getHeight());
        }

        public Point2D getRelativeTo() {
            return new Point2D.Double(to.getX() / getWidth(), to.getY() / getHeight());
        }

        /**
         * The old point is kept so listeners get both values; the event fires before repaint is
         * requested.
         */
        public void setFrom(Point2D p) {
            Point2D old = from;
            from = (Point2D) p.clone();
            firePropertyChange("from", old, from);
            repaint();
        }

        public void setTo(Point2D p) {
            Point2D old = to;
            to = (Point2D) p.clone();
            firePropertyChange("to", old, to);
            repaint();
        }

        public Point2D getFrom() {
            return (Point2D) from.clone();
        }

        public Point2D getTo() {
            return (Point2D) to.clone();
        }

        public double getAngle() {
            return ShapeTools.iangle(from, to);
        }

        /**
         * Works on a copy of the Graphics so the hint and stroke set here do not carry over to the
         * caller's context; the copy is disposed at the end.
         */
        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();

            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            g2.setColor(Color.WHITE);
            g2.fillRect(0, 0, getWidth(), getHeight());


            if (from != null && to != null) {
                g2.setColor(Color.BLACK);
                g2.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
                // Both markers are 6 px wide and offset by 3 so they sit centred on the point;
                // coordinates are truncated to int.
                g2.drawLine((int) from.getX(), (int) from.getY(), (int) to.getX(), (int) to.getY());

                g2.setColor(Color.GREEN);
                g2.drawRect((int) from.getX() - 3, (int) from.getY() - 3, 6, 6);

                g2.setColor(Color.RED);
                g2.drawOval((int) to.getX() - 3, (int) to.getY() - 3, 6, 6);

            }

            // The rectangle is inset 10 px on every side: a 400 by 300 panel gives (10, 10, 380,
            // 280). The first two entries of the boundsIntersection result are each marked with a
            // gray outlined square.
            Rectangle rect = new Rectangle(10, 10, getWidth() - 20, getHeight() - 20);
            g2.setColor(Color.GRAY);
            g2.fillRect(getWidth() / 2 - 3, getHeight() / 2 - 3, 6, 6);
            Point2D[] p = ShapeTools.boundsIntersection(rect, ShapeTools.iangle(from, to));
            g2.drawRect((int) p[0].getX() - 3, (int) p[0].getY() - 3, 6, 6);
            g2.drawRect((int) p[1].getX() - 3, (int) p[1].getY() - 3, 6, 6);
            g2.dispose();
        }

        /**
         * A press within 5 px of a handle picks that handle, each drag moves it to the mouse
         * position, and release drops it.
         */
        private class MouseHandler implements MouseMotionListener, MouseListener {

            private static final int NONE = 0;
            private static final int FROM = 1;
            private static final int TO = 2;
            private Point mousePressed;
            /**
             * Which point is being dragged: NONE, FROM or TO. Set on press and cleared on release.
             */
            private int handle = NONE;

            public void register(GradientPanel panel) {
                panel.addMouseListener(this);
                panel.addMouseMotionListener(this);
            }

            public void mouseDragged(MouseEvent e) {
                if (handle == FROM) {
                    // setFrom and setTo already request a repaint and fire the change that updates
                    // the labels.
                    setFrom(e.getPoint());
                } else if (handle == TO) {
                    setTo(e.getPoint());
                }
                repaint();
            }

            public void mouseMoved(MouseEvent e) {
            }

            public void mouseClicked(MouseEvent e) {
            }

            public void mousePressed(MouseEvent e) {
                mousePressed = e.getPoint();
                handle = getOver(mousePressed);
            }

            public void mouseReleased(MouseEvent e) {
                mousePressed = null;
                handle = NONE;
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }

            /**
             * from is checked before to, so when both are close it wins. Example: from at (100,
             * 100), to at (103, 100), press at (102, 100) gives FROM. The test is strict, so
             * exactly 5 px away gives NONE.
             */
            private int getOver(Point2D p) {
                if (getFrom().distance(p) < 5) {
                    return FROM;
                } else if (getTo().distance(p) < 5) {
                    return TO;
                }
                return NONE;
            }
        }
    }
}
