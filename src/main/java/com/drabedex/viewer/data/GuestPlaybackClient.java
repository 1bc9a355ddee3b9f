/*
 * Sends JSON POST requests to the guest playback endpoints under a checked base URL and validates
 * every reply strictly before returning small immutable value objects. Every public call is
 * synchronized and runs through post, which calls guard before sending, after the response arrives
 * and after decoding; guard closes the client for good once the session-pair revision moves,
 * visibility drops, an ordinary pair is stored or admission lapses. Enrollment runs as
 * enrollmentChallenge then enroll, and renewal or recovery as proofChallenge then finishProof.
 * Sessions from authorize or receipt are cached in known, and pulse, license and delivery calls
 * need that cache. recoverOriginal replays journal entries through the receipt endpoints.
 */
package com.drabedex.viewer.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.drabedex.viewer.data.ViewerPlayback.Delivery;
import com.drabedex.viewer.data.ViewerPlayback.License;
import com.drabedex.viewer.data.ViewerPlayback.OriginalAudio;
import com.drabedex.viewer.data.ViewerPlayback.Pulse;
import com.drabedex.viewer.data.ViewerPlayback.Session;
import com.drabedex.viewer.network.ViewerHttp;
import com.drabedex.viewer.playback.ViewerPlaybackJournal;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.security.ViewerApiAddress;
import com.drabedex.viewer.security.ViewerSessionOwner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.ByteString;

public final class GuestPlaybackClient implements AutoCloseable {
    private final String base;
    /**
     * guard treats any non-null value read from this store as a session change, so the client only
     * works while the store is empty.
     */
    private final ViewerSessionOwner.AtomicPairStore ordinary;
    private final Admission admission;
    /**
     * Read twice by every guard; a false value closes the client.
     */
    private final BooleanSupplier visible;
    /**
     * Subscription that closes this client when the session pair changes; close releases it.
     */
    private final AutoCloseable observation;
    /**
     * Snapshot taken at construction; any later different revision makes guard fail and close, so
     * one instance serves exactly one session-pair revision.
     */
    private final long revision = SessionPairChanges.revision();
    /**
     * Sessions returned by authorize or receipt, keyed by playback session ID. Pulses, licenses
     * and delivery refresh refuse IDs missing here, and a repeated ID must match the stored
     * session. Only touched from synchronized methods.
     */
    private final Map<String, Session> known = new HashMap<>();
    /**
     * The in-flight call, published so that close on another thread can cancel it; post clears it
     * on every exit.
     */
    private volatile okhttp3.Call active;
    /**
     * Set only by close and never reset; volatile so guard and post see it across threads.
     */
    private volatile boolean closed;

    /**
     * Supplies the binding and capability; guard asks current() before each capability read.
     */
    public interface Admission {
        boolean current() throws Exception;
        String binding();
        String capability();
    }

    /**
     * Fields are assigned before subscribing, and the revision is compared again after
     * subscribing, so a change between the field initializer and observe still closes the client.
     * An unusable base URL leaves base null, and every post then fails with CONFIG.
     */
    public GuestPlaybackClient(
            String baseURL,
            ViewerSessionOwner.AtomicPairStore ordinary,
            Admission admission,
            BooleanSupplier visible) {
        this.ordinary = ordinary;
        this.admission = admission;
        this.visible = visible;
        this.base = validBase(baseURL);
        observation = SessionPairChanges.observe(this::close);
        if (SessionPairChanges.revision() != revision) close();
    }

    /**
     * Returns the admission binding only when it is 64 lowercase hex characters, otherwise CONFIG;
     * the guards on both sides turn a session change during the read into SESSION_CHANGED.
     */
    public synchronized String binding() throws Failure {
        guard();
        String value = admission.binding();
        input(matches(value, "[a-f0-9]{64}"));
        guard();
        return value;
    }

    /**
     * Both arguments must be unpadded base64url of 32 non-zero bytes. The reply must have exactly
     * five fields, the fixed enrollment purpose and an issue-to-expiry span of exactly 300000 ms;
     * a failed check is reported as UNKNOWN because this call is mutating and already sent.
     */
    public synchronized Challenge enrollmentChallenge(
            String installation, String idempotencyKey) throws Failure {
        input(raw32(installation) && raw32(idempotencyKey));
        return post("enrollment/challenge", body(
                "installation_id", installation, "idempotency_key", idempotencyKey),
                true, data -> {
                    exact(data, "enrollment_id", "nonce", "purpose", "issued_at", "expires_at");
                    String enrollmentID = text(data, "enrollment_id");
                    String nonce = text(data, "nonce");
                    String issued = text(data, "issued_at");
                    String expires = text(data, "expires_at");
                    valid(matches(enrollmentID, "GPE-[a-f0-9]{32}")
                            && raw32(nonce)
                            && "GUEST_PLAYBACK_ENROLL_V1".equals(text(data, "purpose"))
                            && businessDate(expires) - businessDate(issued) == 300_000L);
                    return new Challenge(enrollmentID, nonce, issued, expires);
                });
    }

    /**
     * Sends the challenge identifiers, the signature and a chain of 2 to 8 certificates as
     * standard base64 strings. The lease that comes back must name the same enrollment and start
     * at generation 1.
     */
    public synchronized Lease enroll(
            Challenge challenge, List<byte[]> chain, String signature) throws Failure {
        input(challenge != null && chain != null && chain.size() >= 2 && chain.size() <= 8
                && rawSignature(signature));
        JsonObject request = body(
                "enrollment_id", challenge.enrollmentID,
                "nonce", challenge.nonce,
                "signature", signature);
        JsonArray encoded = new JsonArray();
        // Each certificate must be 1 to 16384 bytes; one null or oversized entry fails with CONFIG
        // before anything is sent.
        for (byte[] certificate : chain) {
            input(certificate != null && certificate.length > 0 && certificate.length <= 16_384);
            encoded.add(Base64.getEncoder().encodeToString(certificate));
        }
        request.add("android_chain", encoded);
        return post("enrollment/finish", request, true, data -> {
            Lease lease = lease(data);
            valid(lease.enrollmentID.equals(challenge.enrollmentID)
                    && lease.generation.equals("1"));
            return lease;
        });
    }

    /**
     * The renewal flag picks both the endpoint and the purpose the reply must carry. The challenge
     * must echo the enrollment and key digest and expire no more than 120000 ms after issue. For
     * renewal, next_generation must be current plus one (generation 7 needs "8"); for recovery it
     * must be JSON null.
     */
    public synchronized ProofChallenge proofChallenge(
            String enrollmentID, String keyDigest, String idempotencyKey,
            boolean renewal) throws Failure {
        input(matches(enrollmentID, "GPE-[a-f0-9]{32}")
                && matches(keyDigest, "[a-f0-9]{64}") && raw32(idempotencyKey));
        return post(renewal ? "enrollment/renewal/challenge" : "enrollment/recovery/challenge", body(
                "enrollment_id", enrollmentID,
                "key_digest", keyDigest,
                "idempotency_key", idempotencyKey), true, data -> {
                    exact(data, "recovery_id", "enrollment_id", "authority_id", "nonce",
                            "purpose", "key_digest", "source_digest", "generation", "request_digest",
                            "next_generation", "issued_at", "expires_at");
                    ProofChallenge challenge = new ProofChallenge(data);
                    valid(matches(challenge.recoveryID, "GPR-[a-f0-9]{32}")
                            && challenge.enrollmentID.equals(enrollmentID)
                            && matches(challenge.authorityID, "GPA-[a-f0-9]{32}")
                            && challenge.keyDigest.equals(keyDigest) && raw32(challenge.nonce)
                            && matches(challenge.sourceDigest, "[a-f0-9]{64}")
                            && matches(challenge.requestDigest, "[a-f0-9]{64}"));
                    long current = positiveLong(challenge.generation);
                    valid((renewal ? "GUEST_PLAYBACK_RENEW_V1" : "GUEST_PLAYBACK_RECOVERY_V1")
                            .equals(challenge.purpose)
                            && businessDate(challenge.expiresAt) > businessDate(challenge.issuedAt)
                            && businessDate(challenge.expiresAt) - businessDate(challenge.issuedAt)
                            <= 120_000L);
                    // Testing current < Long.MAX_VALUE first keeps current + 1 from overflowing.
                    valid(renewal
                            ? current < Long.MAX_VALUE
                            && Long.toString(current + 1).equals(challenge.nextGeneration)
                            : challenge.nextGeneration == null);
                    return challenge;
                });
    }

