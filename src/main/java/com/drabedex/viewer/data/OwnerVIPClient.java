/*
 * Fetches the signed-in owner's VIP subscription state and returns it only after strict
 * validation. query builds the endpoint from baseUrl, captures the session revision and token
 * pair, restores the owner identity through CurrentSessionRestoreClient, posts an empty JSON
 * object with the access token, and parses the reply. Parsing descends from the envelope to data
 * and then to the period and subscription objects, rejecting unknown or duplicate keys and
 * cross-checking timestamps against as_of; any rejection yields null, which becomes
 * INVALID_RESPONSE. The token pair is compared again after each network step, so a session change
 * turns any outcome into UNAUTHENTICATED.
 */
package com.drabedex.viewer.data;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.security.ViewerApiAddress;

import java.io.IOException;
import java.io.StringReader;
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
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/** Validated owner-read VIP client. */
public final class OwnerVIPClient {
  /**
   * Upper bound on reply body bytes, handed to BearerJsonTransport.post with each request.
   */
  private static final int MAX_RESPONSE_BYTES = 65_536;

  private final String baseUrl;
  /**
   * Supplies the current token pair; when null, current returns null and query fails with
   * UNAUTHENTICATED before any request.
   */
  private final FavoriteAccountPager.SessionSource sessions;

  public OwnerVIPClient(
      String baseUrl, FavoriteAccountPager.SessionSource sessions) {
    // baseUrl is not checked here; a bad value only surfaces as CONFIGURATION when query calls
    // endpoint.
    this.baseUrl = baseUrl;
    this.sessions = sessions;
  }

