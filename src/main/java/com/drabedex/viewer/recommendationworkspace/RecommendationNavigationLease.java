package com.drabedex.viewer.recommendationworkspace;

/** Concurrency lease for the selected recommendation playback surface. */
public final class RecommendationNavigationLease {
    private long scope;
    private long selection;
    private long page;
    private Page pending;

    /** The selection changed. */
    public synchronized void selected() {
        selection++;
    }

    /** Begin a page load; returns null while another page is pending. */
    public synchronized Page beginPage() {
        if (pending != null) return null;
        pending = new Page(scope, ++page, selection);
        return pending;
    }

    /** A captured page result may append only if it is still pending. */
    public synchronized boolean mayAppend(Page captured) {
        return captured != null && captured == pending && captured.scope == scope &&
            captured.page == page;
    }

    /** A page may change the selection only if nothing was selected since it began. */
    public synchronized boolean mayChangeSelection(Page captured) {
        return mayAppend(captured) && captured.selection == selection;
    }

    /** Free the paging guard if the captured page is still current. */
    public synchronized void complete(Page captured) {
        if (mayAppend(captured)) pending = null;
    }

    /** Invalidate every page and selection at once. */
    public synchronized void retire() {
        scope++;
        selection++;
        pending = null;
    }

    public static final class Page {
        private final long scope, page, selection;
        private Page(long retained, long currentPage, long currentSelection) {
            scope = retained; page = currentPage; selection = currentSelection;
        }
    }
}
