package com.drabedex.viewer.playbackrisk;

import android.content.Context;
import android.os.SystemClock;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.drabedex.viewer.network.ViewerHttp;
import com.drabedex.viewer.security.AndroidSessionStore;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.security.SessionPairStore;
import com.drabedex.viewer.security.ViewerApiAddress;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Strictly validated client for the playback risk policy query and playback session retirement. */
public final class PlaybackRiskClient implements AutoCloseable {
    private static final OkHttpClient HTTP = ViewerHttp.clientBuilder()
            .cookieJar(CookieJar.NO_COOKIES).authenticator(Authenticator.NONE).proxyAuthenticator(Authenticator.NONE)
            .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false).cache(null)
            .connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS).callTimeout(8, TimeUnit.SECONDS).build();
    private final String base; private final AutoCloseable observation; private final long revision; private final AndroidSessionStore.CurrentPairReader pairs;
    private SessionPairStore.SessionPair captured; private volatile boolean closed; private volatile Call active;

    public static final class Failure extends Exception { public enum Kind { SESSION_CHANGED, UNAUTHENTICATED, UNAVAILABLE, INVALID_RESPONSE, UNKNOWN, NOT_FOUND } public final Kind kind;
        private Failure(Kind kind) { super("Playback policy read unavailable"); this.kind = kind; } }
    public static final class Status { public final boolean concurrencyLimited, riskRestricted; public final String publicReasonCode, asOf, expiresAt; private final long deadline;
        private Status(boolean c, boolean r, String reason, String as, String expires, long monotonicDeadline) { concurrencyLimited = c; riskRestricted = r; publicReasonCode = reason; asOf = as; expiresAt = expires; deadline = monotonicDeadline; }
        public boolean current() { return SystemClock.elapsedRealtime() < deadline; } @Override public String toString() { return "PlaybackRiskStatus[redacted]"; } }

    public PlaybackRiskClient(Context context, String originBaseUrl) throws Exception { revision = SessionPairChanges.revision(); pairs = new AndroidSessionStore(context).currentPairReader(); base = base(originBaseUrl); observation = SessionPairChanges.observe(this::close); if (SessionPairChanges.revision() != revision) close(); }

    /** Hex SHA-256 digest identifying the current session pair for playback retirement. */
    public synchronized String ownerDigest() throws Failure { SessionPairStore.SessionPair pair = guard(); try { byte[] d = MessageDigest.getInstance("SHA-256").digest(("playback-retirement:v1\u0000" + pair.accessToken + "\u0000" + pair.refreshToken).getBytes(StandardCharsets.UTF_8)); StringBuilder out = new StringBuilder(64); for (byte x : d) out.append(String.format(Locale.ROOT, "%02x", x & 0xff)); guard(); return out.toString(); } catch (Failure failure) { throw failure; } catch (Exception ignored) { throw new Failure(Failure.Kind.UNAVAILABLE); } }

    /** Reads the current playback policy status. */
    public synchronized Status query() throws Failure { long t0 = SystemClock.elapsedRealtime(); JsonObject data = operation("query", new JsonObject(), false); Status status = parseStatus(data, t0, SystemClock.elapsedRealtime()); guard(); return status; }

    static Status parseStatus(JsonObject data, long monotonicStart, long monotonicEnd) throws Failure { exact(data, "state", "public_reason_code", "account_help_available", "as_of", "expires_at"); String state = text(data, "state"), asOf = text(data, "as_of"), expires = text(data, "expires_at");
        valid("CONCURRENCY_LIMIT".equals(state) || "RISK_RESTRICTED".equals(state) || "NOT_BLOCKED_BY_CONCURRENCY".equals(state)); valid(bool(data, "account_help_available")); String reason = null; if ("CONCURRENCY_LIMIT".equals(state)) { reason = text(data, "public_reason_code"); valid("PLAYBACK_CONCURRENCY_LIMIT".equals(reason)); } else if ("RISK_RESTRICTED".equals(state)) { reason = text(data, "public_reason_code"); valid("RISK_REVIEW".equals(reason)); } else valid(data.get("public_reason_code").isJsonNull()); long validity = date(expires) - date(asOf); valid(validity > 0 && validity <= Long.MAX_VALUE - monotonicStart); long deadline = monotonicStart + validity; valid(monotonicEnd < deadline); return new Status("CONCURRENCY_LIMIT".equals(state), "RISK_RESTRICTED".equals(state), reason, asOf, expires, deadline); }

    /** Retires a playback session; with retryReceipt the server receipt of an earlier retirement is checked instead. */
    public synchronized void retire(String sessionId, boolean retryReceipt) throws Failure { valid(sessionId != null && sessionId.matches("PBS-[a-f0-9]{32}")); JsonObject body = new JsonObject(); body.addProperty("playback_session_id", sessionId); try { JsonObject data = operation(retryReceipt ? "retire/receipt" : "retire", body, !retryReceipt); exact(data, "playback_session_id", "retired", "retired_at"); valid(sessionId.equals(text(data, "playback_session_id")) && bool(data, "retired")); date(text(data, "retired_at")); guard(); } catch (Failure failure) { if (retryReceipt || failure.kind == Failure.Kind.SESSION_CHANGED) throw failure; throw new Failure(Failure.Kind.UNKNOWN); } }

    private JsonObject operation(String route, JsonObject body, boolean mutation) throws Failure { SessionPairStore.SessionPair pair = guard(); String id = "PR-" + UUID.randomUUID(); boolean attempted = false; Request request = new Request.Builder().url(base + "/v1/viewer/playback/risk/" + route).header("Authorization", "Bearer " + pair.accessToken).header("X-Request-ID", id).header("Cache-Control", "no-store").header("Pragma", "no-cache").post(RequestBody.create(MediaType.get("application/json; charset=utf-8"), body.toString())).build();
        try { Call call = HTTP.newCall(request); active = call; if (closed) { call.cancel(); throw new Failure(Failure.Kind.SESSION_CHANGED); } attempted = true; try (Response response = call.execute()) { guard(); ResponseBody raw = response.body(); valid(raw != null && (raw.contentLength() < 0 || raw.contentLength() <= 16 * 1024)); MediaType type = raw.contentType(); valid(type != null && "application".equals(type.type()) && "json".equals(type.subtype())); header(response, "Cache-Control", "no-store"); header(response, "Pragma", "no-cache"); header(response, "X-Content-Type-Options", "nosniff"); header(response, "X-Request-ID", id);
                ByteArrayOutputStream out = new ByteArrayOutputStream(); try (InputStream in = raw.byteStream()) { byte[] buffer = new byte[2048]; int read; while ((read = in.read(buffer)) != -1) { valid(out.size() + read <= 16 * 1024); out.write(buffer, 0, read); } } guard(); JsonObject envelope = object(parse(out.toByteArray())); exact(envelope, "success", "code", "message", "message_key", "timestamp", "request_id", "data"); valid(id.equals(text(envelope, "request_id"))); date(text(envelope, "timestamp")); String key = text(envelope, "message_key"); long envelopeCode = number(envelope, "code"); if (!bool(envelope, "success")) { valid(envelope.get("data").isJsonNull() && key.equals(text(envelope, "message"))); if (response.code() == 401 && envelopeCode == 10101 && "ACCESS_TOKEN_INVALID_OR_EXPIRED".equals(key)) throw new Failure(Failure.Kind.UNAUTHENTICATED); if (response.code() == 404 && envelopeCode == 10390 && "VIEWER_PLAYBACK_RECEIPT_NOT_FOUND".equals(key)) throw new Failure(Failure.Kind.NOT_FOUND); if (response.code() == 503 && ((envelopeCode == 10002 && "SERVICE_UNAVAILABLE".equals(key)) || (envelopeCode == 10102 && "AUTH_SERVICE_UNAVAILABLE".equals(key)))) throw new Failure(Failure.Kind.UNAVAILABLE); throw new Failure(Failure.Kind.INVALID_RESPONSE); }
                valid(response.code() == 200 && envelopeCode == 10000 && "SUCCESS".equals(key) && "Success".equals(text(envelope, "message"))); JsonObject data = object(envelope.get("data")); guard(); active = null; return data; } }
        catch (Failure failure) { if (mutation && attempted && failure.kind != Failure.Kind.SESSION_CHANGED) throw new Failure(Failure.Kind.UNKNOWN); throw failure; }
        catch (Exception ignored) { guard(); throw new Failure(mutation && attempted ? Failure.Kind.UNKNOWN : Failure.Kind.UNAVAILABLE); }
        finally { active = null; } }

    /** Throws unless the session pair captured by this client is still the current one. */
    public void assertCurrent() throws Failure { guard(); }
    @Override public void close() { closed = true; Call call = active; if (call != null) call.cancel(); try { observation.close(); } catch (Exception ignored) { } captured = null; }
    @Override public String toString() { return "PlaybackRiskClient[redacted]"; }

    private SessionPairStore.SessionPair guard() throws Failure { if (closed || SessionPairChanges.revision() != revision) { close(); throw new Failure(Failure.Kind.SESSION_CHANGED); } try { SessionPairStore.SessionPair current = pairs.read(); if (current == null) throw new Failure(Failure.Kind.UNAUTHENTICATED); if (closed || SessionPairChanges.revision() != revision || captured != null && (!captured.accessToken.equals(current.accessToken) || !captured.refreshToken.equals(current.refreshToken))) { close(); throw new Failure(Failure.Kind.SESSION_CHANGED); } if (captured == null) captured = current; return current; } catch (Failure failure) { throw failure; } catch (Exception ignored) { close(); throw new Failure(Failure.Kind.UNAUTHENTICATED); } }
    private static String base(String value) throws Exception { URI uri = new URI(value); if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null || !ViewerApiAddress.validBasePath(uri)) throw new IllegalArgumentException("protected API origin required"); return value.endsWith("/") ? value.substring(0, value.length() - 1) : value; }
    private static void valid(boolean value) throws Failure { if (!value) throw new Failure(Failure.Kind.INVALID_RESPONSE); }
    private static JsonObject object(JsonElement value) throws Failure { valid(value != null && value.isJsonObject()); return value.getAsJsonObject(); }
    private static void exact(JsonObject value, String... names) throws Failure { valid(value.size() == names.length); for (String name : names) valid(value.has(name)); }
    private static String text(JsonObject value, String name) throws Failure { JsonElement item = value.get(name); valid(item != null && item.isJsonPrimitive() && item.getAsJsonPrimitive().isString()); return item.getAsString(); }
    private static boolean bool(JsonObject value, String name) throws Failure { JsonElement item = value.get(name); valid(item != null && item.isJsonPrimitive() && item.getAsJsonPrimitive().isBoolean()); return item.getAsBoolean(); }
    private static long number(JsonObject value, String name) throws Failure { JsonElement item = value.get(name); valid(item != null && item.isJsonPrimitive() && item.getAsJsonPrimitive().isNumber() && item.getAsString().matches("0|[1-9][0-9]{0,8}")); return item.getAsLong(); }
    private static long date(String value) throws Failure { Matcher m = Pattern.compile("([1-9][0-9]{3})-([0-9]{2})-([0-9]{2})T([0-9]{2}):([0-9]{2}):([0-9]{2})(?:\\.([0-9]{1,9}))?Z").matcher(value); valid(m.matches()); try { GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.ROOT); c.setGregorianChange(new Date(Long.MIN_VALUE)); c.clear(); c.setLenient(false); c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6))); String f = m.group(7); c.set(Calendar.MILLISECOND, f == null ? 0 : Integer.parseInt((f + "000").substring(0, 3))); return c.getTimeInMillis(); } catch (Exception ignored) { throw new Failure(Failure.Kind.INVALID_RESPONSE); } }
    private static void header(Response response, String name, String expected) throws Failure { valid(response.headers(name).size() == 1 && expected.equals(response.header(name))); }
    private static JsonElement parse(byte[] bytes) throws Exception { String decoded = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString(); try (JsonReader reader = new JsonReader(new StringReader(decoded))) { reader.setLenient(false); JsonElement row = read(reader, 0); valid(reader.peek() == JsonToken.END_DOCUMENT); return row; } }
    private static JsonElement read(JsonReader reader, int depth) throws Exception { valid(depth < 8); switch (reader.peek()) { case BEGIN_OBJECT -> { reader.beginObject(); JsonObject row = new JsonObject(); Set<String> names = new HashSet<>(); while (reader.hasNext()) { String name = reader.nextName(); scalar(name); valid(names.add(name)); row.add(name, read(reader, depth + 1)); } reader.endObject(); return row; } case STRING -> { String value = reader.nextString(); scalar(value); return new JsonPrimitive(value); } case NUMBER -> { String value = reader.nextString(); valid(value.matches("0|[1-9][0-9]{0,8}")); return new JsonPrimitive(new BigDecimal(value)); } case BOOLEAN -> { return new JsonPrimitive(reader.nextBoolean()); } case NULL -> { reader.nextNull(); return JsonNull.INSTANCE; } default -> { throw new Failure(Failure.Kind.INVALID_RESPONSE); } } }
    private static void scalar(String value) throws Failure { for (int i = 0; i < value.length(); i++) { char c = value.charAt(i); if (Character.isHighSurrogate(c)) valid(++i < value.length() && Character.isLowSurrogate(value.charAt(i))); else valid(!Character.isLowSurrogate(c)); } }
}
