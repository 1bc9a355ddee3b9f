package com.drabedex.viewer.security;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import com.drabedex.viewer.data.CurrentSessionRestoreClient;
import com.drabedex.viewer.data.FavoriteAccountPager;
import com.drabedex.viewer.sessionworkspace.SessionWorkspaceRuntime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * The app's one durable session: the access and refresh pair held by SessionPairStore in a
 * no-backup file, sealed with an AndroidKeyStore AES key. Every change bumps and publishes the
 * SessionPairChanges revision. All instances of one app share one SessionPairStore, whose monitor
 * guards each check-then-write; listeners are told after that monitor is released.
 */
public final class AndroidSessionStore {
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "drabedex.viewer.session_pair.v1";
    private static final String FILE_NAME = "viewer_session_pair_v1.enc";
    /** Larger than any valid record; SessionPairStore checks the exact layout. */
    private static final int MAX_RECORD_BYTES = 1024;
    private static final Object STORES = new Object();
    private static final Object KEY_LOCK = new Object();
    private static File sharedDirectory;
    private static SessionPairStore shared;

    private final Context context;

    public AndroidSessionStore(Context context) {
        if (context == null) throw new IllegalArgumentException("missing session context");
        Context application = context.getApplicationContext();
        this.context = application == null ? context : application;
    }

    /** The current pair, null when signed out; a fenced or unreadable record throws. */
    public SessionPairStore.SessionPair read() throws SessionPairStore.SessionException {
        return store().read();
    }

    /** A reader that decrypts again only when the stored bytes or the key change. */
    public CurrentPairReader currentPairReader() {
        SessionPairStore store = store();
        return new CurrentPairReader(store, store.newReadProof());
    }

    public static final class CurrentPairReader {
        private final SessionPairStore store;
        private final SessionPairStore.ReadProof proof;

        private CurrentPairReader(SessionPairStore store, SessionPairStore.ReadProof proof) {
            this.store = store;
            this.proof = proof;
        }

        public SessionPairStore.SessionPair read() throws SessionPairStore.SessionException {
            return store.read(proof);
        }

        @Override public String toString() { return "CurrentPairReader[redacted]"; }
    }

    /** The exact stored record, its decoded pair and the revision it was captured at. */
    public static final class LoginSnapshot {
        private final SessionPairStore.LoginSnapshot stored;
        final ViewerSessionOwner.Record record;
        final long revision;

        private LoginSnapshot(SessionPairStore.LoginSnapshot stored, long revision) {
            this.stored = stored;
            this.record = record(stored.record);
            this.revision = revision;
        }

        @Override public String toString() { return "AndroidLoginSnapshot[redacted]"; }
    }

    public LoginSnapshot captureForLogin() throws SessionPairStore.SessionException {
        SessionPairStore store = store();
        synchronized (store) {
            long revision = SessionPairChanges.revision();
            return new LoginSnapshot(store.captureForLogin(), revision);
        }
    }

    /** True while no change was published since capture and the stored bytes are the same. */
    public boolean isCurrentForLogin(LoginSnapshot expected) throws SessionPairStore.SessionException {
        SessionPairStore store = store();
        synchronized (store) {
            return expected != null && expected.revision == SessionPairChanges.revision()
                && store.isCurrentForLogin(expected.stored);
        }
    }

    /**
     * Installs a freshly issued pair only while the snapshot is current and commit grants it at
     * that moment. Returns the snapshot of the installed record, or null when refused.
     */
    public LoginSnapshot installLoginIfCurrent(LoginSnapshot expected, ViewerSessionOwner.Pair pair,
                                               BooleanSupplier commit) throws Exception {
        SessionPairStore store = store();
        SessionPairStore.LoginSnapshot[] installed = new SessionPairStore.LoginSnapshot[1];
        long revision = change(store, false,
            () -> expected != null && pair != null && commit != null
                && expected.revision == SessionPairChanges.revision()
                && store.isCurrentForLogin(expected.stored) && commit.getAsBoolean(),
            () -> installed[0] = store.replaceFromTrustedIssuerIfCurrent(
                expected.stored, pair.accessToken, pair.refreshToken));
        return revision < 0 || installed[0] == null ? null : new LoginSnapshot(installed[0], revision);
    }

    /**
     * Clears the unfenced expected pair if the revision is still expectedRevision and the guard
     * admits the write. Returns the new revision, or -1 when nothing was changed.
     */
    public long clearIfCurrent(ViewerSessionOwner.Pair expected, long expectedRevision,
                               BooleanSupplier beforePublish) throws Exception {
        SessionPairStore store = store();
        return change(store, false,
            () -> admits(store, expected, false, expectedRevision, beforePublish), store::clear);
    }

    /** Fences the unfenced expected pair for a workspace refresh; -1 when refused. */
    public long beginWorkspaceRefreshIfCurrent(ViewerSessionOwner.Pair expected, long expectedRevision,
                                               BooleanSupplier beforePublish) throws Exception {
        SessionPairStore store = store();
        return change(store, true,
            () -> admits(store, expected, false, expectedRevision, beforePublish),
            () -> store.beginRefreshFence(expected.accessToken, expected.refreshToken));
    }

