/*
 * Gives store-side classes shared access to one MTStoreImpl: its services, the IDs of the current
 * repository, language and workspace, and small collection and string helpers. createDocument and
 * createDocuments turn DocumentIDs into Document objects by matching each ID's source against the
 * store's document sources. createDocument falls back to an UnknownDocumentSource entry when
 * nothing matches, while createDocuments drops such IDs. isServerVersionAtLeast and
 * hasServiceMethod probe the server before a feature is used. getSvgForModel renders a model once
 * per current language and returns a JSON object mapping each locale code to Base64-encoded SVG.
 */
package se.pelrabex.mt.store;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.measurement.Length;
import se.pelrabex.mt.measurement.Unit;
import se.pelrabex.mt.server.ServerVersion;
import se.pelrabex.mt.server.Service;
import se.pelrabex.mt.server.StoreService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.tools.Version;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.tools.text.StringUtil;

public class AbstractMTImpl {

    /**
     * Set once in the constructor; every helper below reaches services and current selections
     * through it.
     */
    private final MTStoreImpl store;

    public AbstractMTImpl(MTStoreImpl store) {
        this.store = store;
    }

    protected MTStoreImpl getStore() {
        return store;
    }

    protected <T> T service(Class<T> serviceClass) {
        return getStore().service(serviceClass);
    }

    /**
     * Read from the store on each call, so the result follows whatever repository is current at
     * that moment; langID and workspaceID work the same way.
     */
    protected long repoID() {
        return getStore().getCurrentRepository().getID();
    }

    protected long langID() {
        return getStore().getCurrentLanguage().getID();
    }

    protected long workspaceID() {
        return getStore().getCurrentWorkspace().getID();
    }

    /**
     * An ID of zero or less never matches, not even itself: equalsID(0, 0) and equalsID(-1, -1)
     * are false, equalsID(5, 5) is true.
     */
    protected boolean equalsID(long id1, long id2) {
        return (id1 <= 0) ? false : id1 == id2;
    }

    /**
     * Copies the one-element Arrays.asList view into an ArrayList, so callers can add to or remove
     * from the result; idSet does the same with a HashSet.
     */
    protected <T> List<T> idList(T id) {
        return new ArrayList<>(Arrays.asList(id));
    }

    protected <T> Set<T> idSet(T id) {
        return new HashSet<>(Arrays.asList(id));
    }

    protected String nonNullString(String s) {
        return (s == null) ? "" : s;
    }

    /**
     * Mutates the argument, so its iterator must support remove. Elements come off in iterator
     * order; for [a, b, c] with n = 2 it returns [a, b] and leaves [c]. When n is zero or
     * negative, count++ < n fails at once and nothing is removed.
     */
    protected <T> List<T> removeFirstNElements(Collection<T> collection, int n) {
        List<T> result = new ArrayList<>();
        int count = 0;
        Iterator<T> it = collection.iterator();
        while (count++ < n && it.hasNext()) {
            result.add(it.next());
            it.remove();
        }
        return result;
    }

    protected String validate(String input) {
        return StringUtil.stripInvalidXMLCharacters(input);
    }

    /**
     * Expects the keys "documentSource" and "id" in the value map.
     */
    public Document.DocumentID createDocumentID(ValueMap vm) {
        String source = vm.getString("documentSource");
        String id = vm.getString("id");
        return new Document.DocumentID(source, id);
    }

    /**
     * Looks up a source whose ID equals the ID's source part and asks it for that single document.
     * If there is no such source, or the source returns nothing, a placeholder from
     * UnknownDocumentSource is built instead. That placeholder gets the source's title when the
     * source exists but lacks the document, and null as title when the source is absent.
     */
    public Document createDocument(Document.DocumentID id) {
        Optional<DocumentSource> source = store.getDocumentSources().stream()
                .filter(s -> s.getID().equals(id.getSource()))
                .findAny();
        return source
                .map(s -> {
                        Collection<Document> docs = s.getDocuments(
                                Arrays.asList(id.getId()), s.getMetaDataTypes());
                        // If the source returns several documents for the one ID, only the first
                        // one the iterator yields is used.
                        return (docs.isEmpty()) ? null : docs.iterator().next();
                    })
                .filter(d -> d != null)
                .orElseGet(() -> UnknownDocumentSource.document(id.getSource(), 
                        source.map(DocumentSource::getTitle).orElse(null), id.getId() ));
    }

