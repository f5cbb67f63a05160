/*
 * Step bound to the tag name command, giving an executable, input, output and error settings, and
 * an ordered list of arguments.
 */
package se.pelrabex.extensions.publish.custom.step;

import java.util.List;

import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;

/**
 * Runs an external command.
 */
@ConfigStepElement(tagName = "command")
public interface ConfigStepCommand extends ConfigStep {

    String getExec();

    String getInput();

    String getOutput();

    String getError();

    List<String> getArguments();
}
