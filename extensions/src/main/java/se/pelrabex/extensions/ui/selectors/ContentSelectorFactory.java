/*
 * Declares the factory that hands out pickers over repository content. Multi-item pickers come in
 * pairs for each content kind, and every one except the language picker reports its selection as
 * an MTQuery. Single-item pickers return a SingleSelector typed by the header or object picked,
 * and most have overloads that add an MTLanguage. Search-field filters are offered per content
 * class through an availability check and a matching creator.
 */
package se.pelrabex.extensions.ui.selectors;

import java.util.List;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.xml.PluginContent;

/**
 * Service that creates the selectors with which the user picks content: several items through a
 * query ({@link ContentSelector}) or single items ({@link SingleSelector}).
 */
public interface ContentSelectorFactory {

    /**
     * This is the only multi-item picker whose selection comes back as a list of languages rather
     * than a query; its second overload takes the languages to start from.
     */
    ContentSelector<List<MTLanguage>> createLanguageSelector(boolean selectionMandatory);

    ContentSelector<List<MTLanguage>> createLanguageSelector(boolean selectionMandatory, List<MTLanguage> selectedLanguages);

    /**
     * From here on, each content kind has a plain overload and one taking an MTQuery, the same
     * type the selector's getSelectedContent returns and its load method accepts.
     */
    ContentSelector<MTQuery> createDescriptionTypeSelector(boolean selectionMandatory);

    ContentSelector<MTQuery> createDescriptionTypeSelector(boolean selectionMandatory, MTQuery query);

    ContentSelector<MTQuery> createDocumentSelector(boolean selectionMandatory);

    ContentSelector<MTQuery> createDocumentSelector(boolean selectionMandatory, MTQuery query);

    ContentSelector<MTQuery> createDocumentSourceSelector(boolean selectionMandatory);

    ContentSelector<MTQuery> createDocumentSourceSelector(boolean selectionMandatory, MTQuery query);

    ContentSelector<MTQuery> createDocumentTypeSelector(boolean selectionMandatory);

    ContentSelector<MTQuery> createDocumentTypeSelector(boolean selectionMandatory, MTQuery query);

    ContentSelector<MTQuery> createLayerTypeSelector(boolean selectionMandatory);

    ContentSelector<MTQuery> createLayerTypeSelector(boolean selectionMandatory, MTQuery query);

    ContentSelector<MTQuery> createListSelector(boolean selectionMandatory);

    ContentSelector<MTQuery> createListSelector(boolean selectionMandatory, MTQuery query);

    ContentSelector<MTQuery> createModelSelector(boolean selectionMandatory);

    ContentSelector<MTQuery> createModelSelector(boolean selectionMandatory, MTQuery query);

    /**
     * Model pickers add a boolean about locked revisions, which combines with the query overload,
     * giving four model overloads in all.
     */
    ContentSelector<MTQuery> createModelSelector(boolean selectionMandatory, boolean enabledLockedRevisions);

    ContentSelector<MTQuery> createModelSelector(boolean selectionMandatory, boolean enableLockedRevisions, MTQuery query);

    ContentSelector<MTQuery> createSymbolSelector(boolean selectionMandatory);

    ContentSelector<MTQuery> createSymbolSelector(boolean selectionMandatory, MTQuery query);

    ContentSelector<MTQuery> createColorSchemeSelector(boolean selectionMandatory);

    ContentSelector<MTQuery> createColorSchemeSelector(boolean selectionMandatory, MTQuery query);

    ContentSelector<MTQuery> createPublishProfileSelector(boolean selectionMandatory);

    ContentSelector<MTQuery> createPublishProfileSelector(boolean selectionMandatory, MTQuery query);

    /**
     * Plug-in data pickers have no overload without a PluginContent; it is needed in the query
     * overload too.
     */
    ContentSelector<MTQuery> createPluginDataSelector(boolean selectionMandatory, PluginContent content);

    ContentSelector<MTQuery> createPluginDataSelector(boolean selectionMandatory, PluginContent content, MTQuery query);

    /**
     * The symbol and model pickers are narrowed by a SymbolType or ModelType, while the document
     * pickers take only the multi-selection flag.
     */
    SingleSelector<MTSymbolHeader> createSingleSymbolSelector(SymbolType type, boolean allowMultiSelection);

    SingleSelector<MTModelHeader> createSingleModelSelector(ModelType type, boolean allowMultiSelection);

    SingleSelector<MTDocumentHeader> createSingleDocumentSelector(boolean allowMultiSelection);

    SingleSelector<Document> createSingleDocumentSourceSelector(boolean allowMultiSelection);

    /**
     * Pairs with createContentFilter, both keyed by the content class, so a caller can check
     * availability before asking for a filter.
     */
    boolean isContentFilterAvailable(Class<?> contentType);

    ContentFilter createContentFilter(Class<?> contentType);

    /**
     * Each single picker except createSingleDocumentSelector also has an overload taking an
     * MTLanguage.
     */
    SingleSelector<MTSymbolHeader> createSingleSymbolSelector(SymbolType type, boolean allowMultiSelection, MTLanguage selectedLanguage);

    SingleSelector<MTModelHeader> createSingleModelSelector(ModelType type, boolean allowMultiSelection, MTLanguage selectedLanguage);

    SingleSelector<Document> createSingleDocumentSourceSelector(boolean allowMultiSelection, MTLanguage selectedLanguage);

    /**
     * The description and field pickers all return MTAttributeType, split by whether they serve
     * models or objects.
     */
    SingleSelector<MTAttributeType> createSingleModelDescriptionSelector(boolean allowMultiSelection);

    SingleSelector<MTAttributeType> createSingleModelDescriptionSelector(boolean allowMultiSelection, MTLanguage selectedLanguage);

    SingleSelector<MTAttributeType> createSingleObjectDescriptionSelector(boolean allowMultiSelection);

    SingleSelector<MTAttributeType> createSingleObjectDescriptionSelector(boolean allowMultiSelection, MTLanguage selectedLanguage);

    SingleSelector<MTAttributeType> createSingleModelFieldSelector(boolean allowMultiSelection);

    SingleSelector<MTAttributeType> createSingleModelFieldSelector(boolean allowMultiSelection, MTLanguage selectedLanguage);

    SingleSelector<MTAttributeType> createSingleObjectFieldSelector(boolean allowMultiSelection);

    SingleSelector<MTAttributeType> createSingleObjectFieldSelector(boolean allowMultiSelection, MTLanguage selectedLanguage);

    /**
     * The custom relation pickers return MTList, again split between models and objects.
     */
    SingleSelector<MTList> createSingleCustomRelationForModelsSelector(boolean allowMultiSelection);

    SingleSelector<MTList> createSingleCustomRelationForModelsSelector(boolean allowMultiSelection, MTLanguage selectedLanguage);

    SingleSelector<MTList> createSingleCustomRelationForObjectSelector(boolean allowMultiSelection);

    SingleSelector<MTList> createSingleCustomRelationForObjectSelector(boolean allowMultiSelection, MTLanguage selectedLanguage);
}
