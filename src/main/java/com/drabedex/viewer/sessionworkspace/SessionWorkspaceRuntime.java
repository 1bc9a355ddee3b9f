/*
 * Drives a screen that lists the signed-in owner's sessions from the catalog server, pages through
 * them, refreshes the stored token pair and revokes one chosen session. Each call is tied to a
 * cycle number from activate and to the shared pair revision from SessionPairChanges, and read
 * checks both through live before and after every store read. A stop, a newer activate, a pair
 * change or an interrupt therefore turns a result into CANCELLED or UNAVAILABLE instead of stale
 * data. The working flag lets only one of load, nextPage, refresh, prepareRevoke or confirmRevoke
 * run at a time per instance, and the static REFRESH_FLIGHT monitor keeps refresh sections from
 * overlapping across instances. Results return as View and RevokeIntent objects that carry cycle,
 * revision and a deadline, which present, current and canConfirm recheck before the caller acts.
 */
package com.drabedex.viewer.sessionworkspace;

import android.content.Context;
import android.os.SystemClock;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.security.AndroidSessionStore;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.security.ViewerSessionHttpGateway;
import com.drabedex.viewer.security.ViewerSessionOwner;
import com.drabedex.viewer.security.ViewerSessionWarmAssociation;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

public final class SessionWorkspaceRuntime {
	private final AndroidSessionStore secure;
	private final ViewerSessionOwner.AtomicPairStore store;
	private final SessionWorkspaceStore journal;
	private final SessionWorkspaceClient client;
	/**
	 * Static, so every runtime in the process synchronizes on the same monitor and shares its
	 * remember/isPublished bookkeeping.
	 */
	private static final SessionRefreshFlight REFRESH_FLIGHT =
		new SessionRefreshFlight();

	/**
	 * Guards visible and cycle together, so a live check made while holding it cannot be split by
	 * a concurrent stop or activate.
	 */
	private final Object lifetime = new Object();
	private final Object readSerial = new Object();
	/**
	 * Bumped by both activate and stop, so any request number handed out earlier stops matching;
	 * e.g. activate returns 3, stop makes it 4, and live(3, r) is false from then on.
	 */
	private final AtomicLong cycle = new AtomicLong();
	private final AtomicBoolean visible = new AtomicBoolean();
	/**
	 * Held for one operation at a time; a second concurrent call gets CANCELLED (or an exception
	 * in prepareRevoke) instead of waiting.
	 */
	private final AtomicBoolean working = new AtomicBoolean();

	public SessionWorkspaceRuntime(Context context) throws Exception {
		secure = new AndroidSessionStore(context);
		store = secure.ownerPairStore();
		journal = new SessionWorkspaceStore(context);
		client = new SessionWorkspaceClient(BuildConfig.CATALOG_API_BASE_URL);
	}

	/**
	 * The returned number is the request argument callers pass to every later call of this cycle.
	 */
	public long activate() {
		synchronized (lifetime) {
			visible.set(true);
			return cycle.incrementAndGet();
		}
	}

	public void stop() {
		synchronized (lifetime) {
			visible.set(false);
			cycle.incrementAndGet();
		}
	}

	/**
	 * All four must hold: screen visible, no activate or stop since the request was issued, pair
	 * revision unchanged, and the thread not interrupted.
	 */
	private boolean live(long request, long revision) {
		return visible.get()
			&& cycle.get() == request
			&& SessionPairChanges.revision() == revision
			&& !Thread.currentThread().isInterrupted();
	}

	/**
	 * Checking on both sides of store.read discards a record that was read while a stop or pair
	 * change happened.
	 */
	private ViewerSessionOwner.Record read(long request, long revision)
		throws Exception
	{
		if (!live(request, revision)) throw SessionWorkspaceClient.bad();
		ViewerSessionOwner.Record record = store.read();
		if (!live(request, revision)) {
			throw SessionWorkspaceClient.bad();
		}
		return record;
	}

	/**
	 * Used after network calls to confirm the token just sent is still the stored pair with the
	 * expected fence flag.
	 */
	private boolean exact(
		long request,
		long revision,
		ViewerSessionOwner.Pair pair,
		boolean fenced
	) throws Exception {
		ViewerSessionOwner.Record record = read(request, revision);
		return record != null
			&& pair.equals(record.pair)
			&& record.refreshFenced == fenced;
	}

