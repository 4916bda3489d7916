/*
 * Banner view that, once VDO reports it is initialized, starts AdFetcher and a Timer. The timer
 * repeatedly takes the next banner from AdStore, decodes its image through a shared bitmap cache
 * and, on the handler's thread, swaps it into the layout, either directly or with a two-stage
 * flip. Until the first banner shows, the timer ticks every second. After that it is rebuilt to
 * fire after the banner's remainingTime and then every Utils.getRefreshInterval(). Hiding,
 * unfocusing or detaching the window stops the timer and charges the on-screen time to the banner,
 * and later visible or focus events restart it. Taps and Enter or center keys track a click and
 * open the banner's clickUrl.
 */
package com.elmelia.client.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Advertisement view that displays banner ads.
 */

public class VDOView extends RelativeLayout {

    private Context context;
    /**
     * Banner now on screen; stopAd lowers its remainingTime, and that value becomes the first
     * delay of a resumed timer.
     */
    private AdModel.Banner currentAd = null;
    private Bitmap adBitmap;
    /**
     * Start of the current on-screen interval, reset when a banner is added or a timer is created;
     * stopAd subtracts it from adHideTime.
     */
    private long adShownTime;
    private long adHideTime;
    private ImageView bannerView;
    /**
     * Set once by enableAds, so its setup runs at most once per view.
     */
    private boolean adsEnabled = false;
    private int noAdCounter = 0;
    /**
     * When false, scheduleRefresh still creates timers while firstAdPending, so the first banner
     * can arrive but no rotation follows.
     */
    private boolean shouldRefresh = true;
    /**
     * True from enableAds until the first banner loads; it selects the 1-second polling timer and
     * the per-miss counting in requestAd.
     */
    private boolean firstAdPending;
    /**
     * Shorter screen side in pixels, e.g. 480 on a 480x800 display; the banner width is capped at
     * it.
     */
    private int minScreenSide;

    /**
     * Static, so every VDOView shares it; loadBitmap creates it on first use.
     */
    private static SimpleCache<String, Bitmap> bitmapCache;

    /**
     * Value 1 selects the flip animation and any other value a direct swap; XML defaults to 1, the
     * other constructors to 0.
     */
    private int animationStyle = 0;
    /**
     * Bound to the Looper of the thread that builds the view; requestAd posts its view changes
     * here from the Timer thread.
     */
    private Handler handler = new Handler();
    /**
     * Null means no timer; scheduleRefresh creates one only when this is null, so callers clear it
     * before rescheduling.
     */
    private Timer refreshTimer;

    public VDOView(Context context) {
        this(context, null, 0);
    }

    public VDOView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The delegated constructor has already run enableAds, so these values apply from the next
     * scheduling and the next banner.
     */
    public VDOView(Context context, boolean shouldRefresh, int animationStyle) {
        this(context, null, 0);
        this.shouldRefresh = shouldRefresh;
        this.animationStyle = animationStyle;
    }

    public VDOView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // While VDO is uninitialized the view stays hidden and enableAds does nothing; a later
        // setVisibility(VISIBLE) or window event retries.
        if (!VDO.isInitialized(getContext().getApplicationContext())) {
            this.setVisibility(View.INVISIBLE);
        }

        this.context = context;
        minScreenSide = Math.min(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels);
        Utils.Logger.debug(this,"deviceWidth = " + minScreenSide + "\t height = " + context.getResources().getDisplayMetrics().heightPixels);

        if (attrs != null) {
            // Attributes come from the app's own package namespace; if they are missing,
            // refreshing defaults to true and animationStyle to the flip.
            String ns = "http://schemas.android.com/apk/res/" + this.context.getPackageName();
            shouldRefresh = attrs.getAttributeBooleanValue(ns, "shouldRefresh", true);
            animationStyle = attrs.getAttributeUnsignedIntValue(ns, "animationStyle", 1);
        }

