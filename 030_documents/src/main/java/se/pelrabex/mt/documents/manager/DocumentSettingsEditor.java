/*
 * A closable page that hosts the settings component a document source supplies, and reports the
 * settings the user confirmed. openSettingsPage builds the page and wires the source's completion
 * callback so that confirming forwards the settings, closes the page and stores them as the page
 * content. Pages are tagged with a prefix plus the source ID, which lets the binder find an
 * already open page for the same source. The page always reports itself saved and closable, and
 * ignores language, change listeners and remote changes.
 */
package se.pelrabex.mt.documents.manager;

import java.awt.BorderLayout;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class DocumentSettingsEditor
    extends JPanel
    implements Page<String>
{
    public static final String TAG_PREFIX =
            "se.pelrabex.documents.manager.documentsettingsmanager.";

    private final String tag;
    private JComponent providedPanel;
    private String settings = null;
    private final DocumentSource source;

    public static void openSettingsPage (final Binder binder,
            final DocumentSource ds,
            final String currentSettings,
            final Consumer<String> callback)
    {
        final DocumentSettingsEditor result = new DocumentSettingsEditor (ds);
        // Order matters: the caller's callback runs first, then the page closes, and only then is
        // the content set, so getContent still returns the earlier value while the page is
        // closing.
        final Consumer<String> realCallback = str ->
        {
            callback.accept (str);
            binder.closePage (result, false, null);

            result.settings = str;
        };

        final JComponent providedPanel = ds.getEditorComponent (realCallback,
                currentSettings);
        if (providedPanel != null)
        {
            // If a page with the same tag is already open, that page is shown again and the newly
            // built editor and component are dropped, avoiding a second page for the same source
            // ID.
            final Page<?> currentPage = result.getTag()
                    .flatMap (tag -> binder.findPageByTag (tag))
                    .orElse (null);

            if (currentPage != null)
            {
                binder.openPage (currentPage);
            }
            else
            {
                result.setSettingsComponent (providedPanel);
                binder.openPage (result);
            }
        }
        else
        {
            // A source without an editor component completes at once with an empty string, and no
            // page is opened.
            callback.accept ("");
        }
    }

    private DocumentSettingsEditor (final DocumentSource source)
    {
        this.source = source;
        tag = TAG_PREFIX + source.getID();

        setLayout (new BorderLayout());
    }

    private void setSettingsComponent (final JComponent comp)
    {
        providedPanel = comp;
        add (providedPanel, BorderLayout.CENTER);
    }

    @Override
    public Optional<String> getTag()
    {
        return Optional.of (tag);
    }

    @Override
    public String getContent()
    {
        // Null until the source's callback has reported settings through this page.
        return settings;
    }

    @Override
    public JComponent getComponent()
    {
        return this;
    }

    @Override
    public boolean canClose()
    {
        return true;
    }

    @Override
    public boolean isSaved()
    {
        return true;
    }

    @Override
    public Callable<Boolean> getSaveCallable()
    {
        return null;
    }

    @Override
    public boolean isAskBeforeClosingUnsaved()
    {
        return false;
    }

    @Override
    public void dispose()
    {
    }

    @Override
    public String getTitle()
    {
        return "Settings " + source.getTitle();
    }

    @Override
    public Icon getIcon (final int dimension)
    {
        return new HiDpiIcon (URLS.createURL ("icon:t24/gearwheel.png"));
    }

    @Override
    public void setLanguage (final MTLanguage language)
    {
    }

    @Override
    public void addChangeListener (final ChangeListener cl)
    {
    }

    @Override
    public void removeChangeListener (final ChangeListener cl)
    {
    }

    @Override
    public boolean setRemoteChangeHandler (final MTRemoteChangeHandler handler)
    {
        return false;
    }

    public DocumentSource getSource()
    {
        return source;
    }
}
