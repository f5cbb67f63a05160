/*
 * Decorates another ContentSelectorFactory. Nearly every method forwards its arguments unchanged
 * to the wrapped factory and returns whatever that factory returns. The exception is the
 * one-argument single document source selector: it is built on the first call, kept, and handed
 * back on every later call with its selection cleared. The overload that also takes a language is
 * not cached and yields a fresh result from the wrapped factory each time, so only the
 * one-argument path shares state between callers.
 */
package se.pelrabex.mt.drawingboard;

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
import se.pelrabex.extensions.ui.selectors.ContentFilter;
import se.pelrabex.extensions.ui.selectors.ContentSelector;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.selectors.SingleSelector;
import se.pelrabex.extensions.xml.PluginContent;

public class WrappedCachingSelectorFactory implements ContentSelectorFactory {

    /**
     * The wrapped factory; assigned once in the constructor and the target of every forwarded
     * call.
     */
    private final ContentSelectorFactory selector;
    /**
     * Null until the first call to the one-argument createSingleDocumentSourceSelector, then kept
     * for the life of this wrapper and never replaced.
     */
    private SingleSelector<Document> cachedDocumentSelector;

    /**
     * No null check: a null factory is stored as given, and each forwarding method then throws
     * NullPointerException when it is called.
     */
    public WrappedCachingSelectorFactory(ContentSelectorFactory toWrap) {
        selector = toWrap;
    }

    /**
     * Pure pass-through. The overloads that follow use the same pattern, forwarding any query,
     * language or flag argument exactly as received, so their behaviour depends entirely on the
     * wrapped factory.
     */
    @Override
    public ContentSelector<List<MTLanguage>> createLanguageSelector(boolean selectionMandatory) {
        return selector.createLanguageSelector(selectionMandatory);
    }

    @Override
    public ContentSelector<List<MTLanguage>> createLanguageSelector(boolean selectionMandatory, List<MTLanguage> selectedLanguages) {
        return selector.createLanguageSelector(selectionMandatory, selectedLanguages);
    }

    @Override
    public ContentSelector<MTQuery> createDescriptionTypeSelector(boolean selectionMandatory) {
        return selector.createDescriptionTypeSelector(selectionMandatory);
    }

    @Override
    public ContentSelector<MTQuery> createDescriptionTypeSelector(boolean selectionMandatory, MTQuery query) {
        return selector.createDescriptionTypeSelector(selectionMandatory, query);
    }

    @Override
    public ContentSelector<MTQuery> createDocumentSelector(boolean selectionMandatory) {
        return selector.createDocumentSelector(selectionMandatory);
    }

    @Override
    public ContentSelector<MTQuery> createDocumentSelector(boolean selectionMandatory, MTQuery query) {
        return selector.createDocumentSelector(selectionMandatory, query);
    }

    @Override
    public ContentSelector<MTQuery> createDocumentSourceSelector(boolean selectionMandatory) {
        return selector.createDocumentSourceSelector(selectionMandatory);
    }

    @Override
    public ContentSelector<MTQuery> createDocumentSourceSelector(boolean selectionMandatory, MTQuery query) {
        return selector.createDocumentSourceSelector(selectionMandatory, query);
    }

    @Override
    public ContentSelector<MTQuery> createDocumentTypeSelector(boolean selectionMandatory) {
        return selector.createDocumentTypeSelector(selectionMandatory);
    }

    @Override
    public ContentSelector<MTQuery> createDocumentTypeSelector(boolean selectionMandatory, MTQuery query) {
        return selector.createDocumentTypeSelector(selectionMandatory, query);
    }

    @Override
    public ContentSelector<MTQuery> createLayerTypeSelector(boolean selectionMandatory) {
        return selector.createLayerTypeSelector(selectionMandatory);
    }

    @Override
    public ContentSelector<MTQuery> createLayerTypeSelector(boolean selectionMandatory, MTQuery query) {
        return selector.createLayerTypeSelector(selectionMandatory, query);
    }

    @Override
    public ContentSelector<MTQuery> createListSelector(boolean selectionMandatory) {
        return selector.createListSelector(selectionMandatory);
    }

    @Override
    public ContentSelector<MTQuery> createListSelector(boolean selectionMandatory, MTQuery query) {
        return selector.createListSelector(selectionMandatory, query);
    }

