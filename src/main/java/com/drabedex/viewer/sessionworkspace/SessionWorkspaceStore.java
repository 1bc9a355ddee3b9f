package com.drabedex.viewer.sessionworkspace;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.AtomicFile;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.drabedex.viewer.security.ViewerSessionOwner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Private no-backup journal for one session pair: the session info last verified for it, and the
 * target of a revoke that was journaled but not yet settled. The pair itself is never stored; its
 * file is named by a digest of both tokens, so a new pair starts with an empty record.
 */
final class SessionWorkspaceStore {
    /**
     * Static, so every instance in this process serializes on the same monitor.
     */
    private static final Object LOCK = new Object();
    private final File dir;

    SessionWorkspaceStore(Context context) {
        Context app = context.getApplicationContext();
        dir = (app == null ? context : app).getNoBackupFilesDir();
    }

    /** Returns null when nothing was remembered for this pair. */
    SessionWorkspaceClient.Info association(ViewerSessionOwner.Pair pair) throws Exception {
        synchronized (LOCK) {
            JsonObject record = read(pair);
            return record.get("association").isJsonNull() ? null
                    : SessionWorkspaceClient.Info.decode(record.get("association").getAsString());
        }
    }

    void remember(ViewerSessionOwner.Pair pair, SessionWorkspaceClient.Info info) throws Exception {
        synchronized (LOCK) {
            JsonObject record = read(pair);
            record.addProperty("association", info.encode());
            save(pair, record);
        }
    }

    /**
     * Journals the target before the revoke is sent. While another target is unresolved for the
     * same pair, a different one is refused, so at most one revoke has an unknown outcome.
     */
    void beginRevoke(ViewerSessionOwner.Pair pair, String target) throws Exception {
        synchronized (LOCK) {
            JsonObject record = read(pair);
            if (!record.get("revoke").isJsonNull()
                    && !record.get("revoke").getAsString().equals(target)) {
                throw SessionWorkspaceClient.bad();
            }
            record.addProperty("revoke", SessionWorkspaceClient.id(target));
            save(pair, record);
        }
    }

    /** Clears the journaled revoke, but only when it names this same target. */
    void settleRevoke(ViewerSessionOwner.Pair pair, String target) throws Exception {
        synchronized (LOCK) {
            JsonObject record = read(pair);
            if (record.get("revoke").isJsonNull()
                    || !record.get("revoke").getAsString().equals(target)) {
                return;
            }
            record.add("revoke", JsonNull.INSTANCE);
            save(pair, record);
        }
    }

    /** The journaled revoke target whose outcome is still unknown, or null. */
    String unresolved(ViewerSessionOwner.Pair pair) throws Exception {
        synchronized (LOCK) {
            JsonObject record = read(pair);
            return record.get("revoke").isJsonNull() ? null : record.get("revoke").getAsString();
        }
    }

    private AtomicFile file(ViewerSessionOwner.Pair pair) throws Exception {
        if (dir == null || !dir.isDirectory()) throw SessionWorkspaceClient.bad();
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(("viewer-session-workspace:v1\u0000"
                + pair.accessToken + "\u0000" + pair.refreshToken).getBytes(StandardCharsets.UTF_8));
        StringBuilder name = new StringBuilder("session-workspace-v1-");
        for (byte value : digest) name.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return new AtomicFile(new File(dir, name.toString()));
    }

    /**
     * An absent record reads as empty. A record that exists but is unreadable, oversized or of
     * another shape throws instead.
     */
    private JsonObject read(ViewerSessionOwner.Pair pair) throws Exception {
        AtomicFile file = file(pair);
        File base = file.getBaseFile();
        regular(base);
        regular(new File(base + ".bak"));
        regular(new File(base + ".new"));
        byte[] bytes;
        try (FileInputStream input = file.openRead()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (output.size() + count > 4096) throw SessionWorkspaceClient.bad();
                output.write(buffer, 0, count);
            }
            bytes = output.toByteArray();
        } catch (FileNotFoundException absent) {
            if (base.exists() || new File(base + ".bak").exists() || new File(base + ".new").exists()) {
                throw absent;
            }
            JsonObject empty = new JsonObject();
            empty.add("association", JsonNull.INSTANCE);
            empty.add("revoke", JsonNull.INSTANCE);
            return empty;
        }
        JsonObject record = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8))
                .getAsJsonObject();
        if (record.size() != 3 || !record.has("association") || !record.has("revoke")
                || !"SESSION_WORKSPACE_V1".equals(text(record, "version"))) {
            throw SessionWorkspaceClient.bad();
        }
        // Both values are checked here, so callers only ever see a decodable association and a
        // well-formed target.
        if (!record.get("association").isJsonNull()) {
            SessionWorkspaceClient.Info.decode(text(record, "association"));
        }
        if (!record.get("revoke").isJsonNull()) {
            SessionWorkspaceClient.id(text(record, "revoke"));
        }
        record.remove("version");
        return record;
    }

    /**
     * Permissions are narrowed before any byte is written; the record is synced, committed and
     * read back.
     */
    private void save(ViewerSessionOwner.Pair pair, JsonObject record) throws Exception {
        JsonObject stored = new JsonObject();
        stored.addProperty("version", "SESSION_WORKSPACE_V1");
        stored.add("association", record.get("association"));
        stored.add("revoke", record.get("revoke"));
        AtomicFile file = file(pair);
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            Os.fchmod(output.getFD(), 0600);
            output.write(stored.toString().getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
            file.finishWrite(output);
            output = null;
            if (!read(pair).equals(record)) throw new IOException("Session workspace journal retained");
        } finally {
            if (output != null) file.failWrite(output);
        }
    }

    private static String text(JsonObject record, String name) throws IOException {
        if (record.get(name) == null || !record.get(name).isJsonPrimitive()
                || !record.getAsJsonPrimitive(name).isString()) {
            throw SessionWorkspaceClient.bad();
        }
        return record.get(name).getAsString();
    }

    private static void regular(File file) throws Exception {
        try {
            if (!OsConstants.S_ISREG(Os.lstat(file.getAbsolutePath()).st_mode)) {
                throw SessionWorkspaceClient.bad();
            }
        } catch (ErrnoException missing) {
            if (missing.errno != OsConstants.ENOENT) throw missing;
        }
    }
}
