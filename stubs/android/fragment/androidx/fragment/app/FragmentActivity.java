/*
 * Stand-in for AndroidX fragment's androidx.fragment.app.FragmentActivity: a framework Activity
 * that drives its FragmentManager from its own lifecycle (create, start, resume after the
 * activity's resume, pause, stop, destroy, save state) and routes results of activities a
 * fragment started back to that fragment.
 */
package androidx.fragment.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class FragmentActivity extends Activity {
    private final FragmentManager fragments = new FragmentManager(this);
    /**
     * Pending requests live only in this map of fragment references, which is not saved with the
     * activity's state, so a result that arrives after the activity is recreated reaches no
     * fragment; AndroidX saves pending requests and delivers the result to the recreated fragment.
     */
    private final Map<Integer, Fragment> resultFragments = new HashMap<>();
    private int nextRequestIndex;

    public FragmentManager getSupportFragmentManager() {
        return fragments;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragments.restoreState(savedInstanceState);
        fragments.dispatchState(Fragment.CREATED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        fragments.setStateSaved(false);
        fragments.dispatchState(Fragment.STARTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        fragments.setStateSaved(false);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        onResumeFragments();
    }

    /** Resumes the fragments; runs after the activity's own onResume. */
    protected void onResumeFragments() {
        fragments.dispatchState(Fragment.RESUMED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        fragments.dispatchState(Fragment.STARTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        fragments.setStateSaved(true);
        fragments.dispatchState(Fragment.VIEW_CREATED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        fragments.dispatchState(Fragment.INITIALIZING);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        fragments.saveState(outState);
    }

    void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        if ((requestCode & 0xffff0000) != 0) {
            throw new IllegalArgumentException("Can only use lower 16 bits for requestCode");
        }
        int index = nextRequestIndex++;
        resultFragments.put(index, fragment);
        startActivityForResult(intent, ((index + 1) << 16) + requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int index = (requestCode >> 16) - 1;
        if (index < 0) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        Fragment fragment = resultFragments.remove(index);
        if (fragment != null && fragment.isAdded()) {
            fragment.onActivityResult(requestCode & 0xffff, resultCode, data);
        }
    }
}
