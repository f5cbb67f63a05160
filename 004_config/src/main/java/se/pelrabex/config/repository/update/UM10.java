/*
 * Upgrades a version 10 document to version 11 by applying the stylesheet at
 * /patch/10/repository-update.xslt with the inherited transform, from stream into out.
 * ConfigUpdateFactory hands out this manager for key 10.
 */
package se.pelrabex.config.repository.update;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.config.xml.UpdateManager;
import se.pelrabex.mt.tools.Version;

public class UM10 extends UpdateManager
{
	@Override
	public Version execute(InputStream stream, OutputStream out)
	{
		// The path is absolute from the classpath root, so the class named here only picks the
		// class loader. A missing resource yields null.
		InputStream xslt = RepositoryConfigurationFactory.class.getResourceAsStream(
			"/patch/10/repository-update.xslt");

		// TransformerConfigurationException extends TransformerException, so its handler must stay
		// above the TransformerException handler, or that handler would be unreachable and the
		// code would not compile.
		try {
			transform(
				stream,
				xslt,
				out);
		} catch (TransformerConfigurationException ex) {
			// All three handlers log alike at SEVERE and rethrow, so 11 is returned only when
			// the transform succeeded.
			Logger.getLogger(UM10.class.getName()).
				log(Level.SEVERE, null, ex);
			// execute declares no checked exceptions, so each failure is wrapped in an unchecked
			// IllegalStateException.
			throw new IllegalStateException(ex);
		} catch (ParserConfigurationException | SAXException ex) {
			Logger.getLogger(UM10.class.getName()).
				log(Level.SEVERE, null, ex);
			throw new IllegalStateException(ex);
		} catch (TransformerException ex) {
			Logger.getLogger(UM10.class.getName()).
				log(Level.SEVERE, null, ex);
			throw new IllegalStateException(ex);
		}

		// The written document is now at version 11, which ConfigUpdateFactory maps to UM11.
		return Version.valueOf("11");
	}

}