    @Override
    public ContentSelector<MTQuery> createModelSelector(boolean selectionMandatory) {
        return selector.createModelSelector(selectionMandatory);
    }

    @Override
    public ContentSelector<MTQuery> createModelSelector(boolean selectionMandatory, MTQuery query) {
        return selector.createModelSelector(selectionMandatory, query);
    }

    /**
     * The two flags are forwarded in the same order; the wrapper neither reads nor checks either
     * of them.
     */
    @Override
    public ContentSelector<MTQuery> createModelSelector(boolean selectionMandatory, boolean enabledLockedRevisions) {
        return selector.createModelSelector(selectionMandatory, enabledLockedRevisions);
    }

    @Override
    public ContentSelector<MTQuery> createModelSelector(boolean selectionMandatory, boolean enableLockedRevisions, MTQuery query) {
        return selector.createModelSelector(selectionMandatory, enableLockedRevisions, query);
    }

    @Override
    public ContentSelector<MTQuery> createSymbolSelector(boolean selectionMandatory) {
        return selector.createSymbolSelector(selectionMandatory);
    }

    @Override
    public ContentSelector<MTQuery> createSymbolSelector(boolean selectionMandatory, MTQuery query) {
        return selector.createSymbolSelector(selectionMandatory, query);
    }

    @Override
    public ContentSelector<MTQuery> createColorSchemeSelector(boolean selectionMandatory) {
        return selector.createColorSchemeSelector(selectionMandatory);
    }

    @Override
    public ContentSelector<MTQuery> createColorSchemeSelector(boolean selectionMandatory, MTQuery query) {
        return selector.createColorSchemeSelector(selectionMandatory, query);
    }

    @Override
    public ContentSelector<MTQuery> createPublishProfileSelector(boolean selectionMandatory) {
        return selector.createPublishProfileSelector(selectionMandatory);
    }

    @Override
    public ContentSelector<MTQuery> createPublishProfileSelector(boolean selectionMandatory, MTQuery query) {
        return selector.createPublishProfileSelector(selectionMandatory, query);
    }

    /**
     * The plugin content is passed on untouched; any check on it is left to the wrapped factory.
     */
    @Override
    public ContentSelector<MTQuery> createPluginDataSelector(boolean selectionMandatory, PluginContent content) {
        return selector.createPluginDataSelector(selectionMandatory, content);
    }

    @Override
    public ContentSelector<MTQuery> createPluginDataSelector(boolean selectionMandatory, PluginContent content, MTQuery query) {
        return selector.createPluginDataSelector(selectionMandatory, content, query);
    }

    /**
     * The single-selection factories also forward directly, so each call gets a selector from the
     * wrapped factory, whether new or reused is its own choice.
     */
    @Override
    public SingleSelector<MTSymbolHeader> createSingleSymbolSelector(SymbolType type, boolean allowMultiSelection) {
        return selector.createSingleSymbolSelector(type, allowMultiSelection);
    }

    @Override
    public SingleSelector<MTModelHeader> createSingleModelSelector(ModelType type, boolean allowMultiSelection) {
        return selector.createSingleModelSelector(type, allowMultiSelection);
    }

    @Override
    public SingleSelector<MTDocumentHeader> createSingleDocumentSelector(boolean allowMultiSelection) {
        return selector.createSingleDocumentSelector(allowMultiSelection);
    }

    @Override
    public SingleSelector<Document> createSingleDocumentSourceSelector(boolean allowMultiSelection) {
        // The selector is created once and reused; allowMultiSelection only applies on the first call
        if (cachedDocumentSelector == null) {
            // The first call's flag fixes the selector's mode: a first call with true followed by
            // a call with false still returns the selector that was built with true.
            cachedDocumentSelector = selector.createSingleDocumentSourceSelector(allowMultiSelection);
        }
        // Clearing on every return, including the first, lets each caller start with no selection
        // even though the object is shared; a selection left by an earlier caller is lost as soon
        // as this runs again.
        cachedDocumentSelector.clearSelection();
        // The same instance comes back each time, so a caller holding an earlier result shares its
        // state with every later caller.
        return cachedDocumentSelector;
    }

    /**
     * Whether a filter exists for a content type is decided entirely by the wrapped factory.
     */
    @Override
    public boolean isContentFilterAvailable(Class contentType) {
        return selector.isContentFilterAvailable(contentType);
    }

