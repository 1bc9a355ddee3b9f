/*
 * Fetches one page of watch history by POSTing a small JSON request to the configured viewer API
 * and turning the reply into an immutable Page. query checks its inputs, builds the endpoint from
 * the base URL, reads the Access Token from the shared provider, sends the request through
 * BearerJsonTransport and decodes the body as strict UTF-8. parse, readPage and readItem then walk
 * the nested envelope, page and item objects with one strict reader, rejecting any unknown,
 * repeated, missing or wrongly typed key. Every failure surfaces as one HistoryException carrying
 * a Failure value, so callers branch on that value rather than on exception types.
 */
package com.drabedex.viewer.data;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.security.ViewerApiAddress;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Reads one page of the owner's watch history with the live Access Token as a strict Bearer
 * header. Pages run newest first; a next cursor is "hc_", 64 lower-case hex characters that stay
 * the same for every page of one listing, and the ID of the page's last episode.
 */
public final class HistoryCatalogClient {
    /**
     * Every error query can report; each HistoryException carries exactly one of these.
     */
    public enum Failure {
        CONFIGURATION, UNAUTHENTICATED, INVALID_REQUEST,
        CONNECTION, UNAVAILABLE, INVALID_RESPONSE
    }

    public static final class Page {
        /**
         * At most 20 entries with distinct episode IDs; readPage rejects any reply that breaks
         * either rule.
         */
        public final List<HistoryItem> items;
        /**
         * Null when the server sent JSON null for next_cursor; otherwise it matched CURSOR and
         * differed from the cursor that was sent.
         */
        public final String nextCursor;
        /** The server time the listing was read at. */
        public final String asOf;
        Page(List<HistoryItem> items, String nextCursor, String asOf) {
            // The list is copied before wrapping, so later changes to the caller's list cannot
            // reach the page.
            this.items = Collections.unmodifiableList(new ArrayList<>(items));
            this.nextCursor = nextCursor;
            this.asOf = asOf;
        }
    }

    /** One played episode. Titles may be empty; releaseLanguage may be null. */
    public static final class HistoryItem {
        public final String dramaID;
        public final String dramaTitle;
        public final String episodeID;
        public final long episodeNumber;
        public final String episodeTitle;
        public final String lastPlayedAt;
        public final String releaseLanguage;
        HistoryItem(String dramaID, String dramaTitle, String episodeID, long episodeNumber,
                    String episodeTitle, String lastPlayedAt, String releaseLanguage) {
            this.dramaID = dramaID;
            this.dramaTitle = dramaTitle;
            this.episodeID = episodeID;
            this.episodeNumber = episodeNumber;
            this.episodeTitle = episodeTitle;
            this.lastPlayedAt = lastPlayedAt;
            this.releaseLanguage = releaseLanguage;
        }
    }

    public static final class HistoryException extends Exception {
        public final Failure failure;
        HistoryException(Failure failure) {
            // The message is only the failure's name, such as "CONNECTION", with no server or
            // request detail.
            super(failure.name());
            this.failure = failure;
        }
    }

    /**
     * One MiB, passed to the transport as the limit for the reply body.
     */
    private static final int MAX_RESPONSE_BYTES = 1024 * 1024;
    private static final Pattern PUBLIC_ID = Pattern.compile("[A-Za-z0-9_-]{1,48}");
    /**
     * "hc_" plus 64 hex digits gives a fixed 67-character prefix, followed by an ID under the same
     * rules as PUBLIC_ID; cursorEpisode relies on that length.
     */
    private static final Pattern CURSOR = Pattern.compile("hc_[a-f0-9]{64}[A-Za-z0-9_-]{1,48}");
    /**
     * Only UTC with a literal Z and up to nine fraction digits; numeric offsets are rejected.
     */
    private static final Pattern UTC_TIME = Pattern.compile(
            "[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(?:\\.[0-9]{1,9})?Z");
    /**
     * "at_" then 13 to 509 URL-safe characters, so 16 to 512 characters in all.
     */
    private static final Pattern ACCESS = Pattern.compile("at_[A-Za-z0-9_-]{13,509}");
    private final String baseUrl;
    private final FavoriteCatalogClient.AccessTokenProvider tokens;

