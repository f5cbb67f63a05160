package se.pelrabex.tpp2.generators.sql;

import io.zatarox.squiggle.SelectQuery;
import io.zatarox.squiggle.Table;
import io.zatarox.squiggle.criteria.MatchCriteria;

/**
 * The selects a script is evaluated with. Every select reads the models of the workspace through
 * one snapshot_model alias, joined first and followed by the snapshot condition, so that a reader
 * may replace that join by other model conditions (see the locked revisions readers). Vertex
 * aliases start with "vl" or "vr", model aliases with "m". Values are ids parsed as numbers or
 * type ids and uuids restricted to letters, digits, '_', '@' and '-' by the script reader; texts
 * are written as LIKE patterns without quotes or backslashes (see {@link #likePattern}).
 */
final class Queries
{

    private Queries()
    {
    }

    /**
     * Symbols of a type placed in a model of the workspace.
     */
    static SelectQuery symbols(long repositoryId, long snapshotId, String symbolType)
    {
        Table vertex = new Table("vertex", "vl1");
        Table symbol = new Table("symbol", "s1");
        SelectQuery select = inWorkspace(vertex, "fk_model", snapshotId);
        select.addColumn(vertex, "fk_symbol");
        symbol(select, symbol, vertex, repositoryId, symbolType);
        return select;
    }

    /**
     * Models of a type in the workspace, of any type for a null type.
     */
    static SelectQuery models(long repositoryId, long snapshotId, String modelType)
    {
        Table model = new Table("model", "m1");
        SelectQuery select = inWorkspace(model, "model_id", snapshotId);
        select.addColumn(model, "model_id");
        select.addCriteria(new MatchCriteria(model, "fk_repository", MatchCriteria.EQUALS, repositoryId));
        if (modelType != null)
            select.addCriteria(new MatchCriteria(model, "model_type", MatchCriteria.EQUALS, modelType));
        return select;
    }

    /**
     * Pairs (x, y) of symbols joined by an edge of the type in a model of the workspace: x at the
     * edge's start and y at its end, or the other way round when not forward. The symbol types and
     * the id of y are left open when null.
     */
    static SelectQuery relations(long repositoryId, long snapshotId, String edgeType, boolean forward,
        String xType, String yType, Long yId)
    {
        Table from = new Table("vertex", "vl1");
        Table to = new Table("vertex", "vr1");
        Table edge = new Table("edge", "e1");
        Table x = new Table("symbol", "s1");
        Table y = new Table("symbol", "s2");
        Table xVertex = forward ? from : to;
        Table yVertex = forward ? to : from;
        SelectQuery select = inWorkspace(from, "fk_model", snapshotId);
        select.addColumn(xVertex, "fk_symbol");
        select.addColumn(yVertex, "fk_symbol");
        select.addJoin(to, "fk_model", from, "fk_model");
        select.addJoin(edge, "from_vertex", from, "id");
        select.addJoin(edge, "to_vertex", to, "id");
        select.addCriteria(new MatchCriteria(edge, "edge_type", MatchCriteria.EQUALS, edgeType));
        symbol(select, x, xVertex, repositoryId, xType);
        symbol(select, y, yVertex, repositoryId, yType);
        if (yId != null)
            select.addCriteria(new MatchCriteria(yVertex, "fk_symbol", MatchCriteria.EQUALS, yId));
        return select;
    }

    /**
     * Pairs (model, symbol) of the workspace's models and the symbols placed in them. The types
     * and the ids are left open when null.
     */
    static SelectQuery containment(long repositoryId, long snapshotId, String modelType, String symbolType,
        Long modelId, Long symbolId)
    {
        Table vertex = new Table("vertex", "vl1");
        Table symbol = new Table("symbol", "s1");
        SelectQuery select = inWorkspace(vertex, "fk_model", snapshotId);
        select.addColumn(vertex, "fk_model");
        select.addColumn(vertex, "fk_symbol");
        symbol(select, symbol, vertex, repositoryId, symbolType);
        if (modelType != null) {
            Table model = new Table("model", "m1");
            select.addJoin(model, "model_id", vertex, "fk_model");
            select.addCriteria(new MatchCriteria(model, "model_type", MatchCriteria.EQUALS, modelType));
        }
        if (modelId != null)
            select.addCriteria(new MatchCriteria(vertex, "fk_model", MatchCriteria.EQUALS, modelId));
        if (symbolId != null)
            select.addCriteria(new MatchCriteria(vertex, "fk_symbol", MatchCriteria.EQUALS, symbolId));
        return select;
    }

    /**
     * Symbols of the repository with the uuid.
     */
    static SelectQuery symbolsByUuid(long repositoryId, String uuid)
    {
        Table symbol = new Table("symbol", "s1");
        SelectQuery select = new SelectQuery();
        select.setDistinct(true);
        select.addColumn(symbol, "id");
        select.addCriteria(new MatchCriteria(symbol, "fk_repository", MatchCriteria.EQUALS, repositoryId));
        select.addCriteria(new MatchCriteria(symbol, "uuid", MatchCriteria.EQUALS, uuid));
        return select;
    }

