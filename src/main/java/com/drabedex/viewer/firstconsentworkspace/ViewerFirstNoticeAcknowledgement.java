/*
 * Derives a 64-character lowercase hex scope from a SHA-256 hash of a zone identity, a USER or
 * GUEST mode and one or more owner strings, then stores or compares that scope as the bytes of one
 * record. acknowledge writes the record, syncs the directory and reads the record back to confirm
 * it, while acknowledged compares the scope with the stored bytes. One static lock serializes both
 * methods across all instances. Leftover .new or .bak companions, or a record that is not a
 * regular entry, make either method throw.
 */
package com.drabedex.viewer.firstconsentworkspace;

import com.drabedex.viewer.data.ContentReportLocalStore;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

/** Records and checks the first notice acknowledgement for one validated scope. */
public final class ViewerFirstNoticeAcknowledgement {
    static final String RECORD = "first_notice_ack_v1";
    private static final Object LOCK = new Object();
    private final ContentReportLocalStore.Records records;

    public ViewerFirstNoticeAcknowledgement(File noBackupDirectory) {
        this(new ContentReportLocalStore.AndroidRecords(noBackupDirectory));
    }

    /**
     * Package-private entry that accepts any Records implementation and rejects null at once.
     */
    ViewerFirstNoticeAcknowledgement(ContentReportLocalStore.Records records) {
        if (records == null) throw new IllegalArgumentException("missing notice records");
        this.records = records;
    }

    public static String scope(String zoneIdentity, String mode, String... owners)
            throws IOException {
        if (zoneIdentity == null || zoneIdentity.isEmpty()
                || (!"USER".equals(mode) && !"GUEST".equals(mode))
                || owners == null || owners.length == 0) {
            throw new IOException("incomplete notice scope");
        }
        StringBuilder value = new StringBuilder("drabeDex:FIRST_NOTICE:v1\0")
                .append(zoneIdentity).append('\0').append(mode);
        for (String owner : owners) {
            // Owners containing a NUL are rejected because NUL separates the fields; otherwise a
            // single owner "a\0b" would hash the same as the two owners "a" and "b".
            if (owner == null || owner.isEmpty() || owner.indexOf(0) >= 0) {
                throw new IOException("incomplete notice scope");
            }
            value.append('\0').append(owner);
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(value.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder encoded = new StringBuilder();
            // Each of the 32 hash bytes becomes two hex digits, giving the 64 characters that
            // valid() requires.
            for (byte b : hash) encoded.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return encoded.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IOException(error);
        }
    }

    public boolean acknowledged(String scope) throws Exception {
        valid(scope);
        synchronized (LOCK) {
            if (!clean()) return false;
            return Arrays.equals(
                    scope.getBytes(StandardCharsets.US_ASCII),
                    records.read(RECORD)
            );
        }
    }

    public void acknowledge(String scope) throws Exception {
        valid(scope);
        byte[] digest = scope.getBytes(StandardCharsets.US_ASCII);
        synchronized (LOCK) {
            // The result is ignored here, but a leftover companion or an invalid record still
            // throws before anything is written.
            clean();
            records.write(RECORD, digest);
            records.syncDirectory();
            // The write counts only if the record reads back byte-for-byte with no companions
            // left; otherwise the caller gets an IOException.
            if (!clean() || !Arrays.equals(digest, records.read(RECORD))) {
                throw new IOException("unconfirmed notice acknowledgement");
            }
        }
    }

    private boolean clean() throws Exception {
        if (records.exists(RECORD + ".new") || records.exists(RECORD + ".bak")) {
            throw new IOException("unresolved notice persistence");
        }
        boolean present = records.exists(RECORD);
        if (present && !records.regular(RECORD)) throw new IOException("invalid notice record");
        return present;
    }

    private static void valid(String scope) throws IOException {
        if (scope == null || !scope.matches("[0-9a-f]{64}")) {
            throw new IOException("invalid notice scope");
        }
    }
}
