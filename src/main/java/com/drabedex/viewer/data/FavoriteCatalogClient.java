/*
 * Sends one authenticated POST for a page of favorites and parses the reply under strict rules.
 * query checks its arguments, builds the endpoint from baseUrl, reads the access token from the
 * provider, posts a fixed-shape JSON body through BearerJsonTransport, decodes the reply as strict
 * UTF-8 and parses it with a non-lenient JsonReader. Each parse helper accepts only its own field
 * names, each exactly once and all required, and any deviation becomes INVALID_RESPONSE. The token
 * is read again before the post and after the parse, and a change at either point is reported as
 * UNAUTHENTICATED.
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

/** Reads one Favorites page with the live Access Token as a strict Bearer header. */
public final class FavoriteCatalogClient {
    /**
     * CONFIGURATION comes from endpoint; INVALID_REQUEST from bad arguments or HTTP 400;
     * UNAUTHENTICATED from a missing, malformed or changed token or HTTP 401; UNAVAILABLE from any
     * other non-200 status; and CONNECTION from an IOException in the transport.
     */
    public enum Failure {
        CONFIGURATION, UNAUTHENTICATED, INVALID_REQUEST,
        CONNECTION, UNAVAILABLE, INVALID_RESPONSE
    }

    /** Returns the exact current Access Token, or null. */
    public interface AccessTokenProvider { String currentAccessToken(); }

    public static final class Page {
        public final List<FavoriteItem> items;
        public final String nextCursor;
        Page(List<FavoriteItem> items, String nextCursor) {
            this.items = Collections.unmodifiableList(new ArrayList<>(items));
            this.nextCursor = nextCursor;
        }
    }

    public static final class FavoriteItem {
        public final CatalogDrama drama;
        public final String favoritedAt;
        FavoriteItem(CatalogDrama drama, String favoritedAt) {
            this.drama = drama;
            this.favoritedAt = favoritedAt;
        }
    }

    /**
     * The message is only the failure name, so no token or response text travels with the
     * exception.
     */
    public static final class FavoriteException extends Exception {
        public final Failure failure;
        FavoriteException(Failure failure) {
            super(failure.name());
            this.failure = failure;
        }
    }

    /**
     * Response size limit passed to the transport: 1024 * 1024 bytes.
     */
    private static final int MAX_RESPONSE_BYTES = 1024 * 1024;
    private static final Pattern PUBLIC_ID =
            Pattern.compile("[A-Za-z0-9_-]{1,48}");
    /**
     * Time to the second with an optional fraction of 1 to 9 digits and a literal Z; whether the
     * date itself is valid is checked in validUTCTime.
     */
    private static final Pattern UTC_TIME = Pattern.compile(
            "[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}"
                    + ":[0-9]{2}(?:\\.[0-9]{1,9})?Z");
    /**
     * "at_" plus 13 to 509 characters, so a matching token is 16 to 512 characters long.
     */
    private static final Pattern ACCESS =
            Pattern.compile("at_[A-Za-z0-9_-]{13,509}");
    private final String baseUrl;
    private final AccessTokenProvider tokens;

    public FavoriteCatalogClient(String baseUrl, AccessTokenProvider tokens) {
        this.baseUrl = baseUrl;
        this.tokens = tokens;
    }

    /**
     * An empty cursor asks for the first page; any other cursor must be a public ID.
     */
    public Page query(String market, String locale, String cursor)
            throws FavoriteException {
        if (!validMarket(market) || !validLocale(locale) || cursor == null
                || (!cursor.isEmpty() && !validID(cursor))) {
            throw new FavoriteException(Failure.INVALID_REQUEST);
        }
        // The endpoint is resolved before the token is read, so a bad base URL reports
        // CONFIGURATION even when no token is present.
        URL endpoint = endpoint();
        String token = currentAccessToken();
        if (token == null || !ACCESS.matcher(token).matches()
                || token.length() > 512) {
            throw new FavoriteException(Failure.UNAUTHENTICATED);
        }
        try {
            // Plain concatenation needs no escaping here: market is two uppercase letters, locale
            // is one of four fixed values, and cursor is empty or made only of letters, digits,
            // underscores and hyphens.
            byte[] body = ("{\"market_code\":\"" + market
                    + "\",\"locale\":\"" + locale
                    + "\",\"page_size\":20,\"cursor\":\"" + cursor + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            // The provider is asked again just before sending; if its value changed after the
            // check above, the request is abandoned instead of being sent with an outdated token.
            if (!token.equals(currentAccessToken())) {
                throw new FavoriteException(Failure.UNAUTHENTICATED);
            }
            BearerJsonTransport.Reply reply = BearerJsonTransport.post(
                    endpoint, token, body, MAX_RESPONSE_BYTES);
            if (reply.status == 401) {
                throw new FavoriteException(Failure.UNAUTHENTICATED);
            }
            if (reply.status == 400) {
                throw new FavoriteException(Failure.INVALID_REQUEST);
            }
            if (reply.status != 200) {
                throw new FavoriteException(Failure.UNAVAILABLE);
            }
            String json;
            try {
                // REPORT makes malformed bytes throw instead of being replaced, so bad bytes
                // cannot reach titles or ids.
                json = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(reply.body)).toString();
            } catch (CharacterCodingException error) {
                throw new FavoriteException(Failure.INVALID_RESPONSE);
            }
            Page page = parse(json, market, locale, cursor);
            // A token that changed while the request was out means the page may belong to another
            // session, so it is discarded.
            if (!token.equals(currentAccessToken())) {
                throw new FavoriteException(Failure.UNAUTHENTICATED);
            }
            return page;
        } catch (BearerJsonTransport.InvalidResponse error) {
            throw new FavoriteException(Failure.INVALID_RESPONSE);
        } catch (IOException error) {
            throw new FavoriteException(Failure.CONNECTION);
        }
    }

