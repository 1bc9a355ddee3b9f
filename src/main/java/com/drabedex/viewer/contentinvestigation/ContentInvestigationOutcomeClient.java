/*
 * Fetches and strictly validates the public outcome of one content report over the supplied
 * channel, and controls when that outcome may be shown. query lets only one request run at a time,
 * sends the case id with a fresh request id, requires an exact seven-field envelope whose data
 * object has exactly seven keys, turns valid_until into a monotonic deadline and stores the Result
 * tagged with the generation seen at request start. stop bumps that generation and drops the
 * stored Result, so an in-flight query fails and present refuses every older Result. present runs
 * the UI callback only inside channel.presentIfCurrent while the Result is still the stored one,
 * of the current generation and unexpired.
 */
package com.drabedex.viewer.contentinvestigation;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/** Status (Eingegangen/In Pr&uuml;fung/Erledigt) + optionaler Ergebnistext einer Meldung. */
public final class ContentInvestigationOutcomeClient {
    /**
     * Incremented by stop; each Result carries the value seen when its query began.
     */
    private long generation;
    private Result result;
    /**
     * A second concurrent query fails with IOException instead of waiting.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    private volatile boolean active = true;
    private final String report;
    private final OriginalReportChannel channel;

    public ContentInvestigationOutcomeClient(String report, OriginalReportChannel channel) {
        // Report ids must be "CR_" followed by 40 lowercase hex digits, which also keeps them safe
        // to embed in the JSON body unquoted.
        if (report == null || !report.matches("CR_[a-f0-9]{40}") || channel == null) {
            throw new IllegalArgumentException();
        }
        this.report = report;
        this.channel = channel;
    }

    /** Bricht eine ausstehende Query ab, l&ouml;scht geladene Daten. */
    public synchronized void stop() {
        active = false;
        generation += 1;
        result = null;
    }

    public boolean current() {
        return active && channel.current();
    }

    /** Zeigt das Ergebnis nur, wenn Generation/G&uuml;ltigkeit noch passen. */
    public boolean present(Result value, Runnable ui) {
        if (!active || value == null) {
            return false;
        }
        // Carries the outcome out of the lambda, since presentIfCurrent may decline to run it.
        final boolean[] displayed = {false};
        boolean original = channel.presentIfCurrent(() -> {
            synchronized (this) {
                // Identity comparison accepts only the most recently stored Result; a deadline of
                // Long.MAX_VALUE means the reply had no valid_until.
                if (active && result == value && value.generation == generation && (value.deadline == Long.MAX_VALUE
                        || System.nanoTime() < value.deadline)) {
                    ui.run();
                    displayed[0] = true;
                }
            }
        });
        // True only when the channel accepted and the callback actually displayed.
        return original && displayed[0];
    }

    /** Holt den Outcome-Snapshot (ein Request in-flight, max 16 KB, strikte Validierung). */
    public Result query() throws Exception {
        if (!busy.compareAndSet(false, true)) {
            throw new IOException();
        }
        byte[] raw = null;
        try {
            if (!current()) {
                throw new IOException();
            }
            long expectedGeneration;
            // The generation is captured so a stop during the network call is detected before
            // storing.
            synchronized (this) {
                if (!active) {
                    throw new IOException();
                }
                expectedGeneration = generation;
            }
            long start = System.nanoTime();
            // The request id, "VA_CI_" plus 32 hex digits, must be echoed in the reply's
            // request_id.
            String rid = "VA_CI_" + UUID.randomUUID().toString().replace("-", "");
            byte[] body = ("{\"case_id\":\"" + report + "\"}").getBytes(StandardCharsets.UTF_8);
            Reply reply = channel.read(body, rid);
            raw = reply.body;
            // Replies over 16384 bytes are rejected before decoding.
            if (raw == null || raw.length > 16 * 1024) {
                throw new IOException();
            }
            Map<String, String> values = parse(reply, rid);
            long deadline = Long.MAX_VALUE;
            // Server lifetime minus locally measured request time gives the deadline; as_of
            // 12:00:00Z and valid_until 12:05:00Z give 300000 ms, and a 1200 ms request leaves
            // nanoTime + 298800 ms. A window already used up, or large enough to overflow the
            // nanosecond multiply, is rejected.
            if (values.get("valid_until") != null) {
                long validMs = Instant.parse(values.get("valid_until")).toEpochMilli()
                        - Instant.parse(values.get("as_of")).toEpochMilli();
                long elapsedMs = (System.nanoTime() - start) / 1_000_000L;
                if (validMs <= elapsedMs || validMs > Long.MAX_VALUE / 1_000_000L) {
                    throw new IOException();
                }
                deadline = System.nanoTime() + (validMs - elapsedMs) * 1_000_000L;
            }
            if (!current()) {
                throw new IOException();
            }
            synchronized (this) {
                if (!active || generation != expectedGeneration) {
                    throw new IOException();
                }
                result = new Result(values, expectedGeneration, deadline);
                return result;
            }
        } finally {
            // The raw body is zeroed and busy released whether the query succeeded or threw.
            if (raw != null) {
                Arrays.fill(raw, (byte) 0);
            }
            busy.set(false);
        }
    }

