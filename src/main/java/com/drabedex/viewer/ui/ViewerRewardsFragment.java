/*
 * Builds the rewards page in code and fills it from a signed-in viewer's points snapshot, which is
 * fetched off the main thread. The page shows a points card, a status line and task rows, or a
 * guest panel with a sign-in button. onResume starts the admission gate; when the gate reports
 * ready, load() reads the interface language and session on a single worker thread. It then shows
 * the guest layout, or creates a ViewerPointsClient, takes a snapshot and renders it on the main
 * thread. Each background job carries the generation counter and the session revision. Pausing,
 * tearing down the view, a session change or a failed poll changes one of them, and current() then
 * rejects that job's late results.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.R;
import com.drabedex.viewer.rewardwalletworkspace.LiveRewardWalletWorkspaceActivity;
import com.drabedex.viewer.points.ViewerPointsClient;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.security.AndroidSessionStore;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.sessionworkspace.SessionWorkspaceRuntime;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class ViewerRewardsFragment extends Fragment {
    /**
     * Implemented by the hosting activity when it manages tabs; navigate() checks for it on every
     * call and otherwise starts the target activity itself.
     */
    public interface Host {
        void openViewerActivity(Class<? extends Activity> target);

        void selectViewerTab(int index);
    }

    /**
     * Every view update and the poll loop run through this main-looper handler; worker jobs post
     * back here before touching any view.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One thread runs loads and poll checks one at a time, in the order they were submitted. A
     * poll check therefore never runs alongside a load's snapshot call.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Bumped by every load, pause, view teardown, session change and failed poll; a job compares
     * its captured value in current() and is dropped once they differ.
     */
    private final AtomicLong generation = new AtomicLong();
    /**
     * Keeps at most one checkLocalCurrent call queued or running; while it is set, poll ticks skip
     * the check but still reschedule.
     */
    private final AtomicBoolean checking = new AtomicBoolean();
    private Typeface regular;
    private Typeface bold;
    private Typeface extra;
    private Resources pageWords;
    private LinearLayout body;
    private LinearLayout pointsCard;
    private LinearLayout tasks;
    private LinearLayout guestPanel;
    private TextView heading;
    private TextView subtitle;
    private TextView cardTitle;
    private TextView balance;
    private TextView cardNote;
    private TextView status;
    private TextView refresh;
    private TextView guestLogin;
    private TextView languageSwitch;
    private View root;
    private PageAdmissionGate admission;
    private Dialog signIn;
    private String language = "en-US";
    /**
     * Written by closeClient and by load's install block, both under the fragment's monitor, and
     * read without the lock elsewhere; comparisons like client == c confirm a result belongs to
     * the client still installed.
     */
    private volatile ViewerPointsClient client;
    private AutoCloseable observer;
    /**
     * True from onResume until onPause or onDestroyView; closing is set once in onDestroy and
     * never cleared.
     */
    private volatile boolean visible;
    private volatile boolean closing;
    // While visible, re-checks the loaded client in the background and drops stale rewards.
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            // Returning here also skips the postDelayed below, so the loop ends until onResume
            // posts it again.
            if (!visible || closing || !isAdded()) return;
            ViewerPointsClient c = client;
            if (c != null && checking.compareAndSet(false, true)) {
                // Tags are taken before the hand-off, so a failure reported later is judged
                // against the state at the time of the check, not at the time of the report.
                long g = generation.get();
                long r = SessionPairChanges.revision();
                worker.execute(() -> {
                    try {
                        c.checkLocalCurrent();
                    } catch (Exception e) {
                        ui.post(() -> {
                            // Only tears down if the same load, session and client are still in
                            // place; otherwise a newer load has replaced this client, and clearing
                            // would wipe its rewards.
                            if (current(g, r) && client == c) {
                                // Bumping the generation also invalidates any posted result still
                                // tied to this client.
                                generation.incrementAndGet();
                                closeClient();
                                clear();
                                status.setText(word(
                                        "Refresh to see current rewards.",
                                        "刷新以查看当前奖励。",
                                        "Actualiza para ver las recompensas.",
                                        "Atualize para ver as recompensas."
                                ));
                                refresh.setVisibility(View.VISIBLE);
                            }
                        });
                    } finally {
                        // Reset in finally so that success and failure alike let the next tick
                        // check again.
                        checking.set(false);
                    }
                });
            }
            // Reschedules every 750 ms whether or not a check started, so a slow check just causes
            // ticks to be skipped.
            ui.postDelayed(this, 750);
        }
    };

    public static ViewerRewardsFragment newInstance() {
        return new ViewerRewardsFragment();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Fonts and the admission gate are created once per fragment instance and reused across
        // every resume and pause.
        Activity a = requireActivity();
        regular = Typeface.createFromAsset(a.getAssets(), "fonts/Manrope-Regular.ttf");
        bold = Typeface.createFromAsset(a.getAssets(), "fonts/Manrope-Bold.ttf");
        extra = Typeface.createFromAsset(a.getAssets(), "fonts/Manrope-ExtraBold.ttf");
        admission = new PageAdmissionGate(a);
        // The generation bump and client close happen directly in the callback. Only the view work
        // is posted to the main thread, where admission restarts if the page is still showing.
        observer = SessionPairChanges.observe(() -> {
            generation.incrementAndGet();
            closeClient();
            ui.post(() -> {
                if (!visible || closing) return;
                clear();
                beginAdmission();
            });
        });
    }

    @Override public View onCreateView(LayoutInflater i, ViewGroup c, Bundle s) {
        // The whole tree comes from build(); the inflater and container are not used.
        root = build();
        return root;
    }

    @Override public void onResume() {
        super.onResume();
        visible = true;
        // Admission starts before the poll loop; poll does nothing until load installs a client.
        beginAdmission();
        ui.post(poll);
    }

    @Override public void onPause() {
        // visible goes false first so queued callbacks bail out. The generation bump then
        // invalidates in-flight work, and the balance and tasks are cleared so stale rewards
        // aren't shown on return.
        visible = false;
        admission.stop();
        ui.removeCallbacks(poll);
        generation.incrementAndGet();
        closeClient();
        dismissSignIn();
        clear();
        super.onPause();
    }

    @Override public void onDestroyView() {
        // Like onPause, but the views are left alone because they are being dropped; root = null
        // makes beginAdmission return early and current() fail.
        visible = false;
        ui.removeCallbacks(poll);
        generation.incrementAndGet();
        closeClient();
        dismissSignIn();
        root = null;
        super.onDestroyView();
    }

    @Override public void onDestroy() {
        // closing is set before resources are released, so any callback still racing sees it.
        // shutdownNow interrupts a running worker job and discards queued ones.
        closing = true;
        if (admission != null) admission.close();
        closeClient();
        if (observer != null) try { observer.close(); } catch (Exception ignored) {}
        worker.shutdownNow();
        super.onDestroy();
    }

    private void beginAdmission() {
        // Needs a built view. It resets to the account layout with a loading message, then waits
        // for the gate: ready leads to load(), otherwise an error with the refresh button.
        if (!visible || closing || !isAdded() || root == null) return;
        clear();
        showAccountLayout();
        refresh.setVisibility(View.GONE);
        status.setText(word(
                "Loading rewards…",
                "正在加载奖励…",
                "Cargando recompensas…",
                "Carregando recompensas…"
        ));
        admission.start(ready -> {
            // The gate may answer after a pause, so the visibility guards are checked again here.
            if (!visible || closing || !isAdded()) return;
            if (ready) load();
            else {
                status.setText(word(
                        "Rewards unavailable. Please try again.",
                        "奖励暂不可用，请重试。",
                        "Recompensas no disponibles. Inténtalo de nuevo.",
                        "Recompensas indisponíveis. Tente novamente."
                ));
                refresh.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Callers bump the generation before calling this. Because this method and load's install
     * block share the fragment's monitor, a new client is either installed first and closed here,
     * or load sees the stale generation and closes it itself.
     */
    private synchronized void closeClient() {
        ViewerPointsClient old = client;
        // The field is nulled before close so that later reads see null, not a client that is
        // shutting down.
        client = null;
        if (old != null) old.close();
    }

    // True while the page, its activity, the load generation and the session are all unchanged.
    private boolean current(long g, long r) {
        Activity a = getActivity();
        // admission.ready() is part of the test, so a gate that stops admitting also invalidates
        // pending results.
        return visible && !closing && isAdded() && root != null && admission.ready()
                && a != null && !a.isFinishing()
                && !a.isDestroyed()
                && generation.get() == g
                && SessionPairChanges.revision() == r;
    }

    /**
     * Builds the page programmatically, sized in dp; the guest views start hidden and are shown
     * only by renderGuest.
     */
    private View build() {
        Activity activity = requireActivity();
        FrameLayout page = new FrameLayout(activity);
        page.setBackgroundColor(0xfff7f6fa);
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        // -1 is MATCH_PARENT for both width and height.
        page.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(24), dp(24), dp(24), dp(24));
        scroll.addView(body);

        heading = text("", 24, ViewerUi.INK, bold);
        // setAccessibilityHeading exists from API 28 onward.
        if (Build.VERSION.SDK_INT >= 28) heading.setAccessibilityHeading(true);
        body.addView(heading);
        subtitle = text("", 15, 0xff756d7c, regular);
        add(body, subtitle, 8, 0);

        pointsCard = new LinearLayout(activity);
        pointsCard.setOrientation(LinearLayout.VERTICAL);
        pointsCard.setPadding(dp(16), dp(16), dp(16), dp(16));
        pointsCard.setBackground(ViewerUi.surface(activity, ViewerUi.CINEMA, 16));
        add(body, pointsCard, 24, 0);
        cardTitle = text("", 13, 0xffdecfde, regular);
        pointsCard.addView(cardTitle);
        // "—" is the same placeholder that clear() restores.
        balance = text("—", 36, 0xffffffff, extra);
        add(pointsCard, balance, 8, 0);
        cardNote = text("", 13, 0xffdecfde, regular);
        add(pointsCard, cardNote, 8, 0);

        status = text("", 13, 0xff756d7c, regular);
        add(body, status, 24, 0);
        tasks = new LinearLayout(activity);
        tasks.setOrientation(LinearLayout.VERTICAL);
        add(body, tasks, 8, 0);
        refresh = action("", 0xffede7f2, ViewerUi.INK);
        add(body, refresh, 16, 52);
        // Refresh restarts the whole admission sequence rather than calling load() directly.
        refresh.setOnClickListener(v -> beginAdmission());

        guestPanel = new LinearLayout(activity);
        guestPanel.setOrientation(LinearLayout.VERTICAL);
        guestPanel.setVisibility(View.GONE);
        add(body, guestPanel, 24, 0);
        guestLogin = action("", ViewerUi.ACTION, -1);
        guestLogin.setVisibility(View.GONE);
        add(body, guestLogin, 16, 52);
        guestLogin.setOnClickListener(v -> showSignIn());
        languageSwitch = action("", -1, ViewerUi.INK);
        languageSwitch.setVisibility(View.GONE);
        add(body, languageSwitch, 16, 52);
        languageSwitch.setOnClickListener(v ->
                navigate(InterfaceLanguageActivity.class));
        // Called with null so every label has text before the worker reads the saved language
        // choice.
        applyLanguage(null);
        // Inside LiveRewardsActivity the heading is hidden; applyLanguage passes the title to that
        // activity instead.
        if (activity instanceof LiveRewardsActivity) {
            heading.setVisibility(View.GONE);
            ViewerUi.preparePage(activity, page);
        }
        else ViewerUi.prepareTabPage(activity, page);
        ViewerUi.status(status, false);
        return page;
    }

    /**
     * Resets only the balance and the task rows; status text and visibility are left to callers.
     */
    private void clear() {
        if (balance != null) balance.setText("—");
        if (tasks != null) tasks.removeAllViews();
    }

    private void dismissSignIn() {
        if (signIn != null) {
            signIn.dismiss();
            signIn = null;
        }
    }

    private void navigate(Class<? extends Activity> target) {
        if (!visible || closing || !isAdded()) return;
        Host host = getActivity() instanceof Host ? (Host) getActivity() : null;
        // When hosted, the catalog opens as tab index 1 instead of a new activity; other targets
        // go through the host.
        if (host != null && target == LiveCatalogActivity.class) {
            host.selectViewerTab(1);
        } else if (host != null) host.openViewerActivity(target);
        else startActivity(new Intent(requireContext(), target));
    }

    private void showSignIn() {
        // && binds tighter than ||, so this blocks a second sheet only while one is already
        // showing.
        if (!visible || closing || !isAdded() || !admission.ready()
                || signIn != null && signIn.isShowing()) {
            return;
        }
        // The sheet's action routes through navigate(), so the same visibility guards apply to the
        // email login screen.
        signIn = GuestSignInSheet.show(
                requireActivity(),
                pageWords,
                () -> navigate(NativeEmailLoginActivity.class)
        );
    }

    private void load() {
        if (!visible || closing || !isAdded() || !admission.ready()) return;
        // load takes a fresh generation, so results from an earlier load are dropped. For example,
        // load A runs with g=5 and a refresh starts load B with g=6; A's posted result then fails
        // current() and nothing happens.
        long g = generation.incrementAndGet();
        long r = SessionPairChanges.revision();
        closeClient();
        clear();
        refresh.setVisibility(View.GONE);
        showAccountLayout();
        status.setText(word(
                "Checking rewards…",
                "正在核验奖励…",
                "Comprobando recompensas…",
                "Verificando recompensas…"
        ));
        worker.execute(() -> {
            ViewerPointsClient loaded = null;
            try {
                PageUiLanguage.Choice interfaceLanguage =
                        PageUiLanguage.readOnWorker(requireContext());
                // An unreadable language choice is thrown as a failure and ends on the error
                // message.
                if (!interfaceLanguage.readable) throw new Exception();
                // The viewer counts as a guest when captureSession returns null for the stored
                // pair.
                boolean guestSession =
                        SessionWorkspaceRuntime.captureSession(new AndroidSessionStore(requireContext())
                        .currentPairReader()::read) == null;
                // If the tags went stale while storage was being read, the job ends without
                // posting anything.
                if (!current(g, r)) return;
                if (guestSession) {
                    ui.post(() -> {
                        if (!current(g, r)) return;
                        applyLanguage(interfaceLanguage);
                        clear();
                        renderGuest();
                    });
                    return;
                }
                // The client is given current(g, r) as a callback bound to this load's tags.
                loaded = new ViewerPointsClient(
                        requireContext(),
                        BuildConfig.CATALOG_API_BASE_URL,
                        () -> current(g, r)
                );
                // Checking and installing under the monitor pairs with closeClient, so a client
                // created for a stale load is closed here and never installed.
                synchronized (this) {
                    if (!current(g, r)) {
                        loaded.close();
                        return;
                    }
                    client = loaded;
                }
                JsonObject data = loaded.snapshot(null);
                ViewerPointsClient result = loaded;
                ui.post(() -> {
                    // The snapshot is rendered only if this client is still installed and reports
                    // fresh(); otherwise the checking message stays.
                    if (current(g, r) && client == result && result.fresh()) {
                        applyLanguage(interfaceLanguage);
                        render(data);
                    }
                });
            } catch (Exception failed) {
                // Closes the local client on any failure, including one thrown after it was
                // installed.
                if (loaded != null) loaded.close();
                ui.post(() -> {
                    // The error is shown only if this load is still current; a newer load owns the
                    // page otherwise.
                    if (!current(g, r)) return;
                    closeClient();
                    clear();
                    status.setText(word(
                            "Rewards unavailable. Please try again.",
                            "奖励暂不可用，请重试。",
                            "Recompensas no disponibles. Inténtalo de nuevo.",
                            "Recompensas indisponíveis. Tente novamente."
                    ));
                    refresh.setVisibility(View.VISIBLE);
                });
            }
        });
    }

    /**
     * Restores the signed-in layout and hides every guest control.
     */
    private void showAccountLayout() {
        guestPanel.setVisibility(View.GONE);
        guestLogin.setVisibility(View.GONE);
        languageSwitch.setVisibility(View.GONE);
        pointsCard.setVisibility(View.VISIBLE);
        status.setVisibility(View.VISIBLE);
        tasks.setVisibility(View.VISIBLE);
    }

    /**
     * removeAllViews keeps repeated guest renders from stacking notices.
     */
    private void renderGuest() {
        pointsCard.setVisibility(View.GONE);
        status.setVisibility(View.GONE);
        tasks.setVisibility(View.GONE);
        refresh.setVisibility(View.GONE);
        languageSwitch.setVisibility(View.VISIBLE);
        guestPanel.removeAllViews();
        guestPanel.setVisibility(View.VISIBLE);
        guestLogin.setText(word("Sign in", "登录", "Iniciar sesión", "Entrar"));
        guestLogin.setVisibility(View.VISIBLE);
        TextView notice = text(word(
                "Sign in to see your rewards and tasks.",
                "登录后查看奖励和任务。",
                "Inicia sesión para ver tus recompensas y tareas.",
                "Entre para ver suas recompensas e tarefas."
        ), 15, ViewerUi.INK, regular);
        notice.setPadding(dp(16), dp(16), dp(16), dp(16));
        notice.setBackground(ViewerUi.surface(requireContext(), -1, 16));
        guestPanel.addView(notice, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * The balance comes from "available", and the status line depends on "status" being
     * "PUBLISHED". Task rows are listed either way. For example, a published snapshot with an
     * empty "tasks" array shows the no-tasks string and then only the manage button. Any exception
     * while reading falls back to the short unavailable message.
     */
    private void render(JsonObject data) {
        try {
            clear();
            refresh.setVisibility(View.VISIBLE);
            balance.setText(ViewerPointsClient.text(data, "available"));
            String publication = ViewerPointsClient.text(data, "status");
            JsonArray available = ViewerPointsClient.array(data, "tasks");
            if (!"PUBLISHED".equals(publication)) {
                status.setText(word(
                        "Rewards are currently unavailable.",
                        "奖励当前不可用。",
                        "Las recompensas no están disponibles.",
                        "As recompensas estão indisponíveis."
                ));
            } else {
                status.setText(pageWords.getString(available.size() == 0
                        ? R.string.rw_no_tasks
                        : R.string.ep11_commerce_current_tasks));
            }
            for (JsonElement element : available) {
                JsonObject task = ViewerPointsClient.object(element);
                String type = ViewerPointsClient.text(task, "task_type");
                String state = ViewerPointsClient.text(task, "state");
                TextView row = action(
                        taskName(type) + " · " + taskState(state),
                        -1,
                        ViewerUi.INK
                );
                add(tasks, row, 8, 52);
                // Each row captures its own type and state for the click handler.
                row.setOnClickListener(v -> openTask(type, state));
            }
            // The manage button is added after the task rows every time render succeeds, even when
            // there are no rows.
            addManage();
        } catch (Exception invalid) {
            clear();
            status.setText(word(
                    "Rewards unavailable.",
                    "奖励暂不可用。",
                    "Recompensas no disponibles.",
                    "Recompensas indisponíveis."
            ));
            refresh.setVisibility(View.VISIBLE);
        }
    }

    private void addManage() {
        TextView manage = action(word(
                "Manage points and tasks",
                "管理积分与任务",
                "Gestionar puntos y tareas",
                "Gerenciar pontos e tarefas"
        ), 0xffede7f2, 0xff281d31);
        add(tasks, manage, 12, 52);
        manage.setOnClickListener(v ->
                LiveRewardWalletWorkspaceActivity.open(requireActivity(), "POINTS"));
    }

    private void openTask(String type, String state) {
        // Only IN_PROGRESS tasks of type WATCH or PROFILE navigate; every other pair opens the
        // points wallet directly, without the guards in navigate().
        if (!admission.ready()) return;
        Class<? extends Activity> destination;
        if ("IN_PROGRESS".equals(state) && "WATCH".equals(type)) {
            destination = LiveCatalogActivity.class;
        } else if ("IN_PROGRESS".equals(state) && "PROFILE".equals(type)) {
            destination = LiveProfileActivity.class;
        } else {
            LiveRewardWalletWorkspaceActivity.open(requireActivity(), "POINTS");
            return;
        }
        navigate(destination);
    }

    private void applyLanguage(PageUiLanguage.Choice choice) {
        // MainActivity supplies its own word resources, and the choice is ignored there.
        pageWords = getActivity() instanceof MainActivity
                ? ((MainActivity) requireActivity()).homeWords()
                : PageUiLanguage.resources(requireContext(), choice);
        // word() works from this tag. For example, "pt-BR" selects the Portuguese strings.
        language = pageWords.getConfiguration().getLocales().get(0).toLanguageTag();
        CharSequence title = pageWords.getText(R.string.ep11_commerce_rewards_title);
        heading.setText(title);
        // LiveRewardsActivity receives the title and back label and shows them itself.
        if (getActivity() instanceof LiveRewardsActivity) {
            ((LiveRewardsActivity) getActivity()).setRewardsTitle(
                    title,
                    pageWords.getText(R.string.store_back)
            );
        }
        subtitle.setText(pageWords.getString(R.string.ep11_commerce_rewards_subtitle));
        cardTitle.setText(pageWords.getString(R.string.ep11_commerce_available_points));
        cardNote.setText(pageWords.getString(R.string.ep11_commerce_points_perks));
        refresh.setText(word(
                "Refresh rewards",
                "刷新奖励",
                "Actualizar recompensas",
                "Atualizar recompensas"
        ));
        languageSwitch.setText(word("Language", "语言", "Idioma", "Idioma"));
    }

    /**
     * Any state outside the four listed, including null, reads as "Closed".
     */
    private String taskState(String state) {
        return "CHECK_IN_AVAILABLE".equals(state)
                ? word("Available", "可签到", "Disponible", "Disponível")
                : "IN_PROGRESS".equals(state)
                ? word("In progress", "进行中", "En curso", "Em andamento")
                : "CLAIMABLE".equals(state)
                ? word(
                "Ready to claim",
                "可领取",
                "Listo para reclamar",
                "Pronto para resgatar"
        )
                : "CLAIMED".equals(state)
                ? word("Claimed", "已领取", "Reclamado", "Resgatado")
                : word("Closed", "已结束", "Cerrado", "Encerrado");
    }

    /**
     * Any type outside the four listed falls back to the milestone string resource.
     */
    private String taskName(String type) {
        return "CHECK_IN".equals(type)
                ? word(
                "Check in",
                "签到",
                "Registro diario",
                "Check-in"
        )
                : "WATCH".equals(type)
                ? word(
                "Watch episodes",
                "观看剧集",
                "Ver episodios",
                "Assistir episódios"
        )
                : "REWARD_AD".equals(type)
                ? word(
                "Watch a reward ad",
                "观看奖励广告",
                "Ver anuncio de recompensa",
                "Ver anúncio de recompensa"
        )
                : "PROFILE".equals(type)
                ? word(
                "Complete your profile",
                "完善资料",
                "Completa tu perfil",
                "Complete seu perfil"
        )
                : pageWords.getString(R.string.rw_task_milestone);
    }

    private String word(String en, String zh, String es, String pt) {
        // Matches by prefix. For example, "zh-CN" picks the Chinese text, "es-MX" the Spanish, and
        // "fr-FR" falls through to English.
        return language.startsWith("zh") ? zh : language.startsWith("es") ? es
                : language.startsWith("pt") ? pt : en;
    }

    private TextView text(String value, int sp, int color, Typeface face) {
        TextView out = new TextView(requireContext());
        out.setText(value);
        out.setTextSize(sp);
        out.setTextColor(color);
        out.setTypeface(face);
        // Removing font padding keeps text heights consistent across the three Manrope faces.
        out.setIncludeFontPadding(false);
        return out;
    }

    private TextView action(String value, int fill, int ink) {
        // Returns a Button typed as TextView; a fill or ink of -1 is opaque white.
        Button out = new Button(requireContext());
        out.setAllCaps(false);
        out.setText(value);
        out.setTextSize(15);
        out.setTextColor(ink);
        out.setTypeface(bold);
        out.setGravity(Gravity.CENTER);
        out.setPadding(dp(16), dp(8), dp(16), dp(8));
        out.setBackground(ViewerUi.surface(requireContext(), fill, 14));
        ViewerUi.applyTypography(out);
        return out;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel; at a density of 2.75, dp(24) gives 66.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void add(LinearLayout parent, View child, int topDp, int minimumDp) {
        // Children fill the width and wrap their height. A minimumDp of 0 leaves the minimum
        // height alone, so add(body, refresh, 16, 52) gives a 16 dp top margin and a 52 dp minimum
        // height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        if (minimumDp != 0) child.setMinimumHeight(dp(minimumDp));
        params.topMargin = dp(topDp);
        parent.addView(child, params);
    }
}
