/*
 * Runs a password sign-in in two phases. begin snapshots the session store, calls the login
 * endpoint, and, for a signed-in reply, restores the server identity and requires it to echo the
 * same user and session id. It rechecks the caller's `current` supplier and the snapshot before
 * and after that restore. complete later installs the token pair only if the snapshot is still
 * current. Each Attempt's `claimed` flag lets exactly one of discardAsync or complete take its
 * token pair, and a pair that is not installed is revoked on a best-effort basis.
 */
package com.drabedex.viewer.security;

import android.content.Context;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.data.CurrentSessionRestoreClient;
import com.drabedex.viewer.data.FavoriteAccountPager;
import com.drabedex.viewer.sessionworkspace.SessionWorkspaceRuntime;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

public final class ViewerPasswordLogin {
  private ViewerPasswordLogin() {}

  /**
   * REJECTED comes only from the gateway's Rejected exception; stale state, identity mismatch and
   * every other failure become UNAVAILABLE.
   */
  public enum Outcome {
    SIGNED_IN,
    MFA_REQUIRED,
    REJECTED,
    UNAVAILABLE
  }

  public static final class Attempt {
    public final Outcome outcome;
    public final String mfaMethod;
    private final Context context;
    private final AndroidSessionStore store;
    private final AndroidSessionStore.LoginSnapshot before;
    private final ViewerPasswordSessionGateway.Result reply;
    /**
     * Flipped once by whichever of discardAsync or complete runs first, so a token pair is never
     * both revoked by discard and installed by complete.
     */
    private final AtomicBoolean claimed = new AtomicBoolean();

    private Attempt(
        Outcome outcome,
        Context context,
        AndroidSessionStore store,
        AndroidSessionStore.LoginSnapshot before,
        ViewerPasswordSessionGateway.Result reply) {
      this.outcome = outcome;
      // Attempts built by failure have no reply, so their mfaMethod is empty.
      this.mfaMethod = reply == null ? "" : reply.mfaMethod;
      this.context = context;
      this.store = store;
      this.before = before;
      this.reply = reply;
    }

    /**
     * A SIGNED_IN attempt returned by begin always carries a reply with a user id, because the
     * login path of result() sets it.
     */
    public String verifiedUser() {
      if (outcome != Outcome.SIGNED_IN) {
        throw new IllegalStateException("Verified login required");
      }
      return reply.userId;
    }

    public void discardAsync() {
      // MFA replies have no pair, so there is nothing to revoke; if complete already claimed the
      // pair, discarding would revoke an installed session.
      if (reply == null || reply.pair == null || !claimed.compareAndSet(false, true)) return;
      Thread cleanup =
          new Thread(
              () -> {
                // Revocation runs on its own daemon thread so the caller never waits on the
                // network, and any failure is dropped.
                try {
                  new ViewerSessionHttpGateway(BuildConfig.CATALOG_API_BASE_URL)
                      .revoke(reply.pair.accessToken);
                } catch (Exception ignored) {
                }
              },
              "viewer-login-discard");
      cleanup.setDaemon(true);
      cleanup.start();
    }
  }

  /**
   * With no reply, discardAsync does nothing and verifiedUser throws.
   */
  private static Attempt failure(Outcome outcome) {
    return new Attempt(outcome, null, null, null, null);
  }

  public static Attempt begin(
      Context context, String email, String password, String totp, BooleanSupplier current) {
    return begin(context, email, password, totp, "", current);
  }

