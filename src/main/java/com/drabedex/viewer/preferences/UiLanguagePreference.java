/*
 * Stores the UI language tag as a short US-ASCII file in the no-backup directory through
 * AtomicFile, under a static lock shared by every instance. read returns null when nothing has
 * been saved. write syncs the file, then reads it back to confirm it.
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

public final class UiLanguagePreference implements UiLanguageDraft.Store {
    private static final Object FILE_LOCK = new Object();
    public static final String FILE_NAME = "viewer_ui_language_local_v1.txt";
    private final AtomicFile file;

    public UiLanguagePreference(Context context) throws IOException {
        if (context == null) throw new IOException("missing application context");
        Context application = context.getApplicationContext();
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
     * At most 16 bytes are read. Anything longer, or anything that is not exactly a supported tag,
     * is an error rather than a fallback.
     */
    private String readLocked() throws IOException {
        try (FileInputStream input = file.openRead()) {
            byte[] bytes = new byte[16];
            int count = 0;
            int next;
            while ((next = input.read()) != -1) {
                if (count == bytes.length) throw new IOException("oversized UI language record");
                bytes[count++] = (byte) next;
            }
            String value = new String(bytes, 0, count, StandardCharsets.US_ASCII);
            if (!UiLanguageDraft.supported(value)) throw new IOException("invalid UI language record");
            return value;
        } catch (FileNotFoundException absent) {
            if (file.getBaseFile().exists()
                    || new File(file.getBaseFile() + ".bak").exists()
                    || new File(file.getBaseFile() + ".new").exists()) {
                throw absent;
            }
            return null;
        }
    }

    @Override
    public void write(String value) throws IOException {
        if (!UiLanguageDraft.supported(value)) {
            throw new IOException("unsupported UI language");
        }
        synchronized (FILE_LOCK) {
            FileOutputStream output = null;
            try {
                output = file.startWrite();
                output.write(value.getBytes(StandardCharsets.US_ASCII));
                output.flush();
                output.getFD().sync();
                file.finishWrite(output);
                // Cleared after finishWrite so the catch block never calls failWrite on a
                // completed write.
                output = null;
                // Runs under the FILE_LOCK already held here. A mismatch is rethrown wrapped as a
                // save failure, like any other error.
                if (!value.equals(readLocked())) {
                    throw new IOException("UI language save not confirmed");
                }
            } catch (IOException | RuntimeException error) {
                if (output != null) file.failWrite(output);
                throw new IOException("UI language save failed", error);
            }
        }
    }
}
