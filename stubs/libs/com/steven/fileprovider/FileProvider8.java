// A small replacement written for this project, standing in for the outside library FileProvider8
// (com.steven.fileprovider), which no registry here serves. Only what the app uses.
package com.steven.fileprovider;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public final class FileProvider8 {

	private FileProvider8() {
	}

	/**
	 * Sets file's content Uri, from the FileProvider the manifest declares with the authority
	 * "<package>.fileprovider", and type on intent, granting read (and write when writeAble) access
	 * to whoever receives it.
	 */
	public static void setIntentDataAndType(Context context, Intent intent, String type, File file, boolean writeAble) {
		Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
		intent.setDataAndType(uri, type);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (writeAble)
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	}
}
