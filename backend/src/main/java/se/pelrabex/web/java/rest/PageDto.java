package se.pelrabex.web.java.rest;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * One page of a list: where it starts, the page size asked for, the total number of items and the
 * items of the page.
 */
public class PageDto<T> {

    private int startAt;
    private int maxResults;
    private long total;
    private List<T> data = new ArrayList<>();

    public PageDto() {
    }

    public int getStartAt() {
        return startAt;
    }

    public void setStartAt(int startAt) {
        this.startAt = startAt;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }

    /**
     * The items of this page.
     */
    public Stream<T> stream() {
        return data == null ? Stream.empty() : data.stream();
    }
}
