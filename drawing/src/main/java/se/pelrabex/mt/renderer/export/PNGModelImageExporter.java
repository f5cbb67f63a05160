/*
 * Renders a model onto an in-memory RGB image and encodes it as PNG into the caller's stream. It
 * takes a renderer of the service's default flavor from the base class and passes the two flag
 * settings to it as boolean attributes. The image is sized from the renderer's dimension and gets
 * a white background before the model is drawn.
 */
package se.pelrabex.mt.renderer.export;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.filechooser.FileNameExtensionFilter;

import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Writes models as PNG pictures of their drawn size on white. The settings "use.shadows" and
 * "draw.web.component" are taken as flags.
 */
public class PNGModelImageExporter extends AbstractModelImageExporter {

    @Override
    public FileNameExtensionFilter getFilter() {
        return new FileNameExtensionFilter("PNG", "png");
    }

    @Override
    public String getMimeType() {
        return "image/png";
    }

    @Override
    public void write(MTCompleteModel model, MTLanguage language, OutputStream out, Map<?, ?> properties)
            throws IOException {
        ModelRenderer<Graphics2D> renderer = createRenderer(getRendererService().getDefaultFlavor(), model, language,
                properties);
        for (String flag : new String[] {"use.shadows", "draw.web.component"}) {
            if (properties.get(flag) != null) {
                // Parsed with Boolean.valueOf, so any value other than "true" in any case, e.g.
                // "yes" or "1", turns the flag off.
                renderer.setAttribute(flag, Boolean.valueOf(properties.get(flag).toString()));
            }
        }
        Dimension size = renderer.getDimension();
        // Zero or negative sizes are raised to 1 because BufferedImage rejects them, so an empty
        // drawing yields a 1×1 white image. TYPE_INT_RGB has no alpha, which is why the background
        // is filled white explicitly.
        BufferedImage image = new BufferedImage(Math.max(1, size.width), Math.max(1, size.height),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = image.createGraphics();
        try {
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(Color.WHITE);
            g2.fillRect(0, 0, image.getWidth(), image.getHeight());
            renderer.render(g2);
        } finally {
            g2.dispose();
        }
        // The stream is written to but not closed; the caller keeps ownership of it.
        ImageIO.write(image, "png", out);
    }
}
