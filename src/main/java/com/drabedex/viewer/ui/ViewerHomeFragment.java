/*
 * Shows the Home tab by mounting a RecommendationWorkspace into its layout once the host activity
 * reports admission, then relays pause, resume, stop, visibility, back dismissal and activity
 * results to it. The hosting activity must implement Host, because every cast to Host fails
 * otherwise. The workspace lives and dies with the fragment's view: showHome creates it on first
 * need, and onDestroyView closes and clears it.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.drabedex.viewer.R;
import com.drabedex.viewer.databinding.FragmentHomeBinding;
import com.drabedex.viewer.recommendationworkspace.RecommendationWorkspace;

/** The Home tab — recommendations and the search entry, mounted into the fragment container. */
public final class ViewerHomeFragment extends Fragment {

  /** The activity's Home capabilities. */
  interface Host extends RecommendationWorkspace.GuestAdmissionHost {
    Resources homeWords();

    boolean currentAdmission();

    boolean isHomeUser();

    void openHomeSearch();

    void openHomeChild(Class<? extends Activity> activity);
  }

  private FragmentHomeBinding binding;
  private RecommendationWorkspace recommendations;

  public ViewerHomeFragment() {
    super(R.layout.fragment_home);
  }

  @Override
  public void onViewCreated(View view, Bundle state) {
    super.onViewCreated(view, state);
    binding = FragmentHomeBinding.bind(view);
    ViewerUi.applyTypography(view);
    applyLanguage();
  }

  /** Re-applies the loading label in the host's current interface language. */
  void applyLanguage() {
    // The binding is null before onViewCreated and after onDestroyView, so calls from the host at
    // those times do nothing.
    if (binding == null) {
      return;
    }
    Resources words = ((Host) requireActivity()).homeWords();
    binding.homeLoading.setText(words.getString(R.string.recommendation_loading));
  }

  @Override
  public void onResume() {
    super.onResume();
    if (!isHidden()) {
      showHome();
    }
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    if (recommendations != null) {
      // The workspace counts as visible only while the tab is shown and the fragment is resumed.
      recommendations.setTabVisible(!hidden && isResumed());
    }
    if (!hidden && isResumed()) {
      showHome();
    }
  }

  private void showHome() {
    Host host = (Host) requireActivity();
    // Without admission nothing is mounted; the next resume or unhide tries again.
    if (!host.currentAdmission()) {
      return;
    }
    if (recommendations == null) {
      // currentAdmission is passed as a method reference, so the workspace can recheck admission
      // later instead of keeping only this moment's value.
      recommendations =
          RecommendationWorkspace.mount(
              requireActivity(),
              binding.getRoot(),
              requireActivity().findViewById(R.id.viewer_tab_bar),
              host.homeWords(),
              host::currentAdmission,
              host,
              host.isHomeUser(),
              host::openHomeSearch,
              () -> host.openHomeChild(LiveAccountActivity.class),
              () -> host.openHomeChild(BrowseMarketActivity.class));
    } else {
      // An existing workspace is only made visible and resumed, so it keeps its state.
      recommendations.setTabVisible(true);
      recommendations.onHostResume();
    }
  }

  void pauseRecommendations() {
    if (recommendations != null) {
      recommendations.onHostPause();
    }
  }

  @Override
  public void onPause() {
    pauseRecommendations();
    super.onPause();
  }

  @Override
  public void onStop() {
    if (recommendations != null) {
      recommendations.onHostStop();
    }
    super.onStop();
  }

  boolean dismissActions() {
    // Returns false when no workspace is mounted.
    return recommendations != null && recommendations.dismissActions();
  }

  void forwardActivityResult(int requestCode, int resultCode, Intent data) {
    if (recommendations != null) {
      recommendations.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onDestroyView() {
    if (recommendations != null) {
      // Closed and cleared so the next view gets a workspace built on its own root rather than on
      // the destroyed one.
      recommendations.close();
      recommendations = null;
    }
    binding = null;
    super.onDestroyView();
  }
}
