package se.pelrabex.mt.ui.text;

/**
 * Turns a value into the text that is shown for it.
 */
public interface UITextRenderer {

    String render(Object o);
}
