/*
 * Picks the kind of thing a query returns and rewrites the query to select all of that kind, so it
 * is the selection step every other filter builds on. The filter keeps a mutable list of offered
 * types and the one selected. The editor's actions are built from that list, and choosing one
 * calls setSelectedType, which updates the editor and fires a change. loadFromQuery reads the type
 * and any plugin data provider and key from a query, and apply writes them back through the
 * matching query builder. Static helpers give the icon and plural name of any type.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.query.MTPluginDataQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.filters.editors.DefaultFilterEditor;
import se.pelrabex.mt.queries.storage.ProviderHelper;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Chooses what a query finds: models, objects, documents and so on. It is always present and
 * applied first, since every other filter works on what it selects.
 */
public class QueryTypeFilter extends AbstractQueryFilter {

    /**
     * Types offered in the editor, in order; a mutable copy so that loadFromQuery can append the
     * type of a loaded query that was not offered.
     */
    private final List<QueryBuilderFactory.QueryType> types;
    private final DefaultFilterEditor editor;
    /**
     * Never null once the constructor ends, since the constructor sets it to the first offered
     * type.
     */
    private QueryBuilderFactory.QueryType selectedType;
    /**
     * The data provider and data key of a loaded plugin data query, kept so that the query keeps
     * finding the same data.
     */
    private String provider;
    private String dataKey;

    /**
     * With no types given, MODEL is offered alone; for example new QueryTypeFilter(context) offers
     * and selects models.
     */
    public QueryTypeFilter(Context context, QueryBuilderFactory.QueryType... types) {
        super(context);
        this.types = new ArrayList<>(Arrays.asList(types));
        if (this.types.isEmpty()) {
            this.types.add(QueryBuilderFactory.QueryType.MODEL);
        }
        // The editor must exist before setSelectedType runs, because that method writes the type's
        // name and icon to it. createActions is passed as a supplier, so the actions reflect the
        // types list and selection at the moment they are built, not at construction.
        editor = DefaultFilterEditor.fromActionSupplier(this::createActions);
        // Passing false keeps construction from firing a change.
        setSelectedType(this.types.get(0), false);
    }

    /**
     * @param size     the icon size in pixels
     * @param provider the UUID of the data provider of plugin data queries, or null
     * @return the icon of a query type
     */
    public static Icon getTypeIcon(int size, QueryBuilderFactory.QueryType type, String provider,
            ProviderHelper providers) {
        // The file name is joined with the size into an icon URL; for example size 16 and LIST
        // give "icon:t16/list.png". Any type without a case falls back to the magnifying glass.
        String name;
        switch (type) {
            case MODEL:
                name = "document_empty_landscape.png";
                break;
            case SYMBOL:
                name = "objects.png";
                break;
            case DOCUMENT:
            // Document sources share the plain document icon.
            case DOCUMENT_SOURCES:
                name = "document_empty.png";
                break;
            case DOCUMENT_TYPE:
                name = "tag.png";
                break;
            case ATTRIBUTE_TYPE:
                name = "tab_pane.png";
                break;
            case LAYER_TYPE:
                name = "layers.png";
                break;
            case LIST:
                name = "list.png";
                break;
            case COLOR_SCHEME:
                name = "painters_palette.png";
                break;
            case PUBLISH_PROFILE:
                name = "newspaper.png";
                break;
            case PLUGIN_DATA:
                // Data of a provider that is not bound is shown with a question mark.
                name = provider != null && providers != null && providers.getDataPresenter(provider).isEmpty()
                        ? "question.png" : "piece.png";
                break;
            case IMAGE:
                name = "photo_landscape.png";
                break;
            case SUBSCRIBER:
                name = "users.png";
                break;
            case TIMESTAMP:
                name = "history.png";
                break;
            case VARIABLE:
                name = "document_page_number.png";
                break;
            case USER:
                name = "user.png";
                break;
            case ENTITY_PROPERTY:
                name = "table.png";
                break;
            default:
                name = "magnifying_glass.png";
                break;
        }
        return new HiDpiIcon(URLS.createURL("icon:t" + size + "/" + name));
    }

    /**
     * @return the name of a query type, in plural
     */
    public static String getTypeName(QueryBuilderFactory.QueryType type) {
        // The key is built from the enum constant's name, so LAYER_TYPE looks up
        // "QueryTypeFilter.LAYER_TYPE".
        return Babel.getInstance().getString("QueryTypeFilter." + type.name());
    }

    @Override
    public String getName() {
        return Babel.getInstance().getString("QueryTypeFilter.name");
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.of(Babel.getInstance().getString("QueryTypeFilter.description"));
    }

    @Override
    public Icon getIcon() {
        // No provider or helper is passed, so a plugin data type gets the piece icon here, never
        // the question mark.
        return getTypeIcon(24, selectedType, null, null);
    }

    @Override
    public boolean isRemovable() {
        // Together with isApplicable and isApplied returning true, this keeps the filter in every
        // query the builder shows.
        return false;
    }

