/*
 * Panel kinds that select which border an info panel draws.
 */
package se.pelrabex.mt.publish.report.editor.layout;

public enum PanelType {
    PAGE,
    HEADER,
    FOOTER;
}
