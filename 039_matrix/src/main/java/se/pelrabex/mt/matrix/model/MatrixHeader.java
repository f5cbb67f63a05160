/*
 * Builds one axis of the matrix, a sorted list of header entries, from a named query. The
 * query-based constructor counts results right away but defers building entries to loadContent,
 * which sorts them by one of three strategies in flattenQueryResult, drops those the MatrixFilter
 * rejects and records where group heads sit. The copy constructor instead picks entries by index
 * from an already loaded header. Until content is loaded, getSize reports the count and entry
 * accessors throw NullPointerException.
 */
package se.pelrabex.mt.matrix.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Icon;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.query.MTContextQuery;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.tools.text.AlphaNumComparator;

class MatrixHeader {

    private final Supplier<List<HeaderEntry>> loader;

    private final int size;

    private List<HeaderEntry> content;
    private final String grouping;
    private final List<Integer> groupStarts;

    MatrixHeader(
            MTNamedQuery query,
            MTLanguage lang,
            MatrixFilter filter,
            String grouping) {
        // Executes the query once just to count results, so the axis size is known before the
        // entries are built.
        this.size = this.getQuerySize(query);
        // Supplier cannot throw checked exceptions; an interrupt during loading reaches
        // loadContent as the cause of a RuntimeException and is rethrown there.
        this.loader = () -> {
            try {
                return this.getQueryResult(query, lang, filter, grouping);
            }
            catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        };
        this.grouping = grouping;
        groupStarts = new ArrayList<>();
    }

    /**
     * Requires header to be loaded. The predicate sees indices of the source header; for source
     * entries 0 to 4 with groups at 0 and 3, keeping 0, 2 and 3 gives content of three entries and
     * groupStarts [0, 2].
     */
    MatrixHeader(MatrixHeader header, Predicate<Integer> p) {
        content = new ArrayList<>();
        // content is never null in a copy, so getSize returns content.size() and this field is not
        // consulted.
        size = this.content.size();
        grouping = header.grouping;
        groupStarts = new ArrayList<>();
        for (var i = 0; i < header.content.size(); i++) {
            final var elem = header.content.get(i);
            if (p.test(i)) {
                this.content.add(elem);
                // record the group start at its position in the filtered content
                if (header.isGroup(i)) {
                    groupStarts.add(content.size() - 1);
                }
            }
        }
        // loadContent on a copy just reassigns the same list.
        loader = () -> this.content;
    }

    // returns the position in groupStarts of the group that contains index
    Optional<Integer> getGroup(int index) {
        Objects.requireNonNull(content, "Content not loaded.");
        // The reduce keeps the start whose range holds index. With starts [0, 5, 10] and index 7,
        // the pairs give 5, then 5 again, and indexOf returns 1; index 12 ends at 10, position 2.
        // No groups gives an empty result.
        return groupStarts.stream()
                .reduce((a, b) -> a <= index && index < b ? a : b)
                .map(i -> groupStarts.indexOf(i));
    }

    List<Integer> getGroupStarts() {
        // Returns a copy, so callers cannot change the recorded starts.
        return new ArrayList<>(groupStarts);
    }

    boolean isGroup(final int index) {
        Objects.requireNonNull(content, "Content not loaded.");
        return this.content.get(index).isGroup();
    }

    void loadContent() throws InterruptedException {
        try {
            content = loader.get();
        }
        catch (RuntimeException ex) {
            // getQueryResult wraps every exception once, so an interrupt shows up as the cause
            // here and is restored as a checked InterruptedException; other failures propagate
            // unchanged.
            if (ex.getCause() instanceof InterruptedException) {
                throw (InterruptedException) ex.getCause();
            }
            throw ex;
        }
    }

    int getSize() {
        // Before loading this is the query count; afterwards the loaded count, which may differ
        // since the filter drops entries and grouping lists a member once per model.
        return content == null ? size : content.size();
    }

    String getTitle(int index, MTLanguage lang) {
        Objects.requireNonNull(content, "Content not loaded.");
        return content.get(index).getTitle(lang);
    }

    Icon getIcon(int index, DrawableIconFactory icons) {
        Objects.requireNonNull(content, "Content not loaded.");
        return content.get(index).getIcon(icons);
    }

