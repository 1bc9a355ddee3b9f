/*
 * Binds the views of the activity_live_settings layout to typed fields. Most fields come in named
 * sets, each a LinearLayout with matching title and value TextViews, for account, delete, help,
 * language, legal and playback; the rest are single views such as status, retry, sign-out, version
 * and a ViewerTopBar. Either inflate overload builds the tree and passes its top view to bind.
 * bind looks up twenty-five views by id in a fixed order and stops at the first missing one with a
 * NullPointerException naming it; otherwise it calls the private constructor. The top view must be
 * a ScrollView, and it serves as both rootView and settingsRoot.
 */
package com.drabedex.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drabedex.viewer.R;
import com.drabedex.viewer.ui.ViewerTopBar;

/**
 * Generated View Binding class for activity_live_settings.xml. Each field maps
 * to an id in the layout.
 */
public final class ActivityLiveSettingsBinding implements ViewBinding {
    /**
     * Scrolling top view of the layout. getRoot returns it with its ScrollView type, so callers
     * need no cast.
     */
    @NonNull
    private final ScrollView rootView;

    /**
     * Found by its own id, independently of settingsAccountTitle and settingsAccountValue. bind
     * does not check that those two sit inside this layout, and the same is true for the other
     * sets.
     */
    @NonNull
    public final LinearLayout settingsAccount;

    @NonNull
    public final TextView settingsAccountTitle;

    @NonNull
    public final TextView settingsAccountValue;

    @NonNull
    public final LinearLayout settingsDelete;

    @NonNull
    public final TextView settingsDeleteTitle;

    @NonNull
    public final TextView settingsDeleteValue;

    @NonNull
    public final TextView settingsGuest;

    @NonNull
    public final LinearLayout settingsHelp;

    @NonNull
    public final TextView settingsHelpTitle;

    @NonNull
    public final TextView settingsHelpValue;

    @NonNull
    public final TextView settingsIpDataAttribution;

    @NonNull
    public final LinearLayout settingsLanguage;

    @NonNull
    public final TextView settingsLanguageTitle;

    @NonNull
    public final TextView settingsLanguageValue;

    @NonNull
    public final LinearLayout settingsLegal;

    @NonNull
    public final TextView settingsLegalTitle;

    @NonNull
    public final TextView settingsLegalValue;

    @NonNull
    public final LinearLayout settingsPlayback;

    @NonNull
    public final TextView settingsPlaybackTitle;

    @NonNull
    public final TextView settingsPlaybackValue;

    /**
     * The only Button among the fields; every other leaf field is a TextView. If the view at
     * settings_retry is changed to another class, assigning the lookup result in bind throws
     * ClassCastException.
     */
    @NonNull
    public final Button settingsRetry;

    /**
     * Set from the top view in bind with no id lookup, so it is identical to rootView.
     */
    @NonNull
    public final ScrollView settingsRoot;

    @NonNull
    public final TextView settingsSignOut;

    @NonNull
    public final TextView settingsStatus;

    /**
     * Project-defined view found by id. Assigning the lookup result to this type throws
     * ClassCastException if the view at settings_top_bar is of another class.
     */
    @NonNull
    public final ViewerTopBar settingsTopBar;

    @NonNull
    public final TextView settingsVersion;

