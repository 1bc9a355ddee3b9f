package com.drabedex.viewer.update;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.HttpUrl;

/**
 * One published build as the update manifest describes it: the package it belongs to, its
 * version, where its archive is, the archive's exact size and SHA-256, and release notes.
 */
public final class AppUpdateManifest {
    public final String packageName;
    public final long versionCode;
    public final String versionName;
    public final HttpUrl apkUrl;
    public final long sizeBytes;
    public final String sha256;
    public final String releaseNotes;

    private AppUpdateManifest(String packageName, long versionCode, String versionName,
            HttpUrl apkUrl, long sizeBytes, String sha256, String releaseNotes) {
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.apkUrl = apkUrl;
        this.sizeBytes = sizeBytes;
        this.sha256 = sha256;
        this.releaseNotes = releaseNotes;
    }

    public boolean matchesPackage(String installedPackage) {
        return packageName.equals(installedPackage);
    }

    /** Only a build of this same package with a strictly greater version code is newer. */
    public boolean isNewerThan(String installedPackage, long installedVersionCode) {
        return matchesPackage(installedPackage) && versionCode > installedVersionCode;
    }

    /**
     * Reads the manifest JSON. apk_url may be relative; it is resolved against the manifest's own
     * address and must end up https. Any missing, mistyped or out-of-range field rejects the
     * whole manifest.
     */
    static AppUpdateManifest parse(String json, HttpUrl manifestUrl) throws IOException {
        try {
            JsonObject value = JsonParser.parseString(json).getAsJsonObject();
            String packageName = text(value, "package_name", 255);
            long versionCode = number(value, "version_code");
            String versionName = text(value, "version_name", 64);
            HttpUrl apk = manifestUrl.resolve(text(value, "apk_url", 2048));
            long size = number(value, "size_bytes");
            String sha256 = text(value, "sha256", 64);
            JsonElement notes = value.get("release_notes");
            String releaseNotes = notes == null || notes.isJsonNull() ? ""
                    : text(value, "release_notes", 4000);
            if (!packageName.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")
                    || versionCode <= 0 || versionName.trim().isEmpty()
                    || apk == null || !apk.isHttps()
                    || size <= 0 || size > 512L * 1024 * 1024
                    || !sha256.matches("[0-9a-f]{64}")) {
                throw new IOException("Update manifest invalid");
            }
            return new AppUpdateManifest(packageName, versionCode, versionName.trim(), apk, size,
                    sha256, releaseNotes.trim());
        } catch (RuntimeException malformed) {
            throw new IOException("Update manifest invalid");
        }
    }

    private static String text(JsonObject value, String name, int max) throws IOException {
        JsonElement field = value.get(name);
        if (field == null || !field.isJsonPrimitive() || !field.getAsJsonPrimitive().isString()
                || field.getAsString().length() > max) {
            throw new IOException("Update manifest invalid");
        }
        return field.getAsString();
    }

    private static long number(JsonObject value, String name) throws IOException {
        JsonElement field = value.get(name);
        if (field == null || !field.isJsonPrimitive() || !field.getAsJsonPrimitive().isNumber()
                || !field.getAsString().matches("[0-9]{1,18}")) {
            throw new IOException("Update manifest invalid");
        }
        return field.getAsLong();
    }
}