    @Override
    public boolean isSelectionFilter() {
        return true;
    }

    @Override
    public boolean isApplicable(MTQuery query) {
        // Every query has a result type to choose, so the filter fits and counts as applied on any
        // query.
        return true;
    }

    @Override
    public boolean isApplied(MTQuery query) {
        return true;
    }

    @Override
    public void loadFromQuery(MTQuery query) {
        // A query with no result type leaves the selected type as it was, though the provider and
        // key below are still reset.
        getResultType(query).ifPresent(type -> {
            // A query of a type that is not offered still shows its own type.
            if (!types.contains(type)) {
                // Added types stay offered for the life of the filter; the contains check keeps
                // the list free of duplicates.
                types.add(type);
            }
            // Passing false means loading reflects the query's own state as a load, not a user
            // edit, so no change is fired.
            setSelectedType(type, false);
        });
        // Read from the state whatever the type, so a later apply with PLUGIN_DATA restores the
        // same provider and key. A query without them clears values left from an earlier load.
        provider = query.getState().isWithProvider() ? query.getState().getProvider() : null;
        dataKey = query.getState().isWithDataKey() ? query.getState().getDataKey() : null;
    }

    /**
     * Selects everything of the chosen type; types that can be sorted are sorted by title in the
     * current language.
     */
    @Override
    public MTQuery apply(MTQuery query) {
        // Title sorts use the store's current language and the JVM default locale.
        MTLanguage language = getContext().getStore().getCurrentLanguage();
        Locale locale = Locale.getDefault();
        switch (selectedType) {
            case MODEL:
                return query.models().selectAll().sort(MTQuery.SortColumn.TITLE, true, language, locale);
            case SYMBOL:
                return query.symbols().selectAll().sort(MTQuery.SortColumn.TITLE, true, language, locale);
            case DOCUMENT:
                return query.documents().selectAll().sort(MTQuery.SortColumn.TITLE, true, language, locale);
            case DOCUMENT_SOURCES:
                // Document sources, color schemes, publish profiles, plugin data, images,
                // subscribers, timestamps and users are selected without a sort.
                return query.documentSources().selectAll();
            case DOCUMENT_TYPE:
                return query.documentTypes().selectAll().sort(MTQuery.SortColumn.TITLE, true, language, locale);
            case ATTRIBUTE_TYPE:
                return query.attributeTypes().selectAll().sort(MTQuery.SortColumn.TITLE, true, language, locale);
            case LAYER_TYPE:
                return query.layerTypes().selectAll().sort(MTQuery.SortColumn.TITLE, true, language, locale);
            case LIST:
                return query.lists().selectAll().sort(MTQuery.SortColumn.TITLE, true, language, locale);
            case COLOR_SCHEME:
                return query.colorSchemes().selectAll();
            case PUBLISH_PROFILE:
                return query.publishProfiles().selectAll();
            case PLUGIN_DATA:
                MTPluginDataQuery data = query.pluginData().selectAll();
                // Provider and data key narrow independently. With a provider but no key, all data
                // of that provider is found; with neither, all plugin data.
                if (provider != null) {
                    data = data.withProvider(provider);
                }
                return dataKey == null ? data : data.withDataKey(dataKey);
            case IMAGE:
                return query.images().selectAll();
            case SUBSCRIBER:
                return query.subscribers().selectAll();
            case TIMESTAMP:
                return query.timestamps().selectAll();
            case VARIABLE:
                return query.variables().selectAll().sort(MTQuery.SortColumn.TITLE, true, language, locale);
            case USER:
                return query.users().selectAll();
            case ENTITY_PROPERTY:
                return query.entityProperties().selectAll().sort(MTQuery.SortColumn.TITLE, true, language, locale);
            default:
                // A type with no case here leaves the query as given.
                return query;
        }
    }

    @Override
    public JComponent getFilterComponent() {
        return editor;
    }

    private List<Action> createActions() {
        List<Action> actions = new ArrayList<>();
        // One action per offered type, in list order, labelled with the plural name and a 16-pixel
        // icon.
        for (QueryBuilderFactory.QueryType type : types) {
            actions.add(new AbstractAction(getTypeName(type), getTypeIcon(16, type, null, null)) {
                {
                    // SELECTED_KEY is set once, when the action is built, so it marks the type
                    // that was selected at that time.
                    putValue(Action.SELECTED_KEY, type == selectedType);
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Choosing the type already selected does nothing and fires no change.
                    if (type != selectedType) {
                        setSelectedType(type, true);
                    }
                }
            });
        }
        return actions;
    }

    /**
     * Every change of selection goes through here, which keeps the editor's text and icon in step
     * with selectedType. fireChange is true only for a user's choice made through createActions.
     */
    private void setSelectedType(QueryBuilderFactory.QueryType type, boolean fireChange) {
        selectedType = type;
        editor.setText(getTypeName(type));
        editor.setExtraIcon(getTypeIcon(16, type, null, null));
        editor.setActive(true);
        if (fireChange) {
            fireChange();
        }
    }
}
