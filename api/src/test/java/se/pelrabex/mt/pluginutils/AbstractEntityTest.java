/*
 * Saves an entity's annotated field into plug-in data text and loads it back. A proxy stores the
 * text in a one-element array. The test checks that backslashes, and the newlines written as
 * backslash-n, survive a round trip and a hand-written text.
 */
package se.pelrabex.mt.pluginutils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.store.MTPluginData;

/**
 * An entity's annotated fields saved to and loaded from its plug-in data text.
 */
class AbstractEntityTest {

    /**
     * A minimal subclass with one annotated field.
     */
    static class Entity extends AbstractEntity {
        @XmlElement
        String path;

        Entity() {
            super(null, null, "k");
        }
    }

    /**
     * getTextContent reads text[0] and setTextContent writes it, so the next load reads what save
     * wrote. isPersisted answers false, and every other call returns null.
     */
    private static MTPluginData data(String[] text) {
        return (MTPluginData) Proxy.newProxyInstance(AbstractEntityTest.class.getClassLoader(),
                new Class<?>[] {MTPluginData.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getTextContent" -> text[0];
                    case "setTextContent" -> text[0] = (String) args[0];
                    case "isPersisted" -> false;
                    default -> null;
                });
    }

    /**
     * The value of a fresh entity can come only from the stored text.
     */
    private static String reload(String[] text) {
        Entity loaded = new Entity();
        loaded.load(data(text));
        return loaded.path;
    }

    @Test
    void backslashesBeforeNAndNewlinesComeBackAsSaved() throws Exception {
        // The first load sees no stored text at all.
        String[] text = {null};
        Entity entity = new Entity();
        entity.load(data(text));
        // Holds a backslash before n, a doubled backslash, a real newline and a trailing
        // backslash.
        entity.path = "C:\\new\\\\x\ny\\";
        entity.save();
        assertEquals("C:\\new\\\\x\ny\\", reload(text));
        // In this hand-written text, backslash-n comes back as a newline. The doubled and single
        // backslashes stay as they are.
        text[0] = "<entity><annotated><field-value name=\"path\" value=\"\\\\srv\\a\\nb\"/></annotated></entity>";
        assertEquals("\\\\srv\\a\nb", reload(text));
    }
}
