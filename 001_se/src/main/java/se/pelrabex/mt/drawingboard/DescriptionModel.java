/*
 * Holds one description's text and flags while it is being edited.
 */
package se.pelrabex.mt.drawingboard;

public class DescriptionModel {
    private String text;
    private boolean translated;
    private boolean enabled;
    private boolean changed;

    public DescriptionModel(String text, boolean translated, boolean enabled) {
        this.text = text;
        this.translated = translated;
        this.enabled = enabled;
        this.changed = false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isTranslated() {
        return translated;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setTranslated(boolean translated) {
        this.translated = translated;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        // The flag is sticky: once any differing text is set, it stays true even if the original
        // text is later restored.
        this.changed = this.changed || !this.text.equals(text);
        this.text = text;
    }
}
