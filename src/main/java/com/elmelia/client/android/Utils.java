/*
 * Static settings and helpers for the library: the server address read by init, the refresh
 * interval stored by each fetch, tagged logging, and the tracking event names that serve as map
 * keys and JSON fields.
 */
package com.elmelia.client.android;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Shared helpers of the ad library: logging, tracking events, the ad-server setting and the
 * refresh interval.
 */
final class Utils {

    private static final String DEFAULT_SERVER = "http://localhost:8700";

    /** The ad server's address, read by init from the system property elmelia.server. */
    static volatile String server = DEFAULT_SERVER;

    /** In milliseconds; the ad list sets it. */
    private static volatile int refreshInterval = 30000;

    /** The events an ad's tracking addresses are requested for: impression and click. */
    enum TrackingEvent { tvi, tcl }

    static final class Logger {
        static void debug(Object who, String msg) {
            Log.d(tag(who), msg);
        }

        static void warn(Object who, String msg) {
            Log.w(tag(who), msg);
        }

        private static String tag(Object who) {
            // A Class names itself and any other object names its class, so VDOActivity.class and
            // a VDOActivity instance both give "Elmelia/VDOActivity". who must not be null.
            return "Elmelia/" + (who instanceof Class ? ((Class<?>) who) : who.getClass()).getSimpleName();
        }
    }

    static void init(Context context) {
        // The property is read only here, so it must be set before VDO.initialize. A missing
        // property restores the default.
        server = System.getProperty("elmelia.server", DEFAULT_SERVER);
    }

    static int getRefreshInterval() {
        return refreshInterval;
    }

    static void setRefreshInterval(int milliseconds) {
        refreshInterval = milliseconds;
    }

    /** Opens a file that AdFetcher saved in the app's private files. */
    static FileInputStream openFile(Context context, String name) throws IOException {
        // A name with no saved file makes openFileInput throw FileNotFoundException, which is an
        // IOException.
        return context.openFileInput(name);
    }
}
