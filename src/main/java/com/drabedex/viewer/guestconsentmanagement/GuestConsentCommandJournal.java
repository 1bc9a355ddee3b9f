/*
 * Keeps two small JSON records per owner in the no-backup files directory. One is a guest consent
 * command with its state and ack; the other is a fence that pairs an original GRANT with a
 * WITHDRAW_ALL body. Every read and write holds one static lock and refuses the main thread
 * through worker(). Writes go through AtomicFile with an fsync before commit. Reads cap the file
 * at 32768 bytes, validate keys, owner and state, and return a deep copy, or null when no record
 * exists or its state is terminal.
 */
package com.drabedex.viewer.guestconsentmanagement;

import android.content.Context;
import android.os.Looper;
import android.util.AtomicFile;

import com.google.gson.JsonObject;
import com.drabedex.viewer.data.GuestIdentityProtocol;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class GuestConsentCommandJournal {
    /**
     * Static, so journals for different owners also serialize with each other.
     */
    private static final Object LOCK = new Object();
    private final AtomicFile file;
    private final AtomicFile fenceFile;
    private final String owner;

    public GuestConsentCommandJournal(Context context, String owner) {
        // The owner becomes part of the file names, so only exactly 64 lowercase hex characters
        // are accepted; null or anything else throws.
        if (owner == null || !owner.matches("[a-f0-9]{64}"))
            throw new IllegalArgumentException();
        this.owner = owner;
        file = new AtomicFile(new File(context.getNoBackupFilesDir(),
            "guest-consent-command-" + owner));
        fenceFile = new AtomicFile(new File(context.getNoBackupFilesDir(),
            "guest-consent-fence-" + owner));
    }

    public JsonObject pending() throws Exception {
        synchronized (LOCK) {
            worker();
            // The backup path counts as well, because AtomicFile's openRead restores a leftover
            // backup from an interrupted write.
            if (!file.getBaseFile().exists() &&
                !new File(file.getBaseFile() + ".bak").exists())
                return null;
            byte[] raw;
            try (InputStream input = file.openRead();
                 ByteArrayOutputStream output =
                     new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Checked before each append, so a file of exactly 32768 bytes is read but one
                    // more byte fails with an IOException.
                    if ((long) output.size() + count > 32768L)
                        throw new IOException("Guest command bound");
                    output.write(buffer, 0, count);
                }
                raw = output.toByteArray();
            }
            JsonObject value = GuestIdentityProtocol.parse(raw);
            // The record must pass exact for the four keys save writes, its owner must match this
            // journal and body must be an object, otherwise reading fails with an IOException.
            GuestIdentityProtocol.exact(value, "owner", "body", "state", "ack");
            if (!owner.equals(GuestIdentityProtocol.text(value, "owner")) ||
                !value.get("body").isJsonObject())
                throw new IOException("Different Guest command owner");
            String state = GuestIdentityProtocol.text(value, "state");
            // Only these four states are accepted; CONFIRMED and REJECTED are finished commands
            // and read as no pending command, while PENDING and UNKNOWN are returned.
            if (!state.equals("PENDING") && !state.equals("UNKNOWN") &&
                !state.equals("CONFIRMED") && !state.equals("REJECTED"))
                throw new IOException();
            return state.equals("CONFIRMED") || state.equals("REJECTED") ? null
                : value.deepCopy();
        }
    }

    /**
     * Overwrites the whole command record; state and ack are stored as given, so a state outside
     * the four that pending accepts makes the next read throw.
     */
    public void save(JsonObject body, String state, JsonObject ack) throws Exception {
        synchronized (LOCK) {
            worker();
            JsonObject value = GuestIdentityProtocol.object(
                "owner", owner, "body", body, "state", state, "ack", ack);
            FileOutputStream output = null;
            try {
                output = file.startWrite();
                output.write(GuestIdentityProtocol.canonical(value));
                // Forces the bytes to disk before finishWrite commits them, so a committed record
                // is never left empty after a crash.
                output.getFD().sync();
                file.finishWrite(output);
            } catch (Exception exception) {
                // output is null only if startWrite itself failed; otherwise failWrite discards
                // the partial write and the previous record stays readable.
                if (output != null) file.failWrite(output);
                throw exception;
            }
        }
    }

    public JsonObject fence() throws Exception {
        synchronized (LOCK) {
            worker();
            if (!fenceFile.getBaseFile().exists() &&
                !new File(fenceFile.getBaseFile() + ".bak").exists())
                return null;
            byte[] raw;
            try (InputStream input = fenceFile.openRead();
                 ByteArrayOutputStream output =
                     new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    if ((long) output.size() + count > 32768L)
                        throw new IOException("Guest fence bound");
                    output.write(buffer, 0, count);
                }
                raw = output.toByteArray();
            }
            JsonObject value = GuestIdentityProtocol.parse(raw);
            GuestIdentityProtocol.exact(value, "owner", "original", "body", "state");
            // Besides the owner, a fence must pair an original whose operation is GRANT with a
            // body whose operation is WITHDRAW_ALL.
            if (!owner.equals(GuestIdentityProtocol.text(value, "owner")) ||
                !value.get("original").isJsonObject() ||
                !value.get("body").isJsonObject() ||
                !"GRANT".equals(GuestIdentityProtocol.text(
                    value.getAsJsonObject("original"), "operation")) ||
                !"WITHDRAW_ALL".equals(GuestIdentityProtocol.text(
                    value.getAsJsonObject("body"), "operation")))
                throw new IOException("Invalid guest fence");
            String state = GuestIdentityProtocol.text(value, "state");
            if (!state.equals("PENDING") && !state.equals("UNKNOWN") &&
                !state.equals("DONE"))
                throw new IOException("Invalid guest fence state");
            // DONE is terminal and reads as no fence.
            return state.equals("DONE") ? null : value.deepCopy();
        }
    }

    public void saveFence(JsonObject original, JsonObject body, String state)
        throws Exception {
        synchronized (LOCK) {
            worker();
            // The monitor is reentrant, so calling fence() here is fine; an unreadable existing
            // fence throws before anything is written.
            JsonObject existing = fence();
            // An unfinished fence may only be rewritten with the same original and body, for
            // example to move it from PENDING to DONE; a different pair is refused until the first
            // reaches DONE.
            if (existing != null &&
                (!existing.getAsJsonObject("original").equals(original) ||
                !existing.getAsJsonObject("body").equals(body)))
                throw new IOException("Different guest fence is pending");
            if (!"GRANT".equals(GuestIdentityProtocol.text(original, "operation")) ||
                !"WITHDRAW_ALL".equals(GuestIdentityProtocol.text(body, "operation")) ||
                !Arrays.asList("PENDING", "UNKNOWN", "DONE").contains(state))
                throw new IOException("Invalid guest fence");
            JsonObject value = GuestIdentityProtocol.object(
                "owner", owner, "original", original,
                "body", body, "state", state);
            FileOutputStream output = null;
            try {
                output = fenceFile.startWrite();
                output.write(GuestIdentityProtocol.canonical(value));
                output.getFD().sync();
                fenceFile.finishWrite(output);
            } catch (Exception exception) {
                if (output != null) fenceFile.failWrite(output);
                throw exception;
            }
        }
    }

    /**
     * Throws on the main thread, since every public method does blocking file I/O.
     */
    private static void worker() {
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("Guest command journal requires worker");
    }
}
