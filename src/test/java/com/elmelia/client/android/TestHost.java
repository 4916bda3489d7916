/*
 * Test support. startAdServer starts AdServer once per JVM on a free port, points the library at
 * it through the elmelia.server property, and captures everything printed to System.out. await
 * drives Robolectric's main looper while background threads finish. showWindow and createSurface
 * send the visibility, focus and surface callbacks that a device would send.
 */
package com.elmelia.client.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import stubs.AdServer;

/**
 * The tests' side of the hosts: starts the ad-server stand-in once on a free port, points the
 * library at it, keeps what the stand-in prints, and waits while running the main looper.
 */
public final class TestHost {

    /**
     * StringBuffer's methods are synchronized, since bytes arrive from whichever thread prints
     * while the test thread searches them.
     */
    private static final StringBuffer printed = new StringBuffer();

    private static boolean started;

    public static synchronized void startAdServer() throws Exception {
        if (!started) {
            final PrintStream console = System.out;
            System.setOut(new PrintStream(new OutputStream() {
                @Override
                public void write(int b) {
                    console.write(b);
                    // Each byte is appended as one char, so awaitPrinted matches reliably only
                    // single-byte text.
                    printed.append((char) b);
                }
            }, true));
            int port;
            // Port 0 makes the system choose a free port. The socket is closed at once, so
            // AdServer can bind the same number.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            AdServer.main(new String[] {String.valueOf(port)});
            // Set before any test calls VDO.initialize, which is where Utils reads it.
            System.setProperty("elmelia.server", "http://localhost:" + port);
            started = true;
        }
        // Runs on every call, so each test sees only its own output and starts with no ads.
        printed.setLength(0);
        AdStore.setAds(Collections.<AdModel.Banner>emptyList(), Collections.<AdModel.Video>emptyList());
    }

    /**
     * The window manager's part, which Robolectric leaves out: the activity's window is made
     * visible, then focused.
     */
    public static void showWindow(ActivityController<? extends Activity> controller) {
        controller.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        // 100 ms of looper time between visibility and focus lets tasks posted by the visibility
        // change run before focus arrives.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        controller.windowFocusChanged(true);
    }

    /** The device's part that Robolectric leaves out: the view's surface is created. */
    public static void createSurface(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // Every registered callback gets surfaceCreated with the fake holder, as a device
            // would call it.
            callback.surfaceCreated(holder);
        }
    }

    /** Waits up to 10 s for what the stand-in prints to hold the text. */
    public static void awaitPrinted(final String text) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return printed.indexOf(text) >= 0;
            }
        });
    }

    /** Runs the main looper, its clock in step, until the condition holds, failing after 10 s. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The wait is bounded in real time: 10 s, written in nanoseconds.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.call()) {
            assertTrue("timed out", System.nanoTime() < end);
            // Each round runs 20 ms of main-looper time and sleeps 20 ms of real time, so
            // background fetch and tracking threads can progress. A condition that is already true
            // returns before any idling.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
