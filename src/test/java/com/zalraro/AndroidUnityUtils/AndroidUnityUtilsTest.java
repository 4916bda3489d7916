/*
 * Tests AndroidUnityUtils against Robolectric's shadow package manager, started-activity queue and
 * storage. The cases cover starting another game's activity with launch extras, reading those
 * extras once, opening the store page, building and creating file paths, checking installed
 * packages and resolving host names. install registers fake packages that the launch and package
 * checks then look up. launch runs launchActivity with activity checking on and asserts what every
 * launch shares.
 */
package com.zalraro.AndroidUnityUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AndroidUnityUtilsTest {

    private final AndroidUnityUtils utils = new AndroidUnityUtils();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Registers a package with the shadow package manager, with one ActivityInfo for each class
     * name given; a null versionName is kept as given.
     */
    private void install(String packageName, String versionName, String... activities) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.activities = new ActivityInfo[activities.length];
        for (int i = 0; i < activities.length; i++) {
            info.activities[i] = new ActivityInfo();
            info.activities[i].packageName = packageName;
            info.activities[i].name = activities[i];
        }
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private Intent launch(String dest) {
        // With activity checking on, Robolectric rejects a start that no installed activity
        // resolves, so the launch only passes if it names one of the installed classes.
        shadowOf(activity.getApplication()).checkActivities(true);
        utils.launchActivity(activity, dest, true, 5);
        // The launching activity finishes itself, and the started intent carries the true and 5
        // passed in, as autoRun and tournamentId.
        assertTrue(activity.isFinishing());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertTrue(started.getBooleanExtra("autoRun", false));
        assertEquals(5, started.getIntExtra("tournamentId", 0));
        return started;
    }

    @Test
    public void launchActivityStartsTheUnityPlayerOfTheGame() {
        install("com.example.game", "1.0", "com.unity3d.player.UnityPlayerActivity");
        assertEquals("com.unity3d.player.UnityPlayerActivity", launch("com.example.game").getComponent().getClassName());
    }

    @Test
    public void launchActivityFallsBackToTheTapjoyActivity() {
        // The package has no Unity player activity, so the launch must pick the Tapjoy one
        // instead.
        install("com.example.other", "1.0", "com.tapjoy.tapjoyPlugin.TapjoyPluginActivity");
        assertEquals("com.tapjoy.tapjoyPlugin.TapjoyPluginActivity", launch("com.example.other").getComponent().getClassName());
    }

    @Test
    public void launchFlagsAreReadOnce() {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("autoRun", true).putExtra("tournamentId", 7);
        Activity game = Robolectric.buildActivity(Activity.class, intent).setup().get();
        assertTrue(utils.consumeAutoRunFlag(game));
        assertEquals(7, utils.consumeAutoTournamentId(game));
        // The second reads give false and 0, so each value comes back only once for the same
        // intent.
        assertFalse(utils.consumeAutoRunFlag(game));
        assertEquals(0, utils.consumeAutoTournamentId(game));
    }

    @Test
    public void launchMarketOpensTheStorePage() {
        utils.launchMarket(activity, "com.example.game");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.example.game", started.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void filePathsLieOnExternalStorageAndGetTheirFolders() {
        String path = AndroidUnityUtils.getFilePath(activity, "saves/slot1.dat");
        assertEquals(new File(Environment.getExternalStorageDirectory(), "saves/slot1.dat").getAbsolutePath(), path);
        // makeFilePath answers 0 and leaves the parent folder, saves, in place as a directory.
        assertEquals(0, AndroidUnityUtils.makeFilePath(path));
        assertTrue(new File(path).getParentFile().isDirectory());
    }

    @Test
    public void packageIsInstalledOnlyWithAVersionName() {
        install("com.example.game", "1.0");
        // This package is installed but has no version name, so packageIsInstalled must answer
        // false, just as it does for a package that is absent.
        install("com.example.unversioned", null);
        assertTrue(utils.packageIsInstalled(activity, "com.example.game"));
        assertFalse(utils.packageIsInstalled(activity, "com.example.unversioned"));
        assertFalse(utils.packageIsInstalled(activity, "com.example.missing"));
    }

    @Test
    public void canReachServerResolvesTheName() {
        assertTrue(utils.canReachServer(activity, "localhost"));
        // Names under the reserved .invalid domain never resolve, so this must answer false.
        assertFalse(utils.canReachServer(activity, "no-such-host.invalid"));
    }
}
