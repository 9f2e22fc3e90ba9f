/*
 * Holds one static helper that reads the app's versionName from PackageManager.
 */
package kr.co.velravo.fsmobile_cn.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class Util {

	/**
	 * 앱의 versionName (매니페스트의 android:versionName). 찾지 못하면 "".
	 */
	public static String getCurrentVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