    /**
     * A null provider counts as no token, and a provider that throws is reported as
     * UNAUTHENTICATED instead of passing its exception on.
     */
    private String currentAccessToken() throws FavoriteException {
        try { return tokens == null ? null : tokens.currentAccessToken(); }
        catch (RuntimeException error) {
            throw new FavoriteException(Failure.UNAUTHENTICATED);
        }
    }

    /**
     * Requires a host, a base path accepted by ViewerApiAddress.validBasePath, and no user info,
     * query or fragment.
     */
    private URL endpoint() throws FavoriteException {
        try {
            URI uri = new URI(baseUrl);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (host == null || uri.getUserInfo() != null
                    || uri.getRawQuery() != null
                    || uri.getRawFragment() != null
                    || !ViewerApiAddress.validBasePath(uri)) {
                throw new FavoriteException(Failure.CONFIGURATION);
            }
            boolean secure = "https".equals(scheme);
            // Cleartext only for emulator or loopback hosts in the dev build.
            boolean localDev = "dev".equals(BuildConfig.FLAVOR)
                    && "http".equals(scheme)
                    && ("10.0.2.2".equals(host) || "127.0.0.1".equals(host));
            if (!secure && !localDev) {
                throw new FavoriteException(Failure.CONFIGURATION);
            }
            // Trailing slashes are removed before the path is appended, so bases ending in "/api/"
            // and in "/api" both end in "/api/v1/viewer/favorites/query".
            return new URL(uri.toString().replaceAll("/+$", "")
                    + "/v1/viewer/favorites/query");
        } catch (URISyntaxException | MalformedURLException
                 | NullPointerException error) {
            throw new FavoriteException(Failure.CONFIGURATION);
        }
    }

    private static Page parse(String json, String market, String locale,
                              String requestedCursor)
            throws FavoriteException {
        try {
            JsonReader reader = new JsonReader(new StringReader(json));
            reader.setLenient(false);
            reader.beginObject();
            Set<String> seen = new HashSet<>();
            Boolean success = null;
            Long code = null;
            Page page = null;
            while (reader.hasNext()) {
                String name = reader.nextName();
                unique(seen, name);
                switch (name) {
                    case "success":
                        if (reader.peek() != JsonToken.BOOLEAN) {
                            throw new IOException();
                        }
                        success = reader.nextBoolean();
                        break;
                    case "code":
                        // The value must be exactly 10000.
                        code = unsigned(reader, 10000, 10000);
                        break;
                    case "message":
                    case "message_key":
                    case "timestamp":
                    case "request_id":
                        // These four must be strings; their values are discarded.
                        string(reader);
                        break;
                    case "data":
                        page = readPage(
                                reader, market, locale, requestedCursor);
                        break;
                    default:
                        throw new IOException();
                }
            }
            reader.endObject();
            // seen holds only known names, so a size of 7 means every envelope field appeared;
            // END_DOCUMENT rejects any content after the object.
            if (reader.peek() != JsonToken.END_DOCUMENT || seen.size() != 7
                    || !Boolean.TRUE.equals(success) || code == null
                    || page == null) {
                throw new IOException();
            }
            return page;
        } catch (IOException | IllegalStateException
                 | NumberFormatException error) {
            throw new FavoriteException(Failure.INVALID_RESPONSE);
        }
    }

    private static Page readPage(JsonReader reader, String market,
                                 String locale, String requestedCursor)
            throws IOException {
        reader.beginObject();
        Set<String> seen = new HashSet<>();
        List<FavoriteItem> items = null;
        String next = null;
        while (reader.hasNext()) {
            String name = reader.nextName();
            unique(seen, name);
            switch (name) {
                case "items":
                    items = new ArrayList<>();
                    reader.beginArray();
                    Set<String> ids = new HashSet<>();
                    while (reader.hasNext()) {
                        // More than 20 items is refused, which matches the page_size of 20 sent in
                        // the request.
                        if (items.size() >= 20) { throw new IOException(); }
                        FavoriteItem item = readItem(reader, market, locale);
                        if (!ids.add(item.drama.id)) {
                            throw new IOException();
                        }
                        items.add(item);
                    }
                    reader.endArray();
                    break;
                case "next_cursor":
                    // A JSON null is consumed by nextNull; string rejects any other token that is
                    // not a string.
                    next = reader.peek() == JsonToken.NULL
                            ? null : string(reader);
                    if (next == null) { reader.nextNull(); }
                    break;
                default:
                    throw new IOException();
            }
        }
        reader.endObject();
        // A next cursor equal to the requested one would make the chain fetch the same page again.
        if (seen.size() != 2 || items == null
                || (next != null && (!validID(next)
                || next.equals(requestedCursor)))) {
            throw new IOException();
        }
        return new Page(items, next);
    }

