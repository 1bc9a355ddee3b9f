/*
 * Captures, at construction, the identity a promotion request will act for, and later re-checks
 * that this identity is still the one in force. A signed-in member comes from the owner pair
 * store, and the restore client confirms its session. Otherwise the identity is a registered,
 * active guest from the guest identity journal, and the digest of its keystore key must match the
 * registered one. Any work that depends on these fields must be bracketed by current(). sign()
 * calls it before and after it produces a raw low-S ECDSA signature with the guest key.
 */
package com.drabedex.viewer.attribution;

import android.content.Context;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.data.CurrentSessionRestoreClient;
import com.drabedex.viewer.data.FavoriteAccountPager;
import com.drabedex.viewer.data.GuestIdentityProtocol;
import com.drabedex.viewer.security.AndroidSessionStore;
import com.drabedex.viewer.security.GuestIdentityJournal;
import com.drabedex.viewer.security.GuestIdentityKeyStore;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.security.ViewerSessionOwner;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

final class AttributionCapture {
    /**
     * For a member capture, guest, alias and keySHA are null and bearer is the member access
     * token. For a guest capture, bearer is the guest capability.
     */
    final String guest;
    final String bearer;
    final String alias;
    final String keySHA;
    final String subject;
    /**
     * Reports whether the owning page is still alive. A null supplier makes every check in
     * currentMember() fail.
     */
    private final BooleanSupplier lifetime;
    /**
     * Snapshot of the global session-pair revision taken at construction. Any later change to that
     * revision makes this capture stale.
     */
    private final long revision;
    private final ViewerSessionOwner.AtomicPairStore store;
    private final ViewerSessionOwner.Record member;
    private final GuestIdentityJournal journal;
    private final GuestIdentityJournal.Snapshot snapshot;

    AttributionCapture(
            Context application,
            BooleanSupplier lifetime) throws Exception {
        // Runs before any store or journal read. AttributionJournal's read and save make the same
        // call.
        GuestIdentityJournal.worker();
        this.lifetime = lifetime;
        revision = SessionPairChanges.revision();
        store = new AndroidSessionStore(application).ownerPairStore();
        member = store.read();
        if (member != null) {
            // A fenced or pair-less member record is refused outright instead of falling through
            // to the guest branch.
            if (member.refreshFenced || member.pair == null) {
                throw new IOException("Original session isolated");
            }
            // The token supplier runs currentMember() first, so the restore call fails if the
            // page, revision or pair changed after the record was read.
            CurrentSessionRestoreClient.Identity identity =
                    new CurrentSessionRestoreClient(BuildConfig.CATALOG_API_BASE_URL, () -> {
                        currentMember();
                        return new FavoriteAccountPager.Tokens(
                                member.pair.accessToken,
                                member.pair.refreshToken);
                    }).restore();
            guest = null;
            bearer = member.pair.accessToken;
            alias = null;
            keySHA = null;
            // The member subject embeds a hash of the restored session ID rather than the ID
            // itself, in the form USER:<publicUserID>:<hash>.
            subject = "USER:" + identity.publicUserID + ":" + GuestIdentityProtocol.hash(
                    identity.sessionID.getBytes(StandardCharsets.UTF_8));
            journal = null;
            snapshot = null;
        } else {
            journal = new GuestIdentityJournal(application);
            snapshot = journal.read();
            JsonObject root = snapshot.value();
            // An explicit JSON null identity means no guest was registered, and it is rejected
            // here.
            if (root.get("identity").isJsonNull()) {
                throw new IOException("Original Guest registration required");
            }
            JsonObject identity = root.getAsJsonObject("identity");
            JsonObject registration = identity.getAsJsonObject("registration");
            JsonObject session = identity.getAsJsonObject("session");
            // Every condition must hold: both sub-objects are present, registration is REGISTERED,
            // session is ACTIVE, and the identity has no frozen key, whatever that key's value
            // would be.
            if (registration == null || session == null
                    || !"REGISTERED".equals(GuestIdentityProtocol.text(registration, "state"))
                    || !"ACTIVE".equals(GuestIdentityProtocol.text(session, "state"))
                    || identity.has("frozen")) {
                throw new IOException("Original Guest is retired or pending");
            }
            guest = GuestIdentityProtocol.text(registration, "guest_id");
            bearer = GuestIdentityProtocol.text(identity, "capability");
            alias = GuestIdentityProtocol.text(identity, "alias");
            // The digest is recomputed from the key currently held under the alias, so a replaced
            // keystore entry fails the comparison below.
            keySHA = new GuestIdentityKeyStore(alias).digest();
            if (!keySHA.equals(GuestIdentityProtocol.text(registration, "key_sha256"))) {
                throw new IOException("Original Guest key changed");
            }
            // Because the guest subject includes the session revision, a new session for the same
            // guest and key yields a different subject.
            subject = "GUEST:" + guest + ":" + keySHA + ":"
                    + GuestIdentityProtocol.text(session, "session_revision");
        }
        // This final check rejects the capture if the state changed while the fields were being
        // filled.
        current();
    }

