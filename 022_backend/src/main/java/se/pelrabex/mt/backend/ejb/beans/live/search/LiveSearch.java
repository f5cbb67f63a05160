/*
 * Answers live text searches for one model context from a Lucene index on disk under the context's
 * UUID. The public search turns the context id and the language UUID into database ids. The
 * private overload then opens the index and builds a query that requires the language and every
 * word of the search text. It turns up to ten hits into result DTOs and drops repeated entries. A
 * fresh reader is opened and closed on each call, so results show whatever the index holds at that
 * moment.
 */
package se.pelrabex.mt.backend.ejb.beans.live.search;

import jakarta.ejb.Stateless;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.store.FSDirectory;

import se.pelrabex.mt.backend.dto.live.MtbLiveSearchResultDto;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.ModelContextEntity;

@Stateless
public class LiveSearch {

    /**
     * Relative path, so it resolves against the process working directory and the index location
     * depends on where the server runs.
     */
    private static final Path BASE_DIR = Paths.get("lucene");

    @Inject
    private Logger logger;

    @PersistenceContext(unitName = "mt-backend")
    private EntityManager em;

    /**
     * Returns an empty list when the language is not one of the repository's languages, or when
     * the search throws. Failures are logged and not passed on. Returns null while the context's
     * index has not been built yet, which the resource answers with 503 and Retry-After.
     */
    public List<MtbLiveSearchResultDto> search(long modelContextId, java.util.UUID language, String searchQuery) {

        ModelContextEntity modelContext = em.find(ModelContextEntity.class, modelContextId);
        if (modelContext == null) {
            return List.of();
        }
        // Compares the requested UUID with each repository language's UUID string; any matching
        // language is taken.
        final Long languageId = modelContext.getRepositoryEntity().getLanguages().stream()
                .filter(l -> l.getUuid().equals(language.toString())).findAny()
                .map(LanguageEntity::getId).orElse(null);
        if (languageId == null) {
            return List.of();
        }

        try {
            // A malformed stored UUID throws here and ends in the catch below as an empty list. A
            // null from the overload (no index yet) is returned as is.
            return search(UUID.fromString(modelContext.getUuid()), languageId, searchQuery);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Search failed: ", e);
            return List.of();
        }
    }

    private List<MtbLiveSearchResultDto> search(UUID modelContext, long languageId, String searchQuery)
            throws Exception {

        Path livePath = BASE_DIR.resolve(modelContext.toString()).resolve("live");
        DirectoryReader reader = null;

        // try-with-resources closes the directory. The reader is opened inside the block, so it is
        // closed separately in finally.
        try (FSDirectory fsDir = FSDirectory.open(livePath)) {

            // Null rather than an empty list, so the caller can tell "index not built" from "no
            // hits".
            if (!DirectoryReader.indexExists(fsDir)) {
                return null;
            }
            reader = DirectoryReader.open(fsDir);
            IndexSearcher searcher = new IndexSearcher(reader);

            Query langQuery = LongPoint.newExactQuery("language", languageId);

            // Lowercases the text and splits on every run of characters outside a-z and 0-9. For
            // example, "Pump-Station 2" becomes pump, station, 2, and letters such as å act as
            // separators. A leading separator produces an empty first token, which the blank check
            // skips.
            String[] words = searchQuery.toLowerCase().split("[^a-z0-9]+");

            BooleanQuery.Builder textQueryBuilder = new BooleanQuery.Builder();
            for (String w : words) {
                if (!w.isBlank()) {
                    // Each word must occur somewhere inside the text field, so the search matches
                    // substrings in any order.
                    textQueryBuilder.add(new WildcardQuery(new Term("text", "*" + w + "*")), BooleanClause.Occur.MUST);
                }
            }
            Query textQuery = textQueryBuilder.build();

            BooleanQuery combined = new BooleanQuery.Builder().add(langQuery, BooleanClause.Occur.MUST)
                    .add(textQuery, BooleanClause.Occur.MUST).build();

            // Only the ten best-scoring hits are fetched, and the duplicate check below can shrink
            // that further.
            TopDocs hits = searcher.search(combined, 10);

            Set<String> visited = new HashSet<>();
            List<MtbLiveSearchResultDto> results = new ArrayList<>();

            for (ScoreDoc sd : hits.scoreDocs) {
                Document doc = searcher.doc(sd.doc);
                String snippet = doc.get("text");
                // valueOf throws for a stored type that is not an enum constant. That exception is
                // not an IOException, so it passes to the public method, which returns an empty
                // list.
                MtbLiveSearchResultDto.EntryType type = MtbLiveSearchResultDto.EntryType.valueOf(doc.get("type"));
                String icon = doc.get("icon");
                String objectId = doc.get("objectId");
                String objectRef = doc.get("objectRef");
                String id = doc.get("id");
                String descriptionUUID = doc.get("descriptionUUID");
                String title = doc.get("title");

                // The key joins type, objectRef and id with no separator. Only the first,
                // highest-scoring hit for each key is kept.
                if (visited.add(type + objectRef + id)) {
                    results.add(new MtbLiveSearchResultDto(type, icon, objectId, objectRef, snippet, id,
                            descriptionUUID == null ? null : UUID.fromString(descriptionUUID), title));
                }
            }
            return results;

        } catch (IOException ioe) {
            logger.log(Level.WARNING, "Search failed: ", ioe);
            return List.of();
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

}
