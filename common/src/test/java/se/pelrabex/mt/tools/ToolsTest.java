package se.pelrabex.mt.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.mt.tools.text.AlphaNumLocaleComparator;
import se.pelrabex.mt.tools.text.GenericAlphaNumComparator;
import se.pelrabex.mt.tools.text.HTMLPainter;
import se.pelrabex.mt.tools.text.TextPainter;

/**
 * The lists of the user interface sort their entries with the alphanumeric comparators, and icons
 * are opened through "icon:" URLs from the images bundled on the class path.
 */
class ToolsTest {

    @TempDir
    Path dir;

    @Test
    void listEntriesSortByTheirNumbers() {
        List<String> titles = new ArrayList<>(List.of("Step 10", "step 2", "Step 1", "Step 2", "Step 01a", "Step"));
        titles.sort(new GenericAlphaNumComparator<String>(t -> t));
        assertEquals(List.of("Step", "Step 1", "Step 01a", "Step 2", "step 2", "Step 10"), titles);

        List<String> swedish = new ArrayList<>(List.of("Ärta 2", "Ångest", "Zebra", "Ärta 10"));
        swedish.sort(new AlphaNumLocaleComparator(Collator.getInstance(new Locale("sv", "SE"))));
        assertEquals(List.of("Zebra", "Ångest", "Ärta 2", "Ärta 10"), swedish);
    }

    @Test
    void iconUrlOpensTheBundledImage() throws IOException {
        Path icons = Files.createDirectories(dir.resolve("icons/o16"));
        BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, Color.BLACK.getRGB());
        ImageIO.write(image, "png", icons.resolve("check.png").toFile());

        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        try (URLClassLoader bundle = new URLClassLoader(new URL[] {dir.toUri().toURL()}, previous)) {
            Thread.currentThread().setContextClassLoader(bundle);
            assertEquals(Files.size(icons.resolve("check.png")), read(URLS.createURL("icon:t16/check.png")).length);

            BufferedImage styled = ImageIO.read(URLS.createURL("icon:t16/color1=ff0000/check.png"));
            assertEquals(0xffff0000, styled.getRGB(0, 0));
            assertEquals(0, styled.getRGB(1, 0) >>> 24);

            assertThrows(FileNotFoundException.class, () -> read(URLS.createURL("icon:t16/missing.png")));
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    @Test
    void wordWiderThanTheBoxTakesOneLine() {
        Font font = new Font(Font.DIALOG, Font.PLAIN, 12);
        assertEquals(TextPainter.calculateDimension("Wide", new Rectangle(0, 0, 200, 20), font, null, false).height,
                TextPainter.calculateDimension("Wide", new Rectangle(0, 0, 1, 20), font, null, false).height);
    }

    @Test
    void linkAreaCoversThePaintedLink() {
        // The client's look and feel gives text panes another font than a new graphics has
        Object paneFont = UIManager.get("EditorPane.font");
        UIManager.put("EditorPane.font", new FontUIResource(Font.SANS_SERIF, Font.PLAIN, 14));
        try {
            String html = "<html><body><a href=\"http://example.com\">WWWWWWWWWW</a></body></html>";
            Rectangle bounds = new Rectangle(0, 0, 400, 40);
            BufferedImage image = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            new HTMLPainter().drawHTML(g, bounds, html);
            g.dispose();
            int right = 0;
            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) {
                    if (image.getRGB(x, y) >>> 24 != 0) {
                        right = x + 1;
                    }
                }
            }

            Map<Rectangle, String> links = new HTMLPainter().getAnchorPositions(html, bounds);
            assertEquals(List.of("http://example.com"), List.copyOf(links.values()));
            Rectangle link = links.keySet().iterator().next();
            assertEquals(right, link.x + link.width, 2, "the link's right edge");
        } finally {
            UIManager.put("EditorPane.font", paneFont);
        }
    }

    private static byte[] read(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        }
    }
}
