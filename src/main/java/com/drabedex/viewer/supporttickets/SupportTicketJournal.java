package com.drabedex.viewer.supporttickets;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.AtomicFile;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Private no-backup journal of the one support ticket write per user whose outcome is not yet
 * settled. A write is journaled with its request key before it is sent, so a retry or a receipt
 * lookup after a crash reuses exactly that key.
 */
final class SupportTicketJournal {
    /** One journaled write: its user, target ticket (null for OPEN), action and request key. */
    static final class Intent {
        final String user;
        final String ticket;
        final String action;
        final String key;

        private Intent(String user, String ticket, String action, String key) {
            this.user = user;
            this.ticket = ticket;
            this.action = action;
            this.key = key;
        }
    }

    /**
     * Static, so every instance in this process serializes on the same monitor.
     */
    private static final Object LOCK = new Object();
    private final File dir;

    SupportTicketJournal(Context context) throws Exception {
        Context app = context.getApplicationContext();
        dir = (app == null ? context : app).getNoBackupFilesDir();
        SupportTicketClient.require(dir != null && dir.isDirectory());
    }

    /**
     * Journals a new write with a fresh request key. It is refused while another write of the same
     * user is unresolved, so an earlier write of unknown outcome is never duplicated.
     */
    Intent begin(String user, String ticket, String action) throws Exception {
        SupportTicketClient.require((ticket == null || SupportTicketClient.id(ticket))
                && Arrays.asList("OPEN", "REPLY", "REOPEN", "ATTACH").contains(action)
                && (ticket == null) == action.equals("OPEN"));
        synchronized (LOCK) {
            if (unresolved(user) != null) throw new IOException("Support write unresolved");
            Intent intent = new Intent(user, ticket, action, SupportTicketClient.random());
            JsonObject record = new JsonObject();
            record.addProperty("version", "SUPPORT_TICKET_V1");
            record.addProperty("user", user);
            if (ticket == null) record.add("ticket", JsonNull.INSTANCE);
            else record.addProperty("ticket", ticket);
            record.addProperty("action", action);
            record.addProperty("key", intent.key);
            AtomicFile file = file(user);
            FileOutputStream output = null;
            try {
                output = file.startWrite();
                Os.fchmod(output.getFD(), 0600);
                output.write(record.toString().getBytes(StandardCharsets.UTF_8));
                output.getFD().sync();
                file.finishWrite(output);
                output = null;
            } finally {
                if (output != null) file.failWrite(output);
            }
            // The write is not authoritative until it reads back as this same intent.
            Intent stored = unresolved(user);
            SupportTicketClient.require(stored != null && stored.key.equals(intent.key));
            return stored;
        }
    }

    /** Removes the entry, but only while it still holds this intent's request key. */
    void settle(Intent intent) throws Exception {
        synchronized (LOCK) {
            Intent stored = unresolved(intent.user);
            if (stored == null || !stored.key.equals(intent.key)) return;
            AtomicFile file = file(intent.user);
            file.delete();
            SupportTicketClient.require(unresolved(intent.user) == null);
        }
    }

    /**
     * Returns null only when no part of the user's entry exists. An entry that exists but is
     * unreadable or malformed throws, so it is never mistaken for a settled one.
     */
    Intent unresolved(String user) throws Exception {
        synchronized (LOCK) {
            AtomicFile file = file(user);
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
                    SupportTicketClient.require(output.size() + count <= 4096);
                    output.write(buffer, 0, count);
                }
                bytes = output.toByteArray();
            } catch (FileNotFoundException absent) {
                if (base.exists() || new File(base + ".bak").exists()
                        || new File(base + ".new").exists()) throw absent;
                return null;
            }
            JsonObject record = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            SupportTicketClient.require(record.size() == 5
                    && "SUPPORT_TICKET_V1".equals(record.get("version").getAsString())
                    && user.equals(record.get("user").getAsString()));
            String ticket = record.get("ticket").isJsonNull() ? null : record.get("ticket").getAsString();
            String action = record.get("action").getAsString();
            String key = record.get("key").getAsString();
            SupportTicketClient.require(SupportTicketClient.key(key)
                    && (ticket == null || SupportTicketClient.id(ticket))
                    && Arrays.asList("OPEN", "REPLY", "REOPEN", "ATTACH").contains(action));
            return new Intent(user, ticket, action, key);
        }
    }

    private AtomicFile file(String user) throws Exception {
        SupportTicketClient.require(SupportTicketClient.id(user));
        return new AtomicFile(new File(dir, "support-ticket-v1-" + SupportTicketClient.hexBytes(
                MessageDigest.getInstance("SHA-256").digest(user.getBytes(StandardCharsets.UTF_8)))));
    }

    private static void regular(File file) throws Exception {
        try {
            SupportTicketClient.require(OsConstants.S_ISREG(Os.lstat(file.getAbsolutePath()).st_mode));
        } catch (ErrnoException missing) {
            if (missing.errno != OsConstants.ENOENT) throw missing;
        }
    }
}