  /**
   * The endpoint is validated before any session work, so a configuration error is reported even
   * when signed out. The revision is read once, and every later current(revision) call throws
   * UNAUTHENTICATED if it has moved on.
   */
  public Record query() throws VIPException {
    URL endpoint = endpoint();
    long revision = SessionPairChanges.revision();
    FavoriteAccountPager.Tokens selected = current(revision);
    if (selected == null) {
      throw new VIPException(Failure.UNAUTHENTICATED);
    }

    CurrentSessionRestoreClient.Identity owner;
    try {
      // The restore client gets a supplier bound to the same revision, so it sees the same session
      // that was selected here.
      owner = new CurrentSessionRestoreClient(
              baseUrl, () -> current(revision))
              .restore();
    } catch (CurrentSessionRestoreClient.RestoreException e) {
      // CONFIGURATION passes through unchanged, UNAVAILABLE and INVALID_RESPONSE both become
      // UNAVAILABLE, and any other restore failure is reported as UNAUTHENTICATED.
      switch (e.failure) {
        case CONFIGURATION -> throw new VIPException(Failure.CONFIGURATION);
        case UNAVAILABLE, INVALID_RESPONSE ->
            throw new VIPException(Failure.UNAVAILABLE);
        default -> throw new VIPException(Failure.UNAUTHENTICATED);
      }
    }
    // If the pair rotated while restoring, the restored identity may belong to different tokens
    // than the ones about to be sent.
    if (!same(selected, current(revision))) {
      throw new VIPException(Failure.UNAUTHENTICATED);
    }
    // Failures are recorded rather than thrown so the session check after the request still runs;
    // a session change then wins over a network or parse failure.
    Failure failure = null;
    Record parsed = null;
    try {
      if (!same(selected, current(revision))) {
        throw new VIPException(Failure.UNAUTHENTICATED);
      }
      BearerJsonTransport.Reply reply =
          BearerJsonTransport.post(
              endpoint,
              selected.access,
              new byte[] {'{', '}'},
              MAX_RESPONSE_BYTES);
      // For example status 401 or 403 gives UNAUTHENTICATED, while 500 or 204 gives UNAVAILABLE.
      if (reply.status == 401 || reply.status == 403) {
        failure = Failure.UNAUTHENTICATED;
      } else if (reply.status != 200) {
        failure = Failure.UNAVAILABLE;
      } else {
        // The decoder reports bad bytes instead of substituting replacement characters, so
        // malformed UTF-8 raises CharacterCodingException and ends as INVALID_RESPONSE.
        String text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(reply.body))
                .toString();
        // The owner ID is only stored in the returned record; the data object accepts no user
        // field, so nothing in the body is matched against it.
        parsed = parse(text, owner.publicUserID);
        if (parsed == null) {
          failure = Failure.INVALID_RESPONSE;
        }
      }
    } catch (VIPException e) {
      // Catches UNAUTHENTICATED thrown by current or by the check above, so it too passes through
      // the final session check.
      failure = e.failure;
    } catch (BearerJsonTransport.InvalidResponse
        | CharacterCodingException e) {
      failure = Failure.INVALID_RESPONSE;
    } catch (IOException e) {
      failure = Failure.UNAVAILABLE;
    }
    // Runs after success and failure alike, so a reply received for a session that changed
    // meanwhile is never returned.
    if (!same(selected, current(revision))) {
      throw new VIPException(Failure.UNAUTHENTICATED);
    }
    if (failure != null) {
      throw new VIPException(failure);
    }
    return parsed;
  }

  /**
   * The revision is compared before and after reading sessions, catching a change that races with
   * sessions.current(). Any exception from the source, including the rethrow at the second check,
   * becomes UNAUTHENTICATED.
   */
  private FavoriteAccountPager.Tokens current(long revision)
          throws VIPException {
    if (revision != SessionPairChanges.revision()) {
      throw new VIPException(Failure.UNAUTHENTICATED);
    }
    try {
      FavoriteAccountPager.Tokens pair = sessions == null
          ? null
          : sessions.current();
      if (revision != SessionPairChanges.revision()) {
        throw new VIPException(Failure.UNAUTHENTICATED);
      }
      return pair;
    } catch (Exception e) {
      throw new VIPException(Failure.UNAUTHENTICATED);
    }
  }

  /**
   * Rejects URIs without a host or carrying user info, a query, or a fragment, and any base path
   * that ViewerApiAddress refuses. A null baseUrl makes new URI throw NullPointerException, which
   * the catch below maps to CONFIGURATION.
   */
  private URL endpoint() throws VIPException {
    try {
      URI value = new URI(baseUrl);
      String scheme = value.getScheme();
      String host = value.getHost();
      if (host == null || value.getUserInfo() != null
          || value.getRawQuery() != null || value.getRawFragment() != null
          || !ViewerApiAddress.validBasePath(value)) {
        throw new VIPException(Failure.CONFIGURATION);
      }
      // Plain HTTP is only accepted for local development hosts.
      boolean secureEmulator = "dev".equals(BuildConfig.FLAVOR)
          && "http".equals(scheme)
          && ("10.0.2.2".equals(host) || "127.0.0.1".equals(host));
      // So https is required everywhere except dev builds using plain http to one of the two
      // loopback addresses above.
      if (!"https".equals(scheme) && !secureEmulator) {
        throw new VIPException(Failure.CONFIGURATION);
      }
      // Trailing slashes are trimmed so the path is not doubled: a base ending "/api//" becomes
      // "/api" and then "/api/v1/viewer/vip/subscription/query".
      String base = value.toString().replaceAll("/+$", "");
      return new URL(base + "/v1/viewer/vip/subscription/query");
    } catch (URISyntaxException | MalformedURLException
        | NullPointerException e) {
      throw new VIPException(Failure.CONFIGURATION);
    }
  }

  /**
   * Null on either side counts as different, so a signed-out session never matches; both the
   * access and refresh tokens must be equal.
   */
  private static boolean same(
          FavoriteAccountPager.Tokens a, FavoriteAccountPager.Tokens b) {
    return a != null && b != null && a.access.equals(b.access)
        && a.refresh.equals(b.refresh);
  }

  /**
   * The envelope must hold exactly the seven known keys with success true, code 10000, message
   * "Success", message_key "SUCCESS", a valid UTC timestamp and a valid request_id. When a value
   * has the wrong type, string() and the code check leave it unconsumed; the following nextName or
   * endObject then throws IllegalStateException, which the catch turns into null.
   */
  private static Record parse(String text, String expectedUser) {
    try {
      JsonReader reader = new JsonReader(new StringReader(text));
      reader.setLenient(false);
      reader.beginObject();
      Set<String> envelope = new HashSet<>();
      Boolean success = null;
      boolean code = false;
      boolean message = false;
      boolean messageKey = false;
      boolean timestamp = false;
      boolean requestID = false;
      Record parsed = null;
      while (reader.hasNext()) {
        String name = reader.nextName();
        if (!envelope.add(name)) {
          return null;
        }
        switch (name) {
          case "success" -> {
            if (reader.peek() != JsonToken.BOOLEAN) {
              return null;
            }
            success = reader.nextBoolean();
          }
          // nextString returns the number's literal text, so 10000 matches but 10000.0 or 1e4 does
          // not.
          case "code" -> code = reader.peek() == JsonToken.NUMBER
              && "10000".equals(reader.nextString());
          case "message" -> message = "Success".equals(string(reader));
          case "message_key" -> messageKey = "SUCCESS".equals(string(reader));
          case "timestamp" -> timestamp = utc(string(reader)) != null;
          case "request_id" -> requestID = validRequestID(string(reader));
          case "data" -> parsed = readData(reader, expectedUser);
          default -> {
            return null;
          }
        }
      }
      reader.endObject();
      // END_DOCUMENT rules out trailing content. Since unknown names already returned null, a size
      // of seven means every expected key appeared once.
      return reader.peek() == JsonToken.END_DOCUMENT
          && envelope.size() == 7
          && Boolean.TRUE.equals(success)
          && code && message && messageKey && timestamp && requestID
          ? parsed : null;
    } catch (IOException | IllegalStateException e) {
      return null;
    }
  }

  /**
   * as_of and current_period are required, and current_period may be null; current_subscription
   * may be absent, null, or an object. Example: {as_of, current_period: null} has two names, no
   * subscription key, and is accepted with currentSubscriptionKnown false.
   */
  private static Record readData(
          JsonReader reader, String expectedUser) throws IOException {
    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
      return null;
    }
    reader.beginObject();
    Set<String> names = new HashSet<>();
    String asOf = null;
    Period period = null;
    boolean hasPeriod = false;
    Subscription subscription = null;
    while (reader.hasNext()) {
      String name = reader.nextName();
      if (!names.add(name)) {
        return null;
      }
      switch (name) {
        case "as_of" -> asOf = string(reader);
        case "current_period" -> {
          hasPeriod = true;
          if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
          } else {
            period = readPeriod(reader);
            if (period == null) {
              return null;
            }
          }
        }
        case "current_subscription" -> {
          if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
          } else {
            subscription = readSubscription(reader);
            if (subscription == null) {
              return null;
            }
          }
        }
        default -> {
          return null;
        }
      }
    }
    reader.endObject();
    TimePoint asOfValue = utc(asOf);
    boolean hasSubscription = names.contains("current_subscription");
    if (!names.contains("as_of") || !hasPeriod
        || names.size() != (hasSubscription ? 3 : 2)
        || asOfValue == null) {
      return null;
    }
    // The period must contain as_of, with start <= as_of < end. Example: start 00:00, end 01:00
    // and as_of 01:00 fails because end is not after as_of.
    if (period != null) {
      TimePoint start = utc(period.periodStart);
      TimePoint end = utc(period.periodEnd);
      if (start == null || end == null
          || start.compareTo(end) >= 0
          || start.compareTo(asOfValue) > 0
          || end.compareTo(asOfValue) <= 0) {
        return null;
      }
    }
    if (subscription != null) {
      // Without a provider state the subscription must match the period's ID, store and status,
      // and its entitlement must not outlast period end. The utc calls cannot return null here
      // because readSubscription required a valid expiry in this case.
      if (subscription.providerState == null
          && (period == null
          || !subscription.subscriptionID.equals(period.subscriptionID)
          || !subscription.store.equals(period.store)
          || !subscription.recordedStatus.equals(period.recordedStatus)
          || utc(subscription.currentEntitlementExpiresAt)
          .compareTo(utc(period.periodEnd)) > 0)) {
        return null;
      }
      // observed_at was already validated in readSubscription, so utc returns a value here; it
      // must not be later than as_of.
      if (subscription.observedAt != null
          && utc(subscription.observedAt).compareTo(asOfValue) > 0) {
        return null;
      }
      // An entitlement must still run past as_of; an expiry equal to as_of is rejected.
      if (subscription.entitled
          && (subscription.currentEntitlementExpiresAt == null
          || utc(subscription.currentEntitlementExpiresAt)
          .compareTo(asOfValue)
          <= 0)) {
        return null;
      }
    }
    return new Record(
        expectedUser, asOf, period, hasSubscription, subscription);
  }

  /**
   * All six keys are required; both IDs must pass publicID, store must be APPLE or GOOGLE, status
   * must be one of the seven values that recordedStatus also accepts, and both bounds must parse
   * as UTC.
   */
  private static Period readPeriod(JsonReader reader)
          throws IOException {
    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
      return null;
    }
    reader.beginObject();
    Set<String> names = new HashSet<>();
    String subscriptionID = null;
    String store = null;
    String recorded = null;
    String periodID = null;
    String start = null;
    String end = null;
    while (reader.hasNext()) {
      String name = reader.nextName();
      if (!names.add(name)) {
        return null;
      }
      switch (name) {
        case "subscription_id" -> subscriptionID = string(reader);
        case "store" -> store = string(reader);
        case "recorded_status" -> recorded = string(reader);
        case "period_id" -> periodID = string(reader);
        case "period_start" -> start = string(reader);
        case "period_end" -> end = string(reader);
        default -> {
          return null;
        }
      }
    }
    reader.endObject();
    if (names.size() != 6
        || !publicID(subscriptionID) || !publicID(periodID)
        || !("APPLE".equals(store) || "GOOGLE".equals(store))
        || !("PENDING".equals(recorded)
        || "ACTIVE".equals(recorded)
        || "GRACE".equals(recorded)
        || "PAUSED".equals(recorded)
        || "CANCELLED".equals(recorded)
        || "EXPIRED".equals(recorded)
        || "REFUNDED".equals(recorded))
        || utc(start) == null
        || utc(end) == null) {
      return null;
    }
    return new Period(
        subscriptionID, store, recorded, periodID, start, end);
  }

  /**
   * All eight keys must appear, with the nullable ones present as explicit null.
   */
  private static Subscription readSubscription(JsonReader reader)
          throws IOException {
    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
      return null;
    }
    reader.beginObject();
    Set<String> names = new HashSet<>();
    String subscriptionID = null;
    String store = null;
    String recorded = null;
    String providerState = null;
    Boolean autoRenew = null;
    Boolean entitled = null;
    String grant = null;
    String observed = null;
    while (reader.hasNext()) {
      String name = reader.nextName();
      if (!names.add(name)) {
        return null;
      }
      switch (name) {
        case "subscription_id" -> subscriptionID = string(reader);
        case "store" -> store = string(reader);
        case "recorded_status" -> recorded = string(reader);
        case "provider_state" ->
            providerState = nullableString(reader);
        case "auto_renew" -> {
          if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
          } else if (reader.peek() == JsonToken.BOOLEAN) {
            autoRenew = reader.nextBoolean();
          } else {
            return null;
          }
        }
        case "entitled" -> {
          if (reader.peek() != JsonToken.BOOLEAN) {
            return null;
          }
          entitled = reader.nextBoolean();
        }
        case "current_entitlement_expires_at" ->
            grant = nullableString(reader);
        case "observed_at" ->
            observed = nullableString(reader);
        default -> {
          return null;
        }
      }
    }
    reader.endObject();
    if (names.size() != 8
        || !publicID(subscriptionID)
        || !("APPLE".equals(store) || "GOOGLE".equals(store))
        || !recordedStatus(recorded)
        || entitled == null
        || (grant != null && utc(grant) == null)
        || (observed != null && utc(observed) == null)) {
      return null;
    }
    // With no provider state the record must be an ACTIVE entitlement with an expiry and with
    // neither auto_renew nor observed_at set.
    if (providerState == null) {
      if (autoRenew != null || observed != null || !entitled
          || grant == null || !"ACTIVE".equals(recorded)) {
        return null;
      }
    } else {
      if (autoRenew == null || observed == null) {
        return null;
      }
      // Only these provider states may carry an entitlement.
      boolean activeState = "APPLE".equals(store)
          ? "ACTIVE".equals(providerState)
          || "IN_GRACE_PERIOD".equals(providerState)
          : "SUBSCRIPTION_STATE_ACTIVE".equals(providerState)
          || "SUBSCRIPTION_STATE_CANCELED".equals(providerState)
          || "SUBSCRIPTION_STATE_IN_GRACE_PERIOD"
          .equals(providerState);
      boolean validState = activeState || ("APPLE".equals(store)
          ? "EXPIRED".equals(providerState)
          || "BILLING_RETRY".equals(providerState)
          || "REVOKED".equals(providerState)
          : "SUBSCRIPTION_STATE_PENDING".equals(providerState)
          || "SUBSCRIPTION_STATE_ON_HOLD".equals(providerState)
          || "SUBSCRIPTION_STATE_PAUSED".equals(providerState)
          || "SUBSCRIPTION_STATE_EXPIRED".equals(providerState)
          || "SUBSCRIPTION_STATE_PENDING_PURCHASE_CANCELED"
          .equals(providerState));
      // Entitlement is allowed only in an active state with an expiry. Example: APPLE with
      // BILLING_RETRY is accepted with entitled false but rejected with entitled true.
      if (!validState || entitled && (!activeState || grant == null)) {
        return null;
      }
    }
    return new Subscription(
        subscriptionID,
        store,
        recorded,
        providerState,
        autoRenew,
        entitled,
        grant,
        observed);
  }

  private static boolean recordedStatus(String value) {
    return "PENDING".equals(value)
        || "ACTIVE".equals(value)
        || "GRACE".equals(value)
        || "PAUSED".equals(value)
        || "CANCELLED".equals(value)
        || "EXPIRED".equals(value)
        || "REFUNDED".equals(value);
  }

  /**
   * A value that is neither null nor a string throws IOException, which parse catches so the whole
   * reply becomes null.
   */
  private static String nullableString(JsonReader reader)
          throws IOException {
    if (reader.peek() == JsonToken.NULL) {
      reader.nextNull();
      return null;
    }
    if (reader.peek() != JsonToken.STRING) {
      throw new IOException("invalid nullable string");
    }
    return string(reader);
  }

  /**
   * One to 48 characters from letters, digits, underscore and hyphen.
   */
  private static boolean publicID(String value) {
    return value != null
        && value.matches("[A-Za-z0-9_-]{1,48}");
  }

  private static String string(JsonReader reader) throws IOException {
    if (reader.peek() != JsonToken.STRING) {
      return null;
    }
    String value = reader.nextString();
    try {
      StandardCharsets.UTF_8.newEncoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .encode(CharBuffer.wrap(value));
      return value;
    } catch (CharacterCodingException e) {
      throw new IOException("invalid scalar string");
    }
  }

  /**
   * Non-empty, free of control, whitespace and space characters, and at most 128 UTF-8 bytes.
   * Example: 43 three-byte characters encode to 129 bytes and are rejected.
   */
  private static boolean validRequestID(String value) {
    if (value == null || value.isEmpty()) {
      return false;
    }
    for (int index = 0; index < value.length(); index += 1) {
      char character = value.charAt(index);
      if (Character.isISOControl(character)
          || Character.isWhitespace(character)
          || Character.isSpaceChar(character)) {
        return false;
      }
    }
    try {
      int bytes = StandardCharsets.UTF_8.newEncoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .encode(CharBuffer.wrap(value))
          .remaining();
      return bytes >= 1 && bytes <= 128;
    } catch (CharacterCodingException e) {
      return false;
    }
  }

  /**
   * Seconds since the epoch plus a 0 to 999,999,999 nanosecond part, ordered by seconds and then
   * by nanos.
   */
  private static final class TimePoint
          implements Comparable<TimePoint> {
    final long seconds;
    final int nanos;

    TimePoint(long seconds, int nanos) {
      this.seconds = seconds;
      this.nanos = nanos;
    }

    @Override
    public int compareTo(TimePoint other) {
      int seconds = Long.compare(this.seconds, other.seconds);
      return seconds != 0
          ? seconds : Integer.compare(nanos, other.nanos);
    }
  }

  /**
   * Accepts only yyyy-MM-ddTHH:mm:ss with an optional one-to-nine-digit fraction and a trailing Z;
   * years below 1000 are refused.
   */
  private static TimePoint utc(String value) {
    if (value == null || !value.matches(
        "[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:"
            + "[0-9]{2}(?:\\.[0-9]{1,9})?Z")) {
      return null;
    }
    if (Integer.parseInt(value.substring(0, 4)) < 1_000) {
      return null;
    }
    // The fraction is dropped so SimpleDateFormat parses whole seconds only; non-lenient parsing
    // rejects values like February 30 or hour 25.
    String whole = value.substring(0, 19) + "Z";
    SimpleDateFormat format = new SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
    GregorianCalendar calendar = new GregorianCalendar(
        TimeZone.getTimeZone("UTC"), Locale.ROOT);
    // Moving the Gregorian cutover to the earliest date makes the calendar Gregorian for every
    // accepted year.
    calendar.setGregorianChange(new Date(Long.MIN_VALUE));
    calendar.setLenient(false);
    format.setCalendar(calendar);
    format.setLenient(false);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    ParsePosition position = new ParsePosition(0);
    Date parsed = format.parse(whole, position);
    // The full string must be consumed, so a partial match is not accepted.
    if (parsed == null || position.getIndex() != whole.length()) {
      return null;
    }
    int nanos = 0;
    if (value.length() > 20) {
      // The fraction is right-padded to nine digits: ".5" becomes 500000000 ns and ".123" becomes
      // 123000000 ns.
      String fraction = value.substring(20, value.length() - 1);
      nanos = Integer.parseInt(
          (fraction + "000000000").substring(0, 9));
    }
    // getTime is an exact multiple of 1000 because the fraction was stripped, so the division
    // loses nothing, even before 1970.
    return new TimePoint(parsed.getTime() / 1_000L, nanos);
  }

  public enum Failure {
    CONFIGURATION,
    UNAUTHENTICATED,
    UNAVAILABLE,
    INVALID_RESPONSE
  }

  /**
   * The message is the failure's name; callers branch on the failure field.
   */
  public static final class VIPException extends Exception {
    public final Failure failure;

    VIPException(Failure failure) {
      super(failure.name());
      this.failure = failure;
    }
  }

  /**
   * currentSubscriptionKnown is false when the key was absent and true when it was present, even
   * as explicit null. Timestamps keep their original text.
   */
  public static final class Record {
    public final String publicUserID;
    public final String asOf;
    public final Period currentPeriod;
    public final boolean currentSubscriptionKnown;
    public final Subscription currentSubscription;

    private Record(
        String publicUserID,
        String asOf,
        Period currentPeriod,
        boolean currentSubscriptionKnown,
        Subscription currentSubscription) {
      this.publicUserID = publicUserID;
      this.asOf = asOf;
      this.currentPeriod = currentPeriod;
      this.currentSubscriptionKnown = currentSubscriptionKnown;
      this.currentSubscription = currentSubscription;
    }
  }

  public static final class Period {
    public final String subscriptionID;
    public final String store;
    public final String recordedStatus;
    public final String periodID;
    public final String periodStart;
    public final String periodEnd;

    private Period(
        String subscriptionID,
        String store,
        String recordedStatus,
        String periodID,
        String periodStart,
        String periodEnd) {
      this.subscriptionID = subscriptionID;
      this.store = store;
      this.recordedStatus = recordedStatus;
      this.periodID = periodID;
      this.periodStart = periodStart;
      this.periodEnd = periodEnd;
    }
  }

  /**
   * autoRenew is boxed because the response may carry null; entitled is always present, so it is
   * primitive.
   */
  public static final class Subscription {
    public final String subscriptionID;
    public final String store;
    public final String recordedStatus;
    public final String providerState;
    public final Boolean autoRenew;
    public final boolean entitled;
    public final String currentEntitlementExpiresAt;
    public final String observedAt;

    private Subscription(
        String subscriptionID,
        String store,
        String recordedStatus,
        String providerState,
        Boolean autoRenew,
        boolean entitled,
        String currentEntitlementExpiresAt,
        String observedAt) {
      this.subscriptionID = subscriptionID;
      this.store = store;
      this.recordedStatus = recordedStatus;
      this.providerState = providerState;
      this.autoRenew = autoRenew;
      this.entitled = entitled;
      this.currentEntitlementExpiresAt =
          currentEntitlementExpiresAt;
      this.observedAt = observedAt;
    }
  }
}
