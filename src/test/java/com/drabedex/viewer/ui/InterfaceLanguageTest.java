/*
 * Robolectric tests of the interface language page: a guest saves Spanish on the device, and a
 * member saves Portuguese to the account after a first save is refused. open waits until Done is
 * enabled, and choose clicks a row and Done, then waits for the page to finish with RESULT_OK.
 * otherDeviceChooses posts a language straight to the stub server under a second session of the
 * same account, which sets up the conflict.
 */
package com.drabedex.viewer.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.drabedex.viewer.R;
import com.drabedex.viewer.ViewerMember;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;
import com.drabedex.viewer.network.ViewerHttp;
import com.drabedex.viewer.preferences.UiLanguagePreference;
import com.drabedex.viewer.stub.server.ViewerStubServer;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Choose the interface language, for the guest device or for the signed-in account. */
@RunWith(ViewerTestRunner.class)
public final class InterfaceLanguageTest {
    @Test
    public void guestDeviceChoosesSpanish() throws Exception {
        InterfaceLanguageActivity page = open();
        choose(page, R.id.interface_language_spanish);
        // The guest's choice is stored on the device as the tag es, read back through
        // UiLanguagePreference.
        assertEquals("es", new UiLanguagePreference(RuntimeEnvironment.getApplication()).read());
        // The heading of the finished page already reads in Spanish, so the new language applies
        // before the page closes.
        assertEquals("Idioma de la app", AccountScreens.text(page, R.id.interface_language_heading));
    }

    @Test
    public void memberAccountChoosesPortuguese() throws Exception {
        ViewerMember member = ViewerMember.signIn("Idioma");
        InterfaceLanguageActivity page = open();
        // Another device of the account chooses Chinese meanwhile, so this page's save is refused
        // (409); Retry reloads the account's language.
        otherDeviceChooses(member, "zh-CN");
        // Done is clicked here without choose, because this save is expected to be refused and the
        // page to stay open.
        page.findViewById(R.id.interface_language_portuguese).performClick();
        page.findViewById(R.id.interface_language_done).performClick();
        View retry = page.findViewById(R.id.interface_language_retry);
        ViewerWait.until("the refused save", () -> retry.getVisibility() == View.VISIBLE);
        retry.performClick();
        // Done turns enabled again once Retry has reloaded the account's language.
        ViewerWait.until("the reloaded language", () -> page.findViewById(R.id.interface_language_done).isEnabled());
        // The Chinese heading shows that Retry took up the other device's zh-CN choice.
        assertEquals("应用语言", AccountScreens.text(page, R.id.interface_language_heading));
        choose(page, R.id.interface_language_portuguese);
        // The account's language, read with this member's access token, must now be the tag pt-BR.
        assertEquals("pt-BR", com.drabedex.viewer.preferences.ViewerLanguageState.account(
                RuntimeEnvironment.getApplication(), member.session.accessToken).tag);
    }

    private static InterfaceLanguageActivity open() {
        InterfaceLanguageActivity page = Robolectric.buildActivity(InterfaceLanguageActivity.class).setup().get();
        ViewerWait.until("the languages", () -> page.findViewById(R.id.interface_language_done).isEnabled());
        return page;
    }

    /** Picks the row and saves: the page closes once the owner confirmed it. */
    private static void choose(InterfaceLanguageActivity page, int row) {
        page.findViewById(row).performClick();
        page.findViewById(R.id.interface_language_done).performClick();
        // The page closes itself on a confirmed save, so the wait polls isFinishing rather than a
        // view.
        ViewerWait.until("the saved language", page::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    /** The account's other session saves a language, as the app on another device does. */
    private static void otherDeviceChooses(ViewerMember member, String tag) throws Exception {
        // The second session belongs to the same account under its own device name, so this save
        // comes from a session other than the page's.
        String access = ViewerStubServer.state().openSession(member.account, "another-device").accessToken;
        // The JSON body names the product VIEWER, sends a null expected revision and the given
        // locale tag.
        Request request = new Request.Builder()
                .url(ViewerStubServer.start() + "/v1/account/interface-language/update")
                .header("Authorization", "Bearer " + access)
                .post(RequestBody.create(MediaType.get("application/json"),
                        "{\"product_code\":\"VIEWER\",\"expected_revision\":null,\"ui_locale\":\"" + tag + "\"}"))
                .build();
        // try-with-resources closes the response, and the 200 shows the other device's language is
        // stored before the page tries its own save.
        try (Response response = ViewerHttp.clientBuilder().build().newCall(request).execute()) {
            assertEquals(200, response.code());
        }
    }
}
