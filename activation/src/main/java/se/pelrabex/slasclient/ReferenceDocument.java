package se.pelrabex.slasclient;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/**
 * What the licence server tells about a licence key before it is activated: the company it was
 * sold to, and which details the activation must carry. The server's reply has the form
 * <pre>
 * &lt;reference&gt;
 *   &lt;company&gt;…&lt;/company&gt;
 *   &lt;department-required&gt;true|false&lt;/department-required&gt;
 *   &lt;reference-required&gt;true|false&lt;/reference-required&gt;
 *   &lt;reference-title&gt;…&lt;/reference-title&gt;
 *   &lt;reference-description&gt;…&lt;/reference-description&gt;
 * &lt;/reference&gt;
 * </pre>
 */
public class ReferenceDocument {

    private final String company;
    private final boolean departmentRequired;
    private final boolean referenceRequired;
    private final String referenceTitle;
    private final String referenceDescription;

    /**
     * @throws UnexpectedRequestException when the document is not a reference
     */
    public ReferenceDocument(Document doc) throws UnexpectedRequestException {
        if (doc == null || doc.getDocumentElement() == null
                || !"reference".equals(doc.getDocumentElement().getLocalName())) {
            throw new UnexpectedRequestException("The license server did not answer with a reference");
        }
        XPath xpath = XPathFactory.newInstance().newXPath();
        try {
            this.company = xpath.evaluate("/reference/company/text()", doc);
            this.departmentRequired = Boolean.parseBoolean(
                    xpath.evaluate("/reference/department-required/text()", doc).trim());
            this.referenceRequired = Boolean.parseBoolean(
                    xpath.evaluate("/reference/reference-required/text()", doc).trim());
            this.referenceTitle = xpath.evaluate("/reference/reference-title/text()", doc);
            this.referenceDescription = xpath.evaluate("/reference/reference-description/text()", doc);
        } catch (XPathExpressionException ex) {
            throw new RuntimeException(ex);
        }
    }

    public String getCompany() {
        return company;
    }

    public boolean isDepartmentRequired() {
        return departmentRequired;
    }

    public boolean isReferenceRequired() {
        return referenceRequired;
    }

    public String getReferenceTitle() {
        return referenceTitle;
    }

    public String getReferenceDescription() {
        return referenceDescription;
    }
}
