package com.drabedex.viewer.security;

import android.content.Context;
import android.os.Looper;

import com.drabedex.viewer.BuildConfig;

import java.io.IOException;
import java.util.Map;

/**
 * Authenticator (TOTP) setup for the signed-in account from the security center: begin gives the
 * secret and an enrollment token, confirm proves a code from it. Both send the session's bearer
 * token, the account password and this installation's first-key install id. Calls block, so they
 * run on a worker.
 */
public final class SecurityCenterTotpClient {
    private static final String ENVIRONMENT = "production";

    /** One pending setup: the base32 secret to show and the token that confirm sends back. */
    public static final class Setup {
        public final String secret;
        public final String token;

        private Setup(String secret, String token) {
            this.secret = secret;
            this.token = token;
        }

        @Override public String toString() { return "TotpSetup[redacted]"; }
    }

    private final Context context;
    /** The install id begin used; confirm must send the same one. */
    private volatile String installId;

    public SecurityCenterTotpClient(Context context) {
        if (context == null) throw new IllegalArgumentException("missing security context");
        Context application = context.getApplicationContext();
        this.context = application == null ? context : application;
    }

    public Setup begin(String email, String password) throws Exception {
        worker();
        long revision = SessionPairChanges.revision();
        String install = install();
        Map<String, String> data = post(NativeAuthHttpGateway.Command.SECURITY_TOTP_BEGIN,
            NativeAuthForms.fields("email", email, "password", password, "install_id", install), revision);
        NativeAuthWire.exactKeys(data, "enrollment_token", "secret", "expires_at");
        String token = data.get("enrollment_token");
        String secret = data.get("secret");
        // 32 base32 characters carry the 160-bit secret; the token is te_ and 32 bytes base64url.
        NativeAuthWire.check(validToken(token) && secret.matches("[A-Z2-7]{32}")
            && NativeAuthWire.time(data.get("expires_at"), 3) > System.currentTimeMillis());
        installId = install;
        return new Setup(secret, token);
    }

    public void confirm(String email, String password, String token, String code) throws Exception {
        worker();
        long revision = SessionPairChanges.revision();
        String install = installId;
        if (install == null || !validToken(token) || code == null || !code.matches("[0-9]{6}")) {
            throw new IOException("authenticator setup unavailable");
        }
        Map<String, String> data = post(NativeAuthHttpGateway.Command.SECURITY_TOTP_CONFIRM,
            NativeAuthForms.fields("email", email, "password", password, "install_id", install,
                "enrollment_token", token, "code", code), revision);
        NativeAuthWire.exactKeys(data, "enrolled_at");
        NativeAuthWire.time(data.get("enrolled_at"), 3);
        installId = null;
    }

    /**
     * Posts with the current access token while the session revision stays at revision, and
     * returns the data of a successful reply.
     */
    private Map<String, String> post(NativeAuthHttpGateway.Command command, Map<String, String> form,
                                     long revision) throws Exception {
        SessionPairStore.SessionPair pair = new AndroidSessionStore(context).read();
        if (pair == null || SessionPairChanges.revision() != revision) {
            throw new IOException("authenticator setup requires sign-in");
        }
        NativeAuthHttpGateway.Reply reply = new NativeAuthHttpGateway(BuildConfig.CATALOG_API_BASE_URL)
            .post(command, form, null, pair.accessToken, () -> SessionPairChanges.revision() == revision);
        form.clear();
        if (reply.outcome != NativeAuthHttpGateway.Outcome.SUCCESS || SessionPairChanges.revision() != revision) {
            throw new IOException("authenticator setup unavailable");
        }
        return NativeAuthWire.success(reply.body()).data;
    }

    /**
     * The first-key install id: the stored first-key record's, else a retained new-device
     * record's, else that of a freshly prepared first-key record.
     */
    private String install() throws Exception {
        String source = new AndroidDeviceProof(context).sourceIdentity();
        String origin = BuildConfig.CATALOG_API_BASE_URL;
        NativeFirstKeyStore first = AndroidFirstKeyStore.open(context, origin, ENVIRONMENT, source);
        NativeFirstKeyStore.Snapshot snapshot = first.capture();
        if (snapshot.record != null) return snapshot.record.installId;
        NativeFirstKeyStore.Snapshot retained =
            AndroidFirstKeyStore.openNew(context, origin, ENVIRONMENT, source).capture();
        if (retained.record != null) return retained.record.installId;
        return first.begin(snapshot).record.installId;
    }

    private static boolean validToken(String token) {
        if (token == null || !token.matches("te_[A-Za-z0-9_-]{43}")) return false;
        try {
            NativeAuthWire.nonzero32(NativeAuthWire.base64(token.substring(3), true, 32));
            return true;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    private static void worker() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("authenticator setup requires worker");
        }
    }

    @Override public String toString() { return "SecurityCenterTotpClient[redacted]"; }
}
