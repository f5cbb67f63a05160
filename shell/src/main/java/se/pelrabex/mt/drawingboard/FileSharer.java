/*
 * Turns a model into shareable files: a PNG image, a PDF report, a Word report or an export file.
 * Each share method makes a file in a fresh temporary folder named after the model's title, fills
 * it through the matching save method or the given export function, and then reveals it; an
 * exception at any step leaves before reveal is reached. Both saveImage and saveWordReport draw
 * the model through createImage, while the PDF goes through the print service of the given
 * Services.
 */
package se.pelrabex.mt.drawingboard;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.docx4j.dml.wordprocessingDrawing.Inline;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.Drawing;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.R;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.mt.measurement.PaperLayout;
import se.pelrabex.mt.measurement.PaperSizeService;
import se.pelrabex.mt.measurement.impl.DefaultPaperLayout;
import se.pelrabex.mt.tools.text.StringUtil;

/**
 * Writes a model as an image, a PDF report, a Word report or an export file. The save methods
 * write to a path the user chose; the share methods write to a temporary folder and show the file
 * there, so that the user can pass it on.
 */
public class FileSharer {

    /**
     * Blank border in pixels on each side of the drawing: a model of 300 by 150 gives an image of
     * 320 by 170.
     */
    private static final int IMAGE_MARGIN = 10;

    /**
     * Width of the model image in a Word report, in EMU (15 cm).
     */
    private static final long WORD_IMAGE_WIDTH = 5400000L;

    /**
     * Owner of the message dialog that reveal shows when the desktop cannot show the file.
     */
    private final JFrame parent;

    public FileSharer(JFrame parent) {
        this.parent = parent;
    }

    /**
     * The file is made first so the image is written into the temporary folder, and reveal runs
     * only when writing succeeded, since an IOException leaves the method before it.
     */
    public void shareImage(MTCompleteModel model) throws IOException {
        File file = createShareFile(model, ".png");
        saveImage(model, file.toPath());
        reveal(file);
    }

    /**
     * Writes the export file with the export function, which writes the model to the file it is
     * given.
     */
    public void shareExportFile(MTCompleteModel model, Consumer<File> exportFunction) throws IOException {
        // The export function gets a path that does not exist yet; as a Consumer it cannot throw a
        // checked exception, so only unchecked ones stop reveal.
        File file = createShareFile(model, ".bmt");
        exportFunction.accept(file);
        reveal(file);
    }

    public void shareWordReport(MTCompleteModel model, Services services) throws IOException {
        File file = createShareFile(model, ".docx");
        saveWordReport(model, services, file.toPath());
        reveal(file);
    }

    public void sharePDFReport(MTCompleteModel model, Services services) throws IOException {
        File file = createShareFile(model, ".pdf");
        savePDFReport(model, services, file.toPath());
        reveal(file);
    }

    /**
     * Writes the model drawn on white, in the current repository's colour scheme and the store's
     * current language, as a PNG image.
     */
    public void saveImage(MTCompleteModel model, Path target) throws IOException {
        // The renderer service comes from the extension framework; when that lookup yields null,
        // createImage throws an IOException and no file is written.
        ImageIO.write(createImage(model, ExtensionFramework.getService(RendererService.class)), "png", target.toFile());
    }

    /**
     * Writes the model as a PDF report on the current paper layout, A4 when none is set.
     */
    public void savePDFReport(MTCompleteModel model, Services services, Path target) throws IOException {
        PaperSizeService paperSizes = ExtensionFramework.getService(PaperSizeService.class);
        // Falls back to DefaultPaperLayout both when the service lookup yields null and when the
        // service has no current layout.
        PaperLayout layout = paperSizes != null && paperSizes.getCurrentLayout() != null
                ? paperSizes.getCurrentLayout() : new DefaultPaperLayout();
        // Failures reported through the callback are gathered here and checked once print returns;
        // only the first becomes the cause of the IOException, and later ones are dropped.
        List<Exception> failures = new ArrayList<>();
        List<MTModelHeader> models = Collections.singletonList(model);
        services.getPrintService().print(models, layout, target.toFile(), new ProgressCallback() {
            @Override
            public void stepProgress(int percent) {
            }

            @Override
            public void exception(Exception ex) {
                failures.add(ex);
            }
        }, Map.of());
        if (!failures.isEmpty()) {
            throw new IOException("The PDF report failed", failures.get(0));
        }
    }

