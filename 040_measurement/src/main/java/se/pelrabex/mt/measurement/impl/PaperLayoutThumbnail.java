/*
 * Draws a small preview of a paper layout: a white page with a grey drop shadow, a black outline
 * and a dashed rectangle marking the margins. setLayout reduces a layout to a page aspect ratio
 * and four margin fractions, held in fields that paintComponent reads on each repaint.
 * paintComponent fits a page of that ratio, centred, inside the panel less a 10-pixel inset, then
 * insets it by the margin fractions. Because only ratios are stored, the drawing scales with the
 * panel size.
 */
package se.pelrabex.mt.measurement.impl;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JPanel;

import se.pelrabex.mt.measurement.PaperLayout;
import se.pelrabex.mt.measurement.PaperMargins;
import se.pelrabex.mt.measurement.PaperOrientation;
import se.pelrabex.mt.measurement.Unit;

public class PaperLayoutThumbnail extends JPanel {
   
   /**
    * Page width divided by height. It stays 1.0 until setLayout runs, so a square page is drawn
    * before any layout is given.
    */
   private double paperRatio = 1.0;
   /**
    * Margins are stored as fractions of the page width (left, right) or height (top, bottom), so
    * they scale to any drawn page size.
    */
   private double leftMarginRatio = 0;
   private double rightMarginRatio = 0;
   private double topMarginRatio = 0;
   private double bottomMarginRatio = 0;

   public PaperLayoutThumbnail() {
      // Not opaque, so the parent's background shows around the page.
      this.setOpaque(false);
   }

   public void setLayout(PaperLayout layout) {
      double width = layout.getContentWidth().get(Unit.PX);
      double height = layout.getContentHeight().get(Unit.PX);
      // Landscape swaps the dimensions, so the ratio describes the page as it lies. For example,
      // 210 by 297 becomes 297 by 210, a ratio of about 1.41. The margins are then divided by the
      // swapped sides.
      if (layout.getOrientation() == PaperOrientation.LANDSCAPE) {
         double tmp = height;
         height = width;
         width = tmp;
      }
      PaperMargins margins = layout.getMargins();
      paperRatio = width / height;
      leftMarginRatio = margins.getLeftMargin().get(Unit.PX) / width;
      rightMarginRatio = margins.getRightMargin().get(Unit.PX) / width;
      topMarginRatio = margins.getTopMargin().get(Unit.PX) / height;
      bottomMarginRatio = margins.getBottomMargin().get(Unit.PX) / height;
      // Repaint so the new ratios are drawn.
      repaint();
   }


   protected void paintComponent(Graphics g) {
      Graphics2D g2 = (Graphics2D)g;
      
      Rectangle bounds = new Rectangle(0, 0, getWidth(), getHeight());
      int margin = 10;
      bounds.x += margin;
      bounds.y += margin;
      // Clamped at zero so a panel narrower or shorter than 20 pixels gives an empty area rather
      // than a negative size.
      bounds.width = Math.max(0, bounds.width - 2 * margin);
      bounds.height = Math.max(0, bounds.height - 2 * margin);
      Rectangle paper = getBounds(bounds, paperRatio);
      Rectangle margins = getMargins(paper, leftMarginRatio, rightMarginRatio, topMarginRatio, bottomMarginRatio);

      Rectangle shadow = new Rectangle(paper);
      // The shadow is offset 5 pixels down and right and filled before the page, so only an
      // L-shaped strip of it stays visible.
      shadow.x += margin / 2;
      shadow.y += margin / 2;
      g2.setColor(Color.LIGHT_GRAY);
      g2.fill(shadow);
      g2.setColor(Color.WHITE);
      g2.fill(paper);
      
      g2.setColor(Color.LIGHT_GRAY);
      // Dashed line: 4 pixels drawn, 2 skipped.
      g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[]{4, 2}, 0));
      g2.draw(margins);

      g2.setColor(Color.BLACK);
      g2.setStroke(new BasicStroke(1));
      g2.draw(paper);
   }
   
   
   /**
    * Returns the largest rectangle with the given width-to-height ratio that fits in bounds,
    * centred there. For example, a 200x100 area (ratio 2) with ratio 0.707 takes the height
    * branch: width 70, height 100, x = bounds.x + 100 - 35.
    */
   private static Rectangle getBounds(Rectangle bounds, double ratio) {
      int width = bounds.width;
      int height = bounds.height;
      double areaRatio = (double)width / (double)height;
      Rectangle paper = new Rectangle();
      if (ratio == 1.0) {
         paper.width = paper.height = Math.min(width, height);
      }
      else if (ratio > areaRatio) {
         paper.width = width;
         paper.height = (int)((double)width / ratio);
      }
      else {
         paper.width = (int)((double)height * ratio);
         paper.height = height;
      }
      paper.x = bounds.x + width/2 - paper.width / 2;
      paper.y = bounds.y + height/2 - paper.height / 2;
      return paper;
   }
   
   
   /**
    * Each edge moves inward by its fraction of the page side, truncated to whole pixels. For
    * example, a width of 70 with a left fraction of 0.1 gives an offset of 7.
    */
   private static Rectangle getMargins(Rectangle bounds, double leftMarginRatio, double rightMarginRatio, double topMarginRatio, double bottomMarginRatio) {
      int leftx = bounds.x + (int)((double)bounds.width * leftMarginRatio);
      int rightx = bounds.x + bounds.width - (int)(bounds.width * rightMarginRatio);
      int topy = bounds.y + (int)(bounds.height * topMarginRatio);
      int bottomy = bounds.y + bounds.height - (int)(bounds.height * bottomMarginRatio);
      return new Rectangle(leftx, topy, rightx - leftx, bottomy - topy);
   }

}
