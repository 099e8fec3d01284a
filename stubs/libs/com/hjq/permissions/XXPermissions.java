// A small replacement written for this project, standing in for the outside library XXPermissions
// (com.github.getActivity:XXPermissions), which no registry here serves. Only what the app uses.
package com.hjq.permissions;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Permission checks and requests through the framework.
 */
public final class XXPermissions {

	/** Request code of the question the fragment asks. */
	private static final int REQUEST_CODE = 1025;

	private final Context context;
	private final List<String> permissions = new ArrayList<String>();

	private XXPermissions(Context context) {
		this.context = context;
	}

	public static XXPermissions with(Context context) {
		return new XXPermissions(context);
	}

	public XXPermissions permission(String... permissions) {
		if (permissions != null)
			for (String p : permissions)
				if (p != null && !this.permissions.contains(p))
					this.permissions.add(p);
		return this;
	}

	/**
	 * Asks the framework for what is not granted (only an Activity can ask, and
	 * MANAGE_EXTERNAL_STORAGE cannot be asked for this way: see startPermissionActivity) through
	 * a fragment without a view, which receives the user's answer; then reports through callback,
	 * which may be null, what is granted. With nothing to ask, that is reported at once.
	 */
	public void request(OnPermissionCallback callback) {
		// No check is made that the permissions asked for are declared in the app's manifest.
		// XXPermissions itself makes that check when the app is debuggable and throws when one is
		// missing.
		List<String> ask = new ArrayList<String>();
		// MANAGE_EXTERNAL_STORAGE is never asked for here, so it is reported through onDenied
		// unless it is already granted. XXPermissions itself opens the all-files-access screen for
		// it and reports once the user comes back.
		for (String p : permissions)
			if (!Permission.MANAGE_EXTERNAL_STORAGE.equals(p) && !isGranted(context, p))
				ask.add(p);
		if (ask.isEmpty() || !(context instanceof Activity)) {
			report(context, permissions, callback);
			return;
		}
		RequestFragment fragment = new RequestFragment();
		fragment.permissions = permissions;
		fragment.callback = callback;
		((Activity) context).getFragmentManager().beginTransaction().add(fragment, null).commitNowAllowingStateLoss();
		fragment.requestPermissions(ask.toArray(new String[0]), REQUEST_CODE);
	}

	private static void report(Context context, List<String> permissions, OnPermissionCallback callback) {
		if (callback == null)
			return;
		List<String> granted = new ArrayList<String>();
		List<String> denied = new ArrayList<String>();
		for (String p : permissions)
			(isGranted(context, p) ? granted : denied).add(p);
		if (!granted.isEmpty())
			callback.onGranted(granted, denied.isEmpty());
		if (!denied.isEmpty())
			callback.onDenied(denied, false);
	}

	/** Receives the answer to one request, reports it and leaves. */
	public static final class RequestFragment extends Fragment {
		List<String> permissions = new ArrayList<String>();
		OnPermissionCallback callback;

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] asked, int[] results) {
			report(getActivity(), permissions, callback);
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		}
	}

	/**
	 * True only when every permission given is granted.
	 */
	public static boolean isGranted(Context context, String... permissions) {
		for (String p : permissions) {
			if (Permission.MANAGE_EXTERNAL_STORAGE.equals(p)) {
				if (!isExternalStorageManager(context))
					return false;
			} else if (context.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
				return false;
		}
		return true;
	}

	/**
	 * Environment.isExternalStorageManager() throws when the device lists no shared storage (as
	 * under Robolectric); then its own check is made here: the app op, or the permission when the
	 * op is left at its default.
	 */
	private static boolean isExternalStorageManager(Context context) {
		// Below Android 11 this stub always answers false. XXPermissions itself treats
		// MANAGE_EXTERNAL_STORAGE on those versions as READ_EXTERNAL_STORAGE plus
		// WRITE_EXTERNAL_STORAGE.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
			return false;
		try {
			return Environment.isExternalStorageManager();
		} catch (RuntimeException e) {
			AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			int mode = ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
					context.getPackageName());
			if (mode == AppOpsManager.MODE_DEFAULT)
				return context.checkSelfPermission(Permission.MANAGE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
			return mode == AppOpsManager.MODE_ALLOWED;
		}
	}

	/**
	 * Opens the system screen where the user grants them: all-files access for
	 * MANAGE_EXTERNAL_STORAGE, otherwise the app's details screen.
	 */
	public static void startPermissionActivity(Context context, String... permissions) {
		Uri uri = Uri.fromParts("package", context.getPackageName(), null);
		Intent intent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
				&& Arrays.asList(permissions).contains(Permission.MANAGE_EXTERNAL_STORAGE))
			intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri);
		else
			intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
