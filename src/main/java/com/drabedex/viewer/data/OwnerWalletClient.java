/*
 * Reads the signed-in owner's wallet balance: it builds the wallet endpoint from the base URL,
 * confirms the session through a restore call, posts an empty JSON object with the access token,
 * and accepts only a strictly shaped success envelope. The shared state is the session source. The
 * token pair is compared with the stored one before and after each step, so a session that changes
 * mid-call ends in UNAUTHENTICATED instead of returning a balance. A first 401 is retried once
 * after a token rotation and a second restore. Every failure leaves as a WalletException carrying
 * one Failure category.
 */
package com.drabedex.viewer.data;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.security.ViewerApiAddress;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/** Owner-private wallet balance read with the verified session and refresh handling.
 *  The result carries only the user id, coins, coin debt and points.
 */
public final class OwnerWalletClient {
    /**
     * Response bodies larger than 64 KiB are refused by the transport before parsing.
     */
    private static final int MAX_RESPONSE_BYTES = 64 * 1024;
    /**
     * 2^64 − 1, the largest unsigned 64-bit value; uint64 rejects anything larger.
     */
    private static final BigInteger MAX_UINT64 = new BigInteger("18446744073709551615");

    public enum Failure {
        CONFIGURATION,
        UNAUTHENTICATED,
        UNAVAILABLE,
        INVALID_RESPONSE
    }

    public static final class WalletException extends Exception {
        public final Failure failure;
        WalletException(Failure failure) {
            // The exception message is the category name, so logs show the failure without any
            // response data.
            super(failure.name());
            this.failure = failure;
        }
    }

    public static final class Balance {
        public final String publicUserID;
        public final BigInteger availableCoins;
        public final BigInteger unrecoveredCoinDebt;
        public final BigInteger points;

        private Balance(String publicUserID, BigInteger availableCoins,
                        BigInteger unrecoveredCoinDebt, BigInteger points) {
            this.publicUserID = publicUserID;
            this.availableCoins = availableCoins;
            this.unrecoveredCoinDebt = unrecoveredCoinDebt;
            this.points = points;
        }
    }

    private final String baseUrl;
    private final FavoriteAccountPager.SessionSource sessions;

    public OwnerWalletClient(String baseUrl, FavoriteAccountPager.SessionSource sessions) {
        this.baseUrl = baseUrl;
        this.sessions = sessions;
    }

