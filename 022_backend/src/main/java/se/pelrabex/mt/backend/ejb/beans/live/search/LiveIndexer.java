/*
 * Builds a Lucene full-text search index for one model context at a time on a managed executor,
 * then swaps it in as that context's live index on disk. rebuildIndex cancels any unfinished build
 * for the same context and queues a task that takes a per-context lock and runs doRebuild.
 * doRebuild writes into a working directory by running four indexers in a fixed order: objects,
 * models, documents, then lists and matrices. Each indexer reads rows through native or named
 * queries and pushes IndexEntry records to a consumer, which turns each one into a Lucene
 * document. All indexers share one IndexMetaData, so objects collected first are available when
 * symbol-reference attributes are resolved later. Cancellation is driven by the thread's interrupt
 * flag and surfaces as a CancellationException.
 */
package se.pelrabex.mt.backend.ejb.beans.live.search;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.Resource;
import jakarta.ejb.Singleton;
import jakarta.ejb.Startup;
import jakarta.enterprise.concurrent.ManagedExecutorService;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.jsoup.Jsoup;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import se.pelrabex.mt.backend.dto.MtbModelContextDto;
import se.pelrabex.mt.backend.dto.documents.MtbDocumentIdDto;
import se.pelrabex.mt.backend.dto.live.MtbLiveIndexScope;
import se.pelrabex.mt.backend.dto.live.MtbLiveSearchResultDto;
import se.pelrabex.mt.backend.dto.query.MtbListDto;
import se.pelrabex.mt.backend.dto.query.MtbListResultDto;
import se.pelrabex.mt.backend.dto.query.MtbListResultRowDto;
import se.pelrabex.mt.backend.ejb.beans.SearchSpace;
import se.pelrabex.mt.backend.ejb.beans.SqlUtils;
import se.pelrabex.mt.backend.ejb.beans.query.list.ListBean;
import se.pelrabex.mt.backend.ejb.beans.query.list.StoredQuery;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.ModelContextEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.utils.JPQLResultSet;
import se.pelrabex.mt.backend.web.utils.NativeQuery;

/**
 * The container creates one instance at deployment and runs init then, so the base directory
 * exists before any rebuild is requested.
 */
@Startup
@Singleton
public class LiveIndexer {

    /**
     * An indexer reads its share of the context's data and emits entries. The IOException comes
     * from the consumer, which writes to the Lucene index.
     */
    private static interface Indexer {
        void index(IndexMetaData indexMetaData, IndexEntryConsumer consumer) throws IOException;
    }

    /**
     * Receives each entry an indexer produces. The consumer that index() supplies adds one Lucene
     * document per entry and aborts when the thread is interrupted.
     */
    private static interface IndexEntryConsumer {
        void accept(IndexEntry indexEntry) throws IOException;
    }

    /**
     * One searchable hit. text is analysed for full-text search, and the other strings are stored
     * as exact-term fields, with null ones left out of the document. language is the database
     * language id, not a UUID.
     */
    private static record IndexEntry(
            String text,
            String type,
            String icon,
            String objectId,
            String objectRef,
            String id,
            String descriptionUUID,
            String title,
            long language
    ) {
    }

    /**
     * A relative path, so it resolves against the server process's working directory. Each context
     * gets its own subfolder named by its UUID, which holds working, live and _old.
     */
    private static final Path BASE_DIR = Paths.get("lucene");

    @Inject
    private Logger logger;

    @PersistenceContext
    private EntityManager em;

    /**
     * Builds run on this executor instead of the caller's thread, so rebuildIndex returns without
     * waiting for the index.
     */
    @Resource(lookup = "java:app/concurrent/indexRebuildExecutor")
    private ManagedExecutorService executor;

    @Inject
    private ListBean listBean;

    /**
     * Serialises rebuildIndex, so that looking up, cancelling and replacing the running task for a
     * context happen as one step even when calls overlap.
     */
    private final ReentrantLock submitLock = new ReentrantLock();
    /**
     * Holds the most recently submitted build per model context id. A task's done() removes its
     * entry only while that entry still maps to that same task.
     */
    private final Map<Long, Future<?>> runningTasks = new ConcurrentHashMap<>();
    /**
     * One lock per context, held for the whole build, so a new rebuild waits until a cancelled
     * one has released the working directory.
     */
    private final Map<Long, ReentrantLock> contextLocks = new ConcurrentHashMap<>();

