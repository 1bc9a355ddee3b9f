/*
 * Creates and uses P-256 signing keys in the Android Keystore. generate makes a key under a fresh
 * random alias, using the enrollment nonce as the attestation challenge, and checks that the key
 * sits in secure hardware and may only sign. It returns the alias, the encoded public key, that
 * key's SHA-256 digest and the encoded certificate chain, and it deletes the new entry if any step
 * fails. sign later loads that alias, checks the key again, matches the public-key digest and this
 * app's signer identity against the proof, and signs the proof's canonical bytes with
 * SHA256withECDSA. sourceIdentity builds that identity from the package name and the signing
 * certificate.
 */
package com.drabedex.viewer.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Hardware-backed P-256 device proof generator. No raw or wrapped key material is retained. */
public final class AndroidDeviceProof {
    /**
     * Provider name used to load the keystore and to get the key generator and key factory, so
     * keys are both made and inspected through the Android Keystore.
     */
    private static final String STORE = "AndroidKeyStore";
    /**
     * sign accepts only this prefix followed by 22 URL-safe characters, which is the unpadded
     * Base64 length of the 16 random bytes that generate uses (128 bits / 6 rounded up = 22).
     */
    private static final String PREFIX = "vd_device_v1_";
    private final Context application;

    public AndroidDeviceProof(Context context) {
        if (context == null) throw new IllegalArgumentException("context");
        application = context.getApplicationContext();
    }

    /**
     * Result of generate; the constructor copies every array and wraps the chain list read-only,
     * so later changes to the caller's arrays do not show here.
     */
    public static final class Registration {
        public final String keyAlias;
        public final byte[] publicKeySpki;
        public final byte[] credentialDigest;
        public final List<byte[]> attestationChain;

        private Registration(String alias, byte[] spki, byte[] digest, List<byte[]> chain) {
            keyAlias = alias;
            publicKeySpki = spki.clone();
            credentialDigest = digest.clone();
            List<byte[]> copy = new ArrayList<>(chain.size());
            for (byte[] certificate : chain) copy.add(certificate.clone());
            attestationChain = Collections.unmodifiableList(copy);
        }
    }

