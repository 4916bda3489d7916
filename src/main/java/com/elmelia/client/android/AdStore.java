/*
 * Keeps the current ads in two static queues guarded by the AdStore class lock. AdFetcher replaces
 * both queues at once. Banners are taken from the head and put back at the tail, and video ads are
 * looked up by type. Taking the last banner starts a new fetch, and track sends its requests off
 * the caller's thread.
 */
package com.elmelia.client.android;

import android.content.Context;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds the ads that AdFetcher brought: banners in the order they are shown, and video ads.
 */
final class AdStore {

    private static final LinkedList<AdModel.Banner> banners = new LinkedList<AdModel.Banner>();

    private static final LinkedList<AdModel.Video> videos = new LinkedList<AdModel.Video>();

    private AdStore() {
    }

    /** Replaces the ads with a fresh ad list's. */
    static synchronized void setAds(List<AdModel.Banner> newBanners, List<AdModel.Video> newVideos) {
        banners.clear();
        banners.addAll(newBanners);
        videos.clear();
        videos.addAll(newVideos);
    }

    /**
     * Takes the next banner, or null when none is ready. Taking the last one fetches the ad list
     * again, so that rotation goes on.
     */
    static AdModel.Banner nextAd(Context context) {
        AdModel.Banner banner;
        synchronized (AdStore.class) {
            banner = banners.poll();
            // With banners b1 and b2, the first call returns b1 without fetching. The second
            // returns b2, leaves the queue empty and falls through to start a fetch. An already
            // empty queue returns null and also starts one, and start does nothing while a fetch
            // runs.
            if (!banners.isEmpty()) {
                return banner;
            }
        }
        // Called outside the lock, so reading preferences and starting the thread do not hold up
        // other store calls.
        AdFetcher.start(context, VDO.getApiKey(context));
        return banner;
    }

    /** Puts a banner back, with its remaining time, to be shown again. */
    static synchronized void release(AdModel.Banner banner) {
        // Goes to the tail, behind every banner already queued, and the object keeps its
        // remainingTime.
        banners.add(banner);
    }

    /** Finds a ready video ad of the given type, taking it when asked; null when none is ready. */
    static synchronized AdModel.Video findVideo(int type, boolean take) {
        for (Iterator<AdModel.Video> it = videos.iterator(); it.hasNext();) {
            AdModel.Video video = it.next();
            if (video.type == type) {
                if (take) {
                    // Removing through the iterator keeps the loop valid. Without take, the ad
                    // stays for the next caller.
                    it.remove();
                }
                return video;
            }
        }
        return null;
    }

    /** Requests the ad's tracking address for the event on a background thread. */
    static void track(final AdModel ad, final Utils.TrackingEvent event) {
        final String address = ad.trackingUrls.get(event);
        if (address == null) {
            Utils.Logger.warn(AdStore.class, "No " + event + " address for ad " + ad.id);
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    AdFetcher.read(address);
                } catch (Exception e) {
                    Utils.Logger.warn(AdStore.class, "Tracking " + event + " for ad " + ad.id + " failed: " + e);
                }
            }
        }, "elmelia-track").start();
    }
}