    /**
     * If the directory cannot be created, the IOException is rethrown unchecked, so this singleton
     * fails to initialise instead of failing later during a build.
     */
    @PostConstruct
    public void init() {
        try {
            Files.createDirectories(BASE_DIR);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Rebuilds the context's index asynchronously and returns at once. An unfinished previous task
     * is cancelled with interruption. The new task then waits on the context lock until the old
     * task exits, so two builds never write the same working directory. Failures and cancellations
     * are only logged; nothing is thrown to the caller.
     */
    public void rebuildIndex(long modelContextId, MtbLiveIndexScope scope) {
        submitLock.lock();
        try {
            Future<?> prev = runningTasks.get(modelContextId);
            // cancel(true) interrupts a running build. A task that has not started yet is marked
            // cancelled and never runs its body.
            if (prev != null && !prev.isDone()) {
                prev.cancel(true);
            }

            // computeIfAbsent on the concurrent map hands every rebuild of a context the same
            // lock. Entries are never removed, so the map grows by one lock per context that has
            // ever been rebuilt.
            ReentrantLock contextLock = contextLocks.computeIfAbsent(modelContextId, x -> new ReentrantLock());
            FutureTask<Void> task = new FutureTask<>(() -> {
                try {
                    // The lock is taken interruptibly, so a task cancelled while it still waits
                    // for the previous build ends without building anything.
                    contextLock.lockInterruptibly();
                    logger.log(Level.FINE, "Rebuilding index for model context {0}", modelContextId);
                    long time = System.currentTimeMillis();
                    doRebuild(modelContextId, scope);
                    logger.log(Level.FINE, "Index rebuilt in {0} ms", System.currentTimeMillis() - time);
                } catch (CancellationException | InterruptedException e) {
                    logger.log(Level.FINE, "Index rebuild cancelled for {0}", modelContextId);
                } catch (Throwable e) {
                    logger.log(Level.WARNING, "Failed to rebuild index for " + modelContextId, e);
                } finally {
                    // Unlocks only if lockInterruptibly succeeded. When the wait was interrupted
                    // the lock is not held, and calling unlock would throw
                    // IllegalMonitorStateException.
                    if (contextLock.isHeldByCurrentThread()) {
                        contextLock.unlock();
                    }
                }
                return null;
            }) {
                // The two-argument remove leaves a newer task's entry in place when an older,
                // cancelled task finishes after the newer one has been registered.
                @Override
                protected void done() {
                    runningTasks.remove(modelContextId, this);
                }
            };

            // The task is registered before it is executed, so a task that finishes immediately
            // still finds its own entry for done() to remove.
            runningTasks.put(modelContextId, task);
            executor.execute(task);
        } finally {
            submitLock.unlock();
        }
    }

    /**
     * Builds the complete index in working and then promotes it to live. Any exception, including
     * a CancellationException from an indexer, skips the swap, so the current live index stays
     * untouched. em.find returns null for an unknown context id, which then fails at getUuid.
     */
    private void doRebuild(long modelContextId, MtbLiveIndexScope scope) throws IOException {
        ModelContextEntity modelContext = em.find(ModelContextEntity.class, modelContextId);
        String contextUuid = modelContext.getUuid();
        Path working = BASE_DIR.resolve(contextUuid).resolve("working");
        Path live = BASE_DIR.resolve(contextUuid).resolve("live");
        Path old = BASE_DIR.resolve(contextUuid).resolve("_old");
        // OpenMode.CREATE discards whatever an earlier cancelled or failed build left in the same
        // working directory.
        Files.createDirectories(working);
        try (
                Directory dir = FSDirectory.open(working);
                IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig(new StandardAnalyzer()).setOpenMode(IndexWriterConfig.OpenMode.CREATE))
        ) {
            // This call is paired with endIndexing in the finally block, so indexing is ended even
            // when the build fails or is cancelled.
            IndexingContext.startIndexing();
            // Keys are language UUID strings and values are database ids, for repository languages
            // that the scope lists. For example, a repository with three languages and a scope
            // naming two gives a two-entry map, and every indexer then skips rows in the third
            // language.
            Map<String, Long> languages = modelContext.getRepositoryEntity().getLanguages().stream()
                    .filter(l -> scope.getLanguages().contains(UUID.fromString(l.getUuid())))
                    .collect(Collectors.toMap(LanguageEntity::getUuid, LanguageEntity::getId));
            IndexMetaData md = new IndexMetaData(modelContextId, languages, scope);
            // The order matters. Objects run before models so that symbol-reference attributes on
            // models can find object titles in md.objectsByUUID.
            List<Indexer> indexers = List.of(
                    this::indexObjects,
                    this::indexModels,
                    this::indexDocuments,
                    this::indexListsAndMatrices
            );
            for (Indexer indexer : indexers) {
                // Checked between indexers. The consumer also checks before every entry, so
                // cancellation is noticed quickly inside a long indexer too.
                if (Thread.currentThread().isInterrupted()) {
                    throw new CancellationException();
                }
                index(writer, md, indexer);
            }
            // Commits before the writer closes, so the working directory holds a complete index
            // before it is moved.
            writer.commit();
        } finally {
            IndexingContext.endIndexing();
        }
        // Swap the freshly built index in place of the live one
        if (Files.exists(old)) {
            deleteRecursively(old);
        }
        if (Files.exists(live)) {
            // live is renamed aside instead of deleted, so the time without a live directory is
            // only the gap between two renames.
            Files.move(live, old, StandardCopyOption.ATOMIC_MOVE);
        }
        Files.move(working, live, StandardCopyOption.ATOMIC_MOVE);
        // The previous index is deleted only after the new one is in place as live.
        deleteRecursively(old);
    }

    /**
     * Sorting paths in reverse puts children before their parents, so each directory is already
     * empty when its turn comes. Individual delete failures are swallowed, so this method reports
     * nothing when a file stays behind.
     */
    private void deleteRecursively(Path path) throws IOException {
        if (Files.notExists(path)) {
            return;
        }
        Files.walk(path)
            .sorted(Comparator.reverseOrder())
            .forEach(p -> {
                try {
                    Files.delete(p);
                } catch (IOException ignore) {
                }
            });
    }

    /**
     * Adapts an Indexer to the writer, turning every emitted entry into one Lucene document. text
     * is a TextField tokenised by StandardAnalyzer. type and the id fields are StringFields
     * indexed as single exact terms, and language is a LongField. Every field is stored, so a
     * result can be rebuilt from its hit.
     */
    private void index(IndexWriter writer, IndexMetaData md, Indexer indexer) throws IOException {
        indexer.index(md, entry -> {
            // A per-entry cancellation point. The exception propagates out through the indexer and
            // doRebuild to the rebuild task.
            if (Thread.currentThread().isInterrupted()) {
                throw new CancellationException();
            }
            Document doc = new Document();
            doc.add(new TextField("text", entry.text(), Field.Store.YES));
            doc.add(new StringField("type", entry.type(), Field.Store.YES));
            doc.add(new LongField("language", entry.language(), Field.Store.YES));
            // Optional fields are skipped when null, because Lucene field constructors reject a
            // null value.
            if (entry.icon() != null) {
                doc.add(new StringField("icon", entry.icon(), Field.Store.YES));
            }
            if (entry.objectId() != null) {
                doc.add(new StringField("objectId", entry.objectId(), Field.Store.YES));
            }
            if (entry.objectRef() != null) {
                doc.add(new StringField("objectRef", entry.objectRef(), Field.Store.YES));
            }
            if (entry.id() != null) {
                doc.add(new StringField("id", entry.id(), Field.Store.YES));
            }
            if (entry.descriptionUUID() != null) {
                doc.add(new StringField("descriptionUUID", entry.descriptionUUID(), Field.Store.YES));
            }
            if (entry.title() != null) {
                // For attribute entries, title holds the owning model's or object's title. It is
                // stored as an exact term, not as analysed text.
                doc.add(new StringField("title", entry.title(), Field.Store.YES));
            }
            writer.addDocument(doc);
        });
    }

    /**
     * Collects every model in the context, with its titles per language, into md.modelsById, then
     * indexes the titles and the attribute values. The query returns one row per model and
     * language, so computeIfAbsent creates each ModelMetaData only once and later rows only add
     * titles.
     */
    private void indexModels(IndexMetaData md, IndexEntryConsumer consumer) throws IOException {
        String sql = """
                        SELECT m.model_id, m.uuid, m.alt_id, m.model_type, m.short_id, lm.fk_language, lm.title
                        FROM model_context_entry mce
                        INNER JOIN model m ON mce.fk_model = m.model_id
                        INNER JOIN language_model lm ON lm.fk_model = m.model_id
                        WHERE mce.fk_context = ?
                """;
        JPQLResultSet rs = new JPQLResultSet(em.createNativeQuery(sql)
                .setParameter(1, md.modelContextId)
                .getResultList());
        while (rs.nextRow()) {
            long model_id = rs.nextLong();
            String uuid = rs.nextString();
            String alt_id = rs.nextString();
            String model_type = rs.nextString();
            String short_id = rs.nextString();
            long language = rs.nextLong();
            String title = rs.nextString();
            // Rows in out-of-scope languages are dropped before the model is registered, so a
            // model with no in-scope title is never indexed at all.
            if (!md.languages.containsValue(language)) {
                continue;
            }
            // ref() picks the alternative id when one is present, otherwise the UUID. For a model
            // with English and Swedish rows, the first row creates the entry, and after both rows
            // it holds two titles.
            var model = md.modelsById.computeIfAbsent(
                    model_id, x -> new ModelMetaData(model_id, ref(uuid, alt_id), model_type, short_id)
            );
            md.modelsByUUID.put(uuid, model);
            model.addTitle(language, title);
        }
        // Skipping here avoids both passes, including an attribute query with an empty id list.
        if (!md.modelsById.isEmpty()) {
            indexModelTitles(md, consumer);
            indexModelAttributes(md, consumer);
        }
    }

    /**
     * Emits one MODEL entry per model and scoped language that has a non-blank title. With the
     * model-prefix option on and a short id "M12", the title "Process" becomes "M12 Process". The
     * model reference goes into the id field.
     */
    private void indexModelTitles(IndexMetaData md, IndexEntryConsumer consumer) throws IOException {
        for (ModelMetaData model : md.modelsById.values()) {
            for (long language : md.languages.values()) {
                String title = model.titles.get(language);
                if (title != null && !title.isBlank()) {
                    title = md.scope.isIncludeModelPrefix() && model.prefix != null && !model.prefix.isBlank()
                            ? String.format("%s %s", model.prefix, title)
                            : title;
                    // The icon key is built from the model type, for example icon:model/ followed
                    // by the type value.
                    String icon = String.format("icon:model/%s", model.modelType);
                    consumer.accept(new IndexEntry(
                            title,
                            MtbLiveSearchResultDto.EntryType.MODEL.name(),
                            icon,
                            null,
                            null,
                            model.modelRef,
                            null,
                            null,
                            language
                    ));
                }
            }
        }
    }
    
    /**
     * Indexes the attribute values of the collected models, one entry per description and
     * language. The entry text is the display form produced by getAttributeContent. The title
     * field carries the model's title, prefixed when the option is on, so a hit shows which model
     * it belongs to.
     */
    private void indexModelAttributes(IndexMetaData md, IndexEntryConsumer consumer) throws IOException {
        String sql = """
                          SELECT d.fk_model, dt.data_type_descr_xml, ld.description_text, ldt.refinement,
                                 dt.uuid, ld.fk_language
                          FROM description d
                              INNER JOIN description_type dt ON d.fk_type = dt.id
                              INNER JOIN language_description ld ON d.id = ld.fk_description
                              INNER JOIN language_description_type ldt ON dt.id = ldt.fk_description_type
                                  AND ldt.fk_language = ld.fk_language
                          WHERE d.fk_model IN ?
                        """;
        // SqlUtils.batch splits the model ids, and one query runs per batch with that batch as the
        // IN list.
        for (List<Long> modelIDsBatch : SqlUtils.batch(new ArrayList<>(md.modelsById.keySet()))) {
            JPQLResultSet rs = new NativeQuery.Longs(em, sql).setListParam(1, modelIDsBatch).getResultSet();
            while (rs.nextRow()) {
                // A per-row cancellation check, because the attribute rows can far outnumber the
                // models.
                cancelIfInterrupted();
                long modelId = rs.nextLong();
                String attributeDataType = rs.nextString();
                String rawContent = rs.nextString();
                String refinement = rs.nextString();
                String attributeUuid = rs.nextString();
                long languageId = rs.nextLong();
                if (!md.languages.containsValue(languageId)) {
                    continue;
                }
                var model = md.modelsById.get(modelId);
                // Skips rows whose model has no title in that language, so an attribute is never
                // indexed under a model that cannot be shown in that language.
                if (model != null && model.titles.containsKey(languageId)) {
                    String modelTitle = model.titles.get(languageId);
                    modelTitle = md.scope.isIncludeModelPrefix() && model.prefix != null && !model.prefix.isBlank()
                            ? String.format("%s %s", model.prefix, modelTitle)
                            : modelTitle;
                    String icon = String.format("icon:model/%s", model.modelType);
                    // Only rich-text attributes carry the description type UUID in the entry. For
                    // every other type, descriptionUUID stays null.
                    String descriptionUUID = "se.pelrabex.rich.text".equals(attributeDataType) ? attributeUuid : null;
                    String content = getAttributeContent(md, attributeDataType, rawContent, refinement, languageId);
                    // Blank results are skipped. For example, a checklist value whose keys match
                    // no option yields an empty string and produces no entry.
                    if (content != null && !content.isBlank()) {
                        consumer.accept(new IndexEntry(
                                content,
                                MtbLiveSearchResultDto.EntryType.MODEL.name(),
                                icon,
                                null,
                                null,
                                model.modelRef,
                                descriptionUUID,
                                modelTitle,
                                languageId
                        ));
                    }
                }
            }
        }
    }

    /**
     * Collects symbols placed in the context's models, with their titles per language, then
     * indexes titles and attributes. A symbol placed in several models appears once per vertex and
     * language. computeIfAbsent keeps the model reference of the first row as the default.
     */
    private void indexObjects(IndexMetaData md, IndexEntryConsumer consumer) throws IOException {
        String sql = """
                          SELECT s.id, s.uuid, s.alt_id, s.alt_symbol, s.short_id, m.uuid, m.alt_id, v.do_owner, ls.fk_language, ls.title
                          FROM model_context_entry mce
                          INNER JOIN model m ON mce.fk_model = m.model_id
                          INNER JOIN vertex v ON m.model_id = v.fk_model
                          INNER JOIN symbol s ON s.id = v.fk_symbol
                          INNER JOIN language_symbol ls ON s.id = ls.fk_symbol
                          WHERE mce.fk_context = ?
                """;
        JPQLResultSet rs = new JPQLResultSet(em.createNativeQuery(sql)
                .setParameter(1, md.modelContextId)
                .getResultList());
        while (rs.nextRow()) {
            long symbol_id = rs.nextLong();
            String uuid = rs.nextString();
            String alt_id = rs.nextString();
            String alt_symbol = rs.nextString();
            String short_id = rs.nextString();
            String model_uuid = rs.nextString();
            String model_alt_id = rs.nextString();
            boolean do_owner = rs.nextBoolean();
            long language = rs.nextLong();
            String title = rs.nextString();
            if (!md.languages.containsValue(language)) {
                continue;
            }
            var object = md.objectsById.computeIfAbsent(
                    symbol_id, x -> new ObjectMetaData(
                            symbol_id, ref(uuid, alt_id), alt_symbol, short_id, ref(model_uuid, model_alt_id)
                    )
            );
            // Keyed by the raw symbol UUID, not by ref(), because symbol-reference attribute
            // values are looked up by UUID.
            md.objectsByUUID.put(uuid, object);
            object.addTitle(language, title);
            // A vertex flagged do_owner overrides the default model reference. If several rows are
            // flagged, the last one read wins.
            if (do_owner) {
                object.modelRef = ref(model_uuid, model_alt_id);
            }
        }
        if (!md.objectsById.isEmpty()) {
            indexObjectTitles(md, consumer);
            indexObjectAttributes(md, consumer);
        }
    }

    /**
     * OBJECT entries carry the symbol's database id as objectId, its reference as objectRef and
     * the model reference in id. The icon key uses alt_symbol, which is stored as variant.
     */
    private void indexObjectTitles(IndexMetaData md, IndexEntryConsumer consumer) throws IOException {
        for (ObjectMetaData object : md.objectsById.values()) {
            for (long language : md.languages.values()) {
                String title = object.titles.get(language);
                if (title != null && !title.isBlank()) {
                    title = md.scope.isIncludeObjectPrefix() && object.prefix != null && !object.prefix.isBlank()
                            ? String.format("%s %s", object.prefix, title)
                            : title;
                    String icon = String.format("icon:symbol/%s", object.variant);
                    consumer.accept(new IndexEntry(
                            title,
                            MtbLiveSearchResultDto.EntryType.OBJECT.name(),
                            icon,
                            String.valueOf(object.objectId),
                            object.objectRef,
                            object.modelRef,
                            null,
                            null,
                            language
                    ));
                }
            }
        }
    }

    /**
     * Follows the same flow as indexModelAttributes but is keyed on symbol ids, and it also fills
     * objectId and objectRef so a hit leads to the object as well as its model.
     */
    private void indexObjectAttributes(IndexMetaData md, IndexEntryConsumer consumer) throws IOException {
        String sql = """
                          SELECT d.fk_symbol, dt.data_type_descr_xml, ld.description_text, ldt.refinement, dt.uuid, ld.fk_language
                          FROM description d
                              INNER JOIN description_type dt ON d.fk_type = dt.id
                              INNER JOIN language_description ld ON d.id = ld.fk_description
                              INNER JOIN language_description_type ldt ON dt.id = ldt.fk_description_type
                                  AND ldt.fk_language = ld.fk_language
                          WHERE d.fk_symbol in ?
                        """;
        for (List<Long> objectIDsBatch : SqlUtils.batch(new ArrayList<>(md.objectsById.keySet()))) {
            JPQLResultSet rs = new NativeQuery.Longs(em, sql).setListParam(1, objectIDsBatch).getResultSet();
            while (rs.nextRow()) {
                cancelIfInterrupted();
                long objectId = rs.nextLong();
                String attributeDataType = rs.nextString();
                String rawContent = rs.nextString();
                String refinement = rs.nextString();
                UUID attributeUuid = UUID.fromString(rs.nextString());
                long language = rs.nextLong();
                if (!md.languages.containsValue(language)) {
                    continue;
                }
                var object = md.objectsById.get(objectId);
                // As for models, attributes are indexed only for objects that have a title in that
                // row's language.
                if (object != null && object.titles.containsKey(language)) {
                    String content = getAttributeContent(md, attributeDataType, rawContent, refinement, language);
                    String icon = String.format("icon:symbol/%s", object.variant);
                    String descriptionUUID = "se.pelrabex.rich.text".equals(attributeDataType) ? attributeUuid.toString() : null;
                    String objectTitle = object.titles.get(language);
                    objectTitle = md.scope.isIncludeObjectPrefix() && object.prefix != null && !object.prefix.isBlank()
                            ? String.format("%s %s", object.prefix, objectTitle)
                            : objectTitle;
                    if (content != null) {
                        consumer.accept(new IndexEntry(
                                content,
                                MtbLiveSearchResultDto.EntryType.OBJECT.name(),
                                icon,
                                String.valueOf(objectId),
                                object.objectRef,
                                object.modelRef,
                                descriptionUUID,
                                objectTitle,
                                language
                        ));
                    }
                }
            }
        }
    }

    /**
     * Gathers external document ids from up to four sources into one set, so a document reached in
     * several ways is indexed once. The sources are documents linked to models, documents linked
     * to symbols, document UUIDs used in menus, and documents returned by DOCUMENT-type lists. The
     * scope switches each source on or off.
     */
    private void indexDocuments(IndexMetaData md, IndexEntryConsumer consumer) throws IOException {
        Set<Long> documents = new HashSet<>();
        if (md.scope.isIncludeModelDocuments()) {
            String sql = """
                              SELECT ed.id
                              FROM model_context_entry mce
                                  INNER JOIN model m ON mce.fk_model = m.model_id
                                  INNER JOIN object_link ol ON m.model_id = ol.fk_model
                                  INNER JOIN external_doc ed ON ol.doc_id = ed.uuid
                                  INNER JOIN language_external_doc led ON ed.id = led.fk_external_doc
                              WHERE mce.fk_context = ?
                              AND ed.fk_repository = m.fk_repository
                              AND ol.source_id = 'mt.documents'
                            """;
            // The join on language_external_doc yields one row per language, and the Set collapses
            // these rows to one id per document.
            documents.addAll(em.createNativeQuery(sql)
                    .setParameter(1, md.modelContextId)
                    .getResultList());
        }
        if (md.scope.isIncludeObjectDocuments()) {
            String sql = """
                              SELECT ed.id
                              FROM model_context_entry mce
                              INNER JOIN model m ON mce.fk_model = m.model_id
                              INNER JOIN vertex v ON m.model_id = v.fk_model
                              INNER JOIN symbol s ON v.fk_symbol = s.id
                              INNER JOIN object_link ol ON s.id = ol.fk_symbol
                              INNER JOIN external_doc ed ON ol.doc_id = ed.uuid
                              INNER JOIN language_external_doc led ON ed.id = led.fk_external_doc
                              WHERE mce.fk_context = ?
                              AND ed.fk_repository = m.fk_repository
                              AND ol.source_id = 'mt.documents'
                            """;
            documents.addAll(em.createNativeQuery(sql)
                    .setParameter(1, md.modelContextId)
                    .getResultList());
        }
        Set<String> documentUuids = new HashSet<>();
        // A null menu collection in the scope simply contributes no documents.
        if (md.scope.getDocumentUuidsUsedInMenus() != null) {
            md.scope.getDocumentUuidsUsedInMenus().stream()
                    .map(UUID::toString)
                    .forEach(documentUuids::add);
        }
        Set<UUID> listUuids = Optional.ofNullable(md.scope.getUsedListUuids())
                .orElse(Set.of());
        if (!listUuids.isEmpty()) {
            cancelIfInterrupted();
            ModelContextEntity modelContext = em.find(ModelContextEntity.class, md.modelContextId);
            RepositoryEntity repository = modelContext.getRepositoryEntity();
            // When two stored queries share a UUID, the first one found is kept.
            Map<UUID, StoredQuery> listMap = listBean.findLists(repository).stream()
                    .collect(Collectors.toMap(StoredQuery::getUUID, Function.identity(), (l1, l2) -> l1));
            SearchSpace searchSpace = SearchSpace.create(repository, new MtbModelContextDto.Id(md.modelContextId), null, null);
            listUuids.stream()
                    .map(listMap::get)
                    .filter(Objects::nonNull)
                    .filter(q -> q.getResultType() == MtbListDto.ResultType.DOCUMENT)
                    .forEach(q -> {
                        try {
                            // Each list is executed only in the first scope language, and its
                            // result is used just for its document ids.
                            UUID language = md.scope.getLanguages().iterator().next();
                            MtbListResultDto result = listBean.executeList(
                                    searchSpace, q.getUUID(), List.of(), language, List.of(), null
                            );
                            // Only rows whose document id has the same source as the object links
                            // above contribute. Their ids are UUID strings and go into
                            // documentUuids.
                            result.getRows().stream()
                                    .map(MtbListResultRowDto::getDocumentId)
                                    .filter(id -> "mt.documents".equals(id.getSource()))
                                    .map(MtbDocumentIdDto::getId)
                                    .forEach(documentUuids::add);
                        } catch (Exception e) {
                            // A failing list is logged and skipped, so one bad list does not abort
                            // the whole rebuild.
                            logger.log(Level.WARNING, "Failed to execute list: " + q.getUUID(), e);
                        }
                    });
        }
        // Resolves the menu and list document UUIDs to database ids, restricted to the context's
        // repository, and adds them to the same id set, where duplicates merge.
        for (List<String> documentUUIDsBatch : SqlUtils.batch(documentUuids)) {
            ModelContextEntity modelContext = em.find(ModelContextEntity.class, md.modelContextId);
            String sql = """
                                SELECT ed.id
                                FROM external_doc ed
                                WHERE ed.fk_repository = ?
                                AND ed.uuid IN ?
                            """;
            JPQLResultSet rs = new NativeQuery.Strings(em, sql)
                    .setParam(1, modelContext.getRepositoryID())
                    .setListParam(2, documentUUIDsBatch)
                    .getResultSet();
            while (rs.nextRow()) {
                cancelIfInterrupted();
                documents.add(rs.nextLong());
            }
        }
        // Loads each collected document once per language row, in id batches, and passes the rows
        // to the row-level overload.
        for (List<Long> documentIDsBatch : SqlUtils.batch(documents)) {
            String sql = """
                                SELECT ed.icon_url, ed.uuid, ed.short_id, led.title,
                                      ed.document_data_type, led.xml_data, led.fk_language
                                FROM external_doc ed
                                INNER JOIN language_external_doc led ON ed.id = led.fk_external_doc
                                WHERE ed.id IN ?
                              """;
            JPQLResultSet rs = new NativeQuery.Longs(em, sql).setListParam(1, documentIDsBatch).getResultSet();
            indexDocuments(rs, md, consumer);
        }
    }

    /**
     * Each document language row yields a title entry, with objectRef marking the documents source
     * and the document UUID as id. MANAGED documents also get a second entry holding their HTML
     * body reduced to plain text. For example, with the prefix option on, short id "D4" and title
     * "Policy" give "D4 Policy".
     */
    private void indexDocuments(JPQLResultSet rs, IndexMetaData md, IndexEntryConsumer consumer) throws IOException {
        while (rs.nextRow()) {
            cancelIfInterrupted();
            String icon = rs.nextString();
            String uuid = rs.nextString();
            String prefix = rs.nextString();
            String title = rs.nextString();
            String type = rs.nextString();
            String rawContent = rs.nextString();
            long language = rs.nextLong();
            if (!md.languages.containsValue(language)) {
                continue;
            }
            title = md.scope.isIncludeDocumentPrefix() && prefix != null && !prefix.isBlank()
                    ? String.format("%s %s", prefix, title)
                    : title;
            consumer.accept(new IndexEntry(
                    title,
                    MtbLiveSearchResultDto.EntryType.DOCUMENT.name(),
                    icon,
                    null,
                    "mt.documents",
                    uuid,
                    null,
                    null,
                    language
            ));
            if ("MANAGED".equals(type)) {
                // Jsoup parses the stored HTML, and body().text() keeps only the visible text,
                // with whitespace normalised.
                String content = Jsoup.parse(rawContent).body().text();
                consumer.accept(new IndexEntry(
                        content,
                        MtbLiveSearchResultDto.EntryType.DOCUMENT.name(),
                        icon,
                        null,
                        null,
                        uuid,
                        null,
                        null,
                        language
                ));
            }
        }
    }

    /**
     * Indexes the titles of lists and matrices that the scope marks as used. The named query
     * returns one XML definition per row. Each definition is parsed, its uuid field-value is read,
     * and every title element in a scoped language becomes a LIST or MATRIX entry.
     */
    private void indexListsAndMatrices(IndexMetaData md, IndexEntryConsumer consumer) throws IOException {
        Set<UUID> listUuids = Optional.ofNullable(md.scope.getUsedListUuids()).orElse(Set.of());
        Set<String> matrixKeys = Optional.ofNullable(md.scope.getUsedMatrixKeys()).orElse(Set.of());
        if (!listUuids.isEmpty() || !matrixKeys.isEmpty()) {
            ModelContextEntity modelContext = em.find(ModelContextEntity.class, md.modelContextId);
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("live.search.listsAndMatrices")
                    .setParameter(1, modelContext.getRepositoryID())
                    .getResultList());
            // Matrix keys have the UUID before the first colon, and only that part is compared.
            // For example, keys "<uuid>:a" and "<uuid>:b" both yield the same UUID, which is
            // indexed once.
            Set<UUID> matrixUuids = matrixKeys.stream()
                    .map(key -> key.split(":")[0])
                    .map(UUID::fromString)
                    .collect(Collectors.toSet());
            while (rs.nextRow()) {
                String data = rs.nextString();
                try {
                    // External entity and external DTD loading are turned off before the stored
                    // XML is parsed.
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    org.w3c.dom.Document doc = db.parse(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
                    // The list or matrix UUID is stored as the field value named "uuid"
                    NodeList fieldValueNodes = doc.getElementsByTagName("field-value");
                    UUID uuid = null;
                    for (int i = 0; i < fieldValueNodes.getLength(); i++) {
                        Node fieldValue = fieldValueNodes.item(i);
                        // If a definition contains several uuid field-values, the last one wins.
                        if ("uuid".equals(fieldValue.getAttributes().getNamedItem("name").getTextContent())) {
                            uuid = UUID.fromString(fieldValue.getAttributes().getNamedItem("value").getTextContent());
                        }
                    }
                    if (uuid != null) {
                        if (listUuids.contains(uuid)) {
                            NodeList titleNodes = doc.getElementsByTagName("title");
                            for (int i = 0; i < titleNodes.getLength(); i++) {
                                Node titleNode = titleNodes.item(i);
                                // A title's language attribute is a language UUID string, matched
                                // against the keys of md.languages. Titles in other languages are
                                // skipped.
                                Long languageId = md.languages.get(titleNode.getAttributes().getNamedItem("language").getTextContent());
                                if (languageId != null) {
                                    String title = titleNode.getAttributes().getNamedItem("value").getTextContent();
                                    consumer.accept(new IndexEntry(
                                            title,
                                            MtbLiveSearchResultDto.EntryType.LIST.name(),
                                            "icon:t16/list.png",
                                            null,
                                            null,
                                            uuid.toString(),
                                            null,
                                            null,
                                            languageId
                                    ));
                                }
                            }
                        }
                        // This is not an else. A definition whose UUID is both a used list and a
                        // used matrix gets both kinds of entry.
                        if (matrixUuids.contains(uuid)) {
                            NodeList titleNodes = doc.getElementsByTagName("title");
                            for (int i = 0; i < titleNodes.getLength(); i++) {
                                Node titleNode = titleNodes.item(i);
                                Long languageId = md.languages.get(titleNode.getAttributes().getNamedItem("language").getTextContent());
                                if (languageId != null) {
                                    String title = titleNode.getAttributes().getNamedItem("value").getTextContent();
                                    consumer.accept(new IndexEntry(
                                            title,
                                            MtbLiveSearchResultDto.EntryType.MATRIX.name(),
                                            "icon:t16/table.png",
                                            null,
                                            null,
                                            uuid.toString(),
                                            null,
                                            null,
                                            languageId
                                    ));
                                }
                            }
                        }
                    }
                } catch (ParserConfigurationException | IOException | SAXException e) {
                    // A definition that fails to parse is logged with its raw XML and skipped, and
                    // the loop moves on to the next row.
                    logger.log(Level.SEVERE, "Error parsing XML data for lists and matrices: " + data, e);
                }
            }
        }
    }

    /**
     * isInterrupted reads the flag without clearing it, so every later check still sees the
     * cancellation.
     */
    private static void cancelIfInterrupted() {
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException();
        }
    }

