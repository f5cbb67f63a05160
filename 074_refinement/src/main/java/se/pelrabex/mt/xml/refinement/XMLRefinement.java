/*
 * Implements Refinement by keeping one XMLRefinementElement for each template element, in the
 * template's order, and converting the rows to and from an XML string. The constructor either
 * parses an existing string through setupExistingValues and findElements, or starts every element
 * with no rows. getRefinementString rebuilds the XML from the current rows through serialize, so
 * edits made through the element objects show up in the next string. ID, name and description come
 * straight from the template.
 */
package se.pelrabex.mt.xml.refinement;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import se.pelrabex.extensions.attribute.Refinement;
import se.pelrabex.extensions.attribute.RefinementElement;

public class XMLRefinement implements Refinement {

    /**
     * One shared identity transformer is built at class load; if it cannot be created, the
     * exception aborts class initialization and the class cannot be used.
     */
    private static final Transformer TRANSFORMER;

    static {
        TransformerFactory tf = TransformerFactory.newInstance();
        try {
            TRANSFORMER = tf.newTransformer();
        } catch (TransformerConfigurationException ex) {
            throw new RuntimeException(ex);
        }
    }

    private final RefinementTemplate template;
    private final List<XMLRefinementElement> elements;

    public XMLRefinement(RefinementTemplate root, String refinement) {
        this.template = root;

        elements = new ArrayList();
        // An empty string means there is no stored value, so each template element gets an empty
        // row list, and the element constructor turns that into a single default row.
        if (!refinement.isEmpty()) {
            setupExistingValues(refinement);
        } else {
            for (RefinementTemplateElement element : root.getRefinementElements()) {
                elements.add(new XMLRefinementElement(element, new ArrayList()));
            }
        }
    }

    @Override
    public String getRefinementString() {
        return serialize(template.getID(), elements);
    }

    @Override
    public List<RefinementElement> getElements() {
        // Returns a new list, so callers cannot add or drop elements here, but the element objects
        // are shared and row edits made through them are live.
        return new ArrayList<>(elements);
    }

    @Override
    public List<RefinementElement> getElementsByTemplateID(String elementID) {
        List<RefinementElement> result = new ArrayList<>();
        for (XMLRefinementElement element : elements) {
            if (element.getID().equals(elementID)) {
                result.add(element);
            }
        }
        return result;
    }

    @Override
    public String getID() {
        return template.getID();
    }

    @Override
    public String getName(Locale locale) {
        return template.getName(locale);
    }

    @Override
    public String getDescription(Locale locale) {
        return template.getDescription(locale);
    }

    private void setupExistingValues(String refinementString) {
        // Parses the whole string again for each template element, in getRefinementElements order.
        for (RefinementTemplateElement element : template.getRefinementElements()) {
            XMLRefinementElement existingElement = findElements(refinementString, element);
            elements.add(existingElement);
        }
    }

    /**
     * Writes one child per row under a root named rootID, and one child per column inside each
     * row. For example, root R with element E, columns a and b, and rows [1,2] and [3,4] gives
     * <R><E><a>1</a><b>2</b></E><E><a>3</a><b>4</b></E></R>. The IDs must be legal XML names,
     * because createElement throws an unchecked DOMException otherwise.
     */
    private String serialize(String rootID, List<XMLRefinementElement> elements) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.newDocument();

            Element root = doc.createElement(rootID);
            for (XMLRefinementElement element : elements) {
                for (int i = 0; i < element.getRowSize(); i++) {
                    Element xmlElement = doc.createElement(element.getID());

                    for (int j = 0; j < element.getColumnSize(); j++) {
                        Element column = doc.createElement(element.getColumnID(j));
                        String value = element.getValueAt(i, j);
                        column.setTextContent(value);

                        xmlElement.appendChild(column);
                    }
                    root.appendChild(xmlElement);
                }
            }
            doc.appendChild(root);

            StringWriter writer = new StringWriter();
            TRANSFORMER.transform(new DOMSource(doc), new StreamResult(writer));
            StringBuffer buffer = writer.getBuffer();
            return buffer.toString();
        } catch (TransformerException
                | ParserConfigurationException ex) {
            Logger.getLogger(XMLRefinement.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Reached only when building or transforming fails; the failure is logged and an empty
        // string is returned, which the constructor treats as no stored value.
        return "";
    }

    /**
     * Builds one row for each XML element, at any depth, whose tag equals the template element's
     * ID, and orders each row's values by the template's column IDs.
     */
    private XMLRefinementElement findElements(String refinementString, RefinementTemplateElement element) {
        List<List<String>> values = new ArrayList<>();
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Refinement strings never need external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(new StringReader(refinementString)));

            NodeList elements = doc.getElementsByTagName(element.getID());
            for (int i = 0; i < elements.getLength(); i++) {
                // Maps each child node name to its text content; if a column tag repeats, the last
                // one wins, and text nodes between tags are stored under their own node name.
                Map<String, String> columns = new HashMap();
                Node node = elements.item(i);
                NodeList childNodes = node.getChildNodes();
                for (int col = 0; col < childNodes.getLength(); col++) {
                    Node col1 = childNodes.item(col);
                    String value = col1.getTextContent();
                    columns.put(col1.getNodeName(), value);
                }

                List<String> row = new ArrayList<>();
                for (int col = 0; col < element.getColumnSize(); col++) {
                    String colID = element.getColumnID(col);
                    if (columns.containsKey(colID)) {
                        row.add(columns.get(colID));
                    } else {
                        final int rowIndex = i;
                        final int columnIndex = col;
                        // A missing column is filled from the column it depends on, passed through
                        // the template's ColumnMapper with an empty first argument. If the source
                        // tag is also absent, the mapper receives an empty string. A column that
                        // depends on nothing gets the template default for this row.
                        String theDefault = element.isDependent(colID)
                                .map((String str) -> {
                                    String valueToMap = columns.getOrDefault(str, "");
                                    return element.dependencyMapper(colID, str)
                                    .map("", valueToMap);
                                })
                                .orElseGet(() -> getDefault(element, rowIndex, columnIndex));
                        row.add(theDefault);
                    }
                }

                values.add(row);
            }
        } catch (SAXException
                | IOException
                | ParserConfigurationException ex) {
            // A parse failure is logged together with the input; values then stays empty, so the
            // returned element falls back to one default row.
            Logger.getLogger(XMLRefinement.class.getName()).log(Level.SEVERE, "Failed to find elements: '" + refinementString + "'", ex);
        }

        return new XMLRefinementElement(element, values);
    }

    private String getDefault(RefinementTemplateElement element, int row, int col) {
        // Applies the column's default function to the row index, so defaults can differ from row
        // to row.
        IntFunction<String> f = element.getDefaultFunction(col);
        return f.apply(row);
    }
}