    /**
     * Writes a Word document with the model's title, its image and the titles of its symbols, in
     * the store's current language.
     */
    public void saveWordReport(MTCompleteModel model, Services services, Path target) throws IOException {
        // The language is read once and used for the title, the image's alt text and the symbol
        // titles; the image itself takes its language from the framework's store inside
        // createImage.
        MTLanguage language = services.getStore().getCurrentLanguage();
        BufferedImage image = createImage(model, services.getRendererService());
        // The image is encoded to PNG in memory because docx4j creates the image part from a byte
        // array.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        try {
            WordprocessingMLPackage word = WordprocessingMLPackage.createPackage();
            MainDocumentPart document = word.getMainDocumentPart();
            document.addStyledParagraphOfText("Title", title(model.getTitle(language)));

            BinaryPartAbstractImage imagePart = BinaryPartAbstractImage.createImagePart(word, png.toByteArray());
            // Height keeps the aspect ratio at the fixed width: an 800 by 400 image gives 5400000
            // * 400 / 800 = 2700000 EMU, 7.5 cm. The max guards the division, though createImage
            // never returns a width below 1.
            long height = WORD_IMAGE_WIDTH * image.getHeight() / Math.max(1, image.getWidth());
            // The model's title becomes the alt text; the two ids are fixed numbers, as the
            // document holds this one image.
            Inline inline = imagePart.createImageInline(null, title(model.getTitle(language)), 1, 2,
                    WORD_IMAGE_WIDTH, height, false);
            // WordprocessingML holds a drawing only inside a run inside a paragraph, so the inline
            // is wrapped in Drawing, R and P before it joins the body.
            ObjectFactory factory = new ObjectFactory();
            P paragraph = factory.createP();
            R run = factory.createR();
            Drawing drawing = factory.createDrawing();
            drawing.getAnchorOrInline().add(inline);
            run.getContent().add(drawing);
            paragraph.getContent().add(run);
            document.addObject(paragraph);

            // Collects each non-blank symbol title once, skipping vertices without a symbol. The
            // duplicate check is case-sensitive while the sort is not and is stable, so Task,
            // Start, task becomes Start, Task, task, one paragraph each.
            List<String> symbols = new ArrayList<>();
            for (MTCompleteVertex vertex : model.getVertices()) {
                if (vertex.getSymbol() != null) {
                    String symbol = vertex.getSymbol().getTitle(language);
                    if (symbol != null && !symbol.isBlank() && !symbols.contains(symbol)) {
                        symbols.add(symbol);
                    }
                }
            }
            Collections.sort(symbols, String.CASE_INSENSITIVE_ORDER);
            for (String symbol : symbols) {
                document.addParagraphOfText(symbol);
            }
            word.save(target.toFile());
        } catch (Docx4JException ex) {
            throw new IOException("The Word report failed", ex);
        } catch (Exception ex) {
            if (ex instanceof IOException io) {
                throw io;
            }
            throw new IOException("The Word report failed", ex);
        }
    }

    /**
     * Suppresses the unchecked warning from assigning the created renderer to a renderer of
     * Graphics2D.
     */
    @SuppressWarnings("unchecked")
    private static BufferedImage createImage(MTCompleteModel model, RendererService rendererService) throws IOException {
        if (rendererService == null) {
            throw new IOException("No renderer service");
        }
        ModelRenderer<Graphics2D> renderer = rendererService.createModelRenderer(rendererService.getDefaultFlavor());
        if (renderer == null) {
            throw new IOException("No model renderer");
        }
        // Colour scheme and language come from the framework's store, not from the service passed
        // in; the store must have a current repository.
        MTStore store = ExtensionFramework.getStore();
        renderer.setColorScheme(store.getCurrentRepository().getCurrentColorScheme());
        renderer.setLanguages(List.of(store.getCurrentLanguage()));
        // The dimension is read after the model is set, as it is the size of that model.
        renderer.setModel(model);
        Dimension size = renderer.getDimension();
        // TYPE_INT_RGB has no alpha and starts black, hence the white fill below; the max keeps
        // each side at least 1 pixel, which BufferedImage requires.
        BufferedImage image = new BufferedImage(Math.max(1, size.width + 2 * IMAGE_MARGIN),
                Math.max(1, size.height + 2 * IMAGE_MARGIN), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // Shifts the origin so the renderer, drawing from 0,0, lands inside the margin.
            g.translate(IMAGE_MARGIN, IMAGE_MARGIN);
            renderer.render(g);
        } finally {
            // Releases the graphics context even when rendering throws.
            g.dispose();
        }
        return image;
    }

    private static String title(String title) {
        return title == null ? "" : title;
    }

    /**
     * @return a new file named after the model in a new temporary folder
     */
    private static File createShareFile(MTCompleteModel model, String extension) throws IOException {
        // Characters not allowed in file names are stripped; a title that is missing, empty or
        // blank afterwards gives the name model, so an untitled model shares as model.png.
        String name = StringUtil.stripFileNameOfInvalidCharacters(title(model.getTitle()));
        if (name.isBlank()) {
            name = "model";
        }
        // A new folder per call keeps two shares of the same model from overwriting each other.
        File folder = Files.createTempDirectory("drawing-board-share").toFile();
        // Deletion on exit runs in reverse order of registration, so the file, registered after
        // the folder, goes first and leaves the folder empty, which it must be to be deleted.
        folder.deleteOnExit();
        File file = new File(folder, name + extension);
        file.deleteOnExit();
        return file;
    }

    /**
     * Shows the file in the desktop's file manager, or opens its folder where the desktop cannot
     * point at a file; without a desktop the user is told where the file is.
     */
    private void reveal(File file) throws IOException {
        if (Desktop.isDesktopSupported()) {
            Desktop desktop = Desktop.getDesktop();
            if (desktop.isSupported(Desktop.Action.BROWSE_FILE_DIR)) {
                // An IOException from the desktop call reaches the caller of the share method.
                desktop.browseFileDirectory(file);
                return;
            }
            if (desktop.isSupported(Desktop.Action.OPEN)) {
                desktop.open(file.getParentFile());
                return;
            }
        }
        // The dialog is posted to the event thread, so reveal may be called from any thread; it
        // shows the file's absolute path.
        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(parent, file.getAbsolutePath()));
    }
}
