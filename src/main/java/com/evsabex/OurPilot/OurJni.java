/*
 * Exposes the native OurPilot library to Java: a static initializer loads it, and every method is
 * a static native entry point with no Java body, taking and returning only primitives, strings,
 * arrays and a Canvas. The class holds no mutable fields, so whatever state links one call to the
 * next is kept inside the native library. The int constants name codes that callers pass to
 * setters or compare against getter results for map type, navigation mode, status, color scheme
 * and permit status.
 */
package com.evsabex.OurPilot;

import android.graphics.Canvas;

/**
 * Every member is static, so callers use it by class name, and the first method call initializes
 * the class and loads the library.
 */
public class OurJni {
	/**
	 * Map type codes 0 to 2, of the int kind that n_setMapType takes as maptype.
	 */
	public static final int MapType_Chart = 0;
	public static final int MapType_Map = 1;
	public static final int MapType_Satellite = 2;
	
	/**
	 * Equal to Integer.MAX_VALUE but typed long, so it compares directly against both int and long
	 * results without a cast.
	 */
	public static final long IntNotANumber = 2147483647L;

	
	 /**
	  * Navigation mode codes 0 to 3, of the int kind that n_getNaviMode and n_getPrevNaviMode
	  * return and n_setNaviMode takes as its first argument.
	  */
	 public static final int Navi_FreeMode = 0;
	 public static final int Navi_NorthUp = 1;    
	 public static final int Navi_HeadUp = 2;     
	 public static final int Navi_CourseUp = 3;   
	
	 /**
	  * Status codes 1 and 2 reuse the values of Navi_NorthUp and Navi_HeadUp, so a bare int does
	  * not show which set it came from.
	  */
	 public static final int Pending = 1;
	 public static final int Passed = 2;
	 
	 // 選擇色版
	 public static final int CS_DAY = 0;
	 /**
	  * Same 0, 1, 2 order as the sheet argument noted at n_getColorByName; n_setColorScheme takes
	  * and n_getColorScheme returns ints of this kind.
	  */
	 public static final int CS_DUSK = 1;
	 public static final int CS_NIGHT = 2;	 
	 
	 /**
	  * Zero status code; n_getPermitStatus returns an int that can be compared with it.
	  */
	 public static final int NoPermit = 0;
	 
	static {
		// Runs once, when the class is initialized by its first method call; reading one of the
		// static final int constants does not trigger it, because those are compile-time constants
		// copied into the caller. If the library cannot be loaded, the UnsatisfiedLinkError
		// propagates out of class initialization and later uses of the class fail with
		// NoClassDefFoundError.
		System.loadLibrary("OurPilot");
	}
		
	// JNI native methods
	public static native void n_render(Canvas canvas, int w, int h);
	public static native void n_postData(byte[] data);

	public static native void n_checkOnMainThread();
	
	public static native void n_initStyleSheet(String appHomePathStr, String fileName, String styleName);
	
	// 開關AIS連接
	public static native void n_startAIS(String server, int port);
	public static native void n_stopAIS();	
	public static native void n_pauseAIS(boolean value);
	public static native void n_clearAIS();
	
	// 重新設定全部資料
	public static native boolean n_resetData(boolean clearMySetting);
	
	// AIS選取
	public static native long n_selectAISByPos(int x, int y);
	public static native void n_selectAISByMMSI(long mmsi);
	public static native long n_getAISSelected();
	public static native boolean n_locateAISSelected();
	public static native double[] n_getAISSelDis();
	public static native int[] n_getAISSelDyn();
	public static native String[] n_getAISSelSta();
	public static native String[] n_searchAIS(String keyword);
	
