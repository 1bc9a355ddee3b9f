/*
 * Consent is refreshed first, and the form is shown only if the caller's supplier still returns
 * true. The listener hears true only when the form step had no error, the supplier still holds,
 * and the consent information allows ad requests. The privacy helpers read and show the privacy
 * options state for the same activity.
 */
package com.drabedex.viewer.ads;

import android.app.Activity;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** Requests rewarded-ad consent through the UMP SDK. */
public final class RewardConsentManager {
    public interface Listener { void ready(boolean canRequestAds); }

    private final Activity activity;
    private final ConsentInformation information;

    public RewardConsentManager(Activity activity) {
        this.activity = activity;
        this.information = UserMessagingPlatform.getConsentInformation(activity);
    }

    public void request(BooleanSupplier current, Listener listener) {
        // Each path reports through compareAndSet on this flag, so the listener is called at most
        // once.
        var finished = new AtomicBoolean();
        var parameters = new ConsentRequestParameters.Builder().build();
        information.requestConsentInfoUpdate(activity, parameters, () -> {
            if (!current.getAsBoolean()) {
                if (finished.compareAndSet(false, true)) listener.ready(false);
                return;
            }
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, error ->
                    { if (finished.compareAndSet(false, true))
                        listener.ready(error == null && current.getAsBoolean()
                                && information.canRequestAds()); });
        }, error -> { if (finished.compareAndSet(false, true)) listener.ready(false); });
    }

    public boolean privacyRequired() {
        return information.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public void privacyOptions(Runnable dismissed) {
        // The callback runs whether or not the form reported an error.
        UserMessagingPlatform.showPrivacyOptionsForm(activity, error -> dismissed.run());
    }
}
