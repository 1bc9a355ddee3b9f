/*
 * Creates an attested, hardware-backed P-256 signing key in AndroidKeyStore under a random
 * prefixed alias, reopens it later by alias, and signs canonical enrollment, recovery or renewal
 * messages with it. generate and reopenPending both check the key's properties through requireKey
 * and copy a size-bounded certificate chain into an immutable Key. That Key holds the alias, the
 * device source identity and a hex SHA-256 digest of the public key. Before each signature, sign
 * reopens the key by alias, source and digest, compares the stored public key with the caller's
 * Key, and verifies its own signature before returning it as unpadded base64url. Every failed
 * check throws the same IllegalStateException built by unavailable.
 */
package com.drabedex.viewer.security;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Android guest-playback enrollment: creates and reopens an attested,
 * hardware-backed P-256 signing key in AndroidKeyStore and signs the
 * enrollment, recovery and renewal messages with it.
 */
public final class AndroidGuestPlaybackEnrollment {
    private static final String STORE = "AndroidKeyStore";
    /**
     * The alias is PREFIX plus 22 characters: random(16) yields 16 bytes, which unpadded base64url
     * encodes as exactly 22 characters, matching the alias pattern that generate and reopenPending
     * enforce.
     */
    private static final String PREFIX = "vd_guest_playback_v1_";
    private final AndroidDeviceProof source;

    public AndroidGuestPlaybackEnrollment(Context context) {
        this.source = new AndroidDeviceProof(context);
    }

    public static String newAlias() { return PREFIX + random(16); }

