/*
 * Standalone screen that hosts LiveMeFragment in a full-screen container and answers its tab
 * requests by switching activities.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.drabedex.viewer.R;

public final class LiveMeActivity extends FragmentActivity implements LiveMeFragment.Navigation {
  public static final String EXTRA_OPEN_SIGN_IN = "open_sign_in";
  private static final String TAG = "me-entry-fragment";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FrameLayout root = new FrameLayout(this);
    root.setId(R.id.viewer_legacy_fragment_container);
    setContentView(root);
    // On recreation the fragment manager restores the fragment, so it is added only on a fresh
    // start; commitNow attaches it before onCreate returns.
    if (savedInstanceState == null) {
      getSupportFragmentManager()
          .beginTransaction()
          .add(root.getId(), LiveMeFragment.newInstance(), TAG)
          .commitNow();
    }
  }

  /**
   * Tab 0 just finishes; 1, 2 and 3 start catalog, rewards or favorites and finish this activity,
   * while any other index maps to this screen and is ignored.
   */
  @Override
  public void selectTab(int index) {
    if (index == 0) {
      finish();
      return;
    }
    Class<? extends Activity> activity =
        index == 1
            ? LiveCatalogActivity.class
            : index == 2
                ? LiveRewardsActivity.class
                : index == 3
                    ? LiveFavoritesActivity.class
                    : LiveMeActivity.class;
    if (activity == LiveMeActivity.class) {
      return;
    }
    startActivity(new Intent(this, activity));
    finish();
  }
}
