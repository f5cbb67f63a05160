package se.pelrabex.config.xml;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import se.pelrabex.mt.tools.Version;

/**
 * UpdateManager is responsible for the updating data of one version.
 * The class use an XSLT file to convert XML data to the required structure.
 */
public abstract class UpdateManager {
    
    /**
     * Execute the update
     * @param input input stream
     * @param output output stream
     * @return version of the updated data
     */
    public abstract Version execute(InputStream input, OutputStream output);
    
    /**
     * Transform the input into the output 
     * @param input input XML
     * @param xslt input XSLT
     * @param output output stream
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws TransformerException
     */
    protected void transform(InputStream input, InputStream xslt,
                             OutputStream output)
        throws ParserConfigurationException, SAXException, TransformerException {
        
        // Compiles the stylesheet anew on every call.
        Source xsltSource = new StreamSource(xslt);
        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transf = factory.newTransformer(xsltSource);
        
        SAXParserFactory saxFactory = SAXParserFactory.newInstance();
        // Namespace awareness lets the stylesheet match namespaced nodes.
        saxFactory.setNamespaceAware(true);
        // xi:include elements in the input are not merged before the transform, and external
        // entities are not resolved.
        saxFactory.setXIncludeAware(false);
        saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        SAXParser parser = saxFactory.newSAXParser();
        
        Source xmlSource =
            new SAXSource(parser.getXMLReader(), new InputSource(input));
        transf.transform(xmlSource, new StreamResult(output));
    }

}
