/*
 * Describes one row of a named query result, made of its contexts, its cells and an icon string,
 * and toString prints all three.
 */
package se.pelrabex.mt.dtos.queries.named;

import java.util.List;

public class SRVNamedQueryResultRowDto {

    /**
     * Unlike the cell's values list, these fields start null. getContexts and getCells therefore
     * return null until set, and toString prints them as null.
     */
    private List<SRVNamedQueryResultContextDto> contexts;
    private List<SRVNamedQueryResultCellDto> cells;
    private String icon;

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public List<SRVNamedQueryResultContextDto> getContexts() {

        return contexts;

    }

    public void setContexts(List<SRVNamedQueryResultContextDto> contexts) {
        this.contexts = contexts;
    }

    public List<SRVNamedQueryResultCellDto> getCells() {
        return cells;
    }

    public void setCells(final List<SRVNamedQueryResultCellDto> cells) {
        this.cells = cells;
    }

    @Override
    public String toString() {
        return "SRVNamedQueryResultRowDto{" +
                "contexts=" + contexts +
                ", cells=" + cells +
                ", icon='" + icon + '\'' +
                '}';
    }
}
