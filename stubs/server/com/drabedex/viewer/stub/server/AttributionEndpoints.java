/*
 * Part of the viewer backend stand-in (see ViewerStubServer): promotion links. The entry workspace
 * (attributionentryworkspace.AttributionEntryClient) resolves a link to its drama and campaign and
 * asks for observation permits, which follow the owner's MARKETING_ATTRIBUTION consent
 * (ConsentEndpoints). The promotion page (attribution.AttributionClient) binds the install to the
 * resolved campaign: challenge (a message to sign with the guest's key), confirm (the signature;
 * members sign nothing) and receipt. {@link Promotions#accept} is the attribution provider's
 * postback that settles a binding. Callers are a signed-in member (Bearer access token) or a
 * guest (Bearer capability of the guest's live session, guest_id in the body).
 */
package com.drabedex.viewer.stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AttributionEndpoints {
    private AttributionEndpoints() {}

    private static final long BINDING_TTL_MS = 10L * 60L * 1000L;

    /** Resolved promotions by owner and tracking code, and install bindings by owner and idempotency key. */
    public static final class Promotions {
        final Map<String, JsonObject> resolved = new ConcurrentHashMap<>();
        final Map<String, Binding> bindings = new ConcurrentHashMap<>();

        /** The provider's postback for the binding of this tracking code: the install is attributed. */
        public void accept(String trackingCode) {
            for (Binding binding : bindings.values()) {
                synchronized (binding) {
                    if (binding.promotion.get("tracking_code").getAsString().equals(trackingCode)
                            && "ISSUED".equals(binding.state)) {
                        binding.state = "ACCEPTED";
                    }
                }
            }
        }

        /** The states of every binding made for this tracking code. */
        public java.util.List<String> states(String trackingCode) {
            java.util.List<String> out = new java.util.ArrayList<>();
            bindings.values().forEach(b -> {
                if (b.promotion.get("tracking_code").getAsString().equals(trackingCode)) out.add(b.state);
            });
            return out;
        }
    }

    static final class Binding {
        final String id = "MMB-" + ContentReportEndpoints.hex(java.util.Arrays.copyOf(StubState.sha256(StubState.token()), 16));
        final JsonObject command, promotion;
        final String owner, keySha256, token = StubState.token();
        final long expiresAt = System.currentTimeMillis() + BINDING_TTL_MS;
        String state = "PENDING_PROOF";

        Binding(String owner, JsonObject command, JsonObject promotion, String keySha256) {
            this.owner = owner;
            this.command = command;
            this.promotion = promotion;
            this.keySha256 = keySha256;
        }

        String message() {
            return "drabeDex:mmp-install-binding:v1\nproduction\n" + id + "\n" + GuestState.hash(command) + "\n"
                    + (keySha256 == null ? "" : keySha256) + "\n" + promotion.get("tracking_code").getAsString() + "\n";
        }

        synchronized JsonObject json() {
            String now = "EXPIRED".equals(state) || expiresAt > System.currentTimeMillis() ? state : "EXPIRED";
            JsonObject data = new JsonObject();
            data.addProperty("binding_id", id);
            data.addProperty("state", now);
            data.addProperty("signing_message", "PENDING_PROOF".equals(now) ? message() : "");
            data.addProperty("sdk_token", "ISSUED".equals(now) ? token : "");
            data.addProperty("expires_at", StubReply.time(expiresAt));
            for (String field : new String[] {"drama_id", "campaign_id", "creative_id", "market_code"}) {
                data.add(field, promotion.get(field));
            }
            if ("ACCEPTED".equals(now)) {
                JsonObject attribution = new JsonObject();
                attribution.add("tracking_code", promotion.get("tracking_code"));
                attribution.add("campaign_id", promotion.get("campaign_id"));
                data.add("attribution", attribution);
            } else {
                data.add("attribution", JsonNull.INSTANCE);
            }
            return data;
        }
    }

    public static Promotions promotions(StubState state) {
        return state.area(Promotions.class, Promotions::new);
    }

    static void register(Routes routes) {
        String entry = "/v1/viewer/attribution-entry-workspace/";
        routes.post(entry + "resolve", AttributionEndpoints::resolve);
        routes.post(entry + "observation-permit", call -> {
            Caller caller = caller(call);
            String event = SupportEndpoints.string(call.json(), "event_name");
            boolean allowed = "GRANTED".equals(ConsentEndpoints.consents(call.state).status(caller.consentOwner, "ATTRIBUTION"));
            long now = System.currentTimeMillis();
            JsonObject data = new JsonObject();
            data.addProperty("state", allowed ? "ALLOWED" : "NOT_ALLOWED");
            data.addProperty("event_name", event);
            data.add("purpose_code", allowed ? new com.google.gson.JsonPrimitive("ATTRIBUTION") : JsonNull.INSTANCE);
            data.add("category", allowed ? new com.google.gson.JsonPrimitive("MARKETING_ATTRIBUTION") : JsonNull.INSTANCE);
            data.add("publication_id", allowed ? ConsentEndpoints.publication().get("publication_id") : JsonNull.INSTANCE);
            data.addProperty("source_sha256", ContentReportEndpoints.hex(StubState.sha256(caller.consentOwner + ":" + allowed)));
            data.addProperty("as_of", StubReply.time(now));
            data.addProperty("valid_until", StubReply.time(now + 5000L));
            return StubReply.ok(data);
        });
        String binding = "/v1/viewer/attribution/";
        routes.post(binding + "challenge", call -> bind(call, "challenge"));
        routes.post(binding + "confirm", call -> bind(call, "confirm"));
        routes.post(binding + "receipt", call -> bind(call, "receipt"));
    }

    /** The owner a request acts for: "user:<id>" or "guest:<id>" (its consent owner key) and the guest's key hash. */
    static final class Caller {
        final String consentOwner, keySha256;

        Caller(String consentOwner, String keySha256) {
            this.consentOwner = consentOwner;
            this.keySha256 = keySha256;
        }
    }

    static Caller caller(StubCall call) {
        JsonElement guestId = call.json().get("guest_id");
        if (guestId == null || guestId.isJsonNull()) return new Caller("user:" + call.account().userId, null);
        GuestState.Guest guest = call.state.guests.guest(guestId.getAsString());
        GuestState.Session session = guest == null ? null : guest.session();
        if (session == null || !session.capability.equals(call.bearer()) || !session.active(System.currentTimeMillis())) {
            throw StubReply.refuse(401, 11301, "GUEST_CAPABILITY_INVALID");
        }
        return new Caller("guest:" + guest.guestId, guest.registration.keySha256);
    }

    /**
     * A provider query names the drama, campaign, creative, tracking code and market; a direct
     * query names a link that carries them (the link generator's deep_link_sub1..5 parameters).
     */
    private static StubReply resolve(StubCall call) {
        Caller caller = caller(call);
        JsonObject query = call.json().getAsJsonObject("query");
        Map<String, String> values = new HashMap<>();
        String url = SupportEndpoints.string(query, "source_url");
        if (url.isEmpty()) {
            values.put("drama_id", SupportEndpoints.string(query, "drama_id"));
            values.put("campaign_id", SupportEndpoints.string(query, "campaign_id"));
            values.put("tracking_code", SupportEndpoints.string(query, "tracking_code"));
            values.put("creative_id", SupportEndpoints.string(query, "creative_id"));
            values.put("market_code", SupportEndpoints.string(query, "market_code"));
        } else {
            String raw = URI.create(url).getRawQuery();
            for (String part : raw == null ? new String[0] : raw.split("&")) {
                String[] pair = part.split("=", 2);
                if (pair.length == 2) values.put(pair[0], pair[1]);
            }
            values.put("drama_id", values.get("deep_link_sub1"));
            values.put("campaign_id", values.get("deep_link_sub2"));
            values.put("tracking_code", values.get("deep_link_sub3"));
            values.put("creative_id", values.get("deep_link_sub4"));
            values.put("market_code", values.get("deep_link_sub5"));
        }
        StubCatalog.Drama drama = call.state.catalog.drama(values.get("drama_id"));
        String campaign = values.get("campaign_id"), creative = values.get("creative_id"), tracking = values.get("tracking_code");
        if (drama == null || !drama.marketCode.equals(values.get("market_code")) || campaign == null
                || !campaign.matches("[A-Za-z0-9_-]{1,48}") || creative == null || !creative.matches("[A-Za-z0-9_-]{1,48}")
                || tracking == null || !tracking.matches("[A-Za-z0-9_.:-]{1,128}")) {
            throw StubReply.refuse(404, 10341, "VIEWER_DRAMA_NOT_FOUND");
        }
        JsonObject data = new JsonObject();
        data.addProperty("kind", "ORIGINAL_ONELINK_NAVIGATION");
        for (String field : new String[] {"drama_id", "campaign_id", "creative_id", "tracking_code", "market_code"}) {
            data.addProperty(field, values.get(field));
        }
        data.addProperty("source_sha256", GuestState.hash(query));
        data.addProperty("promotion_window", "NOT_ELIGIBILITY");
        data.addProperty("as_of", StubReply.time(System.currentTimeMillis()));
        promotions(call.state).resolved.put(caller.consentOwner + "\n" + tracking, data);
        return StubReply.ok(data);
    }

    private static StubReply bind(StubCall call, String action) {
        Caller caller = caller(call);
        JsonObject in = call.json(), command = in.getAsJsonObject("command");
        String key = SupportEndpoints.string(command, "idempotency_key");
        if (!key.matches("MMK-[A-Za-z0-9_-]{1,80}") || !SupportEndpoints.string(command, "appsflyer_id").matches("[A-Za-z0-9_.:-]{1,128}")) {
            throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
        }
        Promotions promotions = promotions(call.state);
        String at = caller.consentOwner + "\n" + key;
        Binding binding = promotions.bindings.get(at);
        if (binding != null && !binding.command.equals(command)) throw StubReply.refuse(409, 10003, "IDEMPOTENCY_PAYLOAD_CONFLICT");
        if ("challenge".equals(action) && binding == null) {
            JsonObject promotion = promotions.resolved.get(caller.consentOwner + "\n" + SupportEndpoints.string(command, "tracking_code"));
            if (promotion == null || !"GRANTED".equals(ConsentEndpoints.consents(call.state).status(caller.consentOwner, "ATTRIBUTION"))) {
                throw StubReply.refuse(403, 10202, "ATTRIBUTION_NOT_ALLOWED");
            }
            binding = new Binding(caller.consentOwner, command.deepCopy(), promotion, caller.keySha256);
            promotions.bindings.put(at, binding);
        }
        if (binding == null) throw StubReply.refuse(404, 10404, "ATTRIBUTION_BINDING_NOT_FOUND");
        if ("confirm".equals(action)) {
            synchronized (binding) {
                String signature = SupportEndpoints.string(in, "signature");
                boolean signed = binding.keySha256 == null ? signature.isEmpty() : signature.matches("[A-Za-z0-9_-]{86}");
                if (!binding.id.equals(SupportEndpoints.string(in, "binding_id")) || !signed) {
                    throw StubReply.refuse(401, 11302, "ATTRIBUTION_PROOF_INVALID");
                }
                if ("PENDING_PROOF".equals(binding.state) && binding.expiresAt > System.currentTimeMillis()) binding.state = "ISSUED";
            }
        }
        return StubReply.ok(binding.json());
    }
}
