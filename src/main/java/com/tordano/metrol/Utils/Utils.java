/*
 * App-wide helpers: debug-only logging, which the other utilities use for their caught exceptions,
 * a lookup of running services by class name, the navigation bar height, device identity for
 * PhoneInfo and the version name. Both log methods check BuildConfig.DEBUG, so release builds log
 * nothing.
 */
package com.tordano.metrol.Utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.synenor.metrolpay.BuildConfig;
import com.tordano.metrol.model.PhoneInfo;

import java.util.List;

public class Utils {
	private static final String TAG = "metrolpay";

	public static void print(String msg) {
		if (BuildConfig.DEBUG) {
			// String.valueOf turns a null msg into "null" so a null never reaches Log.d.
			Log.d(TAG, String.valueOf(msg));
		}
	}

	public static void printException(Exception e) {
		if (BuildConfig.DEBUG) {
			Log.e(TAG, String.valueOf(e), e);
		}
	}

	/**
	 * @param className 服务的完整类名
	 * @return 服务是否正在运行
	 */
	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for the whole list; a match needs the exact full class name.
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		if (services == null) {
			return false;
		}
		for (ActivityManager.RunningServiceInfo info : services) {
			if (info.service.getClassName().equals(className)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return 底部虚拟按键栏的高度（屏幕实际高度减去可用高度），没有时为0
	 */
	public static int getBottomStatusHeight(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics real = new DisplayMetrics();
		display.getRealMetrics(real);
		DisplayMetrics usable = new DisplayMetrics();
		display.getMetrics(usable);
		// For example, a real height of 1920 and a usable height of 1794 give 126 pixels.
		return real.heightPixels - usable.heightPixels;
	}

	/**
	 * 手机信息；只填注册请求用到的设备码和型号，其余项保持为null
	 */
	public static PhoneInfo getPhoneInfo(Context context) {
		PhoneInfo info = new PhoneInfo();
		info.CC_MODEL = Build.MODEL;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			try {
				// getDeviceId throws SecurityException without READ_PHONE_STATE, which
				// PermissionHelper requests; the catch leaves DEVICEID null so the ANDROID_ID
				// fallback below runs.
				info.DEVICEID = tm.getDeviceId();
			} catch (SecurityException e) {
				printException(e);
			}
		}
		if (info.DEVICEID == null) {
			// 取不到IMEI时用ANDROID_ID
			info.DEVICEID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return info;
	}

	/**
	 * @return 应用的版本名，取不到时为""
	 */
	public static String getSoftVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			printException(e);
			return "";
		}
	}
}
