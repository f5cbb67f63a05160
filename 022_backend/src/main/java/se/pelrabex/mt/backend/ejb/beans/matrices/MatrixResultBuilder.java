/*
 * Turns a matrix definition and two list query results into a result DTO. Each relation becomes a
 * cell factory, and the x and y lists become axes. Every row-column header pair is passed to all
 * factories to fill a grid of int arrays. When hide-empty is set, rows and columns without values
 * are dropped from both the axes and the grid before the empty check and the DTO build. The shared
 * icon tracker is filled while cells are built and read afterwards.
 */
package se.pelrabex.mt.backend.ejb.beans.matrices;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import se.pelrabex.mt.backend.dto.matrices.MtbMatrixDto;
import se.pelrabex.mt.backend.dto.matrices.MtbMatrixRelationDto;
import se.pelrabex.mt.backend.dto.matrices.MtbMatrixResultDto;
import se.pelrabex.mt.backend.dto.query.MtbListResultDto;
import se.pelrabex.mt.backend.ejb.beans.SearchSpace;
import se.pelrabex.mt.backend.ejb.beans.matrices.axis.MatrixAxis;
import se.pelrabex.mt.backend.ejb.beans.matrices.relations.MatrixCellFactory;

public class MatrixResultBuilder {

  private final static int MAX_CELL_COUNT = 1000000;

  private final MtbMatrixDto matrix;
  private final MtbListResultDto xList;
  private final MtbListResultDto yList;
  private final List<MatrixCellFactory> cellFactories;
  private final MatrixCellIconTracker cellIcons = new MatrixCellIconTracker();
  private final UUID languageUUID;

  public MatrixResultBuilder(MtbMatrixDto matrix, MtbListResultDto xList, MtbListResultDto yList,
                             MatrixBean matrixBean, SearchSpace searchSpace, UUID languageUUID) {
    this.matrix = matrix;
    this.xList = xList;
    this.yList = yList;
    this.languageUUID = languageUUID;
    // Every factory gets the same icon tracker, so icons registered while cells are built are the
    // ones buildMatrix later puts in the result.
    Function<MtbMatrixRelationDto, MatrixCellFactory> createFactory = relation -> MatrixCellFactory.createCellFactory(matrix,
        xList, yList, relation, matrixBean, searchSpace, cellIcons);
    // A null relation list is treated as empty, which yields no factories and therefore only empty
    // cells.
    var relations = matrix.getRelations() != null ? matrix.getRelations() : new ArrayList<MtbMatrixRelationDto>();
    // Relations for which no factory is created come back as null and are dropped here.
    this.cellFactories = relations.stream()
        .map(createFactory)
        .filter(Objects::nonNull)
        .toList();
  }

  public MtbMatrixResultDto buildMatrix() {
    String matrixTitle = matrix.getTitles().get(languageUUID);

    // The product is taken as long so large lists cannot overflow int; for example 2000 x 600 rows
    // gives 1,200,000, which is over the limit.
    if ((long) xList.getRows().size() * yList.getRows().size() > MAX_CELL_COUNT) {
      return MtbMatrixResultDto.withError(MtbMatrixResultDto.ErrorMessage.MATRIX_TO_LARGE, matrixTitle);
    }

    MatrixAxis xAxis = MatrixAxis.createAxis(this.xList, this.matrix.getXQueryGrouping().getValue());
    MatrixAxis yAxis = MatrixAxis.createAxis(this.yList, this.matrix.getYQueryGrouping().getValue());

    Cells cells = createCells(xAxis, yAxis);

    // This must run before the size check below, so a matrix whose cells are all empty reports
    // MATRIX_EMPTY.
    if (this.matrix.getHideEmpty().getValue()) {
      cells = removeEmptyCells(xAxis, yAxis, cells);
    }

    if (xAxis.getSize() == 0 || yAxis.getSize() == 0) {
      return MtbMatrixResultDto.withError(MtbMatrixResultDto.ErrorMessage.MATRIX_EMPTY, matrixTitle);
    }

    MtbMatrixResultDto result = new MtbMatrixResultDto();
    result.setTitle(matrixTitle);

    result.setXList(xAxis.toDTO());
    result.setXQueryGrouping(this.matrix.getXQueryGrouping().getValue());
    result.setYList(yAxis.toDTO());
    result.setYQueryGrouping(this.matrix.getYQueryGrouping().getValue());

    result.setCells(cells.cells);

    result.setIcons(this.cellIcons.getIcons());
    result.setXColors(this.matrix.getXColors());
    result.setYColors(this.matrix.getYColors());

    return result;
  }

