/*
 * Builds and edits the guest's local state: a progress array of per-episode playback points and a
 * context holding favorites, preferences and the current page. Each editor starts from copy(),
 * which checks the top-level keys and validates a deep copy, so inputs are left untouched and a
 * new object is returned. point() and favorite() rebuild their arrays from sorted collections, so
 * the strict ascending order that validate() demands still holds after an edit. progressHash() and
 * contextHash() validate before hashing their part.
 */
package com.drabedex.viewer.security;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.drabedex.viewer.data.GuestIdentityProtocol;

import java.util.TreeMap;
import java.util.TreeSet;

public final class GuestLocalContext {
    private GuestLocalContext() {}

    /**
     * The default state: no points, no favorites, every preference null, and the page set to HOME
     * with no drama, episode or tab.
     */
    public static JsonObject empty() {
        return GuestIdentityProtocol.object(
                "progress", new JsonArray(),
                "context", GuestIdentityProtocol.object(
                        "favorites", new JsonArray(),
                        "preferences", GuestIdentityProtocol.object(
                                "ui_locale", null, "subtitle_language", null,
                                "audio_language", null, "browse_market", null,
                                "timezone", null),
                        "page", GuestIdentityProtocol.object(
                                "kind", "HOME", "drama_id", null,
                                "episode_id", null, "tab", null))
        );
    }

    public static JsonObject copy(JsonObject value) {
        GuestIdentityProtocol.exact(value, "progress", "context");
        // The deep copy is what gets validated and returned, so later changes to the caller's
        // object cannot alter the checked result.
        JsonObject out = value.deepCopy();
        validate(out);
        return out;
    }

    public static void validate(JsonObject local) {
        GuestIdentityProtocol.validate("ContextLocal", local.get("context"));
        JsonArray points = local.getAsJsonArray("progress");
        // At most 100 points are allowed, and each must be a valid LocalPoint.
        if (points == null || points.size() > 100) {
            throw new IllegalArgumentException("Guest point bound");
        }
        String before = "";
        for (JsonElement e : points) {
            GuestIdentityProtocol.validate("LocalPoint", e);
            String id = GuestIdentityProtocol.text(e.getAsJsonObject(), "episode_id");
            // Episode ids must be strictly ascending, which also rules out duplicates: ["a","a"]
            // fails because the second id compares equal to the first.
            if (id.compareTo(before) <= 0) {
                throw new IllegalArgumentException("Guest point order");
            }
            before = id;
        }
        JsonArray favorites = local.getAsJsonObject("context").getAsJsonArray("favorites");
        before = "";
        for (JsonElement e : favorites) {
            String id = e.getAsString();
            // Favorites follow the same strict ascending rule as the points.
            if (id.compareTo(before) <= 0) {
                throw new IllegalArgumentException("Guest favorite order");
            }
            before = id;
        }
    }

    public static JsonObject point(JsonObject local, String pbs, String episode,
                                   String cv, long position, long duration, boolean completed) {
        // Rejects impossible points: for a duration of 1000, the position must be within 0..1000,
        // and a completed point must be at 1000.
        if (position < 0 || position > duration || duration < 1
                || (completed && position != duration)) {
            throw new IllegalArgumentException("Guest source point");
        }
        JsonObject out = copy(local);
        TreeMap<String, JsonObject> rows = new TreeMap<>();
        for (JsonElement e : out.getAsJsonArray("progress")) {
            JsonObject p = e.getAsJsonObject();
            rows.put(GuestIdentityProtocol.text(p, "episode_id"), p);
        }
        JsonObject old = rows.get(episode);
        // Progress for the same episode and content version only moves forward: an old position of
        // 5000 and a new one of 3000 keep 5000, and completion once set stays set. A different
        // content version replaces the row outright.
        if (old != null && cv.equals(GuestIdentityProtocol.text(old, "content_version_id"))) {
            position = Math.max(position, GuestIdentityProtocol.uint(old, "position_ms"));
            completed = completed || GuestIdentityProtocol.bool(old, "completed");
        }
        rows.put(episode, GuestIdentityProtocol.object(
                "source_playback_session_id", pbs,
                "episode_id", episode,
                "content_version_id", cv,
                "position_ms", position,
                "completed", completed));
        // Capacity is checked after the insert, so updating an existing episode at 100 rows
        // succeeds while a 101st episode throws.
        if (rows.size() > 100) throw new IllegalStateException("Original guest points retained; capacity reached");
        JsonArray points = new JsonArray();
        // TreeMap iteration follows key order, which gives the ascending episode order that
        // validate() requires.
        for (JsonObject p : rows.values()) points.add(p);
        out.add("progress", points);
        validate(out);
        return out;
    }

    public static JsonObject favorite(JsonObject local, String drama) {
        GuestIdentityProtocol.validate("ID", new JsonPrimitive(drama));
        JsonObject out = copy(local);
        TreeSet<String> ids = new TreeSet<>();
        for (JsonElement e : out.getAsJsonObject("context").getAsJsonArray("favorites")) {
            ids.add(e.getAsString());
        }
        // Adding an id that is already present leaves the set unchanged, so a repeat favorite
        // returns the same list; more than 100 ids throws.
        ids.add(drama);
        if (ids.size() > 100) throw new IllegalStateException("Guest favorites capacity");
        JsonArray a = new JsonArray();
        for (String id : ids) a.add(id);
        out.getAsJsonObject("context").add("favorites", a);
        validate(out);
        return out;
    }

    public static JsonObject page(JsonObject local, String kind, String drama,
                                  String episode, String tab) {
        JsonObject out = copy(local);
        JsonObject p = GuestIdentityProtocol.object("kind", kind, "drama_id", drama,
                "episode_id", episode, "tab", tab);
        // Only the new page is validated here; the rest of the object was already validated by
        // copy().
        GuestIdentityProtocol.validate("ContextLocalPage", p);
        out.getAsJsonObject("context").add("page", p);
        return out;
    }

    public static String progressHash(JsonObject local) {
        validate(local);
        return GuestIdentityProtocol.hash(local.get("progress"));
    }

    public static String contextHash(JsonObject local) {
        validate(local);
        return GuestIdentityProtocol.hash(local.get("context"));
    }
}