    /**
     * The purpose check ties the challenge to the same renewal flag used to request it. Renewal
     * must return the next generation under a different authority. Recovery, through the receipt
     * endpoint, must return the unchanged generation and the same authority.
     */
    public synchronized Lease finishProof(
            ProofChallenge challenge, String signature, boolean renewal) throws Failure {
        input(challenge != null && rawSignature(signature)
                && (renewal ? "GUEST_PLAYBACK_RENEW_V1" : "GUEST_PLAYBACK_RECOVERY_V1")
                .equals(challenge.purpose));
        return post(renewal ? "enrollment/renew" : "enrollment/receipt", body(
                "recovery_id", challenge.recoveryID, "signature", signature), true, data -> {
                    Lease lease = lease(data);
                    valid(lease.enrollmentID.equals(challenge.enrollmentID)
                            && lease.keyDigest.equals(challenge.keyDigest)
                            && lease.generation.equals(renewal
                            ? challenge.nextGeneration
                            : challenge.generation));
                    valid(renewal
                            ? !lease.authorityID.equals(challenge.authorityID)
                            : lease.authorityID.equals(challenge.authorityID));
                    return lease;
                });
    }

    /**
     * Shared by the enrollment calls and retainedLease, so a stored lease passes the same checks
     * as a fresh one: exactly seven fields, a valid capability token, a positive generation, and a
     * lifetime above zero and at most 86400000 ms (one day).
     */
    private static Lease lease(JsonObject data) throws Failure {
        exact(data, "enrollment_id", "authority_id", "capability", "key_digest",
                "generation", "issued_at", "expires_at");
        String enrollment = text(data, "enrollment_id");
        String authority = text(data, "authority_id");
        String capability = text(data, "capability");
        String keyDigest = text(data, "key_digest");
        String generation = text(data, "generation");
        String issued = text(data, "issued_at");
        String expires = text(data, "expires_at");
        long epoch = businessDate(expires);
        long issuedAt = businessDate(issued);
        valid(matches(enrollment, "GPE-[a-f0-9]{32}")
                && matches(authority, "GPA-[a-f0-9]{32}")
                && validCap(capability)
                && matches(keyDigest, "[a-f0-9]{64}")
                && positiveLong(generation) > 0 && epoch > issuedAt
                && epoch - issuedAt <= 86_400_000L);
        return new Lease(enrollment, authority, capability, keyDigest, generation,
                issued, expires, epoch);
    }

    /**
     * The pattern allows up to 19 digits, which can still exceed Long.MAX_VALUE (for example
     * 9999999999999999999); parseLong then throws, and that becomes INVALID_RESPONSE. The
     * round-trip comparison rejects any text that is not in canonical form.
     */
    private static long positiveLong(String value) throws Failure {
        valid(matches(value, "[1-9][0-9]{0,18}"));
        try {
            long parsed = Long.parseLong(value);
            valid(parsed > 0 && Long.toString(parsed).equals(value));
            return parsed;
        } catch (NumberFormatException ignored) {
            throw new Failure(Kind.INVALID_RESPONSE);
        }
    }

