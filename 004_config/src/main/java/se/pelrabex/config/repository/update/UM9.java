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

/**
 * Upgrades version 9 to 10 with the patch 9 stylesheet, reached through key 9 in
 * ConfigUpdateFactory.
 */
public class UM9 extends UpdateManager
{
	@Override
	public Version execute(InputStream stream, OutputStream out)
	{
		InputStream xslt = RepositoryConfigurationFactory.class.getResourceAsStream(
			"/patch/9/repository-update.xslt");

		try {
			transform(
				stream,
				xslt,
				out);
		} catch (TransformerConfigurationException ex) {
			// The handlers only log at SEVERE and never rethrow, so the return below runs on
			// failure as well.
			Logger.getLogger(UM9.class.getName()).
				log(Level.SEVERE, null, ex);
		} catch (ParserConfigurationException | SAXException ex) {
			Logger.getLogger(UM9.class.getName()).
				log(Level.SEVERE, null, ex);
		} catch (TransformerException ex) {
			Logger.getLogger(UM9.class.getName()).
				log(Level.SEVERE, null, ex);
		}

		return Version.valueOf("10");
	}

}
