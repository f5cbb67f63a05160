/*
 * A table row that holds its cells in insertion order and a striped flag. It renders each cell
 * between the renderer's enter and exit for the row.
 */
package se.pelrabex.mt.publish.report.generator.template.view.impl;

import java.util.ArrayList;
import java.util.List;

import se.pelrabex.mt.publish.report.generator.template.view.ITableCellView;
import se.pelrabex.mt.publish.report.generator.template.view.ITableRowView;
import se.pelrabex.mt.publish.report.generator.template.view.IView;
import se.pelrabex.mt.publish.report.generator.template.view.IViewRenderer;

public class TableRowView implements ITableRowView {

    private final List<ITableCellView> content = new ArrayList<>();

    /**
     * TableView.addRow sets this when the row is appended, based on the row's position.
     */
    private boolean striped = false;

    @Override
    public void render( final IViewRenderer renderer ) throws Exception {
	renderer.enter( this );

	for ( final IView view : content ) {
	    view.render( renderer );
	}

	renderer.exit( this );
    }

    public void addCell( final ITableCellView cell ) {
	content.add( cell );
    }

    /**
     * Counts cells, not spans; TableView uses it to work out its column count.
     */
    public int getSize() {
	return content.size();
    }

    @Override
    public boolean isStriped() {
	return striped;
    }

    public void setStriped( final boolean striped ) {
	this.striped = striped;
    }
}
