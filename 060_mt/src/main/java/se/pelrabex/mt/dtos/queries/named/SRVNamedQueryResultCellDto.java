/*
 * Groups a list of result values into one cell of a named query result. The list starts empty and
 * mutable, and the one-argument constructor or setter replaces it with the caller's list.
 */
package se.pelrabex.mt.dtos.queries.named;

import java.util.ArrayList;
import java.util.List;

public class SRVNamedQueryResultCellDto {

    private List<SRVNamedQueryResultValueDto> values = new ArrayList<>();

    public SRVNamedQueryResultCellDto() {
    }

    public SRVNamedQueryResultCellDto(final List<SRVNamedQueryResultValueDto> values) {
        this.values = values;
    }

    public List<SRVNamedQueryResultValueDto> getValues() {
        return values;
    }

    public void setValues(final List<SRVNamedQueryResultValueDto> values) {
        this.values = values;
    }
}
