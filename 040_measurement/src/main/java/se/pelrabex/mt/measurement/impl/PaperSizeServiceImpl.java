/*
 * Supplies the list of standard paper sizes, holds one current layout behind synchronized getter
 * and setter, and offers factory methods that build the default layout, margin and size
 * implementations. A setup object is created with this service passed in. The current layout
 * starts as a DefaultPaperLayout built with no arguments.
 */
package se.pelrabex.mt.measurement.impl;

import java.util.List;

import se.pelrabex.mt.measurement.Length;
import se.pelrabex.mt.measurement.PaperLayout;
import se.pelrabex.mt.measurement.PaperLayoutSetup;
import se.pelrabex.mt.measurement.PaperMargins;
import se.pelrabex.mt.measurement.PaperOrientation;
import se.pelrabex.mt.measurement.PaperSize;
import se.pelrabex.mt.measurement.PaperSizeService;

public class PaperSizeServiceImpl implements PaperSizeService {
   
   private PaperLayout layout = new DefaultPaperLayout();

   public List<PaperSize> getSizes() {
      return StandardPaperSizes.getStandardSizes();
   }

   
   public synchronized PaperLayout getCurrentLayout() {
      return layout;
   }
   

   public synchronized void setCurrentLayout(PaperLayout layout) {
      this.layout = layout;
   }


   public PaperLayout createLayout(PaperSize size, PaperOrientation orientation, PaperMargins margins) {
      return new DefaultPaperLayout(size, orientation, margins);
   }


   public PaperMargins createMargins(Length topMargin, Length bottomMargin, Length leftMargin, Length rightMargin) {
      // The parameters arrive as top, bottom, left, right but are passed to the constructor as
      // left, right, top, bottom.
      return new DefaultPaperMargins(leftMargin, rightMargin, topMargin, bottomMargin);
   }


   public PaperSize createSize(String name, Length width, Length height) {
      return new DefaultPaperSize(name, width, height);
   }
   
   
   public PaperLayoutSetup createPaperLayoutSetup() {
      return new PaperLayoutSetupImpl(this);
   }
}
