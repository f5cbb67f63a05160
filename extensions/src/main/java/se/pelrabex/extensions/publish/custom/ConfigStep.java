package se.pelrabex.extensions.publish.custom;

/**
 * One step of a custom publish configuration. Each kind of step is a sub-interface carrying a
 * {@link ConfigStepElement} that names the XML element it is read from.
 */
public interface ConfigStep {
}
