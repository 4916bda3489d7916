/*
 * The library's public entry. initialize stores the key in private shared preferences, reads the
 * server setting and starts a fetch. Later calls read the key back, for example when AdStore
 * fetches again, and check the store for video ads.
 */
package com.elmelia.client.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The ad library's entry point: keeps the app's key and answers whether an ad is ready.
 */
public final class VDO {

    private static final String PREFERENCES = "com.elmelia.client.android";

    private static final String API_KEY = "apiKey";

    private VDO() {
    }

    /** Keeps the key in the app's preferences and starts fetching ads for it. */
    public static void initialize(String key, Context context) {
        // commit writes synchronously, so the key is readable by the time the fetch, or a later
        // nextAd, asks for it.
        preferences(context).edit().putString(API_KEY, key).commit();
        Utils.init(context.getApplicationContext());
        AdFetcher.start(context, key);
    }

    public static boolean isInitialized(Context context) {
        // False until initialize has stored a key.
        return getApiKey(context) != null;
    }

    public static String getApiKey(Context context) {
        return preferences(context).getString(API_KEY, null);
    }

    /** Whether an ad of the type is ready to be shown. */
    public static boolean isAdAvailable(int type, Context context) {
        // Only video ads count, and the ad is looked at without being taken.
        return AdStore.findVideo(type, false) != null;
    }

    static void adShown(int type) {
        Utils.Logger.debug(VDO.class, "Ad of type " + type + " shown");
    }

    static void noAdsAvailable(int type, int interval) {
        Utils.Logger.warn(VDO.class, "No ads of type " + type + " available (interval " + interval + ")");
    }

    private static SharedPreferences preferences(Context context) {
        // Always the application context, so every caller gets the same preferences file.
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
