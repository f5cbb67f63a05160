/*
 * Streams a model as SVG text into the caller's stream. The renderer comes from the base class, in
 * the flavor registered for the SVG MIME type and XMLStreamWriter. The listed settings pass to it
 * unconverted, and it writes its XML through a UTF-8 character writer over the stream.
 */
package se.pelrabex.mt.renderer.export;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Writes models as SVG. The settings "width", "height", "fillImgDirectory", "useShadow" and
 * "draw.web.component" go to the SVG renderer as they are.
 */
public class SVGModelImageExporter extends AbstractModelImageExporter {

    private static final String MIME_TYPE = "image/svg+xml";
    private static final List<String> SETTINGS = List.of("width", "height", "fillImgDirectory", "useShadow",
            "draw.web.component");

    @Override
    public FileNameExtensionFilter getFilter() {
        return new FileNameExtensionFilter("SVG", "svg");
    }

    @Override
    public String getMimeType() {
        return MIME_TYPE;
    }

    @Override
    public void write(MTCompleteModel model, MTLanguage language, OutputStream out, Map<?, ?> properties)
            throws IOException {
        ModelRenderer<XMLStreamWriter> renderer = createRenderer(
                getRendererService().getFlavor(MIME_TYPE, XMLStreamWriter.class), model, language, properties);
        for (String setting : SETTINGS) {
            if (properties.get(setting) != null) {
                // Values keep whatever type the caller put in the map, unlike the PNG exporter,
                // which turns its flags into Booleans.
                renderer.setAttribute(setting, properties.get(setting));
            }
        }
        Writer text = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        try {
            XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(text);
            renderer.render(writer);
            // The XML writer is flushed into the character writer first, and then that writer's
            // encoded bytes into the stream. Neither is closed, so the caller's stream stays open.
            writer.flush();
        } catch (XMLStreamException ex) {
            // Wrapped so the method keeps the IOException-only signature of the exporter
            // interface.
            throw new IOException(ex);
        }
        text.flush();
    }
}
