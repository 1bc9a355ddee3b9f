/*
 * Collects UI analytics events from activities and, after repeated checks, sends them to AppsFlyer
 * with a "vd_ui_" prefix. install registers lifecycle callbacks that give each resumed Activity a
 * fresh Scope and retire it on pause, stop or destroy; ageAdmitted opens a scope for an Activity
 * that has none yet. observe checks the event name and every field against fixed allow-lists on
 * the calling thread. It then hands the work to AttributionEntryWorkspace.execute, where SDK
 * readiness, consent, a per-event permit and scope freshness are checked again before logEvent.
 * The helpers content, simple, once, screen, choice, playback and tracks build field objects and
 * all funnel into observe.
 */
package com.drabedex.viewer.attributionentryworkspace;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.drabedex.viewer.consentmanagement.ConsentMarketingEntry;
import com.drabedex.viewer.consentmanagement.ConsentOptionalSdkGate;
import com.drabedex.viewer.data.ViewerPlayback;
import com.drabedex.viewer.playback.ViewerSelectedTrackBinding;
import com.drabedex.viewer.playbackworkspace.PlaybackTelemetry;
import com.drabedex.viewer.security.SessionPairChanges;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.WeakHashMap;

/** Emits only closed AppsFlyer UI observations after Activity lifecycle and consent checks. */
public final class UiObservations {
    /**
     * Allow-list of event names; observe drops any event outside this set before doing anything
     * else.
     */
    private static final Set<String> EVENTS =
            new HashSet<>(Arrays.asList(
                    "app_open", "feed_impression", "video_start", "video_heartbeat", "video_complete",
                    "drama_detail_view", "paywall_view", "unlock_option_click", "coin_unlock_success",
                    "reward_ad_start", "reward_ad_complete", "vip_page_view", "vip_purchase",
                    "ui_language_change", "region_change", "subtitle_language_change", "audio_language_change",
                    "content_report_submit", "account_appeal_submit", "consent_change", "account_delete_request"));

    /**
     * Allow-list of field keys; field rejects any key outside it, and observe also uses its size
     * as the upper bound on how many fields one event may carry.
     */
    private static final Set<String> FIELDS =
            new HashSet<>(Arrays.asList(
                    "drama_id", "episode_id", "content_version_id", "market_publish_version_id", "market",
                    "content_original_language", "metadata_locale",
                    "subtitle_language", "subtitle_enabled", "audio_language", "localization_fallback_used",
                    "position_ms", "option", "selected_locale", "selected_market", "quality_mode",
                    "rendition_height", "rendition_bitrate", "first_frame_ms",
                    "buffering_count", "stall_ms", "error_stage"));

    /**
     * Scope for each Activity currently in the foreground. Weak keys let a destroyed Activity be
     * collected even without a retire call; every access holds the class lock.
     */
    private static final Map<Activity, Scope> active = new WeakHashMap<>();
    /**
     * Applications that already have the lifecycle callbacks registered, so a repeated install
     * does not register a second set.
     */
    private static final Set<Application> installed =
            Collections.newSetFromMap(new WeakHashMap<>());

    private UiObservations() {
    }

