/*
 * Builds the client's standard widgets from services bound through the protected
 * set/unset/add/remove methods. These services are the store, the content selector factory, the
 * icon factory, the data provider for source settings and the document sources. They are held in
 * atomic references and a copy-on-write set, so bindings can change while widgets are being made.
 * Only MTModelHeader gets choosers; every other type gets null. Both renderers share present and
 * getIcon. The document manager receives a title-sorted snapshot of the sources, and reads and
 * writes their settings as plug-in data in the current repository through findSettings and
 * saveSettings.
 */
package se.pelrabex.mt.drawingboard.widgets;

import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.ListCellRenderer;
import javax.swing.table.TableCellRenderer;

import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.selectors.SingleSelector;
import se.pelrabex.extensions.ui.widgets.ChooserDialogCallback;
import se.pelrabex.extensions.ui.widgets.ChooserWidget;
import se.pelrabex.extensions.ui.widgets.MultiChooserWidget;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;

/**
 * The standard widgets of the client: choosers of the models of the current workspace, renderers
 * that show store objects with their icons and titles, the revision viewer of a model or symbol
 * and the document manager, in which the user edits the settings of the document sources.
 */
public class WidgetFactoryImpl implements WidgetFactory {

    /**
     * The size passed to the icon factory for every icon drawn here.
     */
    private static final Dimension ICON_SIZE = new Dimension(16, 16);

    private final AtomicReference<MTStore> store = new AtomicReference<>();
    private final AtomicReference<ContentSelectorFactory> selectors = new AtomicReference<>();
    private final AtomicReference<DrawableIconFactory> iconFactory = new AtomicReference<>();
    /** The data provider under whose plug-in data the document manager keeps the sources' settings. */
    private final AtomicReference<MTDataProvider> sourceSettings = new AtomicReference<>();
    /**
     * Copy-on-write lets createDocumentManagerWidget copy the set while sources are added or
     * removed.
     */
    private final Set<DocumentSource> documentSources = new CopyOnWriteArraySet<>();

    /**
     * A chooser of single items, whose list comes from the content selectors.
     */
    private record SelectorChooser<T>(Function<Boolean, SingleSelector<T>> selector) implements ChooserWidget<T> {
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> ChooserWidget<T> getChooserWidget(Class<T> type) {
        if (type == MTModelHeader.class) {
            // The factory is read once here and captured, so a chooser keeps the factory bound at
            // the time it was made.
            ContentSelectorFactory factory = selectors.get();
            return (ChooserWidget<T>) new SelectorChooser<MTModelHeader>(
                    multiSelection -> factory.createSingleModelSelector(null, multiSelection));
        }
        // Every type but MTModelHeader gets no chooser, and createChooserDialog then returns null
        // as well.
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> MultiChooserWidget<T> getMultiChooserWidget(Class<T> type) {
        if (type == MTModelHeader.class) {
            // The store is taken now. Icons go through getIcon for each row, so they follow the
            // icon factory currently bound.
            return (MultiChooserWidget<T>) new ModelMultiChooser(store.get(), this::getIcon);
        }
        return null;
    }

    /**
     * The dialog lists the items of the current workspace and opens on the first of them: the
     * list of the content selectors takes no preselected values.
     */
    @Override
    public <T> JDialog createChooserDialog(Class<T> type, boolean multiSelection, List<T> preselectedValues,
            ChooserDialogCallback<T> callback, Window parent, boolean modal, boolean closeOnChoice) {
        ChooserWidget<T> chooser = getChooserWidget(type);
        // Unsupported types give a null dialog rather than an exception.
        if (chooser == null) {
            return null;
        }
        // The cast holds because getChooserWidget returns only SelectorChooser. Each dialog calls
        // the function itself and so gets a selector of its own.
        SingleSelector<T> selector = ((SelectorChooser<T>) chooser).selector().apply(multiSelection);
        return new ChooserDialog<>(parent, modal, selector, callback, closeOnChoice);
    }

    @Override
    public ListCellRenderer<Object> createListRendererWidget() {
        return new UIListCellRenderer() {
            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                // Both renderers share present, so lists and tables show store objects the same
                // way.
                present(label, value);
            }
        };
    }

    @Override
    public TableCellRenderer createTableRendererWidget() {
        return new UITableCellRenderer() {
            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                present(label, value);
            }
        };
    }

