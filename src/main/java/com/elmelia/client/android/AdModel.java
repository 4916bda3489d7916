/*
 * Plain data holders that AdFetcher fills and AdStore and VDOActivity read. The base class keeps
 * the fields every ad has, and the two subclasses add what banners and videos need.
 */
package com.elmelia.client.android;

import java.util.EnumMap;
import java.util.Map;

/**
 * One ad from the ad list: its type, the link a click opens and a tracking address for each
 * event.
 */
class AdModel {
    String id;
    int type;
    String clickUrl;
    /**
     * After a fetch it has a key for every TrackingEvent, with null for events the list left out.
     */
    final Map<Utils.TrackingEvent, String> trackingUrls = new EnumMap<Utils.TrackingEvent, String>(Utils.TrackingEvent.class);

    /** A banner: its image, saved in the app's private files, and how long it stays on screen. */
    static final class Banner extends AdModel {
        String imageFile;
        long remainingTime;

        @Override
        public String toString() {
            return "Banner " + id + " (" + imageFile + ", " + remainingTime + " ms left, link " + clickUrl + ")";
        }
    }

    /** A full-screen video ad. */
    static final class Video extends AdModel {
        String videoUrl;
    }
}