    /**
     * Synchronized on the class, so two concurrent installs for the same Application cannot both
     * pass the add check.
     */
    static synchronized void install(Application app) {
        if (!installed.add(app)) {
            return;
        }
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle b) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
                synchronized (UiObservations.class) {
                    // Each resume replaces any earlier scope with a new one, so the page id, the
                    // once-only set and the remembered track keys start over every time the
                    // Activity returns to the foreground.
                    active.put(a, new Scope());
                }
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                retire(a);
            }

            @Override
            public void onActivityPaused(Activity a) {
                // Pause, stop and destroy all retire the scope, so observations stop as soon as
                // the Activity leaves the foreground.
                retire(a);
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle b) {
            }

            @Override
            public void onActivityStopped(Activity a) {
                retire(a);
            }
        });
    }

    /**
     * Removes the Activity's scope and marks it invisible, so worker tasks already queued for it
     * see current() turn false and skip logging. A second call for the same Activity finds nothing
     * and does nothing.
     */
    private static synchronized void retire(Activity a) {
        Scope scope = active.remove(a);
        if (scope != null) {
            scope.visible = false;
        }
    }

    /**
     * Opens a scope for an Activity that has none yet and, only for a class whose simple name is
     * MainActivity, records app_open. If a scope already exists nothing is logged, so app_open is
     * sent only when this call is the one that creates the scope.
     */
    static void ageAdmitted(Activity a) {
        synchronized (UiObservations.class) {
            if (active.containsKey(a)) {
                return;
            }
            active.put(a, new Scope());
        }
        // This check runs outside the lock; observe takes the lock again itself.
        if (a.getClass().getSimpleName().equals("MainActivity")) {
            observe(a, "app_open", new JsonObject());
        }
    }

    /**
     * Validates synchronously and logs asynchronously. Anything invalid, such as a null Activity
     * or fields, an unknown event, too many fields, or a disallowed key or value, is dropped
     * silently with no error to the caller.
     */
    public static void observe(Activity activity, String event, JsonObject fields) {
        if (activity == null || !EVENTS.contains(event)
                || fields == null || fields.size() > FIELDS.size()) {
            return;
        }
        Scope scope;
        synchronized (UiObservations.class) {
            scope = active.get(activity);
        }
        // A missing or stale scope means the Activity is not in the foreground or the session
        // revision has changed since the scope was created.
        if (scope == null || !scope.current()) {
            return;
        }
        // Works on a deep copy so the caller may change or reuse its object after this call
        // without affecting what the worker sends. One invalid field drops the whole event, not
        // just that field.
        JsonObject copy = fields.deepCopy();
        for (java.util.Map.Entry<String, JsonElement> entry : copy.entrySet()) {
            if (!field(entry.getKey(), entry.getValue())) {
                return;
            }
        }
        // Everything below runs on the workspace executor; exceptions are swallowed so a failure
        // there never reaches the caller.
        AttributionEntryWorkspace.execute(() -> {
            // The owner receives scope::current so it can test the same foreground-and-revision
            // condition; try-with-resources closes it on every early return too.
            try (EntryOwner owner = new EntryOwner(activity.getApplicationContext(), scope::current)) {
                owner.current();
                // All four gates are required: SDK ready, marketing consent confirmed on the
                // worker, scope still current, and the MARKETING_ATTRIBUTION category allowed.
                if (!AttributionEntryWorkspace.sdkReady()
                        || !ConsentMarketingEntry.allowOnWorker(activity, scope::current)
                        || !scope.current()
                        || !ConsentOptionalSdkGate.currentlyAllowed("MARKETING_ATTRIBUTION")) {
                    return;
                }
                AttributionEntryClient.Permit permit;
                // The client is only needed to obtain the permit; release it right away.
                try (AttributionEntryClient client = new AttributionEntryClient(owner)) {
                    permit = client.permit(event);
                }
                // The permit carries its own consent category, which must be allowed in addition
                // to the general marketing attribution category.
                if (permit == null || !permit.current()
                        || !ConsentOptionalSdkGate.currentlyAllowed(permit.category)) {
                    return;
                }
                // LinkedHashMap keeps insertion order: fixed metadata first, then the caller's
                // fields. Caller keys cannot overwrite the metadata because none of these metadata
                // names is in FIELDS.
                Map<String, Object> values = new LinkedHashMap<>();
                values.put("authority", "CLIENT_OBSERVATION_ONLY");
                values.put("event_id", UUID.randomUUID().toString());
                // The scope's random page id ties together all events from one foreground visit of
                // the Activity.
                values.put("client_context_id", scope.page);
                // A new formatter per event, since SimpleDateFormat is not thread-safe; with a UTC
                // time zone and the literal Z suffix the result is an ISO-8601 UTC time with
                // milliseconds.
                SimpleDateFormat utc = new SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
                utc.setTimeZone(TimeZone.getTimeZone("UTC"));
                values.put("occurred_at", utc.format(new Date()));
                values.put("platform", "ANDROID");
                values.put("app_version", "0.1.163-debug");
                for (java.util.Map.Entry<String, JsonElement> entry : copy.entrySet()) {
                    // field has already proved each value is a primitive. Only numeric keys accept
                    // numbers, and only as digit strings of at most ten digits, so getAsLong
                    // cannot overflow; any value that is neither boolean nor number is sent as a
                    // string.
                    JsonPrimitive primitive = entry.getValue().getAsJsonPrimitive();
                    values.put(entry.getKey(), primitive.isBoolean()
                            ? primitive.getAsBoolean()
                            : primitive.isNumber()
                            ? primitive.getAsLong() : primitive.getAsString());
                }
                owner.current();
                // Consent and freshness are checked once more right before logging, since they may
                // have changed while the map was being built.
                if (scope.current() && permit.current()
                        && ConsentOptionalSdkGate.currentlyAllowed("MARKETING_ATTRIBUTION")
                        && ConsentOptionalSdkGate.currentlyAllowed(permit.category)) {
                    // The event name is prefixed, so video_start is logged as vd_ui_video_start.
                    AppsFlyerLib.getInstance()
                            .logEvent(activity.getApplicationContext(), "vd_ui_" + event, values);
                }
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Checks one field against the type and format its key allows; unknown keys, null, JSON null,
     * objects and arrays all return false.
     */
    private static boolean field(String key, JsonElement value) {
        if (!FIELDS.contains(key) || value == null || !value.isJsonPrimitive()) {
            return false;
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (key.equals("subtitle_enabled") || key.equals("localization_fallback_used")) {
            return primitive.isBoolean();
        }
        if (key.equals("quality_mode")) {
            return primitive.isString() && Arrays.asList("AUTO", "MANUAL")
                    .contains(primitive.getAsString());
        }
        if (key.equals("error_stage")) {
            return primitive.isString() && Arrays.asList("STARTUP", "PLAYBACK")
                    .contains(primitive.getAsString());
        }
        if (Arrays.asList(
                "rendition_height", "rendition_bitrate", "first_frame_ms",
                "buffering_count", "stall_ms")
                .contains(key)) {
            // The number must print as a plain non-negative integer with no sign, leading zero,
            // decimal point or exponent, up to ten digits: 1500 passes, while 1500.0, -1 and 01
            // fail.
            return primitive.isNumber()
                    && primitive.toString().matches("0|[1-9][0-9]{0,9}");
        }
        if (key.equals("position_ms")) {
            // Same rule for position_ms, so it can be at most 9,999,999,999 ms.
            return primitive.isNumber()
                    && primitive.toString().matches("0|[1-9][0-9]{0,9}");
        }
        if (!primitive.isString()) {
            return false;
        }
        String text = primitive.getAsString();
        // Every remaining key ending in _id (drama_id, episode_id, content_version_id,
        // market_publish_version_id) must be a 1 to 48 character token of letters, digits,
        // underscore or hyphen.
        if (key.endsWith("_id")) {
            return text.matches("[A-Za-z0-9_-]{1,48}");
        }
        if (key.equals("market") || key.equals("selected_market")) {
            // Markets are exactly two uppercase letters: US passes, us fails.
            return text.matches("[A-Z]{2}");
        }
        if (key.equals("option")) {
            return Arrays.asList("COIN", "VIP", "REWARD", "DRAMA").contains(text);
        }
        // The remaining keys are the language and locale fields. Each must be two or three letters
        // followed by up to three subtags of 2 to 8 letters or digits, at most 35 characters: en,
        // pt-BR and zh-Hant-TW pass, e and english fail.
        return text.matches("[A-Za-z]{2,3}(?:-[A-Za-z0-9]{2,8}){0,3}") && text.length() <= 35;
    }

    /**
     * Builds the content identity fields and skips null arguments; the values are not checked
     * here, because observe checks them later.
     */
    public static JsonObject content(String drama, String episode, String version, String market) {
        JsonObject o = new JsonObject();
        if (drama != null) {
            o.addProperty("drama_id", drama);
        }
        if (episode != null) {
            o.addProperty("episode_id", episode);
        }
        if (version != null) {
            o.addProperty("content_version_id", version);
        }
        if (market != null) {
            o.addProperty("market", market);
        }
        return o;
    }

    public static void simple(Activity activity, String event) {
        observe(activity, event, new JsonObject());
    }

    /**
     * Logs an event at most once per scope for a given event and id pair; the id must itself be a
     * 1 to 48 character token. The set is capped at 128 entries, after which every further call
     * for that scope is dropped. The pair is recorded before observe validates, so a rejected
     * event still uses up its slot.
     */
    public static void once(
            Activity activity, String event, String localPublicID, JsonObject fields) {
        if (localPublicID == null || !localPublicID.matches("[A-Za-z0-9_-]{1,48}")) {
            return;
        }
        Scope scope;
        synchronized (UiObservations.class) {
            scope = active.get(activity);
        }
        if (scope == null || !scope.current()) {
            return;
        }
        // Locks the scope itself because seen is a plain HashSet that callers on different threads
        // share.
        synchronized (scope) {
            if (scope.seen.size() >= 128 || !scope.seen.add(event + ":" + localPublicID)) {
                return;
            }
        }
        observe(activity, event, fields);
    }

    public static void screen(Activity activity, String event) {
        // Uses the fixed id SCREEN, so each screen event is sent at most once per foreground
        // visit.
        once(activity, event, "SCREEN", new JsonObject());
    }

    public static void choice(
            Activity activity, String event, String key, String selected) {
        // The caller's key and value go through observe's allow-list, so an unknown key or a
        // malformed value drops the event.
        JsonObject o = new JsonObject();
        o.addProperty(key, selected);
        observe(activity, event, o);
    }

    /**
     * Reports the session's content identity, plus the original audio language when the delivery
     * exposes one.
     */
    public static void playback(
            Activity activity, String event, String drama, ViewerPlayback.Session source) {
        if (source == null) {
            return;
        }
        JsonObject o = content(
                drama, source.episodeID, source.contentVersionID, source.playbackRegion);
        o.addProperty("market_publish_version_id", source.marketPublishVersionID);
        if (source.delivery != null && source.delivery.originalAudio != null) {
            o.addProperty("content_original_language", source.delivery.originalAudio.language);
        }
        observe(activity, event, o);
    }

    /**
     * Extends the session fields with quality mode and playback metrics; height and bitrate are
     * added only when positive, so a Format that reports no value leaves them out.
     */
    public static void playback(
            Activity activity, String event, String drama, ViewerPlayback.Session source,
            PlaybackTelemetry telemetry,
            androidx.media3.common.Format selected, boolean manual, String errorStage) {
        if (source == null || telemetry == null) {
            return;
        }
        JsonObject o = content(
                drama, source.episodeID, source.contentVersionID, source.playbackRegion);
        o.addProperty("market_publish_version_id", source.marketPublishVersionID);
        if (source.delivery != null && source.delivery.originalAudio != null) {
            o.addProperty("content_original_language", source.delivery.originalAudio.language);
        }
        o.addProperty("quality_mode", manual ? "MANUAL" : "AUTO");
        if (selected != null) {
            if (selected.height > 0) {
                o.addProperty("rendition_height", selected.height);
            }
            if (selected.bitrate > 0) {
                o.addProperty("rendition_bitrate", selected.bitrate);
            }
        }
        // A negative firstFrameMs is omitted; values are clamped to 9,999,999,999 so they still
        // fit the ten-digit rule in field.
        if (telemetry.firstFrameMs() >= 0) {
            o.addProperty("first_frame_ms",
                    Math.min(9_999_999_999L, telemetry.firstFrameMs()));
        }
        o.addProperty("buffering_count", telemetry.bufferingCount());
        // Stall time is measured against the current elapsedRealtime and clamped the same way.
        o.addProperty("stall_ms", Math.min(
                9_999_999_999L,
                telemetry.stallMs(android.os.SystemClock.elapsedRealtime())));
        // errorStage must be STARTUP or PLAYBACK, otherwise field rejects the whole event.
        if (errorStage != null) {
            o.addProperty("error_stage", errorStage);
        }
        observe(activity, event, o);
    }

    /**
     * Reports audio and subtitle choices only when they change. Among the selected tracks, the
     * last audio track with a language and the last text track win.
     */
    public static void tracks(Activity activity, String drama,
            ViewerPlayback.Session source, androidx.media3.common.Tracks tracks) {
        if (source == null || source.delivery == null || tracks == null
                || !ViewerSelectedTrackBinding.selectedSafe(source.delivery, tracks)) {
            return;
        }
        String audio = null;
        String subtitle = null;
        boolean subtitleEnabled = false;
        for (androidx.media3.common.Tracks.Group group : tracks.getGroups()) {
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSelected(i)) {
                    continue;
                }
                String language = group.getTrackFormat(i).language;
                if (group.getType() == androidx.media3.common.C.TRACK_TYPE_AUDIO
                        && language != null) {
                    audio = language;
                }
                // Any selected text track turns subtitles on, even one with a null language;
                // subtitle_language is then left out.
                if (group.getType() == androidx.media3.common.C.TRACK_TYPE_TEXT) {
                    subtitleEnabled = true;
                    subtitle = language;
                }
            }
        }
        Scope scope;
        synchronized (UiObservations.class) {
            scope = active.get(activity);
        }
        if (scope == null || !scope.current()) {
            return;
        }
        // With contentVersionID v1 the keys look like v1:en and v1:true:es, so switching version
        // re-sends both events even if the languages stay the same. The keys live on the scope, so
        // after a resume the current choice is sent again.
        String audioKey = source.contentVersionID + ":" + audio;
        String subtitleKey = source.contentVersionID + ":" + subtitleEnabled + ":" + subtitle;
        // With no selected audio language nothing is sent and the remembered key is kept. The key
        // is stored before observe runs, so an event that fails validation is not retried until
        // the choice changes.
        if (!java.util.Objects.equals(scope.audio, audioKey) && audio != null) {
            scope.audio = audioKey;
            JsonObject o = content(drama, source.episodeID, source.contentVersionID,
                    source.playbackRegion);
            o.addProperty("audio_language", audio);
            if (source.delivery.originalAudio != null) {
                o.addProperty("content_original_language", source.delivery.originalAudio.language);
            }
            observe(activity, "audio_language_change", o);
        }
        // The stored key starts null, so the subtitle event is sent on the first call for each
        // scope, even with subtitles off.
        if (!java.util.Objects.equals(scope.subtitle, subtitleKey)) {
            scope.subtitle = subtitleKey;
            JsonObject o = content(drama, source.episodeID, source.contentVersionID,
                    source.playbackRegion);
            o.addProperty("subtitle_enabled", subtitleEnabled);
            if (subtitle != null) {
                o.addProperty("subtitle_language", subtitle);
            }
            observe(activity, "subtitle_language_change", o);
        }
    }

    /**
     * Per-visit state for one Activity: created on resume or in ageAdmitted, dropped on pause,
     * stop or destroy.
     */
    private static final class Scope {
        /**
         * Captures the session revision at creation; once SessionPairChanges.revision() moves on,
         * this scope stops being current for good.
         */
        final long revision = SessionPairChanges.revision();
        final String page = UUID.randomUUID().toString();
        final Set<String> seen = new HashSet<>();
        String audio;
        String subtitle;
        /**
         * volatile because retire clears it on the lifecycle thread while worker tasks read it
         * through current().
         */
        volatile boolean visible = true;

        boolean current() {
            return visible && revision == SessionPairChanges.revision();
        }
    }
}
