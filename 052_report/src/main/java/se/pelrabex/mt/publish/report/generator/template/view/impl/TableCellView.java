/*
 * A table cell in the view tree that holds an ordered list of child views plus a row span and a
 * column span. It renders by bracketing its children between the renderer's enter and exit calls
 * for this cell.
 */
package se.pelrabex.mt.publish.report.generator.template.view.impl;

import java.util.ArrayList;
import java.util.List;

import se.pelrabex.mt.publish.report.generator.template.view.ITableCellView;
import se.pelrabex.mt.publish.report.generator.template.view.IView;
import se.pelrabex.mt.publish.report.generator.template.view.IViewRenderer;

public class TableCellView implements ITableCellView {

    private final List<IView> content = new ArrayList<>();

    /**
     * Both spans start at 0 until a setter is called, and nothing here checks their range.
     */
    private int colspan = 0;

    private int rowspan = 0;

    @Override
    public void render( final IViewRenderer renderer ) throws Exception {
	renderer.enter( this );

	for ( final IView view : content ) {
	    view.render( renderer );
	}

	renderer.exit( this );
    }

    public IView addContent( final IView view ) {
	content.add( view );
	return view;
    }

    @Override
    public int getColSpan() {
	return colspan;
    }

    @Override
    public int getRowSpan() {
	return rowspan;
    }

    public void setRowSpan( final int rowspan ) {
	this.rowspan = rowspan;
    }

    public void setColSpan( final int colspan ) {
	this.colspan = colspan;
    }
}