    /**
     * Turns a stored attribute value into the text to index, according to its data type. Rich text
     * is stripped to plain text, option keys map to their labels, and pipe-separated checklist
     * keys become comma-joined labels. Symbol UUIDs become the object's title, and numbers get
     * their unit appended. Any other type returns the raw value. Refinement XML that fails to
     * parse is rethrown unchecked, which aborts the current build.
     */
    private String getAttributeContent(
            IndexMetaData md, String attributeDataType, String rawContent, String refinement, long languageId
    ) {
        // Null or blank values are returned unchanged, so the callers can filter them out.
        if (rawContent == null || rawContent.isBlank()) {
            return rawContent;
        }
        if ("se.pelrabex.rich.text".equals(attributeDataType)) {
            return Jsoup.parse(rawContent).body().text();
        }

        // Option, checklist and number handling all need non-blank refinement XML. Without it, the
        // code falls through and eventually returns the raw value.
        if ("se.pelrabex.option.attribute".equals(attributeDataType) && refinement != null && !refinement.isBlank()) {
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder db = dbf.newDocumentBuilder();

                org.w3c.dom.Document doc = db.parse(new ByteArrayInputStream(refinement.getBytes(StandardCharsets.UTF_8)));
                NodeList nodeList = doc.getElementsByTagName("option");
                // Each option holds a key-column and a value child, in either order
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Node option = nodeList.item(i);
                    NodeList keyValue = option.getChildNodes();
                    // Child nodes include text nodes, so this expects exactly two element children
                    // with no whitespace between them.
                    if (keyValue.getLength() == 2) {
                        Node keyOrValue = keyValue.item(0);
                        // For example, with rawContent "2" and an option whose key-column is "2",
                        // this returns the text of the sibling element.
                        if ("key-column".equals(keyOrValue.getNodeName()) && rawContent.equals(keyOrValue.getTextContent())) {
                            return keyValue.item(1).getTextContent();
                        }
                        keyOrValue = keyValue.item(1);
                        if ("key-column".equals(keyOrValue.getNodeName()) && rawContent.equals(keyOrValue.getTextContent())) {
                            return keyValue.item(0).getTextContent();
                        }
                    }
                }
                // A key that matches no option falls back to the raw value.
                return rawContent;
            } catch (ParserConfigurationException | IOException | SAXException e) {
                throw new RuntimeException(e);
            }
        }

        if ("se.pelrabex.checklist.attribute".equals(attributeDataType) && refinement != null && !refinement.isBlank()) {
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder db = dbf.newDocumentBuilder();

                org.w3c.dom.Document doc = db.parse(new ByteArrayInputStream(refinement.getBytes(StandardCharsets.UTF_8)));
                NodeList nodeList = doc.getElementsByTagName("option");
                // Maps each option key to its label. A later option with the same key overwrites
                // the earlier one.
                Map<String, String> options = new HashMap<>();
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Node option = nodeList.item(i);
                    NodeList keyValue = option.getChildNodes();
                    if (keyValue.getLength() == 2) {
                        Node keyOrValue = keyValue.item(0);
                        if ("key-column".equals(keyOrValue.getNodeName())) {
                            options.put(keyOrValue.getTextContent(), keyValue.item(1).getTextContent());
                        }
                        keyOrValue = keyValue.item(1);
                        if ("key-column".equals(keyOrValue.getNodeName())) {
                            options.put(keyOrValue.getTextContent(), keyValue.item(0).getTextContent());
                        }
                    }
                }
                // For example, rawContent "a|b|x" with options a→Red and b→Blue gives "Red,Blue".
                // The unknown x is dropped, and if nothing matches the result is an empty string.
                return Arrays.stream(rawContent.split("\\|"))
                        .filter(item -> !item.isBlank())
                        .map(options::get)
                        .filter(Objects::nonNull)
                        .collect(Collectors.joining(","));
            } catch (ParserConfigurationException | IOException | SAXException e) {
                throw new RuntimeException(e);
            }
        }

        // Symbol references resolve against the objects that indexObjects collected. An unknown
        // UUID, or an object without a title in this language, gives an empty string instead of
        // the raw UUID.
        if ("se.pelrabex.symbol.attribute".equals(attributeDataType)) {
            String symbolTitle = "";
            if (md.objectsByUUID != null) {
                ObjectMetaData object = md.objectsByUUID.get(rawContent);
                if (object != null && object.titles.containsKey(languageId)) {
                    symbolTitle = object.titles.get(languageId);
                }
            }
            return symbolTitle;

        }

        // Appends the unit only when the refinement has exactly one unit-column element, otherwise
        // returns the bare number. For example, "12" with unit "kg" gives "12 kg".
        if ("se.pelrabex.number".equals(attributeDataType) && refinement != null && !refinement.isBlank()) {
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder db = dbf.newDocumentBuilder();

                org.w3c.dom.Document doc = db.parse(new ByteArrayInputStream(refinement.getBytes(StandardCharsets.UTF_8)));
                NodeList nodeList = doc.getElementsByTagName("unit-column");
                if (nodeList.getLength() != 1) {
                    return rawContent;
                }
                Node unitNode = nodeList.item(0);
                return String.format("%s %s", rawContent, unitNode.getTextContent());
            } catch (ParserConfigurationException | IOException | SAXException e) {
                throw new RuntimeException(e);
            }
        }

        return rawContent;
    }

    /**
     * Prefers the second id when it is non-blank and otherwise falls back to the UUID. For
     * example, "A-1" wins over the UUID, but an empty or blank value does not.
     */
    private String ref(String uuid, String webId) {
        return webId != null && !webId.isBlank() ? webId : uuid;
    }

    /**
     * Shared state for one rebuild, filled by indexObjects and indexModels and read by the later
     * steps. A fresh instance is created per build and used by a single thread.
     */
    private static class IndexMetaData {
        private final long modelContextId;
        /**
         * Maps language UUID strings to database ids for the in-scope languages. Indexers filter
         * rows with containsValue and XML titles with get.
         */
        private final Map<String, Long> languages;
        private final MtbLiveIndexScope scope;
        private Map<Long, ObjectMetaData> objectsById = new HashMap<>();
        /**
         * Keyed by symbol UUID. getAttributeContent uses it to turn symbol-reference attribute
         * values into titles.
         */
        private Map<String, ObjectMetaData> objectsByUUID = new HashMap<>();
        private Map<Long, ModelMetaData> modelsById = new HashMap<>();
        private Map<String, ModelMetaData> modelsByUUID = new HashMap<>();

        public IndexMetaData(long modelContextId, Map<String, Long> languages, MtbLiveIndexScope scope) {
            this.modelContextId = modelContextId;
            this.languages = languages;
            this.scope = scope;
        }
    }

    /**
     * Per-symbol data gathered from the object query. prefix is the symbol's short id, and variant
     * is the alternate symbol used in the icon key.
     */
    private static class ObjectMetaData {
        private final long objectId;
        private final String objectRef;
        private final String variant;
        private final String prefix;
        /**
         * Holds one title per language id. A repeated language overwrites the earlier title.
         */
        private final Map<Long, String> titles = new HashMap<>();
        /**
         * Not final, because a do_owner vertex can replace the model reference set by the first
         * row.
         */
        private String modelRef;

        public ObjectMetaData(
                long objectId,
                String objectRef,
                String variant,
                String prefix,
                String modelRef
        ) {
            this.objectId = objectId;
            this.objectRef = objectRef;
            this.variant = variant;
            this.prefix = prefix;
            this.modelRef = modelRef;
        }

        public void addTitle(long language, String title) {
            titles.put(language, title);
        }
    }

    /**
     * The per-model counterpart of ObjectMetaData. prefix is the model's short id, and modelType
     * feeds the icon key.
     */
    private static class ModelMetaData {
        private final long modelId;
        private final String modelRef;
        private final String modelType;
        private final String prefix;
        private final Map<Long, String> titles = new HashMap<>();

        public ModelMetaData(
                long modelId,
                String modelRef,
                String modelType,
                String prefix
        ) {
            this.modelId = modelId;
            this.modelRef = modelRef;
            this.modelType = modelType;
            this.prefix = prefix;
        }

        public void addTitle(long language, String title) {
            titles.put(language, title);
        }
    }
}
