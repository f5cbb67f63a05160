/*
 * Section view with an ID, a page layout reference, and an optional header and footer that it
 * renders into a given renderer.
 */
package se.pelrabex.mt.publish.report.generator.template.view;

public interface ISectionView extends IView {
    String getID();
    boolean hasHeader();
    boolean hasFooter();
    void renderHeader(IViewRenderer renderer) throws Exception;
    void renderFooter(IViewRenderer renderer) throws Exception;
    String getPageLayoutRef();
}
