package se.pelrabex.mt.publish.custom.config.step;

import java.lang.reflect.Field;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.pelrabex.mt.publish.custom.engine.Context;

/**
 * Base for configuration steps. Fields marked XmlElement or XmlAttribute are filled from the
 * step's XML element by reflection. Getters that call substLegacy need init to have run first.
 */
public class AbstractConfigStep {
    private Context context;

    public void load(Element element) {
        loadAutomagically(element);
    }

    /**
     * Prepare the step for running by using the given context. Can be overridden but if
     * the super method is not called the step needs to handle substituting environment
     * variables and other stuff to not fail.
     *
     * @param context the context building the publication
     */
    public void init(Context context) {
        this.context = context;
    }

    protected void loadAutomagically(Element element) {
        loadAutomagically(this, element);
    }

    /**
     * Only fields declared on the object's own class are visited, so annotated fields inherited
     * from a superclass stay unset. A missing, empty or whitespace-only value leaves the field at
     * its initializer default.
     */
    protected static void loadAutomagically(Object o, Element element) {
        Class c = o.getClass();
        for (Field field : c.getDeclaredFields()) {
            XmlElement el= field.getAnnotation(XmlElement.class);
            if (el != null) {
                String value = findChildText(element, el.name());
                if (value != null && !value.trim().isEmpty()) {
                    setValue(o, field, value);
                }
            }
            // Attributes are applied after child elements, so on a field carrying both annotations
            // a non-blank attribute wins.
            XmlAttribute at = field.getAnnotation(XmlAttribute.class);
            if (at != null) {
                // DOM returns an empty string for an absent attribute, which the blank check then
                // skips.
                String value = element.getAttribute(at.name());
                if (value != null && !value.trim().isEmpty()) {
                    setValue(o, field, value);
                }
            }
        }
    }

    /**
     * Handles String, int, boolean, float, double, long and enum fields; any other type throws.
     * The value arrives untrimmed, so "<num-changes> 5 </num-changes>" fails parsing. Booleans are
     * true only for "true" in any case; other text gives false. Enum names are upper-cased first,
     * so "pdf" matches PDF.
     */
    private static void setValue(Object o, Field field, String value) {
        field.setAccessible(true);
        Class c = field.getDeclaringClass();
        if (value == null) {
            throw new IllegalArgumentException("Trying to set " + c.getSimpleName() + "." + field.getName() + "=null");
        }
        try {
            Class fieldCls = field.getType();
            if (fieldCls == String.class) {
                field.set(o, value);
            } else if (fieldCls == int.class) {
                field.set(o, Integer.parseInt(value));
            } else if (fieldCls == boolean.class) {
                field.set(o, Boolean.parseBoolean(value));
            } else if (fieldCls == float.class) {
                field.set(o, Float.parseFloat(value));
            } else if (fieldCls == double.class) {
                field.set(o, Double.parseDouble(value));
            } else if (fieldCls == long.class) {
                field.set(o, Long.parseLong(value));
            } else if (Enum.class.isAssignableFrom(fieldCls)) {
                field.set(o, Enum.valueOf(fieldCls, value.toUpperCase()));
            } else {
                throw new RuntimeException(String.format("In the class %s the field %s is of type %s which we can not set", c.getSimpleName(), field.getName(), fieldCls.getSimpleName()));
            }
        } catch (IllegalAccessException ex) {
            Logger.getLogger(AbstractConfigStep.class.getName()).log(Level.SEVERE, "", ex);
        } catch (NumberFormatException ex) {
            throw new RuntimeException("Failed to covert number for field " + field.getName() + " in class " + c.getSimpleName() + ": " + value);
        }
    }

    /**
     * Makes a text substitution with some legacy support. The substitution
     * is done using the currently assigned Context so it needs to be set
     * before this is used or an IllegalStateException will be thrown.
     *
     * @param text the string to do substitution on
     * @return the substituted string where variables has been replaced
     */
    protected String substLegacy(String text) {
        if (context == null) {
            throw new IllegalStateException("Variable substitution can not hapen before the context has been created");
        }

        return context.substituteEnviromentVariablesLegacy(text);
    }

    /**
     * Looks only at direct children and returns the text of the first match, including nested
     * text. Returns null when no child has that name.
     */
    private static String findChildText(Element parent, String childName) {
        NodeList nl = parent.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element child = (Element)nl.item(i);
                if (child.getNodeName().equals(childName)) {
                    return child.getTextContent();
                }
            }
        }
        return null;
    }
}
