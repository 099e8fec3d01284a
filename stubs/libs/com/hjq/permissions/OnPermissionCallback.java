// A small replacement written for this project, standing in for the outside library XXPermissions
// (com.github.getActivity:XXPermissions), which no registry here serves. Only what the app uses.
package com.hjq.permissions;

import java.util.List;

/**
 * Outcome of XXPermissions.request. Only onGranted is abstract, so a two-argument lambda fits.
 */
public interface OnPermissionCallback {

	/**
	 * Called when at least one permission is granted; all is true when every one asked for is.
	 */
	void onGranted(List<String> permissions, boolean all);

	/**
	 * Called with the permissions not granted; never is always false here.
	 */
	default void onDenied(List<String> permissions, boolean never) {
	}
}