    /**
     * Private and reached only from bind, after all its null checks, so each field is set once to
     * a non-null view.
     */
    private ActivityLiveSettingsBinding(@NonNull ScrollView rootView,
            @NonNull LinearLayout settingsAccount,
            @NonNull TextView settingsAccountTitle,
            @NonNull TextView settingsAccountValue,
            @NonNull LinearLayout settingsDelete,
            @NonNull TextView settingsDeleteTitle,
            @NonNull TextView settingsDeleteValue,
            @NonNull TextView settingsGuest,
            @NonNull LinearLayout settingsHelp,
            @NonNull TextView settingsHelpTitle,
            @NonNull TextView settingsHelpValue,
            @NonNull TextView settingsIpDataAttribution,
            @NonNull LinearLayout settingsLanguage,
            @NonNull TextView settingsLanguageTitle,
            @NonNull TextView settingsLanguageValue,
            @NonNull LinearLayout settingsLegal,
            @NonNull TextView settingsLegalTitle,
            @NonNull TextView settingsLegalValue,
            @NonNull LinearLayout settingsPlayback,
            @NonNull TextView settingsPlaybackTitle,
            @NonNull TextView settingsPlaybackValue,
            @NonNull Button settingsRetry,
            @NonNull ScrollView settingsRoot,
            @NonNull TextView settingsSignOut,
            @NonNull TextView settingsStatus,
            @NonNull ViewerTopBar settingsTopBar,
            @NonNull TextView settingsVersion) {
        this.rootView = rootView;
        this.settingsAccount = settingsAccount;
        this.settingsAccountTitle = settingsAccountTitle;
        this.settingsAccountValue = settingsAccountValue;
        this.settingsDelete = settingsDelete;
        this.settingsDeleteTitle = settingsDeleteTitle;
        this.settingsDeleteValue = settingsDeleteValue;
        this.settingsGuest = settingsGuest;
        this.settingsHelp = settingsHelp;
        this.settingsHelpTitle = settingsHelpTitle;
        this.settingsHelpValue = settingsHelpValue;
        this.settingsIpDataAttribution = settingsIpDataAttribution;
        this.settingsLanguage = settingsLanguage;
        this.settingsLanguageTitle = settingsLanguageTitle;
        this.settingsLanguageValue = settingsLanguageValue;
        this.settingsLegal = settingsLegal;
        this.settingsLegalTitle = settingsLegalTitle;
        this.settingsLegalValue = settingsLegalValue;
        this.settingsPlayback = settingsPlayback;
        this.settingsPlaybackTitle = settingsPlaybackTitle;
        this.settingsPlaybackValue = settingsPlaybackValue;
        this.settingsRetry = settingsRetry;
        this.settingsRoot = settingsRoot;
        this.settingsSignOut = settingsSignOut;
        this.settingsStatus = settingsStatus;
        this.settingsTopBar = settingsTopBar;
        this.settingsVersion = settingsVersion;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        // Returns the same ScrollView held in settingsRoot.
        return rootView;
    }

