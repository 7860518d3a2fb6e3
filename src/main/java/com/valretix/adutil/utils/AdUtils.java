package com.valretix.adutil.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.text.format.Time;

/**
 * 判断是否是新用户
 */
public class AdUtils {

	/**
	 * Returns "1" when the app was first installed on today's calendar date in the device's local
	 * time zone, otherwise "0"; only the day, month and year are compared.
	 */
	public static String isNewUser(Context context) {
		String isNewUserString = "0";
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(
					context.getPackageName(), 0);
			long firstInstallTime = packageInfo.firstInstallTime;
			Time time_now = new Time();
			time_now.setToNow();
			Time time_pre = new Time();
			time_pre.set(firstInstallTime);
			if (time_now.monthDay == time_pre.monthDay
					&& time_now.month == time_pre.month
					&& time_now.year == time_pre.year) {
				isNewUserString = "1";
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			isNewUserString = "1";
		}
		return isNewUserString;
	}
}
