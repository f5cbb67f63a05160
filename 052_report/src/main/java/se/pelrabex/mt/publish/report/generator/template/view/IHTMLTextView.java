package se.pelrabex.mt.publish.report.generator.template.view;

/**
 * View whose content is given as an HTML string, not plain text.
 */
public interface IHTMLTextView extends IView {
    String getHTMLContent();
}
