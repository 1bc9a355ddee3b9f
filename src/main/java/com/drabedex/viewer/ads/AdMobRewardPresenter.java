/*
 * Runs one rewarded-ad presentation for a reward intent. load either hands off to a test fixture
 * found by reflection in narrowly matching debug builds, or initializes the Mobile Ads SDK once
 * per process and loads a real ad. On both paths owner.beforeShow runs on the worker executor and
 * the show step is posted back to the main thread. A shared Lifecycle admits one show, at most one
 * earned report, one finish, and no listener calls after close. At each step the intent must be
 * unexpired and current must return true; otherwise the flow ends with finish(true), meaning the
 * result is unknown.
 */
package com.drabedex.viewer.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.attributionentryworkspace.UiObservations;
import com.drabedex.viewer.consentmanagement.ConsentOptionalSdkGate;
import com.drabedex.viewer.data.ViewerReward;
import com.drabedex.viewer.playback.ViewerRewardCoordinator;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Loads and shows a rewarded ad for a reward intent, reporting the earned reward and the finish to the listener. */
public final class AdMobRewardPresenter implements AutoCloseable {
    /**
     * finished gets false only after a normal dismissal; every failure, expiry or refusal reports
     * true.
     */
    public interface Listener { void earned(); void finished(boolean unknownResult); }
    public interface ControlledAd { AutoCloseable show(Activity activity, ViewerReward.Intent intent,
            Runnable earned, Consumer<Boolean> finished); }
    /**
     * Process-wide, so initialize runs once; it is reset when initialize throws, so a later load
     * tries again.
     */
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean();
    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ViewerReward.Intent intent;
    private final ViewerRewardCoordinator owner;
    private final BooleanSupplier current;
    private final Executor worker;
    private final Listener listener;
    private final Lifecycle lifecycle = new Lifecycle();
    private RewardedAd ad;
    /**
     * Handle returned by the fixture's show, closed and cleared in close.
     */
    private AutoCloseable controlledPresentation;

    /**
     * True only when the build checks in controlledFixture pass and a fixture is registered for
     * this episode.
     */
    public static boolean controlledFixtureAvailable(Activity activity, String episodeID) {
        return controlledFixture(activity, episodeID) != null;
    }

    private static ControlledAd controlledFixture(Activity activity, String episodeID) {
        if (!BuildConfig.DEBUG || !"dev".equals(BuildConfig.FLAVOR)
                || !"test".equals(BuildConfig.NATIVE_AUTH_ENVIRONMENT)
                || !"https://localhost:19543".equals(BuildConfig.CATALOG_API_BASE_URL)
                || !"com.drabedex.viewer.dev.debug".equals(activity.getPackageName())) return null;
        try {
            // Any reflective failure, such as the class being absent, returns null, and load then
            // uses the real SDK.
            Class<?> owner = Class.forName("com.drabedex.viewer.ads.DevDebugRewardFixture");
            return (ControlledAd) owner.getMethod("lookup", String.class).invoke(null, episodeID);
        } catch (ReflectiveOperationException failure) { return null; }
    }

    public AdMobRewardPresenter(Activity activity, ViewerReward.Intent intent,
                                ViewerRewardCoordinator owner, BooleanSupplier current,
                                Executor worker, Listener listener) {
        // Every argument is required; any null throws IllegalArgumentException.
        if (activity == null || intent == null || owner == null || current == null
                || worker == null || listener == null) throw new IllegalArgumentException("Missing actual ad");
        this.activity = activity;
        this.intent = intent;
        this.owner = owner;
        this.current = current;
        this.worker = worker;
        this.listener = listener;
    }

    public void load() {
        if (!intent.unexpired() || !current.getAsBoolean()) { finish(true); return; }
        ControlledAd fixture = controlledFixture(activity, intent.episodeID);
        if (fixture != null) {
            // The fixture path accepts only this exact provider, placement and ad unit; any other
            // intent ends unknown instead of falling through to the real SDK.
            if (!"ADMOB".equals(intent.provider) || !"qa7-local-android".equals(intent.placementID)
                    || !"ca-app-pub-3940256099942544/5224354917".equals(intent.adUnitID)) {
                finish(true);
            } else loadControlled(fixture);
            return;
        }
        try {
            // Only the first caller waits for initialization, which posts loadReady to the main
            // thread; later callers load right away even if initialization is still running.
            if (INITIALIZED.compareAndSet(false, true)) {
                MobileAds.initialize(activity, ignored -> main.post(this::loadReady));
            } else loadReady();
        } catch (Exception failure) {
            INITIALIZED.set(false);
            finish(true);
        }
    }

