/*
 * Manages one EC signing key per alias in the Android key store and uses it to sign guest proof
 * tickets and age-carry frames. create() generates the key once under a shared lock. spki() and
 * digest() expose the public key only after publicBytes() checks its type, encoded length and
 * curve order. sign() checks a ticket against the protocol schema and this key's digest before
 * building a binary frame. Both signing paths go through signBytes(), which turns the platform's
 * DER ECDSA signature into a fixed 64-byte r||s form with low s, as unpadded URL-safe Base64.
 */
package com.drabedex.viewer.security;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.drabedex.viewer.data.GuestIdentityProtocol;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

public final class GuestIdentityKeyStore {
    /**
     * The curve order that the public key's parameters must equal; it is also the exclusive upper
     * bound for r and s and the base for low-S normalisation.
     */
    private static final BigInteger ORDER = new BigInteger(
            "ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551", 16);
    /**
     * Static, so key creation is serialised across every instance and alias.
     */
    private static final Object LOCK = new Object();
    private final String alias;

    public GuestIdentityKeyStore(String alias) {
        // Only aliases of the exact form built by newAlias() are accepted: the fixed prefix plus
        // 32 lowercase hex characters.
        if (alias == null || !alias.matches(
                "drabedex\\.viewer\\.guest_identity\\.[a-f0-9]{32}")) {
            throw new IllegalArgumentException("Guest key alias");
        }
        this.alias = alias;
    }

    public static String newAlias() {
        // Drops the first four characters of the protocol's random value; the constructor then
        // requires exactly 32 lowercase hex characters to remain.
        return "drabedex.viewer.guest_identity."
                + GuestIdentityProtocol.random("KEY").substring(4);
    }

    public String alias() { return alias; }