    /** Replaces the fenced expected pair with the rotated one; -1 when refused. */
    public long completeWorkspaceRefreshIfCurrent(ViewerSessionOwner.Pair expected,
                                                  ViewerSessionOwner.Pair replacement,
                                                  long expectedRevision,
                                                  BooleanSupplier beforePublish) throws Exception {
        SessionPairStore store = store();
        return change(store, true,
            () -> replacement != null
                && admits(store, expected, true, expectedRevision, beforePublish),
            () -> store.completeRefresh(expected.accessToken, expected.refreshToken,
                replacement.accessToken, replacement.refreshToken));
    }

    /** Clears the fenced expected pair after the server rejected its refresh; -1 when refused. */
    public long clearRejectedWorkspaceRefreshIfCurrent(ViewerSessionOwner.Pair expected,
                                                       long expectedRevision,
                                                       BooleanSupplier beforePublish) throws Exception {
        SessionPairStore store = store();
        return change(store, false,
            () -> admits(store, expected, true, expectedRevision, beforePublish), store::clear);
    }

    /**
     * Drops any stored pair, readable or not, so the app continues as a guest. Refused (false)
     * when the revision moved on from observedRevision or commit does not grant it.
     */
    public boolean leaveForGuest(long observedRevision, BooleanSupplier commit) throws Exception {
        SessionPairStore store = store();
        long revision;
        Exception failure = null;
        synchronized (store) {
            if (commit == null || SessionPairChanges.revision() != observedRevision
                || !commit.getAsBoolean()) return false;
            boolean present;
            try {
                present = store.readRecord() != null;
            } catch (SessionPairStore.SessionException unreadable) {
                present = true;
            }
            if (!present) return true;
            revision = begin();
            try {
                store.clear();
            } catch (Exception exception) {
                failure = exception;
            }
        }
        publish(revision, false, failure);
        return true;
    }

    /** The pair as ViewerSessionOwner sees it; each write is published. */
    public ViewerSessionOwner.AtomicPairStore ownerPairStore() {
        SessionPairStore store = store();
        return new ViewerSessionOwner.AtomicPairStore() {
            @Override public ViewerSessionOwner.Record read() throws Exception {
                SessionPairStore.StoredRecord stored = store.readRecord();
                return stored == null ? null : record(stored);
            }

            @Override public void replaceFromTrustedIssuer(ViewerSessionOwner.Pair pair) throws Exception {
                require(pair);
                change(store, false, () -> true,
                    () -> store.replaceFromTrustedIssuer(pair.accessToken, pair.refreshToken));
            }

            @Override public void beginRefreshFence(ViewerSessionOwner.Pair expected) throws Exception {
                require(expected);
                change(store, true, () -> true,
                    () -> store.beginRefreshFence(expected.accessToken, expected.refreshToken));
            }

            @Override public void completeRefresh(ViewerSessionOwner.Pair expected,
                                                  ViewerSessionOwner.Pair replacement) throws Exception {
                require(expected);
                require(replacement);
                change(store, true, () -> true,
                    () -> store.completeRefresh(expected.accessToken, expected.refreshToken,
                        replacement.accessToken, replacement.refreshToken));
            }

            @Override public void clear() throws Exception {
                change(store, false, () -> true, store::clear);
            }

            @Override public void clearRejected(ViewerSessionOwner.Pair expected) throws Exception {
                if (change(store, false, () -> matches(store.readRecord(), expected, true),
                    store::clear) < 0) {
                    throw new IllegalStateException("rejected pair no longer stored");
                }
            }
        };
    }

    /**
     * Reads the current pair as Favorites tokens; refreshRead rotates the expected pair through
     * the session workspace and returns the published replacement, or null.
     */
    public CurrentSessionRestoreClient.RefreshableSessionSource favoriteSessionProvider() {
        return new CurrentSessionRestoreClient.RefreshableSessionSource() {
            @Override public FavoriteAccountPager.Tokens current() throws Exception {
                SessionPairStore.SessionPair pair = read();
                return pair == null ? null : new FavoriteAccountPager.Tokens(pair.accessToken, pair.refreshToken);
            }

            @Override public FavoriteAccountPager.Tokens refreshRead(String staleAccess,
                                                                     String expectedRefresh) throws Exception {
                ViewerSessionOwner.Pair rotated = SessionWorkspaceRuntime.refreshRead(
                    context, new ViewerSessionOwner.Pair(staleAccess, expectedRefresh));
                return rotated == null ? null
                    : new FavoriteAccountPager.Tokens(rotated.accessToken, rotated.refreshToken);
            }
        };
    }

    /** Restores the signed-in identity for the current pair from the API at baseUrl. */
    public CurrentSessionRestoreClient currentSessionRestore(String baseUrl) {
        return new CurrentSessionRestoreClient(baseUrl, favoriteSessionProvider());
    }

    private interface Admission { boolean admit() throws Exception; }
    private interface Write { void run() throws Exception; }