    /**
     * Models of the repository with the uuid.
     */
    static SelectQuery modelsByUuid(long repositoryId, String uuid)
    {
        Table model = new Table("model", "m1");
        SelectQuery select = new SelectQuery();
        select.setDistinct(true);
        select.addColumn(model, "model_id");
        select.addCriteria(new MatchCriteria(model, "fk_repository", MatchCriteria.EQUALS, repositoryId));
        select.addCriteria(new MatchCriteria(model, "uuid", MatchCriteria.EQUALS, uuid));
        return select;
    }

    /**
     * Symbols placed in the workspace's revision of the model with the uuid.
     */
    static SelectQuery symbolsInModel(long repositoryId, long snapshotId, String modelUuid)
    {
        Table vertex = new Table("vertex", "vl1");
        Table model = new Table("model", "m1");
        SelectQuery select = inWorkspace(vertex, "fk_model", snapshotId);
        select.addColumn(vertex, "fk_symbol");
        select.addJoin(model, "model_id", vertex, "fk_model");
        select.addCriteria(new MatchCriteria(model, "fk_repository", MatchCriteria.EQUALS, repositoryId));
        select.addCriteria(new MatchCriteria(model, "uuid", MatchCriteria.EQUALS, modelUuid));
        return select;
    }

    /**
     * Symbols or models (by the owner column "fk_symbol" or "fk_model") with a value of the
     * attribute type matching the LIKE pattern in some language.
     */
    static SelectQuery attributeValues(long repositoryId, String ownerColumn, String attributeTypeUuid,
        String pattern)
    {
        Table description = new Table("description", "d1");
        Table type = new Table("description_type", "dt1");
        Table text = new Table("language_description", "ld1");
        SelectQuery select = new SelectQuery();
        select.setDistinct(true);
        select.addColumn(description, ownerColumn);
        select.addCriteria(new MatchCriteria(description, "fk_repository", MatchCriteria.EQUALS, repositoryId));
        select.addJoin(type, "id", description, "fk_type");
        select.addJoin(text, "fk_description", description, "id");
        select.addCriteria(new MatchCriteria(type, "uuid", MatchCriteria.EQUALS, attributeTypeUuid));
        select.addCriteria(new MatchCriteria(text, "description_text", MatchCriteria.LIKE, pattern));
        return select;
    }

    /**
     * Documents of the repository.
     */
    static SelectQuery documents(long repositoryId)
    {
        Table document = new Table("external_doc", "ed1");
        SelectQuery select = new SelectQuery();
        select.setDistinct(true);
        select.addColumn(document, "id");
        select.addCriteria(new MatchCriteria(document, "fk_repository", MatchCriteria.EQUALS, repositoryId));
        return select;
    }

    /**
     * Documents of the repository with the uuid.
     */
    static SelectQuery documentsByUuid(long repositoryId, String uuid)
    {
        SelectQuery select = documents(repositoryId);
        select.addCriteria(new MatchCriteria(new Table("external_doc", "ed1"), "uuid", MatchCriteria.EQUALS, uuid));
        return select;
    }

    /**
     * Documents of the document type with the uuid.
     */
    static SelectQuery documentsOfType(long repositoryId, String documentTypeUuid)
    {
        Table link = new Table("external_doc_doc_type", "edt1");
        Table type = new Table("doc_type", "dt1");
        SelectQuery select = new SelectQuery();
        select.setDistinct(true);
        select.addColumn(link, "doc_id");
        select.addJoin(type, "id", link, "type_id");
        select.addCriteria(new MatchCriteria(type, "fk_repository", MatchCriteria.EQUALS, repositoryId));
        select.addCriteria(new MatchCriteria(type, "uuid", MatchCriteria.EQUALS, documentTypeUuid));
        return select;
    }

    /**
     * A LIKE pattern for the text: contained anywhere in the value, or the whole value. Quotes,
     * backslashes and the LIKE wildcards of the text each become the one-character wildcard '_', so
     * the pattern needs no escaping on any database and still matches the text itself.
     */
    static String likePattern(String text, boolean contains)
    {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray())
            sb.append(c == '\'' || c == '\\' || c == '%' || c == '_' ? '_' : c);
        return contains ? "%" + sb + "%" : sb.toString();
    }

    private static SelectQuery inWorkspace(Table table, String modelColumn, long snapshotId)
    {
        Table snapshotModel = new Table("snapshot_model", "sm1");
        SelectQuery select = new SelectQuery();
        select.setDistinct(true);
        select.addJoin(snapshotModel, "fk_model", table, modelColumn);
        select.addCriteria(new MatchCriteria(snapshotModel, "fk_snapshot", MatchCriteria.EQUALS, snapshotId));
        return select;
    }

    private static void symbol(SelectQuery select, Table symbol, Table vertex, long repositoryId, String symbolType)
    {
        select.addJoin(symbol, "id", vertex, "fk_symbol");
        select.addCriteria(new MatchCriteria(symbol, "fk_repository", MatchCriteria.EQUALS, repositoryId));
        if (symbolType != null)
            select.addCriteria(new MatchCriteria(symbol, "discriminator", MatchCriteria.EQUALS, symbolType));
    }
}
