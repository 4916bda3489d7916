/*
 * Downloads the ad list from the server set in Utils on one background thread, saves each banner's
 * image to the app's private files, and replaces AdStore's contents with the result. start uses a
 * static flag so that at most one fetch runs at a time. fetch parses the list and builds Banner
 * and Video models. read is the shared HTTP helper, which AdStore also uses for tracking requests.
 * The store is replaced only after every item and image succeeded, so any failure leaves the
 * previous ads in place.
 */
package com.elmelia.client.android;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fetches the ad list for a key from the ad server, one fetch at a time, on a background thread.
 */
final class AdFetcher {

    /**
     * Set while a fetch thread runs. start claims it with compareAndSet and the thread clears it
     * in finally, so a failed fetch never blocks later ones.
     */
    private static final AtomicBoolean fetching = new AtomicBoolean();

    private AdFetcher() {
    }

    /** Starts a fetch unless one is running. A failure is logged; the next start tries again. */
    static void start(Context context, final String key) {
        // compareAndSet does the check and the claim in one step, so two racing callers start one
        // thread, not two. The caller that loses returns at once, without waiting or queuing.
        if (!fetching.compareAndSet(false, true)) {
            return;
        }
        // The thread holds the application context rather than the caller's, so a fetch begun from
        // an activity does not keep that activity reachable.
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            public void run() {
                try {
                    fetch(appContext, key);
                } catch (Exception e) {
                    Utils.Logger.warn(AdFetcher.class, "Fetching the ad list failed: " + e);
                } finally {
                    fetching.set(false);
                }
            }
        }, "elmelia-fetch").start();
    }

    /** Saves each banner's image in the app's private files, then hands the ads to AdStore. */
    private static void fetch(Context context, String key) throws Exception {
        // The key is URL-encoded, so a key "a b" is sent as "a+b". A non-200 answer, bad JSON or a
        // missing "ads" array throws here and aborts the whole fetch.
        JSONObject list = new JSONObject(new String(read(Utils.server + "/ads?key=" + URLEncoder.encode(key, "UTF-8")), "UTF-8"));
        JSONArray ads = list.getJSONArray("ads");
        List<AdModel.Banner> banners = new ArrayList<AdModel.Banner>();
        List<AdModel.Video> videos = new ArrayList<AdModel.Video>();
        for (int i = 0; i < ads.length(); i++) {
            JSONObject item = ads.getJSONObject(i);
            AdModel ad;
            // An item with an "image" address is a banner. Every other item is a video and must
            // carry "video", or getString throws.
            if (item.has("image")) {
                AdModel.Banner banner = new AdModel.Banner();
                // The name comes from the ad's id, e.g. id b1 gives elmelia_b1.png. MODE_PRIVATE
                // overwrites an earlier file of the same name.
                banner.imageFile = "elmelia_" + item.getString("id") + ".png";
                OutputStream out = context.openFileOutput(banner.imageFile, Context.MODE_PRIVATE);
                try {
                    out.write(read(item.getString("image")));
                } finally {
                    out.close();
                }
                // displayTime becomes the banner's starting remainingTime.
                banner.remainingTime = item.getLong("displayTime");
                banners.add(banner);
                ad = banner;
            } else {
                AdModel.Video video = new AdModel.Video();
                video.videoUrl = item.getString("video");
                videos.add(video);
                ad = video;
            }
            ad.id = item.getString("id");
            ad.type = item.getInt("type");
            ad.clickUrl = item.getString("link");
            // Every TrackingEvent gets an entry. Events missing from the item map to null, which
            // AdStore.track reports instead of requesting.
            for (Utils.TrackingEvent event : Utils.TrackingEvent.values()) {
                ad.trackingUrls.put(event, item.optString(event.name(), null));
            }
        }
        // refreshInterval is required, and it is stored before the ads are handed over.
        Utils.setRefreshInterval(list.getInt("refreshInterval"));
        AdStore.setAds(banners, videos);
        Utils.Logger.debug(AdFetcher.class, "Fetched " + banners.size() + " banners and " + videos.size() + " video ads");
    }

    /** Requests the address and returns the answer's body; anything but 200 is an error. */
    static byte[] read(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            // getResponseCode sends the request. A 404, for example, throws "<address> answered
            // 404".
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(address + " answered " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads until end of stream in 8192-byte chunks and keeps the whole body in memory.
            for (int n; (n = in.read(buffer)) != -1;) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            // Runs on success and on failure alike.
            connection.disconnect();
        }
    }
}