	/**
	 * until of 0 has already passed on the elapsed-realtime clock, so present and current reject a
	 * detached view no matter its cycle.
	 */
	private View detached(Status status) {
		return new View(status, null, null, null, false, (long)-1, -1, 0);
	}

	/**
	 * Until Long.MAX_VALUE, so these views lapse only by cycle or revision change, never by time.
	 */
	private View status(
		Status status,
		long request,
		long revision,
		boolean refreshAvailable
	) {
		return new View(
			status,
			null,
			null,
			null,
			refreshAvailable,
			request,
			revision,
			Long.MAX_VALUE);
	}

	/**
	 * A null info yields false; e.g. refreshEnd at 5000 ms and asOf at 4000 ms yields true.
	 */
	private static boolean mayRefresh(SessionWorkspaceClient.Info info)
		throws Exception
	{
		return info != null
			&& SessionWorkspaceClient.millis(info.refreshEnd)
				> SessionWorkspaceClient.millis(info.asOf);
	}

	/**
	 * Server lifetime minus local time already spent, moved onto the elapsed-realtime clock; e.g.
	 * accessEnd−asOf of 60000 ms with 2000 ms since started gives now+58000, and a spent lifetime
	 * gives 0.
	 */
	private static long deadline(SessionWorkspaceClient.Info info, long started)
		throws Exception
	{
		long r = SessionWorkspaceClient.millis(info.accessEnd)
			- SessionWorkspaceClient.millis(info.asOf)
			- (SystemClock.elapsedRealtime() - started);
		return r > 0 ? SystemClock.elapsedRealtime() + r : 0;
	}

