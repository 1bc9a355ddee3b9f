/*
 * Runs a viewer's public sign-up against a remote API: it loads a policy, issues an email
 * challenge, completes the account, and can then enroll a TOTP second factor. Before each step it
 * checks that the controller is open, that the supplied Lifetime still reports current, that no
 * session is stored, and that the session-pair revision matches the one read at construction.
 * Progress is kept in a RegistrationJournal whose phase moves from ISSUE to CHALLENGE to COMPLETE.
 * Its request keys let a lost response be recovered through the challenge-receipt and receipt
 * lookups. The in-memory policy, challenge and receipt maps decide which step may run next, so
 * policy must be loaded before issue, and complete needs a challenge in state EMAIL_ACCEPTED.
 */
package com.drabedex.viewer.publicregistration;

import android.content.Context;
import android.util.Base64;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.security.NativeFirstTOTPInstallation;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

final class RegistrationController implements AutoCloseable {
    /**
     * Supplied by the owner and read on every check; it is also passed as this::current into each
     * wire call.
     */
    interface Lifetime { boolean current(); }
    final RegistrationWire wire;
    private final Context application;
    private final Lifetime lifetime;
    private final RegistrationJournal journal;
    /**
     * Revision snapshot taken at construction; any later change makes current() false for good.
     */
    private final long revision;
    private final com.drabedex.viewer.security.AndroidSessionStore sessions;
    private Map<String, Object> policy, challenge, receipt;
    /**
     * Retry flags: the issue flag is set only by challengeReceipt finding nothing, the completion
     * flag only by receipt finding nothing, and the exhausted flag by a ChallengeExhausted
     * rejection.
     */
    private boolean issueRetryAllowed, completionRetryAllowed, challengeExhausted;
    private String setupToken, setupEmail, setupInstall;
    /**
     * Volatile so that a close() on one thread is seen by current() running on another.
     */
    private volatile boolean closed;
    RegistrationController(Context c, Lifetime lifetime) throws Exception {
        this.application = c.getApplicationContext() == null ? c : c.getApplicationContext(); this.lifetime = lifetime;
        this.revision = com.drabedex.viewer.security.SessionPairChanges.revision();
        this.sessions = new com.drabedex.viewer.security.AndroidSessionStore(c);
        // Construction fails if a session is already stored or the revision changed between the
        // snapshot and this read.
        RegistrationWire.require(sessions.read() == null && com.drabedex.viewer.security.SessionPairChanges.revision() == revision
                && "production".matches("[A-Za-z0-9_.:-]{1,32}"));
        wire = new RegistrationWire(BuildConfig.CATALOG_API_BASE_URL);
        journal = new RegistrationJournal(c, wire.origin);
        current();
    }
    /**
     * Any exception, including one from the Lifetime or the session read, counts as not current
     * instead of propagating.
     */
    private boolean current() {
        try { RegistrationWire.require(!closed && lifetime.current()
                && com.drabedex.viewer.security.SessionPairChanges.revision() == revision
                && sessions.read() == null); return true; }
        catch (Exception e) { return false; }
    }
    private void check() throws Exception { RegistrationWire.require(current()); }
    /**
     * Checks before sending, and hands this::current to the wire so the state can be checked again
     * during the request.
     */
    private Map<String, Object> post(String path, Map<String, String> body) throws Exception {
        check();
        return wire.post("/v1/auth/public-registration/viewer/" + path, body, this::current);
    }
    /**
     * Reads the arguments as key/value pairs in order, e.g. body("a","1","b","2") gives {a=1,
     * b=2}. A repeated key keeps its last value, and an odd count throws on the missing value.
     */
    static Map<String, String> body(String... values) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i += 2) m.put(values[i], values[i + 1]);
        return m;
    }
    boolean pending() throws Exception { check(); return journal.locked(() -> journal.read() != null); }
    boolean submitted() throws Exception { check(); return journal.locked(() -> {
        RegistrationJournal.State s = journal.read(); return s != null && s.phase.equals("COMPLETE");
    }); }
    boolean issueRetryAllowed() throws Exception { check(); return issueRetryAllowed; }
    boolean completionRetryAllowed() throws Exception { check(); return completionRetryAllowed; }
    boolean challengeExhausted() throws Exception { check(); return challengeExhausted; }
    /**
     * Only allowed after complete was rejected as exhausted, while the journal is in CHALLENGE for
     * the same challenge id. Clearing the journal lets issue start a new attempt.
     */
    void resetExhaustedChallenge() throws Exception { journal.locked(() -> {
        check();
        RegistrationJournal.State s = journal.read();
        RegistrationWire.require(challengeExhausted && s != null && "CHALLENGE".equals(s.phase)
                && challenge != null && s.challenge.equals(challenge.get("challenge_id")));
        journal.write(null); challenge = null; challengeExhausted = false;
        issueRetryAllowed = false; completionRetryAllowed = false; return null;
    }); }
    /**
     * With no journal it fetches the default policy. With a journal it asks for the saved locale's
     * policy and requires the saved digest, so a resumed sign-up keeps the terms it began with. If
     * the journal has no locale, the locale and digest come from the server's challenge record.
     */
    Map<String, Object> policy(String locale) throws Exception {
        check(); RegistrationJournal.State saved = journal.locked(journal::read); String policyLocale = locale, exact = null;
        if (saved != null) {
            policyLocale = saved.locale;
            exact = saved.digest;
            if (policyLocale == null) {
                Map<String, Object> original = challengeReceipt();
                RegistrationWire.require(original != null);
                policyLocale = RegistrationWire.text(original, "ui_locale");
                exact = RegistrationWire.text(original, "policy_sha256");
            }
        }
        Map<String, Object> p = RegistrationWire.object(saved == null
                ? wire.post("/v1/viewer/policy-documents/query", body(), this::current)
                : post("policy", body("ui_locale", policyLocale)),
                "policy_version,policy_sha256,product_code,ui_locale,proof_ttl_seconds,minimum_password_bytes,terms,privacy,age_policy_version");
        if (saved == null) PublicViewerPolicy.validateResolved(p); else PublicViewerPolicy.validate(p, policyLocale);
        if (exact != null) RegistrationWire.require(exact.equals(p.get("policy_sha256")));
        // Checked again after the request so a policy that arrives after close or a new session is
        // not stored.
        check();
        policy = p; return p;
    }
    /**
     * A not-found answer must carry a null challenge and returns null. A found one must have a
     * valid id, digest, expiry, one of four locales and one of five states.
     */
    private Map<String, Object> challengeValue(Map<String, Object> value) throws Exception {
        Map<String, Object> r = RegistrationWire.object(value, "found,challenge");
        RegistrationWire.require(r.get("found") instanceof Boolean);
        if (Boolean.FALSE.equals(r.get("found"))) { RegistrationWire.require(r.get("challenge") == null); return null; }
        Map<String, Object> c = RegistrationWire.object(r.get("challenge"), "challenge_id,policy_sha256,ui_locale,expires_at,state");
        RegistrationWire.require(!(!RegistrationWire.id(c.get("challenge_id")) || !RegistrationWire.digest(c.get("policy_sha256"))
                || !Arrays.asList("en-US", "zh-CN", "es", "pt-BR").contains(c.get("ui_locale"))
                || !RegistrationWire.time(c.get("expires_at"))
                || !Arrays.asList("NOT_CONFIRMED", "EMAIL_ACCEPTED", "EXPIRED", "POLICY_CHANGED", "COMPLETED").contains(c.get("state")))); return c;
    }
    /**
     * A new attempt writes an ISSUE journal with fresh random keys before posting. If the reply is
     * lost, challengeReceipt can find it by the issue key. A retry reuses that journal only after
     * a lookup found nothing and the policy still matches.
     */
    Map<String, Object> issue(String email) throws Exception { return journal.locked(() -> {
        check(); RegistrationWire.require(policy != null); RegistrationJournal.State s = journal.read();
        boolean retry = s != null; if (retry) RegistrationWire.require(s.phase.equals("ISSUE") && issueRetryAllowed
                && s.locale != null && s.locale.equals(policy.get("ui_locale")) && s.digest.equals(policy.get("policy_sha256")));
        else { s = new RegistrationJournal.State(RegistrationWire.random(), RegistrationWire.random(),
                RegistrationWire.random(), "ISSUE", null, RegistrationWire.text(policy, "ui_locale"),
                RegistrationWire.text(policy, "policy_sha256")); journal.write(s); }
        // Cleared before posting, so each further retry needs a new lookup that finds nothing.
        issueRetryAllowed = false; try {
            Map<String, Object> c = challengeValue(post("challenge", body("email", email, "installation_id", s.installation,
                "ui_locale", RegistrationWire.text(policy, "ui_locale"), "policy_sha256", RegistrationWire.text(policy, "policy_sha256"),
                "request_key", s.issue)));
            // A missing challenge, or one whose digest or locale differs from the loaded policy,
            // is refused.
            RegistrationWire.require(!(c == null || !policy.get("policy_sha256").equals(c.get("policy_sha256"))
                    || !policy.get("ui_locale").equals(c.get("ui_locale"))));
            check(); journal.write(s.step("CHALLENGE", RegistrationWire.text(c, "challenge_id")));
            challenge = c; return c;
        } catch (RegistrationWire.Rejected e) { if (!retry) journal.write(null); throw e; }
    }); }
    /**
     * If the server has the challenge, its id must match any saved id, and a COMPLETE phase is
     * kept. If not, this is only valid in ISSUE, and it permits one issue retry.
     */
    Map<String, Object> challengeReceipt() throws Exception { return journal.locked(() -> {
        check(); RegistrationJournal.State s = journal.read(); RegistrationWire.require(s != null);
        Map<String, Object> c = challengeValue(post("challenge-receipt", body("request_key", s.issue)));
        if (c != null) { RegistrationWire.require(s.challenge == null || s.challenge.equals(c.get("challenge_id")));
            check(); journal.write(s.step(s.phase.equals("COMPLETE") ? "COMPLETE" : "CHALLENGE", RegistrationWire.text(c, "challenge_id")));
            issueRetryAllowed = false; } else { RegistrationWire.require(s.phase.equals("ISSUE")); issueRetryAllowed = true; }
        challenge = c; return c;
    }); }
    /**
     * Accepts only two receipt shapes for the journal's challenge: ACCOUNT_CREATED with a user id
     * and SIGN_IN, or CONTINUE_SIGN_IN with no user id and EXISTING_SIGN_IN.
     */
    private Map<String, Object> receiptValue(Map<String, Object> value, RegistrationJournal.State s) throws Exception {
        Map<String, Object> r = RegistrationWire.object(value, "found,receipt");
        RegistrationWire.require(r.get("found") instanceof Boolean);
        if (Boolean.FALSE.equals(r.get("found"))) { RegistrationWire.require(r.get("receipt") == null); return null; }
        Map<String, Object> q = RegistrationWire.object(r.get("receipt"), "receipt_id,challenge_id,outcome,user_id,recorded_at,next_step");
        RegistrationWire.require(!(!RegistrationWire.id(q.get("receipt_id")) || !s.challenge.equals(q.get("challenge_id"))
                || !RegistrationWire.time(q.get("recorded_at")) || !("ACCOUNT_CREATED".equals(q.get("outcome"))
                && RegistrationWire.id(q.get("user_id")) && "SIGN_IN".equals(q.get("next_step")))
                && !("CONTINUE_SIGN_IN".equals(q.get("outcome")) && q.get("user_id") == null && "EXISTING_SIGN_IN".equals(q.get("next_step"))))); return q;
    }
    Map<String, Object> complete(String code, String password, String name) throws Exception {
        return journal.locked(() -> { check(); RegistrationJournal.State s = journal.read();
            RegistrationWire.require(s != null && (s.phase.equals("CHALLENGE") || s.phase.equals("COMPLETE") && completionRetryAllowed) && challenge != null
                    && policy != null && s.challenge.equals(challenge.get("challenge_id")) && "EMAIL_ACCEPTED".equals(challenge.get("state"))
                    && policy.get("policy_sha256").equals(challenge.get("policy_sha256")) && policy.get("ui_locale").equals(challenge.get("ui_locale")));
            // Length is counted in UTF-8 bytes, from the policy minimum (itself 1 to 72) up to 72.
            // For example, 36 copies of "é" make 72 bytes and pass, while 37 make 74 and fail.
            RegistrationWire.require(password.getBytes(StandardCharsets.UTF_8).length >= RegistrationWire.integer(policy.get("minimum_password_bytes"), 1, 72)
                    && password.getBytes(StandardCharsets.UTF_8).length <= 72);
            Map<String, Object> t = RegistrationWire.object(policy.get("terms"), "version,content_utf8,sha256"), p = RegistrationWire.object(policy.get("privacy"), "version,content_utf8,sha256");
            // Recording COMPLETE before the post means a lost reply is settled through receipt()
            // with the same complete key, not by sending again.
            boolean retry = s.phase.equals("COMPLETE"); journal.write(s.step("COMPLETE", s.challenge)); completionRetryAllowed = false;
            try { Map<String, Object> q = receiptValue(post("complete", body("challenge_id", s.challenge, "email_code", code,
                "password", password, "display_name", name,
                "terms_version", RegistrationWire.text(t, "version"), "privacy_version", RegistrationWire.text(p, "version"),
                "age_policy_version", RegistrationWire.text(policy, "age_policy_version"), "age_result", "OVER_18", "request_key", s.complete)), s);
                check(); receipt = q; return q; }
            catch (RegistrationWire.Rejected e) { check(); if (!retry) { journal.write(s.retry());
                challengeExhausted = e instanceof RegistrationWire.ChallengeExhausted; } throw e; }
        });
    }
    /**
     * Looks up the outcome by the complete key; completion may be retried only when the server
     * reports no receipt.
     */
    Map<String, Object> receipt() throws Exception { return journal.locked(() -> { check();
        RegistrationJournal.State s = journal.read(); RegistrationWire.require(s != null && s.challenge != null && s.phase.equals("COMPLETE"));
        Map<String, Object> q = receiptValue(post("receipt", body("challenge_id", s.challenge, "request_key", s.complete)), s);
        check(); receipt = q; completionRetryAllowed = q == null; return q;
    }); }
    /**
     * Ends the flow when a matching receipt is held, or when the challenge expired or the policy
     * changed before completion, and clears all saved and in-memory progress.
     */
    void acknowledge() throws Exception { journal.locked(() -> { check(); RegistrationJournal.State s = journal.read();
        RegistrationWire.require(s != null && s.challenge != null && ((receipt != null && s.challenge.equals(receipt.get("challenge_id")))
                || (!s.phase.equals("COMPLETE") && challenge != null && s.challenge.equals(challenge.get("challenge_id"))
                && Arrays.asList("EXPIRED", "POLICY_CHANGED").contains(challenge.get("state")))));
        journal.write(null); receipt = null; challenge = null; issueRetryAllowed = completionRetryAllowed = challengeExhausted = false; return null; }); }
    /** Clears the saved journal in the background once the current account-created receipt has been delivered. */
    void acknowledgeDeliveredLogin(Map<String, Object> delivered) {
        // Uses reference comparison, so only the exact map this controller stored as its receipt
        // is accepted.
        if (delivered != receipt || !"ACCOUNT_CREATED".equals(delivered.get("outcome"))) return;
        String id = (String) delivered.get("challenge_id");
        // The lock re-reads the journal and clears it only if it is still COMPLETE for that
        // challenge. Errors are swallowed, so the journal may remain.
        new Thread(() -> { try { journal.locked(() -> { RegistrationJournal.State s = journal.read();
            if (s != null && "COMPLETE".equals(s.phase) && id.equals(s.challenge)) journal.write(null); return null; }); }
            catch (Exception ignored) {} }, "viewer-registration-handoff").start();
    }
    /**
     * Only one TOTP setup may be open at a time. The install id comes from preparing the device,
     * and the returned secret is shown for the user to enroll.
     */
    String beginTOTP(String email, String password) throws Exception { check(); RegistrationWire.require(setupToken == null);
        String s = NativeFirstTOTPInstallation.prepareSupportedDevice(application, this::current);
        Map<String, Object> p = RegistrationWire.object(wire.post("/v1/auth/native/totp/begin", body("email", email,
            "password", password, "install_id", s), this::current), "enrollment_token,secret,expires_at");
        String token = RegistrationWire.text(p, "enrollment_token"), secret = RegistrationWire.text(p, "secret");
        // The token must be "te_" plus 43 URL-safe characters. 32 bytes are 256 bits, which need
        // ceil(256/6) = 43 characters, and the secret must be 32 base32 characters.
        RegistrationWire.require(token.matches("te_[A-Za-z0-9_-]{43}") && secret.matches("[A-Z2-7]{32}") && RegistrationWire.anyTime(p.get("expires_at")));
        byte[] decoded = Base64.decode(token.substring(3), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        // Encoding the decoded bytes again must give the same text, which rejects forms whose two
        // spare bits are not zero.
        RegistrationWire.require(decoded.length == 32 && Base64.encodeToString(decoded, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP).equals(token.substring(3)));
        // Only needed for the check, so the buffer is zeroed right away.
        Arrays.fill(decoded, (byte) 0);
        check(); setupToken = token; setupEmail = email; setupInstall = s; return secret;
    }
    Map<String, Object> confirmTOTP(String email, String password, String code) throws Exception { check();
        // The email must match the one used at begin. A rejected confirm leaves the setup fields
        // set, so confirm can be tried again and beginTOTP stays blocked.
        RegistrationWire.require(setupToken != null && email.equals(setupEmail) && code.matches("[0-9]{6}"));
        Map<String, Object> p = RegistrationWire.object(wire.post("/v1/auth/native/totp/confirm", body("email", email, "password", password,
            "install_id", setupInstall, "enrollment_token", setupToken, "code", code), this::current), "enrolled_at");
        RegistrationWire.require(RegistrationWire.anyTime(p.get("enrolled_at"))); check(); setupToken = setupEmail = setupInstall = null; return p;
    }
    /**
     * Sets closed first so that any current() check running concurrently fails before the state is
     * cleared.
     */
    @Override public void close() { closed = true; wire.close(); policy = challenge = receipt = null;
        setupToken = setupEmail = setupInstall = null; }
}
