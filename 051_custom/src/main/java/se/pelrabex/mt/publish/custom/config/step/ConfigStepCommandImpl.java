/*
 * Describes an external command: the executable and the stdin, stdout and stderr values come from
 * child elements, and the arguments come from argument elements. Every getter substitutes
 * variables through the context, so init must run before any read.
 */
package se.pelrabex.mt.publish.custom.config.step;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.pelrabex.extensions.publish.custom.step.ConfigStepCommand;

public class ConfigStepCommandImpl extends AbstractConfigStep implements ConfigStepCommand {
    @XmlElement(name = "exec")
    private String exec;
    @XmlElement(name = "stdin")
    private String input;
    @XmlElement(name = "stdout")
    private String output;
    @XmlElement(name = "stderr")
    private String error;
    /**
     * Raw argument texts in document order; load appends to this list rather than replacing it.
     */
    private List<String> arguments = new ArrayList<>();

    @Override
    public String getExec() {
        return substLegacy(exec);
    }

    public void setExec(String exec) {
        this.exec = exec;
    }

    @Override
    public String getInput() {
        return substLegacy(input);
    }

    public void setInput(String input) {
        this.input = input;
    }

    @Override
    public String getOutput() {
        return substLegacy(output);
    }

    public void setOutput(String output) {
        this.output = output;
    }

    @Override
    public String getError() {
        return substLegacy(error);
    }

    public void setError(String error) {
        this.error = error;
    }

    @Override
    public List<String> getArguments() {
        // Builds a fresh list on each call with every argument substituted, so callers can change
        // it without touching the step.
        List<String> copy = new ArrayList<>();
        for (String arg : arguments) {
            copy.add(substLegacy(arg));
        }
        return copy;
    }

    public void setArguments(List<String> arguments) {
        // Copies the given list so that later changes by the caller do not reach the step.
        this.arguments = new ArrayList<>(arguments);
    }

    @Override
    public void load(Element element) {
        super.load(element);

        // getElementsByTagName matches argument elements at any depth below the step element, not
        // only direct children, and returns them in document order.
        NodeList nl = element.getElementsByTagName("argument");

        for (int i = 0; i < nl.getLength(); i++) {
            Element argument = (Element)nl.item(i);
            arguments.add(argument.getTextContent());
        }
    }
}
