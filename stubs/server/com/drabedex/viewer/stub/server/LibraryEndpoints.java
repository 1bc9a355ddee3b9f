/*
 * Part of the viewer backend stand-in (see ViewerStubServer): the member's library — favorite
 * dramas (add, remove, pages of 20 per market) and the watch history (one entry per played
 * episode, newest first, pages of 20 under an "hc_<scope><last episode>" cursor).
 */
package com.drabedex.viewer.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers four POST routes that each start from the caller's account. Favorites are kept per
 * user as drama id to the time it was first added, in an insertion-ordered map that is locked
 * while read or written, so a page lists them in reverse order of adding. History pages read the
 * play times that AccountState holds and sort them newest first. A favorites page offers a next
 * cursor whenever entries remain, while a history page offers one only when it is full.
 */
final class LibraryEndpoints {
    private LibraryEndpoints() {}

    private static final int PAGE = 20;

    static void register(Routes routes) {
        routes.post("/v1/viewer/favorites/add", call -> {
            StubState.Account account = call.account();
            JsonObject body = call.json();
            StubCatalog.Drama drama = call.state.catalog.drama(ViewerAuthEndpoints.text(body, "drama_id"));
            locale(body);
            if (drama == null || !drama.marketCode.equals(ViewerAuthEndpoints.text(body, "market_code"))) {
                throw StubReply.refuse(404, 10004, "NOT_FOUND");
            }
            Map<String, Long> favorites = favorites(call, account);
            synchronized (favorites) {
                favorites.putIfAbsent(drama.dramaId, System.currentTimeMillis());
            }
            return favorited(true);
        });
        routes.post("/v1/viewer/favorites/remove", call -> {
            StubState.Account account = call.account();
            String dramaId = ViewerAuthEndpoints.text(call.json(), "drama_id");
            Map<String, Long> favorites = favorites(call, account);
            synchronized (favorites) {
                favorites.remove(dramaId);
            }
            return favorited(false);
        });
        routes.post("/v1/viewer/favorites/query", LibraryEndpoints::favoritesPage);
        routes.post("/v1/viewer/history/query", LibraryEndpoints::historyPage);
    }

    private static Map<String, Long> favorites(StubCall call, StubState.Account account) {
        return AccountState.of(call.state).favorites.computeIfAbsent(account.userId, ignored -> new LinkedHashMap<>());
    }

    private static String locale(JsonObject body) {
        String locale = ViewerAuthEndpoints.text(body, "locale");
        if (!List.of("en-US", "zh-CN", "es", "pt-BR").contains(locale)) throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
        return locale;
    }

    private static StubReply favorited(boolean value) {
        JsonObject data = new JsonObject();
        data.addProperty("favorited", value);
        return StubReply.ok(data);
    }

    /** Newest favorites of the market first; the cursor is the drama id the previous page ended with. */
    private static StubReply favoritesPage(StubCall call) {
        StubState.Account account = call.account();
        JsonObject body = call.json();
        String market = ViewerAuthEndpoints.text(body, "market_code");
        String locale = locale(body);
        String cursor = ViewerAuthEndpoints.text(body, "cursor");
        List<Map.Entry<StubCatalog.Drama, Long>> listed = new ArrayList<>();
        Map<String, Long> favorites = favorites(call, account);
        synchronized (favorites) {
            for (Map.Entry<String, Long> favorite : favorites.entrySet()) {
                StubCatalog.Drama drama = call.state.catalog.drama(favorite.getKey());
                if (drama != null && drama.marketCode.equals(market)) listed.add(0, Map.entry(drama, favorite.getValue()));
            }
        }
        int start = after(cursor, listed.stream().map(entry -> entry.getKey().dramaId).toList());
        JsonArray items = new JsonArray();
        int end = Math.min(listed.size(), start + PAGE);
        for (Map.Entry<StubCatalog.Drama, Long> entry : listed.subList(start, end)) {
            StubCatalog.Drama drama = entry.getKey();
            JsonObject view = new JsonObject();
            view.addProperty("drama_id", drama.dramaId);
            view.addProperty("title", drama.title);
            view.addProperty("synopsis", drama.json.get("synopsis").getAsString());
            view.addProperty("market_code", drama.marketCode);
            view.addProperty("locale", locale);
            view.addProperty("published_episode_count", drama.episodes.size());
            JsonObject item = new JsonObject();
            item.add("drama", view);
            item.addProperty("favorited_at", StubReply.time(entry.getValue()));
            items.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("items", items);
        data.add("next_cursor", end < listed.size() ? new JsonPrimitive(listed.get(end - 1).getKey().dramaId) : JsonNull.INSTANCE);
        return StubReply.ok(data);
    }

    /** One entry per played episode of the market, newest first. */
    private static StubReply historyPage(StubCall call) {
        StubState.Account account = call.account();
        JsonObject body = call.json();
        String market = ViewerAuthEndpoints.text(body, "market_code");
        locale(body);
        String cursor = ViewerAuthEndpoints.text(body, "cursor");
        String scope = "hc_" + ViewerAuthEndpoints.hex(StubState.sha256("history:" + account.userId));
        List<Map.Entry<StubCatalog.Episode, Long>> listed = new ArrayList<>();
        for (Map.Entry<String, Long> play : AccountState.of(call.state).plays.getOrDefault(account.userId, Map.of()).entrySet()) {
            StubCatalog.Episode episode = call.state.catalog.episode(play.getKey());
            if (episode != null && episode.drama.marketCode.equals(market)) listed.add(Map.entry(episode, play.getValue()));
        }
        listed.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        int start = 0;
        if (!cursor.isEmpty()) {
            if (!cursor.startsWith(scope)) throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
            start = after(cursor.substring(scope.length()), listed.stream().map(entry -> entry.getKey().episodeId).toList());
        }
        JsonArray items = new JsonArray();
        int end = Math.min(listed.size(), start + PAGE);
        for (Map.Entry<StubCatalog.Episode, Long> entry : listed.subList(start, end)) {
            StubCatalog.Episode episode = entry.getKey();
            JsonObject item = new JsonObject();
            item.addProperty("drama_id", episode.drama.dramaId);
            item.addProperty("drama_title", episode.drama.title);
            item.addProperty("episode_id", episode.episodeId);
            item.addProperty("episode_number", episode.number);
            item.addProperty("episode_title", "");
            item.addProperty("last_played_at", StubReply.time(entry.getValue()));
            String language = episode.drama.json.get("original_language").getAsString();
            item.addProperty("release_language", language);
            items.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("items", items);
        data.add("next_cursor", end - start == PAGE && end < listed.size()
                ? new JsonPrimitive(scope + listed.get(end - 1).getKey().episodeId) : JsonNull.INSTANCE);
        data.addProperty("as_of", StubReply.time(System.currentTimeMillis()));
        return StubReply.ok(data);
    }

    /** The index after the id a cursor names ("" is the start); an id no longer listed is 400. */
    private static int after(String cursor, List<String> ids) {
        if (cursor.isEmpty()) return 0;
        int index = ids.indexOf(cursor);
        if (index < 0) throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
        return index + 1;
    }
}
