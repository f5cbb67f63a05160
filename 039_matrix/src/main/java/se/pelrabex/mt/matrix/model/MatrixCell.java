/*
 * Holds one matrix cell: the row and column objects it joins, its positions, and the relations
 * collected for that pair. Relations are appended through addRelation and read either as an
 * unmodifiable view or as a stream over the live list; a cell with no relations reports empty.
 * getRow and getColumn unwrap the MatrixableObject to its underlying entity.
 */
package se.pelrabex.mt.matrix.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import se.pelrabex.mt.matrix.storage.relation.Relation;

public class MatrixCell {
	private final int index;
	private final int rowIndex;
	private final int columnIndex;
	private final MatrixableObject row;
	private final MatrixableObject column;
	private final List<Relation> relations = new ArrayList<>();

	public MatrixCell(
		int index,
		int rowIndex,
		int columnIndex,
		MatrixableObject row,
		MatrixableObject column
	) {
		this.index = index;
		this.rowIndex = rowIndex;
		this.columnIndex = columnIndex;
		this.row = row;
		this.column = column;
	}

	public void addRelation(Relation relation) {
		relations.add(relation);
	}

	public List<Relation> getRelations() {
		return Collections.unmodifiableList(relations);
	}

	public Stream<Relation> relations() {
		return relations.stream();
	}

	public boolean isEmpty() {
		return relations.isEmpty();
	}

	public int getIndex() { return index; }

	public int getRowIndex() { return rowIndex; }

	public int getColumnIndex() { return columnIndex; }

	public Object getRow() {
		return row.getObject();
	}

	public Object getColumn() {
		return column.getObject();
	}

}
