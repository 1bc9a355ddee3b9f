package com.drabedex.viewer.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.drabedex.viewer.R;
import com.drabedex.viewer.ViewerMember;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;
import com.drabedex.viewer.preferences.UiLanguagePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 8: choose the interface language, for the guest device or for the signed-in account. */
@RunWith(ViewerTestRunner.class)
public final class InterfaceLanguageTest {
    @Test
    public void guestDeviceChoosesSpanish() throws Exception {
        InterfaceLanguageActivity page = choose(R.id.interface_language_spanish);
        assertEquals("es", new UiLanguagePreference(RuntimeEnvironment.getApplication()).read());
    }

    @Test
    public void memberAccountChoosesPortuguese() throws Exception {
        ViewerMember member = ViewerMember.signIn("Idioma");
        choose(R.id.interface_language_portuguese);
        assertEquals("pt-BR", com.drabedex.viewer.preferences.ViewerLanguageState.account(
                RuntimeEnvironment.getApplication(), member.session.accessToken).tag);
    }

    /** Opens the page, picks the row and saves: the page closes once the owner confirmed it. */
    private static InterfaceLanguageActivity choose(int row) {
        InterfaceLanguageActivity page = Robolectric.buildActivity(InterfaceLanguageActivity.class).setup().get();
        ViewerWait.until("the languages", () -> page.findViewById(R.id.interface_language_done).isEnabled());
        page.findViewById(row).performClick();
        page.findViewById(R.id.interface_language_done).performClick();
        ViewerWait.until("the saved language", page::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        return page;
    }
}
