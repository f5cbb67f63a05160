/*
 * Feeds three width and height pairs through each report renderer's private image-resizing method
 * and joins the resulting attributes into one string for comparison. The PDF and DOCX renderers
 * are both expected to turn a plain or px width into the same millimetre length with an automatic
 * height. Both are expected to turn percentages into automatic width and height.
 */
package se.pelrabex.mt.publish.report.generator.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static se.pelrabex.mt.PartTests.runWithPartResources;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.htmlcleaner.TagNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.mt.measurement.Length;
import se.pelrabex.mt.measurement.Unit;

/**
 * The size that a report renderer gives an image of an HTML text view on a 600 x 800 px page,
 * sized 300 x 200, 300px x 200px and 50% x 50%.
 */
class HTMLImageSizeTest {

    private static String sizes(Object renderer) throws Exception {
        StringBuilder sizes = new StringBuilder();
        for (String[] size : new String[][] {{"300", "200"}, {"300px", "200px"}, {"50%", "50%"}}) {
            TagNode image = new TagNode("img");
            image.addAttribute("src", "picture");
            image.addAttribute("width", size[0]);
            image.addAttribute("height", size[1]);
            // getDeclaredMethod on the runtime class finds only a method declared by that exact
            // class, not an inherited one; the method is looked up again on each pass.
            Method resize = renderer.getClass().getDeclaredMethod("resizeHTMLImage", TagNode.class, Length.class, Length.class);
            resize.setAccessible(true);
            resize.invoke(renderer, image, new Length(600, Unit.PX), new Length(800, Unit.PX));
            // Each pass appends "width height, ", so the three passes end with a trailing comma
            // and space, which the expected strings include.
            sizes.append(image.getAttributeByName("width")).append(" ").append(image.getAttributeByName("height")).append(", ");
        }
        return sizes.toString();
    }

    public static class PdfSizes implements Callable<String> {
        @Override
        public String call() throws Exception {
            return sizes(new PDFViewRenderer(null, null, null, null));
        }
    }

    @Test
    void pdfImageSizeMayHaveUnitOrPercent() throws Exception {
        assertEquals("79.375mm auto, 79.375mm auto, auto auto, ", runWithPartResources("052_report", PdfSizes.class));
    }

    @Test
    void docxImageSizeMayHaveUnitOrPercent(@TempDir Path dir) throws Exception {
        assertEquals("79.375mm auto, 79.375mm auto, auto auto, ", sizes(new DOCXViewRenderer(dir, null, null)));
    }
}