    /**
     * True only for unpadded base64url that decodes to exactly 32 bytes that are not all zero.
     * Re-encoding and comparing rejects padded or non-canonical text, so only 43-character strings
     * can pass; null throws inside the try and yields false.
     */
    private static boolean raw32(String value) {
        try {
            byte[] decoded = Base64.getUrlDecoder().decode(value);
            return decoded.length == 32 && !Arrays.equals(decoded, new byte[32])
                    && Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(decoded).equals(value);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Accepts canonical unpadded base64url of 64 to 80 decoded bytes; any decoding failure, null
     * included, returns false.
     */
    private static boolean rawSignature(String value) {
        try {
            byte[] decoded = Base64.getUrlDecoder().decode(value);
            return decoded.length >= 64 && decoded.length <= 80
                    && Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(decoded).equals(value);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * A read-only query, so a malformed reply stays INVALID_RESPONSE rather than becoming UNKNOWN.
     */
    public synchronized Age queryAge() throws Failure {
        return age(false, null);
    }

    public synchronized Age confirmAge(String result) throws Failure {
        input(one(result, "18_PLUS", "UNDER_18"));
        return age(true, result);
    }

    /**
     * One decoder serves both query and confirm. UNCONFIRMED must come with a null confirmed_at
     * and any other result with a timestamp, and a confirm must echo the requested result.
     */
    private Age age(boolean confirm, String expected) throws Failure {
        return post(confirm ? "age/confirm" : "age/query",
                confirm ? body("result", expected, "policy_version", "AGE_GATE_V1")
                        : new JsonObject(),
                confirm, data -> {
                    exact(data, "result", "policy_version", "confirmed_at");
                    String result = text(data, "result");
                    valid("AGE_GATE_V1".equals(text(data, "policy_version"))
                            && one(result, "UNCONFIRMED", "18_PLUS", "UNDER_18")
                            && (!confirm || result.equals(expected)));
                    // exact has already required the key, so only an explicit JSON null means no
                    // confirmation; any other non-string value fails in text.
                    String confirmed = data.get("confirmed_at").isJsonNull()
                            ? null : text(data, "confirmed_at");
                    valid("UNCONFIRMED".equals(result) ? confirmed == null : confirmed != null);
                    // Only the timestamp format is validated here; the parsed value is discarded.
                    if (confirmed != null) businessDate(confirmed);
                    return new Age(result, confirmed);
                });
    }

    /**
     * The receipt flag swaps the endpoint and marks the call non-mutating, so a malformed receipt
     * reply reports INVALID_RESPONSE while a fresh quote reports UNKNOWN. The offer must be
     * coin-required with rewards off and expire no more than 120000 ms after issue.
     */
    public synchronized Offer quote(
            String episodeID, String idempotencyKey, boolean receipt) throws Failure {
        input(publicID(episodeID) && matches(idempotencyKey, "PSK-[a-f0-9]{32}"));
        return post(receipt ? "paywall/receipt" : "paywall/quote", body(
                "episode_id", episodeID, "drm_type", "WIDEVINE",
                "idempotency_key", idempotencyKey), !receipt, data -> {
                    exact(data, "offer_id", "episode_id", "state", "offer_sha256",
                            "coin_price", "reward_enabled", "issued_at", "expires_at");
                    String offerID = text(data, "offer_id");
                    String sha = text(data, "offer_sha256");
                    String price = text(data, "coin_price");
                    String issued = text(data, "issued_at");
                    String expires = text(data, "expires_at");
                    // The price pattern allows 20 digits, so the bit-length test caps it at 64
                    // bits, at most 18446744073709551615.
                    valid(matches(offerID, "GPO-[a-f0-9]{32}")
                            && episodeID.equals(text(data, "episode_id"))
                            && "COIN_REQUIRED".equals(text(data, "state"))
                            && !bool(data, "reward_enabled")
                            && matches(sha, "[a-f0-9]{64}")
                            && matches(price, "[1-9][0-9]{0,19}")
                            && new BigInteger(price).bitLength() <= 64
                            && businessDate(expires) > businessDate(issued)
                            && businessDate(expires) - businessDate(issued) <= 120_000L);
                    return new Offer(offerID, episodeID, sha, price, issued, expires,
                            businessDate(expires));
                });
    }

    /**
     * Offers already past their local expiry are refused before sending. already_recorded is only
     * type-checked, so the call accepts a first report and a repeated one alike.
     */
    public synchronized void shown(Offer offer) throws Failure {
        input(offer != null && offer.expiresAtMillis > System.currentTimeMillis());
        post("paywall/shown", body("offer_id", offer.offerID,
                "episode_id", offer.episodeID, "offer_sha256", offer.sha256),
                true, data -> {
                    exact(data, "kind", "record_id", "already_recorded", "recorded_at");
                    valid("GUEST_PAYWALL_VISIBLE".equals(text(data, "kind"))
                            && matches(text(data, "record_id"), "ABF-[a-f0-9]{32}"));
                    bool(data, "already_recorded");
                    businessDate(text(data, "recorded_at"));
                    return true;
                });
    }

    /**
     * Mutating, so a malformed reply after sending becomes UNKNOWN. Its fresh rejections carry the
     * request values for rejectsAuthorization.
     */
    public synchronized Session authorize(
            String episodeID, String drmType, String idempotencyKey) throws Failure {
        return authorization("authorize", episodeID, drmType, idempotencyKey, true);
    }

    /**
     * Same request and checks as authorize, but sent to the receipt endpoint as non-mutating;
     * recoverOriginal calls it with the journal's pending key.
     */
    public synchronized Session receipt(
            String episodeID, String drmType, String idempotencyKey) throws Failure {
        return authorization("receipt", episodeID, drmType, idempotencyKey, false);
    }

    /**
     * Only WIDEVINE passes drm. The session ID must be PBS- followed by the same 32 hex digits as
     * the PSK- key (PSK-x needs PBS-x), which ties a session to the request that created it.
     */
    private Session authorization(
            String endpoint, String episodeID, String drmType,
            String idempotencyKey, boolean dispatch) throws Failure {
        input(publicID(episodeID) && drm(drmType) && matches(idempotencyKey, "PSK-[0-9a-f]{32}"));
        JsonObject request = body("episode_id", episodeID, "drm_type", drmType,
                "idempotency_key", idempotencyKey);
        return post(endpoint, request, dispatch, data -> {
            exact(data, "playback_session_id", "episode_id", "content_version_id",
                    "market_publish_version_id", "playback_region", "entitlement_type",
                    "drm_type", "status", "duration_ms", "expires_at", "created_at", "delivery");
            String session = text(data, "playback_session_id");
            String expires = text(data, "expires_at");
            String created = text(data, "created_at");
            valid(matches(session, "PBS-[0-9a-f]{32}")
                    && session.equals("PBS-" + idempotencyKey.substring(4))
                    && episodeID.equals(text(data, "episode_id"))
                    && drmType.equals(text(data, "drm_type"))
                    && publicID(text(data, "content_version_id"))
                    && publicID(text(data, "market_publish_version_id"))
                    && matches(text(data, "playback_region"), "[A-Z]{2}")
                    && "FREE".equals(text(data, "entitlement_type"))
                    && "ACTIVE".equals(text(data, "status")));
            long sessionExpires = businessDate(expires);
            long sessionCreated = businessDate(created);
            // The session may last at most 600000 ms (ten minutes) from creation, and its delivery
            // at most 30000 ms.
            valid(sessionExpires > sessionCreated
                    && sessionExpires - sessionCreated <= 600_000L);
            // delivery also requires the delivery expiry to be no later than the session expiry.
            Delivery delivery = delivery(object(data.get("delivery")), sessionExpires, drmType);
            valid(delivery.expiresAtMillis > sessionCreated
                    && delivery.expiresAtMillis - sessionCreated <= 30_000L);
            Session value = new Session(session, episodeID,
                    text(data, "content_version_id"), text(data, "market_publish_version_id"),
                    text(data, "playback_region"), text(data, "entitlement_type"), drmType,
                    "ACTIVE", number(data, "duration_ms", 1L), expires, sessionExpires,
                    created, delivery);
            // A repeated ID, such as a receipt after authorize, must match the cached session
            // field by field, cookies and delivery expiry included; on mismatch the old entry
            // stays and the call fails.
            Session prior = known.get(session);
            if (prior != null) valid(sameSession(prior, value));
            known.put(session, value);
            return value;
        });
    }

    public synchronized Pulse start(String sessionID, long position) throws Failure {
        // start sends no sequence_no, and the reply must report sequence 0.
        return pulse("start", sessionID, 0, position);
    }

    public synchronized Pulse heartbeat(String sessionID, long sequence, long position)
            throws Failure {
        // Heartbeats need a positive sequence; zero is left for start.
        input(sequence > 0);
        return pulse("heartbeat", sessionID, sequence, position);
    }

    public synchronized Pulse pulseReceipt(
            String sessionID, long sequence, long position) throws Failure {
        // Non-mutating, and unlike heartbeat it allows sequence 0.
        return pulse("pulse/receipt", sessionID, sequence, position);
    }

    /**
     * Recovers a WIDEVINE authorization that the journal holds as pending for the current binding.
     * It fetches the session receipt and confirms it, then does the same for any pending license
     * and for any pulse not yet confirmed. Each journal confirmation comes after a guard, so
     * nothing is confirmed once the session has changed. With no pending authorization it throws
     * NOT_FOUND.
     */
    public synchronized void recoverOriginal(
            ViewerPlaybackJournal journal, String episodeID) throws Exception {
        input(journal != null && publicID(episodeID));
        String owner = binding();
        ViewerPlaybackJournal.Authorization pending =
                journal.authorization(owner, episodeID, "WIDEVINE");
        if (pending == null) throw new Failure(Kind.NOT_FOUND);
        // receipt caches the session, which licenseReceipt and pulseReceipt below rely on.
        Session session = receipt(episodeID, "WIDEVINE", pending.idempotencyKey);
        guard();
        journal.confirmAuthorization(owner, pending.idempotencyKey, session.playbackSessionID);
        ViewerPlaybackJournal.License license = journal.pendingLicense(
                owner, session.playbackSessionID);
        if (license != null) {
            licenseReceipt(session.playbackSessionID, license.requestID);
            guard();
            journal.confirmLicense(owner, license.requestID);
        }
        ViewerPlaybackJournal.Pulse pending_pulse = journal.pulse(
                owner, session.playbackSessionID);
        if (pending_pulse != null
                && pending_pulse.status != ViewerPlaybackJournal.Status.CONFIRMED) {
            Pulse pulse = pulseReceipt(session.playbackSessionID,
                    pending_pulse.sequenceNo, pending_pulse.positionMS);
            guard();
            journal.confirmPulse(owner, pulse.playbackSessionID,
                    pulse.sequenceNo, pulse.positionMs);
        }
        guard();
    }

    /**
     * Shared by start, heartbeat and pulseReceipt, and the session must already be cached. The
     * reply must echo the ID, sequence and position and keep the session's exact expiry text. Its
     * delivery must come from the same source and expire within 30000 ms after as_of.
     */
    private Pulse pulse(
            String operation, String sessionID, long sequence, long position) throws Failure {
        input(matches(sessionID, "PBS-[0-9a-f]{32}")
                && uint(position) && uint(sequence));
        Session session = known.get(sessionID);
        input(session != null);
        JsonObject request = body("playback_session_id", sessionID);
        request.addProperty("position_ms", position);
        if (!"start".equals(operation)) request.addProperty("sequence_no", sequence);
        // Only pulse/receipt is treated as non-mutating.
        return post(operation, request, !"pulse/receipt".equals(operation), data -> {
            exact(data, "playback_session_id", "sequence_no", "position_ms", "status",
                    "as_of", "expires_at", "delivery");
            String expires = text(data, "expires_at");
            String asOf = text(data, "as_of");
            long expiresAt = businessDate(expires);
            long asOfAt = businessDate(asOf);
            valid(sessionID.equals(text(data, "playback_session_id"))
                    && sequence == number(data, "sequence_no", 0)
                    && position == number(data, "position_ms", 0)
                    && "ACTIVE".equals(text(data, "status"))
                    && session.expiresAt.equals(expires));
            Delivery delivery = delivery(object(data.get("delivery")), expiresAt, session.drmType);
            valid(sameSource(session.delivery, delivery)
                    && delivery.expiresAtMillis > asOfAt
                    && delivery.expiresAtMillis - asOfAt <= 30_000L);
            return new Pulse(sessionID, sequence, position, "ACTIVE", asOf, expires,
                    expiresAt, delivery);
        });
    }

    /**
     * The session must be cached with the same DRM type. The 1 to 262144 byte challenge is copied
     * before encoding, and the call goes through LICENSE_HTTP with its longer timeouts.
     */
    public synchronized License license(
            String sessionID, String requestID, String drmType, byte[] challenge) throws Failure {
        input(matches(sessionID, "PBS-[0-9a-f]{32}")
                && matches(requestID, "PLK-[0-9a-f]{32}") && drm(drmType)
                && challenge != null && challenge.length > 0 && challenge.length <= 262_144);
        Session session = known.get(sessionID);
        input(session != null && session.drmType.equals(drmType));
        JsonObject request = body("playback_session_id", sessionID, "request_id", requestID,
                "drm_type", drmType,
                "challenge_base64", ByteString.of(challenge.clone()).base64());
        return post("license", request, true,
                data -> licenseData(data, sessionID, requestID, drmType));
    }

    /**
     * Unlike license, no cached session is required; without one the reply must name WIDEVINE.
     * Non-mutating, so a malformed reply stays INVALID_RESPONSE.
     */
    public synchronized License licenseReceipt(String sessionID, String requestID)
            throws Failure {
        input(matches(sessionID, "PBS-[0-9a-f]{32}") && matches(requestID, "PLK-[0-9a-f]{32}"));
        Session session = known.get(sessionID);
        return post("license/receipt", body(
                "playback_session_id", sessionID, "request_id", requestID),
                false, data -> licenseData(data, sessionID, requestID,
                        session == null ? "WIDEVINE" : session.drmType));
    }

    /**
     * created_at is format-checked only. The license bytes go through base64, which caps them at
     * 262144 decoded bytes.
     */
    private License licenseData(
            JsonObject data, String sessionID, String requestID, String drmType)
            throws Failure {
        exact(data, "playback_session_id", "request_id", "drm_type",
                "license_base64", "created_at");
        valid(sessionID.equals(text(data, "playback_session_id"))
                && requestID.equals(text(data, "request_id"))
                && drmType.equals(text(data, "drm_type")));
        String created = text(data, "created_at");
        businessDate(created);
        return new License(sessionID, requestID, drmType, created,
                base64(text(data, "license_base64")));
    }

    /**
     * Turns the success envelope's data object into a result; any Failure it throws goes through
     * post's mapping.
     */
    private interface Decoder<T> {
        T decode(JsonObject data) throws Failure;
    }

    /**
     * Every endpoint goes through here: guard for the capability, build a JSON POST with a fresh
     * request ID and no-store headers, execute it, then check headers, size, envelope and data,
     * guarding between steps. Enrollment endpoints send no capability header and skip its check;
     * every other endpoint needs a valid gpb_ token.
     */
    private <T> T post(
            String endpoint, JsonObject body, boolean mutating, Decoder<T> decoder)
            throws Failure {
        // Becomes true just before execute; only after that can a mutating request have reached
        // the server, which is what turns later failures into UNKNOWN.
        boolean sent = false;
        String capability = guard();
        if (base == null) throw new Failure(Kind.CONFIG);
        boolean enrollment = endpoint.startsWith("enrollment/");
        if (!enrollment) input(validCap(capability));
        byte[] wire = body.toString().getBytes(StandardCharsets.UTF_8);
        // Request bodies are capped at 524288 bytes of UTF-8 JSON; larger ones fail with CONFIG
        // before any network use.
        input(wire.length <= REQUEST);
        // A random ID the server must echo in both the header and the envelope, binding the reply
        // to this request.
        String request = "VP-" + UUID.randomUUID();
        Request.Builder builder = new Request.Builder()
                .url(base + ROOT + endpoint);
        if (!enrollment) builder.header(HEADER, capability);
        Request http = builder.header("X-Request-ID", request)
                        .header("Cache-Control", "no-store")
                        .header("Pragma", "no-cache")
                        .post(RequestBody.create(
                                MediaType.get("application/json; charset=utf-8"), wire))
                        .build();
        try {
            guard();
            Call call = ("license".equals(endpoint) ? LICENSE_HTTP : HTTP).newCall(http);
            // Published before closed is read, so a concurrent close either sees this call and
            // cancels it or is seen here.
            active = call;
            if (closed) {
                call.cancel();
                throw new Failure(Kind.SESSION_CHANGED);
            }
            sent = true;
            try (Response response = call.execute()) {
                guard();
                MediaType type = response.body() == null
                        ? null : response.body().contentType();
                // Only type and subtype are compared; parameters such as charset are not checked.
                valid(type != null && "application".equals(type.type())
                        && "json".equals(type.subtype()));
                // Each of these headers must appear exactly once with the expected value.
                valid(response.headers("Cache-Control").size() == 1
                        && "no-store".equalsIgnoreCase(response.header("Cache-Control"))
                        && response.headers("Pragma").size() == 1
                        && "no-cache".equalsIgnoreCase(response.header("Pragma"))
                        && response.headers("X-Content-Type-Options").size() == 1
                        && "nosniff".equalsIgnoreCase(response.header("X-Content-Type-Options"))
                        && response.headers("X-Request-ID").size() == 1
                        && request.equals(response.header("X-Request-ID")));
                ResponseBody source = response.body();
                // The declared length is checked first, and the running count again for each
                // block, so a body of unknown or misstated length still stops at 3145728 bytes.
                valid(source != null && (source.contentLength() < 0
                        || source.contentLength() <= WIRE));
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] block = new byte[8192];
                try (InputStream input = source.byteStream()) {
                    for (int read; (read = input.read(block)) != -1;) {
                        valid(bytes.size() + read <= WIRE);
                        bytes.write(block, 0, read);
                    }
                }
                guard();
                JsonObject envelope = object(parse(bytes.toByteArray()));
                // Exactly seven keys. The timestamp goes through date, which allows up to nine
                // fraction digits, unlike businessDate.
                exact(envelope, "success", "code", "message", "message_key",
                        "timestamp", "request_id", "data");
                date(text(envelope, "timestamp"));
                valid(request.equals(text(envelope, "request_id")));
                boolean success = bool(envelope, "success");
                long code = number(envelope, "code", 0L);
                // An error envelope must have null data and a message equal to its key. error maps
                // the known status, code and key triples and throws INVALID_RESPONSE for anything
                // else.
                if (!success) {
                    valid(envelope.get("data").isJsonNull());
                    String key = text(envelope, "message_key");
                    valid(text(envelope, "message").equals(key));
                    Kind error = error(response.code(), code, key);
                    // fresh flags two authorize rejections the code treats as definite for this
                    // request: 403 with 10321 and CONTENT_REGION_UNAVAILABLE, or 400 with 10201
                    // and INVALID_REQUEST. error maps both to DENIED.
                    boolean fresh = "authorize".equals(endpoint)
                            && (response.code() == 403
                            && code == 10321
                            && "CONTENT_REGION_UNAVAILABLE".equals(key)
                            || response.code() == 400
                            && code == 10201
                            && "INVALID_REQUEST".equals(key));
                    throw new Failure(error, fresh);
                }
                // Success needs HTTP 200, code 10000 and the fixed Success message and key
                // together.
                valid(response.code() == 200 && code == 10000
                        && "Success".equals(text(envelope, "message"))
                        && "SUCCESS".equals(text(envelope, "message_key")));
                T value = decoder.decode(object(envelope.get("data")));
                guard();
                return value;
            }
        } catch (Failure exception) {
            // Once the client is closed or the revision has moved, every failure is reported as
            // SESSION_CHANGED, whatever caused it.
            if (closed || SessionPairChanges.revision() != revision) {
                throw new Failure(Kind.SESSION_CHANGED);
            }
            // A fresh authorize rejection is rethrown with the episode, DRM type and key from the
            // request body, which only authorize requests reach, so callers can match it with
            // rejectsAuthorization.
            if (exception.certainFreshAuthorizationRejection
                    && exception.kind == Kind.DENIED) {
                guard();
                throw new Failure(exception.kind, true,
                        body.get("episode_id").getAsString(),
                        body.get("drm_type").getAsString(),
                        body.get("idempotency_key").getAsString());
            }
            // A malformed reply to a mutating request that was sent becomes UNKNOWN; every other
            // kind passes through unchanged.
            throw mutating && sent && exception.kind == Kind.INVALID_RESPONSE
                    ? new Failure(Kind.UNKNOWN) : exception;
        } catch (Exception ignored) {
            // A dispatched write may already have been applied, so its outcome is unknown.
            guard();
            // For reads, or requests never handed to execute, any such exception, network errors
            // included, is reported as INVALID_RESPONSE.
            throw new Failure(mutating && sent
                    ? Kind.UNKNOWN : Kind.INVALID_RESPONSE);
        } finally {
            // Cleared on every exit, so a later close cannot cancel a finished call.
            active = null;
        }
    }

    /**
     * Throws SESSION_CHANGED and closes the client when it is closed, the revision moved,
     * visibility is off, an ordinary pair is stored or admission is not current; a null dependency
     * counts the same. Closed, revision and visibility are read again after the store and
     * admission calls, just before the capability is returned. Any other exception from these
     * checks also closes the client.
     */
    private String guard() throws Failure {
        try {
            if (closed || SessionPairChanges.revision() != revision || visible == null
                    || !visible.getAsBoolean() || ordinary == null || admission == null
                    || ordinary.read() != null
                    || !admission.current()) {
                throw new Failure(Kind.SESSION_CHANGED);
            }
            if (closed || SessionPairChanges.revision() != revision
                    || !visible.getAsBoolean()) {
                throw new Failure(Kind.SESSION_CHANGED);
            }
            return admission.capability();
        } catch (Failure exception) {
            close();
            throw exception;
        } catch (Exception ignored) {
            close();
            throw new Failure(Kind.SESSION_CHANGED);
        }
    }

    /**
     * Runs the full guard, so a false result also leaves the client closed.
     */
    public boolean current() {
        try {
            guard();
            return true;
        } catch (Failure ignored) {
            return false;
        }
    }

    /**
     * Parses stored bytes with the same strict UTF-8 and JSON rules used for replies; the result
     * still needs retainedChallenge or retainedLease to check its shape.
     */
    public static JsonObject protectedRecord(byte[] data) throws Exception {
        return object(parse(data));
    }

    /**
     * Repeats the enrollmentChallenge checks, so a stored challenge is accepted only in the shape
     * the server issued.
     */
    public static Challenge retainedChallenge(JsonObject value) throws Failure {
        exact(value, "enrollment_id", "nonce", "purpose", "issued_at", "expires_at");
        String enrollmentID = text(value, "enrollment_id");
        String nonce = text(value, "nonce");
        String issued = text(value, "issued_at");
        String expires = text(value, "expires_at");
        valid(matches(enrollmentID, "GPE-[a-f0-9]{32}") && raw32(nonce)
                && "GUEST_PLAYBACK_ENROLL_V1".equals(text(value, "purpose"))
                && businessDate(expires) - businessDate(issued) == 300_000L);
        return new Challenge(enrollmentID, nonce, issued, expires);
    }

    /**
     * Writes exactly the five fields retainedChallenge requires, with the purpose fixed, so the
     * two round-trip.
     */
    public static JsonObject retain(Challenge value) {
        return body("enrollment_id", value.enrollmentID, "nonce", value.nonce,
                "purpose", "GUEST_PLAYBACK_ENROLL_V1",
                "issued_at", value.issuedAt, "expires_at", value.expiresAt);
    }

    public static Lease retainedLease(JsonObject value) throws Failure {
        return lease(value);
    }

    /**
     * Writes exactly the seven fields lease checks; expiresAtMillis is not stored and is
     * recomputed on reading.
     */
    public static JsonObject retain(Lease value) {
        return body("enrollment_id", value.enrollmentID, "authority_id", value.authorityID,
                "capability", value.capability, "key_digest", value.keyDigest,
                "generation", value.generation, "issued_at", value.issuedAt,
                "expires_at", value.expiresAt);
    }

    public synchronized void revoke() throws Failure {
        // Mutating with an empty body; the reply must be exactly revoked: true.
        post("revoke", new JsonObject(), true, data -> {
            exact(data, "revoked");
            valid(bool(data, "revoked"));
            return true;
        });
    }

    /**
     * Refreshes the delivery of a cached session. The reply must keep the session's expiry text,
     * and the new delivery must come from the same source, not outlive the session and expire
     * within 30000 ms after as_of.
     */
    public synchronized Delivery delivery(String sessionID) throws Failure {
        input(matches(sessionID, "PBS-[a-f0-9]{32}"));
        Session session = known.get(sessionID);
        input(session != null);
        return post("delivery", body("playback_session_id", sessionID), false, data -> {
            exact(data, "playback_session_id", "as_of", "expires_at", "delivery");
            valid(sessionID.equals(text(data, "playback_session_id"))
                    && session.expiresAt.equals(text(data, "expires_at")));
            long asOf = businessDate(text(data, "as_of"));
            Delivery value = delivery(object(data.get("delivery")), session.expiresAtMillis, "WIDEVINE");
            valid(sameSource(session.delivery, value)
                    && value.expiresAtMillis > asOf
                    && value.expiresAtMillis - asOf <= 30_000L);
            return value;
        });
    }

    /**
     * Accepts a delivery only with the five required keys, plus the two optional ones when
     * present, an HTTPS manifest and a license path equal to ROOT plus license. Its expiry must
     * not be later than the session's. It also needs the four signed cookies and a certificate
     * only when the DRM type is not WIDEVINE.
     */
    private static Delivery delivery(
            JsonObject data, long sessionExpires, String drmType) throws Failure {
        HashSet<String> names = new HashSet<>(Arrays.asList("manifest_url", "cookies",
                "license_path", "certificate_base64", "expires_at"));
        // Optional keys join the expected set only when present, so exact still rejects any other
        // key.
        for (String optional : new String[] { "original_audio", "selected_tracks" }) {
            if (data.has(optional)) names.add(optional);
        }
        exact(data, names.toArray(new String[0]));
        OriginalAudio original = null;
        if (data.has("original_audio")) {
            JsonObject audio = object(data.get("original_audio"));
            exact(audio, "format_id", "language");
            String formatID = text(audio, "format_id");
            String language = text(audio, "language");
            // The format ID must be 1 to 128 UTF-8 bytes with no edge whitespace or control
            // characters. The language must be a tag such as en, zh-Hant-TW or es-419, at most 16
            // characters.
            valid(formatID.getBytes(StandardCharsets.UTF_8).length >= 1
                    && formatID.getBytes(StandardCharsets.UTF_8).length <= 128);
            valid(!edgeSpace(formatID)
                    && matches(language, "[a-z]{2,3}(?:-[A-Z][a-z]{3})?(?:-(?:[A-Z]{2}|[0-9]{3}))?")
                    && language.length() <= 16);
            // Steps by code point, so a surrogate pair is checked as one character.
            for (int index = 0; index < formatID.length();) {
                int code = formatID.codePointAt(index);
                valid(!Character.isISOControl(code));
                index += Character.charCount(code);
            }
            // For FAIRPLAY the ID must split into exactly two non-empty, untrimmed parts: "a:b"
            // passes, "a:b:c" and ":b" fail, since the -1 limit keeps empty parts.
            if ("FAIRPLAY".equals(drmType)) {
                String[] parts = formatID.split(":", -1);
                valid(parts.length == 2 && !parts[0].isEmpty() && !parts[1].isEmpty()
                        && !edgeSpace(parts[0]) && !edgeSpace(parts[1]));
            }
            original = new OriginalAudio(formatID, language);
        }
        String manifest = text(data, "manifest_url");
        String licensePath = text(data, "license_path");
        String expires = text(data, "expires_at");
        long deliveryExpires = businessDate(expires);
        valid(secureManifest(manifest) && ROOT.concat("license").equals(licensePath)
                && deliveryExpires <= sessionExpires);
        JsonObject cookies = object(data.get("cookies"));
        // Exactly these four cookies; each value must be 1 to 16384 characters from the listed
        // set, and the hash algorithm must be SHA256.
        exact(cookies, "CloudFront-Policy", "CloudFront-Signature",
                "CloudFront-Key-Pair-Id", "CloudFront-Hash-Algorithm");
        // Keeps the reply's key order. sameSession compares these maps with equals, so order does
        // not matter there.
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> cookie : cookies.entrySet()) {
            String value = text(cookies, cookie.getKey());
            valid(value.length() > 0 && value.length() <= 16_384
                    && matches(value, "[A-Za-z0-9_~+./=\\-]+"));
            values.put(cookie.getKey(), value);
        }
        valid("SHA256".equals(values.get("CloudFront-Hash-Algorithm")));
        String certificate = data.get("certificate_base64").isJsonNull() ? null
                : text(data, "certificate_base64");
        if ("WIDEVINE".equals(drmType)) {
            valid(certificate == null);
        } else {
            valid(certificate != null);
            base64(certificate);
        }
        return new Delivery(manifest, values, licensePath, certificate,
                expires, deliveryExpires, original, null,
                GuestIdentityProtocol.selectedTracks(data));
    }

    /**
     * Looks only at the first and last code points, counting Java whitespace, Unicode space
     * separators and U+0085. An empty string returns false, so emptiness is checked separately.
     */
    private static boolean edgeSpace(String value) {
        if (value.isEmpty()) return false;
        int first = value.codePointAt(0);
        int last = value.codePointBefore(value.length());
        return Character.isWhitespace(first) || Character.isSpaceChar(first)
                || Character.isWhitespace(last) || Character.isSpaceChar(last)
                || first == 0x0085 || last == 0x0085;
    }

    /**
     * Compares what identifies the delivered content but not cookies or expiry, so a refreshed
     * delivery with new credentials still matches.
     */
    private static boolean sameSource(Delivery first, Delivery second) {
        return first.manifestUrl.equals(second.manifestUrl)
                && first.licensePath.equals(second.licensePath)
                && Objects.equals(first.certificateBase64, second.certificateBase64)
                && Objects.equals(first.originalAudio, second.originalAudio)
                && Objects.equals(first.selectedTracks, second.selectedTracks);
    }

    /**
     * Compares every field except the session ID and status, which the caller already pins. Unlike
     * sameSource it also requires identical cookies and delivery expiry.
     */
    private static boolean sameSession(Session first, Session second) {
        return first.episodeID.equals(second.episodeID)
                && first.contentVersionID.equals(second.contentVersionID)
                && first.marketPublishVersionID.equals(second.marketPublishVersionID)
                && first.playbackRegion.equals(second.playbackRegion)
                && first.entitlementType.equals(second.entitlementType)
                && first.drmType.equals(second.drmType)
                && first.durationMs == second.durationMs
                && first.expiresAt.equals(second.expiresAt)
                && first.createdAt.equals(second.createdAt)
                && sameSource(first.delivery, second.delivery)
                && first.delivery.cookies.equals(second.delivery.cookies)
                && first.delivery.expiresAt.equals(second.delivery.expiresAt);
    }

    /**
     * Needs an https URL with a host, no user info, query or fragment, and a raw path with at
     * least two segments. The path may hold no percent escapes, backslashes, empty segments or dot
     * segments; "/a/index.mpd" passes and "/index.mpd" fails.
     */
    private static boolean secureManifest(String value) {
        try {
            URI uri = new URI(value);
            String path = uri.getRawPath();
            return "https".equals(uri.getScheme()) && uri.getHost() != null
                    && uri.getRawUserInfo() == null
                    && uri.getRawQuery() == null && uri.getRawFragment() == null
                    && path != null && path.startsWith("/") && path.lastIndexOf('/') > 0
                    && !path.contains("%") && !path.contains("\\")
                    && !path.contains("//") && !path.contains("/../")
                    && !path.contains("/./") && !path.endsWith("/..") && !path.endsWith("/.");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * A capability is gpb_ followed by 43 base64url characters that decode canonically to 32 bytes
     * that are not all zero; null is rejected.
     */
    private static boolean validCap(String value) {
        if (value == null || !value.matches("gpb_[A-Za-z0-9_-]{43}")) return false;
        try {
            byte[] decoded = Base64.getUrlDecoder().decode(value.substring(4));
            return decoded.length == 32 && !Arrays.equals(decoded, new byte[32])
                    && Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(decoded).equals(value.substring(4));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Not synchronized, so another thread can call it while a request holds the monitor. It marks
     * the client closed, cancels the in-flight call and ends the observation, ignoring failures.
     * guard and the observation callback call it too.
     */
    @Override
    public void close() {
        closed = true;
        okhttp3.Call call = active;
        if (call != null) call.cancel();
        try { observation.close(); } catch (Exception ignored) {}
    }

    /**
     * Only exact status, code and key triples are mapped. For example, 403 with 10301 and
     * WORKSPACE_FORBIDDEN is DENIED, while 403 with an unlisted code throws INVALID_RESPONSE,
     * which post may turn into UNKNOWN.
     */
    private static Kind error(int status, long code, String key) throws Failure {
        if (status == 401 && code == 10101
                && "ACCESS_TOKEN_INVALID_OR_EXPIRED".equals(key)) return Kind.UNAUTHENTICATED;
        if (status == 403 && code == 10321
                && "CONTENT_REGION_UNAVAILABLE".equals(key)) return Kind.DENIED;
        if (status == 403 && code == 10301
                && "WORKSPACE_FORBIDDEN".equals(key)) return Kind.DENIED;
        if (status == 404 && code == 10390
                && "VIEWER_PLAYBACK_RECEIPT_NOT_FOUND".equals(key)) return Kind.NOT_FOUND;
        if (status == 409 && code == 10003
                && "IDEMPOTENCY_PAYLOAD_CONFLICT".equals(key)) return Kind.DENIED;
        if (status == 400 && code == 10201
                && "INVALID_REQUEST".equals(key)) return Kind.DENIED;
        // Both 503 variants map to UNKNOWN whether or not the call was mutating.
        if (status == 503 && (code == 10002
                && "SERVICE_UNAVAILABLE".equals(key)
                || code == 10102
                && "AUTH_SERVICE_UNAVAILABLE".equals(key))) return Kind.UNKNOWN;
        throw new Failure(Kind.INVALID_RESPONSE);
    }

    private static String validBase(String value) {
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme();
            return uri.getHost() != null && uri.getRawUserInfo() == null
                    && uri.getRawQuery() == null && uri.getRawFragment() == null
                    && ("https".equals(scheme) || "http".equals(scheme)
                    && one(uri.getHost(), "127.0.0.1", "localhost", "10.0.2.2"))
                    && (uri.getPath() == null || ViewerApiAddress.validBasePath(uri))
                    ? (value.endsWith("/") ? value.substring(0, value.length() - 1) : value)
                    : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Standard padded base64 only. The 349528-character cap is the encoded size of 262144 bytes
     * (87382 groups of four), and re-encoding must reproduce the text exactly.
     */
    private static byte[] base64(String value) throws Failure {
        valid(value.length() >= 4 && value.length() <= 349_528
                && matches(value, "(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?"));
        ByteString decoded = ByteString.decodeBase64(value);
        valid(decoded != null && decoded.size() > 0 && decoded.size() <= 262_144
                && decoded.base64().equals(value));
        return decoded.toByteArray();
    }

    /**
     * Arguments alternate name and value, and every value is added as a JSON string.
     */
    private static JsonObject body(String... items) {
        JsonObject value = new JsonObject();
        for (int index = 0; index < items.length; index += 2) {
            value.addProperty(items[index], items[index + 1]);
        }
        return value;
    }

    /**
     * Failed caller preconditions report CONFIG.
     */
    private static void input(boolean valid) throws Failure {
        if (!valid) throw new Failure(Kind.CONFIG);
    }

    /**
     * Failed reply checks report INVALID_RESPONSE, which post may raise to UNKNOWN.
     */
    private static void valid(boolean valid) throws Failure {
        if (!valid) throw new Failure(Kind.INVALID_RESPONSE);
    }

    /**
     * Whole-string match; null never matches.
     */
    private static boolean matches(String value, String pattern) {
        return value != null && value.matches(pattern);
    }

    private static boolean publicID(String value) {
        return matches(value, "[A-Za-z0-9_-]{1,48}");
    }

    private static boolean drm(String value) {
        return "WIDEVINE".equals(value);
    }

    /**
     * The unsigned 32-bit range, 0 to 4294967295.
     */
    private static boolean uint(long value) {
        return value >= 0 && value <= 4_294_967_295L;
    }

    private static boolean one(String value, String... values) {
        for (String candidate : values) if (candidate.equals(value)) return true;
        return false;
    }

    private static JsonObject object(JsonElement value) throws Failure {
        valid(value != null && value.isJsonObject());
        return value.getAsJsonObject();
    }

    /**
     * The object must hold exactly these keys, no more and no fewer; callers check the values.
     */
    private static void exact(JsonObject object, String... names) throws Failure {
        valid(object.size() == names.length);
        for (String name : names) valid(object.has(name));
    }

    /**
     * Only JSON strings pass; numbers and booleans are rejected, although getAsString would
     * convert them.
     */
    private static String text(JsonObject object, String name) throws Failure {
        JsonElement value = object.get(name);
        valid(value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString());
        return value.getAsString();
    }

    private static boolean bool(JsonObject object, String name) throws Failure {
        JsonElement value = object.get(name);
        valid(value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean());
        return value.getAsBoolean();
    }

    /**
     * Up to ten canonical digits, then bounded by the minimum and the 32-bit range; 4294967296
     * fits the pattern but fails uint.
     */
    private static long number(JsonObject object, String name, long minimum) throws Failure {
        JsonElement value = object.get(name);
        valid(value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber());
        String text = value.getAsString();
        valid(matches(text, "0|[1-9][0-9]{0,9}"));
        long parsed = Long.parseLong(text);
        valid(parsed >= minimum && uint(parsed));
        return parsed;
    }

    /**
     * Allows at most three fraction digits, so date drops no precision; date alone accepts up to
     * nine.
     */
    private static long businessDate(String value) throws Failure {
        valid(matches(value,
                "[1-9][0-9]{3}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(?:[.][0-9]{1,3})?Z"));
        return date(value);
    }

    /**
     * Converts a UTC timestamp to epoch milliseconds, cutting fractions to three digits: .5 gives
     * 500 ms and .123456 gives 123 ms.
     */
    private static long date(String value) throws Failure {
        Matcher matcher = Pattern.compile("([1-9][0-9]{3})-([0-9]{2})-([0-9]{2})"
                + "T([0-9]{2}):([0-9]{2}):([0-9]{2})(?:\\.([0-9]{1,9}))?Z").matcher(value);
        valid(matcher.matches());
        try {
            // Strict, proleptic Gregorian UTC calendar: invalid fields are rejected.
            GregorianCalendar calendar = new GregorianCalendar(
                    TimeZone.getTimeZone("UTC"), Locale.ROOT);
            // Moving the Gregorian change to the earliest instant treats every date as Gregorian,
            // with no Julian switchover.
            calendar.setGregorianChange(new Date(Long.MIN_VALUE));
            calendar.clear();
            // Non-lenient fields make getTimeInMillis throw on values like month 13 or February
            // 30, which becomes INVALID_RESPONSE.
            calendar.setLenient(false);
            calendar.set(Integer.parseInt(matcher.group(1)),
                    Integer.parseInt(matcher.group(2)) - 1,
                    Integer.parseInt(matcher.group(3)),
                    Integer.parseInt(matcher.group(4)),
                    Integer.parseInt(matcher.group(5)),
                    Integer.parseInt(matcher.group(6)));
            String fraction = matcher.group(7);
            // Pads with zeros and keeps three digits: "5" becomes "500".
            calendar.set(Calendar.MILLISECOND, fraction == null ? 0 :
                    Integer.parseInt((fraction + "000").substring(0, 3)));
            return calendar.getTimeInMillis();
        } catch (Exception ignored) {
            throw new Failure(Kind.INVALID_RESPONSE);
        }
    }

    /**
     * Strict UTF-8 decoding rejects malformed bytes before JSON reading. Exactly one strict value
     * may follow, with nothing after it.
     */
    private static JsonElement parse(byte[] value) throws Exception {
        String text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(value)).toString();
        try (JsonReader reader = new JsonReader(new StringReader(text))) {
            reader.setLenient(false);
            JsonElement result = read(reader, 0);
            valid(reader.peek() == JsonToken.END_DOCUMENT);
            return result;
        }
    }

    /**
     * Builds the tree by hand to enforce limits: nesting depth below 16, at most 128 items per
     * array, no duplicate keys, no lone surrogates. Numbers must be non-negative canonical
     * integers of up to ten digits, so 1.5, -1 and 01 are rejected.
     */
    private static JsonElement read(JsonReader reader, int depth) throws Exception {
        valid(depth < 16);
        switch (reader.peek()) {
            case BEGIN_OBJECT:
                reader.beginObject();
                JsonObject object = new JsonObject();
                HashSet<String> names = new HashSet<>();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    scalar(name);
                    // A repeated key in one object fails instead of one value silently replacing
                    // the other.
                    valid(names.add(name));
                    object.add(name, read(reader, depth + 1));
                }
                reader.endObject();
                return object;
            case BEGIN_ARRAY:
                reader.beginArray();
                JsonArray array = new JsonArray();
                while (reader.hasNext()) {
                    valid(array.size() < 128);
                    array.add(read(reader, depth + 1));
                }
                reader.endArray();
                return array;
            case STRING:
                String text = reader.nextString();
                scalar(text);
                return new JsonPrimitive(text);
            case NUMBER:
                String number = reader.nextString();
                valid(matches(number, "0|[1-9][0-9]{0,9}"));
                // Stored as BigDecimal so number reads back exactly the same digits.
                return new JsonPrimitive(new BigDecimal(number));
            case BOOLEAN:
                return new JsonPrimitive(reader.nextBoolean());
            case NULL:
                reader.nextNull();
                return JsonNull.INSTANCE;
            default:
                throw new Failure(Kind.INVALID_RESPONSE);
        }
    }

    // Rejects strings with unpaired UTF-16 surrogates.
    private static void scalar(String value) throws Failure {
        // A high surrogate consumes the following low one, so only unpaired surrogates fail.
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (Character.isHighSurrogate(character)) {
                valid(index + 1 < value.length()
                        && Character.isLowSurrogate(value.charAt(++index)));
            } else {
                valid(!Character.isLowSurrogate(character));
            }
        }
    }

    /**
     * CONFIG marks bad arguments or setup, INVALID_RESPONSE a malformed reply, UNKNOWN an outcome
     * that cannot be told, and SESSION_CHANGED a failed guard.
     */
    public enum Kind {
        UNAUTHENTICATED,
        DENIED,
        UNKNOWN,
        NOT_FOUND,
        CONFIG,
        INVALID_RESPONSE,
        SESSION_CHANGED
    }

    /**
     * Carries the kind and, only for a fresh authorize rejection, the episode, DRM type and
     * idempotency key that were rejected.
     */
    public static final class Failure extends Exception {
        public final Kind kind;
        public final boolean certainFreshAuthorizationRejection;
        private final String rejectedEpisode;
        private final String rejectedDRM;
        private final String rejectedKey;

        Failure(Kind kind) { this(kind, false); }

        private Failure(Kind kind, boolean freshRejection) {
            this(kind, freshRejection, null, null, null);
        }

        private Failure(
                Kind kind, boolean freshRejection,
                String episode, String drm, String key) {
            super("Playback request: " + kind);
            this.kind = kind;
            certainFreshAuthorizationRejection = freshRejection;
            rejectedEpisode = episode;
            rejectedDRM = drm;
            rejectedKey = key;
        }

        /**
         * True only for a fresh rejection whose three recorded values all equal the arguments; a
         * null argument never matches.
         */
        public boolean rejectsAuthorization(String episode, String drm, String key) {
            return certainFreshAuthorizationRejection
                    && episode != null && episode.equals(rejectedEpisode)
                    && drm != null && drm.equals(rejectedDRM)
                    && key != null && key.equals(rejectedKey);
        }
    }

    public static final class Challenge {
        public final String enrollmentID;
        public final String nonce;
        public final String issuedAt;
        public final String expiresAt;

        Challenge(String a, String n, String i, String e) {
            enrollmentID = a;
            nonce = n;
            issuedAt = i;
            expiresAt = e;
        }

        /**
         * Returns a fixed placeholder, so logging the object shows no field values.
         */
        @Override
        public String toString() { return "GuestEnrollmentChallenge[redacted]"; }
    }

    public static final class Lease {
        public final String enrollmentID;
        public final String authorityID;
        public final String capability;
        public final String keyDigest;
        public final String generation;
        public final String issuedAt;
        public final String expiresAt;
        /**
         * Epoch milliseconds of expiresAt, computed by lease.
         */
        public final long expiresAtMillis;

        Lease(String a, String y, String c, String k, String g,
              String i, String e, long m) {
            enrollmentID = a;
            authorityID = y;
            capability = c;
            keyDigest = k;
            generation = g;
            issuedAt = i;
            expiresAt = e;
            expiresAtMillis = m;
        }

        /**
         * Returns a fixed placeholder, so the capability never reaches logs through toString.
         */
        @Override
        public String toString() { return "GuestPlaybackLease[redacted]"; }
    }

    public static final class ProofChallenge {
        public final String recoveryID;
        public final String enrollmentID;
        public final String authorityID;
        public final String nonce;
        public final String purpose;
        public final String keyDigest;
        public final String sourceDigest;
        public final String generation;
        public final String requestDigest;
        public final String nextGeneration;
        public final String issuedAt;
        public final String expiresAt;

        /**
         * Only extracts fields; proofChallenge validates them afterwards. next_generation may be
         * JSON null.
         */
        ProofChallenge(JsonObject data) throws Failure {
            recoveryID = text(data, "recovery_id");
            enrollmentID = text(data, "enrollment_id");
            authorityID = text(data, "authority_id");
            nonce = text(data, "nonce");
            purpose = text(data, "purpose");
            keyDigest = text(data, "key_digest");
            sourceDigest = text(data, "source_digest");
            generation = text(data, "generation");
            requestDigest = text(data, "request_digest");
            nextGeneration = data.get("next_generation").isJsonNull()
                    ? null : text(data, "next_generation");
            issuedAt = text(data, "issued_at");
            expiresAt = text(data, "expires_at");
        }

        @Override
        public String toString() { return "GuestProofChallenge[redacted]"; }
    }

    public static final class Age {
        public final String result;
        public final String confirmedAt;

        Age(String result, String confirmed) {
            this.result = result;
            confirmedAt = confirmed;
        }
    }

    public static final class Offer {
        public final String offerID;
        public final String episodeID;
        public final String sha256;
        /**
         * Kept as text because the quote allows values up to 2^64-1, beyond Java's signed long.
         */
        public final String coinPrice;
        public final String issuedAt;
        public final String expiresAt;
        /**
         * shown compares this against the local clock before reporting the offer.
         */
        public final long expiresAtMillis;

        Offer(String offerID, String episodeID, String sha256, String price,
              String issued, String expires, long millis) {
            this.offerID = offerID;
            this.episodeID = episodeID;
            this.sha256 = sha256;
            coinPrice = price;
            issuedAt = issued;
            expiresAt = expires;
            expiresAtMillis = millis;
        }
    }

    /**
     * Prefix for every endpoint path, and the license path a delivery must name.
     */
    private static final String ROOT = "/v1/viewer/guest/playback/";
    /**
     * Carries the capability on every non-enrollment request.
     */
    private static final String HEADER = "X-Guest-Playback";
    /**
     * 524288-byte cap on an encoded request body.
     */
    private static final int REQUEST = 512 * 1024;
    /**
     * 3145728-byte cap on a response body, checked both before and while reading.
     */
    private static final int WIRE = 3 * 1024 * 1024;
    /**
     * No cookies, authentication, redirects, retries or cache, and short timeouts; a redirect
     * reply reaches post as is and fails its checks.
     */
    private static final OkHttpClient HTTP = ViewerHttp.clientBuilder()
            .cookieJar(CookieJar.NO_COOKIES)
            .authenticator(Authenticator.NONE)
            .proxyAuthenticator(Authenticator.NONE)
            .followRedirects(false).followSslRedirects(false)
            .retryOnConnectionFailure(false).cache(null)
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS)
            .callTimeout(8, TimeUnit.SECONDS)
            .build();
    /**
     * Same settings with longer read and call timeouts; post uses it only for license requests.
     */
    private static final OkHttpClient LICENSE_HTTP = HTTP.newBuilder()
            .readTimeout(20, TimeUnit.SECONDS).callTimeout(25, TimeUnit.SECONDS).build();
}
