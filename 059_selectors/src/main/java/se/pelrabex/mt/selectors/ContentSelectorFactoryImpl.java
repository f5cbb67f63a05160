/*
 * Builds the selector widgets and content filters that let users pick store content such as
 * languages, layer types, documents, models, symbols, lists, color schemes, publish profiles and
 * plugin data. Most multi-item selectors are made in two steps: each public method passes a set of
 * lambdas to createTypeHandler to describe one content type, and createQuerySelector wraps that
 * handler in a QuerySelector. Services arrive through the Declarative Services bind, unbind, add
 * and remove methods at the end of the class and are kept in one shared Context. That Context is
 * handed to every selector and filter. Query lambdas run only when the handler is asked, and they
 * build each query from the store's current workspace at that moment. createQuerySelector returns
 * null until a QueryBuilderFactory is bound.
 */
package se.pelrabex.mt.selectors;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.Icon;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTColorSchemeHeader;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerTypeHeader;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.store.query.MTAttributeFilterType;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTPluginDataQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory.QueryType;
import se.pelrabex.extensions.ui.selectors.ContentFilter;
import se.pelrabex.extensions.ui.selectors.ContentSelector;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.selectors.SingleSelector;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.extensions.xml.PluginContent;
import se.pelrabex.mt.selectors.filters.AttributeTypeFilter;
import se.pelrabex.mt.selectors.filters.DocumentRootFilter;
import se.pelrabex.mt.selectors.filters.DocumentSourceFilter;
import se.pelrabex.mt.selectors.filters.DocumentTypeFilter;
import se.pelrabex.mt.selectors.filters.ListFilter;
import se.pelrabex.mt.selectors.filters.ModelFilter;
import se.pelrabex.mt.selectors.filters.SymbolFilter;
import se.pelrabex.mt.selectors.single.SingleCustomRelationSelector;
import se.pelrabex.mt.selectors.single.SingleDescriptionSelector;
import se.pelrabex.mt.selectors.single.SingleDocumentSelector;
import se.pelrabex.mt.selectors.single.SingleDocumentSourceSelector;
import se.pelrabex.mt.selectors.single.SingleFieldSelector;
import se.pelrabex.mt.selectors.single.SingleModelSelector;
import se.pelrabex.mt.selectors.single.SingleSymbolSelector;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Factory for creating default ContentSelector instances used by various
 * vocabulary content.
 * <p>
 * This is implemented using Declarative Services (DS).
 */
public class ContentSelectorFactoryImpl implements ContentSelectorFactory
{
    /**
     * The single Context that holds every injected service. The same instance is passed to every
     * selector and filter this factory creates, and the bind and unbind methods below change its
     * contents in place.
     */
    private Context ctx = new Context();

    public ContentSelector<List<MTLanguage>> createLanguageSelector(boolean selectionMandatory)
    {
        // Passes a null selection, so the selector starts with nothing loaded.
        return createLanguageSelector(selectionMandatory,  null);
    }

    public ContentSelector<List<MTLanguage>> createLanguageSelector(boolean selectionMandatory, List<MTLanguage> selectedLanguages)
    {
        LanguageSelector selector = new LanguageSelector(ctx, selectionMandatory);
        // A null list and an empty list both skip load, so either one gives the same selector as
        // the one-argument overload.
        if (selectedLanguages != null && !selectedLanguages.isEmpty()) {
            selector.load(selectedLanguages);
        }
        return selector;
    }

    public ContentSelector<MTQuery> createLayerTypeSelector(boolean selectionMandatory)
    {
        // A null query means createQuerySelector applies no initial query.
        return createLayerTypeSelector(selectionMandatory, null);
    }

    public ContentSelector<MTQuery> createLayerTypeSelector(boolean selectionMandatory, MTQuery query)
    {
        // The positional arguments are, in order: the query type; the result class; the
        // localization key prefix; the 16 and 32 pixel icons; whether the type is browseable;
        // select-all; select-by-id (its second argument is the breakdowns flag, ignored here);
        // named-query lookup; the current-revisions transform (null uses the interface default);
        // the provider's typed queries; the filtered check; the per-entity icon; and the row id,
        // identity and title functions. Here the last three are null, so the interface defaults
        // apply.
        QuerySelectorTypeHandler typeHandler = createTypeHandler(
                QueryType.LAYER_TYPE,
                MTLayerTypeHeader.class,
                "LayerTypeSelector",
                new HiDpiIcon(URLS.createURL("icon:t16/layers.png")),
                new HiDpiIcon(URLS.createURL("icon:t32/layers.png")),
                false,
                () -> createQuery().layerTypes().selectAll(),
                (uuids,breakdowns) -> createQuery().layerTypes().selectByUUID(uuids),
                list -> createQuery().layerTypes().selectByNamedQuery(list),
                null,
                provider -> provider.getLayerTypeQueries(),
                q -> q.layerTypes().getState().isFiltered(),
                entity -> new HiDpiIcon(URLS.createURL("icon:t16/layers.png")),
                null,
                null,
                null
                );

        return createQuerySelector(typeHandler, selectionMandatory, query);
    }