    @Override
    public ContentFilter createContentFilter(Class contentType) {
        // Filter creation also passes straight through; the wrapper keeps no filter of its own.
        return selector.createContentFilter(contentType);
    }

    @Override
    public SingleSelector<MTSymbolHeader> createSingleSymbolSelector(SymbolType type, boolean allowMultiSelection, MTLanguage selectedLanguage) {
        return selector.createSingleSymbolSelector(type, allowMultiSelection, selectedLanguage);
    }

    @Override
    public SingleSelector<MTModelHeader> createSingleModelSelector(ModelType type, boolean allowMultiSelection, MTLanguage selectedLanguage) {
        return selector.createSingleModelSelector(type, allowMultiSelection, selectedLanguage);
    }

    /**
     * This language-aware overload bypasses the cache: it neither reads nor updates
     * cachedDocumentSelector, so a selector obtained here is separate from the one the
     * one-argument form hands out.
     */
    @Override
    public SingleSelector<Document> createSingleDocumentSourceSelector(boolean allowMultiSelection, MTLanguage selectedLanguage) {
        return selector.createSingleDocumentSourceSelector(allowMultiSelection, selectedLanguage);
    }

    /**
     * The description and field selectors in this group forward with or without a language, the
     * language reaching the wrapped factory unchanged.
     */
    @Override
    public SingleSelector<MTAttributeType> createSingleModelDescriptionSelector(boolean allowMultiSelection) {
        return selector.createSingleModelDescriptionSelector(allowMultiSelection);
    }

    @Override
    public SingleSelector<MTAttributeType> createSingleModelDescriptionSelector(boolean allowMultiSelection, MTLanguage selectedLanguage) {
        return selector.createSingleModelDescriptionSelector(allowMultiSelection, selectedLanguage);
    }

    @Override
    public SingleSelector<MTAttributeType> createSingleObjectDescriptionSelector(boolean allowMultiSelection) {
        return selector.createSingleObjectDescriptionSelector(allowMultiSelection);
    }

    @Override
    public SingleSelector<MTAttributeType> createSingleObjectDescriptionSelector(boolean allowMultiSelection, MTLanguage selectedLanguage) {
        return selector.createSingleObjectDescriptionSelector(allowMultiSelection, selectedLanguage);
    }

    @Override
    public SingleSelector<MTAttributeType> createSingleModelFieldSelector(boolean allowMultiSelection) {
        return selector.createSingleModelFieldSelector(allowMultiSelection);
    }

    @Override
    public SingleSelector<MTAttributeType> createSingleModelFieldSelector(boolean allowMultiSelection, MTLanguage selectedLanguage) {
        return selector.createSingleModelFieldSelector(allowMultiSelection, selectedLanguage);
    }

    @Override
    public SingleSelector<MTAttributeType> createSingleObjectFieldSelector(boolean allowMultiSelection) {
        return selector.createSingleObjectFieldSelector(allowMultiSelection);
    }

    @Override
    public SingleSelector<MTAttributeType> createSingleObjectFieldSelector(boolean allowMultiSelection, MTLanguage selectedLanguage) {
        return selector.createSingleObjectFieldSelector(allowMultiSelection, selectedLanguage);
    }

    /**
     * The custom relation selectors for models and objects forward the same way; neither is
     * cached.
     */
    @Override
    public SingleSelector<MTList> createSingleCustomRelationForModelsSelector(boolean allowMultiSelection) {
        return selector.createSingleCustomRelationForModelsSelector(allowMultiSelection);
    }

    @Override
    public SingleSelector<MTList> createSingleCustomRelationForModelsSelector(boolean allowMultiSelection, MTLanguage selectedLanguage) {
        return selector.createSingleCustomRelationForModelsSelector(allowMultiSelection, selectedLanguage);
    }

    @Override
    public SingleSelector<MTList> createSingleCustomRelationForObjectSelector(boolean allowMultiSelection) {
        return selector.createSingleCustomRelationForObjectSelector(allowMultiSelection);
    }

    @Override
    public SingleSelector<MTList> createSingleCustomRelationForObjectSelector(boolean allowMultiSelection, MTLanguage selectedLanguage) {
        return selector.createSingleCustomRelationForObjectSelector(allowMultiSelection, selectedLanguage);
    }

}
