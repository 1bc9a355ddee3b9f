/*
 * Exercises AndroidSessionStore's conditional changes to its single stored session pair. Each
 * change takes a snapshot or revision observed earlier plus a callback returning a boolean. The
 * change happens only when nothing changed in between and the callback returns true.
 * SessionPairChanges.revision() is the shared counter that successful changes advance, so a stale
 * snapshot or revision is refused. Refusals return null, -1 or false, and in the cases checked
 * they leave the pair and the revision untouched.
 */
package com.drabedex.viewer.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.drabedex.viewer.ViewerTestRunner;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The one durable session: every conditional change refuses once another change came between. */
@RunWith(ViewerTestRunner.class)
public final class AndroidSessionStoreRulesTest {
    private final AndroidSessionStore store = new AndroidSessionStore(RuntimeEnvironment.getApplication());

    /**
     * pair('a') has access token "at_" + 42 'a' + "A", and its refresh token uses "rt_" in the
     * same way; distinct marks give distinct pairs.
     */
    private static ViewerSessionOwner.Pair pair(char mark) {
        String body = String.valueOf(mark).repeat(42);
        return new ViewerSessionOwner.Pair("at_" + body + "A", "rt_" + body + "A");
    }

    /**
     * Returns the stored access token, or null when no pair is stored; an unreadable stored pair
     * makes read() throw instead.
     */
    private String access() throws Exception {
        SessionPairStore.SessionPair current = store.read();
        return current == null ? null : current.accessToken;
    }

    @Test
    public void aLoginSnapshotGoesStaleAfterAnotherChange() throws Exception {
        AndroidSessionStore.LoginSnapshot empty = store.captureForLogin();
        // Clearing an absent record still counts as a change, so the empty snapshot goes stale
        // even though the stored state looks the same.
        store.ownerPairStore().clear(); // a change that leaves the same (absent) record
        assertEquals(false, store.isCurrentForLogin(empty));
        assertNull(store.installLoginIfCurrent(empty, pair('a'), () -> true));
        AndroidSessionStore.LoginSnapshot before = store.captureForLogin();
        // A callback returning false refuses the install, and nothing gets stored.
        assertNull(store.installLoginIfCurrent(before, pair('a'), () -> false));
        assertNull(access());
        AndroidSessionStore.LoginSnapshot installed = store.installLoginIfCurrent(before, pair('a'), () -> true);
        assertNotNull(installed);
        // The returned snapshot carries the revision the install produced, which is the current
        // one.
        assertEquals(SessionPairChanges.revision(), installed.revision);
        assertEquals(pair('a').accessToken, access());
        // The pre-install snapshot is stale now, so a second install is refused and pair a stays.
        assertNull(store.installLoginIfCurrent(before, pair('b'), () -> true));
        assertEquals(pair('a').accessToken, access());
    }

    @Test
    public void clearIfCurrentTouchesOnlyTheExpectedPairAtItsRevision() throws Exception {
        store.ownerPairStore().replaceFromTrustedIssuer(pair('a'));
        long revision = SessionPairChanges.revision();
        // A revision one behind, a different pair and a false callback are each refused with -1.
        assertEquals(-1L, store.clearIfCurrent(pair('a'), revision - 1, () -> true));
        assertEquals(-1L, store.clearIfCurrent(pair('b'), revision, () -> true));
        assertEquals(-1L, store.clearIfCurrent(pair('a'), revision, () -> false));
        // The refused clears left the revision where it was.
        assertEquals(revision, SessionPairChanges.revision());
        assertEquals(pair('a').accessToken, access());
        // Starting a refresh returns a new revision, and while the refresh is open read() throws.
        long fenced = store.beginWorkspaceRefreshIfCurrent(pair('a'), revision, () -> true);
        assertThrows(SessionPairStore.SessionException.class, this::access);
        // Even with the matching pair and the current revision, a clear is refused while the
        // refresh is open.
        assertEquals(-1L, store.clearIfCurrent(pair('a'), fenced, () -> true));
        // Completing the refresh at that revision rotates to pair b and returns the next revision.
        long rotated = store.completeWorkspaceRefreshIfCurrent(pair('a'), pair('b'), fenced, () -> true);
        assertEquals(pair('b').accessToken, access());
        // A successful clear returns a revision above the one it was given.
        assertEquals(true, store.clearIfCurrent(pair('b'), rotated, () -> true) > rotated);
        assertNull(access());
    }

    @Test
    public void leaveForGuestDropsEvenAnUnreadableSessionOnlyAtTheObservedRevision() throws Exception {
        // The record file the store keeps the pair in, inside the no-backup directory; its
        // existence is checked directly below.
        File record = new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "viewer_session_pair_v1.enc");
        store.ownerPairStore().replaceFromTrustedIssuer(pair('a'));
        // Overwriting it with 125 zero bytes leaves a record that read() cannot decode.
        Files.write(record.toPath(), new byte[125]);
        assertThrows(SessionPairStore.SessionException.class, this::access);
        long revision = SessionPairChanges.revision();
        // A stale revision and a false callback both refuse, and the unreadable file stays in
        // place.
        assertEquals(false, store.leaveForGuest(revision - 1, () -> true));
        assertEquals(false, store.leaveForGuest(revision, () -> false));
        assertEquals(true, record.exists());
        // At the observed revision, the store deletes the record it cannot read and advances the
        // revision.
        assertEquals(true, store.leaveForGuest(revision, () -> true));
        assertEquals(false, record.exists());
        assertEquals(true, SessionPairChanges.revision() > revision);
    }
}
