/*
 * Shows a fixed label as a dead-end wizard step: canDoPrevious and canDoNext both return false,
 * and doNext throws if it is called anyway.
 */
package se.pelrabex.mt.imp.ui;

import java.awt.FlowLayout;

import javax.swing.JLabel;

import se.pelrabex.mt.ui.wizard.UIAbstractWizardView;
import se.pelrabex.mt.ui.wizard.UIWizardView;

/**
 * Placeholder view for steps that are not implemented.
 */
public class NotYetImplementedView extends UIAbstractWizardView {
    public NotYetImplementedView() {
        super(null);
        setLayout(new FlowLayout());
        add(new JLabel("Not yet implemented."));
    }

    @Override
    public boolean canDoPrevious() {
        return false;
    }

    @Override
    public boolean canDoNext() {
        return false;
    }

    @Override
    public UIWizardView doNext() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
