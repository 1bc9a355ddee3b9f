/*
 * Captures the identity behind an attribution entry and limits how long it stays usable. The
 * constructor reads the stored owner pair. When the runtime reports a user, it takes the member's
 * access token as bearer; otherwise it takes the guest journal's capability. It derives a subject
 * hash from identity fields plus a hash of the bearer. memory() decides validity from the closed
 * flag, an unchanged session-pair revision, the caller's lifetime supplier, the runtime's
 * in-memory state and a time budget checked on both the wall and elapsed-realtime clocks. close()
 * marks the owner closed and closes the runtime.
 */
package com.drabedex.viewer.attributionentryworkspace;

import android.content.Context;
import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.drabedex.viewer.data.GuestIdentityProtocol;
import com.drabedex.viewer.security.AndroidSessionStore;
import com.drabedex.viewer.security.GuestIdentityJournal;
import com.drabedex.viewer.security.GuestIdentityRuntime;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.security.ViewerSessionOwner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

final class EntryOwner implements AutoCloseable {
	private final BooleanSupplier lifetime;
	/**
	 * Captured at construction; any later session-pair revision change makes memory() false.
	 */
	private final long revision = SessionPairChanges.revision();
	private final long wall = System.currentTimeMillis();
	private final long mono = SystemClock.elapsedRealtime();
	/**
	 * Starts at 60000 ms; the guest path lowers it to the time left before session expiry, so a
	 * session expiring 20000 ms after construction gives 20000.
	 */
	private long budget = 60000L;
	private final GuestIdentityRuntime runtime;
	private volatile boolean closed;
	final String subject;
	final String bearer;
	final String guest;

	EntryOwner(Context context, BooleanSupplier lifetime) throws Exception {
		this.lifetime = lifetime;
		ViewerSessionOwner.Record member = new AndroidSessionStore(context).ownerPairStore().read();
		this.runtime = new GuestIdentityRuntime(context, lifetime);
		try {
			if (runtime.isUser()) {
				// A user needs a stored member that has a pair and is not refresh-fenced.
				if (member == null || member.refreshFenced || member.pair == null) throw new IOException("Original USER unavailable");
				bearer = member.pair.accessToken;
				guest = null;
				subject = GuestIdentityProtocol.hash(("USER:" + runtime.nativeUser() + ":" + GuestIdentityProtocol.hash(bearer.getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8));
			} else {
				// The guest path refuses whenever a stored member is present.
				if (member != null) throw new IOException("Present USER cannot become Guest");
				runtime.guestConsentCapture();
				GuestIdentityJournal journal = new GuestIdentityJournal(context);
				JsonObject identity = journal.read().value().getAsJsonObject("identity");
				JsonObject registration = identity.getAsJsonObject("registration");
				JsonObject session = identity.getAsJsonObject("session");
				guest = GuestIdentityProtocol.text(registration, "guest_id");
				bearer = GuestIdentityProtocol.text(identity, "capability");
				// An already expired session makes the budget zero or negative, so memory() is
				// false and the current() call below throws.
				budget = Math.min(budget, GuestIdentityProtocol.time(GuestIdentityProtocol.text(session, "expires_at")) - wall);
				subject = GuestIdentityProtocol.hash(GuestIdentityProtocol.object(new Object[]{"kind", "GUEST", "guest", guest, "session", GuestIdentityProtocol.text(session, "session_id"), "revision", GuestIdentityProtocol.text(session, "session_revision"), "capability_sha256", GuestIdentityProtocol.hash(bearer.getBytes(StandardCharsets.UTF_8))}));
			}
			// Validates before returning, so callers never receive an owner that is already stale.
			current();
		} catch (Exception exception) {
			// The runtime is closed before rethrowing, since no caller will hold a reference to
			// close it.
			runtime.close();
			throw exception;
		}
	}

	boolean memory() {
		// Neither clock may have moved backwards, and both elapsed intervals must stay under
		// budget, so a wall-clock change in either direction can end validity early.
		return !closed && revision == SessionPairChanges.revision() && lifetime != null && lifetime.getAsBoolean() && runtime.currentInMemory() && budget > 0 && System.currentTimeMillis() >= wall && SystemClock.elapsedRealtime() >= mono && System.currentTimeMillis() - wall < budget && SystemClock.elapsedRealtime() - mono < budget;
	}

	void current() throws Exception {
		if (!memory()) throw new IOException("Original entry context retired");
		runtime.current();
		// The second check catches a revision, lifetime or budget change that happened while
		// runtime.current() ran.
		if (!memory()) throw new IOException("Original entry epoch changed");
	}

	long remaining() {
		// Takes the smaller remainder of the two clocks, clamped at zero, or 0 when invalid; for
		// example, budget 60000 with 5000 ms wall and 4800 ms elapsed gives min(55000, 55200) =
		// 55000.
		return memory() ? Math.max(0, Math.min(budget - (System.currentTimeMillis() - wall), budget - (SystemClock.elapsedRealtime() - mono))) : 0;
	}

	@Override
	public void close() {
		closed = true;
		runtime.close();
	}

	@Override
	public String toString() {
		// Prints no token or identity values.
		return "EntryOwner[redacted]";
	}
}
