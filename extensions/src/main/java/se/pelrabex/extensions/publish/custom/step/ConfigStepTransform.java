package se.pelrabex.extensions.publish.custom.step;

import java.util.Map;

import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;

/**
 * Transforms an XML file of the output with an XSLT template.
 */
@ConfigStepElement(tagName = "transform")
public interface ConfigStepTransform extends ConfigStep {

    String getInput();

    String getTemplate();

    String getOutput();

    Map<String, String> getParameters();
}