    @NonNull
    public static ActivityLiveSettingsBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes a null parent and false, so the returned tree is detached and its root has no
        // layout params from a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityLiveSettingsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflates unattached and leaves attachment to the flag below. A parent, if given,
        // still shapes the top view's layout params.
        View root = inflater.inflate(R.layout.activity_live_settings, parent, false);
        // parent must be non-null whenever attachToParent is true; otherwise addView throws a
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        // Binding runs after any attachment, so a missing view throws only after the tree has
        // already been added to the parent.
        return bind(root);
    }

    @NonNull
    public static ActivityLiveSettingsBinding bind(@NonNull View rootView) {
        // Holds the id of the most recent lookup; after a break it is the id that came back null.
        int id;
        // Labelled block used as a single exit for all twenty-five failed lookups, instead of a
        // separate throw at each one.
        missingId: {
            // Lookups run in alphabetical order of field name. That order, not position in the
            // layout, decides which missing id is reported first.
            id = R.id.settings_account;
            LinearLayout settingsAccount = ViewBindings.findChildViewById(rootView, id);
            if (settingsAccount == null) {
                break missingId;
            }

            id = R.id.settings_account_title;
            TextView settingsAccountTitle = ViewBindings.findChildViewById(rootView, id);
            if (settingsAccountTitle == null) {
                break missingId;
            }

            id = R.id.settings_account_value;
            TextView settingsAccountValue = ViewBindings.findChildViewById(rootView, id);
            if (settingsAccountValue == null) {
                break missingId;
            }

            id = R.id.settings_delete;
            LinearLayout settingsDelete = ViewBindings.findChildViewById(rootView, id);
            if (settingsDelete == null) {
                break missingId;
            }

            id = R.id.settings_delete_title;
            TextView settingsDeleteTitle = ViewBindings.findChildViewById(rootView, id);
            if (settingsDeleteTitle == null) {
                break missingId;
            }

            id = R.id.settings_delete_value;
            TextView settingsDeleteValue = ViewBindings.findChildViewById(rootView, id);
            if (settingsDeleteValue == null) {
                break missingId;
            }

            id = R.id.settings_guest;
            TextView settingsGuest = ViewBindings.findChildViewById(rootView, id);
            if (settingsGuest == null) {
                break missingId;
            }

            id = R.id.settings_help;
            LinearLayout settingsHelp = ViewBindings.findChildViewById(rootView, id);
            if (settingsHelp == null) {
                break missingId;
            }

            id = R.id.settings_help_title;
            TextView settingsHelpTitle = ViewBindings.findChildViewById(rootView, id);
            if (settingsHelpTitle == null) {
                break missingId;
            }

            id = R.id.settings_help_value;
            TextView settingsHelpValue = ViewBindings.findChildViewById(rootView, id);
            if (settingsHelpValue == null) {
                break missingId;
            }

            id = R.id.settings_ip_data_attribution;
            TextView settingsIpDataAttribution = ViewBindings.findChildViewById(rootView, id);
            if (settingsIpDataAttribution == null) {
                break missingId;
            }

            id = R.id.settings_language;
            LinearLayout settingsLanguage = ViewBindings.findChildViewById(rootView, id);
            if (settingsLanguage == null) {
                break missingId;
            }

            id = R.id.settings_language_title;
            TextView settingsLanguageTitle = ViewBindings.findChildViewById(rootView, id);
            if (settingsLanguageTitle == null) {
                break missingId;
            }

            id = R.id.settings_language_value;
            TextView settingsLanguageValue = ViewBindings.findChildViewById(rootView, id);
            if (settingsLanguageValue == null) {
                break missingId;
            }

            id = R.id.settings_legal;
            LinearLayout settingsLegal = ViewBindings.findChildViewById(rootView, id);
            if (settingsLegal == null) {
                break missingId;
            }

            id = R.id.settings_legal_title;
            TextView settingsLegalTitle = ViewBindings.findChildViewById(rootView, id);
            if (settingsLegalTitle == null) {
                break missingId;
            }

            id = R.id.settings_legal_value;
            TextView settingsLegalValue = ViewBindings.findChildViewById(rootView, id);
            if (settingsLegalValue == null) {
                break missingId;
            }

            id = R.id.settings_playback;
            LinearLayout settingsPlayback = ViewBindings.findChildViewById(rootView, id);
            if (settingsPlayback == null) {
                break missingId;
            }

            id = R.id.settings_playback_title;
            TextView settingsPlaybackTitle = ViewBindings.findChildViewById(rootView, id);
            if (settingsPlaybackTitle == null) {
                break missingId;
            }

            id = R.id.settings_playback_value;
            TextView settingsPlaybackValue = ViewBindings.findChildViewById(rootView, id);
            if (settingsPlaybackValue == null) {
                break missingId;
            }

            id = R.id.settings_retry;
            Button settingsRetry = ViewBindings.findChildViewById(rootView, id);
            if (settingsRetry == null) {
                break missingId;
            }

            // Filled by casting the top view, with no lookup and no null check. It sits between
            // settings_retry and settings_sign_out only because the steps follow field order.
            ScrollView settingsRoot = (ScrollView) rootView;

            id = R.id.settings_sign_out;
            TextView settingsSignOut = ViewBindings.findChildViewById(rootView, id);
            if (settingsSignOut == null) {
                break missingId;
            }

            id = R.id.settings_status;
            TextView settingsStatus = ViewBindings.findChildViewById(rootView, id);
            if (settingsStatus == null) {
                break missingId;
            }

            id = R.id.settings_top_bar;
            ViewerTopBar settingsTopBar = ViewBindings.findChildViewById(rootView, id);
            if (settingsTopBar == null) {
                break missingId;
            }

            id = R.id.settings_version;
            TextView settingsVersion = ViewBindings.findChildViewById(rootView, id);
            if (settingsVersion == null) {
                break missingId;
            }

            // rootView and settingsRoot receive the same ScrollView. Both casts act on one object,
            // so once the earlier one has succeeded, this one does too.
            return new ActivityLiveSettingsBinding((ScrollView) rootView, settingsAccount,
                    settingsAccountTitle, settingsAccountValue, settingsDelete, settingsDeleteTitle,
                    settingsDeleteValue, settingsGuest, settingsHelp, settingsHelpTitle,
                    settingsHelpValue, settingsIpDataAttribution, settingsLanguage,
                    settingsLanguageTitle, settingsLanguageValue, settingsLegal, settingsLegalTitle,
                    settingsLegalValue, settingsPlayback, settingsPlaybackTitle,
                    settingsPlaybackValue, settingsRetry, settingsRoot, settingsSignOut,
                    settingsStatus, settingsTopBar, settingsVersion);
        }
        // Example: with a layout lacking settings_version but holding the other twenty-four ids,
        // every earlier lookup succeeds, id ends as R.id.settings_version, and the message ends
        // with id/settings_version.
        String missingId = rootView.getResources().getResourceName(id);
        // The failure surfaces as a NullPointerException, so code that catches binding errors must
        // catch that type.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