	/**
	 * Holds readSerial, takes a captured first read, then branches: a fenced pair waits for a
	 * published rotation, an expired access token triggers a refresh, and any other failure after
	 * a revision change retries on the published replacement pair.
	 */
	public View load(long request) {
		synchronized (readSerial) {
		// Read before anything else so the catch blocks have a revision to test even when capture
		// fails.
		long revision = SessionPairChanges.revision();
		// The early return happens before the try, so this call never clears a flag another
		// operation holds.
		if (!working.compareAndSet(false, true)) {
			return detached(Status.CANCELLED);
		}
		try {
			final InitialRead initial;
			try {
				// The revision is taken inside the callable, so the record and the revision it was
				// read under come from one capture.
				initial = REFRESH_FLIGHT.capture(() -> {
					long captured = SessionPairChanges.revision();
					return live(request, captured)
						? new InitialRead(captured, read(request, captured))
						: null;
				});
				if (initial == null) return detached(Status.CANCELLED);
				revision = initial.revision;
			} catch (Exception unreadable) {
				return live(request, revision)
					? status(Status.UNAVAILABLE, request, revision, false)
					: detached(Status.CANCELLED);
			}
			ViewerSessionOwner.Record before = initial.record;
			// A fenced pair means a refresh started elsewhere; wait on the monitor, then accept
			// only an unfenced pair that isPublished records as the rotation from before.pair.
			if (before != null && before.pair != null && before.refreshFenced) {
				try {
					synchronized (REFRESH_FLIGHT) {
						long captured = SessionPairChanges.revision();
						if (!live(request, captured)) return detached(Status.CANCELLED);
						ViewerSessionOwner.Record current = read(request, captured);
						if (current == null
							|| current.pair == null
							|| current.refreshFenced
							|| !REFRESH_FLIGHT.isPublished(
								before.pair, current.pair, captured))
						{
							return status(Status.FENCED, request, captured, false);
						}
						return loadCurrent(request, captured);
					}
				} catch (Exception conflicting) {
					return live(request, revision)
						? status(Status.UNAVAILABLE, request, revision, false)
						: detached(Status.CANCELLED);
				}
			}
			try {
				return loadCurrent(request, revision);
			} catch (SessionWorkspaceClient.Refused refused) {
				// Only an expired access token on an unfenced pair tries a refresh; other refusals
				// map noWrite to LOGIN_REQUIRED and anything else to UNAVAILABLE.
				if (refused.accessExpired
					&& before != null
					&& before.pair != null
					&& !before.refreshFenced)
				{
					try {
						synchronized (REFRESH_FLIGHT) {
							long captured = SessionPairChanges.revision();
							if (!live(request, captured)) return detached(Status.CANCELLED);
							ViewerSessionOwner.Record current = read(request, captured);
							if (current == null
								|| current.pair == null
								|| current.refreshFenced)
							{
								return status(Status.FENCED, request, captured, false);
							}
							// Another thread rotated the pair while this one waited: reuse its
							// published result rather than rotating again, and cancel on an
							// unpublished change.
							if (!before.pair.equals(current.pair)) {
								if (REFRESH_FLIGHT.isPublished(
									before.pair, current.pair, captured))
								{
									return loadCurrent(request, captured);
								}
								return detached(Status.CANCELLED);
							}
							// The same pair is still stored, so this thread performs the rotation
							// itself.
							View refreshed = refreshOwned(request, captured);
							if (refreshed.status == Status.READY) {
								// The refresh moved the revision, so it is read fresh; recording
								// both revisions lets other waiters accept this rotation through
								// isPublished.
								long next = SessionPairChanges.revision();
								ViewerSessionOwner.Record after = read(request, next);
								if (after != null
									&& !after.refreshFenced
									&& after.pair != null)
								{
									REFRESH_FLIGHT.remember(
										before.pair, after.pair, captured, next);
								}
							}
							return refreshed;
						}
					} catch (Exception conflicting) {
						return live(request, revision)
							? status(Status.UNAVAILABLE, request, revision, false)
							: detached(Status.CANCELLED);
					}
				}
				return status(
					refused.noWrite ? Status.LOGIN_REQUIRED : Status.UNAVAILABLE,
					request,
					revision,
					false);
			} catch (Exception changed) {
				// Reached on a non-refusal failure; when the revision has not moved or the request
				// is dead the original error is rethrown into the catch below, otherwise the pair
				// changed underneath and only a published rotation is followed.
				try {
					synchronized (REFRESH_FLIGHT) {
						long current = SessionPairChanges.revision();
						if (current == revision
							|| !live(request, current)
							|| before == null
							|| before.pair == null)
						{
							throw changed;
						}
						ViewerSessionOwner.Record after = read(request, current);
						if (after == null
							|| after.pair == null
							|| after.refreshFenced
							|| !REFRESH_FLIGHT.isPublished(
								before.pair, after.pair, current))
						{
							return detached(Status.CANCELLED);
						}
						return loadCurrent(request, current);
					}
				} catch (Exception conflicting) {
					return live(request, revision)
						? status(Status.UNAVAILABLE, request, revision, false)
						: detached(Status.CANCELLED);
				}
			}
		} finally {
			// In finally so early returns also release the flag.
			working.set(false);
		}
		}
	}

	private View loadCurrent(long request, long revision) throws Exception {
		return loadCurrent(request, revision, null);
	}

	/**
	 * Fetches info, confirms the pair is still stored, lists one page, fetches info again and
	 * demands the same owner and the same access and refresh ends, so the page belongs to one
	 * unchanged session.
	 */
	private View loadCurrent(
		long request,
		long revision,
		String cursor
	) throws Exception {
		ViewerSessionOwner.Record record = read(request, revision);
		if (record == null || record.pair == null) {
			return status(Status.GUEST, request, revision, false);
		}
		if (record.refreshFenced) {
			return status(Status.FENCED, request, revision, false);
		}
		ViewerSessionOwner.Pair pair = record.pair;
		// Saved info for this pair; used only to fill refreshAvailable when the info call fails.
		SessionWorkspaceClient.Info hint = journal.association(pair);
		// Taken before the first request so the deadline subtracts the whole round trip.
		long clock = SystemClock.elapsedRealtime();
		SessionWorkspaceClient.Info first;
		try {
			first = client.info(pair.accessToken);
		} catch (SessionWorkspaceClient.Refused refused) {
			// Expired access is rethrown so load can decide whether to refresh.
			if (refused.accessExpired) throw refused;
			return status(
				refused.noWrite ? Status.LOGIN_REQUIRED : Status.UNAVAILABLE,
				request,
				revision,
				mayRefresh(hint));
		} catch (IOException unknown) {
			return status(Status.UNAVAILABLE, request, revision, mayRefresh(hint));
		}
		if (!exact(request, revision, pair, false)) {
			throw SessionWorkspaceClient.bad();
		}
		SessionWorkspaceClient.Page page =
			client.list(pair.accessToken, first.sessionID, cursor);
		SessionWorkspaceClient.Info second = client.info(pair.accessToken);
		if (!first.sameOwner(second)
			|| !first.accessEnd.equals(second.accessEnd)
			|| !first.refreshEnd.equals(second.refreshEnd)
			|| !exact(request, revision, pair, false))
		{
			throw SessionWorkspaceClient.bad();
		}
		long until = deadline(second, clock);
		// A lifetime already used up leaves nothing valid to show.
		if (until <= SystemClock.elapsedRealtime()) {
			throw SessionWorkspaceClient.bad();
		}
		// Saving second gives later failures a hint; target is any revoke the journal still holds
		// for this pair, which blocks prepareRevoke.
		journal.remember(pair, second);
		String target = journal.unresolved(pair);
		if (!exact(request, revision, pair, false)) {
			throw SessionWorkspaceClient.bad();
		}
		return new View(
			Status.READY,
			second,
			page,
			target,
			mayRefresh(second),
			request,
			revision,
			until);
	}

