/*
 * Upgrades a version 11 document to version 12 by running the stylesheet at
 * /patch/11/repository-update.xslt through the inherited transform, reading stream and writing
 * out. It is the last step mapped in ConfigUpdateFactory.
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

public class UM11 extends UpdateManager
{
	@Override
	public Version execute(InputStream stream, OutputStream out)
	{
		// The leading slash resolves the path from the classpath root rather than from this
		// package. getResourceAsStream returns null when nothing is found.
		InputStream xslt = RepositoryConfigurationFactory.class.getResourceAsStream(
			"/patch/11/repository-update.xslt");

		// The subclass TransformerConfigurationException is caught before its parent
		// TransformerException; swapping the handlers would make the later one unreachable.
		try {
			transform(
				stream,
				xslt,
				out);
		} catch (TransformerConfigurationException ex) {
			// Every handler rethrows, so 12 is only returned when the transform succeeded.
			Logger.getLogger(UM11.class.getName()).
				log(Level.SEVERE, null, ex);
			// The checked cause is wrapped in IllegalStateException because execute has no throws
			// clause.
			throw new IllegalStateException(ex);
		} catch (ParserConfigurationException | SAXException ex) {
			Logger.getLogger(UM11.class.getName()).
				log(Level.SEVERE, null, ex);
			throw new IllegalStateException(ex);
		} catch (TransformerException ex) {
			Logger.getLogger(UM11.class.getName()).
				log(Level.SEVERE, null, ex);
			throw new IllegalStateException(ex);
		}

		// 12 has no entry in ConfigUpdateFactory's map, so looking it up there gives null.
		return Version.valueOf("12");
	}

}
