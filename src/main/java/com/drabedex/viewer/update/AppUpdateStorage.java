package com.drabedex.viewer.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.drabedex.viewer.BuildConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's private updates folder (cache/updates, the folder app_update_paths shares with the
 * installer) and the archives in it. An archive is named by its version code, so a stored one can
 * be reused for the same manifest and dropped once that version is installed.
 */
public final class AppUpdateStorage {
    private static final Pattern ARCHIVE = Pattern.compile("viewer-update-([0-9]{1,18})\\.apk");

    private AppUpdateStorage() {}

    /** The installed version code, or this build's own when the package manager cannot say. */
    public static long currentVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception unavailable) {
            return BuildConfig.VERSION_CODE;
        }
    }

    public static File updatesDir(Context context) throws IOException {
        File dir = new File(context.getCacheDir(), "updates");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Updates folder unavailable");
        return dir;
    }

    static File apkFile(File updatesDir, AppUpdateManifest manifest) {
        return new File(updatesDir, "viewer-update-" + manifest.versionCode + ".apk");
    }

    /** A stored archive for this manifest whose size and SHA-256 still match, or null. */
    public static File findVerifiedApk(File updatesDir, AppUpdateManifest manifest) {
        File apk = apkFile(updatesDir, manifest);
        try {
            return matches(apk, manifest) ? apk : null;
        } catch (IOException unreadable) {
            return null;
        }
    }

    static boolean matches(File apk, AppUpdateManifest manifest) throws IOException {
        if (!apk.isFile() || apk.length() != manifest.sizeBytes) return false;
        try (InputStream input = new FileInputStream(apk)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
            StringBuilder hex = new StringBuilder();
            for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return hex.toString().equals(manifest.sha256);
        } catch (java.security.NoSuchAlgorithmException missing) {
            throw new IOException(missing);
        }
    }

    /**
     * At process start no download is running, so every partial download is stale, and so is any
     * archive not newer than the installed version. Runs on a background thread; failures only
     * leave files for the next start.
     */
    public static void cleanupStaleUpdatesAsync(Context context) {
        Context app = context.getApplicationContext() == null ? context : context.getApplicationContext();
        Thread cleanup = new Thread(() -> {
            try {
                File[] files = new File(app.getCacheDir(), "updates").listFiles();
                if (files == null) return;
                long installed = currentVersionCode(app);
                for (File file : files) {
                    Matcher archive = ARCHIVE.matcher(file.getName());
                    if (!archive.matches() || Long.parseLong(archive.group(1)) <= installed) {
                        file.delete();
                    }
                }
            } catch (RuntimeException ignored) {
            }
        }, "viewer-update-cleanup");
        cleanup.setDaemon(true);
        cleanup.start();
    }
}
