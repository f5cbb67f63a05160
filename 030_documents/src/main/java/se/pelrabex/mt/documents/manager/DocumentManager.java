/*
 * Keeps track of document sources, loads each one's stored settings from repository plugin data,
 * and makes sure sources without stored settings get configured through a settings page. A source
 * is registered once a binder is known; sources that arrive before it are parked and re-added when
 * setBinder runs. Settings are read and written through plugin data keyed by
 * SettingsPluginDataProvider and the source ID, and saved settings are passed on to the source. It
 * also provides a tools menu group with one settings action per source with editable settings, and
 * asks for that menu to be rebuilt when sources change.
 */
package se.pelrabex.mt.documents.manager;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.LazyModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.mt.repository.session.RepositorySession;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.concurrent.WorkChain;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class DocumentManager
    implements ModelingActionProvider
{
    private static final Logger LOG = Logger.getLogger (DocumentManager.class.getName());
    /**
     * One provider instance identifies the plugin data holding every source's settings; the source
     * ID selects the entry within it.
     */
    private static final SettingsPluginDataProvider DATA_PROVIDER =
            new SettingsPluginDataProvider();

    private final ResourceBundle langBundle = ResourceBundle.getBundle ("/DocumentStrings");
    /**
     * Sources that have stored settings or had a settings page opened for them; only these can
     * appear in the tools menu.
     */
    private final Set<DocumentSource> sources;
    /**
     * Sources that had no stored settings while no binder was set; they wait here until setBinder
     * re-adds them.
     */
    private final Set<DocumentSource> unmanagedSources;
    private final AtomicReference<RepositorySession> session = new AtomicReference<>();
    private final AtomicReference<Binder> binder = new AtomicReference<>();
    /**
     * Callback last passed to getToolsActions; run after sources are added or removed so the tools
     * menu can be rebuilt with the current sources.
     */
    private Runnable toolActionsUpdated;

    public DocumentManager()
    {
        sources = new CopyOnWriteArraySet<>();
        unmanagedSources = new CopyOnWriteArraySet<>();
    }

    public void deactivate (final ComponentContext cc)
    {
        // Closes every open settings page later on the event dispatch thread; with no binder there
        // are no pages to close.
        SwingUtilities.invokeLater (() -> findSettingPages()
                .forEach (page -> binder.get().closePage (page, false, null)));
    }

    public void setSession (final RepositorySession session)
    {
        this.session.set (session);
    }

    public void setBinder (final Binder binder)
    {
        this.binder.set (binder);
        // remove returns true for only one caller, so a source parked concurrently by
        // addDocumentSource is re-added once, not twice.
        unmanagedSources.forEach (source ->
        {
            if (unmanagedSources.remove (source))
            {
                addDocumentSource (source);
            }
        });
    }

    public void addDocumentSource (final DocumentSource source)
    {
        WorkChain.start()
                .send ( () -> source.getID())
                .thenMake (id ->
                {
                    // Reads the stored settings for this source ID; null means none were ever
                    // saved, while a saved empty string counts as existing settings.
                    final String settings = session.get().getStore().getCurrentRepository()
                            .findPluginData (DATA_PROVIDER, id).stream()
                            .findAny()
                            .map (data -> data.getTextContent())
                            .filter (str -> str != null)
                            .orElse (null);
                    // The source is initialised even without stored settings, receiving an empty
                    // string then.
                    source.initialize (Objects.toString (settings, ""));

                    return settings;
                })
                .send (settingsString ->
                {
                    // No stored settings but a binder: the source is registered and a settings
                    // page opened, whose result goes through saveSettingsAndRefresh; a source with
                    // no editor component gets "" saved at once, so next time it counts as
                    // configured.
                    if ((settingsString == null) && (binder.get() != null))
                    {
                        sources.add (source);
                        DocumentSettingsEditor.openSettingsPage (binder.get(),
                                source, settingsString, settings -> saveSettingsAndRefresh (
                                        source, settings));
                    }
                    else if (settingsString == null)
                    {
                        // No binder yet: park the source. The binder is checked again after
                        // adding, so a setBinder that ran in between is not missed; whichever
                        // removes the source first restarts addDocumentSource, which reloads the
                        // settings.
                        unmanagedSources.add (source);
                        if ((binder.get() != null) && unmanagedSources.remove (source))
                        {
                            addDocumentSource (source);
                        }
                    }
                    else
                    {
                        sources.add (source);
                    }

                    // Runs only once getToolsActions has been called at least once.
                    if (toolActionsUpdated != null)
                    {
                        toolActionsUpdated.run();
                    }
                })
                .done();
    }

    public void removeDocumentSource (final DocumentSource source)
    {
        // The page is matched by source ID, so a page opened for another instance with the same ID
        // is closed too.
        findSettingsPage (source)
                .ifPresent (page -> binder.get().closePage (page, false, null));
        sources.remove (source);
        unmanagedSources.remove (source);

        if (toolActionsUpdated != null)
        {
            toolActionsUpdated.run();
        }
    }

    @Override
    public List<ModelingAction> getToolsActions (final Runnable onUpdate)
    {
        toolActionsUpdated = onUpdate;

        // A snapshot taken now; sources added later show up only when the caller reacts to
        // toolActionsUpdated by asking again.
        final List<DocumentSource> sourcesWithSettings = sources.stream()
                .filter (DocumentSource::isSettingsEditable)
                .collect (Collectors.toList());

        if (sourcesWithSettings.isEmpty())
        {
            return new ArrayList<>();
        }

        final LazyModelingActionGroup group = new LazyModelingActionGroup (
                langBundle.getString ("DocumentManager.sources"),
                new HiDpiIcon (URLS.createURL ("icon:t24/document_empty.png")), true)
        {
            @Override
            protected List<ModelingAction> loadChildren() throws Exception
            {
                // Children are built on demand by the group; each action reopens the settings page
                // for its source with its stored settings.
                return sourcesWithSettings.stream()
                        .map (source -> new ModelingAction (
                                new AbstractAction (source.getTitle(),
                                        new HiDpiIcon (source.getIcon()))
                                {
                                    @Override
                                    public void actionPerformed (final ActionEvent e)
                                    {
                                        editSettings (source);
                                    }
                                }))
                        .collect (Collectors.toList());
            }
        };

        return Arrays.asList (group);
    }

    private void editSettings (final DocumentSource source)
    {
        WorkChain.start()
                .send ( () -> source.getID())
                .thenMake (id -> session.get().getStore().getCurrentRepository()
                        .findPluginData (DATA_PROVIDER, id).stream()
                        .findAny()
                        .map (data -> data.getTextContent())
                        .filter (str -> str != null)
                        .orElse (""))
                .send (settingsString -> DocumentSettingsEditor.openSettingsPage (binder.get(),
                        source, settingsString, settings -> saveSettingsAndRefresh (source,
                                settings)))
                .done();
    }

    private Stream<DocumentSettingsEditor> findSettingPages()
    {
        if (binder.get() != null)
        {
            return binder.get().findAllPages().stream()
                    .filter (DocumentSettingsEditor.class::isInstance)
                    .map (DocumentSettingsEditor.class::cast);
        }
        else
        {
            return Stream.empty();
        }
    }

    private Optional<DocumentSettingsEditor> findSettingsPage (final DocumentSource source)
    {
        if (binder.get() != null)
        {
            return binder.get().findAllPages().stream()
                    .filter (DocumentSettingsEditor.class::isInstance)
                    .map (DocumentSettingsEditor.class::cast)
                    .filter (editor -> editor.getSource().getID().equals (source.getID()))
                    .findAny();
        }
        else
        {
            return Optional.empty();
        }
    }

    private void saveSettingsAndRefresh (final DocumentSource source,
            final String settings)
    {
        // Throws IllegalStateException unless called on the event dispatch thread; settings-page
        // callbacks lead here.
        edt();

        final String id = source.getID();
        WorkChain.start()
                .make ( () ->
                {
                    // Reuses the existing plugin data entry for this ID, creating one only when
                    // none is found.
                    final MTPluginData data = session.get().getStore().getCurrentRepository()
                            .findPluginData (DATA_PROVIDER, id).stream()
                            .findAny()
                            .orElseGet (() ->
                                    session.get().getStore().getCurrentRepository()
                                    .createPluginData (DATA_PROVIDER, source.getID()));

                    data.setTextContent (settings);
                    data.save();

                    return settings;
                })
                .send (newSettings -> source.update (newSettings))
                .done();
    }

    private void edt()
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            throw new IllegalStateException ("Must be called on the Event Dispatch Thread");
        }
    }
}