	/**
	 * Reuses loaded.revision and loaded's cycle check, so any pair change since the first page
	 * cancels paging.
	 */
	public View nextPage(long request, View loaded) {
		if (loaded == null
			|| loaded.page == null
			|| !loaded.page.hasMore
			|| !current(loaded)
			|| !working.compareAndSet(false, true))
		{
			return detached(Status.CANCELLED);
		}
		try {
			return loadCurrent(
				request,
				loaded.revision,
				loaded.page.nextCursor);
		} catch (Exception unavailable) {
			return live(request, loaded.revision)
				? status(Status.UNAVAILABLE, request, loaded.revision, false)
				: detached(Status.CANCELLED);
		} finally {
			working.set(false);
		}
	}

	/**
	 * The check and commit share the lifetime lock, so a stop call waits until commit returns and
	 * cannot land between them.
	 */
	public boolean present(View loaded, Runnable commit) {
		synchronized (lifetime) {
			if (loaded == null
				|| !live(loaded.cycle, loaded.revision)
				|| SystemClock.elapsedRealtime() >= loaded.until)
			{
				return false;
			}
			commit.run();
			return true;
		}
	}

	public boolean current(View loaded) {
		synchronized (lifetime) {
			return loaded != null
				&& live(loaded.cycle, loaded.revision)
				&& SystemClock.elapsedRealtime() < loaded.until;
		}
	}

	/**
	 * Holds REFRESH_FLIGHT throughout, so it cannot overlap load's refresh sections or another
	 * instance; a rotation is recorded only when the pair actually changed.
	 */
	public View refresh(long request) {
		synchronized (REFRESH_FLIGHT) {
			long revision = SessionPairChanges.revision();
			if (!live(request, revision) || !working.compareAndSet(false, true)) {
				return detached(Status.CANCELLED);
			}
			try {
				ViewerSessionOwner.Record before = read(request, revision);
				View out = refreshOwned(request, revision);
				if (out.status == Status.READY
					&& before != null
					&& before.pair != null
					&& !before.refreshFenced)
				{
					long next = SessionPairChanges.revision();
					ViewerSessionOwner.Record after = read(request, next);
					if (after != null
						&& !after.refreshFenced
						&& after.pair != null
						&& !before.pair.equals(after.pair))
					{
						REFRESH_FLIGHT.remember(
							before.pair, after.pair, revision, next);
					}
				}
				return out;
			} catch (Exception localError) {
				// Read fresh because a failed refresh may already have moved the revision.
				return live(request, SessionPairChanges.revision())
					? status(
						Status.UNAVAILABLE,
						request,
						SessionPairChanges.revision(),
						false)
					: detached(Status.CANCELLED);
			} finally {
				working.set(false);
			}
		}
	}

