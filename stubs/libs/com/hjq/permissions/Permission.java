// A small replacement written for this project, standing in for the outside library XXPermissions
// (com.github.getActivity:XXPermissions), which no registry here serves. Only what the app uses.
package com.hjq.permissions;

/**
 * Permission names the app uses, with the framework's own values.
 */
public final class Permission {

	/** Special permission: granted in the system's all-files-access screen, not by a request. */
	public static final String MANAGE_EXTERNAL_STORAGE = "android.permission.MANAGE_EXTERNAL_STORAGE";

	public static final String BLUETOOTH_CONNECT = "android.permission.BLUETOOTH_CONNECT";

	public static final String BLUETOOTH_SCAN = "android.permission.BLUETOOTH_SCAN";

	private Permission() {
	}
}
