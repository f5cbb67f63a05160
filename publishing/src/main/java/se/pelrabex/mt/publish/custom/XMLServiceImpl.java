package se.pelrabex.mt.publish.custom;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

import se.pelrabex.extensions.xml.XMLService;

/**
 * XML tools of the platform: XSLT style sheets are compiled by the platform's transformer
 * factory.
 */
public class XMLServiceImpl implements XMLService {

    private final TransformerFactory factory = TransformerFactory.newInstance();

    /**
     * The factory is shared, so compiling is serialized; the transformers themselves are
     * independent.
     */
    @Override
    public synchronized Transformer newTransformer(Source xslt) throws TransformerConfigurationException {
        return factory.newTransformer(xslt);
    }
}
