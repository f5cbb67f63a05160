package se.pelrabex.extensions.publish.custom.step;

import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;

/**
 * Lets the user choose the model that the publication starts from.
 */
@ConfigStepElement(tagName = "choose-model")
public interface ConfigStepChooseModel extends ConfigStep {

    String getModelReferenceID();

    String getModelUUID();

    String getDialogTitle();
}
