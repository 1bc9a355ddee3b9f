/*
 * Keeps a single JSON object in an AtomicFile under the app's no-backup directory and changes it
 * only by compare-and-replace. read() returns null when no file exists. replace() writes a new
 * value only if the stored value still equals the caller's expected one, then reads the value back
 * to confirm it was published. A static lock shared by all instances makes the comparison and the
 * write one step.
 */
package com.drabedex.viewer.security;

import android.content.Context;
import android.util.AtomicFile;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

final class GuestInstallationAge {
    private static final Object LOCK = new Object();
    private final AtomicFile file;

    GuestInstallationAge(Context context) {
        file = new AtomicFile(new File(context.getNoBackupFilesDir(),
                "viewer-guest-installation-age"));
    }

    JsonObject read() throws IOException {
        synchronized (LOCK) {
            try {
                return JsonParser.parseString(
                        new String(file.readFully(), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (FileNotFoundException missing) {
                // A FileNotFoundException while the base file still exists is rethrown rather than
                // reported as no value.
                if (file.getBaseFile().exists()) throw missing;
                return null;
            }
        }
    }

    void replace(JsonObject expected, JsonObject value) throws IOException {
        synchronized (LOCK) {
            // A null expected value matches a missing file, so the first write passes null; a
            // mismatch throws Changed, which lets callers tell a lost race from an I/O failure.
            if (!Objects.equals(read(), expected)) throw new Changed();
            if (value.equals(expected)) return;
            FileOutputStream output = file.startWrite();
            try {
                output.write(value.toString().getBytes(StandardCharsets.UTF_8));
                // Forces the bytes to storage before finishWrite commits them.
                output.getFD().sync();
                file.finishWrite(output);
            } catch (IOException failed) {
                // failWrite discards the partial write and leaves the previous content in place.
                file.failWrite(output);
                throw failed;
            }
            // Reads the file back and fails if the stored value does not equal what was written.
            if (!value.equals(read())) throw new IOException("Installation age write was not published");
        }
    }

    static final class Changed extends IOException {
        Changed() { super("Installation age choice changed"); }
    }
}