  /**
   * Walks every row header and, for each one, every column header, storing the factory values at
   * [row][col]. Any non-empty cell marks its row and column as used (and, on a grouped axis, the
   * group header index too).
   */
  private Cells createCells(MatrixAxis xAxis, MatrixAxis yAxis) {
    int columnCount = xAxis.getSize();
    int rowCount = yAxis.getSize();
    Set<Integer> usedRows = new HashSet<>();
    Set<Integer> usedCols = new HashSet<>();
    int[][][] cells = new int[rowCount][columnCount][];

    // Each inner call starts a fresh used set for the columns, so the sets from all rows are
    // merged into usedCols.
    usedRows.addAll(yAxis.forEachHeader((
        rowIndex, rowGroup, rowHeader, markRowUsed) -> usedCols.addAll(
        xAxis.forEachHeader((colIndex, colGroup, colHeader, markColUsed) -> {
          cells[rowIndex][colIndex] =
              createCell(rowGroup, rowHeader, colGroup, colHeader);
          if (cells[rowIndex][colIndex].length > 0) {
            markRowUsed.run();
            markColUsed.run();
          }
        }))));

    return new Cells(cells, usedRows, usedCols);
  }

  /**
   * Values appear in factory order, and factories returning null add nothing, so an empty array
   * means no relation applied.
   */
  private int[] createCell(Optional<MatrixHeader> rowGroup, MatrixHeader row, Optional<MatrixHeader> colGroup, MatrixHeader col) {
    return cellFactories.stream()
            .map(factory -> factory.createCell(rowGroup, row, colGroup, col))
            .filter(Objects::nonNull)
            .mapToInt(Integer::intValue)
            .toArray();
  }

  /**
   * Shrinks both axes in place and copies the kept cells into a smaller grid. Old indices map to
   * new ones by ascending rank, matching the order retain keeps; for example, used rows {0, 3, 5}
   * become 0, 1, 2.
   */
  private Cells removeEmptyCells(MatrixAxis xAxis, MatrixAxis yAxis, Cells cells) {
    var usedRows = new HashSet<>(cells.usedRows());
    var usedCols = new HashSet<>(cells.usedCols());

    xAxis.retain(usedCols);
    yAxis.retain(usedRows);

    List<Integer> usedRowsSorted = usedRows.stream().sorted().toList();
    Map<Integer, Integer> rowIndexLookup = IntStream.range(0, usedRowsSorted.size())
            .boxed().collect(Collectors.toMap(usedRowsSorted::get, Function.identity()));

    List<Integer> usedColsSorted = usedCols.stream().sorted().toList();
    Map<Integer, Integer> colIndexLookup = IntStream.range(0, usedColsSorted.size())
            .boxed().collect(Collectors.toMap(usedColsSorted::get, Function.identity()));

    int[][][] newCells = new int[usedRows.size()][usedCols.size()][];
    for (int oldRowIndex : usedRows) {
      int newRowIndex = rowIndexLookup.get(oldRowIndex);
      for (int oldColIndex : usedCols) {
        int newColIndex = colIndexLookup.get(oldColIndex);
        newCells[newRowIndex][newColIndex] = cells.cells[oldRowIndex][oldColIndex];
      }
    }

    // The used sets are left empty, as nothing reads them after compaction.
    return new Cells(newCells, Set.of(), Set.of());

  }

  private record Cells(int[][][] cells, Set<Integer> usedRows, Set<Integer> usedCols) {}
}
