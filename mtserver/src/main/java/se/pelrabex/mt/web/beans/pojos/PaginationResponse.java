package se.pelrabex.mt.web.beans.pojos;

import java.io.Serializable;
import java.util.List;

/**
 * One page of a longer list: the items from startAt, at most maxResults of them, and the total
 * number of items.
 */
public class PaginationResponse implements Serializable {

    private int startAt;
    private int maxResults;
    private long total;
    private List<?> data;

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

    public List<?> getData() {
        return data;
    }

    public void setData(List<?> data) {
        this.data = data;
    }
}
