/*
 * Upgrades a version 1 document to version 2. It runs the stylesheet at
 * /patch/1/repository-update.xslt through the inherited transform, reading from stream and writing
 * to out.
 */
package se.pelrabex.config.repository.update;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.config.xml.UpdateManager;
import se.pelrabex.mt.tools.Version;

class UM1 extends UpdateManager
{
	@Override
	public Version execute(InputStream stream, OutputStream out)
	{
		// The leading slash makes the path absolute from the classpath root, so
		// RepositoryConfigurationFactory only selects the class loader. A missing resource gives
		// null here.
		InputStream xslt = RepositoryConfigurationFactory.class.getResourceAsStream(
			"/patch/1/repository-update.xslt");

		try {
			transform(
				stream,
				xslt,
				out);
		} catch (ParserConfigurationException | SAXException | TransformerException ex) {
			// Failures are logged and then raised, so 2 is only returned after a successful transform.
			Logger.getLogger(UM1.class.getName()).log(Level.SEVERE, null, ex);
			// Wrapping in the unchecked IllegalStateException lets checked parser and transformer
			// exceptions leave execute, which declares none.
			throw new IllegalStateException(ex);
		}

		return Version.valueOf("2");
	}

}
