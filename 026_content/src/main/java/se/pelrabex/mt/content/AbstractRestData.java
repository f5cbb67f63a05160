/*
 * Base for REST entity wrappers that read typed fields out of a JsonData held by each instance,
 * all sharing one RestContextImpl. Every field accessor is synchronized on the instance and calls
 * attach first, so a detached instance gets a new empty JsonData before the read instead of
 * dereferencing null. The list helpers copy IDs while holding the lock, then resolve them through
 * a caller-supplied loader outside it and drop entries the loader returns null for. Document lists
 * can only be read when the instance was built with loadedDocuments set.
 */
package se.pelrabex.mt.content;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.content.RestData;
import se.pelrabex.extensions.content.RestDocument;
import se.pelrabex.extensions.documents.Document;
import se.pelrabex.mt.rest.JsonData;

/**
 * Class with methods for access of JsonData
 */
public abstract class AbstractRestData implements RestData {
    private static final Logger LOG = Logger.getLogger(AbstractRestData.class.getName());

    private final RestContextImpl context;
    private JsonData data;
    /**
     * True once detach has dropped the JsonData, until attach runs again.
     */
    private boolean detached = false;
    /**
     * Fixed at construction; documentList refuses to run unless this is true.
     */
    private final boolean loadedDocuments;

    public AbstractRestData(RestContextImpl context, JsonData data) {
        this(context, data, false);
    }

    public AbstractRestData(RestContextImpl context, JsonData data, boolean loadedDocuments) {
        this.context = context;
        // A wrapper cannot be created without data; detach is the only way data becomes null
        // afterwards.
        this.data = Objects.requireNonNull(data);
        this.loadedDocuments = loadedDocuments;
    }

    public Object getCustomData(String key) {
        // Subclasses that support custom data override this pair; the base only logs a warning and
        // returns null.
        LOG.warning("customData not implemented in " + this.getClass().getName());
        return null;
    }

    public void setCustomData(String key, Object value) {
        LOG.warning("customData not implemented in " + this.getClass().getName());
    }

    /**
     * Releases the JSON held by this wrapper; repeated calls change nothing.
     */
    synchronized public void detach() {
        if (!detached) {
            this.data = null;
            this.detached = true;
        }
    }

    /**
     * Installs a new empty JsonData rather than restoring what detach dropped, so fields read
     * after a detach/attach cycle come from the empty object.
     */
    synchronized public void attach() {
        if (detached) {
            this.data = new JsonData();
            this.detached = false;
        }
    }

    @Override
    public RestContextImpl context() {
        return this.context;
    }

    synchronized String stringValue(String key) {
        attach();
        return this.data.getString(key);
    }

    synchronized Long longValue(String key) {
        attach();
        return this.data.getLong(key);
    }

    synchronized Integer intValue(String key) {
        attach();
        return this.data.getInteger(key);
    }

    synchronized Boolean booleanValue(String key) {
        attach();
        return this.data.getBoolean(key);
    }

    synchronized Date dateValue(String key) {
        attach();
        return this.data.getDate(key);
    }

    synchronized JsonData objectValue(String key) {
        attach();
        return this.data.object(key);
    }

    // IDs
    synchronized List listValue(String key) {
        attach();
        return this.data.getList(key);
    }

    // IDs to entities
    <T extends RestData> List<T> entityList(String key, Class<T> type, Function<Long, T> loader) {
        // copy IDs
        List<Long> ids;
        // The lock is reentrant, so listValue's own synchronization inside this block does not
        // block.
        synchronized (this) {
            attach();
            ids = listValue(key);
        }

        // load entities outside of synchronized block to prevent deadlocks
        return ids.stream().map(loader).filter(e -> e != null).collect(Collectors.toList());
    }

    // Document IDs
    List<Document.DocumentID> documentIDList(String key) {
        List<Document.DocumentID> ids;
        synchronized (this) {
            attach();
            // Each list element is treated as a JsonData with "source" and "id" strings that
            // become one DocumentID, e.g. {source:"s", id:"7"} gives DocumentID("s", "7").
            ids = ((List<JsonData>) listValue(key))
                    .stream()
                    .map(d -> new Document.DocumentID(d.getString("source"), d.getString("id")))
                    .collect(Collectors.toList());
        }
        return ids;
    }

    // Documents
    List<RestDocument> documentList(String key, Function<Document.DocumentID, RestDocument> loader) {
        // Throws IllegalStateException naming the DOCUMENT data type when the wrapper was built
        // without loadedDocuments, before any data is read.
        if (!loadedDocuments)
            throw new IllegalStateException(RestContext.DataType.DOCUMENT + " was not specified, documents not loaded");

        List<Document.DocumentID> ids;
        synchronized (this) {
            attach();
            ids = ((List<JsonData>) listValue(key))
                    .stream()
                    .map(d -> new Document.DocumentID(d.getString("source"), d.getString("id")))
                    .collect(Collectors.toList());
        }
        // load entities outside of synchronized block to prevent deadlocks
        return ids.stream().map(loader).filter(e -> e != null).collect(Collectors.toList());
    }
}
