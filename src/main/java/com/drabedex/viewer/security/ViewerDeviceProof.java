/*
 * Keeps an EC P-256 signing key in the Android Keystore, created on first use, and derives from it
 * a Base64 public key, a device id hashed from that key, SHA-256 hex digests of login and refresh
 * inputs, and ECDSA signatures over a newline-joined message of operation, device, challenge,
 * nonce and digest.
 */
package com.drabedex.viewer.security;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Locale;

final class ViewerDeviceProof {
    private static final String ALIAS = "viewer.password-session.device.v1";

    private ViewerDeviceProof() {
    }

    /**
     * Synchronized so two threads cannot both generate a key under the alias; an existing key is
     * reused, and after loading, a missing certificate or private key throws
     * IllegalStateException.
     */
    private static synchronized KeyStore keyStore() throws Exception {
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        if (!keys.containsAlias(ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC,
                    "AndroidKeyStore"
            );
            generator.initialize(new KeyGenParameterSpec.Builder(
                    ALIAS,
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY
            )
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setUserAuthenticationRequired(false)
                    .build());
            generator.generateKeyPair();
        }
        if (keys.getCertificate(ALIAS) == null
                || !(keys.getKey(ALIAS, null) instanceof PrivateKey)) {
            throw new IllegalStateException();
        }
        return keys;
    }

    static String publicKey() throws Exception {
        // Encodes the certificate's public key in its standard encoded form as unwrapped Base64.
        return Base64.encodeToString(keyStore().getCertificate(ALIAS).getPublicKey().getEncoded(), Base64.NO_WRAP);
    }

    static String deviceId() throws Exception {
        // The id stays the same as long as the keystore keeps this alias; a 32-byte SHA-256 digest
        // gives 43 URL-safe characters after the prefix.
        byte[] der = keyStore().getCertificate(ALIAS).getPublicKey().getEncoded();
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(der);
        return "DEV-" + Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    static String loginDigest(String email, String password, String totp) throws Exception {
        // An empty email code drops that field entirely, so this gives the same digest as the
        // four-field form.
        return loginDigest(email, password, totp, "");
    }

    static String loginDigest(String email, String password, String totp, String emailCode)
            throws Exception {
        ByteArrayOutputStream canonical = new ByteArrayOutputStream();
        // Each field is written as "<byte length>:<utf-8 bytes>"
        for (String field : emailCode.isEmpty()
                ? new String[] {email, password, totp, "ANDROID"}
                : new String[] {email, password, totp, emailCode, "ANDROID"}) {
            byte[] value = field.getBytes(StandardCharsets.UTF_8);
            canonical.write(String.valueOf(value.length).getBytes(StandardCharsets.US_ASCII));
            canonical.write(':');
            canonical.write(value);
        }
        return digest(canonical.toByteArray());
    }

    static String refreshDigest(String refreshToken) throws Exception {
        // The refresh token is hashed as raw UTF-8 with no length prefix.
        return digest(refreshToken.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Produces 64 lowercase hex characters, the exact form sign() demands of its digest.
     */
    private static String digest(byte[] bytes) throws Exception {
        byte[] value = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder text = new StringBuilder(64);
        for (byte item : value) text.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return text.toString();
    }

    static String sign(
            String operation,
            String device,
            String challenge,
            String nonce,
            String digest
    ) throws Exception {
        // Newlines separate message fields, so any field containing one is rejected, as is an
        // operation other than LOGIN or REFRESH or a digest that is not 64 lowercase hex.
        if ((!"LOGIN".equals(operation) && !"REFRESH".equals(operation))
                || device.indexOf('\n') >= 0
                || challenge.indexOf('\n') >= 0
                || nonce.indexOf('\n') >= 0
                || !digest.matches("[0-9a-f]{64}")) throw new IllegalArgumentException();
        String message = "vertical-drama:viewer-auth:v1\n"
                + operation + '\n'
                + device + '\n'
                + challenge + '\n'
                + nonce + '\n'
                + digest;
        Signature signature = Signature.getInstance("SHA256withECDSA");
        // Signs with the keystore private key and returns the signature bytes as unwrapped Base64.
        signature.initSign((PrivateKey) keyStore().getKey(ALIAS, null));
        signature.update(message.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }
}
