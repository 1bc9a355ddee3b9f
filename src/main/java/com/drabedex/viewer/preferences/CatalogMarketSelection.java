/*
 * Tracks the catalog market text field and decides whether an asynchronously read saved preference
 * may still fill it. beginRead hands out a revision token, and edits, stop and later beginRead
 * calls bump revision, so acceptPreference ignores stale results. Once the user has edited the
 * field, saved values are never applied.
 */
package com.drabedex.viewer.preferences;

public final class CatalogMarketSelection {
    private String field;
    private boolean manual;
    private long revision;

    public CatalogMarketSelection(String initial, boolean manual) {
        field = initial == null ? "" : initial;
        this.manual = manual;
    }

    public synchronized void edited(String value) {
        field = value == null ? "" : value;
        manual = true;
        ++revision;
    }

    public synchronized long beginRead() {
        return ++revision;
    }

    public synchronized boolean acceptPreference(
            long loadRevision,
            String saved,
            boolean readable
    ) {
        if (loadRevision != revision || manual) return false;
        // An unreadable or unsupported saved value clears the field to an empty string.
        field = readable && BrowseMarketDraft.supported(saved)
                ? saved : "";
        return true;
    }

    /** Invalidates an in-flight preference read. */
    public synchronized void stop() {
        ++revision;
    }

    public synchronized String field() {
        return field;
    }

    public synchronized boolean manual() {
        return manual;
    }
}
