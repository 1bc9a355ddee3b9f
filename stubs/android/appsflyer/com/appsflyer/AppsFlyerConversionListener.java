/*
 * Stand-in for the AppsFlyer SDK's com.appsflyer.AppsFlyerConversionListener: the type of init's
 * listener argument (the app passes null and implements none of its callbacks).
 */
package com.appsflyer;

public interface AppsFlyerConversionListener {
}
