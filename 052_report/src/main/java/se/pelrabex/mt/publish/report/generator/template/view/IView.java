/*
 * Root view type: an element that renders itself into an IViewRenderer.
 */
package se.pelrabex.mt.publish.report.generator.template.view;

public interface IView {
    void render(IViewRenderer renderer) throws Exception;
}