	/**
	 * currentRevision follows the revision produced by each of this refresh's own writes, so live
	 * accepts changes this refresh made itself but not anyone else's.
	 */
	private View refreshOwned(long request, long revision) {
		AtomicLong currentRevision = new AtomicLong(revision);
		try {
			ViewerSessionOwner.Record record = read(request, revision);
			if (record == null || record.pair == null) {
				return status(Status.GUEST, request, revision, false);
			}
			if (record.refreshFenced) {
				return status(Status.FENCED, request, revision, false);
			}
			ViewerSessionOwner.Pair before = record.pair;
			SessionWorkspaceClient.Info hint =
				journal.association(before);
			// Without a saved association, one is fetched and stored only after confirming the
			// pair did not change meanwhile.
			if (hint == null) {
				hint = client.info(before.accessToken);
				if (!exact(request, revision, before, false)) {
					throw SessionWorkspaceClient.bad();
				}
				journal.remember(before, hint);
			}
			// Outside the refresh window a refresh cannot succeed, so login is required.
			if (!mayRefresh(hint)) {
				return status(
					Status.LOGIN_REQUIRED, request, revision, false);
			}
			final String deviceID = hint.deviceID;
			// Every write here is conditional on the expected pair and currentRevision, with a
			// gate that answers true only while live and at most once, via its reserved flag.
			ViewerSessionOwner.AtomicPairStore guarded =
				new ViewerSessionOwner.AtomicPairStore() {
					@Override
					public ViewerSessionOwner.Record read() throws Exception {
						return SessionWorkspaceRuntime.this.read(
							request, currentRevision.get());
					}

					@Override
					public void beginRefreshFence(
						ViewerSessionOwner.Pair expected
					) throws Exception {
						AtomicBoolean reserved = new AtomicBoolean();
						// A negative result means the conditional write was refused; adopting the
						// returned revision keeps later reads under the fence live.
						long next = secure.beginWorkspaceRefreshIfCurrent(
							expected,
							currentRevision.get(),
							() -> {
								synchronized (lifetime) {
									return live(request, currentRevision.get())
										&& reserved.compareAndSet(false, true);
								}
							});
						if (next < 0) throw SessionWorkspaceClient.bad();
						currentRevision.set(next);
					}

					@Override
					public void completeRefresh(
						ViewerSessionOwner.Pair expected,
						ViewerSessionOwner.Pair next
					) throws Exception {
						AtomicBoolean reserved = new AtomicBoolean();
						long result =
							secure.completeWorkspaceRefreshIfCurrent(
								expected,
								next,
								currentRevision.get(),
								() -> {
									synchronized (lifetime) {
										return live(request, currentRevision.get())
											&& reserved.compareAndSet(false, true);
									}
								});
						if (result < 0) throw SessionWorkspaceClient.bad();
						currentRevision.set(result);
					}

					@Override
					public void replaceFromTrustedIssuer(
						ViewerSessionOwner.Pair out
					) {
						// Replacing the pair outright is refused through this store.
						throw new UnsupportedOperationException(
							"Original login issuer only");
					}

					@Override
					public void clear() {
						// Clearing the pair outright is refused through this store.
						throw new UnsupportedOperationException(
							"Explicit verified logout only");
					}

					@Override
					public void clearRejected(
						ViewerSessionOwner.Pair expected
					) throws Exception {
						// Only the pair this refresh started from may be cleared as rejected.
						if (!before.equals(expected)) {
							throw SessionWorkspaceClient.bad();
						}
						AtomicBoolean reserved = new AtomicBoolean();
						long result =
							secure.clearRejectedWorkspaceRefreshIfCurrent(
								before,
								currentRevision.get(),
								() -> {
									synchronized (lifetime) {
										return live(request, currentRevision.get())
											&& reserved.compareAndSet(false, true);
									}
								});
						if (result < 0) throw SessionWorkspaceClient.bad();
						currentRevision.set(result);
					}
				};
			ViewerSessionHttpGateway original =
				new ViewerSessionHttpGateway(BuildConfig.CATALOG_API_BASE_URL);
			ViewerSessionWarmAssociation verifier =
				new ViewerSessionWarmAssociation(
					BuildConfig.CATALOG_API_BASE_URL, guarded);
			// Ensures the refresh request is sent at most once per refreshOwned call.
			AtomicBoolean sent = new AtomicBoolean();
			// Hands out the association's device ID only while before is still the stored,
			// unfenced pair.
			ViewerSessionOwner.BoundDeviceID id = () -> {
				if (!exact(request, currentRevision.get(), before, false)) {
					throw SessionWorkspaceClient.bad();
				}
				return deviceID;
			};
			ViewerSessionOwner.RefreshGateway o =
				new ViewerSessionOwner.RefreshGateway() {
					@Override
					public ViewerSessionOwner.PreparedRefresh prepare(
						String accessToken,
						String requestedDeviceID
					) throws Exception {
						// Checks liveness before preparing and again when the returned sender
						// runs; a dead request or second send yields RefreshReply.unknown()
						// instead of a network call.
						synchronized (lifetime) {
							if (!live(request, currentRevision.get())) {
								throw SessionWorkspaceClient.bad();
							}
						}
						ViewerSessionOwner.PreparedRefresh prepared =
							original.prepare(accessToken, requestedDeviceID);
						return () -> {
							synchronized (lifetime) {
								if (!live(request, currentRevision.get())
									|| !sent.compareAndSet(false, true))
								{
									return ViewerSessionOwner.RefreshReply.unknown();
								}
							}
							return prepared.send();
						};
					}

					@Override
					public ViewerSessionOwner.RefreshReply rotate(
						String accessToken,
						String requestedDeviceID
					) throws Exception {
						// Prepares and sends at once, under the same checks as prepare.
						return prepare(accessToken, requestedDeviceID).send();
					}
				};

			// READY reloads under the final revision; REJECTED maps to REFRESH_REJECTED and any
			// other outcome to UNKNOWN.
			ViewerSessionOwner.Outcome outcome =
				new ViewerSessionOwner(guarded, id, o, verifier, original)
					.refreshStoredPair();
			long finalRevision = currentRevision.get();
			if (!live(request, finalRevision)) {
				return detached(Status.CANCELLED);
			}
			if (outcome == ViewerSessionOwner.Outcome.READY) {
				return loadCurrent(request, finalRevision);
			}
			Status status = outcome == ViewerSessionOwner.Outcome.REJECTED
				? Status.REFRESH_REJECTED
				: Status.UNKNOWN;
			return status(status, request, finalRevision, false);
		} catch (Exception rejected) {
			// Uses the revision this refresh last wrote, so its own successful fence still counts
			// as live when mapping the error.
			long finalRevision = currentRevision.get();
			return live(request, finalRevision)
				? status(Status.UNAVAILABLE, request, finalRevision, false)
				: detached(Status.CANCELLED);
		}
	}

