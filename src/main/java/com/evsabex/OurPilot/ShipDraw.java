/*
 * Holds ship drawing options: toggles for the heading line, vector line and past track, vector and
 * track times in seconds, and preference keys for each.
 */
package com.evsabex.OurPilot;

class ShipDraw {
	public static final String Key_HeadLine = "HeadLine";
	public static final String Key_VecLine = "VecLine";
	public static final String Key_PastTrack = "PastTrack";
	public static final String Key_TrackRecordTime = "TrackRecordTime";
	public static final String Key_VECPER = "VECPER";
	
	public boolean headLine = true;		// 船艏线
	public boolean vecLine = true;		// 矢量线
	public int   VECPER = 360;			// 矢量线显示多长时间(秒)
	public boolean pastTrack = true;	// 历史轨迹
	public int	trackRecordTime = 360;	// 记录多久的轨迹(秒)
	
}
