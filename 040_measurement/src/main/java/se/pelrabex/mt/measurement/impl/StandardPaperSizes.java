/*
 * Defines named ISO A, B and C sizes and the US Letter, Legal and Tabloid sizes as shared
 * constants, each given portrait-first as width then height, in strings with a unit.
 * getStandardSizes returns one list of all thirteen, in a fixed order starting with A4.
 */
package se.pelrabex.mt.measurement.impl;

import java.util.Arrays;
import java.util.List;

import se.pelrabex.mt.measurement.PaperSize;

public class StandardPaperSizes {
   
   public static final PaperSize A4 = new DefaultPaperSize("A4", "210mm", "297mm");
   public static final PaperSize A6 = new DefaultPaperSize("A6", "105mm", "148mm");
   public static final PaperSize A5 = new DefaultPaperSize("A5", "148mm", "210mm");
   public static final PaperSize A3 = new DefaultPaperSize("A3", "297mm", "420mm");


   public static final PaperSize B5 = new DefaultPaperSize("B5", "176mm", "250mm");
   public static final PaperSize B4 = new DefaultPaperSize("B4", "250mm", "353mm");
   public static final PaperSize B3 = new DefaultPaperSize("B3", "353mm", "500mm");
   
   public static final PaperSize C6 = new DefaultPaperSize("C6", "114mm", "162mm");
   public static final PaperSize C5 = new DefaultPaperSize("C5", "162mm", "229mm");
   public static final PaperSize C4 = new DefaultPaperSize("C4", "229mm", "324mm");
   
   public static final PaperSize LETTER = new DefaultPaperSize("Letter", "8.5in", "11in");
   public static final PaperSize LEGAL = new DefaultPaperSize("Legal", "8.5in", "14in");
   public static final PaperSize TABLOID = new DefaultPaperSize("Tabloid", "11in", "17in");
   
   /**
    * Arrays.asList gives a fixed-size list backed by the array: add and remove throw
    * UnsupportedOperationException. Every caller receives this same instance.
    */
   private static final List<PaperSize> standardSizes = Arrays.asList(new PaperSize[] {
      A4, A6, A5, A3, B5, B4, B3, C6, C5, C4, LETTER, LEGAL, TABLOID} );
   
   public static List<PaperSize> getStandardSizes() {
      return standardSizes;
   }

}
