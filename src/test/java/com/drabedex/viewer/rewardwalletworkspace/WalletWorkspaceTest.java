/*
 * Opens LiveRewardWalletWorkspaceActivity in its WALLET section for a new member and follows its
 * links. "More" leads to an assets page and the purchase title to a purchases page. Each link's
 * intent is pulled from the wallet's shadow and launched as its own activity. Every check waits
 * for text showing a zero or empty state.
 */
package com.drabedex.viewer.rewardwalletworkspace;

import static com.drabedex.viewer.MoneyViews.click;
import static com.drabedex.viewer.MoneyViews.offers;
import static com.drabedex.viewer.MoneyViews.shows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.drabedex.viewer.MoneyViews;
import com.drabedex.viewer.R;
import com.drabedex.viewer.ViewerMember;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** A new member's wallet: coins and their history, the assets in detail, and purchases. */
@RunWith(ViewerTestRunner.class)
public final class WalletWorkspaceTest {
    @Test
    public void newMemberSeesAnEmptyWalletAssetsAndPurchases() throws Exception {
        ViewerMember.signIn("Ann");
        LiveRewardWalletWorkspaceActivity wallet = page(MoneyViews.opened(
                parent -> LiveRewardWalletWorkspaceActivity.open(parent, "WALLET")));
        // A new member's balance renders as "0", alongside the updated notice and an empty
        // history.
        ViewerWait.until("the coin balance and history", () -> shows(wallet, "0")
                && shows(wallet, wallet.getString(R.string.wallet_page_updated))
                && shows(wallet, wallet.getString(R.string.rw_no_entries)));

        click(wallet.getWindow().getDecorView(), wallet.getString(R.string.wallet_page_more));
        // getNextStartedActivity removes the intent it returns, so the later call yields only the
        // purchases intent.
        LiveRewardWalletWorkspaceActivity assets = page(shadowOf(wallet).getNextStartedActivity());
        View root = assets.getWindow().getDecorView();
        // The assets page shows nothing to check until its read button is pressed.
        click(root, assets.getString(R.string.rw_read_wallet));
        // The points balance is formatted with "POINTS", "0" and "POINT", and no VIP entry exists.
        ViewerWait.until("the assets", () -> shows(assets, assets.getString(R.string.rw_asset_balance, "POINTS", "0", "POINT"))
                && shows(assets, assets.getString(R.string.rw_no_vip)));
        // The history label is formatted with "COINS", and that history is empty.
        click(root, assets.getString(R.string.rw_history, "COINS"));
        ViewerWait.until("the coin history", () -> shows(assets, assets.getString(R.string.rw_no_entries)));

        // The wallet page is still alive after launching the assets page, so its purchase link can
        // still be clicked.
        click(wallet.getWindow().getDecorView(), wallet.getString(R.string.purchase_title));
        LiveRewardWalletWorkspaceActivity purchases = page(shadowOf(wallet).getNextStartedActivity());
        ViewerWait.until("the purchases", () -> shows(purchases, purchases.getString(R.string.purchase_empty))
                && offers(purchases.getWindow().getDecorView(), purchases.getString(R.string.purchase_refresh)));
    }

    /**
     * Builds the activity for the intent and runs setup(), which creates, starts and resumes it.
     */
    private static LiveRewardWalletWorkspaceActivity page(Intent intent) {
        return Robolectric.buildActivity(LiveRewardWalletWorkspaceActivity.class, intent).setup().get();
    }
}
