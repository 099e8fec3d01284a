/*
 * Turns numeric results and progress counts into UI actions: a search result either posts a search
 * update or shows one of two fixed toasts, and chart-download and data-list progress become
 * toasts.
 */
package com.evsabex.OurPilot;

public class JniCB {	
	/**
	 * 0 posts a search update, 1 shows one fixed message, and every other value shows the other.
	 */
	static public void onSearch(int result) {
		if (result == 0) {
			SearchActivity.postSearch();
		}
		else if (result == 1) {		
			OurApp.postShowToast("船位服务出现未知错误");
		}
		else {
			OurApp.postShowToast("船位服务出现网络错误");
		}
	}
	
	/**
	 * Shows the completion message once success equals count; success 3 with count 5 shows the
	 * progress text with "3/5".
	 */
	static public void onChartDownload(int success, int count) {
		if (success == count)
			OurApp.postShowToast("海图下载完成");
		else
			OurApp.postShowToast("正在下载海图：" + success + "/" + count);
	}
	
	static public void onUpdateList(boolean updated) {
		if (updated)
			OurApp.postShowToast("数据有变动，会根据需要自动下载");
		else
			OurApp.postShowToast("已经是最新数据");
	
	}
}
