/*
 * Migrates a profile by applying the bundled XSLT stylesheet at /patch/2/profile-update.xslt to
 * the input stream and writing the result to os. It then reports 3 as the new version. Each
 * checked parser or transform failure is logged at SEVERE and rethrown as IllegalStateException,
 * so a failed migration returns no version.
 */
package se.pelrabex.config.application.update;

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

class UM2 extends UpdateManager
{

    @Override
    public Version execute(InputStream isGivenProfile, OutputStream os)
    {
        // The stylesheet is loaded through RepositoryConfigurationFactory's class with an absolute
        // resource path; getResourceAsStream returns null when the resource is absent.
        InputStream xslt = RepositoryConfigurationFactory.class.getResourceAsStream("/patch/2/profile-update.xslt");
        try
        {
            transform(isGivenProfile, xslt, os);
        }
        catch (TransformerConfigurationException ex)
        {
            Logger.getLogger(UM2.class.getName()).log(Level.SEVERE, null, ex);
            throw new IllegalStateException(ex);
        }
        catch (ParserConfigurationException ex)
        {
            Logger.getLogger(UM2.class.getName()).log(Level.SEVERE, null, ex);
            throw new IllegalStateException(ex);
        }
        catch (SAXException ex)
        {
            Logger.getLogger(UM2.class.getName()).log(Level.SEVERE, null, ex);
            throw new IllegalStateException(ex);
        }
        catch (TransformerException ex)
        {
            Logger.getLogger(UM2.class.getName()).log(Level.SEVERE, null, ex);
            throw new IllegalStateException(ex);
        }
        // Reached only after transform succeeds; ProfileUpdateFactory maps the reported version 3
        // to UM3.
        return Version.valueOf("3");
    }

}
