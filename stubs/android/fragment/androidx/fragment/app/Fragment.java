/*
 * Stand-in for AndroidX fragment's androidx.fragment.app.Fragment (not served by Maven Central): a
 * small working replacement. A FragmentManager attaches it to its FragmentActivity, creates its
 * view into the container and calls its lifecycle in order with the activity's; only the members
 * the app calls or overrides are here.
 */
package androidx.fragment.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    static final int INITIALIZING = 0;
    static final int CREATED = 1;
    static final int VIEW_CREATED = 2;
    static final int STARTED = 3;
    static final int RESUMED = 4;

    private final int contentLayoutId;
    int state = INITIALIZING;
    int maxState = RESUMED;
    FragmentActivity host;
    boolean added;
    boolean hidden;
    boolean restored;
    int containerId;
    String tag;
    Bundle savedState;
    View view;
    private Bundle arguments;

    public Fragment() {
        this(0);
    }

    public Fragment(int contentLayoutId) {
        this.contentLayoutId = contentLayoutId;
    }

    public void setArguments(Bundle args) {
        // Throws whenever the fragment is attached and already created; AndroidX throws only once
        // its FragmentManager's state has been saved.
        if (host != null && state > INITIALIZING) throw new IllegalStateException("Fragment already added");
        arguments = args;
    }

    public final Bundle getArguments() {
        return arguments;
    }

    public final FragmentActivity getActivity() {
        return host;
    }

    public final FragmentActivity requireActivity() {
        if (host == null) throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        return host;
    }

    public final Context requireContext() {
        return requireActivity();
    }

    public final Resources getResources() {
        return requireContext().getResources();
    }

    public final View requireView() {
        if (view == null) throw new IllegalStateException("Fragment " + this + " did not return a View.");
        return view;
    }

    public final int getId() {
        return containerId;
    }

    public final boolean isAdded() {
        return host != null && added;
    }

    public final boolean isResumed() {
        return state >= RESUMED;
    }

    public final boolean isHidden() {
        return hidden;
    }

    public void startActivity(Intent intent) {
        requireActivity().startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        requireActivity().startActivityFromFragment(this, intent, requestCode);
    }

    /**
     * These callbacks do nothing, and nothing checks that overrides call super; AndroidX throws
     * SuperNotCalledException when an override of onCreate, onResume and the like skips it.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    /** Inflates the layout given to the constructor, if any. */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return contentLayoutId == 0 ? null : inflater.inflate(contentLayoutId, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onHiddenChanged(boolean hidden) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + Integer.toHexString(System.identityHashCode(this))
                + (tag == null ? "" : " tag=" + tag) + "}";
    }
}
