/*
 * Part of the viewer backend stand-in (see ViewerStubServer): the catalog of a market
 * (query, detail, media, episodes, poster), the recommendation feed and content-share links for
 * guests (proof-bound) and members (Bearer), a member's progress detail, and the interface language
 * of a device and of an account. Everything is computed from catalog.json and the state.
 */
package com.drabedex.viewer.stub.server;

import static com.drabedex.viewer.stub.server.GuestEndpoints.nullable;
import static com.drabedex.viewer.stub.server.GuestEndpoints.object;
import static com.drabedex.viewer.stub.server.GuestEndpoints.text;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HomeEndpoints {
    private HomeEndpoints() {}

    /** A share link's lifetime (the app accepts 1 to 15 s). */
    static final long SHARE_TTL_MS = 10_000L;
    /** The locale a device or account has before it chooses one. */
    static final String DEFAULT_LOCALE = "en-US";

    /** Interface languages: per device (X-Viewer-Language-Device) and per account. */
    static final class Languages {
        final Map<String, String> devices = new ConcurrentHashMap<>();
        final Map<String, String[]> accounts = new ConcurrentHashMap<>();

        static Languages of(StubState state) {
            return state.area(Languages.class, Languages::new);
        }

        String device(StubCall call) {
            String device = call.header("X-Viewer-Language-Device");
            return device == null ? DEFAULT_LOCALE : devices.getOrDefault(device, DEFAULT_LOCALE);
        }

        /** {tag, revision, updated_at}; revision "0" while the account has chosen none. */
        String[] account(String userId) {
            return accounts.getOrDefault(userId, new String[]{DEFAULT_LOCALE, "0", null});
        }
    }

    static void register(Routes routes) {
        routes.post("/v1/viewer/dramas/query", call -> catalogQuery(call, reader(call, "CATALOG_QUERY")));
        routes.post("/v1/viewer/dramas/detail", call -> detail(call, reader(call, "CATALOG_DETAIL")));
        routes.post("/v1/viewer/dramas/episodes/query", call -> episodes(call, reader(call, "CATALOG_EPISODES")));
        routes.post("/v1/viewer/dramas/poster/query", call -> poster(call, reader(call, "CATALOG_POSTER")));
        routes.post("/v1/viewer/dramas/media/query", HomeEndpoints::media);
        GuestEndpoints.action(routes, "RECOMMENDATIONS_QUERY", guest -> StubReply.ok(recommendations(
                guest.call, Languages.of(guest.call.state).device(guest.call), true)));
        GuestEndpoints.action(routes, "CONTENT_SHARE_QUERY", guest -> StubReply.ok(share(
                guest.call, Languages.of(guest.call.state).device(guest.call))));
        routes.post("/v1/viewer/recommendations/query", call -> member(recommendations(
                call, Languages.of(call.state).account(call.account().userId)[0], false)));
        routes.post("/v1/viewer/content-share/query", call -> member(share(
                call, Languages.of(call.state).account(call.account().userId)[0])));
        routes.post("/v1/viewer/progress/detail", HomeEndpoints::progressDetail);
        routes.post("/v1/viewer/device/interface-language/bootstrap", call -> deviceLanguage(call, false));
        routes.post("/v1/viewer/device/interface-language/update", call -> deviceLanguage(call, true));
        routes.post("/v1/account/interface-language/update", HomeEndpoints::accountLanguage);
    }

    /**
     * The catalog reads of a guest carry a proof for their action; a member's carry the Bearer
     * access token alone. Either way the request must come from a live reader.
     */
    private static StubCall reader(StubCall call, String action) {
        if (call.header("X-Guest-Proof-ID") != null) GuestEndpoints.verify(call, action);
        else call.session();
        return call;
    }

    /** The member clients want a request ID of the form REQ_ and 32 hex digits. */
    private static StubReply member(JsonObject data) {
        return StubReply.ok(data).requestId("REQ_" + HexFormat.of().formatHex(StubState.sha256(StubState.token()), 0, 16));
    }

    // ---------------------------------------------------------------- catalog

    private static StubCatalog.Drama drama(StubCall call, JsonObject body) {
        StubCatalog.Drama drama = call.state.catalog.drama(text(body, "drama_id"));
        if (drama == null || !drama.marketCode.equals(market(call, body))) throw notFound("DRAMA_NOT_FOUND");
        return drama;
    }

    /** The request's market, which must be one the catalog serves. */
    private static String market(StubCall call, JsonObject body) {
        String market = text(body, "market_code");
        if (!call.state.catalog.market(market)) throw notFound("MARKET_NOT_FOUND");
        return market;
    }

    private static StubReply.Refusal notFound(String key) {
        return StubReply.refuse(404, 10004, key);
    }

    /** Metadata replies carry the provenance header the catalog client checks. */
    private static StubReply metadata(JsonObject data) {
        return StubReply.ok(data).header("X-Viewer-Metadata-Provenance", "1");
    }

    private static StubReply catalogQuery(StubCall call, StubCall ignored) {
        JsonObject body = call.json();
        String market = market(call, body);
        String locale = text(body, "locale");
        String search = text(body, "search").toLowerCase(Locale.ROOT);
        int size = body.get("page_size").getAsInt();
        if (size < 1 || size > 20 || body.has("sort")) throw GuestEndpoints.invalid();
        List<String> genres = new ArrayList<>();
        if (body.has("genres")) body.getAsJsonArray("genres").forEach(genre -> genres.add(genre.getAsString()));
        String language = body.has("original_language") ? text(body, "original_language") : null;
        List<StubCatalog.Drama> found = new ArrayList<>();
        for (StubCatalog.Drama drama : call.state.catalog.dramas(market)) {
            String original = drama.json.get("original_language").getAsString();
            if ((search.isEmpty() || drama.title.toLowerCase(Locale.ROOT).contains(search)
                    || drama.json.get("synopsis").getAsString().toLowerCase(Locale.ROOT).contains(search))
                    && (language == null || base(original).equals(base(language)))
                    && (genres.isEmpty() || strings(drama.json.getAsJsonArray("genres")).containsAll(genres))) {
                found.add(drama);
            }
        }
        int from = offset(nullable(body, "cursor"));
        JsonArray items = new JsonArray();
        for (int i = from; i < Math.min(found.size(), from + size); i++) items.add(drama(found.get(i), locale, null));
        JsonObject data = object("items", items, "next_cursor", from + size < found.size() ? "c" + (from + size) : null);
        if (body.has("include_filter_options") && body.get("include_filter_options").getAsBoolean()) {
            List<String> codes = new ArrayList<>();
            for (StubCatalog.Drama drama : call.state.catalog.dramas(market)) {
                for (String genre : strings(drama.json.getAsJsonArray("genres"))) if (!codes.contains(genre)) codes.add(genre);
            }
            JsonArray options = new JsonArray();
            for (String code : codes) options.add(object("code", code, "name_key", "genre." + code.toLowerCase(Locale.ROOT)));
            data.add("filter_options", object("genres", options));
        }
        return metadata(data);
    }

    /** The offset a cursor ("c" and a number) names; none is the first page. */
    private static int offset(String cursor) {
        if (cursor == null || cursor.isEmpty()) return 0;
        if (!cursor.matches("c[0-9]{1,6}")) throw GuestEndpoints.invalid();
        return Integer.parseInt(cursor.substring(1));
    }

    private static StubReply detail(StubCall call, StubCall ignored) {
        JsonObject body = call.json();
        StubCatalog.Drama drama = drama(call, body);
        return metadata(drama(drama, text(body, "locale"), release(drama, body)));
    }

    /**
     * The release language asked for, which the drama must have; else the one of the request's
     * locale when the drama has it, else its first.
     */
    private static String release(StubCatalog.Drama drama, JsonObject body) {
        List<String> languages = strings(drama.json.getAsJsonArray("release_languages"));
        String asked = body.has("release_language") ? text(body, "release_language") : null;
        if (asked != null) {
            if (!languages.contains(asked)) throw notFound("RELEASE_LANGUAGE_NOT_FOUND");
            return asked;
        }
        for (String language : languages) if (base(language).equals(base(text(body, "locale")))) return language;
        return languages.get(0);
    }

    /** A drama as the catalog shows it; with a release language, as its detail does. */
    private static JsonObject drama(StubCatalog.Drama drama, String locale, String release) {
        JsonObject out = object("drama_id", drama.dramaId, "title", drama.title,
                "synopsis", drama.json.get("synopsis").getAsString(), "market_code", drama.marketCode,
                "locale", locale, "published_episode_count", drama.episodes.size(),
                "metadata_localization", localization(drama, locale, true));
        if (release != null) {
            out.addProperty("release_language", release);
            out.add("release_languages", drama.json.getAsJsonArray("release_languages").deepCopy());
        }
        return out;
    }

    /**
     * Where the shown text comes from: the drama's own text, exact when the locale asked for is its
     * original language, else the original as a fallback.
     */
    private static JsonObject localization(StubCatalog.Drama drama, String locale, boolean synopsis) {
        String original = drama.json.get("original_language").getAsString();
        JsonObject field = original.equals(locale)
                ? object("source_kind", "LOCALIZATION", "resolved_locale", locale, "localization_version", 1,
                        "step", "EXACT", "fallback_used", false)
                : object("source_kind", "ORIGINAL", "resolved_locale", original, "localization_version", null,
                        "step", "ORIGINAL", "fallback_used", true);
        JsonObject out = object("version", 1, "requested_locale", locale, "original_language", original, "title", field);
        if (synopsis) out.add("synopsis", field.deepCopy());
        return out;
    }

    private static StubReply media(StubCall call) {
        JsonObject body = call.json();
        StubCatalog.Drama drama = drama(call, body);
        String locale = text(body, "locale");
        JsonArray tags = new JsonArray();
        for (String tag : strings(drama.json.getAsJsonArray("tags"))) {
            tags.add(object("code", tag, "name_key", "tag." + tag.toLowerCase(Locale.ROOT)));
        }
        return StubReply.ok(object("drama_id", drama.dramaId, "market_code", drama.marketCode, "locale", locale,
                "poster", object("asset_id", posterAsset(drama), "usage_type", "POSTER", "version_no", 1,
                        "locale", null, "market_code", drama.marketCode),
                "trailer", null, "tags", tags));
    }

    private static StubReply episodes(StubCall call, StubCall ignored) {
        JsonObject body = call.json();
        StubCatalog.Drama drama = drama(call, body);
        String locale = text(body, "locale");
        if (body.has("release_language")) release(drama, body);
        int after = body.get("after_episode_number").getAsInt();
        int size = body.get("page_size").getAsInt();
        if (after < 0 || size < 1 || size > 30) throw GuestEndpoints.invalid();
        JsonArray items = new JsonArray();
        int last = after;
        for (StubCatalog.Episode episode : drama.episodes) {
            if (episode.number <= after || items.size() == size) continue;
            items.add(object("episode_id", episode.episodeId, "episode_number", episode.number,
                    "title", "Episode " + episode.number, "duration_ms", episode.durationMs,
                    "metadata_localization", localization(drama, locale, false)));
            last = episode.number;
        }
        boolean more = last < drama.episodes.size() && !items.isEmpty();
        return metadata(object("items", items, "next_after_episode_number", more ? last : null));
    }

    private static String posterAsset(StubCatalog.Drama drama) {
        return "poster_" + drama.dramaId;
    }

    /** A solid poster of the drama's colour, small enough for the app (at most 160 x 240). */
    private static StubReply poster(StubCall call, StubCall ignored) {
        JsonObject body = call.json();
        StubCatalog.Drama drama = drama(call, body);
        int rgb = Integer.parseInt(drama.json.get("poster_color").getAsString().substring(1), 16);
        return StubReply.ok(object("drama_id", drama.dramaId, "market_code", drama.marketCode,
                "locale", text(body, "locale"), "asset_id", posterAsset(drama), "version_no", 1,
                "image_png", Base64.getEncoder().encodeToString(StubCatalog.png(120, 160, rgb))));
    }

    // ---------------------------------------------------------------- recommendations and share

    /**
     * A page of the market's dramas, newest first; an item is understandable when its release
     * languages (subtitles) or its original language (audio) share the viewer's language.
     */
    private static JsonObject recommendations(StubCall call, String uiLocale, boolean guest) {
        JsonObject body = call.json();
        String market = market(call, body);
        int size = body.get("page_size").getAsInt();
        if (size < 1 || size > 20) throw GuestEndpoints.invalid();
        List<StubCatalog.Drama> dramas = call.state.catalog.dramas(market);
        int from = offset(text(body, "cursor"));
        JsonArray items = new JsonArray();
        for (int i = from; i < Math.min(dramas.size(), from + size); i++) {
            StubCatalog.Drama drama = dramas.get(i);
            String original = drama.json.get("original_language").getAsString();
            boolean subtitle = false;
            for (String language : strings(drama.json.getAsJsonArray("release_languages"))) {
                subtitle |= base(language).equals(base(uiLocale));
            }
            items.add(object("drama_id", drama.dramaId, "title", drama.title, "original_language", original,
                    "has_understandable_subtitle", subtitle,
                    "has_understandable_audio", base(original).equals(base(uiLocale)), "source", "RECOMMENDATION"));
        }
        JsonObject page = object("configuration", "CONFIGURED", "algorithm_version", 1, "personalized", false,
                "market_code", market, "playback_region", market, "ui_locale", uiLocale, "items", items,
                "next_cursor", from + size < dramas.size() ? "c" + (from + size) : null,
                "as_of", StubReply.time(System.currentTimeMillis()));
        if (guest) page.add("share_origin", object("origin", origin()).get("origin"));
        return page;
    }

    /**
     * The origin of share links: this server's, while it answers on the default HTTPS port (the
     * app takes only such an origin); else none, and sharing is unconfigured.
     */
    static String origin() {
        URI base = URI.create(ViewerStubServer.start());
        return base.getPort() == -1 ? base.getScheme() + "://" + base.getHost() : null;
    }

    private static JsonObject share(StubCall call, String uiLocale) {
        JsonObject body = call.json();
        String market = market(call, body);
        StubCatalog.Drama drama = call.state.catalog.drama(text(body, "drama_id"));
        String episode = body.has("episode_id") ? text(body, "episode_id") : null;
        StubCatalog.Episode target = call.state.catalog.episode(episode);
        long now = System.currentTimeMillis();
        String origin = origin();
        boolean available = drama != null && drama.marketCode.equals(market)
                && (episode == null || target != null && target.drama == drama);
        String configuration = origin == null ? "UNCONFIGURED" : available ? "CONFIGURED" : "UNAVAILABLE";
        String url = !"CONFIGURED".equals(configuration) ? null : origin + "/share/drama/" + drama.dramaId
                + "?market_code=" + market + "&source=RECOMMENDATION" + (episode == null ? "" : "&episode_id=" + episode);
        return object("configuration", configuration, "drama_id", text(body, "drama_id"), "market_code", market,
                "playback_region", market, "ui_locale", uiLocale, "source", "RECOMMENDATION", "url", url,
                "as_of", StubReply.time(now), "valid_until", url == null ? null : StubReply.time(now + SHARE_TTL_MS));
    }

    /**
     * A member's progress in an episode: an episode the member played resumes from its start (the
     * stand-in keeps no positions), one never played has none.
     */
    private static StubReply progressDetail(StubCall call) {
        JsonObject body = call.json();
        StubCatalog.Drama drama = drama(call, body);
        StubCatalog.Episode episode = call.state.catalog.episode(text(body, "episode_id"));
        if (episode == null || episode.drama != drama) throw notFound("EPISODE_NOT_FOUND");
        boolean played = AccountState.of(call.state).plays
                .getOrDefault(call.account().userId, Map.of()).containsKey(episode.episodeId);
        return member(object("drama_id", drama.dramaId, "episode_id", episode.episodeId,
                "content_version_id", "cv_" + episode.episodeId,
                "progress", played ? object("position_ms", 0, "duration_ms", episode.durationMs) : null));
    }

    // ---------------------------------------------------------------- interface language

    private static final List<String> LOCALES = List.of("en-US", "zh-CN", "es", "pt-BR");

    /**
     * A device's language: bootstrap answers the device's choice (keeping the app's proposal when
     * it has none yet); update replaces it.
     */
    private static StubReply deviceLanguage(StubCall call, boolean update) {
        String device = call.header("X-Viewer-Language-Device");
        String proposed = text(call.json(), "ui_locale");
        if (device == null || !device.matches("[0-9a-f]{64}") || !LOCALES.contains(proposed)) throw GuestEndpoints.invalid();
        Map<String, String> devices = Languages.of(call.state).devices;
        String tag = update ? proposed : devices.getOrDefault(device, proposed);
        devices.put(device, tag);
        return StubReply.ok(object("ui_locale", tag, "updated_at", StubReply.time(System.currentTimeMillis())));
    }

    /** An account's language under a revision: a change needs the current revision. */
    private static StubReply accountLanguage(StubCall call) {
        StubState.Account account = call.account();
        JsonObject body = call.json();
        String tag = text(body, "ui_locale");
        if (!"VIEWER".equals(text(body, "product_code")) || !LOCALES.contains(tag)) throw GuestEndpoints.invalid();
        Languages languages = Languages.of(call.state);
        long now = System.currentTimeMillis();
        String[] next;
        synchronized (languages) {
            String[] current = languages.account(account.userId);
            String expected = nullable(body, "expected_revision");
            if (!java.util.Objects.equals(expected, "0".equals(current[1]) ? null : current[1])) {
                throw StubReply.refuse(409, 10003, "LANGUAGE_REVISION_CONFLICT");
            }
            next = tag.equals(current[0]) && expected != null ? current
                    : new String[]{tag, String.valueOf(Long.parseLong(current[1]) + 1), StubReply.time(now)};
            languages.accounts.put(account.userId, next);
        }
        return StubReply.ok(object("user_id", account.userId, "product_code", "VIEWER", "ui_locale", next[0],
                "revision", next[1], "updated_at", next[2], "as_of", StubReply.time(now)));
    }

    /** The session context carries the account's language and its revision ("0": none chosen). */
    static StubReply withLanguage(StubCall call, StubReply reply) {
        String[] language = Languages.of(call.state).account(call.account().userId);
        return reply.header("X-Viewer-UI-Locale", language[0]).header("X-Viewer-Language-Revision", language[1]);
    }

    // ---------------------------------------------------------------- helpers

    private static String base(String tag) {
        return tag.split("-", 2)[0];
    }

    private static List<String> strings(JsonArray array) {
        List<String> out = new ArrayList<>();
        for (JsonElement element : array) out.add(element.getAsString());
        return out;
    }
}