    public ContentSelector<MTQuery> createDescriptionTypeSelector(boolean selectionMandatory)
    {
        return createDescriptionTypeSelector(selectionMandatory, null);
    }

    public ContentSelector<MTQuery> createDescriptionTypeSelector(boolean selectionMandatory, MTQuery query)
    {
        // Unlike the layer-type handler, the icon for each entity comes from that attribute type
        // header's own 16 pixel icon URL rather than from a fixed resource.
        QuerySelectorTypeHandler typeHandler = createTypeHandler(
                QueryType.ATTRIBUTE_TYPE,
                MTAttributeTypeHeader.class,
                "DescriptionTypeSelector",
                new HiDpiIcon(URLS.createURL("icon:t16/text.png")),
                new HiDpiIcon(URLS.createURL("icon:t32/text.png")),
                false,
                () -> createQuery().attributeTypes().selectAll(),
                (uuids,breakdowns) -> createQuery().attributeTypes().selectByUUID(uuids),
                list -> createQuery().attributeTypes().selectByNamedQuery(list),
                null,
                provider -> provider.getAttributeTypeQueries(),
                q -> q.attributeTypes().getState().isFiltered(),
                entity -> new HiDpiIcon(((MTAttributeTypeHeader)entity).getIconURL(16)),
                null,
                null,
                null
                );

        return createQuerySelector(typeHandler, selectionMandatory, query);
    }

    public ContentSelector<MTQuery> createDocumentSelector(boolean selectionMandatory)
    {
        return createDocumentSelector(selectionMandatory, null);
    }

    public ContentSelector<MTQuery> createDocumentSelector(boolean selectionMandatory, MTQuery query)
    {
        // The icon for each entity is built from the document header's icon URL in external string
        // form. Documents are selected by UUID and are not browseable.
        QuerySelectorTypeHandler typeHandler = createTypeHandler(
                QueryType.DOCUMENT,
                MTDocumentHeader.class,
                "DocumentSelector",
                new HiDpiIcon(URLS.createURL("icon:t16/document_empty.png")),
                new HiDpiIcon(URLS.createURL("icon:t32/document_empty.png")),
                false,
                () -> createQuery().documents().selectAll(),
                (uuids,breakdowns) -> createQuery().documents().selectByUUID(uuids),
                list -> createQuery().documents().selectByNamedQuery(list),
                null,
                provider -> provider.getDocumentQueries(),
                q -> q.documents().getState().isFiltered(),
                entity -> new HiDpiIcon(((MTDocumentHeader)entity).getIcon().toExternalForm()),
                null,
                null,
                null
                );

        return createQuerySelector(typeHandler, selectionMandatory, query);
    }

    public ContentSelector<MTQuery> createDocumentSourceSelector(boolean selectionMandatory)
    {
        return createDocumentSourceSelector(selectionMandatory, null);
    }

    public ContentSelector<MTQuery> createDocumentSourceSelector(boolean selectionMandatory, MTQuery query)
    {
        // Document sources are Document objects, not store headers, so the last three functions
        // replace the defaults: the row id and identity are both the global ID, and the title
        // comes from the document. Selection uses select(ids) with global IDs rather than UUIDs,
        // and a named query is used as it stands through getQuery. The localization prefix
        // DocumentSelector is the same one the document selector uses, so both show the same
        // titles.
        QuerySelectorTypeHandler typeHandler = createTypeHandler(
                QueryType.DOCUMENT_SOURCES,
                Document.class,
                "DocumentSelector",
                new HiDpiIcon(URLS.createURL("icon:t16/document_empty.png")),
                new HiDpiIcon(URLS.createURL("icon:t32/document_empty.png")),
                true,
                () -> createQuery().documentSources().selectAll(),
                (ids,breakdowns) -> createQuery().documentSources().select(ids),
                list -> list.getQuery(),
                null,
                provider -> provider.getDocumentSourceQueries(),
                q -> q.documentSources().getState().isFiltered(),
                entity -> new HiDpiIcon(((Document)entity).getIcon()),
                entity -> ((Document)entity).getGlobalID(),
                entity -> ((Document)entity).getGlobalID(),
                entity -> ((Document)entity).getTitle()
                );

        return createQuerySelector(typeHandler, selectionMandatory, query);
    }

    public ContentSelector<MTQuery> createDocumentTypeSelector(boolean selectionMandatory)
    {
        return createDocumentTypeSelector(selectionMandatory, null);
    }

