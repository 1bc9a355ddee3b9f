/*
 * Standalone rewards screen with a top bar and back action above a container holding
 * ViewerRewardsFragment, which sends tab and activity requests back through the Host interface.
 * The bar's title and back label can be replaced through setRewardsTitle.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.drabedex.viewer.R;

public final class LiveRewardsActivity extends FragmentActivity
    implements ViewerRewardsFragment.Host {
  private static final String TAG = "rewards-entry-fragment";

  private ViewerTopBar toolbar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LinearLayout page = new LinearLayout(this);
    page.setOrientation(LinearLayout.VERTICAL);
    toolbar =
        ViewerTopBar.create(
            this,
            getText(R.string.ep11_commerce_rewards_title),
            getText(R.string.store_back),
            ignored -> finish());
    // 16dp horizontal padding for the bar, converted to pixels for this screen.
    int margin = ViewerUi.dp(this, 16);
    toolbar.setPadding(margin, 0, margin, 0);
    page.addView(toolbar, new LinearLayout.LayoutParams(-1, -2));
    FrameLayout content = new FrameLayout(this);
    content.setId(R.id.viewer_legacy_fragment_container);
    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the content frame has height 0 with weight 1,
    // so it fills the space left below the bar.
    page.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
    setContentView(page);
    ViewerUi.preparePage(this, page);
    SafePageInsets.installSystemBars(page);
    // Added only on a fresh start; after recreation the fragment manager's restored fragment is
    // reused.
    if (savedInstanceState == null) {
      getSupportFragmentManager()
          .beginTransaction()
          .add(content.getId(), ViewerRewardsFragment.newInstance(), TAG)
          .commitNow();
    }
  }

  /**
   * Package-private hook that retitles the bar and sets its back button's accessibility label.
   */
  void setRewardsTitle(CharSequence title, CharSequence backDescription) {
    toolbar.setTitle(title);
    toolbar.setBackContentDescription(backDescription);
  }

  @Override
  public void selectViewerTab(int tab) {
    startTab(tab);
  }

  @Override
  public void openViewerActivity(Class<? extends Activity> destination) {
    startActivity(new Intent(this, destination));
  }

  /**
   * Index 2 maps to this screen and is ignored; 1 and 3 open catalog or favorites, any other index
   * opens the Me screen, and each switch finishes this activity afterwards.
   */
  private void startTab(int index) {
    // Tab 0 returns to Home by finishing this activity.
    if (index == 0) {
      finish();
      return;
    }
    Class<? extends Activity> next =
        index == 1
            ? LiveCatalogActivity.class
            : index == 2
                ? LiveRewardsActivity.class
                : index == 3
                    ? LiveFavoritesActivity.class
                    : LiveMeActivity.class;
    if (next == LiveRewardsActivity.class) {
      return;
    }
    startActivity(new Intent(this, next));
    finish();
  }
}
