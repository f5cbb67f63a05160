/*
 * Applies the bundled /patch/3/profile-update.xslt stylesheet to the given profile stream, writes
 * the result to os and reports version 4. Parser, SAX and transform failures are logged at SEVERE
 * and rethrown as IllegalStateException, so a failed step never returns a version.
 */
package se.pelrabex.config.application.update;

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

class UM3 extends UpdateManager
{

    @Override
    public Version execute(InputStream isGivenProfile, OutputStream os)
    {
        InputStream xslt = RepositoryConfigurationFactory.class.getResourceAsStream("/patch/3/profile-update.xslt");
        try
        {
            transform(isGivenProfile, xslt, os);
        }
        catch (ParserConfigurationException | SAXException | TransformerException ex)
        {
            Logger.getLogger(UM3.class.getName()).log(Level.SEVERE, null, ex);
            throw new IllegalStateException(ex);
        }
        // ProfileUpdateFactory's map has no entry for 4.
        return Version.valueOf("4");
    }

}
