/*
 * Signs in a member, opens the store on its coin offer, and waits until the status reads ready,
 * buy is enabled and a 380-coin count is shown. Buying runs the billing flow, and the status must
 * then read cancelled with buy enabled again. The server must hold zero coins for the member
 * afterward. Restore is then reached through the more and restore buttons. Its check must report
 * that there is nothing to restore.
 */
package com.drabedex.viewer.ui;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.drabedex.viewer.MoneyViews;
import com.drabedex.viewer.R;
import com.drabedex.viewer.ViewerMember;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;
import com.drabedex.viewer.stub.server.MoneyState;
import com.drabedex.viewer.stub.server.ViewerStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The coin pack through Google Play, which answers unpaid here, so the purchase ends
 * cancelled and grants nothing; then a restore that finds nothing to restore.
 */
@RunWith(ViewerTestRunner.class)
public final class StoreTest {
    @Test
    public void unpaidCoinPackEndsCancelledAndRestoreFindsNothing() throws Exception {
        ViewerMember ann = ViewerMember.signIn("Ann");
        LiveStoreActivity store = Robolectric.buildActivity(LiveStoreActivity.class,
                MoneyViews.opened(parent -> LiveStoreActivity.open(parent, "COINS"))).setup().get();
        // All three conditions must hold together, since the status can read ready before the
        // offer's coin count or the buy button are in place.
        ViewerWait.until("the coin pack offer", () -> status(store, R.id.store_status).equals(store.getString(R.string.store_ready))
                && store.findViewById(R.id.store_buy).isEnabled()
                && MoneyViews.shows(store, store.getString(R.string.store_coin_count, "380")));

        store.findViewById(R.id.store_buy).performClick();
        // Buy being enabled again, along with the cancelled status, shows the purchase attempt has
        // fully ended.
        ViewerWait.until("the purchase left unpaid", () -> status(store, R.id.store_status)
                .equals(store.getString(R.string.store_cancelled)) && store.findViewById(R.id.store_buy).isEnabled());
        // Reads the member's balance straight from the stub's money state, so the screen alone
        // can't pass the check.
        assertEquals(0, MoneyState.of(ViewerStubServer.state()).coins(ann.account.userId));

        // The three presses must come in this order: more reveals restore, restore opens its
        // screen, and check starts the lookup.
        store.findViewById(R.id.store_more).performClick();
        store.findViewById(R.id.store_restore).performClick();
        store.findViewById(R.id.restore_check).performClick();
        ViewerWait.until("nothing to restore", () -> store.findViewById(R.id.restore_screen).isShown()
                && status(store, R.id.restore_status).equals(store.getString(R.string.store_restore_empty)));
    }

    /**
     * The view under id is cast to TextView, so both ids passed here must be text views.
     */
    private static String status(LiveStoreActivity store, int id) {
        return ((TextView) store.findViewById(id)).getText().toString();
    }
}
