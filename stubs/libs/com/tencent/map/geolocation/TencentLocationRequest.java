// A small replacement written for this project, standing in for the outside library Tencent
// Location SDK (com.tencent.map.geolocation:TencentLocationSdk-openplatform), which no registry here
// serves. A thin layer over Android's LocationManager; only what the app uses.
package com.tencent.map.geolocation;

/**
 * What to ask the location manager for. Only the interval is acted on.
 */
public final class TencentLocationRequest {

	private long interval = 10000;
	private int requestLevel = 0;

	private TencentLocationRequest() {
	}

	public static TencentLocationRequest create() {
		return new TencentLocationRequest();
	}

	/** Milliseconds between fixes. */
	public TencentLocationRequest setInterval(long interval) {
		this.interval = interval;
		return this;
	}

	public long getInterval() {
		return interval;
	}

	/** How much address detail to add to each fix. Kept only: fixes here carry none. */
	public TencentLocationRequest setRequestLevel(int requestLevel) {
		this.requestLevel = requestLevel;
		return this;
	}
}
