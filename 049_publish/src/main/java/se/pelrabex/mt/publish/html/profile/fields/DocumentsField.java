/*
 * Shows a documents field on model or symbol pages; forModel picks the type id model-documents or
 * symbol-documents and is kept so each copy gets the same one.
 */
package se.pelrabex.mt.publish.html.profile.fields;

import javax.swing.Icon;

import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class DocumentsField extends HTMLField {

	private boolean forModel;

	public DocumentsField(final boolean forModel) {
		super(forModel ? "model-documents" : "symbol-documents");
		this.forModel = forModel;
	}

	@Override
	public String getTitle() {
		return Babel.getInstance().getString("DocumentsField.title");
	}

	@Override
	public String getDescription() {
		return Babel.getInstance().getString("DocumentsField.description");
	}

	@Override
	public HTMLField copyImpl() {
		return new DocumentsField(this.forModel);
	}

	@Override
	public Icon getTinyIcon() {
		return new HiDpiIcon(URLS.createURL("icon:t16/document_empty.png"));
	}

}
