/*
 * Fetches the Batik image writer registry singleton and asks it for the writer registered for the
 * PNG MIME type.
 */
package se.pelrabex.fop;

import org.apache.batik.ext.awt.image.spi.ImageWriter;
import org.apache.batik.ext.awt.image.spi.ImageWriterRegistry;

/**
 * Looks up the Batik PNG image writer.
 */
public class App 
{
    public static void main(String[] args) throws Exception {

    	ImageWriterRegistry reg = ImageWriterRegistry.getInstance();
        ImageWriter writer = reg.getWriterFor("image/png");
	}
}
