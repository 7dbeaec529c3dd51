// Stand-in for outside code that can't be had here.
package com.atlassian.stash.rest.client.api.entity;

import java.util.List;

/**
 * One page of a remote listing.
 */
public class Page<T> {
    private final int size;
    private final int limit;
    private final boolean lastPage;
    private final Integer nextPageStart;
    private final List<T> values;

    public Page(final int size, final int limit, final boolean lastPage, final Integer nextPageStart, final List<T> values) {
        this.size = size;
        this.limit = limit;
        this.lastPage = lastPage;
        this.nextPageStart = nextPageStart;
        this.values = values;
    }

    public int getSize() {
        return size;
    }

    public int getLimit() {
        return limit;
    }

    public boolean isLastPage() {
        return lastPage;
    }

    public Integer getNextPageStart() {
        return nextPageStart;
    }

    public List<T> getValues() {
        return values;
    }
}