    private Map<String, String> parse(Reply reply, String rid) throws Exception {
        // REPORT makes malformed or unmappable UTF-8 throw instead of being replaced.
        String raw = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(reply.body))
                .toString();
        JsonReader reader = new JsonReader(new StringReader(raw));
        reader.setLenient(false);
        Set<String> fields = new HashSet<>();
        Boolean success = null;
        String code = null;
        String message = null;
        String key = null;
        Map<String, String> data = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String field = reader.nextName();
            // A repeated top-level name is rejected.
            if (!fields.add(field)) {
                throw new IOException();
            }
            switch (field) {
                case "success":
                    if (reader.peek() != JsonToken.BOOLEAN) {
                        throw new IOException();
                    }
                    success = reader.nextBoolean();
                    break;
                case "code":
                    if (reader.peek() != JsonToken.NUMBER) {
                        throw new IOException();
                    }
                    // The number is read as its text, so only the exact literal 10000 passes the
                    // check below; 10000.0 fails.
                    code = reader.nextString();
                    break;
                case "message":
                    message = text(reader);
                    break;
                case "message_key":
                    key = text(reader);
                    break;
                case "request_id":
                    if (!rid.equals(text(reader))) {
                        throw new IOException();
                    }
                    break;
                case "timestamp":
                    if (!utc(text(reader))) {
                        throw new IOException();
                    }
                    break;
                case "data":
                    // A null data is accepted while reading but rejected by the data == null check
                    // below.
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull();
                    } else {
                        data = data(reader);
                    }
                    break;
                default:
                    throw new IOException();
            }
        }
        reader.endObject();
        // Unknown names already throw, so seven distinct fields means all seven are present;
        // trailing content after the object is also rejected.
        if (reader.peek() != JsonToken.END_DOCUMENT || fields.size() != 7 || reply.status != 200
                || !Boolean.TRUE.equals(success) || !"10000".equals(code) || !"Success".equals(message)
                || !"SUCCESS".equals(key) || data == null) {
            throw new IOException();
        }
        if (!report.equals(data.get("report_id"))
                || !Arrays.asList("RECEIVED", "IN_REVIEW", "RESOLVED").contains(data.get("status"))
                || !Arrays.asList("NOT_RECORDED", "RECORDED").contains(data.get("source_state"))
                || !utc(data.get("as_of"))
                || (data.get("valid_until") != null && !utc(data.get("valid_until")))) {
            throw new IOException();
        }
        // valid_until must be present exactly when the channel is authenticated, and absent
        // otherwise.
        if (channel.authenticated() != (data.get("valid_until") != null)) {
            throw new IOException();
        }
        boolean recorded = "RECORDED".equals(data.get("source_state"));
        String outcome = data.get("public_outcome");
        String resolved = data.get("resolved_at");
        // RECORDED requires status RESOLVED, a non-empty outcome of at most 2000 UTF-8 bytes and a
        // valid resolved_at; NOT_RECORDED must have both null.
        if (recorded) {
            if (!"RESOLVED".equals(data.get("status")) || outcome == null || outcome.isEmpty()
                    || outcome.getBytes(StandardCharsets.UTF_8).length > 2000 || resolved == null || !utc(resolved)) {
                throw new IOException();
            }
        } else if (outcome != null || resolved != null) {
            throw new IOException();
        }
        return data;
    }

    private static Map<String, String> data(JsonReader reader) throws Exception {
        Set<String> allowed = new HashSet<>(Arrays.asList("report_id", "status", "source_state",
                "public_outcome", "resolved_at", "as_of", "valid_until"));
        Map<String, String> out = new HashMap<>();
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if (!allowed.contains(key) || out.containsKey(key)) {
                throw new IOException();
            }
            String value;
            // Only these three keys may be JSON null; any other null fails in text().
            if (Arrays.asList("public_outcome", "resolved_at", "valid_until").contains(key)
                    && reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                value = null;
            } else {
                value = text(reader);
            }
            out.put(key, value);
        }
        reader.endObject();
        // All seven keys are required, so nullable ones must appear as explicit nulls.
        if (out.size() != 7) {
            throw new IOException();
        }
        return out;
    }

    /**
     * Accepts only string tokens and rejects unpaired surrogates, DEL and control characters other
     * than newline and tab.
     */
    private static String text(JsonReader reader) throws Exception {
        if (reader.peek() != JsonToken.STRING) {
            throw new IOException();
        }
        String value = reader.nextString();
        for (int i = 0; i < value.length(); i++) {
            char current = value.charAt(i);
            if (Character.isHighSurrogate(current)) {
                if (++i >= value.length() || !Character.isLowSurrogate(value.charAt(i))) {
                    throw new IOException();
                }
            } else if (Character.isLowSurrogate(current) || current < 0x20
                    && current != '\n' && current != '\t' || current == 0x7f) {
                throw new IOException();
            }
        }
        return value;
    }

    private static boolean utc(String value) {
        // Requires a Z suffix and at most nine fraction digits; regex-valid but impossible dates
        // such as month 13 throw in Instant.parse and yield false, as does any instant at or
        // before the epoch.
        if (value == null || !value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(\\.[0-9]{1,9})?Z")) {
            return false;
        }
        try {
            return Instant.parse(value).getEpochSecond() > 0;
        } catch (Exception invalid) {
            return false;
        }
    }

    public static final class Reply {
        public final int status;
        public final byte[] body;

        public Reply(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }
    }

    /**
     * Generation and deadline stay private and are checked only by present.
     */
    public static final class Result {
        public final String reportID;
        public final String status;
        public final String sourceState;
        public final String publicOutcome;
        public final String resolvedAt;
        public final String asOf;
        public final String validUntil;
        private final long generation;
        private final long deadline;

        private Result(Map<String, String> values, long value, long expiry) {
            reportID = values.get("report_id");
            status = values.get("status");
            sourceState = values.get("source_state");
            publicOutcome = values.get("public_outcome");
            resolvedAt = values.get("resolved_at");
            asOf = values.get("as_of");
            validUntil = values.get("valid_until");
            generation = value;
            deadline = expiry;
        }
    }

    public interface OriginalReportChannel {
        boolean current();

        boolean authenticated();

        boolean presentIfCurrent(Runnable ui);

        Reply read(byte[] body, String requestID) throws Exception;
    }
}
