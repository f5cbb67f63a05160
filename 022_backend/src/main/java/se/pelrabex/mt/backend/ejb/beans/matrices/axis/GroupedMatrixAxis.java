/*
 * Lays out list rows under group headers built from each row's contexts, flattened into one index
 * range where every group header precedes its sorted members. Groups are keyed by context UUID in
 * first-seen order, then sorted by header. A row with several contexts appears in each of those
 * groups, and a row with none appears in none. The same flat indices are used by forEachHeader, by
 * retain and by the caller's cell grid, so both methods must walk the groups in the same order.
 */
package se.pelrabex.mt.backend.ejb.beans.matrices.axis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import se.pelrabex.mt.backend.dto.matrices.MtbMatrixHeaderDto;
import se.pelrabex.mt.backend.dto.query.MtbListResultContextDto;
import se.pelrabex.mt.backend.dto.query.MtbListResultRowDto;
import se.pelrabex.mt.backend.dto.query.MtbQueryType;
import se.pelrabex.mt.backend.ejb.beans.matrices.MatrixHeader;

class GroupedMatrixAxis implements MatrixAxis {

  private final List<Group> groups = new ArrayList<>();

  public GroupedMatrixAxis(List<MtbListResultRowDto> rows, MtbQueryType resultType) {

    LinkedHashMap<UUID, Group> contextUUIDToGroup = new LinkedHashMap<>();
    for (MtbListResultRowDto row : rows) {

      for (MtbListResultContextDto ctx : row.getContexts()) {
        Group group = contextUUIDToGroup
            .computeIfAbsent(ctx.getUuid(), k -> new Group(MatrixHeader.fromContext(ctx)));
        group.addHeader(MatrixHeader.fromListRow(row, resultType));
      }
    }

    this.groups.addAll(contextUUIDToGroup.values());
    this.groups.sort(Group.getComparator());
    this.groups.forEach(Group::sort);

  }

  @Override
  public int getSize() {
    // Counts group headers too: a group with two rows and one with one row give 3 + 2 = 5.
    return this.groups.stream().mapToInt(Group::getHeadersCount).sum();
  }

  @Override
  public List<List<MtbMatrixHeaderDto>> toDTO() {
    return this.groups.stream().map(Group::toDTO).toList();
  }

  @Override
  public void retain(Set<Integer> indicesToKeep) {
    int index = 0;
    for (ListIterator<Group> it = this.groups.listIterator(); it.hasNext();) {
      Group group = it.next();
      // The count is read before retain shrinks the group, so index keeps advancing by the
      // original size and stays aligned with the indices forEachHeader handed out.
      int groupCount = group.getHeadersCount();
      group.retain(index, indicesToKeep);
      index += groupCount;
      // A group left with at most its header has no rows to show and is dropped.
      if (group.isEmpty()) {
        it.remove();
      }
    }
  }

  @Override
  public Set<Integer> forEachHeader(AxisConsumer action) {
    UsedIndices usedIndices = new UsedIndices();

    int index = 0;
    for (Group group : this.groups) {
      group.forEachHeader(index, usedIndices, action);
      index += group.getHeadersCount();
    }
    return usedIndices.getUsedIndices();
  }

  private static class Group {

    private static final Comparator<Group> COMPARATOR = new GroupComparator();
    private final MatrixHeader groupHeader;
    /**
     * Starts with the group header itself, followed by the member row headers.
     */
    private final List<MatrixHeader> headersGroupIncluded;

    public static Comparator<Group> getComparator() {
      return COMPARATOR;
    }

    public Group(MatrixHeader groupHeader) {
      this.groupHeader = Objects.requireNonNull(groupHeader);
      this.headersGroupIncluded = new ArrayList<>();
      this.headersGroupIncluded.add(groupHeader);
    }

    public List<MtbMatrixHeaderDto> toDTO() {
      return this.headersGroupIncluded.stream().map(MatrixHeader::toDTO).toList();
    }

    public void addHeader(MatrixHeader item) {
      this.headersGroupIncluded.add(item);
    }

    public int getHeadersCount() {
      return this.headersGroupIncluded.size();
    }

    public boolean isEmpty() {
      // A size of one or less means no member rows remain, only the header or nothing.
      return this.headersGroupIncluded.size() <= 1;
    }

    public void retain(int startIndex, Set<Integer> indicesToKeep) {
      int index = startIndex;
      for (ListIterator<MatrixHeader> it = this.headersGroupIncluded.listIterator(); it
          .hasNext();) {
        it.next();
        if (!indicesToKeep.contains(index)) {
          it.remove();
        }
        index++;
      }
    }


    public void sort() {
      // Starts at 1 so the group header stays first.
      this.headersGroupIncluded.subList(1, this.headersGroupIncluded.size())
          .sort(MatrixHeader.getComparator());
    }

    public void forEachHeader(int startIndex, UsedIndices usedIndices, AxisConsumer action) {
      int index = startIndex;
      for (int i = 0; i < this.headersGroupIncluded.size(); i++) {
        // Marking a header as used also marks the group header at startIndex
        Runnable markUsed = usedIndices.getMarker(startIndex, index);
        // At i = 0 the header passed is the group header itself, so its own cell is built like any
        // member's.
        action.accept(index, Optional.ofNullable(this.groupHeader),
            this.headersGroupIncluded.get(i), markUsed);
        index++;
      }
    }

    private static class GroupComparator implements Comparator<Group> {

      private static final Comparator<MatrixHeader> HEADER_COMPARATOR = MatrixHeader
          .getComparator();

      @Override
      public int compare(Group o1, Group o2) {
        return HEADER_COMPARATOR.compare(o1.groupHeader, o2.groupHeader);
      }
    }
  }
}
