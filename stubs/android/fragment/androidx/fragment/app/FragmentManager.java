/*
 * Stand-in for AndroidX fragment's androidx.fragment.app.FragmentManager: a small working
 * replacement. It keeps the added fragments of one FragmentActivity, runs transactions at once,
 * moves every fragment to the lower of the activity's state and its own maximum (attach and
 * create, view into its container, start, resume, and back down through pause, stop, destroy
 * view, destroy), and saves and restores the added fragments with the activity's state.
 */
package androidx.fragment.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FragmentManager {
    private static final String SAVED_FRAGMENTS = "androidx.fragment.app.FragmentManager.fragments";
    private static final String SAVED_PRIMARY = "androidx.fragment.app.FragmentManager.primary";

    private final FragmentActivity host;
    private final List<Fragment> added = new ArrayList<>();
    private Fragment primary;
    private int hostState = Fragment.INITIALIZING;
    private boolean stateSaved;
    private boolean executing;

    FragmentManager(FragmentActivity host) {
        this.host = host;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public List<Fragment> getFragments() {
        return Collections.unmodifiableList(new ArrayList<>(added));
    }

    public Fragment findFragmentByTag(String tag) {
        for (int index = added.size() - 1; index >= 0; index--) {
            if (tag != null && tag.equals(added.get(index).tag)) return added.get(index);
        }
        return null;
    }

    public Fragment getPrimaryNavigationFragment() {
        return primary;
    }

    public boolean isStateSaved() {
        return stateSaved;
    }

    void execute(FragmentTransaction transaction, boolean allowStateLoss) {
        if (!allowStateLoss && stateSaved) {
            throw new IllegalStateException("Can not perform this action after onSaveInstanceState");
        }
        beginExecuting();
        List<Fragment> touched = new ArrayList<>();
        List<Fragment> hiddenChanged = new ArrayList<>();
        try {
            for (FragmentTransaction.Op op : transaction.ops) {
                Fragment fragment = op.fragment;
                touched.add(fragment);
                switch (op.command) {
                    case FragmentTransaction.ADD:
                        if (added.contains(fragment)) throw new IllegalStateException("Fragment already added: " + fragment);
                        if (fragment.state > Fragment.INITIALIZING) {
                            throw new IllegalStateException("Fragment " + fragment + " was removed and cannot be added again");
                        }
                        fragment.containerId = op.containerId;
                        fragment.tag = op.tag;
                        fragment.added = true;
                        added.add(fragment);
                        break;
                    case FragmentTransaction.REMOVE:
                        added.remove(fragment);
                        fragment.added = false;
                        if (primary == fragment) primary = null;
                        break;
                    case FragmentTransaction.HIDE:
                    case FragmentTransaction.SHOW:
                        boolean hide = op.command == FragmentTransaction.HIDE;
                        if (fragment.hidden != hide) {
                            fragment.hidden = hide;
                            if (fragment.view != null) fragment.view.setVisibility(hide ? View.GONE : View.VISIBLE);
                            hiddenChanged.add(fragment);
                        }
                        break;
                    case FragmentTransaction.MAX_LIFECYCLE:
                        fragment.maxState = level(op.maxState);
                        break;
                    default:
                        primary = fragment;
                        break;
                }
            }
            for (Fragment fragment : touched) moveToExpectedState(fragment);
            for (Fragment fragment : hiddenChanged) {
                if (fragment.added) fragment.onHiddenChanged(fragment.hidden);
            }
        } finally {
            executing = false;
        }
    }

    /** Moves every added fragment with the activity; called from FragmentActivity's lifecycle. */
    void dispatchState(int state) {
        beginExecuting();
        try {
            hostState = state;
            for (Fragment fragment : new ArrayList<>(added)) moveToExpectedState(fragment);
        } finally {
            executing = false;
        }
    }

    void setStateSaved(boolean saved) {
        stateSaved = saved;
    }

    /**
     * Only each fragment's onSaveInstanceState bundle and its add parameters are kept, so restored
     * views start without their earlier view state, whereas AndroidX also saves and restores each
     * fragment's view hierarchy state.
     */
    void saveState(Bundle out) {
        stateSaved = true;
        ArrayList<Bundle> fragments = new ArrayList<>();
        for (Fragment fragment : added) {
            Bundle entry = new Bundle();
            entry.putString("class", fragment.getClass().getName());
            entry.putString("tag", fragment.tag);
            entry.putInt("container", fragment.containerId);
            entry.putBoolean("hidden", fragment.hidden);
            entry.putInt("max", fragment.maxState);
            entry.putBundle("arguments", fragment.getArguments());
            Bundle state = new Bundle();
            fragment.onSaveInstanceState(state);
            entry.putBundle("state", state);
            fragments.add(entry);
        }
        out.putParcelableArrayList(SAVED_FRAGMENTS, fragments);
        out.putInt(SAVED_PRIMARY, added.indexOf(primary));
    }

    /** Makes again, through each class's no-argument constructor, the fragments saveState kept. */
    void restoreState(Bundle saved) {
        ArrayList<Bundle> fragments = saved == null ? null : saved.getParcelableArrayList(SAVED_FRAGMENTS);
        if (fragments == null) return;
        for (Bundle entry : fragments) {
            Fragment fragment;
            try {
                fragment = (Fragment) host.getClassLoader().loadClass(entry.getString("class"))
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException failure) {
                // Failure throws IllegalStateException here; AndroidX's fragment factory throws
                // Fragment.InstantiationException.
                throw new IllegalStateException("Unable to instantiate fragment " + entry.getString("class"), failure);
            }
            fragment.setArguments(entry.getBundle("arguments"));
            fragment.tag = entry.getString("tag");
            fragment.containerId = entry.getInt("container");
            fragment.hidden = entry.getBoolean("hidden");
            fragment.maxState = entry.getInt("max");
            fragment.savedState = entry.getBundle("state");
            fragment.restored = true;
            fragment.added = true;
            added.add(fragment);
        }
        int index = saved.getInt(SAVED_PRIMARY, -1);
        primary = index >= 0 && index < added.size() ? added.get(index) : null;
    }

    private void beginExecuting() {
        if (executing) throw new IllegalStateException("FragmentManager is already executing transactions");
        executing = true;
    }

    private static int level(Lifecycle.State state) {
        switch (state) {
            case RESUMED:
                return Fragment.RESUMED;
            case STARTED:
                return Fragment.STARTED;
            default:
                return Fragment.CREATED;
        }
    }

    private void moveToExpectedState(Fragment fragment) {
        int target = fragment.added ? Math.min(hostState, fragment.maxState) : Fragment.INITIALIZING;
        while (fragment.state < target) {
            switch (fragment.state) {
                // No onAttach is called before onCreate here, unlike AndroidX.
                case Fragment.INITIALIZING:
                    fragment.host = host;
                    fragment.state = Fragment.CREATED;
                    fragment.onCreate(fragment.savedState);
                    break;
                case Fragment.CREATED:
                    createView(fragment);
                    break;
                // Reaching STARTED calls no fragment callback here, whereas AndroidX calls
                // onStart.
                case Fragment.VIEW_CREATED:
                    fragment.state = Fragment.STARTED;
                    fragment.savedState = null;
                    break;
                default:
                    fragment.state = Fragment.RESUMED;
                    fragment.onResume();
                    break;
            }
        }
        while (fragment.state > target) {
            switch (fragment.state) {
                case Fragment.RESUMED:
                    fragment.onPause();
                    fragment.state = Fragment.STARTED;
                    break;
                case Fragment.STARTED:
                    fragment.onStop();
                    fragment.state = Fragment.VIEW_CREATED;
                    break;
                case Fragment.VIEW_CREATED:
                    fragment.onDestroyView();
                    View view = fragment.view;
                    if (view != null && view.getParent() instanceof ViewGroup) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                    fragment.view = null;
                    fragment.state = Fragment.CREATED;
                    break;
                // Going below CREATED calls only onDestroy here; AndroidX then also calls
                // onDetach.
                default:
                    fragment.onDestroy();
                    fragment.state = Fragment.INITIALIZING;
                    fragment.host = null;
                    break;
            }
        }
    }

    /**
     * The container is looked up in the activity's content. A restored fragment whose container
     * is not shown yet gets its view without a parent, as AndroidX does.
     */
    private void createView(Fragment fragment) {
        ViewGroup container = null;
        if (fragment.containerId != 0) {
            View found = host.findViewById(fragment.containerId);
            if (found instanceof ViewGroup) container = (ViewGroup) found;
            else if (!fragment.restored) {
                throw new IllegalArgumentException("No view found for id 0x"
                        + Integer.toHexString(fragment.containerId) + " for fragment " + fragment);
            }
        }
        // Uses the activity's inflater directly; AndroidX passes the fragment's own inflater,
        // obtained through onGetLayoutInflater.
        View view = fragment.onCreateView(host.getLayoutInflater(), container, fragment.savedState);
        fragment.view = view;
        fragment.state = Fragment.VIEW_CREATED;
        if (view != null) {
            if (fragment.hidden) view.setVisibility(View.GONE);
            if (container != null) container.addView(view);
            fragment.onViewCreated(view, fragment.savedState);
        }
    }
}