    /**
     * Groups the IDs by source and makes one batched lookup per source. It then walks the input
     * list, so the output keeps the input order and a repeated ID yields the same document twice.
     * IDs whose source is unknown, or that the source cannot resolve, are left out rather than
     * replaced by placeholders.
     */
    public List<Document> createDocuments(List<Document.DocumentID> ids) {
        Map<String, Map<String, Document>> bySource = new HashMap<>();
        // Every source filters the whole ID list, so the work grows with sources times IDs; a
        // source with no matching IDs is never queried because of the empty-set check in the
        // private helper.
        store.getDocumentSources().forEach(source -> bySource.put(source.getID(), createDocuments(source,
                ids.stream().filter(id -> id.getSource().equals(source.getID()))
                        .map(Document.DocumentID::getId).collect(Collectors.toSet()))));
        return ids.stream()
                .map(id -> {
                        Map<String, Document> sourceMap = bySource.get(id.getSource());
                        return (sourceMap == null) ? null : sourceMap.get(id.getId());
                    })
                .filter(doc -> doc != null)
                .collect(Collectors.toList());
    }

    /**
     * Only asks the server when the client version in the system property "2c8.version" has
     * exactly the requested major and minor. Otherwise it returns false, whatever the server runs.
     * Example: client 4.2.x and a request for (4, 2, 3) against server 4.2.5 gives true; the same
     * request from a 4.1 client gives false.
     */
    protected boolean isServerVersionAtLeast(int major, int minor, int update ) {
        Version clientVersion = Version.valueOf(System.getProperty("2c8.version"));
        if (clientVersion != null &&
                (clientVersion.getMajor() == major) && (clientVersion.getMinor() == minor)) {
            ValueMap serverVersionVM;
            try {
                serverVersionVM = service(StoreService.class).getVersion();
            } catch (Exception ex) {
                // Any failure to fetch the version is rethrown unchecked, unlike hasServiceMethod,
                // which turns failures into false.
                throw new RuntimeException("Failed to load server version", ex);
            }
            ServerVersion serverVersion = new ServerVersion(serverVersionVM.getInteger("major"),
                    serverVersionVM.getInteger("minor"), serverVersionVM.getInteger("update"), 0, 0);
            return (serverVersion.compareTo(new ServerVersion(major, minor, update, 0, 0)) >= 0);
        }
        return false;
    }

    protected boolean hasServiceMethod(Class<? extends Service> serviceClass, String methodName) {
        try {
            return service(serviceClass).hasServiceMethod(methodName);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Returns an empty map without calling the source when no IDs belong to it. After distinct()
     * each global ID must occur once, because Collectors.toMap throws IllegalStateException on a
     * repeated key.
     */
    private Map<String, Document> createDocuments(DocumentSource source, Set<String> ids) {
        if (ids.isEmpty()) {
            return new HashMap<>();
        }
        return source.getDocuments(List.copyOf(ids), source.getMetaDataTypes()).stream()
                .distinct()
                .collect(Collectors.toMap(doc -> doc.getGlobalID().getId(), Function.identity()));
    }

    /**
     * One temporary directory is shared by every language's export and is deleted in the finally
     * block whether or not the export succeeds.
     */
    protected String getSvgForModel(MTCompleteModel model) {
        JsonObjectBuilder jsonObjectBuilder = Json.createObjectBuilder();
        Path fillImgDirectory = null;
        try {
            fillImgDirectory = Files.createTempDirectory("svg");
            for (MTLanguage language : getStore().getCurrentLanguages()) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                Map<String, Object> modelImageProperties = new HashMap<>();

                Rectangle bounds = model.getBounds();
                // The canvas runs from the origin to the model's far edge plus a 10 px margin;
                // bounds at y = 10 with height 200 give a height of 220 px, and x = 20 with width
                // 300 give a width of 330 px.
                modelImageProperties.put("height",
                        new Length(bounds.getY() + bounds.getHeight() + 10, Unit.PX).toCanonicalString());
                modelImageProperties.put("width",
                        new Length(bounds.getX() + bounds.getWidth() + 10, Unit.PX).toCanonicalString());
                modelImageProperties.put("fillImgDirectory", fillImgDirectory.toString());
                modelImageProperties.put("draw.web.component", true);
                getStore().getModelImageExporter().write(model, language, baos, modelImageProperties);

                String svg = baos.toString(StandardCharsets.UTF_8);
                // Drops every "svg:" prefix so the elements use the default namespace.
                svg = svg.replace("svg:", "");
                // Strip the leading XML declaration
                svg = svg.substring(38);

                // Base64 keeps the markup intact as a JSON string value, keyed by the language's
                // combined ISO code.
                jsonObjectBuilder.add(language.getLocale().getCombinedISOCode(),
                        Base64.getEncoder().encodeToString(svg.getBytes(StandardCharsets.UTF_8)));
            }
        } catch (IOException e) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Failed to generate svg for model.");
            // Results already built for earlier languages are discarded; the caller gets an empty
            // JSON object instead.
            return "{}";
        } finally {
            if (fillImgDirectory != null) {
                try {
                    FileUtil.deltree(fillImgDirectory.toFile());
                } catch (IOException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, "Failed to delete " + fillImgDirectory, ex);
                }
            }
        }
        return jsonObjectBuilder.build().toString();
    }

}
