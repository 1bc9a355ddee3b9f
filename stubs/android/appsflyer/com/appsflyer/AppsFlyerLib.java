/*
 * Stand-in for the AppsFlyer SDK's com.appsflyer.AppsFlyerLib (attribution service, not served by
 * any registry; a plain stand-in). init/start/stop/logEvent succeed and call their listeners on
 * the main looper; nothing is sent anywhere. The UID is made once per install and kept in
 * SharedPreferences. A deep link is read from the launching intent's own URI query parameters
 * (deep_link_value, deep_link_sub1..), and the subscribed listener hears FOUND or NOT_FOUND.
 */
package com.appsflyer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;

import java.security.SecureRandom;
import java.util.Map;

public class AppsFlyerLib {
    /** The error code given to a listener while the SDK is stopped. */
    static final int STOPPED = 11;

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile String devKey;
    private volatile boolean stopped;
    private volatile DeepLinkListener deepLinkListener;

    AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void setDebugLog(boolean enabled) {
    }

    public void setDisableAdvertisingIdentifiers(boolean disable) {
    }

    public void setCollectAndroidID(boolean collect) {
    }

    public void setCollectIMEI(boolean collect) {
    }

    public void setCollectOaid(boolean collect) {
    }

    public void setDisableNetworkData(boolean disable) {
    }

    public void subscribeForDeepLink(DeepLinkListener listener) {
        deepLinkListener = listener;
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener conversionListener, Context context) {
        devKey = key;
        return this;
    }

    /** Starts a launch; an activity's intent is read for a deep link. */
    public void start(Context context) {
        if (devKey == null || stopped) return;
        if (context instanceof Activity) deliver(((Activity) context).getIntent());
    }

    public void performOnDeepLinking(Intent intent, Context context) {
        if (devKey == null || stopped) return;
        deliver(intent);
    }

    public void stop(boolean shouldStop, Context context) {
        stopped = shouldStop;
    }

    /** One identifier per install: made on first use and kept in the app's preferences. */
    public String getAppsFlyerUID(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        synchronized (INSTANCE) {
            String uid = preferences.getString("uid", null);
            if (uid == null) {
                uid = System.currentTimeMillis() + "-" + (new SecureRandom().nextLong() & Long.MAX_VALUE);
                preferences.edit().putString("uid", uid).commit();
            }
            return uid;
        }
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        logEvent(context, eventName, eventValues, null);
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues,
            AppsFlyerRequestListener listener) {
        if (listener == null) return;
        boolean sent = devKey != null && !stopped && eventName != null && !eventName.isEmpty();
        main.post(() -> {
            if (sent) listener.onSuccess();
            else listener.onError(STOPPED, devKey == null ? "No dev key" : "SDK stopped or event empty");
        });
    }

    private void deliver(Intent intent) {
        DeepLinkListener listener = deepLinkListener;
        if (listener == null) return;
        Uri data = intent == null ? null : intent.getData();
        DeepLinkResult result;
        if (data != null && data.isHierarchical() && data.getQueryParameter("deep_link_value") != null) {
            result = new DeepLinkResult(DeepLinkResult.Status.FOUND, new DeepLink(data));
        } else {
            result = new DeepLinkResult(DeepLinkResult.Status.NOT_FOUND, null);
        }
        main.post(() -> listener.onDeepLinking(result));
    }
}
