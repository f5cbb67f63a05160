/*
 * Table view reporting its row and column counts to the renderer.
 */
package se.pelrabex.mt.publish.report.generator.template.view;

public interface ITableView extends IView {
    int getRows();
    int getColumns();
}
