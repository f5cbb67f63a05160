/*
 * Upgrades a version 9 document to version 10 by running the stylesheet at
 * /patch/9/repository-update.xslt over stream through the inherited transform, writing to out.
 * ConfigUpdateFactory hands this manager out for key 9.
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

public class UM9 extends UpdateManager
{
	@Override
	public Version execute(InputStream stream, OutputStream out)
	{
		// The absolute path is resolved from the classpath root, with
		// RepositoryConfigurationFactory only giving the class loader. A missing file gives null.
		InputStream xslt = RepositoryConfigurationFactory.class.getResourceAsStream(
			"/patch/9/repository-update.xslt");

		// TransformerConfigurationException extends TransformerException, so its handler has to
		// precede the general one or the code does not compile.
		try {
			transform(
				stream,
				xslt,
				out);
		} catch (TransformerConfigurationException ex) {
			// The handlers log at SEVERE and rethrow, so the return below runs only on
			// success.
			Logger.getLogger(UM9.class.getName()).
				log(Level.SEVERE, null, ex);
			// The checked cause is wrapped in IllegalStateException because execute declares no
			// checked exceptions.
			throw new IllegalStateException(ex);
		} catch (ParserConfigurationException | SAXException ex) {
			Logger.getLogger(UM9.class.getName()).
				log(Level.SEVERE, null, ex);
			throw new IllegalStateException(ex);
		} catch (TransformerException ex) {
			Logger.getLogger(UM9.class.getName()).
				log(Level.SEVERE, null, ex);
			throw new IllegalStateException(ex);
		}

		// 10 is ConfigUpdateFactory's key for UM10.
		return Version.valueOf("10");
	}

}