    MatrixableObject getContent(int index) {
        Objects.requireNonNull(content, "Content not loaded.");
        return content.get(index).getContent();
    }

    List<MatrixableObject> getContent() {
        Objects.requireNonNull(content, "Content not loaded.");
        return content.stream()
                .map(HeaderEntry::getContent)
                .collect(Collectors.toList());
    }

    Optional<Collection<String>> getContext(int row) {
        // Empty for entries built without context, as in the plain query branch.
        return content.get(row).getContext();
    }

    String getClassifier(int index) {
        Objects.requireNonNull(content, "Content not loaded.");
        return content.get(index).getClassifierID();
    }

    private int getQuerySize(MTNamedQuery query) {
        return query.getQuery().execute().size(getResultType(query));
    }

    private Stream<HeaderEntry> flattenQueryResult(
            MTNamedQuery namedQuery, String grouping,
            MTLanguage language, MatrixFilter filter) {
        final var resultType = getResultType(namedQuery);
        // Only the MODEL and FILTER_BY_MODEL groupings group by model; any other value, null
        // included, takes one of the ungrouped branches.
        final var context = "MODEL".equals(grouping)
                || "FILTER_BY_MODEL".equals(grouping)
                ? MTQuery.ResultContext.MODEL
                : null;
        if (context != null
                && namedQuery.getQuery() instanceof MTContextQuery) {
            // Asks the query to record model contexts, so each model found becomes a group head
            // and its members can be fetched per model.
            final var queryResult = ((MTContextQuery) namedQuery.getQuery())
                    .storeContexts(new MTQuery.ResultContext[]{context})
                    .execute();
            final var groupHeads = queryResult
                    .getAvailableContextHeaders(resultType, context);

            // HeaderEntry does not override equals or hashCode, so keys compare by identity and
            // map order is arbitrary; the sort below fixes the group order.
            final Map<HeaderEntry, List<HeaderEntry>> groupedResult
                    = new HashMap<>();

            MatrixableObject.matrixify(groupHeads).forEach(groupHead -> {
                final var l = new ArrayList<HeaderEntry>();
                final var itX = queryResult.getContextHeaderIterator(resultType,
                        context, getGroupID(groupHead));
                final var it = MatrixableObject.matrixify(itX);

                // Head and members share the head's unique ID, which must be a String, as their
                // single model context; a member returned for several models appears once per
                // model.
                final Collection<String> singleModelContext = Arrays.asList(
                        (String)groupHead.getUniQueID());

                while (it.hasNext()) {
                    l.add(new HeaderEntry(
                            it.next(), singleModelContext, false, filter));
                }

                groupedResult.put(
                        new HeaderEntry(
                                groupHead, singleModelContext, true, filter), l);
            });

            // Groups are ordered by the head's title in the requested language; members use
            // HeaderEntry.compareTo, which delegates to MatrixableObject.
            final var comparator =
                    Comparator.<Map.Entry<HeaderEntry, List<HeaderEntry>>,
                            String>comparing(e -> e.getKey()
                            .getTitle(language));

            return groupedResult
                    .entrySet()
                    .stream()
                    .sorted(comparator)
                    .flatMap((Map.Entry<HeaderEntry, List<HeaderEntry>> entry)
                            -> {
                        // Map each entry to a stream of its contents
                        return Stream
                                .concat(
                                        // Create a stream from the key
                                        Stream.of(entry.getKey()),
                                        // followed by the group's members, sorted
                                        entry.getValue().stream().sorted()
                                );
                    });
        }
        else if (namedQuery.getQuery() instanceof MTContextQuery) {
            // Ungrouped context query: model contexts are still recorded so each entry carries the
            // UUIDs of the models it occurs in, for the filter to test.
            final var queryResult = ((MTContextQuery) namedQuery.getQuery())
                    .storeContexts(new MTQuery.ResultContext[]{MTQuery.ResultContext.MODEL})
                    .execute();

            // Maps each model's numeric ID to its UUID; toMap throws IllegalStateException if two
            // context headers share an ID.
            Map<Long, String> ctxToUUID = queryResult
                    .getAvailableContextHeaders(resultType, MTQuery.ResultContext.MODEL)
                    .stream()
                    .map(MTNamedObject.class::cast)
                    .collect(Collectors.toMap(
                            MTNamedObject::getID,
                            MTNamedObject::getUUID));

            // Matches a leading number with or without dotted parts, such as "12", "1.2" or
            // "3.10.4".
            Pattern pattern = Pattern.compile("^\\d+(?:\\.\\d+)*");
            // Compares the numbers part by part, so "1.10" sorts after "1.9", and "1.2" comes
            // before "1.2.1". Ties fall back to the lowercase rest. If either side has no leading
            // number, the whole lowercase strings are compared.
            Comparator<String> prefixComparator = (o1, o2) -> {
                final var s1 = o1.toLowerCase();
                final var s2 = o2.toLowerCase();

                final var m1 = pattern.matcher(s1);
                final var m2 = pattern.matcher(s2);

                if (m1.find() && m2.find()) {
                    final var parts1 = m1.group().split("\\.");
                    final var parts2 = m2.group().split("\\.");
                    for (int i = 0; i < Math.min(parts1.length,
                            parts2.length); i++) {
                        // BigInteger takes digit runs of any length without overflow and ignores
                        // leading zeros, so "01.2" and "1.2" tie on numbers.
                        final var int1 = new java.math.BigInteger(parts1[i]);
                        final var int2 = new java.math.BigInteger(parts2[i]);
                        final var compared = int1.compareTo(int2);
                        if (compared != 0) return compared;
                    }
                    if (parts1.length != parts2.length) {
                        return Integer.compare(parts1.length, parts2.length);
                    }

                    return s1.substring(m1.end()).compareTo(s2.substring(
                            m2.end()));
                } else {
                    return s1.compareTo(s2);
                }
            };

            // Entries with a prefix are ordered by prefix alone; the stream sort is stable, so
            // equal prefixes keep query order.
            var comparator = Comparator.<MatrixableObject,
                            String>comparing(matrixableObject ->
                            MatrixableObject.getPrefix(matrixableObject.getObject()),
                            prefixComparator);

            var comparator2 = Comparator.<MatrixableObject,
                            String>comparing(matrixableObject ->
                                    MatrixableObject.getTitle(matrixableObject.getObject()),
                            String.CASE_INSENSITIVE_ORDER);

            List<MatrixableObject> matrixableObjects = new ArrayList<>(
                    MatrixableObject.matrixify(
                            queryResult.getHeaderIterator(resultType))
                            .stream().toList());

            // Prefixed entries come first; entries whose prefix is the empty string follow, sorted
            // case-insensitively by title.
            List<MatrixableObject> sortedMatrixableObjects =
                    new ArrayList<>(matrixableObjects.stream()
                            .filter(entry -> !"".equals(MatrixableObject.getPrefix(entry.getObject())))
                            .sorted(comparator).toList());

            sortedMatrixableObjects.addAll(
                    matrixableObjects.stream()
                    .filter(entry -> "".equals(MatrixableObject.getPrefix(entry.getObject())))
                            .sorted(comparator2).toList());

            return sortedMatrixableObjects.stream()
                    .map(result -> {
                        // Model IDs of the contexts this result appears in are turned into UUIDs;
                        // IDs missing from ctxToUUID are dropped.
                        final var ctxModelIDs = queryResult
						.getResultContexts(resultType, MTQuery.ResultContext.MODEL, result.getID());
                final var ctxModelUUIDs = ctxModelIDs.stream()
                        .map(ctxToUUID::get)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toSet());
                return new HeaderEntry(
                        result, ctxModelUUIDs, false, filter);
            });
        }
		else {
			// Plain query: entries are sorted by title with AlphaNumComparator and carry no
			// context, so the filter receives null.
			final var queryResult = namedQuery.getQuery().execute();

			List<MatrixableObject> list = MatrixableObject.matrixify(
					queryResult.getHeaderIterator(resultType)).
					stream().collect(Collectors.toList());

			list.sort((o1,
					o2) -> new AlphaNumComparator().compare(
					o1.getTitle(),
					o2.getTitle()
									)
			);

			return list.stream().map(no -> new HeaderEntry(
					no, null, false, filter));
		}
    }

    private List<HeaderEntry> getQueryResult(
            MTNamedQuery query, MTLanguage lang,
            MatrixFilter filter, String grouping)
            throws InterruptedException {
        try {
            final var result = new ArrayList<HeaderEntry>();
            // Cleared first so a repeated load does not append to old starts; i counts kept
            // entries only, so each start is a position in the result list.
            this.groupStarts.clear();
            var i = 0;

            Iterator<HeaderEntry> it = flattenQueryResult(query, grouping, lang,
                    filter).iterator();

            while (it.hasNext()) {
                final var entry = it.next();
                // The filter sees each entry's unique ID and its context, or null when it has
                // none; group heads are filtered too, and rejecting a head keeps its members. A
                // null unique ID makes Optional.of throw, which ends up wrapped below.
                if (Optional.of(entry.getUniqueID())
                        .map(uuid -> filter.test(
                                uuid, entry.getContext().orElse(null)))
                        .orElse(true)) {
                    result.add(entry);
                    if (entry.isGroup()) {
                        this.groupStarts.add(i);
                    }
                    i++;
                }
                // Checked after each entry so a long load can be cancelled; Thread.interrupted
                // clears the interrupt flag.
                if (Thread.interrupted())
                    throw new InterruptedException();
            }

            return result;
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private static Class<?> getResultType(MTNamedQuery query) {
        // When a query yields several types, the first match in the order model, symbol, document,
        // user decides; none of them throws.
        final var resultTypes = query.getQuery().getResultTypes();
        if (resultTypes.contains(MTModel.class)) {
            return MTModel.class;
        }
        else if (resultTypes.contains(MTSymbol.class)) {
            return MTSymbol.class;
        }
        else if (resultTypes.contains(Document.class)) {
            return Document.class;
        }
        else if (resultTypes.contains(MTUser.class)) {
            return MTUser.class;
        }
        else {
            throw new RuntimeException(
                    "unexpected query result types: " + resultTypes.toString());
        }
    }

    private Long getGroupID(MatrixableObject groupHead) {
        // Group heads must report a Long ID, which selects the head's members in the query result.
        if (groupHead.canBeGroupHead()) {
            return (Long) groupHead.getID();
        }
        else {
            throw new IllegalStateException("The matrix is grouped on " +
                    "an entity type that is not recognized as a grouping type.");
        }
    }

    /**
     * Pairs a header object with its model context, group flag and filter, and titles it through
     * the filter. compareTo accepts a MatrixableObject or another HeaderEntry and throws for null
     * or anything else; the grouped branch sorts members with it.
     */
    private static class HeaderEntry implements Comparable<Object> {

        private final MatrixableObject obj;
        private final Optional<Collection<String>> ctx;
        private final boolean group;
        private final MatrixFilter filter;

        public HeaderEntry(
                MatrixableObject obj,
                Collection<String> ctx,
                boolean group,
                MatrixFilter filter) {
            this.obj = obj;
            this.ctx = Optional.ofNullable(ctx);
            this.group = group;
            this.filter = filter;
        }

        public String getTitle(MTLanguage lang) {
            return obj.getTitle(lang, filter);
        }

        public Icon getIcon(DrawableIconFactory icons) {
            return obj.getIcon(icons);
        }

        public String getTypeString() {
            return obj.getTypeString();
        }

        public String getClassifierID() {
            return obj.getClassifierID();
        }

        public Optional<Collection<String>> getContext() {
            return ctx;
        }

        public boolean isGroup() {
            return this.group;
        }

        public Object getUniqueID() {
            return obj.getUniQueID();
        }

        public MatrixableObject getContent() {
            return obj;
        }

        @Override
        public int compareTo(Object o) {
            if (o instanceof MatrixableObject) {
                return this.obj.compareTo((MatrixableObject) o);
            }
            else if (o instanceof HeaderEntry) {
                return this.obj.compareTo(((HeaderEntry) o).getContent());
            }
            else if (o == null) {
                throw new RuntimeException("can not sort null value");
            }
            throw new RuntimeException(
                    "Unpexpected class: " + String.valueOf(o.getClass()));
        }
    }
}
