package se.pelrabex.mt.exp.ui;

import javax.swing.JFrame;

import se.pelrabex.mt.exp.Babel;
import se.pelrabex.mt.exp.Context;
import se.pelrabex.mt.exp.MTExporter;
import se.pelrabex.mt.ui.wizard.UIWizard;

/**
 * The wizard (and main view) for the exporter.
 * 
 */
public class ExportWizard extends UIWizard{
    private MTExporter exporter;

    /**
     * Creates and configures the wizard.
     * @param parent the parent frame for the wizard
     * @param modal true if the wizard should be modal
     * @param ctx the context to use for the export
     */
    public ExportWizard(JFrame parent,
                        boolean modal,
                        Context ctx){
        super(parent, modal, new ExportSettingsView(ctx));
        setSize(900, 675);
    }
    
    @Override
        protected String getCancelButtonText(){
        return Babel.getInstance().getString("text.cancel");
    }

    @Override
    protected String getDescription(){
        return Babel.getInstance().getString("ExportWizard.description");
    }

    @Override
    protected String getHeading(){
        return Babel.getInstance().getString("ExportWizard.heading");
    }

    @Override
    protected String getNextButtonText(){
        return Babel.getInstance().getString("text.next");
    }

    @Override
    protected String getPreviousButtonText(){
        return Babel.getInstance().getString("text.previous");
    }
}
