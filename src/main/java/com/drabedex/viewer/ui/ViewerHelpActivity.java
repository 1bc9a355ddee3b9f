/*
 * Builds the Help hub and its playback subpage entirely in code, and replaces the whole view tree
 * on every render call. The playbackHelp flag picks which page render draws. It survives
 * recreation through the saved state and is cleared by back, by the subpage's back control or by
 * cancel. Each resume queues a language read on the single worker thread. The result is applied on
 * the UI thread only if no pause, later resume or destroy has happened since, and then the current
 * page is redrawn with the new words.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.drabedex.viewer.R;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.supporttickets.SupportTicketActivity;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The viewer Help hub.
 *
 * <p>Its localized sections lead to pending purchases and access help in {@link LiveStoreActivity},
 * Google Play subscription management, and support tickets. The playback explanation is an
 * in-activity subpage.
 *
 * <p>The interface language is read on a worker and applied on the activity's UI thread.
 */
public final class ViewerHelpActivity extends Activity {
  /**
   * Bundle key that carries playbackHelp across recreation, so a restored activity reopens on the
   * same page.
   */
  private static final String STATE_PLAYBACK_HELP = "playbackHelp";
  private static final int CANVAS = 0xfff7f6fa, TEXT = 0xff281d31, MUTED = 0xff756d7c;

