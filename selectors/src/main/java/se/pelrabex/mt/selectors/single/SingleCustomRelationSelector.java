/*
 * Picks custom relations from the current repository, keeping either those that start from a model
 * or those that start from an object, as chosen by the type. findContent filters and sorts the
 * relative lists, and the base selector then uses the title, icon, filter and ID methods to show
 * and restore the selection. isModelRelation is the single test behind both the filtering and the
 * entry icon.
 */
package se.pelrabex.mt.selectors.single;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.ui.selectors.ContentFilter;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.selectors.Context;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Lists the custom relations of the repository that start from a model, or from an object.
 */
public class SingleCustomRelationSelector extends AbstractSingleSelector<MTList> {

    /**
     * The action object of relations that start from a model, in any case.
     */
    private static final String MODEL_ACTION_OBJECT = "selection@model";

    /**
     * May be null; titles then follow the store's current language at each call.
     */
    private final MTLanguage language;
    /**
     * MODELS keeps only model relations, and OBJECTS keeps only the rest.
     */
    private final CustomRelationSelectorType type;

    public static enum CustomRelationSelectorType {
        MODELS,
        OBJECTS
    }

    public SingleCustomRelationSelector(Context context, ContentSelectorFactory factory, int selectionMode,
            CustomRelationSelectorType type) {
        // Fixes the language to the one current at construction time.
        this(context, factory, selectionMode, context.getStore().getCurrentLanguage(), type);
    }

    public SingleCustomRelationSelector(Context context, ContentSelectorFactory factory, int selectionMode,
            MTLanguage language, CustomRelationSelectorType type) {
        super(context, factory, selectionMode);
        this.type = type;
        this.language = language;
    }

    /**
     * Sorted by title. A leading "s@" of the action object is ignored.
     */
    @Override
    List<MTList> findContent() {
        // A relation is kept when its model test equals whether MODELS was asked for. Sorting uses
        // the title without a language, and String.valueOf turns a null title into the text
        // "null".
        return getContext().getStore().getCurrentRepository().findRelativeLists().stream()
                .filter(list -> isModelRelation(list) == (type == CustomRelationSelectorType.MODELS))
                .sorted(Comparator.comparing(list -> String.valueOf(list.getTitle()), String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());
    }

    @Override
    String getEntryTitle(MTList entity) {
        // A null language is resolved on each call, so the entries follow later language changes.
        return entity.getTitle(language == null ? getContext().getStore().getCurrentLanguage() : language);
    }

    @Override
    Icon getEntryIcon(MTList entity) {
        // The icon separates model relations from object relations, using the same test as the
        // filter.
        return new HiDpiIcon(URLS.createURL(isModelRelation(entity)
                ? "icon:t16/document_empty_landscape.png" : "icon:t16/graph_connection_directed.png"));
    }

    @Override
    ContentFilter createContentFilter(ContentSelectorFactory factory) {
        // Null when the factory offers no filter for lists.
        return factory.isContentFilterAvailable(MTList.class) ? factory.createContentFilter(MTList.class) : null;
    }

    @Override
    Class<MTList> getContentType() {
        return MTList.class;
    }

    @Override
    List<MTList> filter(List<MTList> all, List<Long> ids) {
        // Matches the saved IDs against each list's numeric ID, keeping the order of all.
        return all.stream().filter(l -> ids.contains(l.getID())).collect(Collectors.toList());
    }

    public Icon getTinyIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t16/graph_connection_directed.png"));
    }

    public Icon getMediumIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t32/graph_connection_directed.png"));
    }

    /**
     * Examples: "s@Selection@Model" becomes "Selection@Model", which matches in any case;
     * "s@s@selection@model" loses only one prefix and does not match; a null action object is
     * treated as "" and does not match.
     */
    private static boolean isModelRelation(MTList list) {
        String actionObject = list.getActionObject() == null ? "" : list.getActionObject();
        if (actionObject.startsWith("s@")) {
            actionObject = actionObject.substring(2);
        }
        return actionObject.equalsIgnoreCase(MODEL_ACTION_OBJECT);
    }
}
