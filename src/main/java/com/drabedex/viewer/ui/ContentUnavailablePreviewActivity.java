/*
 * Shows a full-screen notice that some content cannot be opened, with a back button, a button that
 * returns to LiveCatalogActivity and a disabled help button. On each resume it reads the
 * page-language choice on a one-thread worker and then, back on the UI thread, rewrites the
 * screen's texts from the matching resources. A generation counter is raised on resume and on
 * every exit path, so the callback drops results that arrive after a newer read or after the
 * screen has left view.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.drabedex.viewer.R;
import com.drabedex.viewer.databinding.ActivityContentUnavailablePreviewBinding;
import com.drabedex.viewer.preferences.PageUiLanguage;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ContentUnavailablePreviewActivity extends Activity {
    private ActivityContentUnavailablePreviewBinding binding;
    private boolean closing;
    private long generation;
    private Resources pageWords;
    private Future<?> pending;
    private boolean visible;
    /**
     * The worker has one thread and a one-slot queue. A submit that does not fit, or one made
     * after shutdownNow, throws RejectedExecutionException, which onResume catches.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(1));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
        window.setNavigationBarColor(android.graphics.Color.TRANSPARENT);
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= 26) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        window.getDecorView().setSystemUiVisibility(flags);
        if (Build.VERSION.SDK_INT >= 29) window.setNavigationBarContrastEnforced(false);

        binding = ActivityContentUnavailablePreviewBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.contentUnavailableBack.setOnClickListener(v -> finish());
        binding.contentUnavailableDiscover.setOnClickListener(v -> {
            Intent intent = new Intent(this, LiveCatalogActivity.class);
            // CLEAR_TOP reuses an existing LiveCatalogActivity in the task by removing the screens
            // above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });
        binding.contentUnavailableHelp.setEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // No new read starts once finishing has begun, since its result would be dropped anyway.
        if (closing || isFinishing() || isDestroyed()) return;
        visible = true;
        // Cancelling before taking a new generation keeps at most one read outstanding and frees
        // the queue slot.
        cancelPreferenceRead();
        long request = ++generation;
        try {
            pending = worker.submit(() -> {
                PageUiLanguage.Choice choice = PageUiLanguage.readOnWorker(getApplicationContext());
                runOnUiThread(() -> {
                    // Drop results from a read that was superseded or left behind.
                    if (visible && !closing && !isFinishing() && !isDestroyed() && request == generation) {
                        applyLanguage(choice);
                    }
                });
            });
        } catch (RuntimeException e) {
            // When the worker refuses the task, the language is applied straight away with a null
            // choice.
            applyLanguage(null);
        }
    }

    private void cancelPreferenceRead() {
        // cancel(true) interrupts a running read, and purge removes a cancelled task that is still
        // waiting in the queue.
        if (pending != null) pending.cancel(true);
        pending = null;
        worker.purge();
    }

    private void leaveLanguage() {
        visible = false;
        // Raising generation stops a callback already posted to the UI thread, which cancel cannot
        // reach.
        generation++;
        cancelPreferenceRead();
    }

    @Override
    protected void onStop() {
        leaveLanguage();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        leaveLanguage();
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void finish() {
        // closing is set before super.finish so that a pending callback or a later onResume sees
        // it.
        closing = true;
        leaveLanguage();
        super.finish();
    }

    @Override
    public void finishAfterTransition() {
        closing = true;
        leaveLanguage();
        super.finishAfterTransition();
    }

    private void applyLanguage(PageUiLanguage.Choice choice) {
        pageWords = PageUiLanguage.resources(this, choice);
        binding.contentUnavailableBack.setContentDescription(words().getString(R.string.content_unavailable_back));
        binding.contentUnavailableDiscover.setText(words().getString(R.string.content_unavailable_discover));
        binding.contentUnavailableHelp.setText(words().getString(R.string.content_unavailable_help));
        binding.contentUnavailableHelp.setContentDescription(words().getString(R.string.content_unavailable_help_disabled));
        ViewGroup root = binding.getRoot();
        // Each pair holds a child index in the root layout and a string id. Indexes 1, 3, 4 and 5
        // assume the layout's child order, so moving children means updating these numbers.
        int[][] words = {
            {1, R.string.content_unavailable_title},
            {3, R.string.content_unavailable_headline},
            {4, R.string.content_unavailable_explanation},
            {5, R.string.content_unavailable_preview_note}
        };
        for (int[] pair : words) {
            ((TextView) root.getChildAt(pair[0])).setText(words().getString(pair[1]));
        }
    }

    private Resources words() {
        // Until applyLanguage has run, texts come from the activity's own resources.
        return pageWords != null ? pageWords : getResources();
    }

}