    /**
     * Nothing is checked here; endpoint validates baseUrl again on every query, and a null token
     * provider is allowed.
     */
    public HistoryCatalogClient(String baseUrl, FavoriteCatalogClient.AccessTokenProvider tokens) {
        this.baseUrl = baseUrl;
        this.tokens = tokens;
    }

    /** An empty cursor asks for the first page. */
    public Page query(String market, String locale, String cursor) throws HistoryException {
        // Null is refused but the empty cursor is not, so bad input fails with INVALID_REQUEST
        // before configuration or token are consulted.
        if (!validMarket(market) || !validLocale(locale) || cursor == null
                || (!cursor.isEmpty() && !validCursor(cursor))) {
            throw new HistoryException(Failure.INVALID_REQUEST);
        }
        // Configuration comes before the token, so a bad base URL reports CONFIGURATION even with
        // no session.
        URL endpoint = endpoint();
        String token = currentAccessToken();
        if (token == null || !ACCESS.matcher(token).matches()) {
            throw new HistoryException(Failure.UNAUTHENTICATED);
        }
        try {
            // The checks above leave nothing in these values that JSON would need to escape.
            byte[] body = ("{\"market_code\":\"" + market + "\",\"locale\":\"" + locale
                    + "\",\"page_size\":20,\"cursor\":\"" + cursor + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            // Reading the provider again just before sending means a token replaced while the body
            // was built is never sent.
            if (!token.equals(currentAccessToken())) {
                throw new HistoryException(Failure.UNAUTHENTICATED);
            }
            BearerJsonTransport.Reply reply = BearerJsonTransport.post(
                    endpoint, token, body, MAX_RESPONSE_BYTES);
            // Only 401 maps to UNAUTHENTICATED, the one failure the pager treats as a session
            // problem.
            if (reply.status == 401) throw new HistoryException(Failure.UNAUTHENTICATED);
            // 400 means the server refused the request fields, the same outcome as the local check
            // at the top.
            if (reply.status == 400) throw new HistoryException(Failure.INVALID_REQUEST);
            // Any other non-200 status, including redirects and server errors, ends as
            // UNAVAILABLE.
            if (reply.status != 200) throw new HistoryException(Failure.UNAVAILABLE);
            String json;
            try {
                // REPORT makes broken UTF-8 fail as INVALID_RESPONSE instead of being replaced
                // with U+FFFD.
                json = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(reply.body)).toString();
            } catch (CharacterCodingException error) {
                throw new HistoryException(Failure.INVALID_RESPONSE);
            }
            // The sent cursor goes along so readPage can reject a next cursor equal to it.
            Page page = parse(json, cursor);
            // A page read under a token that was replaced during the call is not returned.
            if (!token.equals(currentAccessToken())) {
                throw new HistoryException(Failure.UNAUTHENTICATED);
            }
            return page;
        } catch (BearerJsonTransport.InvalidResponse error) {
            throw new HistoryException(Failure.INVALID_RESPONSE);
        } catch (IOException error) {
            throw new HistoryException(Failure.CONNECTION);
        }
    }

    /**
     * A missing provider gives null and a throwing provider is caught; both end as
     * UNAUTHENTICATED.
     */
    private String currentAccessToken() throws HistoryException {
        try { return tokens == null ? null : tokens.currentAccessToken(); }
        catch (RuntimeException error) { throw new HistoryException(Failure.UNAUTHENTICATED); }
    }

    private URL endpoint() throws HistoryException {
        try {
            URI uri = new URI(baseUrl);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            // A base without host, or carrying user info, query or fragment, is refused, as is one
            // whose path ViewerApiAddress.validBasePath rejects.
            if (host == null || uri.getUserInfo() != null || uri.getRawQuery() != null
                    || uri.getRawFragment() != null || !ViewerApiAddress.validBasePath(uri)) {
                throw new HistoryException(Failure.CONFIGURATION);
            }
            // Cleartext only for emulator or loopback hosts in the dev build.
            boolean localDev = "dev".equals(BuildConfig.FLAVOR) && "http".equals(scheme)
                    && ("10.0.2.2".equals(host) || "127.0.0.1".equals(host));
            // Any scheme but https, including http outside the dev flavor, fails as CONFIGURATION.
            if (!"https".equals(scheme) && !localDev) {
                throw new HistoryException(Failure.CONFIGURATION);
            }
            // Trailing slashes are stripped first, so a base path "/api//" becomes
            // "/api/v1/viewer/history/query" without a doubled slash.
            return new URL(uri.toString().replaceAll("/+$", "") + "/v1/viewer/history/query");
        } catch (URISyntaxException | MalformedURLException | NullPointerException error) {
            // new URI(null) throws NullPointerException, so a null baseUrl also ends here.
            throw new HistoryException(Failure.CONFIGURATION);
        }
    }

