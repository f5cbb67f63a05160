/*
 * View that links out to the target returned by getHref.
 */
package se.pelrabex.mt.publish.report.generator.template.view;

public interface IExternalLinkView extends IView {
    String getHref();
}
