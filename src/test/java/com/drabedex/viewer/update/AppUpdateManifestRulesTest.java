/*
 * fields builds a well-formed manifest JSON for a version, size and digest, and manifest parses it
 * against an address. refused removes or replaces one field and expects parsing to throw
 * IOException. One test checks that isNewerThan needs both the same package name and a strictly
 * higher version code. The other checks that a relative apk_url resolves against the manifest
 * address, and that each of several malformed fields is refused.
 */
package com.drabedex.viewer.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.gson.JsonObject;

import java.io.IOException;

import okhttp3.HttpUrl;

import org.junit.Test;

/** What an update manifest may offer. */
public final class AppUpdateManifestRulesTest {
    private static final HttpUrl ADDRESS = HttpUrl.get("https://updates.viewer.example/download/latest.json");

    static JsonObject fields(long version, long size, String sha256) {
        JsonObject value = new JsonObject();
        value.addProperty("package_name", "com.drabedex.viewer");
        value.addProperty("version_code", version);
        // Derived from the version: 164 gives version_name 0.1.164 and the relative apk_url
        // viewer-164.apk.
        value.addProperty("version_name", "0.1." + version);
        value.addProperty("apk_url", "viewer-" + version + ".apk");
        value.addProperty("size_bytes", size);
        value.addProperty("sha256", sha256);
        return value;
    }

    static AppUpdateManifest manifest(long version, long size, String sha256, HttpUrl address) throws IOException {
        return AppUpdateManifest.parse(fields(version, size, sha256).toString(), address);
    }

    private static void refused(String field, Object value) {
        JsonObject json = fields(164, 10, "0a".repeat(32));
        // A null value means the field is left out entirely; any other value is converted with
        // Gson and replaces the field.
        if (value == null) json.remove(field);
        else json.add(field, new com.google.gson.Gson().toJsonTree(value));
        assertThrows(IOException.class, () -> AppUpdateManifest.parse(json.toString(), ADDRESS));
    }

    @Test
    public void onlyANewerBuildOfThisPackageIsOffered() throws Exception {
        AppUpdateManifest offered = manifest(164, 10, "0a".repeat(32), ADDRESS);
        // Version 164 is newer than 163 but not than 164 itself, and a different package name is
        // never offered.
        assertEquals(true, offered.isNewerThan("com.drabedex.viewer", 163));
        assertEquals(false, offered.isNewerThan("com.drabedex.viewer", 164));
        assertEquals(false, offered.isNewerThan("com.drabedex.other", 1));
    }

    @Test
    public void aManifestWithAFieldOutOfShapeIsRefused() throws Exception {
        // viewer-164.apk resolves against .../download/latest.json to .../download/viewer-164.apk.
        assertEquals("https://updates.viewer.example/download/viewer-164.apk",
            manifest(164, 10, "0a".repeat(32), ADDRESS).apkUrl.toString());
        // Each line breaks one field of an otherwise valid manifest: a plain http link, an
        // uppercase digest, a zero size, a version code given as a string, another package name,
        // and a missing version name.
        refused("apk_url", "http://updates.viewer.example/viewer-164.apk");
        refused("sha256", "0A".repeat(32));
        refused("size_bytes", 0);
        refused("version_code", "164");
        refused("package_name", "viewer");
        refused("version_name", null);
    }
}
