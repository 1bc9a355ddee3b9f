/*
 * Keeps one viewer session's access and refresh token pair in a durable store and moves it through
 * a state machine. Restore or install reads the stored pair, and server verification promotes it
 * to READY. Refresh rotates the pair behind a durable fence, and logout clears it locally before
 * revoking it on the server. Network and verifier calls run outside the lock, and their results
 * apply only if the captured epoch and state still match and the store still holds the expected
 * pair. Tokens of replaced, refreshed or logged-out pairs are kept as SHA-256 digests so they
 * cannot be installed again.
 */
package com.drabedex.viewer.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public final class ViewerSessionOwner {
    public interface InvalidationListener { void invalidate(); }
    public interface SessionVerifier { boolean verify(Pair pair) throws Exception; }
    public interface BoundDeviceID { String current() throws Exception; }
    public interface PreparedRefresh { RefreshReply send() throws Exception; }

    public interface RefreshGateway {
        RefreshReply rotate(String refreshToken, String boundDeviceID) throws Exception;
        /**
         * Rotation is deferred until send is called, so refresh can write its fence between
         * prepare and send; a failure inside prepare happens before any fence exists.
         */
        default PreparedRefresh prepare(String refreshToken, String boundDeviceID) throws Exception {
            return () -> rotate(refreshToken, boundDeviceID);
        }
    }
    public interface AtomicPairStore {
        Record read() throws Exception;
        void replaceFromTrustedIssuer(Pair pair) throws Exception;
        /**
         * Marks the stored pair as fenced, meaning a rotation or logout has started for it;
         * restore reports a fenced row as FENCED instead of verifying it.
         */
        void beginRefreshFence(Pair expected) throws Exception;
        void completeRefresh(Pair expected, Pair replacement) throws Exception;
        void clear() throws Exception;
        /**
         * A store that does not override this throws here; refresh catches it, so a REJECTED reply
         * then ends in STORAGE_UNAVAILABLE instead of EXITED.
         */
        default void clearRejected(Pair expected) throws Exception {
            throw new UnsupportedOperationException("conditional rejected refresh removal unavailable");
        }
    }
    public interface LogoutGateway { boolean revoke(String accessToken) throws Exception; }

    public enum State { RESTORE_REQUIRED, VERIFYING, READY, REFRESHING, ISOLATED, EXITED, STORAGE_UNAVAILABLE }
    public enum Outcome { READY, RESTORE_REQUIRED, FENCED, BLOCKED, BUSY, OUTCOME_UNKNOWN, REJECTED, SUPERSEDED, UNAVAILABLE, STORAGE_UNAVAILABLE }

    /**
     * A token is "at_" (or "rt_" for refresh tokens) plus 42 letters, digits, '_' or '-', then one
     * final character from the listed set, 46 characters in all; the Pair constructor rejects
     * anything else.
     */
    private static final Pattern ACCESS = Pattern.compile("at_[A-Za-z0-9_-]{42}[AEIMQUYcgkosw048]");
    private static final Pattern REFRESH = Pattern.compile("rt_[A-Za-z0-9_-]{42}[AEIMQUYcgkosw048]");

    public static final class Pair {
        public final String accessToken, refreshToken;
        public Pair(String accessToken, String refreshToken) {
            if (accessToken == null || refreshToken == null || !ACCESS.matcher(accessToken).matches() || !REFRESH.matcher(refreshToken).matches()) {
                throw new IllegalArgumentException("invalid session pair");
            }
            this.accessToken = accessToken; this.refreshToken = refreshToken;
        }
        @Override public boolean equals(Object o) {
            return o instanceof Pair value && accessToken.equals(value.accessToken) && refreshToken.equals(value.refreshToken);
        }
        @Override public int hashCode() { return 31 * accessToken.hashCode() + refreshToken.hashCode(); }
        /**
         * Redacted so that logging a pair never prints its tokens.
         */
        @Override public String toString() { return "ViewerSessionPair[redacted]"; }
    }
    /**
     * Only a success reply carries a replacement, and it cannot be null; refresh reads kind
     * directly to choose a branch.
     */
    public static final class RefreshReply {
        private enum Kind { SUCCESS, REJECTED, UNKNOWN }
        private final Kind kind; private final Pair replacement;
        private RefreshReply(Kind kind, Pair replacement) { this.kind = kind; this.replacement = replacement; }
        public static RefreshReply success(Pair replacement) {
            if (replacement == null) throw new IllegalArgumentException("missing complete rotated pair");
            return new RefreshReply(Kind.SUCCESS, replacement);
        }
        public static RefreshReply rejected() { return new RefreshReply(Kind.REJECTED, null); }
        public static RefreshReply unknown() { return new RefreshReply(Kind.UNKNOWN, null); }
    }
    public static final class LogoutResult { public final boolean localCleared, serverRevoked; private LogoutResult(boolean l, boolean s) { localCleared=l; serverRevoked=s; } }
    /**
     * A fence without a pair is refused, so a null pair always means an unfenced, empty row.
     */
    public static final class Record {
        public final Pair pair; public final boolean refreshFenced;
        public Record(Pair pair, boolean refreshFenced) {
            if (pair == null && refreshFenced) throw new IllegalArgumentException("fence without pair");
            this.pair = pair; this.refreshFenced = refreshFenced;
        }
    }

    private final AtomicPairStore store;
    private final BoundDeviceID device;
    private final RefreshGateway refreshGateway;
    private final SessionVerifier verifier;
    private final LogoutGateway logoutGateway;
    private final List<InvalidationListener> listeners = new ArrayList<>();
    private State state = State.RESTORE_REQUIRED;
    /**
     * Incremented by close; work done outside the lock keeps the value it captured and discards
     * its result once this has moved on.
     */
    private long epoch;
    /**
     * logoutBarrier blocks restore and refresh after a logout whose local clear failed, until a
     * pair is installed; notifying is true while listeners run, so reentrant calls from a listener
     * get BUSY or null.
     */
    private boolean logoutBarrier, notifying;
    /**
     * invalidatedPair holds the last pair fenced by refresh or captured by logout; install uses it
     * to tell "logout barrier with nothing ever captured" apart from a known prior pair.
     */
    private Pair ready, invalidatedPair;
    /**
     * Only digests are kept, so invalidated tokens stay blockable without holding them in memory.
     */
    private final Set<String> invalidatedTokenDigests = new HashSet<>();

    public ViewerSessionOwner(AtomicPairStore store, BoundDeviceID device, RefreshGateway refreshGateway, SessionVerifier verifier, LogoutGateway logoutGateway) {
        if (store == null || device == null || refreshGateway == null || verifier == null || logoutGateway == null) {
            throw new IllegalArgumentException("missing session owner dependency");
        }
        this.store = store; this.device = device; this.refreshGateway = refreshGateway; this.verifier = verifier; this.logoutGateway = logoutGateway;
    }
    public synchronized void addInvalidationListener(InvalidationListener listener) {
        if (listener == null) throw new IllegalArgumentException("missing invalidation listener");
        listeners.add(listener);
    }
    public synchronized State state() { return state; }
    /**
     * Returns the pair only while READY and not notifying or behind a barrier, and only if the
     * store still holds the same pair unfenced; a mismatch or read failure isolates the owner and
     * fires listeners.
     */
    public synchronized Pair currentReadyPair() {
        if (state != State.READY || notifying || logoutBarrier) return null;
        try { if (same(store.read(), ready, false)) return ready; }
        catch (Exception ignored) {}
        close(State.ISOLATED); return null;
    }

    /**
     * The store is read and the state moves to VERIFYING under the lock, then verification runs
     * outside it. An empty store ends as EXITED/BLOCKED, and a fenced row ends as ISOLATED/FENCED
     * because an interrupted rotation or logout left it.
     */
    public Outcome restore() {
        Pair expected; long request;
        synchronized (this) {
            if (notifying || state == State.REFRESHING || state == State.VERIFYING) return Outcome.BUSY;
            if (logoutBarrier) return Outcome.BLOCKED;
            Record rec;
            try { rec = store.read(); } catch(Exception ignored) { close(State.STORAGE_UNAVAILABLE); return Outcome.STORAGE_UNAVAILABLE; }
            if (rec == null || rec.pair == null) { close(State.EXITED); return Outcome.BLOCKED; }
            if (rec.refreshFenced) { close(State.ISOLATED); return Outcome.FENCED; }
            request=close(State.VERIFYING); expected=rec.pair;
        }
        return verifyExpected(expected,request);
    }

    /**
     * Refuses a pair that shares either token with the stored pair or with any invalidated pair.
     * It also refuses any pair while a logout barrier is set with nothing stored and nothing
     * captured. Success leaves RESTORE_REQUIRED, so restore must verify the pair before READY.
     */
    public synchronized Outcome installUnverifiedPair(Pair replacement) {
        if (notifying) return Outcome.BUSY;
        if (replacement == null) return Outcome.BLOCKED;
        Record old;
        Pair current;
        try {
            old = store.read();
            current = old == null ? null : old.pair;
        } catch (Exception ignored) {
            close(State.STORAGE_UNAVAILABLE);
            return Outcome.STORAGE_UNAVAILABLE;
        }
        if (sharesToken(replacement, current)
                || sharesInvalidatedToken(replacement)
                || (logoutBarrier && current == null && invalidatedPair == null)) {
            return Outcome.BLOCKED;
        }
        // The outgoing pair's tokens are remembered before the write, so they stay blocked even if
        // the write fails.
        rememberInvalidated(current);
        close(State.ISOLATED);
        try {
            store.replaceFromTrustedIssuer(replacement);
            // Reading back confirms the write is durable and unfenced; any failure here leaves
            // STORAGE_UNAVAILABLE.
            if (!same(store.read(), replacement, false)) {
                throw new IllegalStateException("pair replacement not durable");
            }
            logoutBarrier = false;
            state = State.RESTORE_REQUIRED;
            return Outcome.RESTORE_REQUIRED;
        } catch (Exception ignored) {
            state = State.STORAGE_UNAVAILABLE;
            return Outcome.STORAGE_UNAVAILABLE;
        }
    }

    public Outcome refresh() { return refresh(false); }
    /** Refreshes starting from the durable pair rather than the in-memory READY pair. */
    public Outcome refreshStoredPair() { return refresh(true); }

    /**
     * Under the lock it captures the expected pair. The READY path needs the store to still hold
     * ready unfenced, while the stored-pair path takes any unfenced stored pair whose tokens were
     * never invalidated. It then gets the device ID, prepares, fences durably, sends, and applies
     * the reply. Each step is checked against the captured epoch.
     */
    private Outcome refresh(boolean recoveringStoredPair) {
        Pair expected; long request;
        synchronized (this) {
            if (notifying || state == State.REFRESHING || state == State.VERIFYING) return Outcome.BUSY;
            if (logoutBarrier) return Outcome.BLOCKED;
            if (!recoveringStoredPair && state != State.READY) return Outcome.BLOCKED;
            Record rec;
            try { rec = store.read(); } catch(Exception ignored) { close(State.STORAGE_UNAVAILABLE); return Outcome.STORAGE_UNAVAILABLE; }
            if (recoveringStoredPair) {
                if (rec == null || rec.pair == null || rec.refreshFenced || sharesInvalidatedToken(rec.pair)) {
                    return Outcome.BLOCKED;
                }
                expected = rec.pair;
            } else if (!same(rec, ready, false)) { close(State.ISOLATED); return Outcome.BLOCKED; }
            else expected = ready;
            request=close(State.REFRESHING);
        }
        String bound;
        // Isolates only if this request is still current; a later close has already moved the
        // state on.
        try { bound=device.current(); } catch(Exception ignored) { isolateIfCurrent(request); return Outcome.UNAVAILABLE; }
        if (!validDeviceID(bound)) { isolateIfCurrent(request); return Outcome.UNAVAILABLE; }
        PreparedRefresh prepared;
        try { prepared=refreshGateway.prepare(expected.refreshToken,bound); if(prepared==null) throw new IllegalStateException(); }
        catch(Exception ignored) {
            // No fence exists yet, so the pair is still usable: if the store still holds it, the
            // owner returns to READY (or RESTORE_REQUIRED on the stored-pair path) and reports
            // UNAVAILABLE.
            synchronized(this){ if(epoch!=request || state!=State.REFRESHING) return Outcome.SUPERSEDED; try { if (!same(store.read(), expected, false)) { close(State.ISOLATED); return Outcome.SUPERSEDED; } if (recoveringStoredPair) state=State.RESTORE_REQUIRED; else { ready=expected; state=State.READY; } } catch(Exception ignored2){ close(State.STORAGE_UNAVAILABLE); return Outcome.STORAGE_UNAVAILABLE; } }
            return Outcome.UNAVAILABLE;
        }
        // The old tokens are marked invalidated and the row is fenced before the send, because the
        // send may consume the refresh token; a failure between here and completion leaves a
        // fenced row that restore reports as FENCED.
        synchronized(this){ if(epoch!=request || state!=State.REFRESHING) return Outcome.SUPERSEDED; invalidatedPair = expected; rememberInvalidated(expected); try { store.beginRefreshFence(expected); if(!same(store.read(),expected,true)) throw new IllegalStateException("refresh fence not durable"); } catch(Exception ignored){ close(State.STORAGE_UNAVAILABLE); return Outcome.STORAGE_UNAVAILABLE; } }
        // A failed send leaves the server outcome unknown, so the fence stays and the owner
        // isolates.
        RefreshReply reply; try { reply=prepared.send(); } catch(Exception ignored){ isolateIfCurrent(request); return Outcome.OUTCOME_UNKNOWN; }
        // UNKNOWN or null isolates without touching the fenced row. REJECTED checks that the
        // fenced row is still the expected pair, clears it conditionally, and confirms the row is
        // empty before EXITED.
        synchronized(this){ if(epoch!=request || state!=State.REFRESHING) return Outcome.SUPERSEDED; if(reply==null || reply.kind==RefreshReply.Kind.UNKNOWN){state=State.ISOLATED; return Outcome.OUTCOME_UNKNOWN;} if(reply.kind==RefreshReply.Kind.REJECTED){try{ if(!same(store.read(),expected,true)) throw new IllegalStateException("fenced pair changed"); store.clearRejected(expected); Record rejected=store.read(); if(rejected!=null&&(rejected.pair!=null||rejected.refreshFenced)) throw new IllegalStateException("rejected pair not cleared"); state=State.EXITED;}catch(Exception ignored){state=State.STORAGE_UNAVAILABLE; return Outcome.STORAGE_UNAVAILABLE;} return Outcome.REJECTED;}
            // A replacement that reuses either old token is not a real rotation and is handled
            // like an unknown outcome.
            if(reply.replacement==null || reply.replacement.accessToken.equals(expected.accessToken) || reply.replacement.refreshToken.equals(expected.refreshToken)){state=State.ISOLATED; return Outcome.OUTCOME_UNKNOWN;}
            // completeRefresh swaps the fenced old pair for the replacement, which must read back
            // unfenced. VERIFYING is set without close, so the epoch stays equal to request and
            // verifyExpected accepts it.
            try{ if(!same(store.read(),expected,true)) throw new IllegalStateException("fenced pair changed"); store.completeRefresh(expected,reply.replacement); if(!same(store.read(),reply.replacement,false)) throw new IllegalStateException("rotation not durable"); }catch(Exception ignored){state=State.STORAGE_UNAVAILABLE; return Outcome.STORAGE_UNAVAILABLE;} state=State.VERIFYING; }
        return verifyExpected(reply.replacement,request);
    }

    /**
     * Under the lock it sets the barrier and isolates, capturing ready first because close nulls
     * it. It fences the durable pair, or falls back to the in-memory pair if the store is
     * unreadable, then clears and checks that the row is empty. Fence failures are ignored, and
     * only the clear result sets localCleared and whether the barrier stays. While listeners are
     * being notified it returns (false, false) and changes nothing.
     */
    public LogoutResult logout() {
        Pair captured; boolean locallyCleared;
        synchronized(this){ if(notifying) return new LogoutResult(false,false); logoutBarrier=true; Pair ready=this.ready; close(State.ISOLATED); Pair durable=null; Record priorRow=null; try{ priorRow=store.read(); durable=priorRow==null?null:priorRow.pair; }catch(Exception ignored){} captured=durable!=null?durable:ready; if(captured!=null){ invalidatedPair=captured; rememberInvalidated(captured); } if(durable!=null){ try{ if(!priorRow.refreshFenced) store.beginRefreshFence(durable); if(!same(store.read(),durable,true)) throw new IllegalStateException("logout fence not durable"); }catch(Exception ignored){} } try{ store.clear(); Record cleared=store.read(); locallyCleared=cleared==null || (cleared.pair==null && !cleared.refreshFenced); }catch(Exception ignored){locallyCleared=false;} logoutBarrier = !locallyCleared; state = locallyCleared ? State.EXITED : State.STORAGE_UNAVAILABLE; }
        // Revocation happens after the local transition, outside the lock.
        boolean revoked=false; if(captured!=null){try{revoked=logoutGateway.revoke(captured.accessToken);}catch(Exception ignored){}}
        // serverRevoked is false when nothing was captured or revoke threw.
        return new LogoutResult(locallyCleared,revoked);
    }

    /**
     * The verifier runs outside the lock, and its result applies only if the epoch and VERIFYING
     * are unchanged and the store still holds the pair unfenced. A throw becomes
     * ISOLATED/UNAVAILABLE, and false becomes ISOLATED/REJECTED.
     */
    private Outcome verifyExpected(Pair expected, long request) {
        boolean ok; try { ok=verifier.verify(expected); } catch(Exception ignored){ isolateIfCurrent(request); return Outcome.UNAVAILABLE; }
        synchronized(this){ if(epoch!=request || state!=State.VERIFYING) return Outcome.SUPERSEDED; try { if(!same(store.read(),expected,false)) { close(State.ISOLATED); return Outcome.SUPERSEDED; } } catch(Exception ignored){ close(State.STORAGE_UNAVAILABLE); return Outcome.STORAGE_UNAVAILABLE; } if(!ok) { state=State.ISOLATED; return Outcome.REJECTED; } ready=expected; state=State.READY; return Outcome.READY; }
    }
    private synchronized void isolateIfCurrent(long request){ if(epoch==request && (state==State.REFRESHING||state==State.VERIFYING)){ state=State.ISOLATED; ready=null; } }
    /**
     * Listeners are iterated over a copy, and their runtime exceptions are swallowed so one
     * failing listener cannot stop the others or leave notifying set. The returned epoch is what
     * callers capture to detect later changes.
     */
    private long close(State newState) {
        epoch++; ready=null; state=newState; notifying=true;
        try { for (InvalidationListener listener : new ArrayList<>(listeners)) { try { listener.invalidate(); } catch(RuntimeException ignored) {} } }
        finally { notifying=false; }
        return epoch;
    }
    /**
     * The fence flag must match exactly, so an unfenced check fails on a fenced row and the
     * reverse holds too.
     */
    private static boolean same(Record rec, Pair expected, boolean fenced){ return rec!=null && rec.refreshFenced==fenced && expected!=null && expected.equals(rec.pair); }
    private static boolean sharesToken(Pair replacement, Pair current) {
        return current != null && (replacement.accessToken.equals(current.accessToken)
                || replacement.refreshToken.equals(current.refreshToken));
    }
    private void rememberInvalidated(Pair pair) {
        if (pair == null) return;
        invalidatedTokenDigests.add(digest(pair.accessToken));
        invalidatedTokenDigests.add(digest(pair.refreshToken));
    }
    private boolean sharesInvalidatedToken(Pair replacement) {
        return invalidatedTokenDigests.contains(digest(replacement.accessToken))
                || invalidatedTokenDigests.contains(digest(replacement.refreshToken));
    }
    /**
     * Lowercase hex of the SHA-256 of the token's ASCII bytes, always 64 characters.
     */
    private static String digest(String token) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(token.getBytes(StandardCharsets.US_ASCII));
            char[] hex = new char[bytes.length * 2];
            String alphabet = "0123456789abcdef";
            for (int i = 0; i < bytes.length; i++) {
                int value = bytes[i] & 0xff;
                hex[i * 2] = alphabet.charAt(value >>> 4);
                hex[i * 2 + 1] = alphabet.charAt(value & 0x0f);
            }
            return new String(hex);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
    }
    /**
     * Accepts 1 to 255 characters, each printable ASCII other than space (0x21 to 0x7e).
     */
    private static boolean validDeviceID(String value){if(value==null||value.isEmpty()||value.length()>255)return false;for(int i=0;i<value.length();i++){char c=value.charAt(i);if(c<0x21||c>0x7e)return false;}return true;}
}
