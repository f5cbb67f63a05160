/*
 * A Swing window for checking the loader by eye. At construction it reads one fixed SVG file
 * twice: once into raw parts, and once through SVGDrawableFactory into a Drawable. The panel
 * clears to white, and draw then paints the Drawable's shapes, fills and strokes into a 200 by 200
 * box at (10,10).
 */
package se.pelrabex.mt.drawable.svg.debug;

import com.kitfox.svg.batik.LinearGradientPaint;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.mt.drawable.svg.DrawablePart;
import se.pelrabex.mt.drawable.svg.SVGDrawableFactory;
import se.pelrabex.mt.drawable.svg.SVGDrawableLoader;

@SuppressWarnings("javadoc")
public class SVGDrawableDebugger extends JFrame {

 private List<DrawablePart> parts;
 private Drawable drawable;

 /**
  * Loading runs inside the constructor, on the event thread when started from main. If loading
  * fails, the error is printed and the fields stay null, so the panel shows only white.
  */
 public SVGDrawableDebugger() {
  setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
  setSize(640, 480);
  setLocationRelativeTo(null);
  setLayout(new BorderLayout());
  add(new PaintPanel(), BorderLayout.CENTER);
  run();
 }

 private void run() {
  try {
   // A relative path, resolved against the working directory.
   File file = new File("./../core-diagrams/src/main/resources/svg/process.svg");

   InputStream input = new FileInputStream(file);
   try {
    SVGDrawableLoader loader = new SVGDrawableLoader();
    parts = loader.createParts(input);
   } finally {
    input.close();
   }

   // A new stream and loader are needed because the first stream has been read to the end and
   // closed.
   input = new FileInputStream(file);
   try {
    SVGDrawableLoader loader = new SVGDrawableLoader();
    drawable = new SVGDrawableFactory(loader.createParts(input)).createDrawable();
   } finally {
    input.close();
   }
  } catch (Exception ex) {
   ex.printStackTrace();
  }
 }

 private void draw(Graphics2D g2) {
  drawDrawable(g2);
 }

 /**
  * Fills and then outlines each part using the graphics' current stroke, not a per-part stroke.
  * For linear gradients of either the batik or the java.awt class, it draws the start-to-end line
  * in black and prints the gradient's transform.
  */
 private void drawParts(Graphics2D g2) {
  if (parts == null) return;
  for (DrawablePart part : parts) {
   Shape shape = part.getShape();

   Paint fill = part.getFillPaint();
   if (fill != null) {
    g2.setPaint(fill);
    g2.fill(shape);
   }

   Paint stroke = part.getStrokePaint();
   if (stroke != null) {
    g2.setPaint(stroke);
    g2.draw(shape);
   }

   if (fill instanceof LinearGradientPaint) {
    LinearGradientPaint batikGradient = (LinearGradientPaint) fill;
    Line2D line = new Line2D.Double(batikGradient.getStartPoint(), batikGradient.getEndPoint());
    System.out.println(batikGradient.getTransform());
    g2.setColor(Color.BLACK);
    g2.draw(line);
   }
   if (fill instanceof java.awt.LinearGradientPaint) {
    java.awt.LinearGradientPaint awtGradient = (java.awt.LinearGradientPaint) fill;
    Line2D line = new Line2D.Double(awtGradient.getStartPoint(), awtGradient.getEndPoint());
    System.out.println(awtGradient.getTransform());
    g2.setColor(Color.BLACK);
    g2.draw(line);
   }

  }
 }

 private void drawDrawable(Graphics2D g2) {
  if (drawable == null) return;
  // The shape count, the shapes and the paints are all requested with the same bounds, so every
  // index refers to one layout.
  Rectangle bounds = new Rectangle(10, 10, 200, 200);
  for (int i = 0; i < drawable.getShapeCount(bounds); i++) {
   Shape shape = drawable.getShape(i, bounds);

   Paint fill = drawable.getPaint(Drawable.PaintMode.FILL, i, bounds);
   if (fill != null) {
    g2.setPaint(fill);
    g2.fill(shape);
   }

   Paint strokePaint = drawable.getPaint(Drawable.PaintMode.STROKE, i, bounds);
   Stroke stroke = drawable.getStroke(i);
   // An outline is drawn only when both a stroke paint and a stroke exist for that index.
   if ((strokePaint != null) && (stroke != null)) {
    g2.setStroke(stroke);
    g2.setPaint(strokePaint);
    g2.draw(shape);
   }

  }
 }

 public static void main(String[] args) {
  SwingUtilities.invokeLater(new Runnable() {

   @Override
   public void run() {
    SVGDrawableDebugger frame = new SVGDrawableDebugger();
    frame.setVisible(true);
   }

  });
 }

 private class PaintPanel extends JPanel {

  @Override
  public void paint(Graphics g) {
   Graphics2D g2 = (Graphics2D) g;
   g2.setColor(Color.WHITE);
   g2.fillRect(0, 0, getWidth(), getHeight());

   g2.setColor(Color.BLACK);
   SVGDrawableDebugger.this.draw(g2);
  }
 }
}
