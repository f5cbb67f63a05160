/*
 * Fills an MTImage from its XML element. image-name sets the name, and image-data is Base64 text
 * decoded into bytes and then into a BufferedImage. There are no nested blocks, so peek does
 * nothing.
 */
package se.pelrabex.mt.xml;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.xml.ElementInfo;
import se.pelrabex.extensions.xml.ReferenceResolver;
import se.pelrabex.extensions.xml.TypeResolver;
import se.pelrabex.mt.tools.text.Base64;

public class ImageReader extends AbstractEntityReader<MTImage> {

    public ImageReader(MTStore store, Map<String, Object> hints, Map<String, MTLanguage> languageMap, ReferenceResolver referenceResolver, TypeResolver typeResolver) {
        super(store, hints, languageMap, referenceResolver, typeResolver);
    }

    @Override
    protected ElementInfo.EntityType getElementType() {
        return ElementInfo.EntityType.IMAGE;
    }

    @Override
    public void peek(String tagName, Map<String, String> attributes) {
    }

    @Override
    public void read(String tagName, Map<String, String> attributes, String value) {
        switch (tagName) {
            case "image-name":
                getEntity().setName(value);
                break;
            case "image-data":
                getEntity().setImageData(toImage(value));
                break;
            default:
                break;
        }
    }

    /**
     * ImageIO.read returns null when no installed reader recognises the bytes. An IOException is
     * logged and also yields null, so the image data may be set to null instead of the import
     * failing.
     */
    private BufferedImage toImage(String data) {
        try {
            byte[] byteData = Base64.decode(data);
            ByteArrayInputStream bais = new ByteArrayInputStream(byteData);
            return ImageIO.read(bais);
        } catch (IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }
}
