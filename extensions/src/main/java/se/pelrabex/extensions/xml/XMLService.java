package se.pelrabex.extensions.xml;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;

/**
 * Gives access to the XML tools of the platform.
 */
public interface XMLService {

    /**
     * @return a transformer for the given XSLT style sheet
     */
    Transformer newTransformer(Source xslt) throws TransformerConfigurationException;
}