    /**
     * The endpoint is checked before any token is read, so a bad base URL reports CONFIGURATION
     * even when no session exists.
     */
    public Balance query() throws WalletException {
        URL endpoint = endpoint();
        FavoriteAccountPager.Tokens pair = current();
        if (pair == null) throw new WalletException(Failure.UNAUTHENTICATED);
        // If restoring replaced the stored pair, rotated refreshes from the pair read earlier and
        // goes on only if that yields exactly the pair now stored.
        CurrentSessionRestoreClient.Identity restored = restore();
        if (!same(pair, current())) pair = rotated(pair);

        // At most two passes; the second happens only after a first-pass 401 with a refreshable
        // source, and it always returns or throws.
        for (int attempt = 0; attempt < 2; attempt++) {
            Balance balance = null;
            Failure failure = null;
            try {
                if (!same(pair, current())) throw new WalletException(Failure.UNAUTHENTICATED);
                BearerJsonTransport.Reply reply = BearerJsonTransport.post(
                        endpoint, pair.access, new byte[]{'{', '}'}, MAX_RESPONSE_BYTES);
                // On a first 401 the pair is rotated and the identity restored again; the retry
                // goes ahead only if the public user id is unchanged and the replacement is still
                // the stored pair.
                if (reply.status == 401
                        && attempt == 0
                        && sessions instanceof CurrentSessionRestoreClient.RefreshableSessionSource) {
                    FavoriteAccountPager.Tokens replacement = rotated(pair);
                    CurrentSessionRestoreClient.Identity confirm = restore();
                    if (!restored.publicUserID.equals(confirm.publicUserID)
                            || !same(replacement, current())) {
                        throw new WalletException(Failure.UNAUTHENTICATED);
                    }
                    pair = replacement; restored = confirm; continue;
                }
                // A 401 that cannot be retried and a 403 both mean UNAUTHENTICATED; any other
                // non-200 status, such as 500 or 302, means UNAVAILABLE.
                if (reply.status == 401 || reply.status == 403) {
                    failure = Failure.UNAUTHENTICATED;
                } else if (reply.status != 200) {
                    failure = Failure.UNAVAILABLE;
                } else {
                    // A strict decoder throws on malformed bytes instead of substituting
                    // characters, and that throw becomes INVALID_RESPONSE.
                    String body = StandardCharsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(reply.body)).toString();
                    // The user id placed in the balance comes from the restore result, not from
                    // the response body.
                    balance = parse(body, restored.publicUserID);
                    if (balance == null) failure = Failure.INVALID_RESPONSE;
                }
            } catch (WalletException error) {
                failure = error.failure;
            } catch (BearerJsonTransport.InvalidResponse | CharacterCodingException error) {
                failure = Failure.INVALID_RESPONSE;
            } catch (IOException error) {
                failure = Failure.UNAVAILABLE;
            }
            // This check runs even after a successful parse, so a pair that changed during the
            // request discards the balance.
            if (!same(pair, current())) throw new WalletException(Failure.UNAUTHENTICATED);
            if (failure != null) throw new WalletException(failure);
            return balance;
        }
        throw new WalletException(Failure.UNAUTHENTICATED);
    }

    /**
     * CONFIGURATION keeps its category, UNAVAILABLE and INVALID_RESPONSE both become UNAVAILABLE,
     * and every other restore failure becomes UNAUTHENTICATED.
     */
    private CurrentSessionRestoreClient.Identity restore() throws WalletException {
        try {
            return new CurrentSessionRestoreClient(baseUrl, sessions).restore();
        } catch (CurrentSessionRestoreClient.RestoreException error) {
            switch (error.failure) {
                case CONFIGURATION:
                    throw new WalletException(Failure.CONFIGURATION);
                case UNAVAILABLE:
                case INVALID_RESPONSE:
                    throw new WalletException(Failure.UNAVAILABLE);
                default:
                    throw new WalletException(Failure.UNAUTHENTICATED);
            }
        }
    }

    /**
     * Any exception from refreshRead becomes UNAUTHENTICATED. The new pair must differ from the
     * old one in both tokens and must equal the stored pair, so a refresh that reuses either token
     * is rejected.
     */
    private FavoriteAccountPager.Tokens rotated(FavoriteAccountPager.Tokens old)
            throws WalletException {
        if (!(sessions instanceof CurrentSessionRestoreClient.RefreshableSessionSource)) {
            throw new WalletException(Failure.UNAUTHENTICATED);
        }
        FavoriteAccountPager.Tokens next;
        try {
            next = ((CurrentSessionRestoreClient.RefreshableSessionSource) sessions)
                    .refreshRead(old.access, old.refresh);
        } catch (Exception error) {
            throw new WalletException(Failure.UNAUTHENTICATED);
        }
        if (next == null || old.access.equals(next.access) || old.refresh.equals(next.refresh)
                || !same(next, current())) {
            throw new WalletException(Failure.UNAUTHENTICATED);
        }
        return next;
    }

    /**
     * A null session source counts as signed out, so query stops with UNAUTHENTICATED.
     */
    private FavoriteAccountPager.Tokens current() throws WalletException {
        try { return sessions == null ? null : sessions.current(); }
        catch (Exception error) { throw new WalletException(Failure.UNAUTHENTICATED); }
    }

    private URL endpoint() throws WalletException {
        try {
            URI uri = new URI(baseUrl);
            String scheme = uri.getScheme(); String host = uri.getHost();
            if (host == null || uri.getUserInfo() != null || uri.getRawQuery() != null
                    || uri.getRawFragment() != null
                    || !ViewerApiAddress.validBasePath(uri)) {
                throw new WalletException(Failure.CONFIGURATION);
            }
            boolean https = "https".equals(scheme);
            boolean development = "dev".equals(BuildConfig.FLAVOR)
                    && "http".equals(scheme)
                    && ("10.0.2.2".equals(host) || "127.0.0.1".equals(host));
            if (!https && !development) throw new WalletException(Failure.CONFIGURATION);
            return new URL(uri.toString().replaceAll("/+$", "") + "/v1/viewer/wallet/query");
        } catch (URISyntaxException | MalformedURLException | NullPointerException error) {
            throw new WalletException(Failure.CONFIGURATION);
        }
    }

    /**
     * A null pair never matches, not even another null.
     */
    private static boolean same(FavoriteAccountPager.Tokens left, FavoriteAccountPager.Tokens right) {
        return left != null && right != null && left.access.equals(right.access)
                && left.refresh.equals(right.refresh);
    }

    /**
     * Returns null on any rejection and never throws. Unknown or repeated keys, trailing content
     * or a wrong value fails the whole envelope.
     */
    private static Balance parse(String body, String publicUserID) {
        boolean success = false; boolean code = false; boolean message = false;
        boolean messageKey = false; boolean timestamp = false; boolean requestID = false;
        Balance balance = null; Set<String> seen = new HashSet<>();
        try {
            JsonReader reader = new JsonReader(new StringReader(body)); reader.setLenient(false);
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName(); if (!seen.add(name)) return null;
                switch (name) {
                    case "success":
                        if (reader.peek() != JsonToken.BOOLEAN) return null;
                        success = reader.nextBoolean(); break;
                    case "code":
                        // The number's literal text must be exactly 10000, so 10000.0 or 1e4
                        // fails.
                        code = reader.peek() == JsonToken.NUMBER
                                && "10000".equals(reader.nextString()); break;
                    case "message": message = "Success".equals(string(reader)); break;
                    case "message_key": messageKey = "SUCCESS".equals(string(reader)); break;
                    case "timestamp": timestamp = validUTC(string(reader)); break;
                    case "request_id": requestID = validRequestID(string(reader)); break;
                    case "data": balance = readData(reader, publicUserID); break;
                    default: return null;
                }
            }
            reader.endObject();
            // Unknown keys already returned null, so a size of seven means every expected key
            // appeared once.
            if (reader.peek() != JsonToken.END_DOCUMENT || seen.size() != 7 || !success
                    || !code || !message || !messageKey || !timestamp || !requestID) return null;
            return balance;
        } catch (IOException | IllegalStateException | NumberFormatException error) {
            return null;
        }
    }

    /**
     * The data object must hold exactly the three counters, each a valid unsigned 64-bit number,
     * or the result is null.
     */
    private static Balance readData(JsonReader reader, String publicUserID) throws IOException {
        if (reader.peek() != JsonToken.BEGIN_OBJECT) return null;
        reader.beginObject(); Set<String> fields = new HashSet<>();
        BigInteger available = null; BigInteger debt = null; BigInteger points = null;
        while (reader.hasNext()) {
            String name = reader.nextName(); if (!fields.add(name)) return null;
            switch (name) {
                case "available_coins": available = uint64(reader); break;
                case "unrecovered_coin_debt": debt = uint64(reader); break;
                case "points": points = uint64(reader); break;
                default: return null;
            }
        }
        reader.endObject();
        return fields.size() == 3 && available != null && debt != null && points != null
                ? new Balance(publicUserID, available, debt, points) : null;
    }

    /**
     * Only canonical decimal text passes, with no sign, leading zero, fraction or exponent. For
     * example, 007 fails the pattern, and 18446744073709551616 has 20 digits but is one above the
     * limit.
     */
    private static BigInteger uint64(JsonReader reader) throws IOException {
        if (reader.peek() != JsonToken.NUMBER) return null;
        String value = reader.nextString();
        if (!value.matches("0|[1-9][0-9]{0,19}")) return null;
        BigInteger parsed = new BigInteger(value);
        return parsed.compareTo(MAX_UINT64) <= 0 ? parsed : null;
    }

    /**
     * A non-string value is left unconsumed, and the caller receives null.
     */
    private static String string(JsonReader reader) throws IOException {
        return reader.peek() == JsonToken.STRING ? reader.nextString() : null;
    }

    /**
     * Length is measured in UTF-8 bytes after the character checks. For example, 43 three-byte
     * characters make 129 bytes and are rejected. An unpaired surrogate fails the encoder and
     * returns false.
     */
    private static boolean validRequestID(String value) {
        if (value == null || value.isEmpty()) return false;
        for (int index = 0; index < value.length(); index++) {
            char ch = value.charAt(index);
            if (Character.isISOControl(ch) || Character.isWhitespace(ch)
                    || Character.isSpaceChar(ch)) return false;
        }
        try {
            int size = StandardCharsets.UTF_8.newEncoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .encode(CharBuffer.wrap(value)).remaining();
            return size >= 1 && size <= 128;
        } catch (CharacterCodingException error) { return false; }
    }

    private static boolean validUTC(String value) {
        if (value == null || !value.matches(
                "[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}"
                        + "(?:\\.[0-9]{1,9})?Z")) return false;
        // Any text longer than 20 characters carries a fraction, which is dropped so the calendar
        // check sees only whole seconds.
        String canonical = value.length() > 20
                ? value.substring(0, 19) + "Z" : value;
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        // A non-lenient format rejects impossible fields such as month 13 or hour 24 instead of
        // rolling them over.
        format.setLenient(false); format.setTimeZone(TimeZone.getTimeZone("UTC"));
        ParsePosition position = new ParsePosition(0);
        // The parse must also consume the whole string.
        return format.parse(canonical, position) != null
                && position.getIndex() == canonical.length();
    }
}
