/*
 * Keeps SHA-256 digests of a session's token pair from before and after a refresh, together with
 * the old and new revision numbers, so a later check can confirm that a given pair and revision
 * match what was last recorded. The token digests and the revision pair can be checked separately,
 * and the snapshot callable runs under this object's monitor.
 */
package com.drabedex.viewer.sessionworkspace;

import com.drabedex.viewer.security.ViewerSessionOwner;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.Callable;

final class SessionRefreshFlight {
    private byte[] previous;
    private byte[] replacement;
    /**
     * -1 marks that nothing has been remembered yet.
     */
    private long revision = -1L;
    private volatile RevisionProof proof;

    synchronized <T> T capture(Callable<T> snapshot) throws Exception {
        return snapshot.call();
    }

    void remember(ViewerSessionOwner.Pair before, ViewerSessionOwner.Pair after,
                  long oldRevision, long newRevision) throws Exception {
        // Only digests are kept, not raw tokens.
        previous = digest(before);
        replacement = digest(after);
        revision = newRevision;
        proof = new RevisionProof(oldRevision, newRevision);
    }

    boolean isPublishedRevision(long before, long after) {
        // The volatile field is read once, so before and after come from the same remember call.
        RevisionProof p = proof;
        return p != null && p.before == before && p.after == after;
    }

    boolean isPublished(ViewerSessionOwner.Pair before, ViewerSessionOwner.Pair after,
                        long currentRevision) throws Exception {
        // The revision and both digests must all match, and MessageDigest.isEqual compares the
        // digests without stopping early.
        return revision == currentRevision && previous != null && replacement != null
                && MessageDigest.isEqual(previous, digest(before))
                && MessageDigest.isEqual(replacement, digest(after));
    }

    private static byte[] digest(ViewerSessionOwner.Pair pair) throws Exception {
        if (pair == null) throw new IllegalArgumentException("missing pair");
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        // With US_ASCII, getBytes turns characters it cannot map into '?', so such tokens can hash
        // alike.
        sha.update(pair.accessToken.getBytes(StandardCharsets.US_ASCII));
        // separator keeps the boundary between the two tokens unambiguous
        sha.update((byte) 0);
        return sha.digest(pair.refreshToken.getBytes(StandardCharsets.US_ASCII));
    }

    private static final class RevisionProof {
        final long before;
        final long after;
        RevisionProof(long before, long after) {
            this.before = before;
            this.after = after;
        }
    }
}