    private static FavoriteItem readItem(JsonReader reader, String market,
                                         String locale) throws IOException {
        reader.beginObject();
        Set<String> seen = new HashSet<>();
        CatalogDrama drama = null;
        String at = null;
        while (reader.hasNext()) {
            String name = reader.nextName();
            unique(seen, name);
            switch (name) {
                case "drama":
                    drama = readDrama(reader, market, locale);
                    break;
                case "favorited_at":
                    at = string(reader);
                    break;
                default:
                    throw new IOException();
            }
        }
        reader.endObject();
        // validUTCTime returns false for null, so a missing or malformed favorited_at fails here.
        if (seen.size() != 2 || drama == null || !validUTCTime(at)) {
            throw new IOException();
        }
        return new FavoriteItem(drama, at);
    }

    /**
     * All six fields are required, and market and locale must equal the requested ones, so an item
     * from another catalog view is refused.
     */
    private static CatalogDrama readDrama(JsonReader reader, String market,
                                          String locale) throws IOException {
        reader.beginObject();
        Set<String> seen = new HashSet<>();
        String id = null, title = null, synopsis = null;
        String itemMarket = null, itemLocale = null;
        Long count = null;
        while (reader.hasNext()) {
            String name = reader.nextName();
            unique(seen, name);
            switch (name) {
                case "drama_id": id = string(reader); break;
                case "title": title = string(reader); break;
                case "synopsis": synopsis = string(reader); break;
                case "market_code": itemMarket = string(reader); break;
                case "locale": itemLocale = string(reader); break;
                case "published_episode_count":
                    // The upper bound of Integer.MAX_VALUE keeps the later count.intValue() exact.
                    count = unsigned(reader, 1, Integer.MAX_VALUE);
                    break;
                default: throw new IOException();
            }
        }
        reader.endObject();
        if (seen.size() != 6 || !validID(id) || title == null
                || title.isEmpty() || synopsis == null
                || !market.equals(itemMarket) || !locale.equals(itemLocale)
                || count == null) {
            throw new IOException();
        }
        return new CatalogDrama(id, title, synopsis, itemMarket,
                itemLocale, count.intValue());
    }

    private static String string(JsonReader reader) throws IOException {
        if (reader.peek() != JsonToken.STRING) { throw new IOException(); }
        return reader.nextString();
    }

    /**
     * nextString returns the literal text of the number, and the digit pattern rejects forms
     * JsonReader accepts as numbers, such as -1, 1.0 or 1e3. A digit string beyond the long range
     * makes parseLong throw.
     */
    private static Long unsigned(JsonReader reader, long min, long max)
            throws IOException {
        if (reader.peek() != JsonToken.NUMBER) { throw new IOException(); }
        String raw = reader.nextString();
        if (!raw.matches("[0-9]+")) { throw new IOException(); }
        long value = Long.parseLong(raw);
        if (value < min || value > max) { throw new IOException(); }
        return value;
    }

    /**
     * Every object reader calls this, so a repeated key is an error instead of a later value
     * silently replacing an earlier one.
     */
    private static void unique(Set<String> seen, String name)
            throws IOException {
        if (!seen.add(name)) { throw new IOException(); }
    }

    static boolean validMarket(String value) {
        return value != null && value.matches("[A-Z]{2}");
    }

    /**
     * Only these four strings pass, compared case-sensitively.
     */
    static boolean validLocale(String value) {
        return "en-US".equals(value) || "zh-CN".equals(value)
                || "es".equals(value) || "pt-BR".equals(value);
    }

    private static boolean validID(String value) {
        return value != null && PUBLIC_ID.matcher(value).matches();
    }

    /**
     * A value without a fraction is exactly 20 characters and is parsed as is. A value with three
     * fraction digits is 24 characters, so it is cut to its first 19 plus Z. A non-lenient UTC
     * parse rejects out-of-range fields such as month 13 or hour 24, and the index check requires
     * the whole string to be consumed.
     */
    private static boolean validUTCTime(String value) {
        if (value == null || !UTC_TIME.matcher(value).matches()) {
            return false;
        }
        String seconds = value.length() > 20
                ? value.substring(0, 19) + "Z" : value;
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setLenient(false);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        ParsePosition position = new ParsePosition(0);
        return format.parse(seconds, position) != null
                && position.getIndex() == seconds.length();
    }
}
