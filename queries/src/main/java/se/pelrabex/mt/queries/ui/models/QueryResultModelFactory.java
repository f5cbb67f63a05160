/*
 * Maps each query type to the result model that shows its entities. Most types get a model class
 * of their own; the simpler entity types share TitleResult, which is given the entity class, a
 * function for the title and a function for the UUID. The factory keeps no state, so each call
 * builds a separate model.
 */
package se.pelrabex.mt.queries.ui.models;

import java.util.Collection;
import java.util.Optional;
import java.util.function.Function;

import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTEntityProperty;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.storage.ProviderHelper;

/**
 * Creates the table model that shows the result of a query of a given type. Creating a model runs
 * the query, so it should be done off the event thread.
 */
public class QueryResultModelFactory {

    /**
     * Each call returns a new factory, which holds no fields.
     */
    public static QueryResultModelFactory newInstance() {
        return new QueryResultModelFactory();
    }

    /**
     * @param columnFilter   the columns to show, or null for the default columns of the type
     * @param showAll        whether every result is read, rather than the first ones
     * @param showRootValues whether documents show the values of their document roots
     * @throws IllegalArgumentException for a query type that has no result model
     */
    public QueryResultModel<?, ?> createModel(QueryBuilderFactory.QueryType type, MTStore store,
            RepositoryConfiguration configuration, Shell shell, ProviderHelper providers,
            AttributeHelper attributes, Collection<DocumentSource> documentSources, MTQuery query,
            Function<String, Optional<Integer>> columnFilter, boolean showAll, boolean showRootValues) {
        // A null type makes the switch throw a NullPointerException before any case is tried.
        switch (type) {
            case MODEL:
                return new ModelResult(store, configuration, shell, attributes, query, columnFilter, showAll, false);
            case SYMBOL:
                return new SymbolResult(store, configuration, shell, attributes, query, columnFilter, showAll);
            case DOCUMENT:
                // Only the DOCUMENT model receives showRootValues; it is ignored for every other
                // type.
                return new DocumentResult(store, configuration, shell, query, columnFilter, showAll, showRootValues,
                        attributes);
            case DOCUMENT_SOURCES:
                // Only the DOCUMENT_SOURCES model receives the document sources.
                return new DocumentSourceResult(store, configuration, shell, attributes, documentSources, query,
                        columnFilter, showAll, false);
            case DOCUMENT_TYPE:
                // These three models get no column filter, so their columns are fixed by the model
                // itself.
                return new DocumentTypeResult(store, configuration, shell, query, showAll, attributes);
            case LIST:
                return new ListResult(store, configuration, shell, query, showAll, attributes);
            case ATTRIBUTE_TYPE:
                return new AttributeTypeResult(store, configuration, shell, attributes, query, showAll);
            case LAYER_TYPE:
                // The title function takes the entity and a second argument; lambdas that ignore
                // it give the same title either way.
                return new TitleResult<>(MTLayerType.class, MTLayerType::getTitle, MTLayerType::getUUID, store,
                        configuration, shell, attributes, query, columnFilter, showAll);
            case COLOR_SCHEME:
                // Types given c -> null, or a similar lambda, have no UUID in their model; this is
                // the case for color schemes, publish profiles, subscribers and users.
                return new TitleResult<>(MTColorScheme.class, (c, l) -> c.getTitle(), c -> null, store,
                        configuration, shell, attributes, query, columnFilter, showAll);
            case PUBLISH_PROFILE:
                return new TitleResult<>(MutablePublishProfile.class, (p, l) -> p.getTitle(), p -> null, store,
                        configuration, shell, attributes, query, columnFilter, showAll);
            case PLUGIN_DATA:
                return new TitleResult<>(MTPluginData.class, (d, l) -> d.getKey(), MTPluginData::getUUID, store,
                        configuration, shell, attributes, query, columnFilter, showAll);
            case IMAGE:
                return new TitleResult<>(MTImage.class, (i, l) -> i.getName(), MTImage::getUUID, store,
                        configuration, shell, attributes, query, columnFilter, showAll);
            case SUBSCRIBER:
                // A subscriber with no full name is shown by its email address.
                return new TitleResult<>(MTSubscriber.class, (s, l) -> s.getFullName().orElse(s.getEmail()),
                        s -> null, store, configuration, shell, attributes, query, columnFilter, showAll);
            case TIMESTAMP:
                return new TitleResult<>(MTTimestamp.class, (t, l) -> t.getTitle(), MTTimestamp::getUUID, store,
                        configuration, shell, attributes, query, columnFilter, showAll);
            case VARIABLE:
                return new TitleResult<>(MTVariable.class, MTVariable::getTitle, MTVariable::getUUID, store,
                        configuration, shell, attributes, query, columnFilter, showAll);
            case USER:
                return new TitleResult<>(MTUser.class, (u, l) -> u.getFullName(), u -> null, store,
                        configuration, shell, attributes, query, columnFilter, showAll);
            case ENTITY_PROPERTY:
                return new TitleResult<>(MTEntityProperty.class, MTEntityProperty::getTitle, MTEntityProperty::getUUID,
                        store, configuration, shell, attributes, query, columnFilter, showAll);
            default:
                // Any type not listed above has no result model.
                throw new IllegalArgumentException("No result model for query type " + type);
        }
    }
}
