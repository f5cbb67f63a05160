package se.pelrabex.mt.dtos.queries.named;

/**
 * One value of a named query result cell.
 */
public class SRVNamedQueryResultValueDto {
}
