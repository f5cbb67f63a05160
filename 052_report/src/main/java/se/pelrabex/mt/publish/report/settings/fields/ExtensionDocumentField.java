/*
 * Report field backed by a DocumentService. The service name supplies the type ID, the heading and
 * the title, the service supplies the icon, and saveSettings records the name as a provider
 * setting. The description is always empty.
 */
package se.pelrabex.mt.publish.report.settings.fields;

import javax.swing.Icon;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.extensions.documentservice.DocumentService;

public class ExtensionDocumentField extends ReportField {
    /**
     * Shared, not copied: copyImpl hands the same service to the new field.
     */
    private final DocumentService docService;

    public ExtensionDocumentField(DocumentService docService) {
        // Spaces are removed only for the ID. For example, a service named "Team Notes" gives
        // extension-document-TeamNotes, while the heading keeps the space.
        super("extension-document-" + docService.getServiceName().replace(" ", ""), docService.getServiceName());
        this.docService = docService;
    }

    @Override
    ReportField copyImpl() {
        return new ExtensionDocumentField(docService);
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public Icon getTinyIcon() {
        return docService.getIcon();
    }

    @Override
    public String getTitle() {
        return docService.getServiceName();
    }

    @Override
    protected void saveSettings(Document doc, Element settingsElement) {
        Element e = doc.createElement("setting");
        e.setAttribute("name", "provider");
        e.setTextContent(docService.getServiceName());
        settingsElement.appendChild(e);
    }

    @Override
    public void visit(ReportFieldVisitor v) throws Exception {
        v.accept(this);
    }
}
