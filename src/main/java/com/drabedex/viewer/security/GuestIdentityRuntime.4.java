package com.drabedex.viewer.security;

import android.content.Context;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.drabedex.viewer.data.GuestIdentityProtocol;
import com.drabedex.viewer.playback.ViewerTrackPreferences;
import com.drabedex.viewer.preferences.BrowseMarketPreference;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.preferences.UiLanguagePreference;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public final class GuestIdentityRuntime implements AutoCloseable
{
	private final Context app;
	private volatile GuestIdentityJournal.Snapshot snapshot;

	public static final class Age
	{
		public final JsonObject policy;
		public final JsonObject fact;
		public final boolean admitted;
		Age(JsonObject policy, JsonObject fact)
		{
			// Only a present fact with decision "18_PLUS" admits.
			this(policy, fact, fact != null &&
				"18_PLUS".equals(GuestIdentityProtocol.text(
				fact, "decision")));
		}
		private Age(JsonObject policy, JsonObject fact,
			boolean admitted)
		{
			// policy must not be null; both objects are deep-copied.
			this.policy = policy.deepCopy();
			this.fact = fact == null ? null : fact.deepCopy();
			this.admitted = admitted;
		}
	}

	/**
	 * Signals stored state that cannot be resolved automatically; the operation needs explicit
	 * recovery, not a retry.
	 */
	public static final class Pending extends Exception
	{
		public Pending()
		{
			super("Original guest operation requires explicit recovery");
		}
	}

	/**
	 * Returns a copy of the receipt body of the single confirmed activate or renew command that
	 * produced committedSession; any inconsistency throws Pending.
	 */
	static JsonObject activeSessionReceipt(
		JsonObject commands, String receiptLabel,
		JsonObject committedSession)
		throws Pending
	{
		JsonObject receipt = null;
		for(Map.Entry<String, JsonElement> entry :
			commands.entrySet())
		{
			JsonObject command = entry.getValue().getAsJsonObject();
			if(!receiptLabel.equals(GuestIdentityProtocol.text(
				command, "label")) || !"CONFIRMED".equals(
				GuestIdentityProtocol.text(command, "state")))
				continue;
			JsonObject result = command.getAsJsonObject("result");
			if(result == null ||
				!committedSession.equals(
					result.getAsJsonObject("session")))
				continue;
			String action = GuestIdentityProtocol.text(command,
				"action");
			String key = entry.getKey();
			JsonObject request = command.getAsJsonObject("body");
			JsonObject body = command.getAsJsonObject(
				"receipt_body");
			// A second matching command also fails here, so an ambiguous journal is never settled
			// by picking one. Every copy of the idempotency key must agree: map key, command key,
			// request, result and receipt body.
			if(receipt != null ||
				(!"SESSION_ACTIVATE".equals(action) &&
				!"SESSION_RENEW".equals(action)) ||
				!"SESSION_RECEIPT".equals(
					GuestIdentityProtocol.text(
						command, "receipt")) ||
				!"ACTIVE".equals(GuestIdentityProtocol.text(
					result, "state")) ||
				!key.equals(GuestIdentityProtocol.text(
					command, "key")) ||
				!key.equals(GuestIdentityProtocol.text(
					request, "idempotency_key")) ||
				!key.equals(GuestIdentityProtocol.text(
					result, "idempotency_key")) ||
				!key.equals(GuestIdentityProtocol.text(
					body, "idempotency_key")) ||
				!action.equals(GuestIdentityProtocol.text(
					body, "operation")))
				throw new Pending();
			GuestIdentityProtocol.validate(
				GuestIdentityProtocol.action(
					"SESSION_RECEIPT").request, body);
			receipt = body;
		}
		// No matching command means the committed session cannot be tied to a receipt.
		if(receipt == null) throw new Pending();
		return receipt.deepCopy();
	}

	private void installSession(JsonObject session)
		throws Exception
	{
		// Only an active session that carries a capability is installed.
		if(!"ACTIVE".equals(GuestIdentityProtocol.text(
				session, "state")) ||
			session.get("capability").isJsonNull())
			throw new Pending();
		JsonObject root = snapshot.value();
		JsonObject identity = root.getAsJsonObject("identity");
		identity.add("session", session.get("session").deepCopy());
		identity.add("capability",
			session.get("capability").deepCopy());
		save(root);
	}

	private void freezeLocalPreferences()
		throws Exception
	{
		try
		{
			JsonObject stored = local();
			JsonObject preferences = stored.getAsJsonObject(
				"context").getAsJsonObject("preferences");
			String ui = new UiLanguagePreference(app).read();
			current();
			String market = new BrowseMarketPreference(app)
				.read();
			current();
			// Missing choices are written as JSON null, so both keys are always present.
			preferences.add("ui_locale", ui == null ? JsonNull.INSTANCE : new JsonPrimitive(ui));
			preferences.add("browse_market", market == null ? JsonNull.INSTANCE : new JsonPrimitive(market));
			File original = new File(app.getNoBackupFilesDir(),
				"viewer-native-tracks-v1");
			// A leftover .bak or .new file means a write of the track file may not have finished,
			// so the freeze stops instead of choosing a copy.
			if(new File(original + ".bak").exists() ||
				new File(original + ".new").exists())
				throw new IOException(
					"Original track preference is uncertain");
			if(original.exists())
			{
				// lstat does not follow symbolic links; only a regular file with a single hard
				// link is read.
				StructStat stat = Os.lstat(
					original.getPath());
				if(!OsConstants.S_ISREG(stat.st_mode) ||
					stat.st_nlink != 1L)
					throw new IOException(
						"Original track preference shape");
				byte[] bytes;
				try(FileInputStream input =
					new FileInputStream(original))
				{
					try(ByteArrayOutputStream output =
						new ByteArrayOutputStream())
					{
						int value;
						while((value = input.read()) != -1)
						{
							// At most 256 bytes are accepted; a 257th byte fails the freeze.
							if(output.size() >= 256)
								throw new IOException(
							"Track bound");
							output.write(value);
						}
						bytes = output.toByteArray();
					}
				}
				current();
				DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes));
				// Layout: int version 1, three writeUTF strings (subtitle, audio drama, audio
				// language), then end of file. Empty strings mean null.
				if(data.readInt() != 1) throw new IOException("Track version");
				String subtitle = data.readUTF();
				String audioDrama = data.readUTF();
				String audioLanguage = data.readUTF();
				if(data.read() != -1) throw new IOException("Track shape");
				ViewerTrackPreferences.Snapshot tracks =
					new ViewerTrackPreferences.Snapshot(
						subtitle.isEmpty() ? null : subtitle,
						audioDrama.isEmpty() ? null
							: audioDrama,
						audioLanguage.isEmpty() ? null
							: audioLanguage);
				// "off" means subtitles are disabled and is not copied as a language.
				if(tracks.subtitles != null &&
					!"off".equals(tracks.subtitles))
					preferences.addProperty(
					"subtitle_language",
						tracks.subtitles);
				// An audio language is copied only when it was chosen for the drama shown on the
				// page.
				if(tracks.audioDrama != null &&
					tracks.audioDrama.equals(
						GuestIdentityProtocol.nullable(
						stored.getAsJsonObject("context")
							.getAsJsonObject("page"),
						"drama_id")))
					preferences.addProperty(
						"audio_language",
						tracks.audioLanguage);
			}
			replaceLocal(stored);
		}
		catch(Exception failure)
		{
			throw failure;
		}
		catch(Throwable failure)
		{
			throw rethrow$(failure);
		}
	}

	public synchronized JsonObject retiredStatus(
		JsonObject original) throws Exception
	{
		JsonObject identity = identity();
		if(identity == null ||
			!identity.has("handoff_result"))
			throw new Pending();
		JsonObject body = GuestIdentityProtocol.object(
			"handoff_id", GuestIdentityProtocol.text(
				identity.getAsJsonObject(
					"handoff_result")
					.getAsJsonObject("handoff"),
				"handoff_id"),
			"original", original);
		return call("RETIRED_STATUS", body, null);
	}

	public synchronized boolean hasPendingHandoff()
		throws Exception
	{
		current();
		JsonObject identity = identity();
		// Pending means frozen context without a merge result, owned by the guest or by the
		// signed-in user recorded as handoff_user.
		return identity != null &&
			identity.has("frozen") &&
			!identity.has("merge_result") &&
			(!isUser() ||
			nativeUser().equals(
				GuestIdentityProtocol.nullable(
				identity, "handoff_user")));
	}

	public synchronized boolean canKeepHandoffSeparate()
		throws Exception
	{
		current();
		if(!isUser() || !hasPendingHandoff())
			return false;
		JsonObject identity = identity();
		String original = GuestIdentityProtocol.text(
			identity.getAsJsonObject("handoff_result")
				.getAsJsonObject("handoff"), "handoff_id");
		String owner = label("MERGE");
		// Called only for its checks; it throws Pending when the merge journal is inconsistent.
		retainedMerge(snapshot.value(), owner, original,
			identity.getAsJsonObject("frozen"));
		for(Map.Entry<String, JsonElement> entry :
			snapshot.value().getAsJsonObject("commands")
			.entrySet())
		{
			JsonObject command = entry.getValue()
				.getAsJsonObject();
			if(!owner.equals(GuestIdentityProtocol.text(
				command, "label")))
				continue;
			String merge = GuestIdentityProtocol.text(
				command.getAsJsonObject("body")
					.getAsJsonObject("merge"),
				"handoff_id");
			String receipt = GuestIdentityProtocol.text(
				command.getAsJsonObject("receipt_body"),
				"handoff_id");
			// A MERGE command aimed at the original handoff, or whose request and receipt
			// disagree, means the handoff may already be merged.
			if(!merge.equals(receipt) ||
				original.equals(merge))
				return false;
		}
		return true;
	}

	public synchronized boolean canResumeRetiredLogin(
		String locale) throws Exception
	{
		if(isUser() || !hasPendingHandoff())
			return false;
		Age age = age(locale);
		if(!age.admitted)
			return false;
		// With a HANDOFF command still journaled, it must be the only unsettled command and match
		// the original; otherwise the stored result is verified with the server.
		JsonObject original = pending(label("HANDOFF"));
		if(original != null)
			return !unconfirmedExceptHandoff() &&
				matchesOriginalHandoff(original);
		return verifyRetiredLogin();
	}

	private boolean verifyRetiredLogin() throws Exception
	{
		JsonObject identity = identity();
		// Local checks come first, so a stored result that does not match returns false without
		// any network call.
		if(identity == null ||
			!identity.has("frozen") ||
			!identity.has("handoff_result") ||
			!identity.has("session"))
			return false;
		JsonObject result = identity.getAsJsonObject(
			"handoff_result");
		JsonObject handoff = result.getAsJsonObject("handoff");
		JsonObject session = identity.getAsJsonObject("session");
		JsonObject frozen = identity.getAsJsonObject("frozen");
		if(!GuestLocalContext.contextHash(frozen)
			.equals(GuestIdentityProtocol.nullable(result,
			"context_sha256")))
			return false;
		if(!"LOGIN".equals(GuestIdentityProtocol.text(
			handoff, "reason")) ||
			!"RETIRED".equals(GuestIdentityProtocol.text(
			handoff, "state")) ||
			!GuestIdentityProtocol.text(session, "session_id")
			.equals(GuestIdentityProtocol.nullable(
			handoff, "session_id")) ||
			!GuestLocalContext.progressHash(frozen)
			.equals(GuestIdentityProtocol.nullable(
			handoff, "local_progress_sha256")))
			return false;
		// The server must still report this session as retired with this handoff as its last one.
		JsonObject current = call("SESSION_CURRENT",
			new JsonObject(), null);
		if(current.get("session").isJsonNull() ||
			!"RETIRED".equals(GuestIdentityProtocol.text(
			current.getAsJsonObject("session"), "state")) ||
			!GuestIdentityProtocol.text(session, "session_id")
			.equals(GuestIdentityProtocol.text(
			current.getAsJsonObject("session"), "session_id")) ||
			!GuestIdentityProtocol.text(handoff, "handoff_id")
			.equals(GuestIdentityProtocol.nullable(
			current, "last_handoff_id")))
			return false;
		JsonObject receipt = call("HANDOFF_RECEIPT",
			GuestIdentityProtocol.object("handoff_id",
			GuestIdentityProtocol.text(handoff, "handoff_id")), null);
		return "LOGIN".equals(GuestIdentityProtocol.text(
				receipt, "reason")) &&
			"RETIRED".equals(GuestIdentityProtocol.text(
				receipt, "state")) &&
			GuestIdentityProtocol.text(handoff, "handoff_id")
			.equals(GuestIdentityProtocol.text(
				receipt, "handoff_id")) &&
			GuestIdentityProtocol.text(session, "session_id")
			.equals(GuestIdentityProtocol.nullable(
				receipt, "session_id")) &&
			GuestLocalContext.progressHash(frozen)
			.equals(GuestIdentityProtocol.nullable(
				receipt, "local_progress_sha256"));
	}

	public synchronized JsonObject prepareLogin() throws Exception
	{
		return prepareLogin(null);
	}

	synchronized JsonObject prepareLogin(String handoffTarget)
		throws Exception
	{
		if(isUser()) throw new IOException(
			"Guest LOGIN handoff must precede native authentication");
		if(!hasGuest()) return null;
		JsonObject identity = identity();
		if(identity.has("playback_retirement") ||
			unconfirmedExceptHandoff()) throw new Pending();
		for(Map.Entry<String, JsonElement> entry :
			GuestDeferredPlaybackCompletion.entries(identity)
				.entrySet())
		{
			JsonObject job = entry.getValue().getAsJsonObject();
			CompletableFuture<JsonObject> active =
				dispatchPlaybackCompletion(entry.getKey(), job);
			acceptDeferredPlaybackCompletion(entry.getKey(), job,
				active.get(45L, TimeUnit.SECONDS));
			GuestDeferredPlaybackCompletion.forget(
				completionKey(entry.getKey(), job), active);
		}
		// Re-read because accepting completions may change the stored identity.
		identity = identity();
		if(identity.has("handoff_result"))
		{
			JsonObject handoff = identity.getAsJsonObject(
				"handoff_result").getAsJsonObject("handoff");
			// A stored handoff result is returned only after the server confirms the retirement
			// again.
			if(!"RETIRED".equals(GuestIdentityProtocol.text(
				handoff, "state")) ||
				!verifyRetiredLogin())
				throw new Pending();
			return handoff;
		}
		JsonObject origin = pending(label("HANDOFF"));
		if(origin == null)
		{
			if(retainedUnconfirmedCommands())
				throw new Pending();
			PageUiLanguage.Choice language =
				PageUiLanguage.readOnWorker(app);
			// Falls back to "en-US" when the page language cannot be read.
			admit(language.readable ? language.tag : "en-US");
		}
		else recoverExpiredHandoffSession(origin);
		identity = identity();
		// The local state is frozen once; retries reuse the same copy, so the hashes sent stay
		// stable.
		if(!identity.has("frozen"))
		{
			if(retainedUnconfirmedCommands() ||
				!identity.has("session") ||
				GuestIdentityProtocol.nullable(
				identity, "capability") == null)
				throw new Pending();
			freezeLocalPreferences();
			JsonObject root = snapshot.value();
			JsonObject savedIdentity =
				root.getAsJsonObject("identity");
			savedIdentity.add("frozen",
				root.get("local").deepCopy());
			if(handoffTarget != null)
				savedIdentity.addProperty("handoff_target",
					handoffTarget);
			save(root);
		}
		identity = identity();
		JsonObject current = identity.getAsJsonObject(
			"session");
		JsonObject frozen = identity.getAsJsonObject("frozen");
		JsonObject handoffRequest = GuestIdentityProtocol.object(
			"idempotency_key", GuestIdentityProtocol.random("GCK"),
			"expected_session_id", GuestIdentityProtocol.text(
				current, "session_id"),
			"expected_session_revision",
			GuestIdentityProtocol.text(current,
				"session_revision"),
			"local_progress_sha256",
			GuestLocalContext.progressHash(frozen));
		String contextHash = GuestLocalContext.contextHash(frozen);
		JsonObject body = GuestIdentityProtocol.object("version",
			1, "handoff", handoffRequest,
			"context_sha256", contextHash);
		JsonObject pending = pending(label("HANDOFF"));
		if(pending != null)
		{
			JsonObject session = call("SESSION_CURRENT",
				new JsonObject(), null);
			String handoffId = GuestIdentityProtocol.nullable(
				session, "last_handoff_id");
			if(handoffId != null)
			{
				JsonObject receipt = call("HANDOFF_RECEIPT",
					GuestIdentityProtocol.object(
					"handoff_id", handoffId), null);
				// When the server already records a handoff for this session, it must be a LOGIN
				// handoff of the same frozen progress before the journaled request is resent.
				if(!"LOGIN".equals(GuestIdentityProtocol.text(
					receipt, "reason")) ||
					!GuestLocalContext.progressHash(frozen)
					.equals(GuestIdentityProtocol.nullable(
					receipt, "local_progress_sha256")))
					throw new IOException(
						"Different original handoff");
			}
			// Reusing the journaled body resends the original idempotency key, not the fresh one
			// built above, so a retry repeats the same handoff instead of starting a second one.
			body = pending.getAsJsonObject("body");
		}
		JsonObject command = pending != null ? pending :
			GuestIdentityProtocol.object("key",
			GuestIdentityProtocol.text(body.getAsJsonObject(
				"handoff"), "idempotency_key"),
			"label", label("HANDOFF"),
			"action", "CONTEXT_HANDOFF_PREPARE",
			"body", body,
			"receipt", "HANDOFF_RECEIPT",
			"receipt_body", new JsonObject(),
			"state", "PENDING");
		// The command is journaled as PENDING before the network call, so an interruption after
		// the server has acted still leaves a record that later calls find through
		// pending(label("HANDOFF")).
		commandSave(command);
		try
		{
			JsonObject result = call(
				"CONTEXT_HANDOFF_PREPARE", body, null);
			// The server must echo the hash of the frozen context; a mismatch marks the command
			// UNKNOWN.
			if(!GuestLocalContext.contextHash(frozen)
				.equals(GuestIdentityProtocol.text(
				result, "context_sha256")))
				throw new IOException(
					"Original context changed");
			putIdentity("handoff_result", result);
			// Only a RETIRED handoff confirms the command; any other state is recorded as UNKNOWN
			// and reported as Pending.
			command.addProperty("state", "RETIRED".equals(
				GuestIdentityProtocol.text(result.getAsJsonObject(
				"handoff"), "state")) ? "CONFIRMED" : "UNKNOWN");
			command.add("result", result);
			commandSave(command);
			JsonObject handoff = result.getAsJsonObject(
				"handoff");
			if(!"RETIRED".equals(GuestIdentityProtocol.text(
				handoff, "state")))
				throw new Pending();
			return handoff;
		}
		catch(Exception failure)
		{
			// Marking UNKNOWN is best effort: a failed save is ignored so the caller still gets
			// the original exception. A Pending thrown for a non-RETIRED result also passes
			// through here.
			try
			{
				command.addProperty("state", "UNKNOWN");
				commandSave(command);
			}
			catch(Exception ignored)
			{
			}
			throw failure;
		}
	}

	/**
	 * Returns a copy of the one live merge of the original handoff, or null when none; throws
	 * Pending whenever the merge journal cannot be read unambiguously.
	 */
	private static JsonObject retainedMerge(
		JsonObject root, String label,
		String originalHandoffId,
		JsonObject originalSnapshot)
		throws Pending
	{
		try
		{
			JsonObject selected = null;
			for(Map.Entry<String,
				JsonElement> entry :
				root.getAsJsonObject("commands").entrySet())
			{
				JsonObject command = entry.getValue()
					.getAsJsonObject();
				String commandLabel = GuestIdentityProtocol.text(
					command, "label");
				String action = GuestIdentityProtocol.text(
					command, "action");
				// Merge commits are checked under any label, so a merge of the original handoff
				// journaled under another label is caught below.
				if(!label.equals(commandLabel) &&
					!"CONTEXT_MERGE_COMMIT".equals(action))
					continue;
				if(!"CONTEXT_MERGE_COMMIT".equals(action) ||
					!"CONTEXT_MERGE_RECEIPT".equals(
						GuestIdentityProtocol.text(
							command, "receipt")))
					throw new Pending();
				JsonObject body = command
					.getAsJsonObject("body");
				JsonObject request = body.getAsJsonObject("merge");
				JsonObject receipt = command
					.getAsJsonObject("receipt_body");
				GuestIdentityProtocol.validate(
					"ContextCommitRequest", body);
				GuestIdentityProtocol.validate("ContextReceiptRequest", receipt);
				String key = GuestIdentityProtocol.text(command, "key");
				String state = GuestIdentityProtocol.text(command, "state");
				String requestHandoff = GuestIdentityProtocol.text(request, "handoff_id");
				// All four copies of the key must agree, the receipt must name the request's
				// handoff, and any state outside the four known ones stops the scan.
				if(!entry.getKey().equals(key) || !key.equals(GuestIdentityProtocol.text(request, "idempotency_key")) || !key.equals(GuestIdentityProtocol.text(receipt, "idempotency_key")) || !requestHandoff.equals(GuestIdentityProtocol.text(receipt, "handoff_id")) || !Arrays.asList("PENDING", "UNKNOWN", "CONFIRMED", "REJECTED").contains(state))
					throw new Pending();
				if(!originalHandoffId.equals(requestHandoff))
				{
					// Merges of another handoff are skipped, except one of ours still PENDING or
					// UNKNOWN, which may yet have committed.
					if(label.equals(commandLabel) && !"CONFIRMED".equals(state) && !"REJECTED".equals(state))
						throw new Pending();
					continue;
				}
				// A merge of the original handoff must carry exactly the frozen progress and
				// context.
				if(!label.equals(commandLabel) ||
					!Objects.equals(request.get("progress"), originalSnapshot.get("progress")) ||
					!Objects.equals(body.get("context"), originalSnapshot.get("context")))
					throw new Pending();
				if("REJECTED".equals(state))
					continue;
				// Rejected merges are ignored, but two live merges of the same handoff cannot be
				// told apart.
				if(selected != null)
					throw new Pending();
				selected = command.deepCopy();
			}
			return selected;
		}
		catch(Pending failure)
		{
			throw failure;
		}
		catch(RuntimeException failure)
		{
			// Missing fields or wrong JSON types from the Gson casts are reported as Pending.
			throw new Pending();
		}
	}

	/**
	 * Accepts only a COMMITTED merge for this user, handoff and key whose context hash matches the
	 * original.
	 */
	private static void validateMergeResult(JsonObject result,
		String user, String handoff, String key,
		JsonObject original) throws Pending
	{
		try
		{
			GuestIdentityProtocol.validate("ContextMergeResult", result);
			JsonObject merge = result.getAsJsonObject("merge");
			if(!user.equals(GuestIdentityProtocol.text(merge, "user_id")) ||
				!handoff.equals(GuestIdentityProtocol.text(merge, "handoff_id")) ||
				!key.equals(GuestIdentityProtocol.text(merge, "idempotency_key")) ||
				!"COMMITTED".equals(GuestIdentityProtocol.text(merge, "state")) ||
				!GuestLocalContext.contextHash(original).equals(GuestIdentityProtocol.text(result, "context_sha256")))
				throw new Pending();
		}
		catch(Pending failure)
		{
			throw failure;
		}
		catch(Exception failure)
		{
			// Any other failure, including schema validation, becomes Pending.
			throw new Pending();
		}
	}

}
