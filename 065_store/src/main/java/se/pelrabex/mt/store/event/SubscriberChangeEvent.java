/*
 * Converts a map from model id to subscriber names into an XML DOM document and back, so a
 * subscriber change can be passed around as an event. serialize writes one model element per map
 * entry, with one subscriber element per name, and escapes each name before the text is parsed.
 * deserialize walks the model elements of such a document and rebuilds the map inside a new event.
 * Instances are only created by deserialize, and each holds the map it was built from.
 */
package se.pelrabex.mt.store.event;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SubscriberChangeEvent 
{

    private final Map<Long, Set<String>> modelSubscribers;

    private SubscriberChangeEvent(Map<Long, Set<String>> modelSubscribers) 
    {
        this.modelSubscribers = modelSubscribers;
    }

    public Map<Long, Set<String>> getModelSubscribers() 
    {
        return modelSubscribers;
    }

    public static Document serialize(Map<Long, Set<String>> modelSubscribers) throws ParserConfigurationException 
    {
        try
        {
            // The document is assembled as text and then parsed, so escape is what stops a name
            // such as a<b from breaking the markup. Model ids are longs and need no escaping. An
            // empty map gives a bare SubscriberChange root.
            String dom="<?xml version='1.0' encoding='utf-8'?>"+
                            "<SubscriberChange>"+      
                            modelSubscribers.entrySet().stream().reduce("", (acc,entry) -> acc + 
                                "<model id='"+entry.getKey()+"'>"+ 
                                    entry.getValue().stream().reduce("", (acc2,subscriber)-> acc2+"<subscriber id='"+escape(subscriber)+"' />", String::concat )+
                                "</model>", String::concat )+
                            "</SubscriberChange>";

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Parsing turns the entities back into characters, so deserialize reads the names
            // exactly as they were passed in, except that a null name comes back as "null".
            return builder.parse(new InputSource(new StringReader(dom)));
        }
        catch (SAXException | IOException ex) 
        {
            Logger.getLogger(SubscriberChangeEvent.class.getName()).log(Level.SEVERE, null, ex);
            // Parse and read failures are logged and then rethrown unchecked, so callers only have
            // to handle the configuration exception.
            throw new RuntimeException("Cannot parse", ex);
        }
    }

    // Escapes a value for use inside a quoted XML attribute
    private static String escape(String value)
    {
        // "&" must be replaced first. Otherwise the entities added by later replacements would be
        // escaped again, and "<" would end up as "&amp;lt;". String.valueOf turns a null
        // subscriber into the text "null".
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("'", "&apos;").replace("\"", "&quot;");
    }

    public static SubscriberChangeEvent deserialize(Document dom) throws XPathExpressionException 
    {
        Map<Long, Set<String>> modelSubscribers = new HashMap<>();
        NodeList modelSubscribersElems = dom.getElementsByTagName("model");
        for (int i=0; i<modelSubscribersElems.getLength(); i++)
        {
            Element modelSubscribersElem = (Element)modelSubscribersElems.item(i);
            Set<String> subscribers = new HashSet<>();
            // Long.parseLong throws NumberFormatException for an id that is missing or not
            // numeric. If two model elements share an id, the later set replaces the earlier one.
            modelSubscribers.put(Long.parseLong(modelSubscribersElem.getAttribute("id")), subscribers);

            // getElementsByTagName searches only this model's descendants, so only its own
            // subscriber elements are added, and duplicate ids collapse in the set.
            NodeList subscribersElems = modelSubscribersElem.getElementsByTagName("subscriber");
            for (int j=0; j<subscribersElems.getLength(); j++)
            {
                Element subscribersElem = (Element)subscribersElems.item(j);
                subscribers.add(subscribersElem.getAttribute("id"));
            }
        }

        return new SubscriberChangeEvent(modelSubscribers);
    }
}