    /** The envelope must hold its seven keys once each, with success true and code 10000. */
    private static Page parse(String json, String requestedCursor) throws HistoryException {
        try {
            JsonReader reader = new JsonReader(new StringReader(json));
            // Strict mode rejects comments, unquoted names and other extensions a lenient reader
            // accepts.
            reader.setLenient(false);
            reader.beginObject();
            Set<String> seen = new HashSet<>();
            Boolean success = null;
            Page page = null;
            while (reader.hasNext()) {
                String name = reader.nextName();
                // A repeated key throws here, so a later copy can never silently override an
                // earlier one.
                unique(seen, name);
                switch (name) {
                    case "success":
                        // Only a real JSON boolean passes; the string "true" fails.
                        if (reader.peek() != JsonToken.BOOLEAN) throw new IOException();
                        success = reader.nextBoolean();
                        break;
                    // The value is checked and discarded; only exactly 10000 passes.
                    case "code": unsigned(reader, 10000, 10000); break;
                    // These four must be strings, but their contents are not used.
                    case "message": case "message_key": case "timestamp": case "request_id":
                        string(reader);
                        break;
                    case "data": page = readPage(reader, requestedCursor); break;
                    default: throw new IOException();
                }
            }
            reader.endObject();
            // END_DOCUMENT rejects anything after the closing brace, and a count of 7 with the
            // unique check and the default case means each key appeared once; success false also
            // fails here.
            if (reader.peek() != JsonToken.END_DOCUMENT || seen.size() != 7
                    || !Boolean.TRUE.equals(success) || page == null) {
                throw new IOException();
            }
            return page;
        } catch (IOException | IllegalStateException | NumberFormatException error) {
            // Gson's IllegalStateException, raised when a token has the wrong type such as
            // beginObject meeting an array, folds into the same failure.
            throw new HistoryException(Failure.INVALID_RESPONSE);
        }
    }

    private static Page readPage(JsonReader reader, String requestedCursor) throws IOException {
        reader.beginObject();
        Set<String> seen = new HashSet<>();
        List<HistoryItem> items = null;
        String next = null, asOf = null;
        while (reader.hasNext()) {
            String name = reader.nextName();
            unique(seen, name);
            switch (name) {
                case "items":
                    items = new ArrayList<>();
                    Set<String> episodes = new HashSet<>();
                    reader.beginArray();
                    while (reader.hasNext()) {
                        // The cap matches the page_size of 20 the request sends; a 21st element
                        // fails before it is read.
                        if (items.size() >= 20) throw new IOException();
                        HistoryItem item = readItem(reader);
                        // Two items with the same episode ID reject the whole page.
                        if (!episodes.add(item.episodeID)) throw new IOException();
                        items.add(item);
                    }
                    reader.endArray();
                    break;
                case "next_cursor":
                    // JSON null leaves next null; any other non-string fails inside string.
                    if (reader.peek() == JsonToken.NULL) reader.nextNull();
                    else next = string(reader);
                    break;
                case "as_of": asOf = string(reader); break;
                default: throw new IOException();
            }
        }
        reader.endObject();
        // A next cursor equal to the requested one would fetch the same page again, so it counts
        // as invalid; after an empty first-page cursor it cannot match.
        if (seen.size() != 3 || items == null || !validUTCTime(asOf)
                || (next != null && (!validCursor(next) || next.equals(requestedCursor)))) {
            throw new IOException();
        }
        return new Page(items, next, asOf);
    }