	// 本船
	public static native int[] n_getOwnShipInfo();
	public static native void n_setOwnDockMode(boolean value);
	public static native boolean n_isOwnDockMode();
	public static native void n_setOwnDraught(int value);
	public static native int n_getOwnDraught();
	public static native int n_getSelDraught();
	public static native void n_setOwnshipParams(int bowLen, int sternLen, int portLen, int starLen);
	public static native int[] n_getOwnDim();
	public static native int[] n_getSelDim();
	public static native void n_setOwnSoundingAlert(boolean alertOn, float contour2, float alertOffset);
	public static native void n_resetOwnShip();
	
	// 他船
	public static native void n_setAisDockMode(boolean value);
	/**
	 * Own-ship and other-ship settings come in matching pairs with the same argument lists, such
	 * as n_setOwnDockMode and n_setAisDockMode, or the two sounding-alert setters.
	 */
	public static native boolean n_isAisDockMode();
	public static native void n_setAisSoundingAlert(boolean alertOn, float contour2, float alertOffset);
	public static native String n_getAISName(long mmsi);
	public static native String n_getHisOwnName(String name);	
	
	// GPS資料
	public static native void n_postLocation( 
			 double latitude,
			 double longitude,
		     boolean hasAltitude,
		     double altitude,
		     boolean hasSpeed,
		     float speed,
		     boolean hasBearing,
		     float bearing,
		     boolean hasAccuracy,
		     float accuracy
			);

	// WIFI連接
	public static native void n_startWIFI(String server, int port);
	public static native void n_stopWIFI();
	public static native void n_pauseWIFI(boolean value);
	public static native void n_setWifiNetId(long netId);
	
	
	// 登船
	public static native int n_isBoardReady();
	public static native int n_setBoardShip(boolean berth, boolean kind);
	public static native long n_getBoardedMMSI();	
	public static native int[] n_getClientState(int value);

	// Mapping 螢幕/地圖 座標轉換	
	public static native double[] n_getCenter();
	public static native double n_getScale();
	/**
	 * Takes longitude first, then latitude, the opposite order to n_postLocation.
	 */
	public static native void n_setCenter(double longitude, double latitude);
	public static native void n_setScale(double mm_per_pixel);
	public static native void n_setMMPerPixel(float value);

	// 設定顯示
	public static native int n_getPermitStatus();
	public static native void n_setMapType(int maptype, boolean usePBS);
	public static native int n_getOwnDevice();
	public static native void n_setBeamLine(boolean value);
	public static native void n_setFontScale(float scale);
	public static native void n_setChartText(boolean showShipName, boolean showWaterLine, boolean showLightLabel);
	public static native void n_setFRM(boolean full, int days);
	public static native void n_setChartSimple(boolean value, boolean LKH);
	public static native void n_setCurveVecLine(boolean boolValue);
	public static native int n_getDispCat();
	public static native void n_setDispCat(int cat);
	public static native void n_setColorScheme(int cs);
	public static native int n_getColorScheme();
	public static native boolean n_isDirty();
	public static native void n_setChartDepth(boolean value, float offset1, float offset2, float contour, float deeper);
	public static native void n_setChartNational(boolean value);
	public static native void n_setAlarm(boolean danger, boolean sound, float limit1, float limit2, int time);
    public static native void n_setBorderHide(boolean value);
    public static native void n_setNoticeHide(boolean value);
    /**
     * OurNotices checks this before both drawing and hit-testing, so while notices are hidden they
     * also cannot be tapped.
     */
    public static native boolean n_isNoticeHide();
    public static native void n_setDepthUseRed(boolean value);
    public static native void n_setLabelType(int value);
    public static native void n_setSymbolScale(float value);
    
    // 縮放
	public static native void n_zoom(float value, int x, int y, int w, int h);
	public static native void n_zoomAndRotate(float value, int x, int y, int w, int h, int dir);
	public static native void n_zoomIn(int level);
	public static native void n_zoomOut(int level);
	public static native void n_pan(int x, int y);
	
	// 網路
	public static native void n_setDeadReckoning(boolean value);
	public static native void n_requestList();
	
	// SDK版號
	public static native String n_getSDKVersion();
	
