package se.pelrabex.mt.dtos.queries.named;

/**
 * One context of a named query result row.
 */
public class SRVNamedQueryResultContextDto {
}
