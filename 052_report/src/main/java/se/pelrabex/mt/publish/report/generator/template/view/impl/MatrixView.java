/*
 * Supplies the picture for one matrix block of a report, looking up a pre-rendered matrix image
 * named by the matrix UUID and the language UUID. A renderer visits the view through render, then
 * asks createPicture for an SVG or PNG depending on the MIME type. The chosen branch resolves the
 * image file under a "matrices" directory near imgDir, reads its natural size from the file, and
 * caps each axis at the given maximum. If the size cannot be read, the maximum width and height
 * are used as the picture size instead.
 */
package se.pelrabex.mt.publish.report.generator.template.view.impl;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.measurement.Length;
import se.pelrabex.mt.measurement.Unit;
import se.pelrabex.mt.publish.report.generator.template.view.IPictureBlockView;
import se.pelrabex.mt.publish.report.generator.template.view.IViewRenderer;
import se.pelrabex.mt.publish.report.generator.template.view.Picture;

public class MatrixView implements IPictureBlockView {

    private final MTCompleteModel model;
    private final String matrixUUID;
    private final MTLanguage language;

    public MatrixView(String matrixUUID, MTCompleteModel model, MTLanguage language)
    {
        this.model = model;
        this.matrixUUID = matrixUUID;
        this.language = language;
    }


    /**
     * The view has no children, so the renderer is only told that it entered and left this block.
     */
    @Override
    public void render(IViewRenderer renderer) throws Exception
    {
        renderer.enter(this);
        renderer.exit(this);
    }

    /**
     * The caption text plays no part in a matrix picture; the call goes to the four-argument
     * overload.
     */
    @Override
    public Picture createPicture(Path imgDir, String mimeType, Length maxWidth, Length maxHeight, String text) throws IOException
    {
        return createPicture(imgDir, mimeType, maxWidth, maxHeight);
    }

    @Override
    public Picture createPicture(Path imgDir,
            String mimeType, Length maxWidth, Length maxHeight) throws IOException
    {
        // Any MIME type other than SVG, including null, gets the PNG image.
        if ("image/svg+xml".equals(mimeType))
        {
            return createMatrixSVG(imgDir, maxWidth, maxHeight);
        }
        return createMatrixPNG(imgDir, maxWidth, maxHeight);
    }

    private Picture createMatrixSVG(Path imgDir, Length maxWidth,
                    Length maxHeight)
    {
        // SVG matrices live two levels above imgDir, while PNG matrices are looked up one level
        // above it.
        Path matrixDir = imgDir
                        .getParent()
                        .getParent()
                        .resolve("matrices");
        Path matrix = matrixDir.resolve(String.format("matrix-%s-%s.svg",
                        matrixUUID, language.getUUID()));
        ImageDimension dim = findSVGSize(matrix);
        if (dim == null)
        {
            return new Picture(matrix, "image/svg+xml", maxWidth, maxHeight);
        }
        // Each axis is capped on its own, so the aspect ratio is not kept: an 800x300 px image
        // with a 600x600 px limit becomes 600x300.
        Length width = dim.width.get(Unit.PX) > maxWidth.get(Unit.PX) ? maxWidth : dim.width;
        Length height = dim.height.get(Unit.PX) > maxHeight.get(Unit.PX) ? maxHeight : dim.height;
        return new Picture(matrix, "image/svg+xml", width,
                        height);
    }

    private Picture createMatrixPNG(Path imgDir, Length maxWidth, Length maxHeight)
    {
        Path matrixDir = imgDir
                        .getParent()
                        .resolve("matrices");
        Path matrixPath = matrixDir.resolve(
                        String.format("matrix-%s-%s.png", matrixUUID, language
                                        .getUUID()));
        ImageDimension dim = findPNGSize(matrixPath);
        if (dim == null)
        {
            return new Picture(matrixPath, "image/png", maxWidth, maxHeight);
        }
        Length width = dim.width.get(Unit.PX) > maxWidth.get(Unit.PX) ? maxWidth : dim.width;
        Length height = dim.height.get(Unit.PX) > maxHeight.get(Unit.PX) ? maxHeight : dim.height;
        return new Picture(matrixPath, "image/png", width,
                        height);
    }

    /**
     * Each pattern captures the quoted attribute value as group 1, without the quotes.
     */
    private static final Pattern WIDTH_PATTERN = Pattern.compile(
                    "width=\\\"([^\\\"]*)\\\"");
    private static final Pattern HEIGHT_PATTERN = Pattern.compile(
                    "height=\\\"([^\\\"]*)\\\"");

    /**
     * Returns null when the file cannot be read or when either attribute is never seen; callers
     * then use the maximum size.
     */
    private static ImageDimension findSVGSize(Path file)
    {
        String width = null;
        String height = null;
        try
        {
            try (BufferedReader reader = Files.newBufferedReader(file))
            {
                String line;
                // Reading stops at end of file or once both values are set. Until then a later
                // line that matches can overwrite a value found earlier.
                while (((line = reader.readLine()) != null) && (width == null || height == null))
                {
                    Matcher m = WIDTH_PATTERN.matcher(line);
                    if (m.find())
                    {
                        width = m.group(1);
                    }
                    m = HEIGHT_PATTERN.matcher(line);
                    if (m.find())
                    {
                        height = m.group(1);
                    }
                }
            }
        }
        catch (IOException ex)
        {
            Logger.getLogger(MatrixView.class.getName()).log(Level.SEVERE,
                            "Failed to read svg size", ex);
            return null;
        }
        if (width != null && height != null)
        {
            // The captured text, which may carry a unit suffix, is handed to Length as it is.
            return new ImageDimension(new Length(width), new Length(height));
        }
        return null;
    }

    private static ImageDimension findPNGSize(Path file)
    {
        try
        {
            // An IOException here is logged and turns into a null result, so the caller falls back
            // to the maximum size.
            BufferedImage img = ImageIO.read(file.toUri().toURL());
            return new ImageDimension(
                            new Length(img.getWidth(), Unit.PX),
                            new Length(img.getHeight(), Unit.PX));
        }
        catch (IOException ex)
        {
            Logger.getLogger(MatrixView.class.getName()).log(Level.SEVERE,
                            "Failed to read png size", ex);
            return null;
        }
    }

    private static class ImageDimension
    {

        public final Length width;
        public final Length height;

        public ImageDimension(Length width, Length height)
        {
            this.width = width;
            this.height = height;
        }
    }
}
