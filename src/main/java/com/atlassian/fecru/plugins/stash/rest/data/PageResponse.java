package com.atlassian.fecru.plugins.stash.rest.data;

import java.util.List;

/**
 * One page of a listing, with the paging values of the remote page.
 */
public class PageResponse<T> {
    /**
     * This is the remote page's count, so it can exceed the length of values. The test gets 3 here
     * with two values after filtering.
     */
    public final int size;
    public final int limit;
    public final boolean isLastPage;
    /**
     * This is boxed so that it can be null.
     */
    public final Integer nextPageStart;
    public final List<T> values;

    public PageResponse(final int size, final int limit, final boolean isLastPage, final Integer nextPageStart, final List<T> values) {
        this.size = size;
        this.limit = limit;
        this.isLastPage = isLastPage;
        this.nextPageStart = nextPageStart;
        this.values = values;
    }
}