    public ContentSelector<MTQuery> createDocumentTypeSelector(boolean selectionMandatory, MTQuery query)
    {
        // Document types are browseable, and every entity shows the same fixed tag icon.
        QuerySelectorTypeHandler typeHandler = createTypeHandler(
                QueryType.DOCUMENT_TYPE,
                MTDocumentTypeHeader.class,
                "DocumentTypeSelector",
                new HiDpiIcon(URLS.createURL("icon:t16/tag.png")),
                new HiDpiIcon(URLS.createURL("icon:t32/tag.png")),
                true,
                () -> createQuery().documentTypes().selectAll(),
                (uuids,breakdowns) -> createQuery().documentTypes().selectByUUID(uuids),
                list -> createQuery().documentTypes().selectByNamedQuery(list),
                null,
                provider -> provider.getDocumentTypeQueries(),
                q -> q.documentTypes().getState().isFiltered(),
                entity -> new HiDpiIcon(URLS.createURL("icon:t16/tag.png")),
                null,
                null,
                null
                );

        return createQuerySelector(typeHandler, selectionMandatory, query);
    }

    public ContentSelector<MTQuery> createListSelector(boolean selectionMandatory)
    {
        return createListSelector(selectionMandatory, null);
    }

    public ContentSelector<MTQuery> createListSelector(boolean selectionMandatory, MTQuery query)
    {
        // Lists are selected by UUID. They are not browseable, and every row shows the same
        // directed-graph icon.
        QuerySelectorTypeHandler typeHandler = createTypeHandler(
                QueryType.LIST,
                MTListHeader.class,
                "ListSelector",
                new HiDpiIcon(URLS.createURL("icon:t16/graph_connection_directed.png")),
                new HiDpiIcon(URLS.createURL("icon:t32/graph_connection_directed.png")),
                false,
                () -> createQuery().lists().selectAll(),
                (uuids,breakdowns) -> createQuery().lists().selectByUUID(uuids),
                list -> createQuery().lists().selectByNamedQuery(list),
                null,
                provider -> provider.getListQueries(),
                q -> q.lists().getState().isFiltered(),
                entity -> new HiDpiIcon(URLS.createURL("icon:t16/graph_connection_directed.png")),
                null,
                null,
                null
                );

        return createQuerySelector(typeHandler, selectionMandatory, query);
    }

    public ContentSelector<MTQuery> createModelSelector(boolean selectionMandatory)
    {
        // Defaults the locked-revision flag to true and passes no initial query.
        return createModelSelector(selectionMandatory, true);
    }

    public ContentSelector<MTQuery> createModelSelector(boolean selectionMandatory, boolean enabledLockedRevisions)
    {
        return createModelSelector(selectionMandatory, enabledLockedRevisions, null);
    }

    public ContentSelector<MTQuery> createModelSelector(boolean selectionMandatory, MTQuery query)
    {
        // Supplies the same true default as the one-argument overload, but with an initial query.
        return createModelSelector(selectionMandatory, true, query);
    }

    public ContentSelector<MTQuery> createModelSelector(boolean selectionMandatory, boolean enableLockedRevisions, MTQuery query)
    {
        // This is the only handler whose selection function reads the breakdowns flag. When it is
        // true it uses selectSubsetByUUID(uuids, false); otherwise it uses selectByUUID. A
        // current-revisions transform is supplied, so withCurrentVersions narrows to current model
        // revisions instead of using the default. The entity icon URL appends the model's type ID
        // to icon:model/16/, so a type ID T becomes icon:model/16/T.
        QuerySelectorTypeHandler typeHandler = createTypeHandler(
                QueryType.MODEL,
                MTModelHeader.class,
                "ModelSelector",
                new HiDpiIcon(URLS.createURL("icon:t16/document_empty_landscape.png")),
                new HiDpiIcon(URLS.createURL("icon:t32/document_empty_landscape.png")),
                true,
                () -> createQuery().models().selectAll(),
                (uuids,breakdowns) -> breakdowns ? createQuery().models().selectSubsetByUUID(uuids, false) : createQuery().models().selectByUUID(uuids),
                list -> createQuery().models().selectByNamedQuery(list),
                q -> q.models().withCurrentRevisions(),
                provider -> provider.getModelQueries(),
                q -> q.models().getState().isFiltered(),
                entity -> new HiDpiIcon(URLS.createURL("icon:model/16/"+((MTModelHeader)entity).getTypeID())),
                null,
                null,
                null
                );

        return createQuerySelector(typeHandler, selectionMandatory, query);
    }

    public ContentSelector<MTQuery> createSymbolSelector(boolean selectionMandatory)
    {
        return createSymbolSelector(selectionMandatory, null);
    }

    public ContentSelector<MTQuery> createSymbolSelector(boolean selectionMandatory, MTQuery query)
    {
        // Like the model handler, this supplies withCurrentRevisions, and it also resolves icons
        // by appending the symbol variant's ID to icon:symbol/16/. It selects by UUID only and
        // ignores the breakdowns flag.
        QuerySelectorTypeHandler typeHandler = createTypeHandler(
                QueryType.SYMBOL,
                MTSymbolHeader.class,
                "SymbolSelector",
                new HiDpiIcon(URLS.createURL("icon:t16/objects.png")),
                new HiDpiIcon(URLS.createURL("icon:t32/objects.png")),
                true,
                () -> createQuery().symbols().selectAll(),
                (uuids,breakdowns) -> createQuery().symbols().selectByUUID(uuids),
                list -> createQuery().symbols().selectByNamedQuery(list),
                q -> q.symbols().withCurrentRevisions(),
                provider -> provider.getSymbolQueries(),
                q -> q.symbols().getState().isFiltered(),
                entity -> new HiDpiIcon(URLS.createURL("icon:symbol/16/"+((MTSymbolHeader)entity).getVariant().getID())),
                null,
                null,
                null
                );

        return createQuerySelector(typeHandler, selectionMandatory, query);
    }