    /**
     * Follows the real path: beforeShow on the worker, show on main behind admitShow; the
     * fixture's Boolean callback is passed straight in as the unknown flag.
     */
    private void loadControlled(ControlledAd fixture) {
        try {
            worker.execute(() -> {
                try {
                    owner.beforeShow(intent);
                    main.post(() -> {
                        if (!intent.unexpired() || !current.getAsBoolean() || !lifecycle.admitShow()) finish(true);
                        else try {
                            controlledPresentation = fixture.show(activity, intent, () -> {
                                // lifecycle.earned succeeds once, only after a show and before
                                // finish, so duplicate reward callbacks are dropped.
                                if (lifecycle.earned() && current.getAsBoolean()) listener.earned();
                            }, AdMobRewardPresenter.this::finish);
                        } catch (RuntimeException failure) { finish(true); }
                    });
                } catch (Exception failure) { main.post(() -> finish(true)); }
            });
        } catch (RuntimeException failure) { finish(true); }
    }

    private void loadReady() {
        // Checked again because the initialization callback can arrive after the intent expires or
        // the presenter is closed.
        if (!intent.unexpired() || !lifecycle.mayPresent() || !current.getAsBoolean()) { finish(true); return; }
        try {
            RewardedAd.load(activity, intent.adUnitID, ConsentOptionalSdkGate.nonPersonalizedAdRequest(),
                    new RewardedAdLoadCallback() {
                        @Override public void onAdLoaded(RewardedAd loaded) {
                            // Stored before the checks so finish can clear it on every path.
                            ad = loaded;
                            if (!intent.unexpired() || !lifecycle.mayPresent() || !current.getAsBoolean()) {
                                finish(true);
                                return;
                            }
                            // Passes the intent's custom data to the ad's server-side
                            // verification.
                            loaded.setServerSideVerificationOptions(
                                    new ServerSideVerificationOptions.Builder()
                                            .setCustomData(intent.customData).build());
                            loaded.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override public void onAdShowedFullScreenContent() {
                                    if (current.getAsBoolean()) UiObservations.simple(activity,"reward_ad_start");
                                }
                                // A normal dismissal is the only known outcome; a failure to show
                                // ends unknown.
                                @Override public void onAdDismissedFullScreenContent() { finish(false); }
                                @Override public void onAdFailedToShowFullScreenContent(AdError error) { finish(true); }
                            });
                            try {
                                // beforeShow runs off the main thread; an exception from it, or a
                                // rejected execute, ends unknown.
                                worker.execute(() -> {
                                    try {
                                        owner.beforeShow(intent);
                                        main.post(() -> show(loaded));
                                    } catch (Exception failure) { main.post(() -> finish(true)); }
                                });
                            } catch (Exception failure) { finish(true); }
                        }
                        @Override public void onAdFailedToLoad(LoadAdError error) { finish(true); }
                    });
        } catch (Exception failure) { finish(true); }
    }

    private void show(RewardedAd loaded) {
        // admitShow returns true once, so a second show attempt ends the flow instead of showing
        // twice.
        if (!intent.unexpired() || !current.getAsBoolean() || !lifecycle.admitShow()) { finish(true); return; }
        try {
            loaded.show(activity, rewardItem -> {
                if (lifecycle.earned() && current.getAsBoolean()) {
                    UiObservations.simple(activity, "reward_ad_complete");
                    listener.earned();
                }
            });
        } catch (Exception failure) { finish(true); }
    }

    /**
     * terminal returns true only on the first call, so the rest runs once. sdkFinished is always
     * reached, but the listener hears nothing after close or once current returns false.
     */
    private void finish(boolean unknown) {
        if (!lifecycle.terminal()) return;
        ad = null;
        owner.sdkFinished();
        if (lifecycle.mayPresent() && current.getAsBoolean()) listener.finished(unknown);
    }

    /**
     * Retiring first means callbacks that arrive after close skip the listener; an exception from
     * closing the fixture is ignored.
     */
    @Override public void close() { lifecycle.retire(); owner.close();
        AutoCloseable fixture = controlledPresentation; controlledPresentation = null;
        if (fixture != null) { try { fixture.close(); } catch (Exception ignored) {} } }

    /**
     * Synchronized one-way flags. For example, admitShow returns true, then false; after terminal,
     * earned returns false even if shown.
     */
    public static final class Lifecycle {
        private boolean shown;
        private boolean earned;
        private boolean terminal;
        private boolean retired;

        public synchronized boolean admitShow() {
            if (retired || terminal || shown) return false;
            shown = true;
            return true;
        }

        public synchronized boolean earned() {
            if (retired || terminal || !shown || earned) return false;
            earned = true;
            return true;
        }

        public synchronized boolean terminal() {
            if (terminal) return false;
            terminal = true;
            return true;
        }

        public synchronized boolean mayPresent() {
            return !retired;
        }

        public synchronized void retire() {
            retired = true;
        }
    }
}