    /**
     * Throws unless the page is alive, the global revision is unchanged and the stored owner
     * record still matches the captured one. Revision and liveness are tested again after the
     * store read, so a change during that read is also caught.
     */
    private void currentMember() throws Exception {
        if (lifetime == null || !lifetime.getAsBoolean() || revision != SessionPairChanges.revision()) {
            throw new IOException("Original page/session retired");
        }
        ViewerSessionOwner.Record now = store.read();
        // The ternary binds loosest. With no captured member, any stored record fails the check.
        // With a captured member, the check fails on a missing record, a changed fence flag or an
        // unequal pair.
        if (member == null ? now != null : now == null
                || now.refreshFenced != member.refreshFenced
                || !member.pair.equals(now.pair)) {
            throw new IOException("Original pair changed");
        }
        if (revision != SessionPairChanges.revision() || !lifetime.getAsBoolean()) {
            throw new IOException("Original session epoch changed");
        }
    }

    /**
     * The journal check sits between two member checks, so a change on either side of the journal
     * read is detected. For members the journal is null, and only the member checks run.
     */
    void current() throws Exception {
        currentMember();
        if (journal != null && !journal.current(snapshot)) {
            throw new IOException("Original Guest journal changed");
        }
        currentMember();
    }

    /**
     * For a member, alias is null and the result is an empty string. For a guest, the result is
     * the 64-byte r||s value in unpadded URL-safe Base64, which is 86 characters.
     */
    String sign(String message) throws Exception {
        current();
        if (alias == null) {
            return "";
        }
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        PrivateKey key = (PrivateKey) store.getKey(alias, null);
        if (key == null) {
            throw new GeneralSecurityException();
        }
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key);
        signature.update(message.getBytes(StandardCharsets.UTF_8));
        byte[] der = signature.sign();
        // Parse the DER SEQUENCE { INTEGER r, INTEGER s } strictly.
        if (der.length < 8 || der.length > 72 || der[0] != 0x30
                || (der[1] & 0xff) != der.length - 2) {
            throw new GeneralSecurityException();
        }
        int index = 2;
        if (der[index++] != 0x02) {
            throw new GeneralSecurityException();
        }
        int rLength = der[index++] & 0xff;
        // A length of 33 allows the leading zero byte that keeps a 256-bit value positive. The +2
        // reserves room for the header of s.
        if (rLength < 1 || rLength > 33 || index + rLength + 2 > der.length) {
            throw new GeneralSecurityException();
        }
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(der, index, index + rLength));
        index += rLength;
        if (der[index++] != 0x02) {
            throw new GeneralSecurityException();
        }
        int sLength = der[index++] & 0xff;
        // s must end exactly at the last byte, so trailing data is rejected.
        if (sLength < 1 || sLength > 33 || index + sLength != der.length) {
            throw new GeneralSecurityException();
        }
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(der, index, index + sLength));
        // P-256 group order.
        BigInteger order = new BigInteger(
                "ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551", 16);
        // Both r and s must lie in 1..order-1.
        if (r.signum() <= 0 || r.compareTo(order) >= 0
                || s.signum() <= 0 || s.compareTo(order) >= 0) {
            throw new GeneralSecurityException();
        }
        // Normalize to low-S form.
        if (s.compareTo(order.shiftRight(1)) > 0) {
            s = order.subtract(s);
        }
        // Raw r || s, 32 bytes each.
        byte[] raw = new byte[64];
        copyFixed(r, raw, 0);
        copyFixed(s, raw, 32);
        // Re-checks after signing, so a signature made while the identity changed is not returned.
        current();
        return Base64.encodeToString(raw, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Writes value right-aligned into 32 bytes at offset and drops the sign byte of a 33-byte
     * array. For example, a 31-byte value starts at offset + 1 and the first byte stays zero.
     */
    private static void copyFixed(BigInteger value, byte[] raw, int offset) {
        byte[] bytes = value.toByteArray();
        int start = bytes.length == 33 ? 1 : 0;
        System.arraycopy(bytes, start, raw, offset + 32 - bytes.length + start,
                bytes.length - start);
    }
}
