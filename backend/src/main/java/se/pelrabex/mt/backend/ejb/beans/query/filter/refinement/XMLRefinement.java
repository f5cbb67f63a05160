package se.pelrabex.mt.backend.ejb.beans.query.filter.refinement;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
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

/**
 * Refinement backed by an XML string. The root element is named after the template ID, each row is
 * a child named after the element ID, and each column is a grandchild holding the cell text.
 * Without a template the refinement has no elements and keeps the string it was given.
 */
public class XMLRefinement implements Refinement {

    private static final Logger LOG = Logger.getLogger(XMLRefinement.class.getName());

    private final RefinementTemplate template;
    private final String refinement;
    private final List<XMLRefinementElement> elements = new ArrayList<>();

    public XMLRefinement(RefinementTemplate template, String refinement) {
        this.template = template;
        this.refinement = refinement;
        if (template == null) {
            return;
        }
        // An empty string means a new refinement: each element starts without rows, and
        // XMLRefinementElement turns that into one default row.
        for (RefinementTemplateElement element : template.getRefinementElements()) {
            if (refinement == null || refinement.isEmpty()) {
                elements.add(new XMLRefinementElement(element, new ArrayList<>()));
            } else {
                elements.add(findElements(refinement, element));
            }
        }
    }

    @Override
    public String getRefinementString() {
        if (template == null) {
            return refinement;
        }
        return serialize();
    }

    @Override
    public List<RefinementElement> getElements() {
        // A copy, so callers cannot add or remove elements; the elements themselves are shared.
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
        return template == null ? null : template.getID();
    }

    @Override
    public String getName(Locale locale) {
        return template == null ? null : template.getName(locale);
    }

    @Override
    public String getDescription(Locale locale) {
        return template == null ? null : template.getDescription(locale);
    }

    /**
     * Writes the elements in order, then their rows, then the columns in template order. On
     * failure it logs and returns an empty string, which reads back as a new refinement.
     */
    private String serialize() {
        try {
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = db.newDocument();

            Element root = doc.createElement(template.getID());
            for (XMLRefinementElement element : elements) {
                for (int row = 0; row < element.getRowSize(); row++) {
                    Element xmlElement = doc.createElement(element.getID());
                    for (int column = 0; column < element.getColumnSize(); column++) {
                        Element xmlColumn = doc.createElement(element.getColumnID(column));
                        xmlColumn.setTextContent(element.getValueAt(row, column));
                        xmlElement.appendChild(xmlColumn);
                    }
                    root.appendChild(xmlElement);
                }
            }
            doc.appendChild(root);

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException | ParserConfigurationException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        return "";
    }

    private XMLRefinementElement findElements(String refinementString, RefinementTemplateElement element) {
        List<List<String>> values = new ArrayList<>();
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Refinement strings never need external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(refinementString)));

            NodeList rows = doc.getElementsByTagName(element.getID());
            for (int i = 0; i < rows.getLength(); i++) {
                Map<String, String> columns = new HashMap<>();
                NodeList childNodes = rows.item(i).getChildNodes();
                for (int c = 0; c < childNodes.getLength(); c++) {
                    Node child = childNodes.item(c);
                    columns.put(child.getNodeName(), child.getTextContent());
                }

                // Each row is rebuilt in template column order; a column absent from the XML is
                // derived from the column it depends on, or gets the template default.
                List<String> row = new ArrayList<>();
                for (int column = 0; column < element.getColumnSize(); column++) {
                    String columnID = element.getColumnID(column);
                    if (columns.containsKey(columnID)) {
                        row.add(columns.get(columnID));
                    } else {
                        final int rowIndex = i;
                        final int columnIndex = column;
                        row.add(element.isDependent(columnID)
                                .map(visible -> element.dependencyMapper(columnID, visible)
                                        .map("", columns.getOrDefault(visible, "")))
                                .orElseGet(() -> element.getDefaultFunction(columnIndex).apply(rowIndex)));
                    }
                }
                values.add(row);
            }
        } catch (SAXException | IOException | ParserConfigurationException ex) {
            // No row was read, so the element falls back to one default row.
            LOG.log(Level.SEVERE, "Failed to find elements: '" + refinementString + "'", ex);
        }
        return new XMLRefinementElement(element, values);
    }
}
