/*
 * Builds a scrollable sign-in dialog in code and hands it to EpisodePlaybackSheet to show. A
 * non-null episode label selects the episode variant, whose title and dismiss text differ and
 * whose body is the label itself; otherwise the generic guest texts are used. It returns null when
 * the host is finishing or destroyed, so callers must handle a null dialog. The email button
 * dismisses the dialog, then runs the caller's callback.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drabedex.viewer.R;

public final class GuestSignInSheet {
  private GuestSignInSheet() {}

  public static Dialog show(Activity host, Resources resources, Runnable email) {
    return show(host, resources, null, email);
  }

  public static Dialog show(Activity host, Resources resources, String episodeLabel,
      Runnable email) {
    if (host.isFinishing() || host.isDestroyed()) return null;
    // Strings come from the given resources when supplied, otherwise from the host's own
    // resources.
    Resources text = resources != null ? resources : host.getResources();
    boolean episodeSignIn = episodeLabel != null;
    Dialog dialog = new Dialog(host);
    ScrollView scroll = new ScrollView(host);
    LinearLayout body = new LinearLayout(host);
    body.setOrientation(LinearLayout.VERTICAL);
    int pad = ViewerUi.dp(host, 24f);
    body.setPadding(pad, pad, pad, pad);
    scroll.addView(body);
    TextView title = new TextView(host);
    title.setText(text.getString(episodeSignIn ? R.string.ep11_playback_sign_in_to_unlock
        : R.string.guest_sign_in_title));
    title.setTextSize(24);
    title.setTextColor(ViewerUi.INK);
    title.setTypeface(Typeface.createFromAsset(host.getAssets(), "fonts/Manrope-Bold.ttf"));
    // Heading semantics are set only on API 28 and later.
    if (android.os.Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
    add(body, title, 0);
    TextView copy = new TextView(host);
    copy.setText(episodeSignIn ? episodeLabel : text.getString(R.string.guest_sign_in_body));
    copy.setTextSize(15);
    copy.setTextColor(ViewerUi.INK);
    copy.setTypeface(Typeface.createFromAsset(host.getAssets(), "fonts/Manrope-Regular.ttf"));
    add(body, copy, 8);
    Button emailButton = button(host, text.getString(R.string.guest_sign_in_email));
    emailButton.setBackgroundResource(R.drawable.coin_confirm_state);
    ViewerUi.stylePrimary(emailButton);
    emailButton.setTypeface(title.getTypeface());
    add(body, emailButton, 24);
    // The dialog is dismissed before the callback runs, so the sheet is closed by the time sign-in
    // starts.
    emailButton.setOnClickListener(ignored -> { dialog.dismiss(); email.run(); });
    Button dismiss = button(host, text.getString(episodeSignIn
        ? R.string.ep11_playback_back_to_episode : R.string.guest_sign_in_continue));
    dismiss.setTextColor(ViewerUi.ACTION);
    dismiss.setBackgroundColor(Color.TRANSPARENT);
    dismiss.setTypeface(title.getTypeface());
    add(body, dismiss, 8);
    dismiss.setOnClickListener(ignored -> dialog.dismiss());
    ViewerUi.applyTypography(body);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(scroll);
    EpisodePlaybackSheet.show(dialog, scroll);
    return dialog;
  }

  private static Button button(Activity host, String text) {
    Button button = new Button(host);
    button.setAllCaps(false);
    button.setText(text);
    button.setTextSize(15);
    button.setMinHeight(ViewerUi.dp(host, 48f));
    // Clearing the tint and the state-list animator leaves the assigned background as set, without
    // the default press elevation.
    button.setBackgroundTintList(null);
    button.setStateListAnimator(null);
    return button;
  }

  private static void add(LinearLayout parent, View child, int topDp) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // The margin is given in dp and converted to pixels; the title passes 0, and the later views
    // pass 8 or 24.
    params.topMargin = ViewerUi.dp(parent, topDp);
    parent.addView(child, params);
  }
}
