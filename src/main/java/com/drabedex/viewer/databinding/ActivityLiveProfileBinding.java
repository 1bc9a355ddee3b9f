/*
 * Binds the views of the activity_live_profile layout to typed fields, including a project-defined
 * ViewerTopBar. Either inflate overload creates the view tree and hands its top view to bind. bind
 * looks up sixteen views by id in a fixed order and throws a NullPointerException naming the first
 * id it cannot find. Only after every lookup succeeds does bind call the private constructor, so
 * every field of a returned binding is non-null. The top view must be a LinearLayout; it is
 * exposed twice, through getRoot and through profileRoot.
 */
package com.drabedex.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drabedex.viewer.R;
import com.drabedex.viewer.ui.ViewerTopBar;

/**
 * Generated View Binding class for activity_live_profile.xml. Each field maps
 * to an id in the layout.
 */
public final class ActivityLiveProfileBinding implements ViewBinding {
    /**
     * Outermost view of the layout, returned by getRoot. bind fills it by casting the view it is
     * given to LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView profileAsOf;

    @NonNull
    public final TextView profileEditAction;

    @NonNull
    public final TextView profileEmail;

    @NonNull
    public final LinearLayout profileEmailCard;

    @NonNull
    public final TextView profileEmailLabel;

    @NonNull
    public final TextView profileName;

    @NonNull
    public final TextView profileNameLabel;

    @NonNull
    public final TextView profileNameNote;

    @NonNull
    public final TextView profileRetry;

    /**
     * Same object as rootView. bind takes it from the top view instead of searching for a child
     * with this id.
     */
    @NonNull
    public final LinearLayout profileRoot;

    @NonNull
    public final TextView profileSave;

    @NonNull
    public final TextView profileStatus;

    /**
     * findChildViewById returns whatever type the caller assigns to. Assigning the result to this
     * ViewerTopBar type throws ClassCastException if the view at profile_top_bar is of another
     * class, and the same holds for every other typed lookup.
     */
    @NonNull
    public final ViewerTopBar profileTopBar;

    @NonNull
    public final TextView profileUser;

    @NonNull
    public final LinearLayout profileUserCard;

    @NonNull
    public final TextView profileUserLabel;

    @NonNull
    public final TextView profileWriteNotice;

    /**
     * Only bind calls this, after its null checks, so no argument arrives here as null.
     */
    private ActivityLiveProfileBinding(@NonNull LinearLayout rootView,
            @NonNull TextView profileAsOf,
            @NonNull TextView profileEditAction,
            @NonNull TextView profileEmail,
            @NonNull LinearLayout profileEmailCard,
            @NonNull TextView profileEmailLabel,
            @NonNull TextView profileName,
            @NonNull TextView profileNameLabel,
            @NonNull TextView profileNameNote,
            @NonNull TextView profileRetry,
            @NonNull LinearLayout profileRoot,
            @NonNull TextView profileSave,
            @NonNull TextView profileStatus,
            @NonNull ViewerTopBar profileTopBar,
            @NonNull TextView profileUser,
            @NonNull LinearLayout profileUserCard,
            @NonNull TextView profileUserLabel,
            @NonNull TextView profileWriteNotice) {
        this.rootView = rootView;
        this.profileAsOf = profileAsOf;
        this.profileEditAction = profileEditAction;
        this.profileEmail = profileEmail;
        this.profileEmailCard = profileEmailCard;
        this.profileEmailLabel = profileEmailLabel;
        this.profileName = profileName;
        this.profileNameLabel = profileNameLabel;
        this.profileNameNote = profileNameNote;
        this.profileRetry = profileRetry;
        this.profileRoot = profileRoot;
        this.profileSave = profileSave;
        this.profileStatus = profileStatus;
        this.profileTopBar = profileTopBar;
        this.profileUser = profileUser;
        this.profileUserCard = profileUserCard;
        this.profileUserLabel = profileUserLabel;
        this.profileWriteNotice = profileWriteNotice;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityLiveProfileBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with a null parent and false, so the caller decides where the returned root is
        // placed.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityLiveProfileBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed only so the inflater can build layout params for the top view;
        // attachment is done by hand below.
        View root = inflater.inflate(R.layout.activity_live_profile, parent, false);
        if (attachToParent) {
            // Needs a non-null parent when attachToParent is true; with a null parent, addView
            // throws.
            parent.addView(root);
        }
        // Binding runs after any attachment, so a missing id throws only once the tree has already
        // been added to the parent.
        return bind(root);
    }

