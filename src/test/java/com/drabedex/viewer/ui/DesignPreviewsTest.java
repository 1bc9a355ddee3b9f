/*
 * Walks the design previews the way a user taps through them, starting from the guest profile
 * preview's launcher entry. open finds the activity among this package's launcher entries, checks
 * its label and builds it from a launcher intent. next takes the intent the previous page started,
 * checks its target class and builds that activity from it. Each step's assertions check one
 * visible state, such as a check mark, a card, a title or a child count.
 */
package com.drabedex.viewer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.drabedex.viewer.CareViews;
import com.drabedex.viewer.R;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The design previews, walked as they open one another from the guest profile preview
 * (settings, language and region, Discover, Detail, Episodes, Paywall, Episode unlocked, Library),
 * and the content-unavailable preview.
 */
@RunWith(ViewerTestRunner.class)
public final class DesignPreviewsTest {
    @Test
    public void walksThePreviewsFromTheGuestProfile() {
        GuestProfileDesignPreviewActivity profile = open(GuestProfileDesignPreviewActivity.class);

        profile.findViewById(R.id.guest_settings_preview_entry).performClick();
        SettingsDesignPreviewActivity settings = next(profile, SettingsDesignPreviewActivity.class);
        // The expected text formats the version label with this debug build's version name, so it
        // must change whenever that name does.
        assertEquals(settings.getString(R.string.settings_preview_version, "0.1.163-debug"),
                CareViews.text(settings, R.id.settings_preview_version));
        settings.findViewById(R.id.settings_preview_language).performClick();
        LanguageRegionDesignPreviewActivity language = next(settings, LanguageRegionDesignPreviewActivity.class);
        assertEquals(View.VISIBLE, language.findViewById(R.id.language_english_check).getVisibility());
        assertEquals(View.GONE, language.findViewById(R.id.language_spanish_check).getVisibility());

        // Each branch starts again from the profile, because next takes the profile's started
        // intents off its queue one at a time; this is the second one, after settings.
        profile.findViewById(R.id.guest_discover_tab).performClick();
        DiscoverActivity discover = next(profile, DiscoverActivity.class);
        ((EditText) discover.findViewById(R.id.discover_search)).setText("moon");
        assertEquals(View.GONE, discover.findViewById(R.id.heiress_card).getVisibility());
        assertEquals(View.VISIBLE, discover.findViewById(R.id.moonbound_card).getVisibility());
        ((EditText) discover.findViewById(R.id.discover_search)).setText("");
        discover.findViewById(R.id.heiress_card).performClick();
        DetailActivity detail = next(discover, DetailActivity.class);
        detail.findViewById(R.id.detail_all_episodes).performClick();
        EpisodesActivity episodes = next(detail, EpisodesActivity.class);
        episodes.findViewById(R.id.episodes_range_2).performClick();
        LinearLayout grid = episodes.findViewById(R.id.episodes_grid);
        // After the second range is chosen, the grid must hold a first row with at least one cell.
        assertTrue(grid.getChildCount() > 0 && ((ViewGroup) grid.getChildAt(0)).getChildCount() > 0);

        // Calling next on detail again works because the episodes intent was already taken from
        // detail's queue.
        detail.findViewById(R.id.detail_episode_14).performClick();
        PaywallPreviewActivity paywall = next(detail, PaywallPreviewActivity.class);
        paywall.findViewById(R.id.paywall_coin_option).performClick();
        assertEquals(paywall.getString(R.string.paywall_balance_title), CareViews.text(paywall, R.id.paywall_title));
        // A long press, not a click, on the paywall title opens the episode-unlocked preview.
        paywall.findViewById(R.id.paywall_title).performLongClick();
        EpisodeUnlockedPreviewActivity unlocked = next(paywall, EpisodeUnlockedPreviewActivity.class);
        assertTrue(CareViews.shows(unlocked, unlocked.getString(R.string.episode_unlocked_preview_title)));

        // Library is the profile's third started intent, after settings and Discover.
        profile.findViewById(R.id.guest_library_tab).performClick();
        LibraryPreviewActivity library = next(profile, LibraryPreviewActivity.class);
        library.findViewById(R.id.library_toggle).performClick();
        assertEquals(3, ((ViewGroup) library.findViewById(R.id.library_cards)).getChildCount());
    }

    @Test
    public void showsTheUnavailableDrama() {
        ContentUnavailablePreviewActivity page = open(ContentUnavailablePreviewActivity.class);
        assertTrue(CareViews.shows(page, page.getString(R.string.content_unavailable_headline)));
        assertTrue(!page.findViewById(R.id.content_unavailable_help).isEnabled());
    }

    /** The preview as its own launcher entry opens it; the entry's label says it is a design preview. */
    private static <T extends Activity> T open(Class<T> type) {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        ResolveInfo entry = packages.queryIntentActivities(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName()), 0)
                .stream().filter(found -> found.activityInfo.name.equals(type.getName())).findFirst().orElseThrow();
        assertTrue(entry.loadLabel(packages).toString().endsWith("(design preview)"));
        T page = Robolectric.buildActivity(type, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(entry.activityInfo.packageName, entry.activityInfo.name)).setup().get();
        ViewerWait.until("the page language", () -> true);
        return page;
    }

    /** The activity that {@code from} started last, built from that very intent. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails with the wrong class name when the tap started another page; when nothing was
        // started, the null intent throws instead.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T page = Robolectric.buildActivity(type, intent).setup().get();
        ViewerWait.until("the page language", () -> true);
        return page;
    }
}
