/*
 * Stores decorator settings as XML text in repository plugin data, with one entry per repository
 * and color scheme, and runs every public operation on the supplied executor. Each operation
 * derives the entry key with getFileName and looks entries up through the shared
 * FieldDrawablesDataProvider. Caught failures are logged, and the future then completes with null
 * or false instead of completing exceptionally.
 */
package se.pelrabex.fieldsdrawable.persistance;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRepository;

public class FDStore {
    public static final String PLUGIN_DATA_KEY = "field-drawable-settings";
    /**
     * The same provider instance is passed to every lookup and create call, so all entries this
     * class touches belong to one provider.
     */
    private static final FieldDrawablesDataProvider DATA_PROVIDER = new FieldDrawablesDataProvider();

    private final Logger LOG = Logger.getLogger(getClass().getName());
    private final Executor bg;

    public FDStore(Executor executor) {
        this.bg = executor;
    }

    /**
     * Completes with null when no entry exists or an MTAccessException is caught. Any other
     * exception completes the future exceptionally.
     */
    public CompletableFuture<Document> loadDecorators(MTRepository repository, String colorSchemeTitle) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Only the first matching entry is read. Its text is parsed with the XML parser
                // and an empty base URI.
                return findPluginData(repository, getFileName(repository.getUUID(), colorSchemeTitle)).map(data -> Jsoup.parse(data.getTextContent(), "", Parser.xmlParser())).orElse(null);
            } catch (MTAccessException ex) {
                LOG.log(Level.SEVERE, "Failed to load settings.", ex);
            }
            return null;
        }, bg);
    }

    public CompletableFuture<Document> createNewDecorator() {
        return CompletableFuture.supplyAsync(() -> {
            // Produces an XML document whose only content is an empty decorators root element.
            return Jsoup.parse("<decorators></decorators>", "", Parser.xmlParser());
        }, bg);
    }

    public CompletableFuture<Boolean> saveDecorators(Document decorators, MTRepository repository, String colorSchemeTitle) {
        // The document is serialized on the calling thread before the task starts, so changes made
        // to it after this call are not saved.
        String toSave = decorators.toString();
        return CompletableFuture.supplyAsync(() -> {
            try {
                Optional<MTPluginData> found = findPluginData(repository, getFileName(repository.getUUID(), colorSchemeTitle));
                // An existing entry is overwritten; otherwise a new entry is created under the
                // same key. Any exception, including one from save, yields false.
                MTPluginData data = found.isPresent() ? found.get() : repository.createPluginData(DATA_PROVIDER, getFileName(repository.getUUID(), colorSchemeTitle));
                data.setTextContent(toSave);
                data.save();
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Failed to save settings.", ex);
                return false;
            }
            return true;
        }, bg);
    }

    public CompletableFuture<Boolean> updateColorSchemeTitle(MTRepository repository, String oldTitle, String newTitle) {
      return CompletableFuture.supplyAsync(() -> {
        try {
            // Moves every entry from the old title's key to the new one. It still completes with
            // true when no entry matched.
            updatePluginDataKey(repository, getFileName(repository.getUUID(), oldTitle), getFileName(repository.getUUID(), newTitle));
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to update settings.", ex);
            return false;
        }
        return true;
      }, bg);
    }

    private Optional<MTPluginData> findPluginData(MTRepository repository, String key) {
        // The result is copied into a list so the first element can be taken; further matches are
        // ignored.
        List<MTPluginData> data = new ArrayList<>(repository.findPluginData(DATA_PROVIDER, key));
        return !data.isEmpty() ? Optional.of(data.get(0)) : Optional.empty();
    }

    private void updatePluginDataKey(MTRepository repository, String oldKey, String newKey) throws MTRemoteChangeException {
        for (MTPluginData data : repository.findPluginData(DATA_PROVIDER, oldKey)) {
            data.setKey(newKey);
            data.save();
        }
    }

    private String getFileName(String id, String colorSchemeTitle) {
        // The key is built from hash codes, not the raw strings. For example, id "a" and title "b"
        // give "field-drawable-settings-97-98".
        return PLUGIN_DATA_KEY + "-" + id.hashCode() + "-" + colorSchemeTitle.hashCode();
    }
}
