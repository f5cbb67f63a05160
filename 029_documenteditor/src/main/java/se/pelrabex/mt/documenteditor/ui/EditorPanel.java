/*
 * Base for the editor dialog's panels: each keeps the context and model, names its button's title
 * and icon, and handles dispose and disableUI.
 */
package se.pelrabex.mt.documenteditor.ui;

import java.util.concurrent.CompletableFuture;

import javax.swing.JPanel;

import se.pelrabex.mt.documenteditor.Context;
import se.pelrabex.mt.documenteditor.model.DocumentEditorModel;

public abstract class EditorPanel extends JPanel {
	
	private Context ctx;
	private DocumentEditorModel model;
	
	public EditorPanel(Context ctx, DocumentEditorModel model) {
		this.ctx = ctx;
		this.model = model;
	}
	
	public Context getContext() {
		return ctx;
	}
	
	public DocumentEditorModel getModel() {
		return model;
	}
	
	public abstract String getTitle();
	public abstract String getIconName();
	public void activate() {
	}
	/**
	 * The dialog waits on this before saving or closing; a failed future stops that path.
	 */
	public CompletableFuture<Void> flush() {
		return CompletableFuture.completedFuture(null);
	}
	public abstract void dispose();
	public abstract void disableUI();
	
}