    public ContentSelector<MTQuery> createColorSchemeSelector(boolean selectionMandatory)
    {
        return createColorSchemeSelector(selectionMandatory, null);
    }

    public ContentSelector<MTQuery> createColorSchemeSelector(boolean selectionMandatory, MTQuery query)
    {
        // Color schemes are keyed by their ID rather than a UUID. That is why select(ids) is used,
        // and why the row id, identity and title functions replace the defaults.
        QuerySelectorTypeHandler typeHandler = createTypeHandler(
                QueryType.COLOR_SCHEME,
                MTColorSchemeHeader.class,
                "ColorSchemeSelector",
                new HiDpiIcon(URLS.createURL("icon:t16/painters_palette.png")),
                new HiDpiIcon(URLS.createURL("icon:t32/painters_palette.png")),
                false,
                () -> createQuery().colorSchemes().selectAll(),
                (ids,breakdowns) -> createQuery().colorSchemes().select(ids),
                list -> createQuery().colorSchemes().selectByNamedQuery(list),
                null,
                provider -> provider.getColorSchemeQueries(),
                q -> q.colorSchemes().getState().isFiltered(),
                entity -> new HiDpiIcon(URLS.createURL("icon:t16/painters_palette.png")),
                entity -> ((MTColorSchemeHeader)entity).getID(),
                entity -> ((MTColorSchemeHeader)entity).getID(),
                entity -> ((MTColorSchemeHeader)entity).getTitle()
                );

        return createQuerySelector(typeHandler, selectionMandatory, query);
    }

    public ContentSelector<MTQuery> createPublishProfileSelector(boolean selectionMandatory)
    {
        return createPublishProfileSelector(selectionMandatory, null);
    }

    public ContentSelector<MTQuery> createPublishProfileSelector(boolean selectionMandatory, MTQuery query)
    {
        // The named-query function ignores its argument and returns the unnarrowed publishProfiles
        // query. The typed-query function always yields an empty list, so providers never add
        // named queries for this type. Row id and identity are the profile ID, and the title comes
        // from the profile.
        QuerySelectorTypeHandler typeHandler = createTypeHandler(
                QueryType.PUBLISH_PROFILE,
                MutablePublishProfile.class,
                "PublishProfileSelector",
                new HiDpiIcon(URLS.createURL("icon:t16/newspaper.png")),
                new HiDpiIcon(URLS.createURL("icon:t32/newspaper.png")),
                false,
                () -> createQuery().publishProfiles().selectAll(),
                (ids,breakdowns) -> createQuery().publishProfiles().select(ids),
                list -> createQuery().publishProfiles(),
                null,
                provider -> Collections.EMPTY_LIST,
                q -> q.publishProfiles().getState().isFiltered(),
                entity -> new HiDpiIcon(URLS.createURL("icon:t16/newspaper.png")),
                entity -> ((MutablePublishProfile)entity).getID(),
                entity -> ((MutablePublishProfile)entity).getID(),
                entity -> ((MutablePublishProfile)entity).getTitle()
                );

        return createQuerySelector(typeHandler, selectionMandatory, query);
    }

    public ContentSelector<MTQuery> createPluginDataSelector(boolean selectionMandatory, PluginContent content)
    {
        return createPluginDataSelector(selectionMandatory, content, null);
    }

    public ContentSelector<MTQuery> createPluginDataSelector(boolean selectionMandatory, PluginContent content, MTQuery query)
    {
        // Plugin data uses its own handler class instead of createTypeHandler, because its queries
        // and icons depend on the given PluginContent.
        return createQuerySelector(new PluginDataTypeHandler(content), selectionMandatory, query);
    }

    public SingleSelector<MTSymbolHeader> createSingleSymbolSelector(SymbolType type, boolean allowMultiSelection)
    {
        // The multi-selection flag becomes the int 2 when true and 0 when false, and is passed on
        // as is. The same mapping is used by every single-selector method below. Each single
        // selector receives both the shared Context and this factory.
        return new SingleSymbolSelector(ctx, this, type, allowMultiSelection? 2 : 0);
    }

    public SingleSelector<MTSymbolHeader> createSingleSymbolSelector(SymbolType type, boolean allowMultiSelection, MTLanguage selectedLanguage)
    {
        // The same as the overload above, with a preselected language passed to the selector.
        return new SingleSymbolSelector(ctx, this, type, allowMultiSelection? 2 : 0, selectedLanguage);
    }

    public SingleSelector<MTDocumentHeader> createSingleDocumentSelector(boolean allowMultiSelection)
    {
        // Builds a single-document selector with no type or language argument.
        return new SingleDocumentSelector(ctx, this, allowMultiSelection? 2 : 0);
    }

