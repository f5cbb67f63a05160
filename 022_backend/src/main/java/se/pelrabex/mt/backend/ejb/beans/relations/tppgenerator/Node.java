/*
 * Immutable expression tree for document lists, together with its evaluation to a list of document
 * ids. DOCUMENT_TYPE and CONTAINED_IN leaves query the document sources or QueryBean. AND and OR
 * nodes combine the results of their first two children as an intersection or an ordered union. A
 * FILTER node evaluates its first child or, if it has none, selects every document of the
 * repository. toString prints the tree one node per line with indentation.
 */
package se.pelrabex.mt.backend.ejb.beans.relations.tppgenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import se.pelrabex.extensions.documents.DocumentFilter;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.mt.backend.ejb.beans.query.QueryBean;

public class Node
{
    /**
     * Payload marker for a CONTAINED_IN node that refers to the model being evaluated rather than
     * to a named model.
     */
    public static final String ACTION_OBJECT = "ACTION_OBJECT";

    public enum Type
    {
        AND,
        OR,
        DOCUMENT_TYPE,
        CONTAINED_IN,
        FILTER
    }

    private final List<Node> children;
    private final Type type;
    private final String payload;

    public Node(List<Node> children, Type type, String payload)
    {
        // List.copyOf makes the children unmodifiable and throws NullPointerException for a null
        // list or a null element.
        this.children = List.copyOf(children);
        this.type = type;
        this.payload = payload;
    }

    public List<Node> children()
    {
        return children;
    }

    public Type type()
    {
        return type;
    }

    public String payload()
    {
        return payload;
    }

    /**
     * modelId and modelFinder are used only by CONTAINED_IN, and repositoryId only by FILTER;
     * every child receives the same arguments.
     */
    public List<String> evaluate(
            Collection<DocumentSource> documentSources,
            UUID modelId,
            Long repositoryId,
            QueryBean queryBean,
            Function<String, Long> modelFinder)
    {

        if (type == Type.CONTAINED_IN)
        {
            // For each source, QueryBean is asked for the documents attached to one model id. With
            // the ACTION_OBJECT payload, modelId's string goes through modelFinder; any other
            // payload is passed to modelFinder itself. List.of rejects null, so modelFinder must
            // return an id. Results from all sources are concatenated.
            return documentSources.stream().flatMap(
                    source
                    -> queryBean.findDocumentsByModelsAndSymbols(source.getID(),
                            List.of(ACTION_OBJECT.equals(payload) ? modelFinder.apply(modelId != null ? modelId.toString() : null)
                                    : modelFinder.apply(payload))
                    ).stream()
            ).collect(Collectors.toList());
        } else if (type == Type.DOCUMENT_TYPE)
        {
            // Without the docTypes filter of the mt.documents source, this leaf yields no
            // documents.
            var typeFilter = createTypeFilter(documentSources, payload);
            if (typeFilter != null)
            {
                // Every source is queried with the same filter, the TITLE metadata type and true,
                // and the ids from all sources are concatenated.
                return documentSources.stream().flatMap(
                        source
                        -> source.getDocumentIDs(
                                List.of(typeFilter),
                                source.getMetaDataType(
                                        String.valueOf(
                                                MetaDataType.ColumnType.TITLE)),
                                true)
                                .stream())
                        .collect(Collectors.toList());
            } else
            {
                return new ArrayList<>();
            }
        } else if (type == Type.AND)
        {
            var left = children.get(0).evaluate(documentSources, modelId, repositoryId, queryBean, modelFinder);
            var right = children.get(1).evaluate(documentSources, modelId, repositoryId, queryBean, modelFinder);

            // This is an intersection in left order: left [a, b, c] and right [c, a] give [a, c].
            left.retainAll(right);
            return left;
        } else if (type == Type.OR)
        {
            var left = children.get(0).evaluate(documentSources, modelId, repositoryId, queryBean, modelFinder);
            var right = children.get(1).evaluate(documentSources, modelId, repositoryId, queryBean, modelFinder);

            // This is a union in left order with the new ids from right appended: [a, b] and [b,
            // c] give [a, b, c].
            right.stream()
                    .filter(id -> !left.contains(id))
                    .forEach(left::add);
            return left;
        } else if (type == Type.FILTER)
        {
            // A filter without children selects all documents
            // of the repository.

            if (children.isEmpty())
            {
                return queryBean.findDocumentUUIDs(repositoryId,
                        queryBean.selectDocuments(repositoryId, true, true));
            } else
            {
                // Only the first child is evaluated; DocumentSourceGenerator gives each filter a
                // single child.
                return children.get(0).evaluate(documentSources, modelId, repositoryId, queryBean, modelFinder);
            }
        } else
        {
            return new ArrayList<>();
        }
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        toString(this, sb, 0);
        return sb.toString();

    }

    /**
     * Writes "TYPE : payload" for each node and then recurses into its children one level deeper,
     * three spaces per level. For example, "FILTER : f" is followed by "   AND : null".
     */
    private static void toString(Node node, StringBuilder sb, int indent)
    {
        sb.append(indent(indent))
                .append(node.type)
                .append(" : ")
                .append(node.payload)
                .append("\n");
        for (var child : node.children)
        {
            toString(child, sb, indent + 1);
        }
    }

    private static String indent(int indent)
    {
        String result = "";
        for (int i = 0; i < indent; i++)
        {
            result += "   ";
        }
        return result;
    }

    /**
     * Creates a filter on a type of document.
     *
     * @param documentSources The sources.
     * @param uuid The UUID of the type.
     * @return The document type filter, or null if none is available.
     */
    private DocumentFilter createTypeFilter(Collection<DocumentSource> documentSources, String uuid)
    {
        // findAny picks any match, so if several sources use the mt.documents id, which one
        // supplies the filter type is not fixed.
        return documentSources.stream()
                .filter(source -> source.getID().equals("mt.documents"))
                .flatMap(source -> source.getFilterTypes().stream())
                .filter(f -> f.getID().equals("mt.filter.docTypes"))
                .findAny()
                .map(f -> f.createFilter(uuid))
                .orElse(null);
    }
}
