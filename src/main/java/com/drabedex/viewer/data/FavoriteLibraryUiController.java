/*
 * Drives the favorites library screen through one VerifiedFavoriteLibrary at a time. show replaces
 * the active library and refreshes it on the worker, loadMore asks it for the next page, and
 * onStop and onSessionChanged clear it. Every change to generation, visible, active and shown
 * happens under the instance lock. Listener calls and library stop calls made by show and clear
 * happen after the lock is released. Work submitted by submit is checked against generation,
 * visibility and the active library both before it runs and again on the UI side before it is
 * published. shown keeps the last published snapshot, which loadMore uses to decide whether paging
 * is allowed.
 */
package com.drabedex.viewer.data;

import java.util.Collections;
import java.util.concurrent.Executor;

/**
 * Sequencer for the favorites library UI. Work runs on the worker executor, and a
 * generation token makes an old refresh, page-load, or session clear inert before
 * anything it returns can be published.
 */
public final class FavoriteLibraryUiController {
    /**
     * Receives every result from submit, which reaches the listener only through it.
     */
    public interface UiPoster {
        void post(Runnable action);
    }

    public interface Listener {
        void onState(FavoriteAccountPager.Snapshot snapshot);
    }

    /**
     * Creation seam used by show; the public constructor supplies one that builds a
     * VerifiedFavoriteLibrary from the base URL and session source.
     */
    interface LibraryFactory {
        VerifiedFavoriteLibrary create();
    }

    private final LibraryFactory factory;
    private final Executor worker;
    private final UiPoster ui;
    private final Listener listener;

    /**
     * Incremented by show, clear and reject; a captured value stays current only until the next
     * increment.
     */
    private int generation;
    private boolean visible;
    private VerifiedFavoriteLibrary active;
    /**
     * Last snapshot given to the listener; it starts as an empty UNAVAILABLE state.
     */
    private FavoriteAccountPager.Snapshot shown =
            empty(FavoriteAccountPager.Status.UNAVAILABLE);

    FavoriteLibraryUiController(LibraryFactory factory, Executor worker,
            UiPoster ui, Listener listener) {
        if (factory == null || worker == null || ui == null || listener == null) {
            throw new IllegalArgumentException("missing library UI dependency");
        }
        this.factory = factory;
        this.worker = worker;
        this.ui = ui;
        this.listener = listener;
    }

    public FavoriteLibraryUiController(String baseUrl,
            FavoriteAccountPager.SessionSource sessions, Executor worker,
            UiPoster ui, Listener listener) {
        // The null check has to follow this(...); the lambda only captures the values, so nothing
        // is built until show calls the factory.
        this(() -> new VerifiedFavoriteLibrary(baseUrl, sessions), worker, ui, listener);
        if (baseUrl == null || sessions == null) {
            throw new IllegalArgumentException("missing verified session source");
        }
    }

    public void show(String marketCode, String locale) {
        int request;
        VerifiedFavoriteLibrary old;
        synchronized (this) {
            // Bumping the generation first makes any result still in flight for the previous
            // library stale before it can be published.
            request = ++generation;
            old = active;
            active = null;
            visible = true;
            shown = empty(FavoriteAccountPager.Status.LOADING);
        }
        if (old != null) {
            old.stop();
        }
        // The LOADING state is published even when the arguments are then rejected; reject
        // replaces it with an ERROR state.
        listener.onState(shown);

        if (!FavoriteCatalogClient.validMarket(marketCode)
                || !FavoriteCatalogClient.validLocale(locale)) {
            reject(request, FavoriteAccountPager.Status.ERROR);
            return;
        }
        VerifiedFavoriteLibrary created;
        try {
            created = factory.create();
        } catch (RuntimeException ignored) {
            reject(request, FavoriteAccountPager.Status.UNAVAILABLE);
            return;
        }
        if (created == null) {
            reject(request, FavoriteAccountPager.Status.UNAVAILABLE);
            return;
        }
        // A clear or a newer show may have run while the factory was working; in that case the new
        // library is stopped rather than left running.
        synchronized (this) {
            if (generation != request || !visible) {
                created.stop();
                return;
            }
            active = created;
        }
        submit(request, created, () -> created.refresh(marketCode, locale));
    }

