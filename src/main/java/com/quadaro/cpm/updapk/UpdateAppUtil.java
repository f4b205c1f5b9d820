/*
 * Reads the installed app's integer version code from PackageManager and logs it together with the
 * version name.
 */
package com.quadaro.cpm.updapk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class UpdateAppUtil {

	/** 
	 * 获取App本地version
	 */
	public static int getAPPLocalVersion(Context ctx) {
		PackageManager manager = ctx.getPackageManager();
		// Stays 0 if the package lookup fails, so callers see 0 rather than an exception.
		int version = 0;
		try {
			PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
			String versionName = info.versionName;
			version = info.versionCode;
			Log.e("UpdateAppUtil", "版本名称: " + versionName +
					" ,版本号: " + version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

}
