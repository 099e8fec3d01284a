/*
 * Describes one download: a URL, a type, and a target file given as a directory path and a file
 * name. getOut prepares that file for writing, and onDownload hands a finished app update back to
 * the app.
 */
package com.evsabex.OurPilot;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class HttpTask {
	public static final int APP_UPDATE = 0;
	
	public String url;
	public int type;
	/**
	 * HttpDownload sets this to the status it accepted, 200 or 417.
	 */
	public int status = 200;
	public String path;
	public String name;
	public String content = null;
	
	public HttpTask() {
	}
	
	public void setDownloadFile(String path, String name) {
		this.path = path;
		this.name = name;
	}
	
	/**
	 * The two parts are joined directly, so path must end with a separator: "/a/b/" + "x.apk".
	 */
	public String getDownloadFile() {	
		return this.path + this.name;
	}
			
	/**
	 * Returns a fresh stream, or null on any failure. Besides creating the directory, it deletes
	 * every plain file already in it, so a download leaves its own file as the only plain file
	 * there. A plain file sitting at the directory path is replaced by a directory.
	 */
	public OutputStream getOut() {
		if (TextUtils.isEmpty(this.path) || TextUtils.isEmpty(this.name))
			return null;
		
		File dir = new File(this.path);
		if (!dir.exists()) {
			if (!dir.mkdirs())
				return null;
		}
		else {
			if (!dir.isDirectory()) {				
				if (!dir.delete())
					return null;	
				
				if (!dir.mkdirs())
					return null;

			}
			else {				
				String[] files = dir.list();
				for (int i = 0; i < files.length; i ++) {
					try {
						File f = new File(dir, files[i]);
						if (f.isFile())
							f.delete();
					}
					catch (Exception e) {}
				}
			}
		}			
						
		// create file
		try {
			File file = new File(this.getDownloadFile());
			if (file.exists()) {
				if (file.isDirectory())				
					return null;
			
				if (!file.delete())
					return null;
			}
				
			if (!file.createNewFile())
				return null;
			
			return new FileOutputStream(file);
		}
		catch (Exception e) {
			return null;
		}
			
	}
	
	// do some thing after download
	public void onDownload() {
		if (this.type == HttpTask.APP_UPDATE)
			OurApp.postHttpTask(this);
	}
}
