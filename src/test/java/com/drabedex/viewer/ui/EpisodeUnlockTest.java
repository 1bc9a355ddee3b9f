/*
 * Tests the paywall path for a member with no coins. The player is opened on episode 6, waits
 * until its unlock control is ready, opens the unlock sheet and follows "Buy coins" to the store.
 * The store's purchase ends unpaid, its result is handed back to the player by hand, and the sheet
 * must show again with the balance still 0. A second case leaves a stray uncommitted journal file
 * in the no-backup directory before the player starts and expects the same coin offer.
 * insufficientSheet polls the latest dialog until the sheet's coin panel shows a price of 40
 * against a balance of 0.
 */
package com.drabedex.viewer.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.drabedex.viewer.MoneyViews;
import com.drabedex.viewer.PlaybackPages;
import com.drabedex.viewer.R;
import com.drabedex.viewer.ViewerMember;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;
import com.drabedex.viewer.stub.server.MoneyState;
import com.drabedex.viewer.stub.server.ViewerStubServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * A new member (no coins) opens a locked episode. The player offers the unlock sheet: the
 * coin offer finds too few coins and no ad is available; "Buy coins" opens the store, whose Google
 * Play purchase ends unpaid; back in the player the sheet shows again, nothing spent.
 */
@RunWith(ViewerTestRunner.class)
public final class EpisodeUnlockTest {
    @Test
    public void newMemberGoesFromThePaywallToTheStoreAndBack() throws Exception {
        ViewerMember ann = ViewerMember.signIn("Ann");
        // MoneyViews.opened turns the launch call into the intent the player is built from: drama,
        // episode 6, market US, locale en-US.
        ActivityController<NativePlaybackActivity> player = Robolectric.buildActivity(NativePlaybackActivity.class,
                MoneyViews.opened(parent -> NativePlaybackActivity.open(parent, "dr_us_midnight_contract",
                        "dr_us_midnight_contract_e006", "US", "en-US", "Midnight Contract", 6, null))).setup();
        NativePlaybackActivity page = player.get();
        View unlock = page.findViewById(R.id.native_playback_unlock);
        // The status must name the 40-coin price and the balance of 0, not only show the control.
        ViewerWait.until("the unlock options", () -> unlock.isShown() && unlock.isEnabled()
                && text(page, R.id.native_playback_status).equals(
                        page.getString(R.string.native_playback_unlock_status_insufficient, "40", "0")));

        unlock.performClick();
        View sheet = insufficientSheet(page);
        // No rewarded ad is on offer, so only the coin route is left.
        assertEquals(page.getString(R.string.reward_unavailable), text(sheet, R.id.reward_state));
        sheet.findViewById(R.id.coin_other).performClick();
        // The store is started for a result, so it is read from the for-result queue and must ask
        // for the COINS product.
        Intent toStore = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals("COINS", toStore.getStringExtra("product"));
        // The player goes to the background, as it would while another screen is in front.
        player.pause().stop();

        ActivityController<LiveStoreActivity> storePage = Robolectric.buildActivity(LiveStoreActivity.class, toStore).setup();
        LiveStoreActivity store = storePage.get();
        ViewerWait.until("the coin pack", () -> store.findViewById(R.id.store_buy).isEnabled()
                && text(store, R.id.store_status).equals(store.getString(R.string.store_ready)));
        store.findViewById(R.id.store_buy).performClick();
        ViewerWait.until("the purchase left unpaid",
                () -> text(store, R.id.store_status).equals(store.getString(R.string.store_cancelled)));
        store.onBackPressed();
        // Robolectric does not route results between separate controllers, so the store's result
        // code and intent are handed to the player here.
        shadowOf(page).receiveResult(toStore, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        // Bringing the player to the front again is what makes it show the sheet anew.
        player.start().resume();

        insufficientSheet(page);
        // Nothing was spent: the stub still holds 0 coins for Ann.
        assertEquals(0, MoneyState.of(ViewerStubServer.state()).coins(ann.account.userId));
        PlaybackPages.close(player, storePage);
    }

    /** A crash in the coin journal's first write left only its uncommitted new file: the offer still shows. */
    @Test
    public void coinOfferShowsAfterAnUnfinishedFirstJournalWrite() throws Exception {
        ViewerMember.signIn("Ben");
        File dir = RuntimeEnvironment.getApplication().getNoBackupFilesDir();
        // A one-byte file under the journal's ".new" name stands for a first write that was never
        // committed; it is written before the player is built so the player finds it at start.
        Files.write(new File(dir, "viewer-coin-unlock-v1.new").toPath(), new byte[] {1});
        ActivityController<NativePlaybackActivity> player = Robolectric.buildActivity(NativePlaybackActivity.class,
                MoneyViews.opened(parent -> NativePlaybackActivity.open(parent, "dr_us_midnight_contract",
                        "dr_us_midnight_contract_e006", "US", "en-US", "Midnight Contract", 6, null))).setup();
        View unlock = player.get().findViewById(R.id.native_playback_unlock);
        ViewerWait.until("the unlock options", () -> unlock.isShown() && unlock.isEnabled());
        unlock.performClick();
        insufficientSheet(player.get());
        PlaybackPages.close(player);
    }

    /** The unlock sheet once its coin offer shows the price against a balance of 0. */
    private static View insufficientSheet(Activity page) {
        // Polls the latest dialog; a missing or closed dialog yields null, so the wait keeps going
        // until a showing dialog holds the coin panel.
        ViewerWait.until("the unlock sheet's coin offer", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            View sheet = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.coin_panel);
            // Both texts must match: the coins-needed state and the amounts formatted as price 40,
            // balance 0.
            return sheet != null && text(sheet, R.id.coin_state).equals(page.getString(R.string.ep11_playback_coins_needed))
                    && text(sheet, R.id.coin_amounts).equals(page.getString(R.string.ep11_playback_coins_amounts, "40", "0"));
        });
        // Safe to read again here, as the wait only ends once this dialog shows.
        return ShadowDialog.getLatestDialog().findViewById(R.id.coin_panel);
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * The View overload reads text inside a dialog's panel, which the Activity overload cannot
     * reach.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
