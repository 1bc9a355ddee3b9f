/*
 * Shows a secure screen, built in code, that explains appeals and offers a continue button leading
 * to RestrictedAppealActivity. onCreate draws it with the activity's default resources. Each
 * onStart then reads the saved page language on a worker thread and redraws with the matching
 * resources. The generation counter is raised by onStart, onStop and onDestroy, so a language
 * result from an earlier start is dropped. The back arrow and the cancel button both simply
 * finish.
 */
package com.drabedex.viewer.appealmanagement;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drabedex.viewer.R;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.ui.RestrictedAppealActivity;
import com.drabedex.viewer.ui.SafePageInsets;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AppealManagementActivity extends Activity {
    /**
     * Colours are ARGB ints with full alpha.
     */
    private static final int INK = 0xFF281D31, MUTED = 0xFF756D7C;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Resources words;
    /**
     * A token for the latest onStart; a worker result is applied only while it still matches.
     */
    private long generation;
    private boolean visible;

    /**
     * Does nothing for a null, finishing or destroyed parent.
     */
    public static void open(Activity parent) {
        if (parent == null || parent.isFinishing() || parent.isDestroyed()) return;
        parent.startActivity(new Intent(parent, AppealManagementActivity.class));
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Keeps this window's content out of screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // A launch that carries any extras closes the screen before anything is drawn.
        if (getIntent().getExtras() != null && !getIntent().getExtras().isEmpty()) { finish(); return; }
        // Until the stored language is read, strings come from the default resources.
        words = super.getResources();
        render();
    }

    @Override protected void onStart() {
        super.onStart();
        visible = true;
        var current = ++generation;
        worker.execute(() -> {
            var choice = PageUiLanguage.readOnWorker(getApplicationContext());
            main.post(() -> {
                // The post is ignored if the screen stopped, was restarted, or is closing.
                if (!visible || generation != current || isFinishing() || isDestroyed()) return;
                words = PageUiLanguage.resources(this, choice);
                render();
            });
        });
    }

    /**
     * Converts dp to pixels and rounds; at density 2.75, 52 dp becomes 143 px.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private GradientDrawable background(int color, float radius) {
        var shape = new GradientDrawable(); shape.setColor(color); shape.setCornerRadius(dp(radius)); return shape;
    }

    /**
     * Strings come from words, so the chosen language applies; the font argument completes the
     * asset path, e.g. "Bold" loads fonts/Manrope-Bold.ttf.
     */
    private TextView text(int id, float size, int color, String font) {
        var value = new TextView(this);
        value.setText(words.getString(id));
        value.setTextSize(size);
        value.setTextColor(color);
        value.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Manrope-" + font + ".ttf"));
        return value;
    }

    /**
     * Negative sizes pass through as layout constants (-1 is MATCH_PARENT, -2 WRAP_CONTENT); other
     * values and the top margin are dp.
     */
    private void addGap(LinearLayout body, View child, int width, int height, int top) {
        var layout = new LinearLayout.LayoutParams(width < 0 ? width : dp(width), height < 0 ? height : dp(height));
        layout.topMargin = dp(top); body.addView(child, layout);
    }

    /**
     * A TextView styled as a button; the delegate reports the Button class so accessibility
     * services announce it as one.
     */
    private TextView action(int label, int color, int background) {
        var button = text(label, 15f, color, "Bold");
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(52));
        button.setPadding(dp(12), dp(8), dp(12), dp(8));
        button.setBackground(background(background, 14));
        button.setClickable(true); button.setFocusable(true);
        button.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info); info.setClassName(Button.class.getName()); }
        });
        return button;
    }

    /**
     * Builds a fresh view tree each time and replaces the content, so a later language load
     * redraws everything.
     */
    private void render() {
        var scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(0xFFF7F6FA);
        var outer = new LinearLayout(this); outer.setOrientation(LinearLayout.VERTICAL);
        outer.setPadding(dp(24), dp(8), dp(24), dp(24)); scroll.addView(outer);

        var header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
        var back = new ImageButton(this); back.setImageResource(R.drawable.profile_back);
        back.setBackgroundColor(0x00000000); back.setContentDescription(words.getString(R.string.appeal_management_back));
        back.setOnClickListener(v -> finish());
        // The negative margin shifts the 48 dp touch target left so the arrow lines up with the
        // page padding.
        var arrow = new LinearLayout.LayoutParams(dp(48), dp(48)); arrow.leftMargin = -dp(10);
        header.addView(back, arrow);
        var pageTitle = text(R.string.appeal_management_title, 17f, INK, "Bold");
        var titleLayout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        titleLayout.leftMargin = dp(6); header.addView(pageTitle, titleLayout); outer.addView(header);

        var lock = new ImageView(this); lock.setImageResource(R.drawable.ic_account_access_lock);
        lock.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        var iconLayout = new LinearLayout.LayoutParams(dp(66), dp(66)); iconLayout.gravity = Gravity.CENTER_HORIZONTAL;
        iconLayout.topMargin = dp(88); outer.addView(lock, iconLayout);

        var heading = text(R.string.appeal_management_title, 26f, INK, "ExtraBold");
        heading.setGravity(Gravity.CENTER);
        // Heading semantics exist only from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) heading.setAccessibilityHeading(true);
        addGap(outer, heading, -1, ViewGroup.LayoutParams.WRAP_CONTENT, 42);
        var intro = text(R.string.appeal_management_intro, 14f, MUTED, "Regular");
        intro.setGravity(Gravity.CENTER); addGap(outer, intro, -1, ViewGroup.LayoutParams.WRAP_CONTENT, 8);

        var next = action(R.string.appeal_management_continue, 0xFFFFFFFF, 0xFFB92157);
        next.setOnClickListener(v -> {
            // Taps are ignored once the screen is stopped or closing.
            if (!visible || isFinishing() || isDestroyed()) return;
            startActivity(new Intent(this, RestrictedAppealActivity.class));
        });
        addGap(outer, next, -1, ViewGroup.LayoutParams.WRAP_CONTENT, 48);

        var cancel = action(R.string.appeal_management_back, INK, 0xFFEDE7F2);
        cancel.setOnClickListener(v -> finish());
        addGap(outer, cancel, -1, ViewGroup.LayoutParams.WRAP_CONTENT, 15);

        for (var id : new int[]{R.string.appeal_management_proof, R.string.appeal_management_unknown,
                R.string.appeal_management_private}) {
            var note = text(id, 12f, MUTED, "Regular"); addGap(outer, note, -1, ViewGroup.LayoutParams.WRAP_CONTENT, 14);
        }
        setContentView(scroll);
        // Runs after each setContentView because every render creates a new scroll view.
        SafePageInsets.installSystemBars(scroll);
    }

    /**
     * Raising generation makes any language read still in flight be ignored.
     */
    @Override protected void onStop() { visible = false; generation++; super.onStop(); }

    @Override protected void onDestroy() {
        // Drops queued main-thread posts and interrupts the worker before the activity goes away.
        visible = false; generation++; main.removeCallbacksAndMessages(null);
        worker.shutdownNow(); super.onDestroy();
    }
}
