package com.drabedex.viewer.update;

import com.drabedex.viewer.network.ParallelFileDownloader;
import com.drabedex.viewer.network.ViewerHttp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Reads the update manifest and downloads the archive it names. */
public final class AppUpdateClient {
    /** The user cancelled the download; nothing was kept. */
    public static final class CancelledException extends IOException {
        CancelledException() {
            super("Update download cancelled");
        }
    }

    /**
     * No cache, so a check always sees the manifest as published now. The read timeout applies
     * per read, so a long archive download is not cut off while bytes keep arriving.
     */
    private static final OkHttpClient HTTP = ViewerHttp.clientBuilder()
            .cache(null)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();
    /** Ranged streams used for the archive when the server supports them. */
    private static final int STREAMS = 4;

    public AppUpdateManifest check(String manifestUrl) throws IOException {
        HttpUrl url = HttpUrl.parse(manifestUrl);
        if (url == null || !url.isHttps()) throw new IOException("Update manifest unavailable");
        Request request = new Request.Builder().url(url).header("Cache-Control", "no-cache").get().build();
        try (Response response = HTTP.newCall(request).execute()) {
            if (response.code() != 200 || response.body() == null) {
                throw new IOException("Update manifest HTTP " + response.code());
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = response.body().byteStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // A manifest is a few hundred bytes; anything past 64 KiB is refused.
                    if (output.size() + count > 64 * 1024) throw new IOException("Update manifest too large");
                    output.write(buffer, 0, count);
                }
            }
            return AppUpdateManifest.parse(output.toString(StandardCharsets.UTF_8.name()), url);
        }
    }

    /**
     * Downloads the archive into the updates folder under its version's name and returns it only
     * once its size and SHA-256 match the manifest; a mismatching file is deleted.
     */
    public File download(AppUpdateManifest manifest, File updatesDir,
            ParallelFileDownloader.ProgressListener progress, AtomicBoolean cancelled) throws IOException {
        File target = AppUpdateStorage.apkFile(updatesDir, manifest);
        if (target.exists() && !target.delete()) throw new IOException("Stale update archive");
        try {
            new ParallelFileDownloader(HTTP, STREAMS).download(
                    new Request.Builder().url(manifest.apkUrl).get().build(),
                    target, manifest.sizeBytes, progress, cancelled);
        } catch (ParallelFileDownloader.CancelledException stopped) {
            target.delete();
            throw new CancelledException();
        }
        if (cancelled != null && cancelled.get()) {
            target.delete();
            throw new CancelledException();
        }
        if (!AppUpdateStorage.matches(target, manifest)) {
            target.delete();
            throw new IOException("Update archive does not match its manifest");
        }
        return target;
    }
}
