/*
 * Helper methods that each take the caller's Activity. Some start another package's activity with
 * autoRun and tournamentId extras, and others read those extras back once. The rest open a market
 * listing, build external-storage paths, check installed packages and name resolution, and start
 * VDO ads through VDOActivity. launchActivity and launchMarket finish the calling activity after
 * starting the next one.
 */
package com.zalraro.AndroidUnityUtils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.elmelia.client.android.VDO;
import com.elmelia.client.android.VDOActivity;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

public class AndroidUnityUtils {

	/**
	 * Tries the first activity class in package dest and falls back to the second only on
	 * ActivityNotFoundException. If both are missing, the exception propagates and finish is not
	 * reached.
	 */
	public void launchActivity(Activity activity, String dest, boolean autoPlay, int tournamentId) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.putExtra("autoRun", autoPlay);
		intent.putExtra("tournamentId", tournamentId);
		try {
			intent.setComponent(new ComponentName(dest, "com.unity3d.player.UnityPlayerActivity"));
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			intent.setComponent(new ComponentName(dest, "com.tapjoy.tapjoyPlugin.TapjoyPluginActivity"));
			activity.startActivity(intent);
		}
		activity.finish();
	}

	/**
	 * Overwrites the extra in the activity's own Intent, so the flag is reported once, e.g. true,
	 * then false on the next call.
	 */
	public boolean consumeAutoRunFlag(Activity activity) {
		boolean ret = activity.getIntent().getBooleanExtra("autoRun", false);
		activity.getIntent().putExtra("autoRun", false);
		Log.w("dbg", "consumeAutoRunFlag: " + ret);
		return ret;
	}

	/**
	 * Same one-shot read, resetting the id to 0.
	 */
	public int consumeAutoTournamentId(Activity activity) {
		int ret = activity.getIntent().getIntExtra("tournamentId", 0);
		activity.getIntent().putExtra("tournamentId", 0);
		return ret;
	}
	
	public void launchMarket(Activity activity, String dest) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("market://details?id=" + dest));
		activity.startActivity(i);
		activity.finish();
	}

	/**
	 * Only builds the path under the external storage root; it does not check that the file
	 * exists.
	 */
	public static String getFilePath(Activity activity, String fileName) {
		File file = new File(Environment.getExternalStorageDirectory(), fileName);
		return file.getAbsolutePath();
	}

	/**
	 * Counts a match only when versionName is non-null, and scans the whole list without stopping
	 * early.
	 */
	public boolean packageIsInstalled(Activity activity, String packageName) {
		boolean found = false;
		List<PackageInfo> packs = activity.getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);
			if ((p.versionName != null) && p.packageName.equals(packageName))
				found = true;
		}
		return found;
	}
	
	// Creates the parent directories of the given file path.
	public static int makeFilePath(String file) {
		File f = new File(file);
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		// Returns 0 whether or not mkdirs created anything.
		return 0;
	}

	/**
	 * Tests only name resolution, with up to three tries, and opens no connection; it returns true
	 * on the first success.
	 */
	public boolean canReachServer(Activity activity, String addr) {
		boolean ret = false;

		for (int i = 0; i < 3; i++) {
			try {
				InetAddress inetAddress = InetAddress.getByName(addr);
				inetAddress.getAddress();
				ret = true;
				break;
			} catch(UnknownHostException exception) {
				ret = false;
			}
		}
		return ret;
	}
	
	public void initAd(Activity activity, String key) {
		Log.w("dbg", "Init iElmelia ad");
		VDO.initialize(key, activity);
	}
	
	public boolean adIsReady(Activity activity) {
		return VDO.isAdAvailable(44290, activity);
	}
	
	/**
	 * When no ad is available it calls initialize again and returns false, so a later call may
	 * succeed.
	 */
	public boolean showAd(Activity activity, String key) {
		boolean ret = false;
		Log.w("dbg", "displaying iElmelia Ad");

		if (VDO.isAdAvailable(44290, activity)) {
			Intent i = new Intent();
			i.setClass(activity,VDOActivity.class);
			i.putExtra("vik_adType", 44290);
			activity.startActivity(i);
			ret = true;
		} else {
			VDO.initialize(key, activity);
		}
		return ret;
	}
}
