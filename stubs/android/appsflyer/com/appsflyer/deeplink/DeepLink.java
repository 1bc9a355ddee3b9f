/*
 * Stand-in for the AppsFlyer SDK's com.appsflyer.deeplink.DeepLink: the values are the link's own
 * query parameters, and "link" is the whole link.
 */
package com.appsflyer.deeplink;

import android.net.Uri;

public final class DeepLink {
    private final Uri link;

    public DeepLink(Uri link) {
        this.link = link;
    }

    public String getDeepLinkValue() {
        return getStringValue("deep_link_value");
    }

    public String getStringValue(String key) {
        return "link".equals(key) ? link.toString() : link.getQueryParameter(key);
    }
}