    /**
     * Returns false unless the screen is visible, a library is active, there is a next cursor, no
     * page is already loading, and the status is READY or EMPTY. Setting loadingMore makes a
     * repeat call return false until a result is published.
     */
    public boolean loadMore() {
        VerifiedFavoriteLibrary library;
        int request;
        FavoriteAccountPager.Snapshot loading;
        synchronized (this) {
            library = active;
            if (!visible || library == null || shown.nextCursor == null
                    || shown.loadingMore
                    || (shown.status != FavoriteAccountPager.Status.READY
                    && shown.status != FavoriteAccountPager.Status.EMPTY)) {
                return false;
            }
            // The generation is not bumped, so a page load stays valid alongside its own refresh
            // and is dropped by any later show or clear.
            request = generation;
            loading = new FavoriteAccountPager.Snapshot(shown.status, shown.items,
                    shown.nextCursor, true);
            shown = loading;
        }
        listener.onState(loading);
        submit(request, library, library::loadMore);
        return true;
    }

    public void onStop() {
        clear();
    }

    public void onSessionChanged() {
        clear();
    }

    private void clear() {
        FavoriteAccountPager.Snapshot empty = empty(FavoriteAccountPager.Status.UNAVAILABLE);
        VerifiedFavoriteLibrary old;
        synchronized (this) {
            generation += 1;
            visible = false;
            old = active;
            active = null;
            shown = empty;
        }
        if (old != null) {
            old.stop();
        }
        listener.onState(empty);
    }

    /**
     * Acts only if the request is still current and visible. The increment then discards any work
     * still queued for that request.
     */
    private void reject(int request, FavoriteAccountPager.Status status) {
        FavoriteAccountPager.Snapshot empty = empty(status);
        synchronized (this) {
            if (!visible || generation != request) {
                return;
            }
            generation += 1;
            if (active != null) {
                active.stop();
            }
            active = null;
            shown = empty;
        }
        listener.onState(empty);
    }

    /**
     * The check at submission skips work superseded before it starts, and the check on the UI side
     * drops results superseded while running.
     */
    private void submit(int request, VerifiedFavoriteLibrary library,
            Runnable operation) {
        try {
            worker.execute(() -> {
                if (!current(request, library)) {
                    return;
                }
                FavoriteAccountPager.Snapshot result;
                try {
                    operation.run();
                    result = library.snapshot();
                } catch (RuntimeException ignored) {
                    // After a failure the library's account state is invalidated and an ERROR
                    // snapshot is prepared.
                    library.invalidateAccount();
                    result = empty(FavoriteAccountPager.Status.ERROR);
                }
                FavoriteAccountPager.Snapshot completed = result;
                ui.post(() -> {
                    if (!current(request, library)) {
                        return;
                    }
                    // Publishes the library's snapshot as it stands at UI time. The worker's ERROR
                    // result replaces it only when the library holds no items, so items that are
                    // already loaded stay on screen.
                    FavoriteAccountPager.Snapshot next = library.snapshot();
                    if (completed.status == FavoriteAccountPager.Status.ERROR
                            && next.items.isEmpty()) {
                        next = completed;
                    }
                    // Checked again under the lock because state may have changed after the
                    // unlocked current check above.
                    synchronized (this) {
                        if (!currentLocked(request, library)) {
                            return;
                        }
                        shown = next;
                    }
                    listener.onState(next);
                });
            });
        } catch (RuntimeException ignored) {
            reject(request, FavoriteAccountPager.Status.ERROR);
        }
    }

    private synchronized boolean current(int request, VerifiedFavoriteLibrary library) {
        return currentLocked(request, library);
    }

    private boolean currentLocked(int request, VerifiedFavoriteLibrary library) {
        return visible && generation == request && active == library;
    }

    /**
     * Builds a snapshot with no items, no cursor and no page load in progress.
     */
    private static FavoriteAccountPager.Snapshot empty(FavoriteAccountPager.Status status) {
        return new FavoriteAccountPager.Snapshot(status,
                Collections.emptyList(), null, false);
    }
}
