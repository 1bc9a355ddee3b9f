/*
 * Talks to the viewer auth endpoints for password login and token refresh. The constructor vets
 * the base URL. Each request first fetches a device challenge and signs it through
 * ViewerDeviceProof, then posts the payload together with that proof. send posts JSON, decodes
 * strict UTF-8 and parses it with a depth-limited reader that rejects duplicate keys, turning
 * error replies into Rejected or IllegalStateException. result checks the data object's shape and
 * builds a Result. prepareRefresh does the challenge at once and returns a deferred send whose
 * failures all become an unknown reply.
 */
package com.drabedex.viewer.security;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.drabedex.viewer.BuildConfig;

import java.io.StringReader;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class ViewerPasswordSessionGateway {
  /**
   * Base URL with trailing slashes removed; every endpoint path appended to it starts with "/".
   */
  private final String root;

  /**
   * Accepts only a host with no user info, query or fragment, and a path that is empty, "/", or a
   * prefix ViewerApiAddress accepts.
   */
  ViewerPasswordSessionGateway(String base) throws Exception {
    URI uri = new URI(base);
    String scheme = uri.getScheme();
    String host = uri.getHost();
    // Plain http is only accepted for loopback hosts in the dev flavor.
    if (host == null
        || uri.getRawUserInfo() != null
        || uri.getRawQuery() != null
        || uri.getRawFragment() != null
        || !"https".equals(scheme)
            && (!"dev".equals(BuildConfig.FLAVOR)
                || !"http".equals(scheme)
                || !"127.0.0.1".equals(host) && !"10.0.2.2".equals(host))
        || uri.getRawPath() != null
            && !uri.getRawPath().isEmpty()
            && !"/".equals(uri.getRawPath())
            && !ViewerApiAddress.isDeployedPrefix(uri)) {
      throw new IllegalArgumentException();
    }
    // A base ending in "//" loses both slashes, so root + "/v1/..." never contains a doubled
    // slash.
    this.root = base.replaceAll("/+$", "");
  }

  /**
   * Asks the server for a challenge bound to this operation, device and key, and insists on an id
   * of 1–128 URL-safe characters, a nonce of exactly 43 such characters and a non-empty expiry. It
   * then signs operation, device, id, nonce and digest.
   */
  private JSONObject proof(String operation, String device, String key, String digest)
      throws Exception {
    JSONObject input =
        new JSONObject()
            .put("device_id", device)
            .put("public_key", key)
            .put("operation", operation);
    // Goes through send, so a failed challenge throws before any credentials are posted.
    Map<String, Object> data = object(send("/v1/auth/viewer/device-challenge", input).get("data"));
    String id = string(data.get("challenge_id")), nonce = string(data.get("nonce"));
    String expires = string(data.get("expires_at"));
    if (!id.matches("[A-Za-z0-9_-]{1,128}")
        || !nonce.matches("[A-Za-z0-9_-]{43}")
        || expires.isEmpty()) throw new IllegalStateException();
    return new JSONObject()
        .put("challenge_id", id)
        .put("signature", ViewerDeviceProof.sign(operation, device, id, nonce, digest));
  }

  Result login(String email, String password, String totp) throws Exception {
    return login(email, password, totp, "");
  }

  Result login(String email, String password, String totp, String emailCode) throws Exception {
    String device = ViewerDeviceProof.deviceId(), key = ViewerDeviceProof.publicKey();
    JSONObject input =
        new JSONObject()
            .put("email", email)
            .put("password", password)
            .put("totp_code", totp)
            .put("email_code", emailCode)
            .put("device_id", device)
            .put("public_key", key)
            .put("platform", "ANDROID")
            .put(
                "proof",
                proof(
                    "LOGIN",
                    device,
                    key,
                    ViewerDeviceProof.loginDigest(email, password, totp, emailCode)));
    // login=true allows the MFA reply and requires a user object in a sign-in reply.
    return result(send("/v1/auth/viewer/login", input), true);
  }

  ViewerSessionOwner.PreparedRefresh prepareRefresh(String token, String bound) throws Exception {
    String device = ViewerDeviceProof.deviceId(), key = ViewerDeviceProof.publicKey();
    // A device id different from the bound one throws before any request is made.
    if (!device.equals(bound)) throw new IllegalStateException();
    JSONObject input =
        new JSONObject()
            .put("refresh_token", token)
            .put("device_id", device)
            .put("public_key", key)
            .put("proof", proof("REFRESH", device, key, ViewerDeviceProof.refreshDigest(token)));
    // The challenge is already signed at this point; the returned call only sends. Any exception,
    // Rejected included, and a reply without a pair all map to unknown.
    return () -> {
      try {
        Result value = result(send("/v1/auth/viewer/refresh", input), false);
        return value.pair == null
            ? ViewerSessionOwner.RefreshReply.unknown()
            : ViewerSessionOwner.RefreshReply.success(value.pair);
      } catch (Exception ambiguous) {
        return ViewerSessionOwner.RefreshReply.unknown();
      }
    };
  }

  /**
   * Only login replies may be MFA_REQUIRED. Every other reply must be SIGNED_IN with token_type
   * Bearer, both tokens as strings and a session id of 1–128 URL-safe characters. Refresh replies
   * leave userId null.
   */
  private Result result(Map<String, Object> envelope, boolean login) {
    Map<String, Object> data = object(envelope.get("data"));
    String status = string(data.get("status"));
    if (login && "MFA_REQUIRED".equals(status)) {
      // The MFA data object must hold exactly status and mfa_method; any extra field rejects the
      // reply.
      if (data.size() != 2 || !"MFA_REQUIRED".equals(status))
        throw new IllegalStateException();
      String method = string(data.get("mfa_method"));
      if (!"AUTHENTICATOR".equals(method) && !"EMAIL_CODE".equals(method))
        throw new IllegalStateException();
      return new Result(status, null, null, null, method);
    }
    if (!"SIGNED_IN".equals(status) || !"Bearer".equals(data.get("token_type")))
      throw new IllegalStateException();
    ViewerSessionOwner.Pair pair =
        new ViewerSessionOwner.Pair(
            string(data.get("access_token")), string(data.get("refresh_token")));
    String session = string(data.get("session_id"));
    if (!session.matches("[A-Za-z0-9_-]{1,128}")) throw new IllegalStateException();
    String user = null;
    // data.user must be an object whose user_id is a string.
    if (login) user = string(object(data.get("user")).get("user_id"));
    return new Result(status, pair, user, session, "");
  }

  /**
   * Strict decoding makes invalid UTF-8 bytes throw instead of being replaced. The body is parsed
   * before the status is checked, so even an error reply must be a single well-formed JSON object.
   * Any other non-200 reply throws IllegalStateException rather than Rejected.
   */
  private Map<String, Object> send(String path, JSONObject body) throws Exception {
    SessionHttpTransport.Reply reply =
        SessionHttpTransport.post(
            new URL(root + path), null, body.toString().getBytes(StandardCharsets.UTF_8));
    String text =
        StandardCharsets.UTF_8
            .newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(reply.body))
            .toString();
    JsonReader reader = new JsonReader(new StringReader(text));
    reader.setLenient(false);
    Map<String, Object> envelope = object(read(reader, 0));
    // Anything after the top-level value, such as a second object, is rejected.
    if (reader.peek() != JsonToken.END_DOCUMENT) throw new IllegalStateException();
    if (reply.status != 200) {
      if (!"LOGIN_FAILED".equals(envelope.get("message_key"))
          && !"LOGIN_THROTTLED".equals(envelope.get("message_key")))
          throw new IllegalStateException();
      throw new Rejected();
    }
    // Because read returns numbers as their literal text, a numeric code 10000 also matches the
    // string "10000".
    if (!Boolean.TRUE.equals(envelope.get("success")) || !"10000".equals(envelope.get("code")))
      throw new IllegalStateException();
    return envelope;
  }

  private static Object read(JsonReader r, int depth) throws Exception {
    // The top-level value is depth 0, so values nested up to depth 8 are accepted and one more
    // level throws.
    if (depth > 8) throw new IllegalStateException();
    JsonToken t = r.peek();
    if (t == JsonToken.BEGIN_OBJECT) {
      r.beginObject();
      Map<String, Object> out = new HashMap<>();
      Set<String> seen = new HashSet<>();
      while (r.hasNext()) {
        String k = r.nextName();
        // Repeated keys are rejected so that a later value cannot silently replace an earlier one
        // in the HashMap.
        if (!seen.add(k)) throw new IllegalStateException();
        out.put(k, read(r, depth + 1));
      }
      r.endObject();
      return out;
    }
    if (t == JsonToken.BEGIN_ARRAY) {
      r.beginArray();
      while (r.hasNext()) read(r, depth + 1);
      r.endArray();
      return Boolean.TRUE;
    }
    // Numbers come back as strings, so a numeric field also passes string().
    if (t == JsonToken.STRING || t == JsonToken.NUMBER) return r.nextString();
    if (t == JsonToken.BOOLEAN) return r.nextBoolean();
    if (t == JsonToken.NULL) {
      r.nextNull();
      return null;
    }
    throw new IllegalStateException();
  }

  private static Map<String, Object> object(Object value) {
    // Wrong shapes surface as the same IllegalStateException as any other malformed reply.
    if (!(value instanceof Map)) throw new IllegalStateException();
    return (Map<String, Object>) value;
  }

  private static String string(Object value) {
    if (!(value instanceof String)) throw new IllegalStateException();
    return (String) value;
  }

  /**
   * Thrown only for non-200 replies with message_key LOGIN_FAILED or LOGIN_THROTTLED; begin maps
   * it to REJECTED.
   */
  static final class Rejected extends Exception {}

  /**
   * An MFA Result has only status and mfaMethod set; a sign-in Result has pair and sessionId, a
   * userId only for login, and an empty mfaMethod.
   */
  static final class Result {
    final String status;
    final ViewerSessionOwner.Pair pair;
    final String userId;
    final String sessionId;
    final String mfaMethod;

    Result(
        String status,
        ViewerSessionOwner.Pair pair,
        String userId,
        String sessionId,
        String mfaMethod) {
      this.status = status;
      this.pair = pair;
      this.userId = userId;
      this.sessionId = sessionId;
      this.mfaMethod = mfaMethod;
    }
  }
}