	public RevokeIntent prepareRevoke(long request, String id)
		throws Exception
	{
		return prepareRevoke(request, id, null);
	}

	/**
	 * Reloads the given page and throws rather than returning a status when the id is not on it, a
	 * revoke is unresolved, the pair is fenced or missing, or the view is stale; the intent
	 * inherits the page's deadline.
	 */
	public RevokeIntent prepareRevoke(
		long request,
		String id,
		String cursor
	) throws Exception {
		long revision = SessionPairChanges.revision();
		if (!live(request, revision) || !working.compareAndSet(false, true)) {
			throw SessionWorkspaceClient.bad();
		}
		try {
			View loaded =
				loadCurrent(request, revision, cursor);
			if (loaded.status != Status.READY
				|| loaded.unresolvedTarget != null)
			{
				throw SessionWorkspaceClient.bad();
			}
			boolean found = false;
			// Scans every item; duplicate IDs only set found again.
			for (SessionWorkspaceClient.Item item : loaded.page.items) {
				if (item.sessionID.equals(id)) found = true;
			}
			ViewerSessionOwner.Record record = read(request, revision);
			if (!found
				|| record == null
				|| record.pair == null
				|| record.refreshFenced
				|| !current(loaded))
			{
				throw SessionWorkspaceClient.bad();
			}
			return new RevokeIntent(
				id, record.pair, request, revision, loaded.until);
		} finally {
			working.set(false);
		}
	}

	/**
	 * Also false once the intent was admitted, so each intent confirms at most once.
	 */
	public boolean canConfirm(RevokeIntent intent) {
		synchronized (lifetime) {
			return intent != null
				&& !intent.admitted.get()
				&& live(intent.cycle, intent.revision)
				&& SystemClock.elapsedRealtime() < intent.until;
		}
	}