  public static Attempt begin(
      Context context,
      String email,
      String password,
      String totp,
      String emailCode,
      BooleanSupplier current) {
    ViewerPasswordSessionGateway.Result reply = null;
    try {
      Context app = context.getApplicationContext();
      AndroidSessionStore store = new AndroidSessionStore(app);
      // Taken before the network call so that a login or logout landing in the store meanwhile is
      // caught by isCurrentForLogin.
      AndroidSessionStore.LoginSnapshot before = store.captureForLogin();
      reply =
          new ViewerPasswordSessionGateway(BuildConfig.CATALOG_API_BASE_URL)
              .login(email, password, totp, emailCode);
      // Any status other than MFA_REQUIRED counts as signed in here because result() already
      // rejects every other status.
      Attempt attempt =
          new Attempt(
              "MFA_REQUIRED".equals(reply.status)
                  ? Outcome.MFA_REQUIRED
                  : Outcome.SIGNED_IN,
              app,
              store,
              before,
              reply);
      // A caller that no longer wants the result, or a store that changed, gets UNAVAILABLE and
      // the fresh tokens are revoked.
      if (!current.getAsBoolean() || !store.isCurrentForLogin(before)) {
        attempt.discardAsync();
        return failure(Outcome.UNAVAILABLE);
      }
      if (attempt.outcome == Outcome.SIGNED_IN) {
        // The lambda needs an effectively final copy because reply is reassigned.
        ViewerPasswordSessionGateway.Result captured = reply;
        CurrentSessionRestoreClient.Identity identity =
            new CurrentSessionRestoreClient(
                    BuildConfig.CATALOG_API_BASE_URL,
                    () -> {
                      // Rechecked each time restore asks for tokens; throwing aborts the restore
                      // into the generic catch, which revokes the pair.
                      if (!current.getAsBoolean() || !store.isCurrentForLogin(before)) {
                        throw new IllegalStateException();
                      }
                      return new FavoriteAccountPager.Tokens(
                          captured.pair.accessToken, captured.pair.refreshToken);
                    })
                .restore();
        // A restore that reports a different user or session than the login reply means the tokens
        // are not trusted, so they are discarded.
        if (!current.getAsBoolean()
            || !store.isCurrentForLogin(before)
            || !reply.userId.equals(identity.publicUserID)
            || !reply.sessionId.equals(identity.sessionID)) {
          attempt.discardAsync();
          return failure(Outcome.UNAVAILABLE);
        }
      }
      return attempt;
    } catch (ViewerPasswordSessionGateway.Rejected rejected) {
      return failure(Outcome.REJECTED);
    } catch (Exception unknown) {
      // Failures after login returned, such as a failed restore, still hold a pair; a throwaway
      // Attempt is built only to revoke it.
      if (reply != null && reply.pair != null)
          new Attempt(Outcome.SIGNED_IN, null, null, null, reply).discardAsync();
      return failure(Outcome.UNAVAILABLE);
    }
  }

  /**
   * commit is passed through to installLoginIfCurrent. MFA or failed attempts, and any second call
   * on the same attempt, return UNAVAILABLE without touching the store or revoking.
   */
  public static Outcome complete(
      Attempt attempt, BooleanSupplier current, BooleanSupplier commit) {
    if (attempt == null
        || attempt.outcome != Outcome.SIGNED_IN
        || attempt.reply == null
        || attempt.reply.pair == null
        || !attempt.claimed.compareAndSet(false, true)) {
      return Outcome.UNAVAILABLE;
    }
    boolean installed = false;
    boolean installationUncertain = false;
    try {
      if (!current.getAsBoolean()) return Outcome.UNAVAILABLE;
      // While the install call runs, its outcome is unknown; if it throws, the pair may already be
      // stored, so the finally block must not revoke it.
      installationUncertain = true;
      AndroidSessionStore.LoginSnapshot snapshot =
          attempt.store.installLoginIfCurrent(attempt.before, attempt.reply.pair, commit);
      installationUncertain = false;
      // A null snapshot means the store moved on since begin; the pair is revoked in finally.
      if (snapshot == null) return Outcome.UNAVAILABLE;
      installed = true;
      // Remembering the login is best effort and never undoes the completed sign-in.
      try {
        SessionWorkspaceRuntime.rememberVerifiedLogin(
            attempt.context, attempt.reply.pair, current);
      } catch (Exception ignored) {
      }
      return Outcome.SIGNED_IN;
    } catch (Exception failed) {
      return Outcome.UNAVAILABLE;
    } finally {
      // Revokes synchronously on the caller's thread when the attempt was stale or the store
      // refused it.
      if (!installed && !installationUncertain) {
        try {
          new ViewerSessionHttpGateway(BuildConfig.CATALOG_API_BASE_URL)
              .revoke(attempt.reply.pair.accessToken);
        } catch (Exception ignored) {
        }
      }
    }
  }
}
