/*
 * Holds the chosen browse market in memory and writes it to a Store only after a fresh
 * confirmation or through saveDefault. A revision counter is bumped by select, confirmation,
 * cancelConfirmation and both save methods, and this expires any Confirmation taken before those
 * calls. The saving flag blocks changes while store.write runs outside the monitor.
 */
package com.drabedex.viewer.preferences;

import java.io.IOException;

public final class BrowseMarketDraft {
    public interface Store {
        String read() throws IOException;
        void write(String value) throws IOException;
    }

    /**
     * Snapshot of a market and a revision. The private constructor means only BrowseMarketDraft
     * creates one, and save accepts it only from the same instance.
     */
    public static final class Confirmation {
        private final BrowseMarketDraft owner;
        public final String market;
        private final long revision;
        private Confirmation(
                BrowseMarketDraft owner,
                String market,
                long revision
        ) {
            this.owner = owner;
            this.market = market;
            this.revision = revision;
        }
    }

    private String selected;
    private boolean saving;
    private long revision;

    private BrowseMarketDraft(String selected) {
        this.selected = selected;
    }

    /**
     * A null read leaves nothing selected, so confirmation throws until select is called. A legacy
     * value is kept exactly as loaded.
     */
    public static BrowseMarketDraft load(Store store) throws IOException {
        String value = store.read();
        if (value != null && !legacySupported(value)) {
            throw new IOException("Invalid browse market record");
        }
        return new BrowseMarketDraft(value);
    }

    public static boolean supported(String value) {
        if (value == null) return false;
        for (String item : "US".split(",")) {
            if (item.equals(value)) return true;
        }
        return false;
    }

    public static boolean legacySupported(String value) {
        return supported(value)
                || "US".equals(value)
                || "CN".equals(value)
                || "ES".equals(value)
                || "BR".equals(value);
    }

    /**
     * Returns the single entry when the supported list has exactly one, otherwise null; with the
     * list "US" the result is "US".
     */
    public static String defaultMarket() {
        String[] values = "US".split(",");
        return values.length == 1 ? values[0] : null;
    }

    public synchronized String selected() {
        return selected;
    }

    public synchronized void select(String value) {
        if (saving || !supported(value)) {
            throw new IllegalArgumentException(
                    "Unavailable browse market selection"
            );
        }
        selected = value;
        ++revision;
    }

    /**
     * Pre-increments revision and stores the new value, so the next call that changes revision
     * invalidates this confirmation.
     */
    public synchronized Confirmation confirmation() {
        if (saving || selected == null) {
            throw new IllegalStateException("Choose a catalog market first");
        }
        return new Confirmation(this, selected, ++revision);
    }

    public synchronized void cancelConfirmation() {
        if (!saving) ++revision;
    }

    public void saveDefault(Store store) throws IOException {
        String value;
        synchronized (this) {
            if (saving || !supported(selected)) {
                throw new IOException("Unavailable browse market default");
            }
            value = selected;
            saving = true;
            ++revision;
        }
        try {
            store.write(value);
        } finally {
            synchronized (this) { saving = false; }
        }
    }

    /**
     * Example: a confirmation is taken at revision 3, then select moves revision to 4, and save
     * rejects it because 3 differs from 4. The write runs outside the monitor with saving set, so
     * the selection cannot change underneath it. finally clears saving even when the write fails.
     */
    public void save(Store store, Confirmation confirmation) throws IOException {
        synchronized (this) {
            if (saving || confirmation == null || confirmation.owner != this || confirmation.revision != revision || !confirmation.market.equals(selected)) {
                throw new IOException("Expired browse market confirmation");
            }
            saving = true;
            ++revision;
        }
        try {
            store.write(confirmation.market);
        } finally {
            synchronized (this) {
                saving = false;
            }
        }
    }
}
