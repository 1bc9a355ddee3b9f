/*
 * Stand-in for AndroidX fragment's androidx.fragment.app.FragmentTransaction: records the
 * operations the app asks for and hands them to the FragmentManager on commitNow.
 */
package androidx.fragment.app;

import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.List;

public class FragmentTransaction {
    static final int ADD = 1;
    static final int REMOVE = 2;
    static final int HIDE = 3;
    static final int SHOW = 4;
    static final int MAX_LIFECYCLE = 5;
    static final int PRIMARY = 6;

    static final class Op {
        final int command;
        final Fragment fragment;
        final int containerId;
        final String tag;
        final Lifecycle.State maxState;

        Op(int command, Fragment fragment, int containerId, String tag, Lifecycle.State maxState) {
            this.command = command;
            this.fragment = fragment;
            this.containerId = containerId;
            this.tag = tag;
            this.maxState = maxState;
        }
    }

    private final FragmentManager manager;
    final List<Op> ops = new ArrayList<>();
    private boolean committed;

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        // Only the tag is checked here; AndroidX also rejects a changed container id and a
        // fragment class that is anonymous, not public, or a non-static member class.
        if (fragment.tag != null && !fragment.tag.equals(tag)) {
            throw new IllegalStateException("Can't change tag of fragment " + fragment);
        }
        ops.add(new Op(ADD, fragment, containerViewId, tag, null));
        return this;
    }

    public FragmentTransaction remove(Fragment fragment) {
        ops.add(new Op(REMOVE, fragment, 0, null, null));
        return this;
    }

    public FragmentTransaction hide(Fragment fragment) {
        ops.add(new Op(HIDE, fragment, 0, null, null));
        return this;
    }

    public FragmentTransaction show(Fragment fragment) {
        ops.add(new Op(SHOW, fragment, 0, null, null));
        return this;
    }

    public FragmentTransaction setMaxLifecycle(Fragment fragment, Lifecycle.State state) {
        // INITIALIZED is always rejected here; AndroidX allows it for a fragment that is not yet
        // created.
        if (!state.isAtLeast(Lifecycle.State.CREATED)) {
            throw new IllegalArgumentException("Cannot set maximum Lifecycle below CREATED");
        }
        ops.add(new Op(MAX_LIFECYCLE, fragment, 0, null, state));
        return this;
    }

    public FragmentTransaction setPrimaryNavigationFragment(Fragment fragment) {
        ops.add(new Op(PRIMARY, fragment, 0, null, null));
        return this;
    }

    /** Operations run in the order they were added either way. */
    public FragmentTransaction setReorderingAllowed(boolean reorderingAllowed) {
        return this;
    }

    public void commitNow() {
        run(false);
    }

    public void commitNowAllowingStateLoss() {
        run(true);
    }

    private void run(boolean allowStateLoss) {
        if (committed) throw new IllegalStateException("commit already called");
        committed = true;
        manager.execute(this, allowStateLoss);
    }
}
