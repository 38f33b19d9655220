/*
 * Checks two runtime permissions against the wrapped Activity and asks only for those still
 * missing. The listener fires only when applyPermissions finds nothing missing; otherwise the
 * user's answer goes to the activity's onRequestPermissionsResult with request code 1001, and
 * nothing in this class calls the listener on that path. checkSelfPermission and
 * requestPermissions on Activity exist from API 23 on.
 */
package com.tordano.metrol.Utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限：检查并申请应用需要的危险权限
 */
public class PermissionHelper {
	private static final int REQUEST_CODE = 1001;
	private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS};

	private Activity activity;
	private OnApplyPermissionListener listener;

	public PermissionHelper(Activity activity) {
		this.activity = activity;
	}

	public void setOnApplyPermissionListener(OnApplyPermissionListener listener) {
		this.listener = listener;
	}

	public boolean isAllRequestedPermissionGranted() {
		return getDeniedPermissions().isEmpty();
	}

	/**
	 * 申请尚未授予的权限；都已授予时直接回调
	 */
	public void applyPermissions() {
		List<String> denied = getDeniedPermissions();
		if (denied.isEmpty()) {
			if (listener != null) {
				listener.onAfterApplyAllPermission();
			}
		} else {
			// Only the denied ones are requested, so calling again after a partial grant asks just
			// for the rest.
			activity.requestPermissions(denied.toArray(new String[denied.size()]), REQUEST_CODE);
		}
	}

	private List<String> getDeniedPermissions() {
		List<String> denied = new ArrayList<String>();
		for (String permission : PERMISSIONS) {
			if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				denied.add(permission);
			}
		}
		return denied;
	}

	public interface OnApplyPermissionListener {
		void onAfterApplyAllPermission();
	}
}
