/*
 * Hosts the favorites fragment in a plain frame container and turns the fragment's tab choices
 * into switches to other activities.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.drabedex.viewer.R;

public final class LiveFavoritesActivity extends FragmentActivity implements LiveFavoritesFragment.Navigation {
    private static final String TAG = "favorites-entry-fragment";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.viewer_legacy_fragment_container);
        setContentView(container);

        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                .add(container.getId(), LiveFavoritesFragment.newInstance(), TAG)
                .commitNow();
        }
    }

    @Override public void selectTab(int tab) {
        if (tab == 0) {
            finish();
            return;
        }
        // Tab 1 is the catalog, 2 rewards, 3 this page (ignored), and any other value Me; this
        // activity finishes after starting the target.
        Class<? extends Activity> target = tab == 1
            ? LiveCatalogActivity.class
            : tab == 2 ? LiveRewardsActivity.class
            : tab == 3 ? LiveFavoritesActivity.class : LiveMeActivity.class;
        if (target == LiveFavoritesActivity.class) return;
        startActivity(new Intent(this, target));
        finish();
    }
}
