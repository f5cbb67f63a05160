/*
 * Common view of one matrix axis as a flat, indexed list of headers. createAxis picks the
 * ungrouped layout only for grouping NONE; every other grouping value gives the grouped one.
 */
package se.pelrabex.mt.backend.ejb.beans.matrices.axis;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import se.pelrabex.mt.backend.dto.matrices.MtbMatrixDto;
import se.pelrabex.mt.backend.dto.matrices.MtbMatrixHeaderDto;
import se.pelrabex.mt.backend.dto.query.MtbListResultDto;
import se.pelrabex.mt.backend.ejb.beans.matrices.MatrixHeader;

public interface MatrixAxis {

  int getSize();

  void retain(Set<Integer> indicesToKeep);

  List<List<MtbMatrixHeaderDto>> toDTO();

  Set<Integer> forEachHeader(AxisConsumer action);

  static MatrixAxis createAxis(MtbListResultDto list, MtbMatrixDto.MtbMatrixGrouping grouping) {
    return  grouping == MtbMatrixDto.MtbMatrixGrouping.NONE
        ? new UngroupedMatrixAxis(list.getRows(), list.getResultType())
        : new GroupedMatrixAxis(list.getRows(), list.getResultType());
  }

  interface AxisConsumer {

    /**
     * index is the flat position that retain also uses; markUsed records it in the set that
     * forEachHeader returns.
     */
    void accept(int index, Optional<MatrixHeader> groupHeader, MatrixHeader header, Runnable markUsed);
  }
}
