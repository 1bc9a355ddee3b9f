/*
 * Shows the user's saved favorites in a tab page, reading them on a one-thread background worker
 * once a page admission gate approves the session. onResume starts admission, whose approval calls
 * load; load runs the read on the worker and posts the snapshot back to render, which builds one
 * row per item, and each row's remove button runs removeFavorite through the same worker. Every
 * request takes a new generation number, and UI-thread callbacks act only while valid() finds that
 * number still current, so pausing, a session change or a newer request drops older results. Page
 * text comes from pageWords(), which prefers the host's words or the language read on the worker.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.drabedex.viewer.R;
import com.drabedex.viewer.data.FavoriteCatalogClient;
import com.drabedex.viewer.data.VerifiedOwnerFavoritesRead;
import com.drabedex.viewer.databinding.ActivityLiveFavoritesBinding;
import com.drabedex.viewer.preferences.BrowseMarketPreference;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.security.ViewerFavoritesRuntime;

import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class LiveFavoritesFragment extends Fragment {
  /**
   * Implemented by a host activity to switch tabs; select() ignores tab taps when the host does
   * not implement it.
   */
  public interface Navigation { void selectTab(int index); }

  /**
   * Non-null only between onCreateView and onDestroyView; methods that can run after the view is
   * gone check it first.
   */
  private ActivityLiveFavoritesBinding binding;
  /**
   * One thread with a one-slot queue, so a submit while one task runs and another waits is
   * rejected, which load and removeFavorite turn into an unavailable message. The executor
   * outlives view recreation and is shut down only in onDestroy.
   */
  private final ThreadPoolExecutor worker =
      new ThreadPoolExecutor(
          1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(1));

  /**
   * Created lazily by the first beginAdmission and discarded in onDestroyView; loads and the
   * navigation buttons act only while it reports ready().
   */
  private PageAdmissionGate admission;
  /**
   * Created on the worker thread by the first load and reused afterwards; cancelRead stops it but
   * keeps the object.
   */
  private VerifiedOwnerFavoritesRead reader;
  private AutoCloseable sessionObservation;
  /**
   * Most recently submitted worker task, which cancelRead interrupts.
   */
  private Future<?> pending;
  /**
   * Request counter incremented by each load, removal, pause and session change, so a callback
   * carrying an older number fails valid(); for example a load takes 5, the user pauses (6), and
   * the late result for 5 is discarded.
   */
  private long generation;
  /**
   * Cycle of the last snapshot actually presented; loading more passes it back to the reader
   * instead of activating a new cycle.
   */
  private long displayedCycle;
  /**
   * Kept so a second tap does not open another sheet and so onPause can dismiss it.
   */
  private Dialog guestSignInSheet;
  /**
   * True between onResume and onPause; gates loads, navigation and every UI-thread callback.
   */
  private boolean visible;
  /**
   * Resources for the language read on the worker, consulted by pageWords only outside
   * MainActivity.
   */
  private Resources selectedWords;

  public static LiveFavoritesFragment newInstance() { return new LiveFavoritesFragment(); }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saved) {
    // Under MainActivity the tab's own inflater is used; any other host inflates with the one
    // passed in.
    binding = ActivityLiveFavoritesBinding.inflate(
        getActivity() instanceof MainActivity
            ? ((MainActivity) requireActivity()).tabInflater(inflater)
            : inflater,
        parent,
        false);
    binding.favoritesFooter.setVisibility(View.GONE);
    ViewerUi.prepareTabPage(requireActivity(), binding.getRoot());
    ViewerUi.status(binding.favoritesStatus, false);
    // Runs a full refresh that starts a new cycle, rather than paging.
    binding.favoritesRead.setOnClickListener(ignored -> load(false));
    binding.favoritesHistoryDisabled.setEnabled(true);
    // History opens only once admission is ready; the same listener serves the regular and the
    // guest history buttons.
    View.OnClickListener openHistory = ignored -> {
      if (visible && admission != null && admission.ready()) {
        startActivity(new Intent(requireContext(), LiveHistoryActivity.class));
      }
    };
    binding.favoritesHistoryDisabled.setOnClickListener(openHistory);
    binding.favoritesGuestHistory.setOnClickListener(openHistory);
    // Requests the next page of the cycle currently on screen.
    binding.favoritesMore.setOnClickListener(ignored -> load(true));
    binding.favoritesChooseMarket.setOnClickListener(ignored -> {
      if (visible && admission != null && admission.ready()) {
        startActivity(new Intent(requireContext(), BrowseMarketActivity.class));
      }
    });
    binding.favoritesSignInDisabled.setEnabled(true);
    binding.favoritesSignInDisabled.setOnClickListener(ignored -> {
      // Ignored while paused, before admission is ready, or while the sheet from an earlier tap is
      // still showing.
      if (!visible || admission == null || !admission.ready()
          || guestSignInSheet != null && guestSignInSheet.isShowing()) {
        return;
      }
      guestSignInSheet =
          GuestSignInSheet.show(
              requireActivity(),
              pageWords(),
              () ->
                  startActivity(
                      new Intent(requireContext(), NativeEmailLoginActivity.class)));
    });
    binding.liveFavoritesWordFavoritesLoginNotice.setVisibility(View.GONE);
    GradientDrawable signInAction = new GradientDrawable();
    signInAction.setColor(ViewerUi.ACTION);
    // Corner radius is 14dp converted to pixels by screen density, for example 28px at density 2.
    signInAction.setCornerRadius(14 * getResources().getDisplayMetrics().density);
    binding.favoritesSignInDisabled.setBackground(signInAction);
    binding.favoritesSignInDisabled.setTextColor(0xffffffff);
    GradientDrawable discoverAction = new GradientDrawable();
    discoverAction.setColor(0xffede7f2);
    discoverAction.setCornerRadius(14 * getResources().getDisplayMetrics().density);
    binding.favoritesDiscoverAction.setBackground(discoverAction);
    binding.favoritesDiscoverAction.setTextColor(ViewerUi.INK);
    binding.favoritesDiscoverAction.setFocusable(true);
    // Tab indices passed to the host are 0 for home, 1 for discover, 2 for rewards and 4 for me.
    binding.favoritesDiscoverAction.setOnClickListener(ignored -> select(1));
    binding.favoritesDiscoverTab.setOnClickListener(ignored -> select(1));
    binding.favoritesHomeTab.setOnClickListener(ignored -> select(0));
    binding.favoritesRewardsDisabled.setEnabled(true);
    binding.favoritesRewardsDisabled.setOnClickListener(ignored -> select(2));
    binding.favoritesMeTab.setOnClickListener(ignored -> select(4));
    binding.favoritesStatus.setText(words(R.string.favorites_verifying));
    // The callback is posted to the UI thread before touching fragment state; a change while
    // visible invalidates in-flight requests and restarts admission, which reloads the list on
    // approval.
    sessionObservation =
        SessionPairChanges.observe(
            () ->
                requireActivity()
                    .runOnUiThread(
                        () -> {
                          if (visible) {
                            generation++;
                            beginAdmission();
                          }
                        }));
    return binding.getRoot();
  }

  @Override
  public void onResume() {
    super.onResume();
    visible = true;
    // Page labels are refreshed before admission restarts; admission then loads the list once
    // allowed.
    applyWords();
    beginAdmission();
  }

  @Override
  public void onPause() {
    visible = false;
    if (guestSignInSheet != null) {
      guestSignInSheet.dismiss();
      guestSignInSheet = null;
    }
    // Bumping generation before cancelling means any result already posted to the UI thread fails
    // valid() and is dropped; the page is then reset so a later resume starts from the verifying
    // state.
    generation++;
    cancelRead();
    if (admission != null) {
      admission.stop();
    }
    clear();
    super.onPause();
  }

  /**
   * Resets the page, then asks the gate; an allowed answer starts a full refresh, otherwise the
   * unverified message is shown. The signedIn flag is not used here.
   */
  private void beginAdmission() {
    if (!visible || binding == null) {
      return;
    }
    if (admission == null) {
      admission = new PageAdmissionGate(requireActivity());
    }
    clear();
    admission.start(
        true,
        (allowed, signedIn) -> {
          // The answer may arrive after a pause or detach, and is then ignored.
          if (!visible || !isAdded()) {
            return;
          }
          if (allowed) {
            load(false);
          } else {
            binding.favoritesStatus.setText(words(R.string.favorites_unverified));
          }
        });
  }

  /**
   * replaceNext true fetches the next page of the cycle on screen; false starts a fresh cycle and
   * cancels any read in flight first. The read and more buttons stay disabled until a snapshot is
   * presented or submission fails.
   */
  private void load(boolean replaceNext) {
    if (!visible || binding == null || admission == null || !admission.ready()) {
      return;
    }
    long request = ++generation;
    Activity host = getActivity();
    if (host == null) {
      return;
    }
    Context app = host.getApplicationContext();
    // Captured on the UI thread so a load-more uses the cycle that was displayed when the user
    // asked for more.
    long takeovers = displayedCycle;
    if (!replaceNext) {
      cancelRead();
    }
    binding.favoritesMore.setEnabled(false);
    binding.favoritesStatus.setText(words(R.string.favorites_verifying));
    binding.favoritesRead.setEnabled(false);
    try {
      pending =
          worker.submit(
              () -> {
                // The reader is built on the worker on first use, so its setup runs off the UI
                // thread.
                VerifiedOwnerFavoritesRead read = reader;
                if (read == null) {
                  read = ViewerFavoritesRuntime.create(app);
                  reader = read;
                }
                // Loading more continues the displayed cycle instead of activating a new one.
                long cycle = replaceNext ? takeovers : read.activate();
                // A failing market preference read leaves the market empty, and a null result is
                // also sent as an empty string.
                String market = "";
                try {
                  market = new BrowseMarketPreference(app).read();
                } catch (Exception ignored) {
                }
                // The language tag is sent to refresh either way; the page text switches to it
                // only when the choice is readable and the request is still current.
                PageUiLanguage.Choice ui = PageUiLanguage.readOnWorker(app);
                String language = ui.tag;
                if (ui.readable) {
                  host.runOnUiThread(
                      () -> {
                        if (valid(request)) {
                          selectedWords = PageUiLanguage.resources(requireContext(), ui);
                          applyWords();
                        }
                      });
                }
                VerifiedOwnerFavoritesRead.Snapshot snapshot =
                    replaceNext
                        ? read.loadMore(cycle)
                        : read.refresh(
                            cycle,
                            market == null ? "" : market.toUpperCase(Locale.ROOT),
                            language);
                VerifiedOwnerFavoritesRead owner = read;
                host.runOnUiThread(
                    () -> {
                      if (!valid(request)) {
                        return;
                      }
                      // The reader decides whether this snapshot is still current; only then is it
                      // rendered, its cycle recorded as displayed and the controls re-enabled.
                      if (owner.presentIfCurrent(
                          snapshot, () -> render(snapshot, cycle, request))) {
                        displayedCycle = cycle;
                        binding.favoritesMore.setEnabled(true);
                        binding.favoritesRead.setEnabled(true);
                      }
                    });
              });
    } catch (RuntimeException ignored) {
      // Reached when submit throws, for example with the one-slot queue full or the worker shut
      // down; the page then offers the read button as a retry.
      binding.favoritesStatus.setText(words(R.string.favorites_unavailable));
      binding.favoritesScope.setVisibility(View.VISIBLE);
      binding.favoritesRead.setEnabled(true);
      binding.favoritesMore.setEnabled(true);
    }
  }

  /**
   * Starts from the cleared baseline, and a null snapshot leaves the verifying state. GUEST shows
   * the guest panel, any status other than READY or EMPTY shows the scope area with a
   * scope-required or unavailable message, and READY or EMPTY list the items.
   */
  private void render(VerifiedOwnerFavoritesRead.Snapshot snapshot, long cycle, long request) {
    clear();
    if (snapshot == null) {
      return;
    }
    if (snapshot.status == VerifiedOwnerFavoritesRead.Status.GUEST) {
      binding.favoritesGuest.setVisibility(View.VISIBLE);
      binding.favoritesGuestHistory.setVisibility(View.VISIBLE);
      binding.favoritesStatus.setVisibility(View.GONE);
      return;
    }
    if (snapshot.status != VerifiedOwnerFavoritesRead.Status.READY
        && snapshot.status != VerifiedOwnerFavoritesRead.Status.EMPTY) {
      binding.favoritesScope.setVisibility(View.VISIBLE);
      binding.favoritesStatus.setText(
          words(
              snapshot.status == VerifiedOwnerFavoritesRead.Status.SCOPE_REQUIRED
                  ? R.string.favorites_scope_required
                  : R.string.favorites_unavailable));
      binding.favoritesRead.setEnabled(true);
      return;
    }
    binding.favoritesChips.setVisibility(View.VISIBLE);
    binding.favoritesRows.setVisibility(View.VISIBLE);
    binding.favoritesRows.removeAllViews();
    for (FavoriteCatalogClient.FavoriteItem item : snapshot.items) {
      addFavorite(item, snapshot, cycle, request);
    }
    if (snapshot.items.isEmpty()) {
      binding.favoritesStatus.setText(words(R.string.favorites_empty));
    } else {
      binding.favoritesStatus.setText("");
    }
    // The more button appears only when the reader returned a next cursor.
    binding.favoritesMore.setVisibility(
        snapshot.nextCursor == null ? View.GONE : View.VISIBLE);
  }

  /**
   * Each row captures the snapshot, cycle and request that rendered it, so its remove button can
   * later be checked against what is still current.
   */
  private void addFavorite(
      FavoriteCatalogClient.FavoriteItem item,
      VerifiedOwnerFavoritesRead.Snapshot owner,
      long cycle,
      long request) {
    // Inflated against the rows container for its layout parameters but attached only by addView
    // at the end.
    View row =
        LayoutInflater.from(binding.getRoot().getContext())
            .inflate(R.layout.item_live_favorite, binding.favoritesRows, false);
    TextView title = row.findViewById(R.id.favorite_title);
    TextView synopsis = row.findViewById(R.id.favorite_synopsis);
    TextView episodes = row.findViewById(R.id.favorite_episode_count);
    TextView saved = row.findViewById(R.id.favorite_saved_at);
    title.setText(item.drama.title);
    synopsis.setText(item.drama.synopsis);
    // The count both selects the plural form and fills its placeholder, so 1 uses the singular
    // form.
    episodes.setText(
        pageWords()
            .getQuantityString(
                R.plurals.core_ui_published_episode_count,
                item.drama.publishedEpisodeCount,
                item.drama.publishedEpisodeCount));
    saved.setText(item.favoritedAt == null ? "" : item.favoritedAt);
    // The detail page receives the drama id, market code and locale as extras.
    row.setOnClickListener(
        ignored ->
            startActivity(
                new Intent(requireContext(), LiveCatalogDetailActivity.class)
                    .putExtra("drama_id", item.drama.id)
                    .putExtra("market_code", item.drama.marketCode)
                    .putExtra("locale", item.drama.locale)));
    View remove = row.findViewById(R.id.favorite_remove);
    remove.setContentDescription(
        pageWords().getString(R.string.favorites_remove_accessibility, item.drama.title));
    remove.setOnClickListener(
        ignored -> removeFavorite(owner, item.drama.id, cycle, request));
    binding.favoritesRows.addView(row);
  }

  /**
   * A remove tap counts only if the list it came from is still the current request; any later
   * load, removal or session change turns older rows' buttons into no-ops. The list is cleared
   * while the removal runs on the worker.
   */
  private void removeFavorite(
      VerifiedOwnerFavoritesRead.Snapshot displayed,
      String dramaId,
      long cycle,
      long displayedRequest) {
    if (!valid(displayedRequest)) {
      return;
    }
    Activity host = requireActivity();
    VerifiedOwnerFavoritesRead source = reader;
    // A new generation makes the displayed rows stale and tags this removal's callback.
    long request = ++generation;
    clear();
    binding.favoritesStatus.setText(words(R.string.favorites_remove_sending));
    try {
      pending =
          worker.submit(
              () -> {
                VerifiedOwnerFavoritesRead.Removal result =
                    source.remove(cycle, displayed, dramaId);
                host.runOnUiThread(
                    () -> {
                      if (!valid(request)) {
                        return;
                      }
                      // A confirmed removal is still reported as unknown when the reader says the
                      // result is no longer current; other statuses map to unknown or unavailable.
                      if (result.status == VerifiedOwnerFavoritesRead.RemovalStatus.CONFIRMED) {
                        if (!source.presentRemovalIfCurrent(
                            result, () -> showRemovalResult(R.string.favorites_remove_confirmed))) {
                          showRemovalResult(R.string.favorites_remove_unknown);
                        }
                      } else {
                        showRemovalResult(
                            result.status
                                    == VerifiedOwnerFavoritesRead.RemovalStatus.OUTCOME_UNKNOWN
                                ? R.string.favorites_remove_unknown
                                : R.string.favorites_remove_unavailable);
                      }
                    });
              });
    } catch (RejectedExecutionException ignored) {
      // A rejected submission, for example with the one-slot queue full, reports the removal as
      // unavailable.
      showRemovalResult(R.string.favorites_remove_unavailable);
    }
  }

  /**
   * Shows the outcome with the retry area, hides market choice and relabels the read button, so
   * the next tap reloads the current list through load(false).
   */
  private void showRemovalResult(int message) {
    binding.favoritesStatus.setText(words(message));
    binding.favoritesScope.setVisibility(View.VISIBLE);
    binding.favoritesChooseMarket.setVisibility(View.GONE);
    binding.favoritesRead.setText(words(R.string.favorites_remove_read_current));
  }

  /**
   * Baseline page with no rows, guest or scope areas, market choice shown, status visible with the
   * verifying text and the read button enabled. Does nothing once the view is destroyed.
   */
  private void clear() {
    if (binding == null) {
      return;
    }
    binding.favoritesGuestHistory.setVisibility(View.GONE);
    binding.favoritesGuest.setVisibility(View.GONE);
    binding.favoritesChooseMarket.setVisibility(View.VISIBLE);
    binding.favoritesRead.setText(words(R.string.favorites_read));
    binding.favoritesScope.setVisibility(View.GONE);
    binding.favoritesChips.setVisibility(View.GONE);
    binding.favoritesRows.removeAllViews();
    binding.favoritesMore.setVisibility(View.GONE);
    binding.favoritesStatus.setVisibility(View.VISIBLE);
    binding.favoritesStatus.setText(words(R.string.favorites_verifying));
    binding.favoritesRead.setEnabled(true);
  }

  /**
   * Inside MainActivity the host's words win; selectedWords is only consulted for other hosts.
   */
  private Resources pageWords() {
    if (getActivity() instanceof MainActivity) {
      return ((MainActivity) requireActivity()).homeWords();
    }
    // Outside MainActivity, use the resources selected on the worker, if any.
    return selectedWords == null ? getResources() : selectedWords;
  }

  private String words(int id) {
    return pageWords().getString(id);
  }

  private void applyWords() {
    // Each pair maps a view id to a string id; every listed view must be a TextView, since each is
    // cast before setText.
    int[][] pairs = {
      {R.id.favorites_heading, R.string.favorites_heading},
      {R.id.favorites_guest_history, R.string.library_history_tab},
      {R.id.favorites_guest_title, R.string.favorites_guest_title},
      {R.id.live_favorites_word_favorites_guest_body, R.string.favorites_guest_body},
      {R.id.favorites_discover_action, R.string.library_discover_action},
      {R.id.favorites_sign_in_disabled, R.string.favorites_sign_in_disabled},
      {R.id.favorites_choose_market, R.string.browse_market_open},
      {R.id.favorites_selected, R.string.library_favorites_tab},
      {R.id.favorites_history_disabled, R.string.library_history_tab},
      {R.id.favorites_more, R.string.favorites_more},
    };
    for (int[] pair : pairs) {
      ((TextView) binding.getRoot().findViewById(pair[0])).setText(words(pair[1]));
    }
  }

  /**
   * A posted result is applied only if the page is visible and attached, the view exists, no newer
   * request was made, admission is ready and the session revision is non-negative.
   */
  private boolean valid(long request) {
    return visible
        && isAdded()
        && binding != null
        && request == generation
        && admission != null
        && admission.ready()
        && SessionPairChanges.revision() >= 0;
  }

  /**
   * Interrupts the pending task, purges cancelled tasks from the queue to free its single slot,
   * and stops the reader, keeping the object for reuse.
   */
  private void cancelRead() {
    if (pending != null) {
      pending.cancel(true);
    }
    pending = null;
    worker.purge();
    if (reader != null) {
      reader.stop();
    }
  }

  private void select(int tab) {
    if (getActivity() instanceof Navigation) {
      ((Navigation) getActivity()).selectTab(tab);
    }
  }

  /**
   * Releases view-scoped objects; an exception from closing the session observer is ignored. The
   * worker survives until onDestroy, so a recreated view reuses it.
   */
  @Override
  public void onDestroyView() {
    visible = false;
    cancelRead();
    if (admission != null) {
      admission.close();
    }
    admission = null;
    if (sessionObservation != null) {
      try {
        sessionObservation.close();
      } catch (Exception ignored) {
      }
    }
    sessionObservation = null;
    binding = null;
    super.onDestroyView();
  }

  @Override
  public void onDestroy() {
    // shutdownNow interrupts a running task, and any later submit is rejected.
    worker.shutdownNow();
    super.onDestroy();
  }
}
