/*
 * Fetches the viewer's terms and privacy documents for public registration and checks them before
 * returning them. read() sends the query through RegistrationWire, attaching the current access
 * token if a session exists. It rejects the result if the stored session's token changed while the
 * request was in flight. validate checks the root fields, and document checks each document's
 * version, UTF-8 size and SHA-256 against the response. The instance owns its RegistrationWire and
 * releases it in close().
 */
package com.drabedex.viewer.publicregistration;

import android.content.Context;

import com.drabedex.viewer.preferences.UiLanguageDraft;
import com.drabedex.viewer.security.AndroidSessionStore;
import com.drabedex.viewer.security.SessionPairStore;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;

public final class PublicViewerPolicy implements AutoCloseable {
    public static final class Document {
        public final String version;
        public final String content;

        private Document(String version, String content) {
            this.version = version;
            this.content = content;
        }
    }

    public static final class Documents {
        public final Document terms;
        public final Document privacy;

        private Documents(Document terms, Document privacy) {
            this.terms = terms;
            this.privacy = privacy;
        }
    }

    private final RegistrationWire wire;

    public PublicViewerPolicy(String baseUrl) throws Exception {
        wire = new RegistrationWire(baseUrl);
    }

    /**
     * The caller's supplier is passed through to wire.post, and the session pair is read both
     * before and after the request.
     */
    public Documents read(Context context, BooleanSupplier current) throws Exception {
        AndroidSessionStore.CurrentPairReader sessions =
                new AndroidSessionStore(context).currentPairReader();
        SessionPairStore.SessionPair before = sessions.read();
        String bearer = before == null ? null : before.accessToken;
        Map<String, Object> response = wire.post("/v1/viewer/policy-documents/query",
                RegistrationController.body(), current::getAsBoolean, bearer);
        // Only the access tokens are compared, so being logged out both before and after (null and
        // null) counts as unchanged.
        SessionPairStore.SessionPair after = sessions.read();
        // The session must not have changed while the request was in flight.
        RegistrationWire.require(Objects.equals(
                bearer, after == null ? null : after.accessToken));
        return validateResolved(response);
    }

    static Documents validateResolved(Map<String, Object> response) throws Exception {
        // The locale comes from the response itself, so for a resolved query the later locale
        // match reduces to requiring a supported tag.
        String locale = RegistrationWire.text(response, "ui_locale");
        RegistrationWire.require(UiLanguageDraft.supported(locale));
        return validate(response, locale);
    }

    static Documents validate(Map<String, Object> response, String requestedLocale)
            throws Exception {
        Map<String, Object> root = RegistrationWire.object(response,
                "policy_version,policy_sha256,product_code,ui_locale,proof_ttl_seconds,"
                        + "minimum_password_bytes,terms,privacy,age_policy_version");
        // product_code must be VIEWER, ui_locale must equal the requested locale, policy_sha256
        // must pass RegistrationWire.digest, and both version strings must be 1 to 64 letters,
        // digits or the characters _ . : and -.
        RegistrationWire.require("VIEWER".equals(root.get("product_code"))
                && requestedLocale.equals(root.get("ui_locale")) && RegistrationWire.digest(
                root.get("policy_sha256"))
                && RegistrationWire.text(root, "policy_version").matches("[A-Za-z0-9_.:-]{1,64}")
                && RegistrationWire.text(root, "age_policy_version").matches("[A-Za-z0-9_.:-]{1,64}"));
        // The TTL and minimum-password values are only range-checked, against 1 to 86400 and 1 to
        // 72; neither is kept in Documents.
        RegistrationWire.integer(root.get("proof_ttl_seconds"), 1, 86400);
        RegistrationWire.integer(root.get("minimum_password_bytes"), 1, 72);
        return new Documents(document(root.get("terms")), document(root.get("privacy")));
    }

    private static Document document(Object raw) throws Exception {
        Map<String, Object> object = RegistrationWire.object(
                raw, "version,content_utf8,sha256");
        String version = RegistrationWire.text(object, "version");
        String content = RegistrationWire.text(object, "content_utf8");
        // Size is measured in UTF-8 bytes, not chars, so "é" counts as 2 toward the limit of 1 to
        // 65536 bytes.
        int bytes = content.getBytes(StandardCharsets.UTF_8).length;
        RegistrationWire.require(version.matches("[A-Za-z0-9_.:-]{1,64}") && bytes > 0
                && bytes <= 65536 && RegistrationWire.sha(content).equals(object.get("sha256")));
        return new Document(version, content);
    }

    @Override
    public void close() {
        // Closes the wire this instance created in its constructor.
        wire.close();
    }
}
