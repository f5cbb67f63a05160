/*
 * Lays out list rows as a single flat list of headers with no group headers, ordered by
 * lower-cased prefix plus title.
 */
package se.pelrabex.mt.backend.ejb.beans.matrices.axis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import se.pelrabex.mt.backend.dto.matrices.MtbMatrixHeaderDto;
import se.pelrabex.mt.backend.dto.query.MtbListResultRowDto;
import se.pelrabex.mt.backend.dto.query.MtbQueryType;
import se.pelrabex.mt.backend.ejb.beans.matrices.MatrixHeader;

class UngroupedMatrixAxis implements MatrixAxis {

  private final List<MatrixHeader> headers;

  public UngroupedMatrixAxis(List<MtbListResultRowDto> rows, MtbQueryType resultType) {

    this.headers = rows.stream()
        .map(row -> MatrixHeader.fromListRow(row, resultType))
        .collect(Collectors.toCollection(ArrayList::new));

    // The prefix is joined only when it is not empty, and lower-casing makes the order ignore
    // case; for example, titles "b" and "A" sort as "A", "b".
    this.headers.sort(Comparator
        .comparing(matrixHeader -> (matrixHeader.isPrefixEmpty()
                ? matrixHeader.getTitle()
                : matrixHeader.getPrefix() + matrixHeader.getTitle())
            .toLowerCase()));
  }

  @Override
  public int getSize() {
    return this.headers.size();
  }

  @Override
  public List<List<MtbMatrixHeaderDto>> toDTO() {
    // Wrapped in one outer list so the DTO shape matches the grouped axis's list of groups.
    return List.of(this.headers.stream().map(MatrixHeader::toDTO).toList());
  }

  @Override
  public void retain(Set<Integer> indicesToKeep) {

    int index = 0;
    // Removes headers by their original position, keeping the survivors in their current order.
    for (ListIterator<MatrixHeader> it = this.headers.listIterator(); it.hasNext();) {
      it.next();
      if (!indicesToKeep.contains(index)) {
        it.remove();
      }
      index++;
    }

  }

  @Override
  public Set<Integer> forEachHeader(AxisConsumer action) {

    UsedIndices usedIndices = new UsedIndices();
    for (int i = 0; i < this.headers.size(); i++) {
      // Each marker records only its own index, and the group header passed is always empty.
      Runnable markUsed = usedIndices.getMarker(i);
      action.accept(i, Optional.empty(), this.headers.get(i), markUsed);
    }

    return usedIndices.getUsedIndices();
  }
}