        Utils.Logger.debug(this, "VDOView contructor");
        enableAds();
    }

    /**
     * Locks the view, so only one caller performs setup and returns true. It starts a 1-second
     * poll for the first banner.
     */
    private boolean enableAds() {
        synchronized(this) {
            if (VDO.isInitialized(context.getApplicationContext()) && !adsEnabled) {
                Utils.Logger.debug(this,"ENABLING ADS");
                Utils.init(context.getApplicationContext());
                AdFetcher.start(context, VDO.getApiKey(context.getApplicationContext()));
                // Calls super directly because the overridden setVisibility would call enableAds
                // again.
                super.setVisibility(View.VISIBLE);
                firstAdPending = true;
                setFocusable(true);
                setClickable(true);
                scheduleRefresh(1000, 1000);
                adsEnabled = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the Timer thread. If the window is hidden or unfocused, it cancels the timer,
     * because the window callbacks only restart when refreshTimer is null.
     */
    final void requestAd() {
        Utils.Logger.debug(this,"Visibility in request Ad = " + this.getVisibility());
        if (this.getVisibility() != View.VISIBLE) {
            Utils.Logger.warn(this,"Banner Ad View is not visible so aborting the ad request");
            return;
        }
        if (!(this.getWindowVisibility() == View.VISIBLE && this.hasWindowFocus())) {
            Utils.Logger.warn(this, "Window is not visible so aborting");
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
            return;
        }

        synchronized(this) {
            // A banner whose image cannot be loaded counts as a miss, and the shown one stays.
            AdModel.Banner nextAd = AdStore.nextAd(context);
            Bitmap nextBitmap = nextAd != null ? loadBitmap(nextAd.imageFile) : null;
            if (nextBitmap != null) {
                currentAd = nextAd;
                adBitmap = nextBitmap;

                Utils.Logger.debug(this, "lastAd = "+currentAd.toString());
                Utils.Logger.debug(this,"IMAGE INFO: Width = " + adBitmap.getWidth() + "\t Height = " + adBitmap.getHeight());
                // Created here, but configured and attached only in the posted runnable.
                final ImageView adImage = new ImageView(context);
                final VDOView view = this;

                handler.post(new Runnable() {
                    public final void run() {
                        try {
                            // Width capped at minScreenSide and height at 48/320 of it, e.g.
                            // measured width 480 gives 480x72.
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Math.min(view.getMeasuredWidth(), minScreenSide), Math.min(view.getMeasuredWidth(), minScreenSide) * 48 / 320);
                            Utils.Logger.debug(this,"device Width = " + minScreenSide + "\twidth = " + params.width + "\theight = " + params.height);

                            adImage.setLayoutParams(params);
                            adImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            adImage.setImageBitmap(adBitmap);

                            adImage.setId(1);

                            // The time charged in stopAd starts when the banner actually appears.
                            adShownTime = System.currentTimeMillis();

                            view.addView(adImage);

                            // Direct swap: the new image is already added, and the old one is
                            // removed at once.
                            if(animationStyle != 1) {
                                if (view.bannerView != null) {
                                    view.removeView(view.bannerView);
                                }
                                bannerView = adImage;
                            } else {

                                // The new image stays GONE while the view turns from 0 to -90
                                // degrees; BannerSwapper reveals it in the second half.
                                adImage.setVisibility(GONE);
                                final float centerX = view.getWidth() / 2.0f;
                                final float centerY = view.getHeight() / 2.0f;
                                final FlipAnimation flip = new FlipAnimation(0, -90, centerX, centerY, -0.4f * view.getWidth(), true);
                                flip.setDuration(700);
                                flip.setFillAfter(true);
                                flip.setInterpolator(new AccelerateInterpolator());
                                flip.setAnimationListener(new Animation.AnimationListener() {

                                    public void onAnimationEnd(Animation animation) {
                                        BannerSwapper swapper = new BannerSwapper(adImage);
                                        // Posted, so the second flip starts after this listener
                                        // callback returns.
                                        view.post(swapper);
                                    }

                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                    public void onAnimationStart(Animation animation) {
                                    }
                                });

                                view.startAnimation(flip);
                            }
                            // Tracking runs only after the banner was added, since any exception
                            // above skips it.
                            AdStore.track(currentAd,Utils.TrackingEvent.tvi);
                            VDO.adShown(44294);
                        } catch (Exception e) {
                            Utils.Logger.warn(this, "Showing the banner failed: " + e);
                        }
                    }
                });

                // Replaces the 1-second poll with a timer whose first tick comes after this
                // banner's remainingTime. refreshTimer must be nulled, or scheduleRefresh would
                // keep the old timer. Because firstAdPending is cleared first, a view with
                // shouldRefresh false gets no new timer and keeps this banner.
                if (firstAdPending) {
                    firstAdPending = false;
                    if (refreshTimer != null) {
                        refreshTimer.cancel();
                    }
                    refreshTimer = null;
                    Utils.Logger.debug(this,"THis was the first AD:");
                    scheduleRefresh(currentAd.remainingTime, Utils.getRefreshInterval());
                }

                // A success restarts the miss count from zero.
                noAdCounter = 0;
            } else {
                // Before the first ad, each miss adds 1. After it, each miss adds the refresh
                // interval in seconds. The report fires once the total passes 120. For example,
                // with an interval of 30 s the totals run 30, 60, 90, 120, 150, so the fifth miss
                // reports.
                if (firstAdPending) {
                    noAdCounter += 1;
                    if (noAdCounter > 120) {
                        VDO.noAdsAvailable(44294, 1);
                        noAdCounter = 0;
                    }
                } else {
                    noAdCounter += Utils.getRefreshInterval() / 1000;
                    if (noAdCounter > 120) {
                        VDO.noAdsAvailable(44294,
                                Utils.getRefreshInterval());
                        noAdCounter = 0;
                    }
                }
            }
        }
    }

    /**
     * Returns without change if the view is hidden, VDO is uninitialized, refreshing is off after
     * the first banner, or a timer already exists.
     */
    private void scheduleRefresh(final long initialDelay, final long period) {
        Utils.Logger.debug(this,"Visibility in request timer = " + this.getVisibility());
        if (this.getVisibility() != View.VISIBLE) {
            Utils.Logger.debug(this,"View is not visible so ignoring the ad request timer setup");
            return;
        }
        if (!VDO.isInitialized(context.getApplicationContext())) {
            Utils.Logger.warn(this, "VDO is not initialized so aborting the timer setup");
            return;
        }

        if (!shouldRefresh && !firstAdPending) {
            Utils.Logger.warn(this, "Refreshing is disabled");
            return;
        }
        Utils.Logger.debug(this,"Invalidating the view");

        synchronized(VDOView.this) {
            Utils.Logger.debug(this,"Setting up Timer:" + initialDelay + "\t" + period);
            if (refreshTimer == null) {
                // Restarting the timer also restarts the on-screen interval that stopAd will
                // charge.
                adShownTime = System.currentTimeMillis();
                refreshTimer = new Timer();
                refreshTimer.schedule(new TimerTask() {
                    @Override
                    public final void run() {
                        Utils.Logger.debug(this,"Requesting new AD");
                        requestAd();
                    }
                }, (initialDelay > 0 ? initialDelay : 0), period);
            }
        }
    }

    /**
     * Switches rotation at runtime. Turning it on picks the same delays as
     * onWindowVisibilityChanged; a running timer is kept because scheduleRefresh ignores calls
     * while one exists.
     */
    public void rotateBanners(boolean shouldRefresh) {
        this.shouldRefresh = shouldRefresh;
        if (this.shouldRefresh) {
            if (firstAdPending) {
                scheduleRefresh(1000, Utils.getRefreshInterval());
            } else {
                if (currentAd != null) {
                    scheduleRefresh(currentAd.remainingTime, Utils.getRefreshInterval());
                } else {
                    scheduleRefresh(Utils.getRefreshInterval(), Utils.getRefreshInterval());
                }

            }
        } else {
            // While the first banner is pending the 1-second poll keeps running, so disabling
            // rotation never blocks the first banner.
            if (!firstAdPending && refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }

        }
    }

    /**
     * Read when the next banner is shown, so the current swap is unaffected.
     */
    public void setAnimationStyle(int style) {
        this.animationStyle = style;
    }

    // Second half of the flip: shows the new banner and removes the old one.
    final class BannerSwapper implements Runnable {

        /**
         * oldBanner is read from bannerView when run starts, not when the swapper is built.
         */
        private ImageView oldBanner, newBanner;

        public BannerSwapper(ImageView newBanner) {
            this.newBanner = newBanner;
        }

        /**
         * Hides the old banner, shows the new one and turns the view from 90 to 0 degrees with
         * deceleration, finishing the flip started in requestAd.
         */
        public final void run() {
            oldBanner = bannerView;
            if(oldBanner != null) {
                oldBanner.setVisibility(GONE);
            }
            newBanner.setVisibility(VISIBLE);

            float centerX = VDOView.this.getWidth() / 2.0f;
            float centerY = VDOView.this.getHeight() / 2.0f;
            FlipAnimation flip = new FlipAnimation(90, 0, centerX, centerY, -0.4f * VDOView.this.getWidth(), false);
            flip.setDuration(700);
            flip.setFillAfter(true);
            flip.setInterpolator(new DecelerateInterpolator());

            flip.setAnimationListener(new Animation.AnimationListener() {

                public final void onAnimationEnd(Animation animation) {
                    // The old image leaves the layout only after the animation ends, and only then
                    // does bannerView point at the new one.
                    if(oldBanner != null) {
                        removeView(oldBanner);
                    }
                    bannerView = newBanner;
                }

                public final void onAnimationRepeat(Animation animation) {}
                public final void onAnimationStart(Animation animation) {}
            });
            VDOView.this.startAnimation(flip);
        }
    }

    /**
     * Making the view visible first tries enableAds, so a view hidden at construction starts ads
     * once VDO is initialized.
     */
    public void setVisibility(int visibility) {
        if (visibility == VISIBLE) {
            enableAds();
        }
        Utils.Logger.debug(this,"SUPER SETTING VISIBILITY ="
                + visibility);
        super.setVisibility(visibility);
    }

    protected void onMeasure(int measurementWidth, int measurementHeight) {
        super.onMeasure(measurementWidth, measurementHeight);
        int w = getMeasuredWidth();

        // Example: 720 px offered on a 720x1280 screen gives 720x108; wider offers are cut to the
        // shorter screen side.
        setMeasuredDimension(Math.min(w, minScreenSide), Math.min(w, minScreenSide) * 48 / 320);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        Utils.Logger.debug(this,"onFocusChanged");
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    /**
     * Enter or D-pad center on a focused view counts as a click; the event still goes to super.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(hasFocus() && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
            Utils.Logger.debug(this,"Key " + keyCode + " has been clicked... so bye bye kansas!!!");
            onAdClicked();
        }
        return super.onKeyUp(keyCode, event);
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Every touch release opens the ad, and super still receives the event.
        if(event.getAction() == MotionEvent.ACTION_UP) {
            onAdClicked();
        }
        return super.onTouchEvent(event);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Below 160x24 the view is set GONE; once it grows again it returns to VISIBLE, which also
        // retries enableAds through the override.
        if (w < 160 || h < 24) {
            if (this.getVisibility() == VISIBLE) {
                this.setVisibility(GONE);
            }
        } else if (this.getVisibility() == GONE) {
            this.setVisibility(VISIBLE);
        }
    }

    /**
     * GONE stops the timer but keeps the banner. VISIBLE with no timer restarts it: enableAds if
     * never enabled, the 1-second poll if still waiting, otherwise the banner's remaining time or
     * a full interval. INVISIBLE changes nothing here.
     */
    protected void onWindowVisibilityChanged(int visibility) {
        if (visibility == GONE) {
            stopAd(false);
        } else if (visibility == VISIBLE) {
            if (refreshTimer == null) {
                if (!adsEnabled) {
                    enableAds();
                } else if (firstAdPending) {
                    scheduleRefresh(1000, 1000);
                } else {
                    if (currentAd != null) {
                        scheduleRefresh(currentAd.remainingTime, Utils.getRefreshInterval());
                    } else {
                        scheduleRefresh(Utils.getRefreshInterval(), Utils.getRefreshInterval());
                    }
                }
            }

        }

        super.onWindowVisibilityChanged(visibility);
    }

    public int getVisibility() {
        return super.getVisibility();
    }

    /**
     * Like onWindowVisibilityChanged, except that after the first banner, with no current banner,
     * gaining focus starts no timer.
     */
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        Utils.Logger.debug(this,"Windows Focus has been changed to "+hasWindowFocus);

        if (hasWindowFocus) {
            if (!adsEnabled) {
                enableAds();
            } else if(refreshTimer == null) {
                if (firstAdPending) {
                    scheduleRefresh(1000, 1000);
                } else {
                    if (currentAd != null) {
                        scheduleRefresh(currentAd.remainingTime, Utils.getRefreshInterval());
                    }

                }
            }
        } else {
            stopAd(false);
        }
        super.onWindowFocusChanged(hasWindowFocus);
    }

    // Tracks the click and opens the ad's link
    private void onAdClicked() {
        // Does nothing when no banner is held, e.g. after detaching has discarded it.
        if (currentAd != null) {
            AdStore.track(currentAd,Utils.TrackingEvent.tcl);

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                    .parse(currentAd.clickUrl));
            context.startActivity(intent);
        }
    }

    protected void onDetachedFromWindow() {
        Utils.Logger.debug(this,"onDetachedFromWindows");
        // Unlike the window callbacks, detaching returns the banner to AdStore and forgets it.
        stopAd(true);
        super.onDetachedFromWindow();
    }

    /**
     * Subtracts the time on screen, so a resumed ad waits only the rest. For example, 30000
     * remaining minus 12000 shown leaves 18000. The time runs only while a timer runs, so a second
     * stop subtracts nothing. Only discardAd returns the ad to AdStore and drops it.
     */
    private synchronized void stopAd(boolean discardAd) {
        boolean timerRunning = refreshTimer != null;
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        if (currentAd != null) {
            adHideTime = System.currentTimeMillis();
            currentAd.remainingTime -= timerRunning ? adHideTime - adShownTime : 0;
            if (discardAd) {
                AdStore.release(currentAd);
                currentAd = null;
            }
        }
    }

    /**
     * Looks up the image by its file name and otherwise decodes it from the file; an exception
     * yields null, which requestAd counts as a miss.
     */
    private Bitmap loadBitmap(String img) {
        if (bitmapCache == null) {
            // Created with capacity argument 10 and shared by every VDOView.
            bitmapCache = new SimpleCache<String, Bitmap>(10);
        }

        Bitmap bitmap = bitmapCache.get(img);
        if (bitmap == null && img != null) {
            Utils.Logger.debug(this,"Unable to find the Image in the cache so reading it from the disk");
            FileInputStream in = null;
            try {
                in = Utils.openFile(context, img);
                bitmap = BitmapFactory.decodeStream(in);
                bitmapCache.put(img, bitmap);
            } catch (Throwable t) {
                Utils.Logger.warn(this, "Problem getting image:  " + img);
                t.printStackTrace();
            } finally {
                // Closed in finally on both success and failure; a failing close is ignored.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return bitmap;
    }
}
