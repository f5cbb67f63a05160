/*
 * Opens the CMT import wizard on a LoadArchiveView for the given file, sized 850 by 650; the
 * remaining overrides supply the localized heading, description and button labels from Babel.
 */
package se.pelrabex.mt.imp.ui;

import java.awt.Frame;
import java.io.File;

import se.pelrabex.mt.imp.Babel;
import se.pelrabex.mt.imp.Context;
import se.pelrabex.mt.ui.wizard.UIWizard;

/**
 * An UI wizard for importing CMT archives from the local disk.
 * 
 * 
 */
public class ImportWizard extends UIWizard {

	public ImportWizard(Context ctx, Frame parent, boolean modal, File file) {
		// Only the first view is created here; each view creates the next one in its doNext.
		super(parent, modal, new LoadArchiveView(ctx, file));
		setSize(850, 650);
	}

	@Override
	protected String getCancelButtonText() {
		return Babel.getInstance().getString("text.cancel");
	}

	@Override
	protected String getDescription() {
		return Babel.getInstance().getString("ImportWizard.description");
	}

	@Override
	protected String getHeading() {
		return Babel.getInstance().getString("ImportWizard.title");
	}

	@Override
	protected String getNextButtonText() {
		return Babel.getInstance().getString("text.next");
	}

	@Override
	protected String getPreviousButtonText() {
		return Babel.getInstance().getString("text.previous");
	}
}