	// 本機資料目錄
	public static native String n_getRoot();
	public static native String[] n_getAllHDBs();
	public static native void n_setDeleteTime(int time);
	public static native void n_setOtherShipDraw(boolean value1, boolean value2, int orientation, boolean value3, int labelType);
	/**
	 * Same argument list as n_setOtherShipDraw, through a separate entry point.
	 */
	public static native void n_setOwnShipDraw(boolean value1, boolean value2, int orientation, boolean value3, int labelType);
	public static native int n_getDownMode();
	public static native void n_setDownMode(int value);
	public static native void n_setVECMRK(int pType);
	
	
	
	// 航道
	public static native double[] n_getNaviInfo();
	public static native String[] n_getRoutes();
	public static native String n_getRouteSelected();
	public static native boolean n_selectRoute(String routeName);
	public static native void n_cancelRoute();
	public static native void n_reverseRoute();
	public static native void n_locateRoute();
	public static native boolean n_isRouteReversed();
	public static native String[] n_getSearchResult();
	
	public static native int n_getPrevNaviMode();
	public static native int n_getNaviMode();
	public static native void n_setNaviMode(int value, int tuningValue);
	public static native boolean n_locateOwnShip();
	public static native void n_northUp();
	public static native boolean n_isDeviation();
	
	// 碰撞
	public static native boolean n_hasCollision();

	
	// 號誌 
	public static native double[] n_getNoticePoints();
	/**
	 * OurNotices reads n_getNoticePoints as a flat array of x,y pairs and passes the pair index i,
	 * not the array offset 2i, as idx here.
	 */
	public static native String n_getNoticeText(int idx);
    public static native boolean n_nextNotice();
    
    // 量測
    public static native void n_addRulerPoint(int x, int y);
    public static native void n_clearRuler();
    public static native double[] n_getRulerInfo();
    public static native void n_undoRuler();
    
    
	// 目標點
    public static native boolean n_setTargetPoint(int x, int y);
    public static native void n_cancelTargetPoint();
    public static native boolean n_locateTargetPoint();
    public static native double[] n_getTargetPoint();

    // 指北針
    public static native boolean n_hitTestNorthArrow(int x, int y);
    /**
     * Reads positions back as int[] while n_setNorthArrowPos and n_setScalebarPos take floats.
     */
    public static native int[] n_getNorthArrowPos();
    public static native void n_setNorthArrowPos(float x, float y);
    public static native void n_setScalebarPos(float x, float y);

    // 歷史資料
    public static native void n_hisQueueStart();
    public static native void n_hisQueueStop();
    
    // S63
    public static native String n_getS63CellsInfo();
    public static native String n_getS63UserPermit();
    
	// 檢視模式
	public static native boolean n_isOwnManual();
	public static native void n_setOwnManual(boolean value);

	// 引航任務
	public static native String[] n_getPilotTask();
	public static native boolean n_isLuaPilotTask();

	// 取得衛星數和電池狀態
	public static native int[] n_getSatAndPower();

	
	// 從Color ID取得顏色
	// 0 白天, 1 黃昏, 2 夜間
	public static native int[] n_getColorByName(int sheet, String token);

	
	// 回放
	public static native boolean n_isOnBoard();
	public static native boolean n_isReplayRunning();
	public static native boolean n_isReplayPaused();
	public static native boolean n_isReplayFinished();
	public static native void n_replayBegin();
	public static native void n_replayEnd();
	public static native void n_replayPause();
	public static native void n_replayResume();
	public static native void n_replayStart();
	public static native void n_replayStop();
	public static native void n_setReplaySpeed(int speed);
	public static native long n_getNow();
	public static native boolean n_setReplayHDB(String startHdb, int hour, int minute);
	public static native String n_getReplayHDB();
	public static native String n_getLuaDebug();
	public static native int n_getReplaySpeed();
	
	public static native String n_getOwnShipEq();
	public static native boolean n_isMergeMode();
	public static native String n_getSpaceName();	
	
	public static native void n_exitLogin();
		
}
