/*
 * Parses a query XML element into one sub-query per result type and runs them into a single shared
 * result. The constructor stores the beans and settings each sub-query needs, then deserialize
 * walks the sub-query child elements. For each one it builds a SubQuery from the query-type
 * attribute through instantiateSubQuery and files it under the MtbQueryType named by the
 * result-type attribute. execute runs every stored sub-query against one QueryResult, and
 * getResultTypes and getSingleResultType report which result types actually select something.
 */
package se.pelrabex.mt.backend.ejb.beans.query;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.mt.backend.dto.query.MtbQueryContextType;
import se.pelrabex.mt.backend.dto.query.MtbQueryType;
import se.pelrabex.mt.backend.ejb.beans.AccessBean;
import se.pelrabex.mt.backend.ejb.beans.SearchSpace;
import se.pelrabex.mt.backend.ejb.beans.SqlBean;
import se.pelrabex.mt.backend.ejb.beans.query.filter.MTAttributeFilterType;
import se.pelrabex.mt.backend.ejb.beans.query.list.ListBean;
import se.pelrabex.mt.backend.ejb.beans.query.plugin.MTQueryProvider;
import se.pelrabex.mt.backend.ejb.beans.relations.RelationBean;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;

public class Query {
    /**
     * One sub-query per result type; a later sub-query element with the same result-type replaces
     * an earlier one, and HashMap gives execute no fixed order.
     */
    private final Map<MtbQueryType, SubQuery> queryMap = new HashMap<>();
    private final SearchSpace searchSpace;

    private final QueryBean queryBean;
    private final ListBean listBean;
    private final AccessBean accessBean;
    private final SqlBean sqlBean;
    private final RelationBean relationBean;

    /**
     * Shared settings passed to the sub-query constructors; a null overrideContext lets a
     * ModelSubQuery fall back to the contexts in its own XML.
     */
    private final Collection<MTAttributeFilterType> attributeFilters;
    private final Collection<DocumentSource> documentSources;
    private final Collection<MTQueryProvider> queryProviders;
    private final LanguageEntity language;
    private final Collection<MtbQueryContextType> overrideContext;

    /**
     * The constructor parses eagerly, so a malformed element makes construction throw; the
     * annotation silences the SpotBugs warning about throwing from a constructor.
     */
    @SuppressFBWarnings("CT_CONSTRUCTOR_THROW")
    public Query(QueryBean queryBean,
                 ListBean listBean,
                 AccessBean accessBean,
                 SqlBean sqlBean,
                 RelationBean relationBean,
                 SearchSpace sspace,
                 Collection<MTAttributeFilterType> attributeFilters,
                 Collection<DocumentSource> documentSources,
                 Collection<MTQueryProvider> queryProviders,
                 LanguageEntity language,
                 Collection<MtbQueryContextType> overrideContext,
                 Element queryElement) {

        this.queryBean = queryBean;
        this.listBean = listBean;
        this.accessBean = accessBean;
        this.sqlBean = sqlBean;
        this.relationBean = relationBean;

        this.searchSpace = sspace;
        this.attributeFilters = attributeFilters;
        this.documentSources = documentSources;
        this.queryProviders = queryProviders;
        this.language = language;
        this.overrideContext = overrideContext;

        // Must run after every field is assigned, because instantiateSubQuery reads them.
        deserialize(queryElement);
    }

    /**
     * Every sub-query writes into the same QueryResult, so one object carries the IDs of all
     * result types.
     */
    public QueryResult execute() {
        QueryResult result = new QueryResult();

        queryMap.values().forEach(subQuery -> subQuery.executeQuery(result));

        return result;
    }

    /**
     * Only sub-queries whose hasSelection is true count; one that has filters but no selection
     * source is left out.
     */
    public Set<MtbQueryType> getResultTypes() {
        Set<MtbQueryType> result = new HashSet<> ();

        queryMap.entrySet()
                .stream()
                .filter(entry -> entry.getValue().hasSelection())
                .forEach(entry -> result.add(entry.getKey()));

        return result;
    }

    /**
     * Requires exactly one selecting sub-query; zero or several raise a RuntimeException, the
     * latter naming the types found.
     */
    public MtbQueryType getSingleResultType() {
        Set<MtbQueryType> resultTypes = getResultTypes();
        if(resultTypes.isEmpty()) {
            throw new RuntimeException("query contains no result types");
        }
        if(resultTypes.size() > 1) {
            throw new RuntimeException(
                    "query contains more than one result type: "
                            + resultTypes);
        }

        return resultTypes.iterator().next();
    }

    //helpers