	/**
	 * Checks the pair with an info call, records the revoke in the journal before the network
	 * call, admits the intent under lifetime, then revokes; a failure other than a noWrite refusal
	 * returns UNKNOWN without settling the journal entry.
	 */
	public View confirmRevoke(RevokeIntent intent) {
		if (!canConfirm(intent) || !working.compareAndSet(false, true)) {
			return detached(Status.CANCELLED);
		}
		try {
			// Kept to learn whether the target is this device's own session.
			SessionWorkspaceClient.Info before =
				client.info(intent.pair.accessToken);
			if (!exact(
				intent.cycle,
				intent.revision,
				intent.pair,
				false)
				|| !canConfirm(intent))
			{
				return detached(Status.CANCELLED);
			}
			journal.beginRevoke(intent.pair, intent.target);
			synchronized (lifetime) {
				if (!canConfirm(intent)
					|| !intent.admitted.compareAndSet(false, true))
				{
					return detached(Status.CANCELLED);
				}
			}
			try {
				client.revoke(intent.pair.accessToken, intent.target);
			} catch (SessionWorkspaceClient.Refused refused) {
				if (refused.noWrite) {
					journal.settleRevoke(intent.pair, intent.target);
				}
				return status(
					refused.noWrite
						? Status.LOGIN_REQUIRED
						: Status.UNKNOWN,
					intent.cycle,
					intent.revision,
					false);
			} catch (Exception unknown) {
				return status(
					Status.UNKNOWN, intent.cycle, intent.revision, false);
			}
			journal.settleRevoke(intent.pair, intent.target);
			long revision = intent.revision;
			// Revoking the device's own session clears the stored pair conditionally; a negative
			// revision means the clear was refused, and the returned revision tags the REVOKED
			// view.
			if (intent.target.equals(before.sessionID)) {
				AtomicBoolean cleared = new AtomicBoolean();
				revision = secure.clearIfCurrent(
					intent.pair,
					intent.revision,
					() -> {
						synchronized (lifetime) {
							return live(intent.cycle, intent.revision)
								&& cleared.compareAndSet(false, true);
						}
					});
				if (revision < 0) {
					return detached(Status.CANCELLED);
				}
			}
			return status(
				Status.REVOKED, intent.cycle, revision, false);
		} catch (Exception unavailable) {
			return live(intent.cycle, intent.revision)
				? status(
					Status.UNAVAILABLE,
					intent.cycle,
					intent.revision,
					false)
				: detached(Status.CANCELLED);
		} finally {
			working.set(false);
		}
	}

