/*
 * Picks description types from the current repository: attribute types whose data type is the
 * rich-text id, kept for models or for objects as chosen by the type. The base selector gets the
 * entries from findContent and shows them with the type's own 16-pixel icon and its title in the
 * chosen language. Saved selections are matched back by numeric attribute-type ID.
 */
package se.pelrabex.mt.selectors.single;

import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.ui.selectors.ContentFilter;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.selectors.Context;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Lists the description types (rich text fields) of the repository that are connected to models,
 * or to objects of any type.
 */
public class SingleDescriptionSelector extends AbstractSingleSelector<MTAttributeType> {

    /**
     * Compared exactly, case included, with each attribute type's data type.
     */
    private static final String RICH_TEXT = "se.pelrabex.rich.text";

    /**
     * May be null; titles then use the store's current language at each call.
     */
    private final MTLanguage language;
    private final DescriptionSelectorType type;

    public static enum DescriptionSelectorType {
        MODELS,
        OBJECTS
    }

    public SingleDescriptionSelector(Context context, ContentSelectorFactory factory, int selectionMode,
            DescriptionSelectorType type) {
        // Fixes the language to the one current at construction time.
        this(context, factory, selectionMode, context.getStore().getCurrentLanguage(), type);
    }

    public SingleDescriptionSelector(Context context, ContentSelectorFactory factory, int selectionMode,
            MTLanguage language, DescriptionSelectorType type) {
        super(context, factory, selectionMode);
        this.type = type;
        this.language = language;
    }

    /**
     * Keeps the repository's order.
     */
    @Override
    List<MTAttributeType> findContent() {
        // MODELS keeps the rich-text types connected to models; OBJECTS keeps those with at least
        // one connected symbol type, so a type connected to both appears under both.
        return getContext().getStore().getCurrentRepository().findAttributeTypes().stream()
                .filter(t -> RICH_TEXT.equals(t.getDataType()))
                .filter(t -> type == DescriptionSelectorType.MODELS ? t.isConnectedToModels()
                        : !t.getConnectedSymbolTypes().isEmpty())
                .collect(Collectors.toList());
    }

    @Override
    String getEntryTitle(MTAttributeType entity) {
        // A null language is looked up anew on each call.
        return entity.getTitle(language == null ? getContext().getStore().getCurrentLanguage() : language);
    }

    @Override
    Icon getEntryIcon(MTAttributeType entity) {
        // Each entry uses the attribute type's own icon at size 16.
        return new HiDpiIcon(entity.getIconURL(16));
    }

    @Override
    ContentFilter createContentFilter(ContentSelectorFactory factory) {
        // Always asks the factory for an attribute-type filter.
        return factory.createContentFilter(MTAttributeType.class);
    }

    @Override
    Class<MTAttributeType> getContentType() {
        return MTAttributeType.class;
    }

    @Override
    List<MTAttributeType> filter(List<MTAttributeType> all, List<Long> ids) {
        // Keeps the entries of all whose ID is among the saved IDs, in the order of all.
        return all.stream().filter(t -> ids.contains(t.getID())).collect(Collectors.toList());
    }

    public Icon getTinyIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t16/document_text.png"));
    }

    public Icon getMediumIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t32/document_text.png"));
    }
}