    private void deserialize(Element queryElement) {
        try {
            // The relative expression sub-query selects only direct child elements with that name.
            XPath xpath = XPathFactory.newInstance().newXPath();

            // get all sub-queries
            NodeList subQueryNodes =
                    (NodeList) xpath.evaluate("sub-query", queryElement,
                            XPathConstants.NODESET);
            for (int i = 0; i < subQueryNodes.getLength(); i++) {
                Element subQueryElement =
                        (Element) subQueryNodes.item(i);

                // The sub-query is built before its result-type is checked, so an unsupported
                // query-type fails first.
                SubQuery subQuery = instantiateSubQuery(
                        subQueryElement.getAttribute("query-type"),
                        subQueryElement);

                String resultType =
                        subQueryElement.getAttribute("result-type");
                // The map key comes only from result-type, independent of which SubQuery class
                // query-type chose.
                if (resultType.equals("se.pelrabex.extensions.store.MTModel")) {
                    queryMap.put(MtbQueryType.MODEL, subQuery);
                } else if (resultType.equals("se.pelrabex.extensions.store.MTSymbol")) {
                    queryMap.put(MtbQueryType.SYMBOL, subQuery);
                } else if (resultType.equals("se.pelrabex.extensions.documents.Document")) {
                    queryMap.put(MtbQueryType.DOCUMENT, subQuery);
                } else if (resultType.equals("se.pelrabex.extensions.store.MTEntityProperty")) {
                    queryMap.put(MtbQueryType.ENTITY_PROPERTY, subQuery);
                } else{
                    throw new RuntimeException(
                            "Unknown result-type: " + resultType);
                }
            }
        } catch (Exception ex) {
            // Every failure lands here, including the RuntimeExceptions thrown above and any from
            // sub-query constructors, and leaves as one exception with the original as its cause.
            throw new RuntimeException("Failed to create query", ex);
        }
    }

    private SubQuery instantiateSubQuery(String value, Element subQueryXML) {
        String base = "se.pelrabex.mt.store";
        // Names under the extender implementation package are rewritten to the store package, so
        // both spellings match. For example, se.pelrabex.extender.store.impl.MTModelQueryImpl
        // becomes se.pelrabex.mt.store.MTModelQueryImpl and yields a ModelSubQuery.
        value = value.replace("se.pelrabex.extender.store.impl", base);

        // These recognised query types have no sub-query here and are rejected with their name in
        // the message.
        if(value.equals(base + ".MTAttributeTypeQueryImpl") ||
           value.equals(base + ".MTColorSchemeQueryImpl") ||
           value.equals(base + ".MTDocumentQueryImpl") ||
           value.equals(base + ".MTDocumentTypeQueryImpl") ||
           value.equals(base + ".MTImageQueryImpl") ||
           value.equals(base + ".MTLayerTypeQueryImpl") ||
           value.equals(base + ".MTListQueryImpl") ||
           value.equals(base + ".MTPluginDataQueryImpl") ||
           value.equals(base + ".MTTimestampQueryImpl") ||
           value.equals(base + ".MTUserQueryImpl") ||
           value.equals(base + ".MTVariableQueryImpl") ||
           value.equals(base + ".MutablePublishProfileQueryImpl") ||
           value.equals(base + ".MTSubscriberQueryImpl")) {
            throw new RuntimeException(
                    "No sub query implementation found for '" + value + "'");
        } else if (value.equals(base + ".MTModelQueryImpl")) {
            // Each implementation receives only what its constructor takes; ModelSubQuery is the
            // one that also gets ListBean, which it uses to run named queries.
            return new ModelSubQuery(
                    queryBean,
                    listBean,
                    accessBean,
                    sqlBean,
                    relationBean,
                    searchSpace,
                    language,
                    queryProviders,
                    documentSources,
                    attributeFilters,
                    overrideContext,
                    subQueryXML);
        } else if (value.equals(base + ".MTSymbolQueryImpl")) {
            return new SymbolSubQuery(
                    queryBean,
                    accessBean,
                    sqlBean,
                    relationBean,
                    searchSpace,
                    language,
                    queryProviders,
                    attributeFilters,
                    overrideContext,
                    subQueryXML);
        }else if (value.equals(base + ".MTDocumentSourceQueryImpl")) {
            return new DocumentSubQuery(
                    queryBean,
                    accessBean,
                    relationBean,
                    searchSpace,
                    language,
                    queryProviders,
                    documentSources,
                    documentSources,
                    overrideContext,
                    subQueryXML);
        } else if (value.equals(base + ".MTEntityPropertyQueryImpl")) {
            // EntityPropertySubQuery takes no access, relation or list bean and no override
            // context.
            return new EntityPropertySubQuery(
                    queryBean,
                    sqlBean,
                    searchSpace,
                    language,
                    queryProviders,
                    subQueryXML);
        } else {
            // Any other query-type value, including one under neither package prefix, ends here.
            throw new RuntimeException("Not yet implemented");
        }
    }
}