    public Registration generate(byte[] enrollmentNonce) throws Exception {
        // Precondition: the nonce is exactly 32 bytes and not all zero; anything else fails before
        // the keystore is touched.
        if (enrollmentNonce == null || enrollmentNonce.length != 32
                || Arrays.equals(enrollmentNonce, new byte[32]))
            throw new IllegalArgumentException("invalid enrollment nonce");
        byte[] aliasBytes = new byte[16]; new SecureRandom().nextBytes(aliasBytes);
        String alias = PREFIX + Base64.encodeToString(aliasBytes,
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        KeyStore keyStore = KeyStore.getInstance(STORE); keyStore.load(null);
        // A fresh alias is expected on every call; on a collision this throws rather than
        // overwrite an existing key.
        if (keyStore.containsAlias(alias)) throw new IllegalStateException("key alias collision");
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC, STORE);
            // Sign-only key on the secp256r1 curve with a SHA-256 digest; the nonce copy becomes
            // the attestation challenge, and no user authentication is needed to use the key.
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setAttestationChallenge(enrollmentNonce.clone())
                    .setUserAuthenticationRequired(false)
                    .build();
            generator.initialize(spec);
            KeyPair pair = generator.generateKeyPair();
            // Rejects the new key unless it is inside secure hardware with exactly the sign
            // purpose, before anything is returned.
            requireHardwareKey(pair.getPrivate());
            Certificate[] certificates = keyStore.getCertificateChain(alias);
            // At least two certificates are required, meaning a leaf plus at least one issuer.
            if (certificates == null || certificates.length < 2) throw new IllegalStateException("missing key attestation chain");
            List<byte[]> chain = new ArrayList<>(certificates.length);
            for (Certificate certificate : certificates) chain.add(certificate.getEncoded());
            byte[] spki = pair.getPublic().getEncoded();
            // credentialDigest is SHA-256 over the SPKI encoding; sign derives the same digest
            // from the stored certificate to match a proof.
            return new Registration(alias, spki, sha256(spki), chain);
        } catch (Exception | Error failure) { keyStore.deleteEntry(alias); throw failure; }
    }

    public byte[] sign(String alias, DeviceProofMessage proof) throws Exception {
        if (proof == null || alias == null || !alias.matches(PREFIX + "[A-Za-z0-9_-]{22}"))
            throw new IllegalArgumentException("invalid proof input");
        // DEVICE_APPROVAL proofs are refused because this key was generated without user
        // authentication.
        if (proof.purpose == DeviceProofMessage.Purpose.DEVICE_APPROVAL)
            throw new IllegalStateException("approval requires local user verification");
        // The proof must name this app's current signer identity as its trusted source.
        if (!sourceIdentity().equals(proof.trustedSource))
            throw new IllegalArgumentException("app identity mismatch");
        KeyStore keyStore = KeyStore.getInstance(STORE); keyStore.load(null);
        KeyStore.Entry entry = keyStore.getEntry(alias, null);
        if (!(entry instanceof KeyStore.PrivateKeyEntry)) throw new IllegalStateException("missing device key");
        KeyStore.PrivateKeyEntry privateEntry = (KeyStore.PrivateKeyEntry) entry;
        requireHardwareKey(privateEntry.getPrivateKey());
        // Same SPKI digest derivation as in generate, so only the key registered for this
        // credential can sign the proof.
        byte[] credentialDigest = sha256(privateEntry.getCertificate().getPublicKey().getEncoded());
        if (!MessageDigest.isEqual(credentialDigest, proof.credentialDigest()))
            throw new IllegalArgumentException("credential mismatch");
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(privateEntry.getPrivateKey());
        signature.update(proof.canonicalBytes());
        return signature.sign();
    }

    /**
     * The result is "android:", the package name, ":sha256:" and 64 lowercase hex digits of the
     * signing certificate's SHA-256.
     */
    public String sourceIdentity() throws Exception {
        PackageManager packageManager = application.getPackageManager();
        String packageName = application.getPackageName();
        android.content.pm.Signature[] signers;
        // From API 28, signingInfo is used and an app with multiple signers is rejected; older
        // releases fall back to the deprecated signatures field.
        if (Build.VERSION.SDK_INT >= 28) {
            PackageInfo info = packageManager.getPackageInfo(
                    packageName, PackageManager.GET_SIGNING_CERTIFICATES);
            if (info.signingInfo == null || info.signingInfo.hasMultipleSigners())
                throw new IllegalStateException("unsupported app signer set");
            signers = info.signingInfo.getApkContentsSigners();
        } else {
            @SuppressWarnings("deprecation")
            PackageInfo info = packageManager.getPackageInfo(
                    packageName, PackageManager.GET_SIGNATURES);
            signers = info.signatures;
        }
        // Both paths need exactly one signer certificate.
        if (signers == null || signers.length != 1) throw new IllegalStateException("missing app signer");
        byte[] digest = sha256(signers[0].toByteArray());
        StringBuilder builder = new StringBuilder(64);
        // Masking with 0xff maps a signed byte into 0..255, so a byte of -1 prints as "ff".
        for (byte value : digest) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return "android:" + packageName + ":sha256:" + builder;
    }

    private static void requireHardwareKey(PrivateKey key) throws Exception {
        if (key == null || !KeyProperties.KEY_ALGORITHM_EC.equals(key.getAlgorithm()))
            throw new IllegalStateException("unsupported device key");
        KeyFactory factory = KeyFactory.getInstance(key.getAlgorithm(), STORE);
        KeyInfo info = factory.getKeySpec(key, KeyInfo.class);
        int expectedPurposes = KeyProperties.PURPOSE_SIGN;
        // Purposes must equal PURPOSE_SIGN exactly, so a key that also allows verify or decrypt is
        // rejected.
        if (!info.isInsideSecureHardware() || info.getPurposes() != expectedPurposes)
            throw new IllegalStateException("hardware signing key required");
    }

    private static byte[] sha256(byte[] bytes) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(bytes);
    }
}
