package com.drabedex.viewer.attributionentryworkspace;

import com.google.gson.JsonObject;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/** Normalizes only the generator's exact flat custom-scheme contract; every malformed form is absence. */
public final class ViewerSchemeLink {
    private ViewerSchemeLink() {
    }

    /**
     * True only for the scheme with nothing after it, by exact string match.
     */
    public static boolean bare(String raw) {
        return "drabedex://".equals(raw);
    }

    public static JsonObject parse(String raw) {
        // Cheap null, length and prefix checks run before any URI parsing.
        if (raw == null || raw.length() > 1024 || !raw.startsWith("drabedex://drama?")) {
            return null;
        }
        try {
            URI uri = new URI(raw);
            // Rejects user info, ports, fragments, any path (even a single slash) and any
            // percent-encoding, so the raw query validated below is used without decoding.
            if (!"drabedex".equals(uri.getScheme())
                    || !"drama".equals(uri.getHost())
                    || uri.getRawUserInfo() != null || uri.getPort() != -1
                    || uri.getRawFragment() != null || !uri.getRawPath().isEmpty()
                    || uri.getRawQuery() == null || uri.getRawQuery().contains("%")) {
                return null;
            }
            Map<String, String> values = new HashMap<>();
            // split with -1 keeps empty pieces, so a trailing or doubled & yields an empty part
            // that fails the pair check, as does a=b=c; a repeated key also fails because put
            // returns the earlier value.
            for (String part : uri.getRawQuery().split("&", -1)) {
                String[] pair = part.split("=", -1);
                if (pair.length != 2 || values.put(pair[0], pair[1]) != null) {
                    return null;
                }
            }
            // Exactly these six keys must be present, no more and no fewer, and deep_link_value
            // must be drama.
            if (!values.keySet().equals(new HashSet<>(Arrays.asList(
                    "deep_link_value", "deep_link_sub1", "deep_link_sub2",
                    "deep_link_sub3", "deep_link_sub4", "deep_link_sub5")))
                    || !"drama".equals(values.get("deep_link_value"))) {
                return null;
            }
            for (String key : Arrays.asList("deep_link_sub1", "deep_link_sub2", "deep_link_sub4")) {
                if (!values.get(key).matches("[A-Za-z0-9_-]{1,48}")) {
                    return null;
                }
            }
            // sub3 also allows dots and colons and up to 128 characters; sub5 must be two
            // uppercase letters.
            if (!values.get("deep_link_sub3").matches("[A-Za-z0-9_.:-]{1,128}")
                    || !values.get("deep_link_sub5").matches("[A-Z]{2}")) {
                return null;
            }
            return AttributionEntryClient.provider(
                    values.get("deep_link_sub1"), values.get("deep_link_sub2"),
                    values.get("deep_link_sub3"), values.get("deep_link_sub4"),
                    values.get("deep_link_sub5"));
        } catch (Exception ignored) {
            // A URI syntax error, or any other exception, is treated the same as a malformed link.
            return null;
        }
    }
}
