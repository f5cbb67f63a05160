/*
 * Names the four layout kinds and the XML element tag under which each kind's layouts are stored.
 */
package se.pelrabex.mt.publish.report.settings.layout;

public enum LayoutTarget {

    MODEL("model-layout"),
    SYMBOL("symbol-layout"),
    HEADER("header-layout"),
    FOOTER("footer-layout");

    private final String tagName;

    private LayoutTarget(String tagName) {
        this.tagName = tagName;
    }

    public String getTagName() {
        return tagName;
    }
}
