package se.pelrabex.mt.publish.report.generator.template.view;

/**
 * Marker view for headings; it adds no methods to IView.
 */
public interface IHeadingView extends IView {
    
}
