/*
 * Wraps one DocumentService as a page field: its title and icon come from the service, and its
 * type id is extension-document plus the service name with spaces removed, so My Docs gives
 * extension-document-MyDocs.
 */
package se.pelrabex.mt.publish.html.profile.fields;

import javax.swing.Icon;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.extensions.documentservice.DocumentService;

public class ExtensionDocumentField extends HTMLField {

	private DocumentService docService;

	public ExtensionDocumentField(final DocumentService docService) {
		super("extension-document-" + docService.getServiceName().replace(" ", ""));
		this.docService = docService;
	}

	@Override
	HTMLField copyImpl() {
		return new ExtensionDocumentField(this.docService);
	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public Icon getTinyIcon() {
		return this.docService.getIcon();
	}

	@Override
	public String getTitle() {
		return this.docService.getServiceName();
	}

	@Override
	protected void saveSettings(final Document doc, final Element settingsElement) {
		final Element e = doc.createElement("setting");
		e.setAttribute("name", "provider");
		e.setTextContent(this.docService.getServiceName());
		settingsElement.appendChild(e);
	}
}