    public SingleSelector<Document> createSingleDocumentSourceSelector(boolean allowMultiSelection)
    {
        // Single document-source selector; the item type is Document, not a store header.
        return new SingleDocumentSourceSelector(ctx, this, allowMultiSelection? 2 : 0);
    }

    public SingleSelector<Document> createSingleDocumentSourceSelector(boolean allowMultiSelection, MTLanguage selectedLanguage)
    {
        // The same as the overload above, with a preselected language.
        return new SingleDocumentSourceSelector(ctx, this, allowMultiSelection? 2 : 0, selectedLanguage);
    }

    public SingleSelector<MTModelHeader> createSingleModelSelector(ModelType type, boolean allowMultiSelection)
    {
        // The ModelType argument is passed to the selector unchanged.
        return new SingleModelSelector(ctx, this, type, allowMultiSelection? 2 : 0);
    }

    public SingleSelector<MTModelHeader> createSingleModelSelector(ModelType type, boolean allowMultiSelection, MTLanguage selectedLanguage)
    {
        return new SingleModelSelector(ctx, this, type, allowMultiSelection? 2 : 0, selectedLanguage);
    }

    public SingleSelector<MTModelHeader> createSingleModelSelector(ModelType type, boolean allowMultiSelection, MTQuery query)
    {
        // This overload passes an initial query and no language.
        return new SingleModelSelector(ctx, this, type, allowMultiSelection? 2 : 0, query);
    }

    public SingleSelector<MTModelHeader> createSingleModelSelector(ModelType type, boolean allowMultiSelection, MTLanguage selectedLanguage, MTQuery query)
    {
        // This overload passes both a language and a query; the other three model overloads each
        // omit one or both.
        return new SingleModelSelector(ctx, this, type, allowMultiSelection? 2 : 0, selectedLanguage, query);
    }

    public SingleSelector<MTAttributeType> createSingleModelDescriptionSelector(boolean allowMultiSelection)
    {
        // The MODELS selector type picks descriptions for models; the object variant below passes
        // OBJECTS to the same class.
        return new SingleDescriptionSelector(ctx, this, allowMultiSelection? 2 : 0, SingleDescriptionSelector.DescriptionSelectorType.MODELS);
    }

    public SingleSelector<MTAttributeType> createSingleModelDescriptionSelector(boolean allowMultiSelection, MTLanguage selectedLanguage)
    {
        // The same as the overload above, with a preselected language placed before the selector
        // type.
        return new SingleDescriptionSelector(ctx, this, allowMultiSelection? 2 : 0, selectedLanguage, SingleDescriptionSelector.DescriptionSelectorType.MODELS);
    }

    public SingleSelector<MTAttributeType> createSingleObjectDescriptionSelector(boolean allowMultiSelection)
    {
        // Object descriptions use the same selector class as model descriptions, differing only in
        // the OBJECTS enum value.
        return new SingleDescriptionSelector(ctx, this, allowMultiSelection? 2 : 0, SingleDescriptionSelector.DescriptionSelectorType.OBJECTS);
    }

    public SingleSelector<MTAttributeType> createSingleObjectDescriptionSelector(boolean allowMultiSelection, MTLanguage selectedLanguage)
    {
        return new SingleDescriptionSelector(ctx, this, allowMultiSelection? 2 : 0,selectedLanguage, SingleDescriptionSelector.DescriptionSelectorType.OBJECTS);
    }

    public SingleSelector<MTAttributeType> createSingleModelFieldSelector(boolean allowMultiSelection)
    {
        // Field selectors mirror the description selectors but use SingleFieldSelector and its own
        // FieldSelectorType enum.
        return new SingleFieldSelector(ctx, this, allowMultiSelection? 2 : 0, SingleFieldSelector.FieldSelectorType.MODELS);
    }

    public SingleSelector<MTAttributeType> createSingleModelFieldSelector(boolean allowMultiSelection, MTLanguage selectedLanguage)
    {
        return new SingleFieldSelector(ctx, this, allowMultiSelection? 2 : 0, selectedLanguage, SingleFieldSelector.FieldSelectorType.MODELS);
    }

    public SingleSelector<MTAttributeType> createSingleObjectFieldSelector(boolean allowMultiSelection)
    {
        // Object fields use the OBJECTS value of FieldSelectorType.
        return new SingleFieldSelector(ctx, this, allowMultiSelection? 2 : 0, SingleFieldSelector.FieldSelectorType.OBJECTS);
    }

    public SingleSelector<MTAttributeType> createSingleObjectFieldSelector(boolean allowMultiSelection, MTLanguage selectedLanguage)
    {
        return new SingleFieldSelector(ctx, this, allowMultiSelection? 2 : 0, selectedLanguage, SingleFieldSelector.FieldSelectorType.OBJECTS);
    }

    public SingleSelector<MTList> createSingleCustomRelationForModelsSelector(boolean allowMultiSelection)
    {
        // Custom-relation selectors return MTList items and take their MODELS or OBJECTS choice
        // from CustomRelationSelectorType.
        return new SingleCustomRelationSelector(ctx, this, allowMultiSelection? 2 : 0, SingleCustomRelationSelector.CustomRelationSelectorType.MODELS);
    }

