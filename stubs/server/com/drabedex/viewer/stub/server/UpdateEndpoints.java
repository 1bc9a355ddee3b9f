/*
 * Part of the viewer backend stand-in (see ViewerStubServer): app distribution. The update
 * manifest (update.AppUpdateManifest: plain JSON, no envelope) at /download/latest.json names the
 * next build and its archive, which /download/viewer-<code>.apk serves whole or by byte range
 * (network.ParallelFileDownloader: a probe for byte 0, then ranged reads under If-Range with the
 * archive's strong ETag). The archive is a stand-in: a zip whose manifest entry names the package
 * and version; the device's package parser is the host's part.
 */
package com.drabedex.viewer.stub.server;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class UpdateEndpoints {
    private UpdateEndpoints() {}

    public static final String PACKAGE = "com.drabedex.viewer";
    public static final int VERSION_CODE = 164;
    public static final String VERSION_NAME = "0.1.164";
    private static final byte[] ARCHIVE = archive();
    private static final String ETAG = "\"" + ContentReportEndpoints.hex(StubState.sha256(ARCHIVE)).substring(0, 32) + "\"";

    static void register(Routes routes) {
        routes.get("/download/latest.json", call -> {
            JsonObject manifest = new JsonObject();
            manifest.addProperty("package_name", PACKAGE);
            manifest.addProperty("version_code", VERSION_CODE);
            manifest.addProperty("version_name", VERSION_NAME);
            manifest.addProperty("apk_url", "/download/viewer-" + VERSION_CODE + ".apk");
            manifest.addProperty("size_bytes", ARCHIVE.length);
            manifest.addProperty("sha256", ContentReportEndpoints.hex(StubState.sha256(ARCHIVE)));
            manifest.addProperty("release_notes", "Faster episode loading and a new help centre.");
            return StubReply.document(manifest);
        });
        routes.get("/download/viewer-" + VERSION_CODE + ".apk", call -> {
            String range = call.header("Range"), condition = call.header("If-Range");
            if (range == null || (condition != null && !condition.equals(ETAG))) {
                return StubReply.bytes(200, "application/vnd.android.package-archive", ARCHIVE).header("ETag", ETAG);
            }
            java.util.regex.Matcher bytes = java.util.regex.Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(range);
            long first, last;
            if (!bytes.matches() || (first = Long.parseLong(bytes.group(1))) > (last = Long.parseLong(bytes.group(2)))
                    || last >= ARCHIVE.length) {
                return StubReply.bytes(416, "application/octet-stream", new byte[0])
                        .header("Content-Range", "bytes */" + ARCHIVE.length);
            }
            return StubReply.bytes(206, "application/vnd.android.package-archive",
                    java.util.Arrays.copyOfRange(ARCHIVE, (int) first, (int) last + 1))
                    .header("Content-Range", "bytes " + first + "-" + last + "/" + ARCHIVE.length)
                    .header("ETag", ETAG);
        });
    }

    /** The archive's bytes, for a test that stands in for the device's package parser. */
    public static byte[] archive() {
        if (ARCHIVE != null) return ARCHIVE.clone();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
                zip.write(("<manifest package=\"" + PACKAGE + "\" versionCode=\"" + VERSION_CODE
                        + "\" versionName=\"" + VERSION_NAME + "\"/>\n").getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
                // Stored, not deflated: an archive of some size, so the download runs in several ranges.
                ZipEntry payload = new ZipEntry("assets/release.bin");
                byte[] body = new byte[96 * 1024];
                for (int i = 0; i < body.length; i++) body[i] = (byte) (i * 31 + VERSION_CODE);
                java.util.zip.CRC32 crc = new java.util.zip.CRC32();
                crc.update(body);
                payload.setMethod(ZipEntry.STORED);
                payload.setSize(body.length);
                payload.setCrc(crc.getValue());
                zip.putNextEntry(payload);
                zip.write(body);
                zip.closeEntry();
            }
            return out.toByteArray();
        } catch (java.io.IOException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