    @Override
    public JDialog createRevisionViewerWidget(Window parent, boolean modal, MTModelHeader model) {
        // expand() runs inside the callable, which means on the viewer's worker thread rather than
        // here.
        return new RevisionViewerDialog(parent, modal, model.getTitle(), () -> model.expand().getRevisionLog(),
                createTableRendererWidget());
    }

    @Override
    public JDialog createRevisionViewerWidget(Window parent, boolean modal, MTSymbolHeader symbol) {
        return new RevisionViewerDialog(parent, modal, symbol.getTitle(), () -> symbol.expand().getRevisionLog(),
                createTableRendererWidget());
    }

    @Override
    public JDialog createDocumentManagerWidget() {
        // The snapshot is sorted case-insensitively by title; for example, "archive" comes before
        // "Files".
        List<DocumentSource> sources = new ArrayList<>(documentSources);
        sources.sort((a, b) -> a.getTitle().compareToIgnoreCase(b.getTitle()));
        // Settings count as kept only if a data provider is bound when the manager opens.
        return new DocumentManagerDialog(sources, sourceSettings.get() != null, this::findSettings,
                this::saveSettings);
    }

    /**
     * Store objects show their titles, models and symbols also the icons of their types; other
     * values keep their text.
     */
    private void present(JLabel label, Object value) {
        // Values that are not MTNamedObject keep the text the base renderer gave them.
        if (value instanceof MTNamedObject named) {
            label.setText(named.getTitle());
        }
        Icon icon = getIcon(value);
        // With no icon, the label's icon is left unchanged.
        if (icon != null) {
            label.setIcon(icon);
        }
    }

    private Icon getIcon(Object value) {
        DrawableIconFactory icons = iconFactory.get();
        // Without a bound icon factory, nothing gets an icon.
        if (icons == null) {
            return null;
        }
        // A model's icon comes from its type and a symbol's from its variant. Missing ones, or any
        // other value, give null.
        if (value instanceof MTModelHeader model && model.getType() != null) {
            return icons.createDrawableIcon(model.getType(), ICON_SIZE);
        }
        if (value instanceof MTSymbolHeader symbol && symbol.getVariant() != null) {
            return icons.createDrawableIcon(symbol.getVariant(), ICON_SIZE);
        }
        return null;
    }

    /**
     * @return the settings of the source kept in the current repository, "" when none are kept
     */
    private String findSettings(DocumentSource source) throws Exception {
        // Looks up the plug-in data stored under the provider with the source's ID as key. If
        // several entries match, any one is used; if none, the result is "".
        return store.get().getCurrentRepository().findPluginData(sourceSettings.get(), source.getID()).stream()
                .findAny()
                .map(MTPluginData::getTextContent)
                .orElse("");
    }

    /**
     * Keeps the settings in the current repository and gives them to the source.
     */
    private void saveSettings(DocumentSource source, String settings) throws Exception {
        MTRepository repository = store.get().getCurrentRepository();
        // An existing entry is reused; otherwise one is created under the same provider and key.
        MTPluginData data = repository.findPluginData(sourceSettings.get(), source.getID()).stream()
                .findAny()
                .orElseGet(() -> repository.createPluginData(sourceSettings.get(), source.getID()));
        data.setTextContent(settings);
        // The entry is saved before the source is told, so if saving throws, the source is not
        // updated, and the exception reaches the document manager's error message.
        data.save();
        source.update(settings);
    }

    protected void setStore(MTStore store) {
        this.store.set(store);
    }

    protected void setContentSelectorFactory(ContentSelectorFactory factory) {
        selectors.set(factory);
    }

    protected void setIconFactory(DrawableIconFactory factory) {
        iconFactory.set(factory);
    }

    protected void unsetIconFactory(DrawableIconFactory factory) {
        // The reference is cleared only if it still holds this factory, so unbinding an old
        // factory after a new one was set leaves the new one in place.
        iconFactory.compareAndSet(factory, null);
    }

    protected void setSourceSettings(MTDataProvider provider) {
        sourceSettings.set(provider);
    }

    protected void unsetSourceSettings(MTDataProvider provider) {
        // Same compare-and-set rule as for the icon factory: a newer provider survives the removal
        // of an older one.
        sourceSettings.compareAndSet(provider, null);
    }

    protected void addDocumentSource(DocumentSource source) {
        // The set ignores a source that is already present.
        documentSources.add(source);
    }

    protected void removeDocumentSource(DocumentSource source) {
        documentSources.remove(source);
    }
}
