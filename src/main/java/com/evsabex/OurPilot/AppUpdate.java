/*
 * Checks a remote version text for a newer app build and offers to download it in the background.
 * check starts an HttpThread that posts its result to a shared static handler under
 * GET_VERSION_INFO. The handler looks up the app's AppUpdate instance, parses the text into
 * VersionInfo, and shows the update dialog only when the remote version code is higher. The
 * showToast flag, set on each check, decides whether failure and up-to-date messages are shown.
 */
package com.evsabex.OurPilot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

public class AppUpdate {

	private VersionInfo vInfo;
	private HttpThread httpThread= null;
	private boolean showToast = false;
	
	/**
	 * Static, so it reaches state through OurApp.app().getAppUpdate() rather than through a
	 * captured instance. A null or empty result, or text that VersionInfo cannot parse, counts as
	 * a failure.
	 */
	private static final Handler handler = new Handler(){
	    @Override
	    public void handleMessage(Message msg) {
	    	switch(msg.what){
	    	case GET_VERSION_INFO:
	    		String szVersion = (String) msg.obj;
	    		
	    		AppUpdate appUpdate = OurApp.app().getAppUpdate();
	    		
				if (TextUtils.isEmpty(szVersion)) {
					if(appUpdate.showToast)
						OurApp.app().showToast("获取版本信息失败");
				} else {
					appUpdate.vInfo = VersionInfo.parse(szVersion);
					if (appUpdate.vInfo == null) {
						if(appUpdate.showToast)
							OurApp.app().showToast("获取版本信息失败");
						return;
					}
					// Equal codes also count as up to date, so a remote 12 against an installed 12
					// shows no dialog.
					if(appUpdate.vInfo.getVersionCode() <= OurApp.app().getVersionCode())
					{
						if(appUpdate.showToast)
							OurApp.app().showToast("已经是最新版本");
						return;
					}

					appUpdate.showUpdateDialog();
				}
	    		break;
	    	}
	     }
	};

	private String getDownloadApkName() {
		return "OurPilot_v" + vInfo.getName() + ".apk";
	}

	private static final int GET_VERSION_INFO = 0;

	AppUpdate() {

	}

	private void showUpdateDialog() {
		// With no current activity the dialog is skipped and the check result is dropped.
		Activity activity = OurApp.app().getAct();
		if(activity == null)
			return;
		
		new AlertDialog.Builder(activity).setIcon(R.drawable.ic_launcher).setTitle("更新提示").setMessage(vInfo.getReleaseNote()).setPositiveButton("后台更新", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					OurApp app = OurApp.app();
					if(app != null){
						HttpDownload httpDownload = app.getHttpDownload();
						if(httpDownload !=null){
							HttpTask task = new HttpTask();
							task.type = HttpTask.APP_UPDATE;
							task.url = vInfo.getUrl();
							// Saves to newapk/ under the native root as OurPilot_v<name>.apk. The
							// task is then queued on the app's downloader, and this class does not
							// track it further.
							task.setDownloadFile(OurJni.n_getRoot() + "newapk/", getDownloadApkName());
							httpDownload.post(task);
						}
					}
				} catch (Exception e) {
				}
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).create().show();
	}

	public void check(boolean showToast) {
		// Cancels any check already running first, so at most one thread and one pending result
		// exist at a time.
		stopHttp();
		this.showToast = showToast;
		if(showToast)
			OurApp.app().showToast("检测新版本,请稍候");
		startHttp();
	}

	public void cleanUp() {
		stopHttp();
	}

	public void startHttp() {
		httpThread = new HttpThread(handler, GET_VERSION_INFO);
		if (!httpThread.open("https://updates.example/app/version.txt")) {
			if(showToast)
				OurApp.app().showToast("获取版本信息失败");
			httpThread = null;
		} else {
			httpThread.start();
		}
	}

	public void stopHttp() {
		if (httpThread != null) {
			// Drops a result that was posted but not yet handled, so a stopped check never shows a
			// dialog or a toast.
			handler.removeMessages(GET_VERSION_INFO);
			httpThread.close();
			httpThread = null;
		}
	}
}
