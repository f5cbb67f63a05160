/*
 * Upgrades a version 2 document to version 3. It feeds the input stream and the stylesheet at
 * /patch/2/repository-update.xslt to the inherited transform, which writes to out.
 * ConfigUpdateFactory returns this manager for key 2.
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

public class UM2 extends UpdateManager
{
	@Override
	public Version execute(InputStream stream, OutputStream out)
	{
		// The absolute path is looked up from the classpath root, so using
		// RepositoryConfigurationFactory only decides which class loader searches. A missing file
		// gives null.
		InputStream xslt = RepositoryConfigurationFactory.class.getResourceAsStream(
			"/patch/2/repository-update.xslt");

		// Parser and SAX failures have separate handlers here. TransformerConfigurationException
		// must come before TransformerException, its superclass, or the compiler rejects the later
		// handler as unreachable.
		try {
			transform(
				stream,
				xslt,
				out);
		} catch (TransformerConfigurationException ex) {
			// All four handlers log identically at SEVERE and then rethrow, so 3 is only returned
			// when the transform completed.
			Logger.getLogger(UM2.class.getName()).
				log(Level.SEVERE, null, ex);
			// Wrapping in IllegalStateException carries the checked cause out of execute, whose
			// signature declares no exceptions.
			throw new IllegalStateException(ex);
		} catch (ParserConfigurationException ex) {
			Logger.getLogger(UM2.class.getName()).
				log(Level.SEVERE, null, ex);
			throw new IllegalStateException(ex);
		} catch (SAXException ex) {
			Logger.getLogger(UM2.class.getName()).
				log(Level.SEVERE, null, ex);
			throw new IllegalStateException(ex);
		} catch (TransformerException ex) {
			Logger.getLogger(UM2.class.getName()).
				log(Level.SEVERE, null, ex);
			throw new IllegalStateException(ex);
		}

		// 3 is the next key in ConfigUpdateFactory's map, served by UM3.
		return Version.valueOf("3");
	}

}
