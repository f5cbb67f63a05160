/*
 * Wraps a matrix header DTO built either from a list result context or from a list result row, and
 * supplies the order used to sort headers. Headers made from a context carry no document id.
 * Headers made from a row take their title from the row's first column. toDTO hands back the same
 * DTO instance the wrapper holds.
 */
package se.pelrabex.mt.backend.ejb.beans.matrices;

import java.util.Comparator;
import java.util.UUID;

import se.pelrabex.mt.backend.dto.documents.MtbDocumentIdDto;
import se.pelrabex.mt.backend.dto.matrices.MtbMatrixHeaderDto;
import se.pelrabex.mt.backend.dto.query.MtbListResultColumnDto;
import se.pelrabex.mt.backend.dto.query.MtbListResultContextDto;
import se.pelrabex.mt.backend.dto.query.MtbListResultRowDto;
import se.pelrabex.mt.backend.dto.query.MtbQueryType;

public class MatrixHeader {

    /**
     * Sorts by prefix and title joined with one space. For example, prefix "A.1" and title "Pump"
     * compare as "A.1 Pump", and with no prefix only the title counts. This is case-sensitive
     * String order.
     */
    private static final Comparator<MatrixHeader> COMPARATOR = Comparator.comparing(
            h -> (h.isPrefixEmpty() ? "" : h.getPrefix() + " ") + h.getTitle()
    );

    private final MtbMatrixHeaderDto dto;

    public static MatrixHeader fromContext(MtbListResultContextDto ctx) {
        MtbQueryType type = getResultTypeFromContext(ctx);

        MtbMatrixHeaderDto dto = new MtbMatrixHeaderDto(
                type,
                ctx.getUuid(),
                null,
                ctx.getWebId(),
                ctx.getPrefix(),
                ctx.getTitle(),
                ctx.getIcon()
        );

        return new MatrixHeader(dto);
    }

    public static MatrixHeader fromListRow(MtbListResultRowDto row, MtbQueryType resultType) {
        MtbMatrixHeaderDto dto = new MtbMatrixHeaderDto(
                resultType,
                row.getUuid(),
                row.getDocumentId(),
                row.getWebId(),
                row.getPrefix(),
                getTitle(row),
                row.getIcon()
        );

        return new MatrixHeader(dto);
    }

    /**
     * Builds a header straight from values, with no document id, like fromContext.
     */
    public static MatrixHeader forTest(MtbQueryType type, UUID uuid, String webId, String prefix, String title, String icon) {
        MtbMatrixHeaderDto dto = new MtbMatrixHeaderDto(type, uuid, null, webId, prefix, title, icon);
        return new MatrixHeader(dto);
    }

    public static Comparator<MatrixHeader> getComparator() {
        return COMPARATOR;
    }

    private MatrixHeader(MtbMatrixHeaderDto dto) {
        this.dto = dto;
    }

    public MtbDocumentIdDto getDocumentId() {
        return dto.getDocumentId();
    }

    public UUID getUuid() {
        return dto.getUuid();
    }

    public MtbQueryType getType() {
        return dto.getType();
    }

    public String getTitle() {
        return dto.getTitle();
    }

    public String getPrefix() {
        return dto.getPrefix();
    }

    /**
     * Null and "" both count as no prefix.
     */
    public boolean isPrefixEmpty() {
        String prefix = getPrefix();
        return prefix == null || prefix.isEmpty();
    }

    public MtbMatrixHeaderDto toDTO() {
        return dto;
    }

    @Override
    public String toString() {
        return "MatrixHeader{" +
                "type=" + dto.getType() +
                ", uuid=" + dto.getUuid() +
                ", webId=" + dto.getWebId() +
                ", prefix=" + dto.getPrefix() +
                ", title=" + dto.getTitle() +
                '}';
    }

    private static String getTitle(MtbListResultRowDto row) {
        // getFirst throws when the row has no columns. Several values in the first column are
        // joined, so [a, b] becomes "a, b".
        MtbListResultColumnDto titleColumn = row.getColumns().getFirst();
        return String.join(", ", titleColumn.getValues());
    }

    private static MtbQueryType getResultTypeFromContext(MtbListResultContextDto ctx) {
        // The switch expression has no default, so it must cover every context type; a new
        // constant there has to be mapped here.
        MtbQueryType type = switch (ctx.getType()) {
            case MODEL -> MtbQueryType.MODEL;
            case SYMBOL -> MtbQueryType.SYMBOL;
        };
        return type;
    }

}
