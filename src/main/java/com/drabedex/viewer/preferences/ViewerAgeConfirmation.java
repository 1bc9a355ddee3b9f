/*
 * Stores and checks a viewer's 18-plus age confirmation as one fixed-form text record in a
 * pluggable Store. The record is a JSON-shaped string with a UTC millisecond timestamp. read()
 * reports CONFIRMED only when the stored text is canonical. confirm() builds the record, proves it
 * parses back to the same instant, writes it, reads it back, and asks the caller's stillCurrent
 * check between each step. onWorker wraps SharedPreferences in a Store that refuses main-thread
 * use, and one static lock serializes every read and confirm across all instances.
 */
package com.drabedex.viewer.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ViewerAgeConfirmation {
    public static final String PREFERENCE_FILE = "viewer_age_confirmation";
    public static final String RECORD_KEY = "record";
    public static final int MAX_RECORD_BYTES = 256;

    private static final String PREFIX =
            "{\"schema\":1,\"policy_version\":\"V1\",\"result\":\"18_PLUS\",\"confirmed_at\":\"";
    /**
     * Only the exact prefix, followed by a fixed-width timestamp ending in Z and a closing brace,
     * can match, so any reordering, extra whitespace or other field value counts as not confirmed.
     */
    private static final Pattern RECORD = Pattern.compile(Pattern.quote(PREFIX)
            + "([0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3}Z)\"\\}");
    /**
     * This lock is static, so instances wrapping different stores still serialize against each
     * other.
     */
    private static final Object STORAGE_LOCK = new Object();

    private final Store store;

    public enum State { REQUIRED, CONFIRMED, UNAVAILABLE }

    public interface Store {
        String read() throws IOException;
        boolean write(String raw) throws IOException;
    }

    /**
     * The worker check runs here and again on every store access, because the returned object may
     * later be used from another thread.
     */
    public static ViewerAgeConfirmation onWorker(final Context context) {
        requireWorker();
        final Context application = context.getApplicationContext();
        // Falls back to the given context when getApplicationContext returns null.
        final SharedPreferences preference = (application != null ? application : context)
                .getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
        return new ViewerAgeConfirmation(new Store() {
            @Override
            public String read() {
                requireWorker();
                return preference.getString(RECORD_KEY, null);
            }

            @Override
            public boolean write(String raw) {
                requireWorker();
                // commit() writes synchronously and reports success; a false result makes confirm
                // return UNAVAILABLE.
                return preference.edit().putString(RECORD_KEY, raw).commit();
            }
        });
    }

    private static void requireWorker() {
        // A thread without a looper gets null from myLooper, so it passes this check.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Age preference requires a worker");
        }
    }

    public ViewerAgeConfirmation(Store store) {
        if (store == null) throw new IllegalArgumentException("Missing local age store");
        this.store = store;
    }

    public State read() {
        synchronized (STORAGE_LOCK) {
            try {
                // A missing or malformed record yields REQUIRED; only a thrown exception,
                // including the main-thread IllegalStateException, yields UNAVAILABLE.
                return canonical(store.read()) ? State.CONFIRMED : State.REQUIRED;
            } catch (IOException | RuntimeException accessRejected) {
                return State.UNAVAILABLE;
            }
        }
    }

    public State confirm(long epochMillis, BooleanSupplier stillCurrent) {
        synchronized (STORAGE_LOCK) {
            try {
                // A null supplier is treated as a caller that is no longer current.
                if (stillCurrent == null || !stillCurrent.getAsBoolean()) return State.REQUIRED;
                String raw = PREFIX + formatter().format(new Date(epochMillis)) + "\"}";
                // Parsing the record just built catches instants the fixed four-digit-year form
                // cannot express; for example, epochMillis 0 formats to the Unix epoch text and
                // parses back to 0, so it passes.
                Long stored = confirmedMillis(raw);
                if (stored == null || stored != epochMillis) return State.UNAVAILABLE;
                // The caller may have moved on between each storage step.
                if (!stillCurrent.getAsBoolean()) return State.REQUIRED;
                if (!store.write(raw)) return State.UNAVAILABLE;
                if (!stillCurrent.getAsBoolean()) return State.REQUIRED;
                String observed = store.read();
                // The reread must equal the written text exactly, not just be some valid record.
                if (!raw.equals(observed) || !canonical(observed)) return State.UNAVAILABLE;
                // Reports CONFIRMED only if the caller is still current after the write has been
                // verified.
                return stillCurrent.getAsBoolean() ? State.CONFIRMED : State.REQUIRED;
            } catch (IOException | RuntimeException accessRejected) {
                return State.UNAVAILABLE;
            }
        }
    }

    public static boolean canonical(String raw) {
        return confirmedMillis(raw) != null;
    }

    private static Long confirmedMillis(String raw) {
        // Checking the char length first avoids encoding an oversized string before the UTF-8 byte
        // limit is applied.
        if (raw == null || raw.length() > MAX_RECORD_BYTES
                || raw.getBytes(StandardCharsets.UTF_8).length > MAX_RECORD_BYTES) return null;
        Matcher match = RECORD.matcher(raw);
        if (!match.matches()) return null;
        String fields = match.group(1);
        SimpleDateFormat format = formatter();
        ParsePosition position = new ParsePosition(0);
        Date parsed = format.parse(fields, position);
        // Only accept timestamps that round-trip to exactly the same text.
        if (parsed == null || position.getIndex() != fields.length()
                || !fields.equals(format.format(parsed))) return null;
        return parsed.getTime();
    }

    private static SimpleDateFormat formatter() {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        GregorianCalendar calendar = new GregorianCalendar(utc, Locale.ROOT);
        // Moving the Gregorian cutover to the earliest possible instant makes the calendar purely
        // Gregorian, so early years are not computed with Julian rules.
        calendar.setGregorianChange(new Date(Long.MIN_VALUE));
        // Strict parsing makes out-of-range fields fail instead of rolling over into the next
        // month or day.
        calendar.setLenient(false);
        // Locale.ROOT keeps the digits and separators fixed, whatever the device locale is.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setCalendar(calendar);
        format.setTimeZone(utc);
        format.setLenient(false);
        return format;
    }
}
