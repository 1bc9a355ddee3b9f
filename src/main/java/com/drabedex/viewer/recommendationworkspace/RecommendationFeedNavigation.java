package com.drabedex.viewer.recommendationworkspace;

/** Pure paging rules for the recommendation feed. */
final class RecommendationFeedNavigation {
    static final int NONE = -1;
    static final int LOAD_NEXT = -2;
    static final int LOAD_LAST = -3;

    /**
     * @return the adjacent index, a load sentinel when an end is reached and more is
     * available, or {@link #NONE} for invalid input. Without more pages the feed
     * wraps around.
     */
    static int target(int current, int size, int direction, boolean moreAvailable) {
        if (size <= 0 || current < 0 || current >= size ||
                (direction != 1 && direction != -1)) return NONE;
        if (direction > 0) {
            if (current + 1 < size) return current + 1;
            return moreAvailable ? LOAD_NEXT : 0;
        }
        if (current > 0) return current - 1;
        return moreAvailable ? LOAD_LAST : size - 1;
    }

    /**
     * Index to select after a page loads: the last item when moving upward, otherwise
     * the first new item, or 0 if no items were added.
     */
    static int afterPage(int previousSize, int pageSize, boolean movedUpward) {
        if (pageSize <= 0) return NONE;
        if (movedUpward) return pageSize - 1;
        return previousSize < pageSize ? previousSize : 0;
    }

    private RecommendationFeedNavigation() {}
}
