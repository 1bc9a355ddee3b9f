/*
 * Stores the browse market as a short US-ASCII text file in the no-backup directory through
 * AtomicFile, under a static lock shared by all instances. Reading migrates a legacy value to the
 * default market. Every write is synced and then read back raw to confirm it.
 */
package com.drabedex.viewer.preferences;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Browse/catalog market preference.
 */
public final class BrowseMarketPreference implements BrowseMarketDraft.Store {
    private static final Object FILE_LOCK = new Object();
    public static final String FILE_NAME = "viewer_browse_market_local_v1.txt";
    private final AtomicFile file;

    public BrowseMarketPreference(Context context) throws IOException {
        if (context == null) throw new IOException("missing application context");
        Context application = context.getApplicationContext();
        // Falls back to the given context when no application context is returned.
        if (application == null) application = context;
        File directory = application.getNoBackupFilesDir();
        if (directory == null) throw new IOException("missing preference directory");
        file = new AtomicFile(new File(directory, FILE_NAME));
    }

    @Override
    public String read() throws IOException {
        synchronized (FILE_LOCK) { return readLocked(); }
    }

    /**
     * The record may be at most 16 bytes, and a 17th byte triggers the oversized error. Example: a
     * stored "BR" passes legacySupported but not supported, so it is rewritten as the default "US"
     * and "US" is returned.
     */
    private String readLocked() throws IOException {
        try (FileInputStream input = file.openRead()) {
            byte[] bytes = new byte[16];
            int count = 0;
            int next;
            while ((next = input.read()) != -1) {
                if (count == bytes.length) throw new IOException("oversized browse market record");
                bytes[count++] = (byte) next;
            }
            String value = new String(bytes, 0, count, StandardCharsets.US_ASCII);
            if (!BrowseMarketDraft.legacySupported(value)) throw new IOException("invalid browse market record");
            if (BrowseMarketDraft.supported(value)) return value;
            // Null here means the supported list does not name exactly one market, so there is no
            // value to migrate to.
            String fallback = BrowseMarketDraft.defaultMarket();
            if (fallback == null) throw new IOException("browse market is not enabled in this build");
            writeLocked(fallback);
            return fallback;
        } catch (FileNotFoundException absent) {
            if (file.getBaseFile().exists()
                    || new File(file.getBaseFile() + ".bak").exists()
                    || new File(file.getBaseFile() + ".new").exists()) {
                throw absent;
            }
            String fallback = BrowseMarketDraft.defaultMarket();
            if (fallback == null) return null;
            writeLocked(fallback);
            return fallback;
        }
    }

    @Override
    public void write(String value) throws IOException {
        if (!BrowseMarketDraft.supported(value)) throw new IOException("unsupported browse market");
        synchronized (FILE_LOCK) { writeLocked(value); }
    }

    private void writeLocked(String value) throws IOException {
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(value.getBytes(StandardCharsets.US_ASCII));
            output.flush();
            output.getFD().sync();
            file.finishWrite(output);
            // Cleared once finishWrite has run, so the catch block does not call failWrite on a
            // completed write.
            output = null;
            // Compares against the raw stored text, without readLocked's validation or migration.
            if (!value.equals(readRawLocked())) throw new IOException("browse market save not confirmed");
        } catch (IOException | RuntimeException error) {
            if (output != null) file.failWrite(output);
            // Every failure, including a confirmation mismatch, is rethrown wrapped as a save
            // failure.
            throw new IOException("browse market save failed", error);
        }
    }

    private String readRawLocked() throws IOException {
        try (FileInputStream input = file.openRead()) {
            byte[] bytes = new byte[16];
            int count = 0;
            int next;
            while ((next = input.read()) != -1) {
                if (count == bytes.length) throw new IOException("oversized browse market record");
                bytes[count++] = (byte) next;
            }
            return new String(bytes, 0, count, StandardCharsets.US_ASCII);
        }
    }
}
