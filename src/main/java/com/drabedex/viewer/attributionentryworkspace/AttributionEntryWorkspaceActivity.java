/*
 * Validates the launching intent's query, owner hash and optional episode id, then builds a
 * scrolling page with a status card and watch, verify and reload buttons. Each resume starts
 * load(). On a worker, load() builds an EntryOwner, checks its subject against the expected owner,
 * resolves the query through AttributionEntryClient, and hands the result and owner to the UI
 * thread. A generation counter, the visible flag and the busy flag gate every async callback, so
 * work from an older load or a paused page is dropped and its owner closed. retire() runs on
 * pause, on destroy and on session-pair changes, and closes the live client and owner.
 */
package com.drabedex.viewer.attributionentryworkspace;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.drabedex.viewer.attribution.AttributionActivity;
import com.drabedex.viewer.consentmanagement.ConsentMarketingEntry;
import com.drabedex.viewer.data.GuestIdentityProtocol;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.ui.SafePageInsets;
import com.drabedex.viewer.ui.ViewerTopBar;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class AttributionEntryWorkspaceActivity extends Activity {
	/**
	 * Incremented on resume, in retire() and by each load; callbacks compare their captured value
	 * through current(), so results from an earlier load or a paused page are ignored.
	 */
	private volatile long generation;
	private volatile boolean visible;
	/**
	 * Set only on the UI thread when a load is adopted; a replaced owner is closed, and retire()
	 * or the expiry timer closes and clears it.
	 */
	private volatile EntryOwner owner;
	/**
	 * Written by the load worker while resolve runs, so retire() on the UI thread can close the
	 * client mid-call.
	 */
	private volatile AttributionEntryClient client;
	private AutoCloseable pair;
	/**
	 * Starts as the activity's resources and is swapped for the page-language resources after a
	 * successful load, so later render() calls use that language.
	 */
	private android.content.res.Resources words;
	private ViewerTopBar topBar;
	private TextView status;
	private Button watch;
	private Button verify;
	private Button reload;
	/**
	 * True while a load, watch or verify is pending; it disables all three buttons and makes each
	 * of those actions return early.
	 */
	private boolean busy;
	private String episode;
	private String locale;
	private String expected;
	private JsonObject query;
	private JsonObject target;

	@Override
	protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		try {
			String raw = getIntent().getStringExtra("query");
			// Rejects a missing query or one longer than 4096 characters before parsing; any throw
			// in this block finishes the activity before any view is built.
			if (raw == null || raw.length() > 4096) throw new IOException();
			query = GuestIdentityProtocol.parse(raw.getBytes(StandardCharsets.UTF_8));
			GuestIdentityProtocol.exact(query, "source_url", "tracking_code", "drama_id", "campaign_id", "creative_id", "market_code");
			expected = getIntent().getStringExtra("owner");
			// Must be exactly 64 lowercase hex characters; load() later compares it with the
			// subject computed by EntryOwner, and verify() forwards it.
			if (expected == null || !expected.matches("[a-f0-9]{64}")) throw new IOException();
			episode = getIntent().getStringExtra("episode_id");
			// The episode is optional: null passes, but a non-null value must satisfy
			// AttributionEntryWorkspace.id.
			if (episode != null && !AttributionEntryWorkspace.id(episode)) throw new IOException();
		} catch (Exception exception) {
			finish();
			return;
		}
		// Must be assigned before the first word() call, which the top bar creation below makes.
		words = getResources();
		ScrollView scroll = new ScrollView(this);
		scroll.setFillViewport(true);
		scroll.setBackgroundColor(-526598);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(dp(24), dp(16), dp(24), dp(32));
		scroll.addView(layout);
		topBar = ViewerTopBar.create(this, word("account_ui_promotion_title"), word("catalog_back"), view -> finish());
		LinearLayout.LayoutParams topBarLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		topBarLayout.setMarginStart(-dp(10));
		layout.addView(topBar, topBarLayout);
		status = new TextView(this);
		status.setTextSize(15);
		status.setTextColor(-14148303);
		status.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Manrope-Regular.ttf"));
		status.setPadding(dp(16), dp(16), dp(16), dp(16));
		status.setBackground(surface(Color.WHITE));
		status.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
		LinearLayout.LayoutParams statusLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); statusLayout.topMargin = dp(24); layout.addView(status, statusLayout);
		watch = button(layout, this::watch, true);
		verify = button(layout, this::verify, false);
		reload = button(layout, this::load, false);
		setContentView(scroll);
		SafePageInsets.installSystemBars(scroll);
		// Runs before onResume, while visible is still false, so all three buttons start disabled.
		render("aew_loading");
		// The callback is posted to the UI thread, where retire() closes the current client and
		// owner; the returned handle is closed in onDestroy.
		pair = SessionPairChanges.observe(() -> runOnUiThread(() -> { retire(); render("aew_retired"); }));
	}

	/**
	 * Converts dp to pixels by the display density, rounding; for example, 24 dp at density 2.75
	 * gives 66 px.
	 */
	private int dp(int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	private android.graphics.drawable.GradientDrawable surface(int color) {
		android.graphics.drawable.GradientDrawable result = new android.graphics.drawable.GradientDrawable();
		result.setColor(color);
		result.setCornerRadius(dp(14));
		return result;
	}

	/**
	 * Builds a full-width button that runs action on click; the disabled state always uses the
	 * neutral surface and muted text, while brand picks the enabled colours and a 24 rather than
	 * 12 dp top margin.
	 */
	private Button button(LinearLayout root, Runnable action, boolean brand) {
		Button result = new Button(this);
		result.setOnClickListener(view -> action.run());
		result.setAllCaps(false);
		result.setTextSize(15);
		result.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Manrope-Bold.ttf"));
		result.setMinHeight(dp(52));
		result.setPadding(dp(16), dp(12), dp(16), dp(12));
		android.graphics.drawable.StateListDrawable drawable = new android.graphics.drawable.StateListDrawable();
		drawable.addState(new int[]{-android.R.attr.state_enabled}, surface(-1185806));
		drawable.addState(new int[0], surface(brand ? -4644521 : -1185806));
		// Clearing the tint list keeps the theme's button tint from recolouring the state-list
		// background.
		result.setBackgroundTintList(null);
		result.setBackground(drawable);
		result.setTextColor(new android.content.res.ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}}, new int[]{-9081476, brand ? Color.WHITE : -14148303}));
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layout.topMargin = dp(brand ? 24 : 12);
		root.addView(result, layout);
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		visible = true;
		// Invalidates callbacks from before the pause; load() then increments again and captures
		// its own value.
		generation++;
		load();
	}

	@Override
	protected void onPause() {
		retire();
		AttributionEntryWorkspace.onPause(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		retire();
		try {
			// The observer handle is AutoCloseable, so ResourceCloser calls close(); any exception
			// is swallowed so super.onDestroy still runs.
			if (pair != null) ResourceCloser.close(pair);
		} catch (Exception ignored) {
		}
		super.onDestroy();
	}

	/**
	 * A callback is live only while the page is visible, its captured generation is the latest,
	 * and the activity is neither finishing nor destroyed.
	 */
	private boolean current(long value) {
		return visible && generation == value && !isFinishing() && !isDestroyed();
	}

	/**
	 * Each volatile field is read into a local before closing, so the instance that is closed is
	 * the one that was read; the status null check covers onDestroy after onCreate bailed out
	 * before building views.
	 */
	private void retire() {
		visible = false;
		generation++;
		target = null;
		busy = false;
		AttributionEntryClient activeClient = client;
		if (activeClient != null) activeClient.close();
		client = null;
		EntryOwner activeOwner = owner;
		if (activeOwner != null) activeOwner.close();
		owner = null;
		if (status != null) render("aew_retired");
	}

	/**
	 * Looks the name up as a string resource in words; an unknown name yields an empty string.
	 */
	private String word(String name) {
		int id = words.getIdentifier(name, "string", getPackageName());
		return id == 0 ? "" : words.getString(id);
	}

	/**
	 * Reapplies every label from words on each call, so a language swap shows at once; reload
	 * needs only not busy and visible, while watch and verify also need a resolved target.
	 */
	private void render(String message) {
		topBar.setTitle(word("account_ui_promotion_title"));
		topBar.setBackContentDescription(word("catalog_back"));
		status.setText(word(message));
		reload.setText(word("aew_reload"));
		watch.setText(word("aew_watch"));
		verify.setText(word("aew_verify"));
		reload.setEnabled(!busy && visible);
		watch.setEnabled(!busy && target != null && visible);
		verify.setEnabled(!busy && target != null && visible);
	}

	private void load() {
		// The reload button is disabled in these same states, but onResume calls this directly.
		if (busy || !visible) return;
		busy = true;
		target = null;
		// The generation this load owns; a later retire, resume or load changes generation, so
		// every later current(captured) check fails.
		long captured = ++generation;
		render("aew_loading");
		AttributionEntryWorkspace.execute(() -> {
			EntryOwner created = null;
			try {
				PageUiLanguage.Choice snapshot = PageUiLanguage.readOnWorker(getApplicationContext());
				// An unreadable language choice, or one without a tag, counts as a failure and
				// leads to the unavailable message.
				if (!snapshot.readable || snapshot.tag == null) throw new IOException();
				// The lifetime supplier ties the owner's validity to this load's generation, so
				// pausing the page also invalidates the owner.
				created = new EntryOwner(getApplicationContext(), () -> current(captured));
				if (!expected.equals(created.subject)) throw new IOException("Original link owner changed");
				JsonObject result;
				AttributionEntryClient published = null;
				try (AttributionEntryClient fresh = new AttributionEntryClient(created)) {
					// Published so retire() can close it while resolve is in flight. It is cleared
					// whether resolve returns or throws, unless a newer load has replaced it.
					client = published = fresh;
					result = fresh.resolve(query);
				} finally {
					if (published != null && client == published) client = null;
				}
				// Checks the owner again after resolve, because resolve may have outlasted the
				// session revision, the time budget or this generation.
				created.current();
				JsonObject ready = result;
				// From here the UI thread owns the entry owner and closes it if it is not adopted.
				EntryOwner admitted = created;
				// Clearing created hands ownership to the UI lambda, so the catch block below
				// never closes an owner the UI thread may adopt.
				created = null;
				runOnUiThread(() -> {
					// A stale load or an expired owner closes the owner; only a still-current load
					// clears busy, leaving a stale page's UI to the newer load.
					if (!current(captured) || !admitted.memory()) {
						admitted.close();
						if (current(captured)) { busy = false; render("aew_retired"); }
						return;
					}
					EntryOwner old = owner;
					owner = admitted;
					// The previous owner is closed only after the new one is installed.
					if (old != null) old.close();
					words = PageUiLanguage.resources(this, snapshot);
					locale = snapshot.tag;
					target = ready;
					busy = false;
					render("aew_ready");
					// Expires the adopted owner after remaining() ms; with a 60000 ms budget and
					// 1500 ms used, it fires after 58500 ms and is a no-op if this load or owner
					// is no longer current.
					new Handler(Looper.getMainLooper()).postDelayed(() -> {
						if (current(captured) && owner == admitted) {
							target = null;
							admitted.close();
							owner = null;
							busy = false;
							render("aew_retired");
						}
					}, admitted.remaining());
					AttributionEntryWorkspace.onAgeAdmitted(this, null);
				});
			} catch (Exception ignored) {
				// Holds the owner only if it was created but not yet handed to the UI thread; busy
				// is cleared only when this load is still current.
				final EntryOwner leaked = created;
				runOnUiThread(() -> {
					if (current(captured)) { busy = false; render("aew_unavailable"); }
				});
				if (leaked != null) leaked.close();
			}
		});
	}

	/**
	 * Captures target, owner and generation on the UI thread and ignores clicks without a valid
	 * owner or while busy; the open call gets a liveness check bound to this generation and owner,
	 * plus a failure callback that clears busy only if still current.
	 */
	private void watch() {
		JsonObject current = target;
		EntryOwner activeOwner = owner;
		long captured = generation;
		if (current == null || activeOwner == null || !activeOwner.memory() || busy) return;
		busy = true;
		render("aew_loading");
		AttributionEntryWorkspace.openRestoredTarget(this, GuestIdentityProtocol.text(current, "drama_id"), episode, GuestIdentityProtocol.text(current, "market_code"), locale, () -> current(captured) && activeOwner.memory(), () -> { if (current(captured)) { busy = false; render("aew_unavailable"); } });
	}

	/**
	 * On a worker, checks marketing consent and SDK readiness, verifying the owner before and
	 * after. If all pass and the page is current, it starts AttributionActivity with a new random
	 * activation id, the expected owner, the episode and five fields copied from the resolved
	 * target. A failure shows the optional-off message.
	 */
	private void verify() {
		JsonObject targetNow = target;
		EntryOwner captured = owner;
		long active = generation;
		if (targetNow == null || captured == null || !captured.memory() || busy) return;
		busy = true;
		render("aew_loading");
		AttributionEntryWorkspace.execute(() -> {
			try {
				captured.current();
				if (!ConsentMarketingEntry.allowOnWorker(this, () -> current(active) && captured.memory()) || !AttributionEntryWorkspace.sdkReady()) throw new IOException("Original optional SDK unavailable");
				captured.current();
				runOnUiThread(() -> {
					// A stale page or expired owner starts nothing and leaves busy as it is.
					if (!current(active) || !captured.memory()) return;
					Intent intent = new Intent(this, AttributionActivity.class).putExtra("activation_id", java.util.UUID.randomUUID().toString()).putExtra("entry_owner_sha256", expected).putExtra("entry_episode_id", episode);
					for (String key : new String[]{"drama_id", "campaign_id", "creative_id", "tracking_code", "market_code"}) intent.putExtra(key, GuestIdentityProtocol.text(targetNow, key));
					startActivity(intent);
				});
			} catch (Exception ignored) {
				runOnUiThread(() -> { if (current(active)) { busy = false; render("aew_optional_off"); } });
			}
		});
	}
}