    private static HistoryItem readItem(JsonReader reader) throws IOException {
        reader.beginObject();
        Set<String> seen = new HashSet<>();
        String drama = null, dramaTitle = null, episode = null, episodeTitle = null;
        String played = null, language = null;
        Long number = null;
        while (reader.hasNext()) {
            String name = reader.nextName();
            unique(seen, name);
            switch (name) {
                case "drama_id": drama = string(reader); break;
                case "drama_title": dramaTitle = string(reader); break;
                case "episode_id": episode = string(reader); break;
                // Bounds 1 to Integer.MAX_VALUE, so 0 and anything above 2147483647 are rejected.
                case "episode_number": number = unsigned(reader, 1, Integer.MAX_VALUE); break;
                case "episode_title": episodeTitle = string(reader); break;
                case "last_played_at": played = string(reader); break;
                case "release_language":
                    // Null stays null; a string must later pass
                    // CatalogClient.validReleaseLanguage.
                    if (reader.peek() == JsonToken.NULL) reader.nextNull();
                    else language = string(reader);
                    break;
                default: throw new IOException();
            }
        }
        reader.endObject();
        // All seven keys are required; release_language may be JSON null.
        if (seen.size() != 7 || !validID(drama) || !validID(episode) || dramaTitle == null
                || episodeTitle == null || number == null || !validUTCTime(played)
                || (language != null && !CatalogClient.validReleaseLanguage(language))) {
            // Titles are only checked for presence, so an empty title passes.
            throw new IOException();
        }
        return new HistoryItem(drama, dramaTitle, episode, number, episodeTitle, played, language);
    }

    /**
     * Refuses numbers, booleans and null, which Gson's nextString would otherwise turn into or
     * reject as text.
     */
    private static String string(JsonReader reader) throws IOException {
        if (reader.peek() != JsonToken.STRING) throw new IOException();
        return reader.nextString();
    }

    private static Long unsigned(JsonReader reader, long min, long max) throws IOException {
        if (reader.peek() != JsonToken.NUMBER) throw new IOException();
        String raw = reader.nextString();
        // At most 18 digits keeps Long.parseLong from overflowing, and a sign, decimal point or
        // exponent fails the pattern, so "-3" or "1.0" is rejected even when in range.
        if (!raw.matches("[0-9]{1,18}")) throw new IOException();
        long value = Long.parseLong(raw);
        if (value < min || value > max) throw new IOException();
        return value;
    }

    private static void unique(Set<String> seen, String name) throws IOException {
        if (!seen.add(name)) throw new IOException();
    }

    static boolean validMarket(String value) { return FavoriteCatalogClient.validMarket(value); }

    static boolean validLocale(String value) { return FavoriteCatalogClient.validLocale(value); }

    /**
     * The empty string fails here, which is why query allows the empty first-page cursor
     * separately.
     */
    static boolean validCursor(String value) {
        return value != null && CURSOR.matcher(value).matches();
    }

    /** The episode a well-formed cursor names: everything after its first 67 characters. */
    static String cursorEpisode(String cursor) { return cursor.substring(67); }

    private static boolean validID(String value) {
        return value != null && PUBLIC_ID.matcher(value).matches();
    }

    /**
     * The pattern fixes the shape, then a strict parse of the seconds part rejects impossible
     * values such as month 13 or minute 61.
     */
    static boolean validUTCTime(String value) {
        if (value == null || !UTC_TIME.matcher(value).matches()) return false;
        // The format has no field for the fraction, so for "...:05.123Z" only the first 19
        // characters plus Z are parsed.
        String seconds = value.substring(0, 19) + "Z";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        // Non-lenient parsing refuses to roll over, so day 31 of a 30-day month fails instead of
        // becoming the next day.
        format.setLenient(false);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        ParsePosition position = new ParsePosition(0);
        return format.parse(seconds, position) != null && position.getIndex() == seconds.length();
    }

    /**
     * A key that sorts like the time it names: the fraction is padded to nine digits, so
     * "...:05Z" and "...:05.5Z" give "...:05.000000000" and "...:05.500000000".
     */
    static String timeKey(String utc) {
        // Characters 0 to 18 hold the seconds and index 19 holds '.' or 'Z', so in a longer string
        // the digits lie between index 20 and the final Z.
        String fraction = utc.length() > 20 ? utc.substring(20, utc.length() - 1) : "";
        // Expects a value that passed validUTCTime; the pattern caps the fraction at nine digits,
        // so the padding never cuts a real digit.
        return utc.substring(0, 19) + "." + (fraction + "000000000").substring(0, 9);
    }
}