    public Key generate(String alias, String nonce) throws Exception {
        // The nonce is decoded before any keystore access, so a malformed challenge fails early;
        // the decoded bytes become the attestation challenge embedded in the certificate chain.
        byte[] challenge = raw32(nonce);
        if (alias == null || !alias.matches(PREFIX + "[A-Za-z0-9_-]{22}")) throw unavailable();
        KeyStore store = store();
        // Refusing an alias that already exists keeps generate from replacing a key that is
        // already enrolled under that name.
        if (store.containsAlias(alias)) throw unavailable();
        KeyPairGenerator generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC, STORE);
        generator.initialize(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256).setAttestationChallenge(challenge)
                .setUserAuthenticationRequired(false).build());
        KeyPair pair = generator.generateKeyPair();
        requireKey(pair.getPrivate(), pair.getPublic());
        Certificate[] chain = store.getCertificateChain(alias);
        // The chain must hold two to eight certificates, each encoding 1 to 16,384 bytes, with a
        // running total of at most 131,072 bytes; for example, eight certificates of 16,384 bytes
        // total exactly 131,072 and pass, while one byte more fails.
        if (chain == null || chain.length < 2 || chain.length > 8) throw unavailable();
        List<byte[]> encoded = new ArrayList<>();
        int total = 0;
        for (Certificate certificate : chain) {
            byte[] next = certificate.getEncoded();
            if (next.length < 1 || next.length > 16_384) throw unavailable();
            total += next.length;
            if (total > 128 * 1024) throw unavailable();
            encoded.add(next);
        }
        // The leaf certificate must carry exactly the public key that was just generated, byte for
        // byte in its encoded form.
        if (!Arrays.equals(pair.getPublic().getEncoded(), chain[0].getPublicKey().getEncoded())) {
            throw unavailable();
        }
        // The Key records this device's source identity at creation, and later reopen calls must
        // present the same string.
        return new Key(alias, source.sourceIdentity(), pair.getPublic().getEncoded(), encoded);
    }

    public Key reopen(String alias, String expectedSource, String expectedDigest) throws Exception {
        // The digest must be 64 lowercase hex characters, the form Key.digest produces, and it is
        // checked before the keystore is touched.
        if (expectedDigest == null || !expectedDigest.matches("[a-f0-9]{64}")) throw unavailable();
        Key key = reopenPending(alias, expectedSource);
        // Comparing digests ties the alias to the exact public key recorded at enrollment;
        // reopenPending alone does not make this comparison.
        if (!key.digest.equals(expectedDigest)) throw unavailable();
        return key;
    }

    /** Reopens an existing key for this source without checking its public-key digest. */
    public Key reopenPending(String alias, String expectedSource) throws Exception {
        if (alias == null || !alias.matches(PREFIX + "[A-Za-z0-9_-]{22}")
                || !source.sourceIdentity().equals(expectedSource)) throw unavailable();
        // getEntry is called with no protection parameter, and only a private key entry is
        // accepted.
        java.security.KeyStore.Entry entry = store().getEntry(alias, null);
        if (!(entry instanceof KeyStore.PrivateKeyEntry)) throw unavailable();
        KeyStore.PrivateKeyEntry keys = (KeyStore.PrivateKeyEntry) entry;
        requireKey(keys.getPrivateKey(), keys.getCertificate().getPublicKey());
        Certificate[] chain = keys.getCertificateChain();
        if (chain == null || chain.length < 2 || chain.length > 8) throw unavailable();
        List<byte[]> encoded = new ArrayList<>();
        int total = 0;
        for (Certificate certificate : chain) {
            byte[] next = certificate.getEncoded();
            if (next.length < 1 || next.length > 16_384) throw unavailable();
            total += next.length;
            if (total > 128 * 1024) throw unavailable();
            encoded.add(next);
        }
        // The public key comes from the entry's leaf certificate, so Key.digest here is SHA-256
        // over that certificate's encoded public key.
        return new Key(alias, expectedSource, keys.getCertificate().getPublicKey().getEncoded(), encoded);
    }

    public String enrollmentProof(Key key, String enrollmentID, String nonce,
            String installationID, String idempotencyKey) throws Exception {
        // The nonce is decoded only to validate it and is signed as its original text, while the
        // installation ID and idempotency key are decoded to 32 raw bytes, which enrollmentMessage
        // then hashes.
        id(enrollmentID, "GPE"); raw32(nonce);
        byte[] installationDigest = raw32(installationID);
        byte[] requestDigest = raw32(idempotencyKey);
        byte[] message = enrollmentMessage(enrollmentID, nonce, installationDigest, requestDigest);
        return sign(key, message);
    }

    public String freshProof(Key key, String purpose, String recoveryID, String enrollmentID,
            String authorityID, String nonce, String sourceDigest, String generation,
            String requestDigest, String nextGeneration) throws Exception {
        // key.digest fills the message's key field, so the signed message names the very public
        // key that signs it.
        return sign(key, freshMessage(purpose, recoveryID, enrollmentID, authorityID, nonce, key.digest,
                sourceDigest, generation, requestDigest, nextGeneration));
    }

    private String sign(Key expected, byte[] message) throws Exception {
        // Reopening by alias, source and digest before each signature makes a key that was
        // replaced in the store fail, instead of producing a signature from a different key; the
        // full public-key comparison follows.
        Key current = reopen(expected.alias, expected.source, expected.digest);
        if (!Arrays.equals(current.spki, expected.spki)) throw unavailable();
        KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) store().getEntry(expected.alias, null);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(entry.getPrivateKey());
        signer.update(message);
        byte[] signature = signer.sign();
        // Verifying with the certificate's public key before returning confirms that the signature
        // checks against the key the Key object exposes.
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(entry.getCertificate().getPublicKey());
        verifier.update(message);
        if (!verifier.verify(signature)) throw unavailable();
        return Base64.getUrlEncoder().withoutPadding().encodeToString(signature);
    }

    /**
     * Builds NUL-separated UTF-8 bytes: the domain tag, the enrollment ID, the activation nonce
     * text, and domain-separated hex digests of the installation and request bytes. The raw
     * 32-byte values never appear in the message itself.
     */
    static byte[] enrollmentMessage(String enrollment, String activation, byte[] installation,
            byte[] request) throws Exception {
        id(enrollment, "GPE"); raw32(activation);
        if (installation.length != 32 || request.length != 32) throw unavailable();
        // Each digest is SHA-256 over the domain tag, including its trailing NUL, followed by the
        // 32 bytes, giving 64 hex characters.
        String installationDigest = hex(digest("drabeDex:GUEST_PLAYBACK_INSTALL_V1\0", installation));
        String requestDigest = hex(digest("drabeDex:GUEST_PLAYBACK_ENROLL_REQUEST_V1\0", request));
        return ("drabeDex:GUEST_PLAYBACK_ENROLL_V1\0" + enrollment + "\0" + activation
                + "\0" + installationDigest + "\0" + requestDigest).getBytes(StandardCharsets.UTF_8);
    }

    static byte[] freshMessage(String purpose, String recovery, String enrollment, String authority,
            String nonce, String key, String source, String generation, String request,
            String next) throws Exception {
        if (!"GUEST_PLAYBACK_RECOVERY_V1".equals(purpose)
                && !"GUEST_PLAYBACK_RENEW_V1".equals(purpose)) throw unavailable();
        id(recovery, "GPR"); id(enrollment, "GPE"); id(authority, "GPA"); raw32(nonce);
        hash(key); hash(source); hash(request); long count = positive(generation);
        // Renewal requires next to be the decimal successor of generation, so generation "41"
        // needs next "42"; Long.MAX_VALUE has no successor and is rejected. Recovery requires next
        // to be null, and its message then ends with an empty final field.
        if ("GUEST_PLAYBACK_RENEW_V1".equals(purpose)) {
            if (count == Long.MAX_VALUE || !Long.toString(count + 1).equals(next)) throw unavailable();
        } else if (next != null) throw unavailable();
        // Every field has already been limited to characters that contain no NUL, so the NUL
        // separators split the message unambiguously.
        return ("drabeDex:" + purpose + "\0" + recovery + "\0" + enrollment + "\0" + authority
                + "\0" + nonce + "\0" + key + "\0" + source + "\0" + generation + "\0"
                + request + "\0" + (next == null ? "" : next)).getBytes(StandardCharsets.UTF_8);
    }

    private static void requireKey(PrivateKey privateKey, PublicKey publicKey) throws Exception {
        // The public key must be EC over a 256-bit field, and the KeyInfo reported by
        // AndroidKeyStore must show a key generated in the store. It must also show a 256-bit
        // size, no user authentication, signing as its only purpose and SHA-256 as its only
        // digest, matching the spec used in generate.
        if (!(publicKey instanceof ECPublicKey)
                || ((ECPublicKey) publicKey).getParams().getCurve().getField().getFieldSize() != 256
                || !KeyProperties.KEY_ALGORITHM_EC.equals(privateKey.getAlgorithm())) throw unavailable();
        KeyInfo info = KeyFactory.getInstance(KeyProperties.KEY_ALGORITHM_EC, STORE)
                .getKeySpec(privateKey, KeyInfo.class);
        if (info.getOrigin() != KeyProperties.ORIGIN_GENERATED || info.getKeySize() != 256
                || info.isUserAuthenticationRequired() || info.getPurposes() != KeyProperties.PURPOSE_SIGN
                || !Arrays.equals(info.getDigests(), new String[] {KeyProperties.DIGEST_SHA256})) throw unavailable();
    }

    /**
     * Returns the given number of SecureRandom bytes as unpadded base64url.
     */
    public static String random(int bytes) {
        byte[] out = new byte[bytes];
        new SecureRandom().nextBytes(out);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
    }

    private static KeyStore store() throws Exception {
        // load(null) must run before AndroidKeyStore can be queried; each call creates a fresh
        // instance.
        KeyStore out = KeyStore.getInstance(STORE); out.load(null); return out;
    }
    private static void id(String value, String kind) throws Exception {
        if (value == null || !value.matches(kind + "-[a-f0-9]{32}")) throw unavailable();
    }
    private static void hash(String value) throws Exception {
        if (value == null || !value.matches("[a-f0-9]{64}")) throw unavailable();
    }
    private static long positive(String value) throws Exception {
        // Accepts up to 19 digits with no leading zero. A value above Long.MAX_VALUE, such as
        // 9999999999999999999, matches the pattern, but Long.parseLong then throws
        // NumberFormatException.
        if (value == null || !value.matches("[1-9][0-9]{0,18}")) throw unavailable();
        long out = Long.parseLong(value);
        if (out <= 0 || !Long.toString(out).equals(value)) throw unavailable(); return out;
    }
    private static byte[] raw32(String value) throws Exception {
        if (value == null) throw unavailable();
        // The URL decoder throws IllegalArgumentException on characters outside the base64url
        // alphabet.
        byte[] out = Base64.getUrlDecoder().decode(value);
        // The value must decode to exactly 32 bytes that are not all zero and must re-encode to
        // the same string, so padded or otherwise non-canonical forms are rejected; a valid value
        // is 43 characters long.
        if (out.length != 32 || Arrays.equals(out, new byte[32])
                || !Base64.getUrlEncoder().withoutPadding().encodeToString(out).equals(value)) throw unavailable();
        return out;
    }
    private static byte[] digest(String domain, byte[] value) throws Exception {
        MessageDigest hash = MessageDigest.getInstance("SHA-256");
        hash.update(domain.getBytes(StandardCharsets.UTF_8)); return hash.digest(value);
    }
    private static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        // Masking with 0xff keeps negative bytes from sign-extending, so each byte becomes exactly
        // two lowercase hex digits.
        for (byte next : value) out.append(String.format(Locale.ROOT, "%02x", next & 0xff));
        return out.toString();
    }
    /**
     * All failures share one message, so a caller cannot tell which check failed.
     */
    private static Exception unavailable() { return new IllegalStateException("Guest key proof unavailable"); }

    /**
     * An immutable snapshot: the public key bytes and each certificate are cloned on the way in
     * and on the way out.
     */
    public static final class Key {
        public final String alias;
        public final String source;
        public final String digest;
        private final byte[] spki;
        private final List<byte[]> chain;
        private Key(String alias, String source, byte[] spki, List<byte[]> chain) throws Exception {
            this.alias = alias; this.source = source; this.spki = spki.clone();
            // The digest is lowercase hex SHA-256 of the encoded public key, the value that reopen
            // compares against.
            this.digest = hex(MessageDigest.getInstance("SHA-256").digest(spki));
            List<byte[]> copied = new ArrayList<>();
            for (byte[] next : chain) copied.add(next.clone());
            this.chain = Collections.unmodifiableList(copied);
        }
        public byte[] publicKey() { return spki.clone(); }
        public List<byte[]> certificates() {
            List<byte[]> out = new ArrayList<>();
            for (byte[] next : chain) out.add(next.clone()); return out;
        }
        @Override public String toString() { return "GuestPlaybackKey[redacted]"; }
    }
}