	/**
	 * Fills a missing association for the stored pair; every failure is swallowed, and current
	 * lets the caller abort.
	 */
	public static void rememberCurrentIfMissing(
		Context context,
		BooleanSupplier current
	) {
		try {
			ViewerSessionOwner.Record record =
				new AndroidSessionStore(context).ownerPairStore().read();
			if (record == null
				|| record.refreshFenced
				|| record.pair == null
				|| !current.getAsBoolean()
				|| new SessionWorkspaceStore(context)
					.association(record.pair) != null)
			{
				return;
			}
			rememberVerifiedLogin(context, record.pair, current);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Saves server info for observed only if it stayed the stored, unfenced pair across the
	 * network call; the result can be false even after the info was saved when the revision moved.
	 */
	public static boolean rememberVerifiedLogin(
		Context context,
		ViewerSessionOwner.Pair observed,
		BooleanSupplier current
	) {
		try {
			AndroidSessionStore secure = new AndroidSessionStore(context);
			long beforeRevision = SessionPairChanges.revision();
			ViewerSessionOwner.Record before =
				secure.ownerPairStore().read();
			if (!current.getAsBoolean()
				|| before == null
				|| before.refreshFenced
				|| !observed.equals(before.pair)) return false;
			SessionWorkspaceClient.Info info =
				new SessionWorkspaceClient(BuildConfig.CATALOG_API_BASE_URL)
				.info(observed.accessToken);
			ViewerSessionOwner.Record after = secure.ownerPairStore().read();
			if (!current.getAsBoolean()
				|| beforeRevision != SessionPairChanges.revision()
				|| after == null
				|| after.refreshFenced
				|| !observed.equals(after.pair)) return false;
			new SessionWorkspaceStore(context).remember(observed, info);
			return current.getAsBoolean()
				&& beforeRevision == SessionPairChanges.revision();
		} catch (Exception unavailable) {
			return false;
		}
	}

	public static <T> T captureSession(
		Callable<T> reader
	) throws Exception {
		return REFRESH_FLIGHT.capture(reader);
	}

	/**
	 * True only when the revisions differ, after is still the current revision, and the monitor
	 * has a rotation recorded between the two.
	 */
	public static boolean samePublishedRotation(
		long beforeRevision,
		long afterRevision
	) {
		return beforeRevision != afterRevision
			&& afterRevision == SessionPairChanges.revision()
			&& REFRESH_FLIGHT.isPublishedRevision(
				beforeRevision, afterRevision);
	}

	/**
	 * 在刷新锁内读取会话对：仍为 expected 时经 load 刷新，
	 * 返回已发布的替换会话对，否则返回 null。
	 */
	public static ViewerSessionOwner.Pair refreshRead(
		Context context,
		ViewerSessionOwner.Pair expected
	) throws Exception {
		if (context == null || expected == null) return null;
		// A fresh runtime gets its own cycle and readSerial, so it does not contend with a
		// screen's runtime and is always stopped in finally.
		SessionWorkspaceRuntime runtime = new SessionWorkspaceRuntime(context);
		long request = runtime.activate();
		try {
			synchronized (REFRESH_FLIGHT) {
				long before = SessionPairChanges.revision();
				ViewerSessionOwner.Record current = runtime.read(request, before);
				if (current == null
					|| current.pair == null
					|| current.refreshFenced)
				{
					return null;
				}
				// Java monitors are reentrant, so load can enter REFRESH_FLIGHT again while this
				// block holds it.
				if (expected.equals(current.pair)) {
					View loaded = runtime.load(request);
					if (loaded.status != Status.READY) return null;
					long after = SessionPairChanges.revision();
					ViewerSessionOwner.Record next =
						runtime.read(request, after);
					return next != null
						&& next.pair != null
						&& !next.refreshFenced
						&& !expected.equals(next.pair)
						&& REFRESH_FLIGHT.isPublished(
							expected, next.pair, after)
						? next.pair
						: null;
				}
				// The pair already differs: return it only if it was published as a rotation from
				// expected.
				return REFRESH_FLIGHT.isPublished(
					expected, current.pair, before)
					? current.pair
					: null;
			}
		} finally {
			runtime.stop();
		}
	}

	/**
	 * Keeps a record together with the revision it was read under.
	 */
	private static final class InitialRead {
		final long revision;
		final ViewerSessionOwner.Record record;

		InitialRead(long revision, ViewerSessionOwner.Record record) {
			this.revision = revision;
			this.record = record;
		}
	}

	public enum Status {
		READY,
		GUEST,
		FENCED,
		LOGIN_REQUIRED,
		REFRESH_REJECTED,
		UNAVAILABLE,
		UNKNOWN,
		CANCELLED,
		REVOKED,
		REFRESHED
	}

	/**
	 * cycle, revision and until stay private so only the runtime can judge whether a view is
	 * current.
	 */
	public static final class View {
		public final Status status;
		public final SessionWorkspaceClient.Info info;
		public final SessionWorkspaceClient.Page page;
		public final String unresolvedTarget;
		public final boolean refreshAvailable;
		private final long cycle;
		private final long revision;
		private final long until;

		private View(
			Status status,
			SessionWorkspaceClient.Info info,
			SessionWorkspaceClient.Page page,
			String unresolvedTarget,
			boolean refreshAvailable,
			long cycle,
			long revision,
			long until
		) {
			this.status = status;
			this.info = info;
			this.page = page;
			this.unresolvedTarget = unresolvedTarget;
			this.refreshAvailable = refreshAvailable;
			this.cycle = cycle;
			this.revision = revision;
			this.until = until;
		}
	}

	/**
	 * admitted flips once under lifetime, which is what stops a second confirmation of the same
	 * intent.
	 */
	public static final class RevokeIntent {
		public final String target;
		private final ViewerSessionOwner.Pair pair;
		private final long cycle;
		private final long revision;
		private final long until;
		private final AtomicBoolean admitted = new AtomicBoolean();

		private RevokeIntent(
			String target,
			ViewerSessionOwner.Pair pair,
			long cycle,
			long revision,
			long until
		) {
			this.target = target;
			this.pair = pair;
			this.cycle = cycle;
			this.revision = revision;
			this.until = until;
		}
	}
}
