package com.drabedex.viewer.playbackrisk;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class PlaybackRetirementJournal {
    private static final String ALIAS = "drabedex.playback.retirement.v1";
    private static final Object LOCK = new Object();
    private final AtomicFile file;
    private final byte[] aad;

    static final class Entry {
        final String pbs;
        final String state;

        Entry(String pbs, String state) {
            this.pbs = pbs;
            this.state = state;
        }
    }

    PlaybackRetirementJournal(Context context, String originalOwner) {

        if (context == null || originalOwner == null || !originalOwner.matches("[a-f0-9]{64}")) {

            throw new IllegalArgumentException("original owner required");

        }

        file = new AtomicFile(new File(context.getNoBackupFilesDir(), "playback-retirement-v1-" + originalOwner + ".bin"));

        aad = (context.getPackageName() + "\u0000playback-retirement:v1\u0000" + originalOwner)

            .getBytes(StandardCharsets.UTF_8);

    }

    Entry read() throws Exception {
        synchronized (LOCK) {
            return readLocked();
        }
    }

    private Entry readLocked() throws Exception {
        if (!file.getBaseFile().exists() && !new File(file.getBaseFile().getPath() + ".bak").exists()) return null;

        byte[] raw;
        try (InputStream in = file.openRead()) {

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            byte[] buf = new byte[256];

            for (int n; (n = in.read(buf)) != -1;) {

                if (out.size() + n > 2048) throw new IOException("journal unavailable");

                out.write(buf, 0, n);

            }

            raw = out.toByteArray();

        }

        // 12-byte IV, 16-byte GCM tag and at least one byte of payload
        if (raw.length < 29) throw new IOException("journal unavailable");

        byte[] plain = null;
        try {

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

            cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, java.util.Arrays.copyOf(raw, 12)));

            cipher.updateAAD(aad);

            plain = cipher.doFinal(raw, 12, raw.length - 12);

            String text = new String(plain, StandardCharsets.UTF_8);

            JsonObject value = JsonParser.parseString(text).getAsJsonObject();

            if (value.size() != 2 || !value.has("playback_session_id") || !value.has("state")

                || !value.get("playback_session_id").isJsonPrimitive()

                || !value.getAsJsonPrimitive("playback_session_id").isString()

                || !value.get("state").isJsonPrimitive() || !value.getAsJsonPrimitive("state").isString()) {

                throw new IOException("journal unavailable");

            }

            String pbs = value.get("playback_session_id").getAsString();

            String state = value.get("state").getAsString();

            if (!pbs.matches("PBS-[a-f0-9]{32}") || (!"PENDING".equals(state) && !"DONE".equals(state))) {

                throw new IOException("journal unavailable");

            }

            return new Entry(pbs, state);

        } finally {

            java.util.Arrays.fill(raw, (byte) 0);

            if (plain != null) java.util.Arrays.fill(plain, (byte) 0);

        }

    }

    void pending(String pbs) throws Exception {
        synchronized (LOCK) {
            Entry current = readLocked();
            if (current != null && "PENDING".equals(current.state)) throw new IOException("original receipt required");
            write(pbs, "PENDING");
        }
    }

    void complete(String pbs) throws Exception {
        synchronized (LOCK) {
            Entry current = readLocked();
            if (current != null && "PENDING".equals(current.state) && !current.pbs.equals(pbs)) {
                throw new IOException("original intent missing");
            }
            write(pbs, "DONE");
        }
    }

    private void write(String pbs, String state) throws Exception {

        if (pbs == null || !pbs.matches("PBS-[a-f0-9]{32}")) throw new IOException("journal unavailable");

        JsonObject value = new JsonObject();

        value.addProperty("playback_session_id", pbs);

        value.addProperty("state", state);

        byte[] plain = value.toString().getBytes(StandardCharsets.UTF_8);

        byte[] out = null;
        try {

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

            cipher.init(Cipher.ENCRYPT_MODE, key(true));

            cipher.updateAAD(aad);

            byte[] sealed = cipher.doFinal(plain);

            byte[] iv = cipher.getIV();

            if (iv.length != 12) throw new IOException("journal unavailable");

            // Stored layout: IV followed by ciphertext with tag
            out = new byte[iv.length + sealed.length];

            System.arraycopy(iv, 0, out, 0, iv.length);

            System.arraycopy(sealed, 0, out, iv.length, sealed.length);

            java.util.Arrays.fill(sealed, (byte) 0);

            FileOutputStream stream = null;

            try {

                stream = file.startWrite();

                stream.write(out);

                file.finishWrite(stream);

            } catch (Exception error) {

                if (stream != null) file.failWrite(stream);

                throw error;

            }

            Entry readBack = readLocked();
            if (readBack == null || !readBack.pbs.equals(pbs) || !readBack.state.equals(state)) {
                throw new IOException("journal unavailable");
            }

        } finally {

            java.util.Arrays.fill(plain, (byte) 0);

            if (out != null) java.util.Arrays.fill(out, (byte) 0);

        }

    }

    private static SecretKey key(boolean create) throws Exception {

        KeyStore store = KeyStore.getInstance("AndroidKeyStore");

        store.load(null);

        if (store.containsAlias(ALIAS)) {

            Key key = store.getKey(ALIAS, null);

            if (!(key instanceof SecretKey)) throw new IOException("journal key unavailable");

            return (SecretKey) key;

        }

        if (!create) throw new IOException("journal key unavailable");

        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

        generator.init(new KeyGenParameterSpec.Builder(

            ALIAS,

            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)

            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)

            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)

            .setRandomizedEncryptionRequired(true)

            .build());

        return generator.generateKey();

    }

}