    public SingleSelector<MTList> createSingleCustomRelationForModelsSelector(boolean allowMultiSelection, MTLanguage selectedLanguage)
    {
        return new SingleCustomRelationSelector(ctx, this, allowMultiSelection? 2 : 0, selectedLanguage, SingleCustomRelationSelector.CustomRelationSelectorType.MODELS);
    }

    public SingleSelector<MTList> createSingleCustomRelationForObjectSelector(boolean allowMultiSelection)
    {
        // The object variant differs from the model variant only in the enum value.
        return new SingleCustomRelationSelector(ctx, this, allowMultiSelection? 2 : 0, SingleCustomRelationSelector.CustomRelationSelectorType.OBJECTS);
    }

    public SingleSelector<MTList> createSingleCustomRelationForObjectSelector(boolean allowMultiSelection, MTLanguage selectedLanguage)
    {
        return new SingleCustomRelationSelector(ctx, this, allowMultiSelection? 2 : 0, selectedLanguage, SingleCustomRelationSelector.CustomRelationSelectorType.OBJECTS);
    }

    public boolean isContentFilterAvailable(Class contentType)
    {
        // This list must hold exactly the classes that createContentFilter handles, or a type
        // reported as available would throw there. Class.equals is identity, so a subclass or
        // implementing class of a listed type gives false.
        return Arrays.asList(
                MTModel.class,
                MTSymbol.class,
                Document.class,
                MTDocumentType.class,
                MTVariable.class,
                MTAttributeType.class,
                MTList.class
                ).contains(contentType);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public ContentFilter createContentFilter(Class contentType)
    {
        // Exact == comparisons mirror the contains check in isContentFilterAvailable. The model,
        // symbol and document-source filters get the whole Context, while the other four get only
        // the store.
        if(contentType == MTModel.class) {
            return new ModelFilter(ctx);
        } else if(contentType == MTSymbol.class) {
            return new SymbolFilter(ctx);
        } else if(contentType == Document.class) {
            return new DocumentSourceFilter(ctx);
        } else if(contentType == MTDocumentType.class) {
            return new DocumentTypeFilter(ctx.getStore());
        } else if(contentType == MTVariable.class) {
            return new DocumentRootFilter(ctx.getStore());
        } else if(contentType == MTAttributeType.class) {
            return new AttributeTypeFilter(ctx.getStore());
        } else if(contentType == MTList.class) {
            return new ListFilter(ctx.getStore());
        } else {
            // Any other class, including null, ends here. Callers can call
            // isContentFilterAvailable first to avoid the exception.
            throw new IllegalArgumentException("No filter available for type: "+contentType);
        }
    }

    private QuerySelector createQuerySelector(QuerySelectorTypeHandler typeHandler, boolean selectionMandatory, MTQuery initialQuery)
    {
        // This stays null when no QueryBuilderFactory is bound, so every public method that
        // returns a query selector can return null.
        QuerySelector result = null;
        if (ctx.getQueryBuilderFactory() != null) {
            // Hands the selector the store, query builder factory, query providers and data
            // providers from the shared Context, together with the type handler that describes the
            // content type.
            result = new QuerySelector(ctx.getStore(), ctx.getQueryBuilderFactory(), ctx.getQueryProviders(), ctx.getDataProviders(), typeHandler, selectionMandatory);
            // The initial query is applied after construction; a null query leaves whatever
            // starting query the selector sets up for itself.
            if (initialQuery != null) {
                result.setQuery(initialQuery);
            }
        }
        return result;
    }

    private QuerySelectorTypeHandler createTypeHandler(final QueryType type, final Class resultType, final String selectorName, final Icon icon16, final Icon icon32, final boolean browseable, final Supplier<MTQuery> selectAllQuery, final BiFunction<List,Boolean,MTQuery> selectionQuery, final Function<MTNamedQuery,MTQuery> listQuery, final Function<MTQuery,MTQuery> currentRevisions, final Function<MTQueryProvider,Collection<MTNamedQuery>> typedQueries, final Function<MTQuery,Boolean> filtered, final Function<Object,Icon> entityIcon, final Function<Object,Object> entityRowId, final Function<Object,Object> entityIdentity, final Function<Object,String> entityTitle)
    {
        // The anonymous handler captures the arguments and calls them on each request, so every
        // query is built fresh at the time it is asked for. Only currentRevisions, entityRowId,
        // entityIdentity and entityTitle may be null, because they fall back to the interface
        // defaults. The other function arguments are called directly.
        return new QuerySelectorTypeHandler() {
            @Override
            public QueryType getType() {
                return type;
            }

            @Override
            public Class getResultType() {
                return resultType;
            }

            @Override
            public String getEntityName(boolean single) {
                // For selectorName ListSelector, single gives the key ListSelector.titleSingle and
                // plural gives ListSelector.title. The resolved string comes from Babel.
                String key = selectorName + (single?".titleSingle":".title");
                return Babel.getInstance().getString(key);
            }

            @Override
            public Icon getIcon16() {
                return icon16;
            }

            @Override
            public Icon getIcon32() {
                return icon32;
            }

            @Override
            public boolean isBrowseable() {
                return browseable;
            }

            @Override
            public MTQuery getSelectAllQuery() {
                return selectAllQuery.get();
            }

            @Override
            public MTQuery getSelectionQuery(List ids, boolean includeBreakdowns) {
                return selectionQuery.apply(ids, includeBreakdowns);
            }

            @Override
            public MTQuery getListQuery(MTNamedQuery list) {
                return listQuery.apply(list);
            }

            @Override
            public MTQuery withCurrentVersions(MTQuery query) {
                // A null transform defers to the QuerySelectorTypeHandler default method rather
                // than returning the query unchanged here.
                return currentRevisions == null? QuerySelectorTypeHandler.super.withCurrentVersions(query) : currentRevisions.apply(query);
            }

            @Override
            public Collection<MTNamedQuery> getTypedQueries(MTQueryProvider provider) {
                return typedQueries.apply(provider);
            }

            @Override
            public boolean isFiltered(MTQuery query) {
                // The Boolean from the function is unboxed, so a null result would throw
                // NullPointerException.
                return filtered.apply(query);
            }

            @Override
            public Icon getIcon(Object entity) {
                return entityIcon.apply(entity);
            }

            @Override
            public Object getRowId(Object entity) {
                // The same null-means-default pattern applies to row id, identity and title.
                return entityRowId == null? QuerySelectorTypeHandler.super.getRowId(entity) : entityRowId.apply(entity);
            }

            @Override
            public Object getIdentity(Object entity) {
                return entityIdentity == null? QuerySelectorTypeHandler.super.getIdentity(entity) : entityIdentity.apply(entity);
            }

            @Override
            public String getTitle(Object entity) {
                return entityTitle == null? QuerySelectorTypeHandler.super.getTitle(entity) : entityTitle.apply(entity);
            }
        };
    }

    /**
     * Describes a plugin's data to QuerySelector. Every query is scoped to the content's data
     * provider UUID and data key, and is taken from either the workspace plugin data or the
     * general plugin data according to isWorkspaceData. Icons come from streams the content
     * supplies, and display names are cached by data ID.
     */
    private class PluginDataTypeHandler implements QuerySelectorTypeHandler
    {
        private final PluginContent content;
        /**
         * Caches display names by data ID. Entries are never removed, so the first name fetched
         * for an ID is reused for the life of this handler.
         */
        private final Map<Object,String> titleMap = new HashMap<>();

        public PluginDataTypeHandler(PluginContent content) {
            this.content = content;
        }

        @Override
        public QueryType getType() {
            return QueryBuilderFactory.QueryType.PLUGIN_DATA;
        }

        @Override
        public Class getResultType() {
            return MTPluginData.class;
        }

        @Override
        public String getEntityName(boolean single) {
            return content.getContentDisplayName();
        }

        @Override
        public Icon getIcon16() {
            // A new stream is requested and decoded on every call; if the content returns no
            // stream, the result is null.
            return getIconFromStream(content.getContentIconStream(16, 16, false));
        }

        @Override
        public Icon getIcon32() {
            return getIconFromStream(content.getContentIconStream(32, 32, false));
        }

        @Override
        public boolean isBrowseable() {
            return false;
        }

        @Override
        public MTQuery getSelectAllQuery() {
            // Starts from select-all and then narrows to this content's provider and data key, so
            // only that plugin's data of this kind is matched.
            return createPluginQuery().selectAll().withProvider(content.getDataProviderUUID()).withDataKey(content.getDataKey());
        }

        @Override
        public MTQuery getSelectionQuery(List ids, boolean includeBreakdowns) {
            // Uses the same provider and key narrowing as select-all, applied to the given IDs.
            // The breakdowns flag is ignored.
            return createPluginQuery().select(ids).withProvider(content.getDataProviderUUID()).withDataKey(content.getDataKey());
        }

        @Override
        public MTQuery getListQuery(MTNamedQuery list) {
            // Returns null rather than a query.
            return null;//not supported
        }

        @Override
        public Collection<MTNamedQuery> getTypedQueries(MTQueryProvider provider) {
            // An empty set means no provider contributes named queries for plugin data.
            return Collections.EMPTY_SET;//not supported
        }

        @Override
        public boolean isFiltered(MTQuery query)
        {
            // Reads the filtered state from the same plugin-data part of the query, workspace or
            // general, that createPluginQuery builds on.
            MTPluginDataQuery pluginQuery = getPluginQuery(query);
            return pluginQuery.getState().isFiltered();
        }

        @Override
        public Icon getIcon(Object entity)
        {
            // Casting to MTPluginData means any other entity type throws ClassCastException. The
            // icon is loaded at 16 by 16 for each call.
            return getIconFromStream(content.getDataIconStream((MTPluginData)entity, 16, 16, false));
        }

        @Override
        public Object getRowId(Object entity) {
            // Row id and identity are both the data ID, so two objects with the same ID count as
            // the same row.
            return ((MTPluginData)entity).getID();
        }

        @Override
        public Object getIdentity(Object entity) {
            return ((MTPluginData)entity).getID();
        }

        @Override
        public String getTitle(Object entity) {
            Object key = getIdentity(entity);
            // computeIfAbsent asks the content for a display name only the first time an ID is
            // seen; later calls return the cached string.
            return titleMap.computeIfAbsent(key, id -> content.getDataDisplayName((MTPluginData)entity));
        }

        private Icon getIconFromStream(InputStream is)
        {
            // Stays null when the stream is null or when reading it throws.
            Icon result = null;
            if (is != null) {
                // The try-with-resources block takes ownership of the stream and closes it even
                // when reading fails.
                try (InputStream in = is) {
                    result = new HiDpiIcon(new Image[]{ImageIO.read(in)});
                } catch (IOException ex) {
                    // A read failure is logged at SEVERE with no message, and the method returns
                    // null instead of throwing.
                    Logger.getLogger(PluginDataTypeHandler.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            return result;
        }

        private MTPluginDataQuery createPluginQuery() {
            // Both branches create a new query from the store's current workspace. The only
            // difference is whether workspace-scoped or general plugin data is selected.
            return content.isWorkspaceData() ? ctx.getStore().getCurrentWorkspace().createQuery().workspacePluginData() : ctx.getStore().getCurrentWorkspace().createQuery().pluginData();
        }

        private MTPluginDataQuery getPluginQuery(MTQuery q) {
            // This must choose the same branch as createPluginQuery, so that the state it reads
            // belongs to the part of the query that was actually built.
            return content.isWorkspaceData() ? q.workspacePluginData() : q.pluginData();
        }
    }

    private MTQuery createQuery()
    {
        // Each call starts a new query from the workspace that is current at call time, so handler
        // lambdas follow workspace switches.
        return ctx.getStore().getCurrentWorkspace().createQuery();
    }

    protected void bindStore(MTStore store)
    {
        // Declarative Services calls this when a store is bound. All query building reads the
        // store through the shared Context.
        ctx.setStore(store);
    }

    protected void unbindStore(MTStore store)
    {
        // The argument is not compared; unbinding clears the store whichever instance is passed.
        ctx.setStore(null);
    }

    protected void bindDrawableIconFactory(DrawableIconFactory factory)
    {
        // As with the store, unbind clears the icon factory to null without checking the instance.
        ctx.setIconFactory(factory);
    }

    protected void unbindDrawableIconFactory(DrawableIconFactory factory)
    {
        ctx.setIconFactory(null);
    }

    protected void bindWidgetFactory(WidgetFactory factory)
    {
        // Sets the widget factory in the shared Context; unbinding below sets it to null.
        ctx.setWidgetFactory(factory);
    }

    protected void unbindWidgetFactory(WidgetFactory factory)
    {
        ctx.setWidgetFactory(null);
    }

    protected void bindQueryBuilderFactory(QueryBuilderFactory qbf)
    {
        // Once this is bound, createQuerySelector starts returning selectors instead of null.
        ctx.setQueryBuilderFactory(qbf);
    }

    protected void unbindQueryBuilderFactory(QueryBuilderFactory qbf)
    {
        // After this runs, createQuerySelector returns null again until another factory is bound.
        ctx.setQueryBuilderFactory(null);
    }

    protected void addQueryProvider(MTQueryProvider provider)
    {
        // Query providers accumulate, one add per service, and each is removed separately;
        // createQuerySelector passes the collection to QuerySelector.
        ctx.addQueryProvider(provider);
    }

    protected void removeQueryProvider(MTQueryProvider provider)
    {
        ctx.removeQueryProvider(provider);
    }

    protected void addDataProvider(MTDataProvider provider)
    {
        // Data providers follow the same add and remove pairing as query providers.
        ctx.addDataProvider(provider);
    }

    protected void removeDataProvider(MTDataProvider provider)
    {
        ctx.removeDataProvider(provider);
    }

    protected void addAttributeFilter(MTAttributeFilterType filter)
    {
        // Attribute filter types are added to and removed from the shared Context one at a time.
        ctx.addAttributeFilter(filter);
    }

    protected void removeAttributeFilter(MTAttributeFilterType filter)
    {
        ctx.removeAttributeFilter(filter);
    }


    protected void addDocumentSource(DocumentSource source)
    {
        // Document sources are added to and removed from the shared Context one at a time.
        ctx.addDocumentSource(source);
    }

    protected void removeDocumentSource(DocumentSource source)
    {
        ctx.removeDocumentSource(source);
    }

    /**
     * Activation does nothing; all setup happens in the bind and add methods. The parameter name
     * hides the ctx field here.
     */
    protected void activate(ComponentContext ctx)
    {
    }

    /**
     * Deactivation does nothing; services are released through the unbind and remove methods.
     */
    protected void deactivate(ComponentContext ctx)
    {
    }
}