  /**
   * A single thread, so language reads run one at a time in the order they were queued; it is shut
   * down in onDestroy.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private Typeface regular, bold, extraBold;
  /**
   * Supplies every label. It starts as the activity's own resources so the first render has text
   * before the worker's read returns, then is swapped for the chosen language's resources.
   */
  private Resources words;
  /**
   * Tag last applied, null when the stored choice was not readable; each new read is compared with
   * it to skip redundant re-renders.
   */
  private String appliedLanguageTag;
  /**
   * languageLoaded lets the first read always apply, even when its tag is null and so equals the
   * initial appliedLanguageTag; destroyed stops late callbacks from touching a torn-down activity.
   */
  private boolean languageLoaded, destroyed;
  /**
   * Request token bumped by every resume and every pause; a worker result is applied only if the
   * token still equals the value its request captured.
   */
  private long languageGeneration;
  /** Whether the playback help subpage is shown instead of the Help hub. */
  private boolean playbackHelp;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    // A fresh start has a null state and opens on the hub.
    playbackHelp = state != null && state.getBoolean(STATE_PLAYBACK_HELP, false);
    getWindow().setStatusBarColor(Color.TRANSPARENT);
    getWindow().setNavigationBarColor(CANVAS);
    getWindow().getDecorView()
        .setSystemUiVisibility(0x00002500 | (Build.VERSION.SDK_INT >= 26 ? 0x00000010 : 0));
    regular = Typeface.createFromAsset(getAssets(), "fonts/Manrope-Regular.ttf");
    bold = Typeface.createFromAsset(getAssets(), "fonts/Manrope-Bold.ttf");
    extraBold = Typeface.createFromAsset(getAssets(), "fonts/Manrope-ExtraBold.ttf");
    words = getResources();
    // This first render uses the default resources; onResume may redraw once the stored language
    // arrives.
    render();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Example: a resume sets the token to 5 and queues a read; if onPause bumps it to 6 before the
    // read finishes, the callback sees 5 != 6 and discards its result.
    long request = ++languageGeneration;
    worker.execute(
        () -> {
          PageUiLanguage.Choice choice = PageUiLanguage.readOnWorker(getApplicationContext());
          // Hops back to the UI thread because words and the view tree are only touched there.
          runOnUiThread(
              () -> {
                // Drops the result if the activity is gone or finishing, or if a pause or a newer
                // resume has superseded this request.
                if (destroyed || isFinishing() || request != languageGeneration) {
                  return;
                }
                String tag = choice.readable ? choice.tag : null;
                // Redraws only on the first result or when the tag differs, so returning from
                // another screen without a language change keeps the current view tree and its
                // scroll position.
                if (!languageLoaded || !Objects.equals(appliedLanguageTag, tag)) {
                  appliedLanguageTag = tag;
                  languageLoaded = true;
                  words = PageUiLanguage.resources(this, choice);
                  render();
                }
              });
        });
  }

  @Override
  protected void onPause() {
    // Invalidates any read still in flight so its result is not applied while paused; the next
    // resume issues a fresh one.
    languageGeneration++;
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    destroyed = true;
    // Interrupts the worker and drops queued reads; a callback that was already posted is still
    // stopped by the destroyed check.
    worker.shutdownNow();
    super.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle state) {
    state.putBoolean(STATE_PLAYBACK_HELP, playbackHelp);
    super.onSaveInstanceState(state);
  }

  @Override
  public void onBackPressed() {
    // Back first leaves the playback subpage and redraws the hub; only from the hub does it fall
    // through to the default, which finishes the activity.
    if (playbackHelp) {
      playbackHelp = false;
      render();
      return;
    }
    super.onBackPressed();
  }

  private int dp(float value) {
    // Multiplies dp by the screen density and rounds to whole pixels; for example 51dp at density
    // 2.75 is 140.25, which gives 140px.
    return Math.round(getResources().getDisplayMetrics().density * value);
  }

  /**
   * Solid rounded rectangle whose corner radius is given in dp and converted here.
   */
  private GradientDrawable shape(int color, int radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radius));
    return drawable;
  }

  private TextView text(int word, int size, int color, Typeface face) {
    TextView view = new TextView(this);
    // Reads from words, so the label follows whichever language resources were last applied.
    view.setText(words.getString(word));
    // The size is in sp, the unit setTextSize uses by default.
    view.setTextSize(size);
    view.setTextColor(color);
    view.setTypeface(face);
    view.setIncludeFontPadding(false);
    return view;
  }

  private void add(LinearLayout parent, View child, int heightDp, int topDp) {
    // Negative heights are the MATCH_PARENT and WRAP_CONTENT constants and pass through unchanged;
    // any other height is taken as dp and converted, and the top margin is always dp.
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            heightDp < 0 ? heightDp : dp(heightDp));
    params.topMargin = dp(topDp);
    parent.addView(child, params);
  }

  /**
   * Makes the view focusable and reports it to accessibility services as a button, so screen
   * readers announce it as an action.
   */
  private void buttonRole(View view) {
    view.setFocusable(true);
    view.setAccessibilityDelegate(
        new View.AccessibilityDelegate() {
          @Override
          public void onInitializeAccessibilityNodeInfo(
              View host, AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(host, info);
            info.setClassName(Button.class.getName());
          }
        });
  }

  /**
   * Adds a tappable white row with a title over a muted detail line and a trailing chevron; the
   * whole row runs action when tapped.
   */
  private void card(
      LinearLayout parent, int title, int detail, Runnable action, int topDp) {
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(android.view.Gravity.CENTER_VERTICAL);
    row.setPadding(dp(16), dp(8), dp(12), dp(8));
    row.setMinimumHeight(dp(68));
    row.setBackground(shape(Color.WHITE, 12));

    LinearLayout texts = new LinearLayout(this);
    texts.setOrientation(LinearLayout.VERTICAL);
    texts.addView(text(title, 14, TEXT, bold));
    TextView support = text(detail, 12, MUTED, regular);
    LinearLayout.LayoutParams supportParams =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    supportParams.topMargin = dp(3);
    texts.addView(support, supportParams);
    // Zero width with weight 1 lets the text column take all the width left after the 18dp
    // chevron, so long details wrap instead of pushing the chevron off the row.
    row.addView(
        texts,
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    ImageView chevron = new ImageView(this);
    chevron.setImageResource(R.drawable.ic_me_chevron);
    row.addView(chevron, new LinearLayout.LayoutParams(dp(18), dp(18)));
    row.setOnClickListener(ignored -> action.run());
    // Joins title, a period and a space, then detail, so screen readers speak both lines as one
    // description.
    row.setContentDescription(words.getString(title) + ". " + words.getString(detail));
    buttonRole(row);
    add(parent, row, ViewGroup.LayoutParams.WRAP_CONTENT, topDp);
  }

  /**
   * Each call builds a new tree and installs it with setContentView, discarding the previous one;
   * this is how both page switches and language changes take effect.
   */
  private void render() {
    if (playbackHelp) {
      renderPlaybackHelp();
      return;
    }
    ScrollView scroll = new ScrollView(this);
    scroll.setBackgroundColor(CANVAS);
    scroll.setFillViewport(true);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setClipChildren(false);
    root.setPadding(dp(24), dp(51), dp(24), dp(48));
    scroll.addView(root);
    scroll.setClipToPadding(true);
    // The scroll view takes the system bar insets; the content keeps whatever of its 51dp top
    // padding the status bar does not already cover.
    scroll.setOnApplyWindowInsetsListener(
        (view, insets) -> {
          int top = insets.getSystemWindowInsetTop();
          scroll.setPadding(0, top, 0, insets.getSystemWindowInsetBottom());
          // Example: with a 24dp status bar inset the scroll view pads 24dp and the content keeps
          // 27dp, so the heading still starts 51dp from the top; an inset above 51dp clamps the
          // content padding to zero.
          root.setPadding(dp(24), Math.max(0, dp(51) - top), dp(24), dp(48));
          return insets;
        });

    ViewerTopBar bar =
        ViewerTopBar.create(
            this,
            words.getString(R.string.viewer_help_title),
            words.getString(R.string.viewer_help_back),
            view -> finish());
    LinearLayout.LayoutParams barParams =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
    // The negative left margin pulls the bar 10dp into the 24dp side padding.
    barParams.leftMargin = dp(-10);
    root.addView(bar, barParams);

    TextView heading = text(R.string.viewer_help_heading, 27, TEXT, extraBold);
    heading.setMinimumHeight(dp(38));
    add(root, heading, ViewGroup.LayoutParams.WRAP_CONTENT, 33);

    card(root, R.string.viewer_help_pending, R.string.viewer_help_pending_detail,
        () -> LiveStoreActivity.openHelp(this, false), 32);
    card(root, R.string.viewer_help_access, R.string.viewer_help_access_detail,
        () -> LiveStoreActivity.openHelp(this, true), 16);
    card(root, R.string.viewer_help_video, R.string.viewer_help_video_detail,
        () -> {
          // Switches page in place rather than starting an activity, so onBackPressed can bring
          // the hub back.
          playbackHelp = true;
          render();
        }, 16);
    // Google Play subscription management opens in an external app after a user tap.
    card(root, R.string.viewer_help_vip, R.string.viewer_help_vip_detail,
        () -> {
          try {
            startActivity(
                new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/account/subscriptions")));
          } catch (ActivityNotFoundException | SecurityException unavailable) {
            Toast.makeText(
                    this,
                    words.getString(R.string.viewer_help_store_unavailable),
                    Toast.LENGTH_LONG)
                .show();
          }
        }, 16);

    TextView contact = text(R.string.viewer_help_contact, 15, Color.WHITE, bold);
    contact.setGravity(android.view.Gravity.CENTER);
    contact.setBackground(shape(0xffb92157, 14));
    contact.setMinimumHeight(dp(52));
    contact.setPadding(dp(12), dp(10), dp(12), dp(10));
    contact.setOnClickListener(ignored -> SupportTicketActivity.open(this));
    buttonRole(contact);
    add(root, contact, ViewGroup.LayoutParams.WRAP_CONTENT, 32);
    add(root, text(R.string.viewer_help_privacy, 12, MUTED, regular),
        ViewGroup.LayoutParams.WRAP_CONTENT, 36);

    setContentView(scroll);
  }

  /**
   * The playback help subpage. The interface-language control sits beside the back button, each
   * action is announced as a button, and back or cancel returns to the Help hub.
   */
  private void renderPlaybackHelp() {
    ScrollView scroll = new ScrollView(this);
    scroll.setBackgroundColor(CANVAS);
    scroll.setFillViewport(true);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(24), dp(36), dp(24), dp(48));
    scroll.addView(root);
    // The subpage keeps its own 36dp top padding, less what the status bar already covers.
    scroll.setOnApplyWindowInsetsListener(
        (view, insets) -> {
          int top = insets.getSystemWindowInsetTop();
          scroll.setPadding(0, top, 0, insets.getSystemWindowInsetBottom());
          // The same clamp as the hub, but from a 36dp base; for example, a 40dp inset leaves 0dp
          // of top padding rather than a negative value.
          root.setPadding(dp(24), Math.max(0, dp(36) - top), dp(24), dp(48));
          return insets;
        });

    TextView back = text(R.string.viewer_help_back, 14, 0xffb92157, bold);
    back.setGravity(android.view.Gravity.CENTER_VERTICAL);
    back.setClickable(true);
    back.setFocusable(true);
    back.setContentDescription(words.getString(R.string.viewer_help_back));
    back.setAccessibilityDelegate(
        new android.view.View.AccessibilityDelegate() {
          @Override
          public void onInitializeAccessibilityNodeInfo(
              android.view.View host, AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(host, info);
            info.setClassName(android.widget.Button.class.getName());
          }
        });
    // Routes through onBackPressed, which sees playbackHelp set and redraws the hub instead of
    // finishing.
    back.setOnClickListener(ignored -> onBackPressed());
    LinearLayout backRow = new LinearLayout(this);
    backRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
    backRow.addView(
        back, new LinearLayout.LayoutParams(dp(120), dp(52)));
    View spacer = new View(this);
    // The zero-width weighted spacer pushes the language control to the row's right edge, while
    // back stays fixed at 120dp on the left.
    backRow.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
    TextView language = text(R.string.age_gate_language, 15, TEXT, bold);
    language.setGravity(android.view.Gravity.CENTER);
    language.setBackground(shape(Color.WHITE, 14));
    language.setClickable(true);
    language.setFocusable(true);
    language.setContentDescription(words.getString(R.string.age_gate_language_description));
    language.setAccessibilityDelegate(
        new android.view.View.AccessibilityDelegate() {
          @Override
          public void onInitializeAccessibilityNodeInfo(
              android.view.View host, AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(host, info);
            info.setClassName(android.widget.Button.class.getName());
          }
        });
    language.setOnClickListener(
        ignored -> startActivity(new Intent(this, InterfaceLanguageActivity.class)));
    backRow.addView(
        language, new LinearLayout.LayoutParams(dp(104), dp(52)));
    root.addView(
        backRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));

    TextView title = text(R.string.viewer_help_video, 26, TEXT, bold);
    // setAccessibilityHeading exists only from API 28; older devices get the title without heading
    // semantics.
    if (Build.VERSION.SDK_INT >= 28) {
      title.setAccessibilityHeading(true);
    }
    add(root, title, ViewGroup.LayoutParams.WRAP_CONTENT, 24);
    add(root, text(R.string.viewer_help_playback_subtitle, 13, MUTED, regular),
        ViewGroup.LayoutParams.WRAP_CONTENT, 8);

    TextView notice =
        text(R.string.viewer_help_playback_notice, 14, TEXT, regular);
    notice.setGravity(android.view.Gravity.CENTER_VERTICAL);
    notice.setPadding(dp(16), dp(12), dp(16), dp(12));
    notice.setMinimumHeight(dp(74));
    notice.setBackground(shape(0xfffff5df, 14));
    add(root, notice, ViewGroup.LayoutParams.WRAP_CONTENT, 27);

    LinearLayout details = new LinearLayout(this);
    details.setOrientation(LinearLayout.VERTICAL);
    details.setPadding(dp(16), dp(16), dp(16), dp(12));
    details.setMinimumHeight(dp(154));
    details.setBackground(shape(Color.WHITE, 16));
    add(
        details,
        text(R.string.viewer_help_playback_details, 16, TEXT, bold),
        ViewGroup.LayoutParams.WRAP_CONTENT,
        0);
    TextView field = text(R.string.viewer_help_playback_field, 12, MUTED, bold);
    add(details, field, ViewGroup.LayoutParams.WRAP_CONTENT, 29);
    TextView value =
        text(R.string.viewer_help_playback_value, 14, TEXT, regular);
    value.setGravity(android.view.Gravity.CENTER_VERTICAL);
    value.setPadding(dp(12), dp(8), dp(12), dp(8));
    value.setMinimumHeight(dp(52));
    value.setBackground(shape(CANVAS, 14));
    add(details, value, ViewGroup.LayoutParams.WRAP_CONTENT, 6);
    add(root, details, ViewGroup.LayoutParams.WRAP_CONTENT, 24);

    TextView contact = text(R.string.viewer_help_contact, 15, Color.WHITE, bold);
    contact.setGravity(android.view.Gravity.CENTER);
    contact.setBackground(shape(0xffb92157, 14));
    contact.setClickable(true);
    contact.setFocusable(true);
    contact.setMinimumHeight(dp(52));
    contact.setPadding(dp(12), dp(10), dp(12), dp(10));
    contact.setOnClickListener(ignored -> SupportTicketActivity.open(this));
    add(root, contact, ViewGroup.LayoutParams.WRAP_CONTENT, 24);

    TextView cancel = text(R.string.viewer_help_playback_cancel, 15, TEXT, bold);
    cancel.setGravity(android.view.Gravity.CENTER);
    cancel.setBackground(shape(Color.WHITE, 14));
    cancel.setClickable(true);
    cancel.setFocusable(true);
    cancel.setMinimumHeight(dp(52));
    cancel.setPadding(dp(12), dp(10), dp(12), dp(10));
    // One delegate instance serves both contact and cancel because it keeps no per-view state.
    View.AccessibilityDelegate buttonRole =
        new View.AccessibilityDelegate() {
          @Override
          public void onInitializeAccessibilityNodeInfo(
              View host, AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(host, info);
            info.setClassName(Button.class.getName());
          }
        };
    contact.setAccessibilityDelegate(buttonRole);
    cancel.setAccessibilityDelegate(buttonRole);
    cancel.setOnClickListener(
        ignored -> {
          // Same effect as back: clears the flag and redraws the hub.
          playbackHelp = false;
          render();
        });
    add(root, cancel, ViewGroup.LayoutParams.WRAP_CONTENT, 12);
    setContentView(scroll);
  }
}
