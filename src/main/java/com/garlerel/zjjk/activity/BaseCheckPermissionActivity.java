package com.garlerel.zjjk.activity;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen that asks, once it is created, for the runtime permissions {@link #getNeedPermissions()}
 * names that are not yet granted, then calls {@link #permissionGrantedSuccess()} when all are
 * granted or {@link #permissionGrantedFail()} when one is refused.
 */
public abstract class BaseCheckPermissionActivity extends Act_Base {

	private static final int REQUEST_PERMISSIONS = 0x505;

	protected abstract String[] getNeedPermissions();

	protected abstract void permissionGrantedSuccess();

	protected abstract void permissionGrantedFail();

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (savedInstanceState == null && !isFinishing()) {
			checkPermissions();
		}
	}

	private void checkPermissions() {
		List<String> missing = new ArrayList<String>();
		String[] needed = getNeedPermissions();
		if (Build.VERSION.SDK_INT >= 23 && needed != null) {
			for (String permission : needed) {
				if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					missing.add(permission);
				}
			}
		}
		if (missing.isEmpty()) {
			permissionGrantedSuccess();
		} else {
			requestPermissions(missing.toArray(new String[missing.size()]), REQUEST_PERMISSIONS);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != REQUEST_PERMISSIONS) {
			return;
		}
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				permissionGrantedFail();
				return;
			}
		}
		permissionGrantedSuccess();
	}
}
