/*
 * Wraps an already selected list in a PageDto and answers 200, copying startAt, maxResults and
 * total as given, with total defaulting to the list size. When sort columns are set, build turns
 * each item into a Jackson tree, orders the trees by the named properties and returns the original
 * items in that order.
 */
package se.pelrabex.web.java.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Builds a 200 response holding a {@link PageDto} around an already selected list.
 */
public final class PageResponse<T> {

    /**
     * Shared by all instances; findAndRegisterModules lets valueToTree convert types handled by
     * modules found on the classpath, such as java.time values.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().findAndRegisterModules();

    private final List<T> data;
    private int startAt;
    private int maxResults;
    private long total;
    private String sortColumns;

    private PageResponse(List<T> data) {
        this.data = data;
        // Total defaults to the number of items given; call total when the list is only one page
        // of a larger set.
        this.total = data.size();
    }

    public static <T> PageResponse<T> ok(List<T> data) {
        // A null list becomes an empty one, so the size above and the sorting below never see
        // null.
        return new PageResponse<>(data == null ? List.of() : data);
    }

    public PageResponse<T> startAt(int startAt) {
        this.startAt = startAt;
        return this;
    }

    public PageResponse<T> maxResults(int maxResults) {
        this.maxResults = maxResults;
        return this;
    }

    public PageResponse<T> total(long total) {
        this.total = total;
        return this;
    }

    /**
     * Comma-separated JSON property names to order the items by; a leading '-' sorts that column
     * descending. Null keeps the given order.
     */
    public PageResponse<T> sortColumns(String sortColumns) {
        this.sortColumns = sortColumns;
        return this;
    }

    public Response build() {
        PageDto<T> page = new PageDto<>();
        page.setStartAt(startAt);
        page.setMaxResults(maxResults);
        page.setTotal(total);
        page.setData(sorted());
        return Response.ok(page).build();
    }

    private List<T> sorted() {
        // Null or blank keeps the given order and returns the same list instance.
        if (sortColumns == null || sortColumns.isBlank()) {
            return data;
        }
        Comparator<JsonNode> comparator = null;
        // For "-age, name" the pieces "-age" and " name" are trimmed, giving descending age first,
        // then ascending name for ties.
        for (String column : sortColumns.split(",")) {
            String name = column.trim();
            boolean descending = name.startsWith("-");
            String property = descending ? name.substring(1) : name;
            // A lone "-" or an empty piece, as in "a,,b", adds no column.
            if (property.isEmpty()) {
                continue;
            }
            // path yields a missing node rather than null for an absent property, so compareValues
            // handles items lacking the column.
            Comparator<JsonNode> next = Comparator.comparing(node -> node.path(property),
                    PageResponse::compareValues);
            if (descending) {
                next = next.reversed();
            }
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        // Reached when every piece was empty, for example "-"; the order stays as given.
        if (comparator == null) {
            return data;
        }
        // Each item is converted once here instead of on every comparison.
        List<JsonNode> nodes = new ArrayList<>();
        for (T item : data) {
            nodes.add(MAPPER.valueToTree(item));
        }
        // Indices are sorted instead of the trees so the result holds the original items;
        // List.sort is stable, so ties keep their input order.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < nodes.size(); i++) {
            order.add(i);
        }
        Comparator<JsonNode> byColumns = comparator;
        order.sort((a, b) -> byColumns.compare(nodes.get(a), nodes.get(b)));
        List<T> result = new ArrayList<>(data.size());
        for (int index : order) {
            result.add(data.get(index));
        }
        return result;
    }

    /**
     * Missing and null values sort last; numbers compare numerically, everything else as text,
     * ignoring case.
     */
    private static int compareValues(JsonNode a, JsonNode b) {
        boolean aMissing = a.isMissingNode() || a.isNull();
        boolean bMissing = b.isMissingNode() || b.isNull();
        if (aMissing || bMissing) {
            // When both are missing this gives 0; otherwise the missing one compares greater.
            return Boolean.compare(aMissing, bMissing);
        }
        if (a.isNumber() && b.isNumber()) {
            // decimalValue makes 2 come before 10, which text comparison would reverse.
            return a.decimalValue().compareTo(b.decimalValue());
        }
        // A number against text also lands here, so 10 and "9" compare as the strings "10" and
        // "9".
        return a.asText().compareToIgnoreCase(b.asText());
    }
}
