/*
 * Maps XML step tag names to factory methods by reflection, then creates and loads one step per
 * element. The constructor scans the methods declared on CustomPublishConfigFactory whose return
 * type is a ConfigStep subtype. For each, it reads the tag from that type's @ConfigStepElement
 * annotation and fails fast if the annotation is missing or a tag is used twice. createStep looks
 * up the element's tag, invokes the matching method on the factory given to setFactory, and lets
 * the step load itself from the element.
 */
package se.pelrabex.mt.publish.custom.config;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;
import se.pelrabex.extensions.publish.custom.CustomPublishConfigFactory;
import se.pelrabex.mt.publish.custom.config.step.AbstractConfigStep;

public class ConfigStepFactory {

    /**
     * Filled once in the constructor and only read afterwards.
     */
    private Map<String, Method> tagToMethodForCreatingStep = new HashMap<>();
    private CustomPublishConfigFactory factory;

    public ConfigStepFactory() {
        Class cls = CustomPublishConfigFactory.class;
        for (Method method : cls.getDeclaredMethods()) {
            Class retCls = method.getReturnType();
            if (ConfigStep.class.isAssignableFrom(retCls)) {
                // The annotation is read from the interface method's declared return type, not
                // from the class the factory actually returns.
                ConfigStepElement elm = (ConfigStepElement) retCls.getAnnotation(ConfigStepElement.class);
                if (elm == null) {
                    throw new IllegalStateException(String.format("Class %s is not annotated with @ConfigStepElement", retCls.getName()));
                }
                String tagName = elm.tagName();
                if (tagToMethodForCreatingStep.containsKey(tagName))
                {
                    throw new IllegalStateException(String.format("Class %s is marked with @ConfigStepElement(tagName='%s') which is already in use", retCls.getSimpleName(), tagName));
                }
                tagToMethodForCreatingStep.put(tagName, method);
            }
        }
    }

    public void setFactory(CustomPublishConfigFactory factory) {
        this.factory = factory;
    }

    public ConfigStep createStep(Element element) {
        // getTagName gives the qualified name, so a prefixed element looks up its prefixed name
        // and fails unless that name is a key.
        AbstractConfigStep step = createStep(element.getTagName());
        step.load(element);
        return (ConfigStep) step;
    }

    private AbstractConfigStep createStep(String tagName) {
        Method method = tagToMethodForCreatingStep.get(tagName);
        if (method == null) {
            throw new IllegalArgumentException("There is no method in CustomPublishConfigFactory that can create a ConfigStep that can handle tagName=" + tagName);
        }

        if (factory == null) {
            throw new IllegalStateException("No CustomExportProfileFactory set, setFactory() must be called first");
        }

        try {
            ConfigStep step = (ConfigStep) method.invoke(factory);

            // Steps must extend AbstractConfigStep because load here, and init in
            // CustomExportConfigImpl, are reached through that type.
            if (!(step instanceof AbstractConfigStep))
                throw new RuntimeException("Class "+step.getClass().getSimpleName()+" does not extend AbstractConfigStep, which it must");

            return (AbstractConfigStep) step;
        } catch (Exception ex) {
            throw new RuntimeException("Failed to create ConfigStep for tagName " + tagName, ex);
        }
    }

    /**
     * Constructing the object runs the annotation and duplicate-tag checks, so main ends with
     * IllegalStateException if the interface mappings are inconsistent.
     */
    public static void main(String[] args) {
        // to verify correctness
        new ConfigStepFactory();
    }

}
