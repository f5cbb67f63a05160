/*
 * Holds the settings of a transform step, which are input, template and output paths plus a map of
 * named parameters. load fills the map from parameter elements after super.load, and the setters
 * can add entries or replace the whole map. getParameters hands out a new map whose values are
 * substituted.
 */
package se.pelrabex.mt.publish.custom.config.step;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.pelrabex.extensions.publish.custom.step.ConfigStepTransform;

public class ConfigStepTransformImpl extends AbstractConfigStep implements
        ConfigStepTransform {
    
    /**
     * Values are kept raw, and substitution happens only in getParameters.
     */
    private Map<String, String> parameters = new HashMap<String, String>();
    @XmlElement(name = "input")
    private String input;
    @XmlElement(name = "template")
    private String template;
    @XmlElement(name = "output")
    private String output;

    @Override
    public void load(Element e) {
        super.load(e);
        // getElementsByTagName searches all descendants, so parameter elements at any depth are
        // collected. Each one needs a key child and a value child, because a missing one makes
        // item(0) null and getTextContent throw NullPointerException. A repeated key keeps the
        // last value, and entries are added to whatever the map already holds.
        NodeList nl = e.getElementsByTagName("parameter");
        for (int i = 0; i < nl.getLength(); i++) {
            Element parameter = (Element) nl.item(i);
            String key = parameter.getElementsByTagName(
                    "key").item(0).getTextContent();
            String value = parameter.getElementsByTagName(
                    "value").item(0).getTextContent();
            this.parameters.put(key, value);
        }
    }
    
    @Override
    public String getInput() {
        return substLegacy(input);
    }
    
    @Override
    public String getTemplate() {
        return substLegacy(template);
    }
    
    @Override
    public String getOutput() {
        // Returned without substLegacy, unlike the other getters
        return output;
    }
    
    @Override
    public Map<String, String> getParameters() {
      // A fresh map is built on each call, so callers cannot change the stored parameters, and
      // each value is passed through substLegacy while keys are copied as they are; stored {k=v}
      // yields {k=substLegacy(v)}.
      Map<String, String> copy = new HashMap<String, String>();
      for (String key : this.parameters.keySet()) {
        copy.put(key, substLegacy(this.parameters.get(key)));
      }
      return copy;
    }
    
    public void setInput(String input) {
        this.input = input;
    }
    
    public void setOutput(String output) {
        this.output = output;
    }
    
    public void setParameter(String key, String value) {
        this.parameters.put(key, value);
    }
    
    public void setParameters(Map<String, String> params) {
        // The incoming map is copied, so later changes to params do not reach this step.
        this.parameters = new HashMap<String, String>(params);
    }

    public void setTemplate(String template) {
        this.template = template;
    }

}
