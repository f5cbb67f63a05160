package se.pelrabex.extensions.publish.custom.step;

import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;

/**
 * Writes an index of the files in a directory of the output.
 */
@ConfigStepElement(tagName = "index")
public interface ConfigStepIndex extends ConfigStep {

    String getSourceDir();

    String getTargetFile();

    String getFileEnding();
}