    /**
     * Under the store monitor: admission, then the revision bump, then the write. The change is
     * published after the monitor is released, also when the write failed. Returns the new
     * revision, or -1 when admission refused.
     */
    private static long change(SessionPairStore store, boolean refresh, Admission admission,
                               Write write) throws Exception {
        long revision;
        Exception failure = null;
        synchronized (store) {
            if (!admission.admit()) return -1L;
            revision = begin();
            try {
                write.run();
            } catch (Exception exception) {
                failure = exception;
            }
        }
        publish(revision, refresh, failure);
        return revision;
    }

    private static void require(ViewerSessionOwner.Pair pair) {
        if (pair == null) throw new IllegalArgumentException("missing session pair");
    }

    private static long begin() {
        SessionPairChanges.beginMutation();
        return SessionPairChanges.revision();
    }

    private static void publish(long revision, boolean refresh, Exception failure) throws Exception {
        if (refresh && failure == null) SessionPairChanges.publishRefresh(revision);
        else SessionPairChanges.publish();
        if (failure != null) throw failure;
    }

    /** The guard runs last, so it is consulted only for a write that would otherwise proceed. */
    private static boolean admits(SessionPairStore store, ViewerSessionOwner.Pair expected, boolean fenced,
                                  long expectedRevision, BooleanSupplier guard) throws Exception {
        return expected != null && guard != null && SessionPairChanges.revision() == expectedRevision
            && matches(store.readRecord(), expected, fenced) && guard.getAsBoolean();
    }

    private static boolean matches(SessionPairStore.StoredRecord stored, ViewerSessionOwner.Pair expected,
                                   boolean fenced) {
        return stored != null && expected != null && stored.refreshFenced == fenced
            && stored.pair.accessToken.equals(expected.accessToken)
            && stored.pair.refreshToken.equals(expected.refreshToken);
    }

    private static ViewerSessionOwner.Record record(SessionPairStore.StoredRecord stored) {
        if (stored == null) return null;
        return new ViewerSessionOwner.Record(
            new ViewerSessionOwner.Pair(stored.pair.accessToken, stored.pair.refreshToken),
            stored.refreshFenced);
    }

    /** One SessionPairStore per no-backup directory, so every instance shares its monitor. */
    private SessionPairStore store() {
        File directory = context.getNoBackupFilesDir();
        if (directory == null) throw new IllegalStateException("secure session unavailable");
        synchronized (STORES) {
            if (shared == null || !directory.equals(sharedDirectory)) {
                byte[] binding = ("drabeDex:android:session-pair:v1:" + context.getPackageName())
                    .getBytes(StandardCharsets.UTF_8);
                shared = new SessionPairStore(new Records(directory), AndroidSessionStore::key, binding);
                sharedDirectory = directory;
            }
            return shared;
        }
    }

    /**
     * AES-256-GCM in the device key store, made on the first write. Reads never create a key, so
     * a record without its key stays unreadable instead of being opened with a fresh one.
     */
    private static SecretKey key(boolean create) throws GeneralSecurityException {
        synchronized (KEY_LOCK) {
            try {
                KeyStore keys = KeyStore.getInstance(KEYSTORE);
                keys.load(null);
                Key existing = keys.getKey(KEY_ALIAS, null);
                if (existing instanceof SecretKey) return (SecretKey) existing;
                if (existing != null || !create) return null;
                KeyGenerator generator = KeyGenerator.getInstance("AES", KEYSTORE);
                generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build());
                return generator.generateKey();
            } catch (IOException unavailable) {
                throw new GeneralSecurityException("session key unavailable");
            }
        }
    }

    /**
     * The record file. SessionPairStore calls it only under its own monitor, which serializes
     * every read, write and compare-and-replace in this process.
     */
    private static final class Records implements SessionPairStore.RecordStore {
        private final AtomicFile file;

        Records(File directory) {
            file = new AtomicFile(new File(directory, FILE_NAME));
        }

        @Override public byte[] read() throws Exception {
            File base = file.getBaseFile();
            if (!base.exists() && !new File(base.getPath() + ".bak").exists()) return null;
            byte[] value = file.readFully();
            if (value.length == 0 || value.length > MAX_RECORD_BYTES) {
                Arrays.fill(value, (byte) 0);
                throw new IOException("secure session unavailable");
            }
            return value;
        }

        @Override public void replace(byte[] record) throws Exception {
            FileOutputStream output = file.startWrite();
            try {
                output.write(record);
                file.finishWrite(output);
            } catch (IOException | RuntimeException failure) {
                file.failWrite(output);
                throw failure;
            }
        }

        @Override public void clear() {
            file.delete();
        }

        @Override public boolean compareAndReplace(byte[] expectedCurrent, byte[] replacement) throws Exception {
            byte[] current = read();
            try {
                if (!Arrays.equals(expectedCurrent, current)) return false;
            } finally {
                if (current != null) Arrays.fill(current, (byte) 0);
            }
            replace(replacement);
            return true;
        }
    }
}
