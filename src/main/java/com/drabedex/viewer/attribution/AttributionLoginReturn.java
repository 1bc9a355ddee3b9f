/*
 * Saves a pending navigation target (drama, market, locale, optional episode and expected user) in
 * the attribution journal under a fresh random nonce, then sends the user to email sign-in. After
 * sign-in, it reads that target back, checks it and reopens it. prepare writes the journal's
 * "navigation" entry and puts only the nonce in the login intent. openAfterSignedIn matches the
 * intent's nonce against the stored entry on a one-off worker thread, clears the entry, and then
 * on the UI thread opens the target or runs the fallback. The two methods share state only through
 * the journal and the SessionPairChanges revision.
 */
package com.drabedex.viewer.attribution;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.drabedex.viewer.attributionentryworkspace.AttributionEntryWorkspace;
import com.drabedex.viewer.data.GuestIdentityProtocol;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.ui.LiveCatalogDetailActivity;
import com.drabedex.viewer.ui.NativeEmailLoginActivity;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

public final class AttributionLoginReturn {
    /**
     * Intent extra key that carries the nonce from prepare to openAfterSignedIn; the target itself
     * stays in the journal.
     */
    public static final String EXTRA = "drabeDex.attribution.originalNavigation";
    private AttributionLoginReturn() {}

    static Intent prepare(Context context, String drama, String market, String locale, BooleanSupplier current) throws Exception {
        return prepare(context, drama, market, locale, null, current);
    }
    static Intent prepare(Context context, String drama, String market, String locale,
            String episode, BooleanSupplier current) throws Exception {
        // Episode ids must be 1 to 48 letters, digits, underscores or hyphens; the same pattern is
        // checked again when the entry is read back.
        if (episode != null && !episode.matches("[A-Za-z0-9_-]{1,48}")) throw new IOException();
        AttributionCapture capture = new AttributionCapture(context, current); capture.current();
        // For a subject such as "USER:abc:rest", split with limit 3 gives "abc" as the expected
        // user; any other subject stores null, which lets whoever signs in resume the navigation.
        String expected = capture.subject.startsWith("USER:") ? capture.subject.split(":", 3)[1] : null;
        AttributionJournal journal = new AttributionJournal(context); JsonObject root = journal.read();
        // A new UUID per call replaces any earlier pending entry, so only the most recently issued
        // nonce can match later.
        String nonce = UUID.randomUUID().toString();
        root.add("navigation", GuestIdentityProtocol.object("nonce", nonce, "drama_id", drama,
                "market_code", market, "locale", locale, "expected_user", expected));
        if (episode != null) root.getAsJsonObject("navigation").addProperty("episode_id", episode);
        capture.current(); journal.save(root); capture.current();
        return new Intent(context, NativeEmailLoginActivity.class).putExtra(EXTRA, nonce);
    }

    public static boolean openAfterSignedIn(Activity activity, BooleanSupplier current, Runnable originalFallback) {
        String expected = activity.getIntent().getStringExtra(EXTRA);
        // Returns false with no work started when the extra is missing or is not 36 lowercase hex
        // and hyphen characters, the shape of the UUID string from prepare; true only means the
        // outcome will arrive asynchronously.
        if (expected == null || !expected.matches("[0-9a-f-]{36}")) return false;
        ExecutorService worker = Executors.newSingleThreadExecutor();
        worker.execute(() -> {
            try {
                AttributionCapture capture = new AttributionCapture(activity.getApplicationContext(), current);
                if (!capture.subject.startsWith("USER:")) throw new IOException();
                AttributionJournal journal = new AttributionJournal(activity.getApplicationContext());
                // A JSON null entry means nothing is pending or it was already consumed; throwing
                // routes to the fallback.
                JsonObject root = journal.read(); if (root.get("navigation").isJsonNull()) throw new IOException();
                JsonObject n = root.getAsJsonObject("navigation");
                if (n.has("episode_id")) GuestIdentityProtocol.exact(n, "nonce", "drama_id", "market_code", "locale", "expected_user", "episode_id");
                else GuestIdentityProtocol.exact(n, "nonce", "drama_id", "market_code", "locale", "expected_user");
                var episodeField = n.has("episode_id") ? n.get("episode_id") : null;
                String episode = episodeField == null ? null : GuestIdentityProtocol.text(n, "episode_id");
                if (episode != null && !episode.matches("[A-Za-z0-9_-]{1,48}")) throw new IOException();
                String drama = GuestIdentityProtocol.text(n, "drama_id"); String market = GuestIdentityProtocol.text(n, "market_code");
                String locale = GuestIdentityProtocol.text(n, "locale"); String s = GuestIdentityProtocol.text(n, "nonce");
                // Every stored field is checked again: the nonce must equal the intent's, drama id
                // as above, market two uppercase letters, locale one of four values, and a
                // non-null expected user must equal the second colon part of the current subject.
                if (!expected.equals(s) || !drama.matches("[A-Za-z0-9_-]{1,48}") || !market.matches("[A-Z]{2}")
                        || !Arrays.asList("en-US", "zh-CN", "es", "pt-BR").contains(locale)
                        || (!n.get("expected_user").isJsonNull()
                        && !GuestIdentityProtocol.text(n, "expected_user").equals(capture.subject.split(":", 3)[1]))) throw new IOException();
                // The revision is read before clearing the entry, so if the session pair changes
                // before the UI thread runs, navigation is skipped.
                capture.current(); long returnedRevision = SessionPairChanges.revision();
                // Clearing the entry before navigating makes the nonce single-use; a repeated call
                // finds JSON null and falls back.
                root.add("navigation", JsonNull.INSTANCE); journal.save(root); capture.current();
                activity.runOnUiThread(() -> {
                    // Checked again on the UI thread because the activity may have started
                    // finishing while the worker ran.
                    if (current.getAsBoolean() && !activity.isFinishing() && !activity.isDestroyed()
                            && returnedRevision == SessionPairChanges.revision()) {
                        if (episode != null) {
                            AttributionEntryWorkspace.openRestoredTarget(activity, drama, episode, market, locale,
                                    () -> current.getAsBoolean() && returnedRevision == SessionPairChanges.revision(),
                                    originalFallback);
                        }
                        else activity.startActivity(new Intent(activity, LiveCatalogDetailActivity.class)
                                .putExtra("drama_id", drama).putExtra("market_code", market).putExtra("locale", locale));
                        // Only the catalog-detail path finishes this activity; the episode path
                        // leaves that to openRestoredTarget and its fallback.
                        if (episode == null) activity.finish();
                    }
                });
            } catch (Exception ignored) {
                // Any failure, whether journal, validation or a capture check, ends here; the
                // fallback runs only while still current and the activity is alive.
                activity.runOnUiThread(() -> { if (current.getAsBoolean() && !activity.isFinishing() && !activity.isDestroyed()) originalFallback.run(); });
            } finally { worker.shutdown(); }
        });
        return true;
    }
}
