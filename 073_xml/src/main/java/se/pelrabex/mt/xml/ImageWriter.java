/*
 * Writes an MTImage as a root element with a uuid attribute and a last-modified attribute fixed at
 * 0. It then writes the image name and the pixels encoded as PNG and then Base64, which is the
 * form ImageReader decodes.
 */
package se.pelrabex.mt.xml;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.xml.ElementInfo;
import se.pelrabex.mt.tools.text.Base64;

public class ImageWriter extends AbstractEntityWriter<MTImage> {

    public ImageWriter(MTStore store, Map<String, Object> hints, List<MTLanguage> languages) {
        super(store, hints, languages);
    }

    @Override
    protected ElementInfo.EntityType getElementType() {
        return ElementInfo.EntityType.IMAGE;
    }

    @Override
    public void writeEntity(XMLStreamWriter w, MTImage image) throws XMLStreamException {
        writeStartRoot(w);
        writeAttribute(w, "uuid", image.getUUID());
        writeAttribute(w, "last-modified", Long.toString(0));
        writeSimpleElement(w, "image-name", image.getName());
        writeSimpleElement(w, "image-data", dataString(image));
        writeEndElement(w);
    }

    /**
     * Any exception from encoding, including the one ImageIO.write throws for a null image, is
     * logged, and an empty string is written in its place so the rest of the element is still
     * produced.
     */
    private String dataString(MTImage image){
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(image.getImageData(), "png", baos);
            return Base64.encodeBytes(baos.toByteArray());
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            return "";
        }
    }
}