    @NonNull
    public static ActivityLiveProfileBinding bind(@NonNull View rootView) {
        // Updated before each lookup, so that on a break it still identifies the missing view for
        // the message below.
        int id;
        // A break here skips the constructor entirely. The only way out of the block without
        // throwing is the return at its end.
        missingId: {
            id = R.id.profile_as_of;
            TextView profileAsOf = ViewBindings.findChildViewById(rootView, id);
            if (profileAsOf == null) {
                break missingId;
            }

            id = R.id.profile_edit_action;
            TextView profileEditAction = ViewBindings.findChildViewById(rootView, id);
            if (profileEditAction == null) {
                break missingId;
            }

            id = R.id.profile_email;
            TextView profileEmail = ViewBindings.findChildViewById(rootView, id);
            if (profileEmail == null) {
                break missingId;
            }

            id = R.id.profile_email_card;
            LinearLayout profileEmailCard = ViewBindings.findChildViewById(rootView, id);
            if (profileEmailCard == null) {
                break missingId;
            }

            id = R.id.profile_email_label;
            TextView profileEmailLabel = ViewBindings.findChildViewById(rootView, id);
            if (profileEmailLabel == null) {
                break missingId;
            }

            id = R.id.profile_name;
            TextView profileName = ViewBindings.findChildViewById(rootView, id);
            if (profileName == null) {
                break missingId;
            }

            id = R.id.profile_name_label;
            TextView profileNameLabel = ViewBindings.findChildViewById(rootView, id);
            if (profileNameLabel == null) {
                break missingId;
            }

            id = R.id.profile_name_note;
            TextView profileNameNote = ViewBindings.findChildViewById(rootView, id);
            if (profileNameNote == null) {
                break missingId;
            }

            id = R.id.profile_retry;
            TextView profileRetry = ViewBindings.findChildViewById(rootView, id);
            if (profileRetry == null) {
                break missingId;
            }

            // Comes from casting the top view and is never null, so unlike its neighbours it needs
            // no check. A top view of another type throws ClassCastException instead.
            LinearLayout profileRoot = (LinearLayout) rootView;

            id = R.id.profile_save;
            TextView profileSave = ViewBindings.findChildViewById(rootView, id);
            if (profileSave == null) {
                break missingId;
            }

            id = R.id.profile_status;
            TextView profileStatus = ViewBindings.findChildViewById(rootView, id);
            if (profileStatus == null) {
                break missingId;
            }

            id = R.id.profile_top_bar;
            ViewerTopBar profileTopBar = ViewBindings.findChildViewById(rootView, id);
            if (profileTopBar == null) {
                break missingId;
            }

            id = R.id.profile_user;
            TextView profileUser = ViewBindings.findChildViewById(rootView, id);
            if (profileUser == null) {
                break missingId;
            }

            id = R.id.profile_user_card;
            LinearLayout profileUserCard = ViewBindings.findChildViewById(rootView, id);
            if (profileUserCard == null) {
                break missingId;
            }

            id = R.id.profile_user_label;
            TextView profileUserLabel = ViewBindings.findChildViewById(rootView, id);
            if (profileUserLabel == null) {
                break missingId;
            }

            id = R.id.profile_write_notice;
            TextView profileWriteNotice = ViewBindings.findChildViewById(rootView, id);
            if (profileWriteNotice == null) {
                break missingId;
            }

            // rootView and profileRoot receive the same LinearLayout, cast twice.
            return new ActivityLiveProfileBinding((LinearLayout) rootView, profileAsOf,
                    profileEditAction, profileEmail, profileEmailCard, profileEmailLabel,
                    profileName, profileNameLabel, profileNameNote, profileRetry, profileRoot,
                    profileSave, profileStatus, profileTopBar, profileUser, profileUserCard,
                    profileUserLabel, profileWriteNotice);
        }
        // Example: if profile_save is missing while every earlier lookup succeeded, id is
        // R.id.profile_save and the message ends with id/profile_save. Later ids such as
        // profile_status are never checked, so fixing one missing id can reveal the next.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
