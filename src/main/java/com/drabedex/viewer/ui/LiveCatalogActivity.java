/*
 * Hosts the catalogue fragment in a container built in code, passing the launching intent's
 * search-page flag.
 */
package com.drabedex.viewer.ui;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.drabedex.viewer.R;

/** Hosts the catalogue page fragment. */
public final class LiveCatalogActivity extends FragmentActivity {
    public static final String EXTRA_SEARCH_PAGE = "search_page";

    private static final String TAG = "catalog-entry-fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.viewer_legacy_fragment_container);
        setContentView(container);
        // On recreation the fragment manager restores the tagged fragment, so adding it again
        // would duplicate it.
        if (savedInstanceState == null) {
            boolean searchPage = getIntent().getBooleanExtra(EXTRA_SEARCH_PAGE, false);
            getSupportFragmentManager().beginTransaction()
                    .add(container.getId(), LiveCatalogFragment.create(searchPage), TAG)
                    .commitNow();
        }
    }
}
