package se.pelrabex.extensions.ui.querybuilder;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTEntityProperty;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTVariable;

/**
 * Service that creates query builders.
 */
public interface QueryBuilderFactory {

    /**
     * What a query finds, with the result type of its queries.
     */
    public enum QueryType {
        MODEL(MTModel.class),
        SYMBOL(MTSymbol.class),
        DOCUMENT(MTDocument.class),
        DOCUMENT_SOURCES(Document.class),
        DOCUMENT_TYPE(MTDocumentType.class),
        ATTRIBUTE_TYPE(MTAttributeType.class),
        LAYER_TYPE(MTLayerType.class),
        LIST(MTList.class),
        COLOR_SCHEME(MTColorScheme.class),
        PUBLISH_PROFILE(MutablePublishProfile.class),
        PLUGIN_DATA(MTPluginData.class),
        IMAGE(MTImage.class),
        SUBSCRIBER(MTSubscriber.class),
        TIMESTAMP(MTTimestamp.class),
        VARIABLE(MTVariable.class),
        USER(MTUser.class),
        ENTITY_PROPERTY(MTEntityProperty.class);

        private final Class<?> resultType;

        QueryType(Class<?> resultType) {
            this.resultType = resultType;
        }

        public Class<?> getResultType() {
            return resultType;
        }

        /**
         * @return the query type whose queries have the result type, or failing that the first
         *         whose result type the class is a kind of
         * @throws IllegalArgumentException when no query type has the result type
         */
        public static QueryType valueOf(Class<?> resultType) {
            for (QueryType type : values()) {
                if (type.resultType.equals(resultType)) {
                    return type;
                }
            }
            for (QueryType type : values()) {
                if (resultType != null && type.resultType.isAssignableFrom(resultType)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("No query type for result type " + resultType);
        }
    }

    /**
     * @return a builder for queries of all types
     */
    QueryBuilder createBuilder();

    QueryBuilder createBuilder(QueryType... types);

    /**
     * @param enableRowBasedFilters whether filters on the selected result rows are offered
     */
    QueryBuilder createBuilder(boolean enableRowBasedFilters, QueryType... types);

    /**
     * @param enableRowBasedFilters whether filters on the selected result rows are offered
     * @param limitFilters          whether the filters offered are limited
     */
    QueryBuilder createBuilder(boolean enableRowBasedFilters, boolean limitFilters, QueryType... types);

    /**
     * @param enableRowBasedFilters     whether filters on the selected result rows are offered
     * @param limitFilters              whether the filters offered are limited
     * @param attributeFiltersOnly      whether only attribute filters are offered
     * @param enableExtensionTypeChange whether the user may change the type of the query
     */
    QueryBuilder createBuilder(boolean enableRowBasedFilters, boolean limitFilters, boolean attributeFiltersOnly,
            boolean enableExtensionTypeChange, QueryType... types);
}
