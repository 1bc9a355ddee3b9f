/*
 * Part of the viewer backend stand-in (see ViewerStubServer): a guest's LOGIN handoff and the merge
 * of its frozen context into the signed-in member's account (favorites and watched
 * episodes carried over).
 */
package com.drabedex.viewer.stub.server;

import static com.drabedex.viewer.stub.server.GuestEndpoints.object;
import static com.drabedex.viewer.stub.server.GuestEndpoints.text;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

final class GuestMergeEndpoints {
    private GuestMergeEndpoints() {}

    static void register(Routes routes) {
        GuestEndpoints.action(routes, "CONTEXT_HANDOFF_PREPARE", GuestMergeEndpoints::prepare);
        GuestEndpoints.action(routes, "HANDOFF_RECEIPT", guest -> StubReply.ok(handoff(guest).json()));
        GuestEndpoints.action(routes, "RETIRED_STATUS", guest -> StubReply.ok(handoff(guest).json()));
        GuestEndpoints.action(routes, "CONTEXT_MERGE_COMMIT", GuestMergeEndpoints::merge);
        GuestEndpoints.action(routes, "CONTEXT_MERGE_RECEIPT", guest -> {
            GuestState.Command known = guest.guest.commands.get(text(guest.json(), "idempotency_key"));
            if (known == null || !"CONTEXT_MERGE_COMMIT".equals(known.action)
                    || !text(known.result.getAsJsonObject("merge"), "handoff_id").equals(text(guest.json(), "handoff_id"))
                    || !text(known.result.getAsJsonObject("merge"), "user_id").equals(guest.member.account.userId)) {
                throw GuestEndpoints.notFound();
            }
            return StubReply.ok(known.result);
        });
    }

    /** Retires the expected (current, active) session under a new LOGIN handoff. */
    private static StubReply prepare(GuestCall call) {
        JsonObject body = call.json();
        JsonObject request = body.getAsJsonObject("handoff");
        GuestState.Guest guest = call.guest;
        synchronized (guest) {
            GuestState.Command repeat = GuestEndpoints.repeat(guest, "CONTEXT_HANDOFF_PREPARE",
                    object("idempotency_key", text(request, "idempotency_key"), "body", body));
            if (repeat != null) return StubReply.ok(repeat.result);
            GuestState.Session session = call.session;
            if (!session.sessionId.equals(text(request, "expected_session_id"))
                    || !session.revision.equals(text(request, "expected_session_revision"))) {
                throw StubReply.refuse(409, 11307, "GUEST_STATE_CONFLICT");
            }
            session.retired = true;
            GuestState.Handoff handoff = new GuestState.Handoff(guest, session.sessionId,
                    text(request, "local_progress_sha256"), text(body, "context_sha256"));
            call.guests().handoffs.put(handoff.handoffId, handoff);
            guest.lastHandoffId = handoff.handoffId;
            JsonObject result = object("context_sha256", handoff.contextSha256, "handoff", handoff.json());
            guest.commands.put(text(request, "idempotency_key"), new GuestState.Command("CONTEXT_HANDOFF_PREPARE",
                    object("idempotency_key", text(request, "idempotency_key"), "body", body), result, null));
            return StubReply.ok(result);
        }
    }

    /** The guest's handoff that the request names. */
    private static GuestState.Handoff handoff(GuestCall call) {
        return handoff(call, text(call.json(), "handoff_id"));
    }

    /**
     * Takes the handoff's context into the member's account once: the guest's favorites and the
     * episodes it watched. The member must have confirmed their own age.
     */
    private static StubReply merge(GuestCall call) {
        JsonObject body = call.json();
        JsonObject request = body.getAsJsonObject("merge");
        GuestState.Guest guest = call.guest;
        StubState.Account account = call.member.account;
        synchronized (guest) {
            GuestState.Command repeat = GuestEndpoints.repeat(guest, "CONTEXT_MERGE_COMMIT",
                    object("idempotency_key", text(request, "idempotency_key"), "body", body));
            if (repeat != null) return StubReply.ok(repeat.result);
            GuestState.Handoff handoff = handoff(call, text(request, "handoff_id"));
            GuestState.Ages member = call.guests().member(account.userId);
            JsonObject fact = member.latestAgeFact();
            if (handoff.mergedBy != null || !member.admitted()
                    || !text(fact, "age_fact_id").equals(text(request, "user_age_fact_id"))) {
                throw StubReply.refuse(409, 11307, "GUEST_STATE_CONFLICT");
            }
            JsonObject context = body.getAsJsonObject("context");
            AccountState accounts = AccountState.of(call.call.state);
            Map<String, Long> favorites = accounts.favorites.computeIfAbsent(account.userId, ignored -> new LinkedHashMap<>());
            synchronized (favorites) {
                for (JsonElement drama : context.getAsJsonArray("favorites")) {
                    favorites.putIfAbsent(drama.getAsString(), System.currentTimeMillis());
                }
            }
            for (JsonElement point : request.getAsJsonArray("progress")) {
                accounts.recordPlay(account.userId, text(point.getAsJsonObject(), "episode_id"));
                PlaybackState.of(call.call.state).importPoint(account.userId, point.getAsJsonObject());
            }
            handoff.mergedBy = text(request, "idempotency_key");
            JsonObject result = object("context_sha256", handoff.contextSha256,
                    "merge", object("user_id", account.userId, "handoff_id", handoff.handoffId,
                            "idempotency_key", handoff.mergedBy, "state", "COMMITTED"),
                    "page", context.get("page").deepCopy());
            guest.commands.put(handoff.mergedBy, new GuestState.Command("CONTEXT_MERGE_COMMIT",
                    object("idempotency_key", handoff.mergedBy, "body", body), result, null));
            return StubReply.ok(result);
        }
    }

    /** 404 11304 when the handoff is not this guest's. */
    private static GuestState.Handoff handoff(GuestCall call, String handoffId) {
        GuestState.Handoff handoff = call.guests().handoff(handoffId);
        if (handoff == null || handoff.guest != call.guest) throw GuestEndpoints.notFound();
        return handoff;
    }
}
