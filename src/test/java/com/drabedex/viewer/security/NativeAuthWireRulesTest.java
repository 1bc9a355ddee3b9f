package com.drabedex.viewer.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.gson.stream.JsonWriter;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/** The strict checks every native-auth reply and record rests on: each breach is refused. */
public final class NativeAuthWireRulesTest {
    /** A successful native-auth reply whose data holds the given name/value pairs. */
    static byte[] reply(String... data) throws Exception {
        StringWriter out = new StringWriter();
        try (JsonWriter json = new JsonWriter(out)) {
            json.beginObject().name("success").value(true).name("code").value(10000)
                .name("message").value("Success").name("message_key").value("SUCCESS")
                .name("request_id").value("ab".repeat(32))
                .name("timestamp").value("2030-01-02T03:04:05.123456789Z").name("data").beginObject();
            for (int i = 0; i < data.length; i += 2) json.name(data[i]).value(data[i + 1]);
            json.endObject().endObject();
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    static void refused(ThrowingRunnable call) {
        assertThrows(IllegalArgumentException.class, call);
    }

    private static void refusedReply(String from, String to) throws Exception {
        String text = new String(reply("a", "b"), StandardCharsets.UTF_8);
        assertEquals(true, text.contains(from));
        refused(() -> NativeAuthWire.success(text.replace(from, to).getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void successTakesOnlyTheExactSevenFieldEnvelope() throws Exception {
        NativeAuthWire.Envelope envelope = NativeAuthWire.success(reply("a", "b"));
        assertEquals("ab".repeat(32), envelope.httpRequestId);
        assertEquals(Map.of("a", "b"), envelope.data);
        refusedReply("\"success\":true", "\"success\":false");
        refusedReply("\"code\":10000", "\"code\":\"10000\"");
        refusedReply("\"message\":\"Success\",", "");
        refusedReply("\"message\":\"Success\"", "\"message\":\"Success\",\"message\":\"Success\"");
        refusedReply("\"message\":\"Success\"", "\"message\":\"Success\",\"extra\":\"x\"");
        refusedReply("\"request_id\":\"abab", "\"request_id\":\"ABab");
        refusedReply("Z\"", "+00:00\"");
        refusedReply("\"a\":\"b\"", "\"a\":1");
        refusedReply("\"a\":\"b\"", "\"a\":\"b\",\"a\":\"c\"");
        refusedReply("}}", "}}{}");
    }

    @Test
    public void timeIsUtcWithBoundedFraction() {
        assertEquals(1893553445678L, NativeAuthWire.time("2030-01-02T03:04:05.678Z", 3));
        assertEquals(1893553445678L, NativeAuthWire.time("2030-01-02T03:04:05.678999999Z", 9));
        refused(() -> NativeAuthWire.time("2030-01-02T03:04:05.6789Z", 3));
        refused(() -> NativeAuthWire.time("2030-02-30T03:04:05Z", 3));
    }

    @Test
    public void base64IsCanonicalPaddedOrUrlAndBounded() {
        assertArrayEquals(new byte[] {0, 1}, NativeAuthWire.base64("AAE=", false, 2));
        assertArrayEquals(new byte[] {0, 1}, NativeAuthWire.base64("AAE", true, 2));
        refused(() -> NativeAuthWire.base64("AAE", false, 2));
        refused(() -> NativeAuthWire.base64("AAE=", true, 2));
        refused(() -> NativeAuthWire.base64("AAEC", false, 2));
        refused(() -> NativeAuthWire.base64("", true, 2));
    }

    @Test
    public void numbersAndLabelsAreCanonical() {
        assertEquals(9223372036854775807L, NativeAuthWire.positive("9223372036854775807"));
        refused(() -> NativeAuthWire.positive("01"));
        refused(() -> NativeAuthWire.positive("9223372036854775808"));
        NativeAuthWire.label("device \u00e9", 9);
        refused(() -> NativeAuthWire.label("device \u00e9", 8));
        refused(() -> NativeAuthWire.label(" device", 32));
        refused(() -> NativeAuthWire.label("dev\u0007ice", 32));
    }

    @Test
    public void loneSurrogatesAndMalformedUtf8AreRefused() {
        NativeAuthWire.unicode("a\uD83D\uDE00");
        refused(() -> NativeAuthWire.unicode("a\uD83D"));
        refused(() -> NativeAuthWire.unicode("\uDE00a"));
        refused(() -> NativeAuthWire.utf8(new byte[] {(byte) 0xED, (byte) 0xA0, (byte) 0xBD}));
        NativeAuthWire.checkJsonStrings("{\"a\":\"\\ud83d\\ude00\"}");
        refused(() -> NativeAuthWire.checkJsonStrings("{\"a\":\"\\ud83d\"}"));
        refused(() -> NativeAuthWire.checkJsonStrings("{\"a\":\"\\ud83dx\"}"));
        refused(() -> NativeAuthWire.checkJsonStrings("{\"a\":\"\\ude00\"}"));
        refused(() -> NativeAuthWire.checkJsonStrings("{\"a\":\"\t\"}"));
    }
}
