/*
 * Builds the full set of filters the query builder offers and answers which of them to show for a
 * given query. recreateFilters fills the list in three parts: a fixed set of built-in filters, one
 * attribute filter for each attribute type that has an applicable filter type, and one filter per
 * filter type of each document source. It runs in the constructor and again whenever the attribute
 * helper reports changed attribute filters or attribute types, or the store adds or removes a
 * document type. Reads and rebuilds all lock the same list, so no read sees a half-built list.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.event.MTDocumentTypeListener;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.storage.AttributeHelper;

public class QueryFilters {
    private final Context context;
    private final QueryBuilderFactory.QueryType[] queryTypes;
    private final List<QueryFilter> allFilters;
    /**
     * A null helper in the constructor leaves this empty. Then no attribute filters or helper
     * listeners exist, and the list and special filters receive null.
     */
    private Optional<AttributeHelper> attributeHelper = Optional.empty();

    public QueryFilters(Context context, AttributeHelper attributeHelper, QueryBuilderFactory.QueryType... queryTypes) {
        this.context = context;
        this.queryTypes = queryTypes;
        this.attributeHelper = Optional.ofNullable(attributeHelper);
        this.allFilters = new ArrayList<>();
        // The first build happens before any listener is registered, so the list is full before
        // any change event can trigger a rebuild.
        recreateFilters();
        this.attributeHelper.ifPresent(helper -> {
            helper.addPropertyChangeListener("attributeFilters",
                    evt -> recreateFilters());
            helper.addPropertyChangeListener("attributeTypes",
                    evt -> recreateFilters());
        });
        context.getStore().addMTDocumentTypeListener(new MTDocumentTypeListener() {

            @Override
            public void documentTypeAdded(MTDocumentType added, MTRepository repository) {
                recreateFilters();
            }

            @Override
            public void documentTypeRemoved(MTDocumentType removed, MTRepository repository) {
                recreateFilters();
            }

        });
    }

    public List<QueryFilter> getCurrentFilters(MTQuery query) {
        synchronized(allFilters) {
            // Non-removable filters are always included. A removable filter appears only when it
            // is both applicable and applied. The result is a new list in build order.
            return allFilters.stream()
                   .filter(filter -> !filter.isRemovable() || (filter.isApplicable(query) && filter.isApplied(query)))
                   .collect(Collectors.toList());
        }
    }

    public List<QueryFilter> getAvailableFilters(MTQuery query) {
        synchronized(allFilters) {
            // This local stream hides the field. Available filters are the applicable removable
            // ones, the ones a user could add.
            Stream<QueryFilter> allFilters = this.allFilters.stream()
                .filter(filter -> filter.isApplicable(query));
            return allFilters.filter(filter -> filter.isRemovable()
                ).collect(Collectors.toList());
        }
    }
    /**
     * Final, so no subclass can override a method the constructor calls.
     */
    public final void recreateFilters() {
        synchronized(allFilters) {
            // Each rebuild discards the old instances and creates new ones with empty state. Lists
            // handed out earlier keep the old instances.
            allFilters.clear();
            // The order here sets the order of every list returned by the two getters.
            allFilters.addAll(Arrays.asList(
                    new QueryTypeFilter(context, queryTypes),
                    new PatternFilter(context),
                    new ExtensionTypeFilter.Models(context),
                    new ExtensionTypeFilter.Symbols(context),
                    new SourceFilter(context),
                    new UnusedFilter.Symbols(context),
                    new UnusedFilter.AttributeTypes(context),
                    new UnusedFilter.DocumentSources(context),
                    new UnusedFilter.DocumentTypes(context),
                    new UnusedFilter.DocumentRoots(context),
                    new UnusedFilter.LayerTypes(context),
                    new WorkflowStateFilter(context),
                    new UserFilter.MaintainerFilter(context),
                    new UserFilter.ReviewerFilter(context),
                    new UserFilter.ApproverFilter(context),
                    new SelectionFilter(context),
                    new SubsetFilter(context),
                    new ByModelsFilter.Symbols(context),
                    new ByModelsFilter.DocumentSources(context),
                    new NamedQueriesFilter.EntityPropertiesOnSymbols(context),
                    new NamedQueriesFilter.EntityPropertiesInModels(context),
                    new ChangedSinceFilter(context),
                    new MissingTranslationsFilter(context),
                    new NoHomeModelFilter(context),
                    new ListFilter.Models(context, attributeHelper.orElse(null)),
                    new ListFilter.Symbols(context, attributeHelper.orElse(null)),
                    new ListFilter.Documents(context, attributeHelper.orElse(null)),
                    new UserFilter.ModelCreatorFilter(context),
                    new UserFilter.SymbolCreatorFilter(context),
                    new UserFilter.DocumentCreatorFilter(context),
                    new UserFilter.ModelLastModifiedByFilter(context),
                    new UserFilter.SymbolLastModifiedByFilter(context),
                    new UserFilter.DocumentLastModifiedByFilter(context),
                    new SubscriberFilter(context),
                    new SubscriberTypeFilter(context),
                    new SubscriberGroupsFilter(context),
                    new GroupFilter.Models(context),
                    new GroupFilter.Symbols(context),
                    new GroupFilter.Documents(context),
                    new SpecialFilter.AttributeTypeUUIDFilter(context, attributeHelper.orElse(null)),
                    new SpecialFilter.AttributeDataTypeFilter(context, attributeHelper.orElse(null))
                    ));

            attributeHelper.ifPresent(helper ->
                helper.getAttributeTypes().forEach(type -> {
                    // Each attribute type gets at most one attribute filter, built from one
                    // applicable filter type found by findAny. Types with no applicable filter
                    // type get none.
                    helper.getAttributeFilters().stream()
                            .filter(filter -> filter.isApplicable(type))
                            .findAny().ifPresent(filter -> {
                        allFilters.add(new AttributeQueryFilter(context, filter, type));
                    });
                }));

            // Document source filters are appended last, one for each filter type of each source.
            context.getDocumentSources().stream()
                    .flatMap(source -> source.getFilterTypes().stream())
                    .forEach(type -> allFilters.add(new DocumentSourceFilter(context, type)));
        }
    }

}
