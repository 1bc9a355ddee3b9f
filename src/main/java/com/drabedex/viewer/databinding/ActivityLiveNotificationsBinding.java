/*
 * Binds the views of the activity_live_notifications layout to typed fields, so callers can reach
 * each one without looking it up again. Either inflate overload builds the view tree and hands its
 * top view to bind. bind looks up twelve views by id and takes the thirteenth,
 * notificationsInsets, from the top view itself. If a lookup fails, bind throws a
 * NullPointerException naming the first missing id; otherwise it calls the private constructor, so
 * every field of a returned binding is non-null. The top view must be a FrameLayout, and it is
 * both the value of getRoot and the notificationsInsets field.
 */
package com.drabedex.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drabedex.viewer.R;

/**
 * Generated View Binding class for activity_live_notifications.xml. Each field
 * maps to an id in the layout.
 */
public final class ActivityLiveNotificationsBinding implements ViewBinding {
    /**
     * Top-level view of the inflated layout. The same object is also exposed as
     * notificationsInsets, so either reference reaches it.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final ImageButton notificationsBack;

    @NonNull
    public final LinearLayout notificationsContent;

    @NonNull
    public final TextView notificationsHeading;

    /**
     * Not found by id: bind fills it by casting the top view, so it is the same FrameLayout that
     * getRoot returns.
     */
    @NonNull
    public final FrameLayout notificationsInsets;

    @NonNull
    public final Button notificationsMarkAll;

    @NonNull
    public final Button notificationsMore;

    @NonNull
    public final TextView notificationsNote;

    @NonNull
    public final TextView notificationsOwner;

    @NonNull
    public final TextView notificationsReceipt;

    @NonNull
    public final Button notificationsRecheck;

    @NonNull
    public final LinearLayout notificationsRecords;

    /**
     * Despite its name, this is a ScrollView found by id below the top view, not the top view
     * itself; the top view is the FrameLayout in rootView.
     */
    @NonNull
    public final ScrollView notificationsRoot;

    @NonNull
    public final TextView notificationsStatus;

    private ActivityLiveNotificationsBinding(
            @NonNull FrameLayout rootView,
            @NonNull ImageButton notificationsBack,
            @NonNull LinearLayout notificationsContent,
            @NonNull TextView notificationsHeading,
            @NonNull FrameLayout notificationsInsets,
            @NonNull Button notificationsMarkAll,
            @NonNull Button notificationsMore,
            @NonNull TextView notificationsNote,
            @NonNull TextView notificationsOwner,
            @NonNull TextView notificationsReceipt,
            @NonNull Button notificationsRecheck,
            @NonNull LinearLayout notificationsRecords,
            @NonNull ScrollView notificationsRoot,
            @NonNull TextView notificationsStatus
        ) {
        this.rootView = rootView;
        this.notificationsBack = notificationsBack;
        this.notificationsContent = notificationsContent;
        this.notificationsHeading = notificationsHeading;
        this.notificationsInsets = notificationsInsets;
        this.notificationsMarkAll = notificationsMarkAll;
        this.notificationsMore = notificationsMore;
        this.notificationsNote = notificationsNote;
        this.notificationsOwner = notificationsOwner;
        this.notificationsReceipt = notificationsReceipt;
        this.notificationsRecheck = notificationsRecheck;
        this.notificationsRecords = notificationsRecords;
        this.notificationsRoot = notificationsRoot;
        this.notificationsStatus = notificationsStatus;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        // Returns the same object held in notificationsInsets.
        return rootView;
    }

    @NonNull
    public static ActivityLiveNotificationsBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the top view gets no layout params from a container until
        // something adds it to one.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityLiveNotificationsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false still lets the parent supply layout params for the top
        // view, while the attach decision is left to the flag below.
        View root = inflater.inflate(R.layout.activity_live_notifications, parent, false);
        // When attachToParent is true, parent must be non-null, or addView throws a
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        // All lookups happen in bind, so inflating and binding an existing view fail in the same
        // way when an id is missing.
        return bind(root);
    }

    @NonNull
    public static ActivityLiveNotificationsBinding bind(@NonNull View rootView) {
        // Set before each search, so that after a break it still names the view that came back
        // null.
        int id;
        // Every failed lookup breaks out of this labelled block to the error path below; reaching
        // the return means all twelve lookups succeeded.
        missingId: {
            id = R.id.notifications_back;
            ImageButton notificationsBack = ViewBindings.findChildViewById(rootView, id);
            if (notificationsBack == null) {
                break missingId;
            }

            id = R.id.notifications_content;
            LinearLayout notificationsContent = ViewBindings.findChildViewById(rootView, id);
            if (notificationsContent == null) {
                break missingId;
            }

            id = R.id.notifications_heading;
            TextView notificationsHeading = ViewBindings.findChildViewById(rootView, id);
            if (notificationsHeading == null) {
                break missingId;
            }

            // Taken by casting the top view rather than by id, so this step cannot break out. A
            // top view that is not a FrameLayout throws ClassCastException here.
            FrameLayout notificationsInsets = (FrameLayout) rootView;

            id = R.id.notifications_mark_all;
            Button notificationsMarkAll = ViewBindings.findChildViewById(rootView, id);
            if (notificationsMarkAll == null) {
                break missingId;
            }

            id = R.id.notifications_more;
            Button notificationsMore = ViewBindings.findChildViewById(rootView, id);
            if (notificationsMore == null) {
                break missingId;
            }

            id = R.id.notifications_note;
            TextView notificationsNote = ViewBindings.findChildViewById(rootView, id);
            if (notificationsNote == null) {
                break missingId;
            }

            id = R.id.notifications_owner;
            TextView notificationsOwner = ViewBindings.findChildViewById(rootView, id);
            if (notificationsOwner == null) {
                break missingId;
            }

            id = R.id.notifications_receipt;
            TextView notificationsReceipt = ViewBindings.findChildViewById(rootView, id);
            if (notificationsReceipt == null) {
                break missingId;
            }

            id = R.id.notifications_recheck;
            Button notificationsRecheck = ViewBindings.findChildViewById(rootView, id);
            if (notificationsRecheck == null) {
                break missingId;
            }

            id = R.id.notifications_records;
            LinearLayout notificationsRecords = ViewBindings.findChildViewById(rootView, id);
            if (notificationsRecords == null) {
                break missingId;
            }

            id = R.id.notifications_root;
            ScrollView notificationsRoot = ViewBindings.findChildViewById(rootView, id);
            if (notificationsRoot == null) {
                break missingId;
            }

            id = R.id.notifications_status;
            TextView notificationsStatus = ViewBindings.findChildViewById(rootView, id);
            if (notificationsStatus == null) {
                break missingId;
            }

            return new ActivityLiveNotificationsBinding((FrameLayout) rootView, notificationsBack,
                    notificationsContent, notificationsHeading, notificationsInsets,
                    notificationsMarkAll, notificationsMore, notificationsNote, notificationsOwner,
                    notificationsReceipt, notificationsRecheck, notificationsRecords,
                    notificationsRoot, notificationsStatus);
        }
        // Example: if notifications_more is absent but every earlier id is found, id still holds
        // R.id.notifications_more, and getResourceName turns it into a name ending in
        // id/notifications_more for the message. Only the first missing view is reported, in the
        // order the lookups run.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