    public void create() throws Exception {
        synchronized (LOCK) {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            // An existing entry for the alias is kept as it is, so repeated calls never replace a
            // key.
            if (store.containsAlias(alias)) return;
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setUserAuthenticationRequired(false)
                    .build());
            generator.generateKeyPair();
            // Reads the new certificate back, so a key that fails the type, length or order checks
            // surfaces as an exception from create().
            publicBytes();
        }
    }

    private byte[] publicBytes() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(alias) || store.getCertificate(alias) == null) {
            throw new GeneralSecurityException("Original guest key absent");
        }
        PublicKey key = store.getCertificate(alias).getPublicKey();
        byte[] spki = key.getEncoded();
        // The key must be an ECPublicKey, its encoding exactly 91 bytes, and its curve order equal
        // to ORDER.
        if (!(key instanceof ECPublicKey) || spki.length != 91
                || !((ECPublicKey) key).getParams().getOrder().equals(ORDER)) {
            throw new GeneralSecurityException("Guest P256 source");
        }
        return spki;
    }

    public String spki() throws Exception {
        return Base64.encodeToString(publicBytes(), Base64.NO_WRAP);
    }

    public String digest() throws Exception {
        return GuestIdentityProtocol.hash(publicBytes());
    }

    public String sign(JsonObject ticket) throws Exception {
        // The action is read first because it selects the proof-ticket schema that the whole
        // ticket is validated against.
        String action = GuestIdentityProtocol.text(ticket.getAsJsonObject("context"), "action");
        GuestIdentityProtocol.validate(GuestIdentityProtocol.proofTicketSchema(action), ticket);
        JsonObject context = ticket.getAsJsonObject("context");
        // The ticket must name this key's current digest, so a ticket issued for any other key is
        // refused before anything is signed.
        if (!digest().equals(GuestIdentityProtocol.text(context, "key_sha256"))) {
            throw new GeneralSecurityException("Guest source key changed");
        }
        // The nonce must decode to exactly 32 bytes and be in canonical URL-safe form.
        byte[] nonce = decodeURL(GuestIdentityProtocol.text(ticket, "nonce"), 32);
        long issued = GuestIdentityProtocol.time(GuestIdentityProtocol.text(ticket, "issued_at"));
        long expires = GuestIdentityProtocol.time(GuestIdentityProtocol.text(ticket, "expires_at"));
        // Only a window of exactly 120000, in the units time() returns, from issued_at to
        // expires_at is signed.
        if (expires - issued != 120_000) throw new GeneralSecurityException("Guest proof lifetime");
        byte[] canonical = GuestIdentityProtocol.canonical(context);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream frame = new DataOutputStream(bytes);
        // Frame layout: ASCII domain tag, a zero byte, version byte 1, the canonical context
        // length as a 4-byte big-endian int, the context bytes, the 32 nonce bytes, then issued
        // and expires as 8-byte big-endian longs; the length prefix fixes where the context ends
        // and the nonce begins.
        frame.write("drabeDex:guest-proof:v1".getBytes(StandardCharsets.US_ASCII));
        frame.writeByte(0);
        frame.writeByte(1);
        frame.writeInt(canonical.length);
        frame.write(canonical);
        frame.write(nonce);
        frame.writeLong(issued);
        frame.writeLong(expires);
        frame.flush();
        return signBytes(bytes.toByteArray());
    }

    String signAgeCarry(String environment, String guest, String fact,
            String successorDigest, String request) throws Exception {
        // The fields are joined with newline separators after a domain line and signed as UTF-8
        // bytes, with no length prefixes.
        String frame = "drabeDex:guest-age-carry:v1\n"
                + environment + "\n" + guest + "\n" + fact + "\n"
                + successorDigest + "\n" + request;
        return signBytes(frame.getBytes(StandardCharsets.UTF_8));
    }

    private String signBytes(byte[] message) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        PrivateKey privateKey = (PrivateKey) store.getKey(alias, null);
        // A missing key is reported here rather than generated; only create() generates keys.
        if (privateKey == null) throw new GeneralSecurityException("Guest original key unavailable");
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(privateKey);
        signer.update(message);
        // The DER signature is converted first, so callers always get 64 raw bytes as 86 unpadded
        // URL-safe Base64 characters.
        return Base64.encodeToString(rawLowS(signer.sign()),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Parses a DER SEQUENCE of two INTEGERs r and s with short-form lengths, rejects any
     * structural mismatch, and returns r and s as two 32-byte big-endian halves.
     */
    private static byte[] rawLowS(byte[] der) throws Exception {
        // The outer length byte must cover exactly the bytes after it, and the total must stay
        // within 8 to 72 bytes.
        if (der.length < 8 || der.length > 72 || der[0] != 0x30
                || (der[1] & 0xff) != der.length - 2) throw new GeneralSecurityException();
        int pos = 2;
        if (der[pos++] != 2) throw new GeneralSecurityException();
        int rl = der[pos++] & 0xff;
        // Up to 33 bytes allows a leading zero that keeps a value with its high bit set positive;
        // the +2 reserves room for the tag and length of s.
        if (rl < 1 || rl > 33 || pos + rl + 2 > der.length) throw new GeneralSecurityException();
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(der, pos, pos + rl));
        pos += rl;
        if (der[pos++] != 2) throw new GeneralSecurityException();
        int sl = der[pos++] & 0xff;
        // s must end exactly at the last byte, so trailing data is rejected.
        if (sl < 1 || sl > 33 || pos + sl != der.length) throw new GeneralSecurityException();
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(der, pos, pos + sl));
        if (r.signum() <= 0 || r.compareTo(ORDER) >= 0
                || s.signum() <= 0 || s.compareTo(ORDER) >= 0) {
            throw new GeneralSecurityException();
        }
        // Low-S: an s above half the order is replaced by ORDER - s, which verifies equally; for
        // example, s = ORDER - 1 becomes 1.
        if (s.compareTo(ORDER.shiftRight(1)) > 0) s = ORDER.subtract(s);
        byte[] raw = new byte[64];
        writeFixed(r, raw, 0);
        writeFixed(s, raw, 32);
        return raw;
    }

    /**
     * Writes v right-aligned into 32 bytes at offset at. toByteArray adds a zero sign byte when a
     * 32-byte value has its top bit set, and that byte is skipped; shorter values leave zero
     * padding in front, so a 31-byte value lands at at + 1.
     */
    private static void writeFixed(BigInteger v, byte[] out, int at) {
        byte[] encoded = v.toByteArray();
        int start = encoded.length == 33 ? 1 : 0;
        System.arraycopy(encoded, start, out, at + 32 - (encoded.length - start), encoded.length - start);
    }

    /**
     * Accepts the input only if it decodes to the expected length and re-encodes to exactly the
     * same string, which rejects padding, line breaks and non-zero unused trailing bits.
     */
    public static byte[] decodeURL(String raw, int length) throws Exception {
        byte[] b = Base64.decode(raw, 11);
        if (b.length != length || !Base64.encodeToString(
                b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP).equals(raw)) {
            throw new GeneralSecurityException("Noncanonical guest encoding");
        }
        return b;
    }
}
