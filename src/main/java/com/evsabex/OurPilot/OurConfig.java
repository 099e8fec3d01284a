/*
 * Holds the app's settings as public fields with built-in defaults and persists them in the
 * private SharedPreferences file "CONFIG" under the Key_ names. load() reads each stored value,
 * using the field's current value as the fallback, and pushes chart center, scale and map type
 * into OurJni as it goes. init() then sends most of the remaining fields to OurJni, so it should
 * follow load() for stored values to take effect. While the chart runs, updateScaleAndCenter()
 * copies center and scale back from OurJni and saves only the values that changed. The Save*
 * methods write storage only and never touch the fields.
 */
package com.evsabex.OurPilot;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

public class OurConfig {
	
	/**
	 * Preference key names. A key must always be written and read with the same type: the three
	 * chart keys hold double bits stored as longs, so reading one of them with getFloat, or any
	 * key with a mismatched getter, throws, and load() swallows that exception.
	 */
	public static final String Key_ChartScale="ChartScale";
	public static final String Key_ChartCenterX="ChartCenterX";
	public static final String Key_ChartCenterY="ChartCenterY";
	public static final String Key_NorthLocked="NorthLocked";//是否锁定北望
	public static final String Key_SymbolScale="SymbolScale";//海图符号缩放
	public static final String Key_FontScale="FontScale";//海图字体缩放
	public static final String Key_ScreenSize="ScreenSize";//屏幕尺寸
	public static final String Key_CheckDeviation="CheckDeviation";//开启航线偏离警报
	public static final String Key_CheckCollision="CheckCollision";//开启碰撞警报
	public static final String Key_MaxXTD="MaxXTD";//最大偏航距离
	public static final String Key_DCPA="DCPA";
	public static final String Key_TCPA="TCPA";
	public static final String Key_PosDev="PosDev";//定位设备：0表示无设备指定，1表示内部GPS，2表示蓝牙插件，3表示Wifi连接，4表示内部腾讯定位
	public static final String Key_BtPlugAddr="BtPlugAddr";//蓝牙设备的MAC地址
	public static final String Key_BtPlugName="BtPlugName";//蓝牙设备名称
	public static final String Key_WifiHost="WifiHost";//Wifi连接时主机地址或域名
	public static final String Key_WifiPort="WifiPort";//Wifi连接时主机端口
	public static final String Key_AisEnabled="AisEnabled";//是否启用AIS目标
	public static final String Key_Length="Length";//船长
	public static final String Key_Width="Width";//船宽
	public static final String Key_Left="Left";//船首到GPS距离
	public static final String Key_Trail="Trail";//船尾到GPS距离
	public static final String Key_Draught="Draught";//吃水
	public static final String Key_Manual="Manual";//是否人工录入动态模式
	public static final String Key_BeamLine="BeamLine";//是否显示船宽线
	public static final String Key_VECMRK="VECMRK";//矢量标志：0不显示，1显示刻度线和数字，2只显示数字
	public static final String Key_ShowFRM="ShowFRM";//是否显示资料范围
	public static final String Key_FRMRadius="FRMRadius";//资料范围半径
	public static final String Key_OwnDockMode="OwnDockMode";//本船自动码头模式
	public static final String Key_OwnSoundingAlert="OwnSoundingAlert";//本船浅水警报开启
	public static final String Key_OwnSoundingDepth="OwnSoundingDepth";//本船浅水安全深度
	public static final String Key_OwnSoundingRange="OwnSoundingRange";//本船浅水检测范围
	public static final String Key_LabelType="LabelType";//标签文本类型（MMSI/ID/船名）
	public static final String Key_AisDockMode="AisDockMode";//他船自动码头模式
	public static final String Key_AisSoundingAlert="AisSoundingAlert";//他船浅水警报开启
	public static final String Key_AisSoundingDepth="AisSoundingDepth";//他船浅水安全深度
	public static final String Key_AisSoundingRange="AisSoundingRange";//他船浅水检测范围
	public static final String Key_DeleteTime="DeleteTime";//目标删除时间
	public static final String Key_DepthUseRed="DepthUseRed";//红色表示浅区
	public static final String Key_TwoShades="TwoShades";//是否两度等深线(否则使用四度等深线)
	public static final String Key_ShallowContour="ShallowContour";//浅等深线
	public static final String Key_SafetyContour="SafetyContour";//安全等深线
	public static final String Key_DeepContour="DeepContour";//深等深线
	public static final String Key_Simplified="Simplified";//是否海图简化显示
	public static final String Key_Symbolized="Symbolized";//是否简单符号显示
	public static final String Key_ImportantText="ImportantText";//是否重要本文显示
	public static final String Key_OtherText="OtherText";//是否显示其他本文
	public static final String Key_LightDescs="LightDescs";//是否显示灯塔描述
	public static final String Key_ShowNotice="ShowNotice";//是否显示航警
	public static final String Key_ShowBorder="ShowBorder";//是否显示外边框
	public static final String Key_SearchHistory="SearchHistory";//海图搜索历史纪录
	public static final String Key_RouteName="RouteName";//航线名
	public static final String Key_RouteReverse="RouteReverse";//航线是否反序
	public static final String Key_MapType ="MapType";//地图类型
	public static final String Key_DownMode="DownMode";//后台模式
	public static final String Key_CurveVecLine="CurveVecLine";//是否弯曲显示矢量线
	public static final String Key_DeadReckoning="DeadReckoning";//是否显示航位推算
	public static final String Key_PortraitDeputyScreenSize="PortraitDeputyScreenSize";//竖屏副屏设置
	public static final String Key_LandscapeDeputyScreenSize="LandscapeDeputyScreenSize";//横屏副屏设置
	
	/**
	 * Every initial value here is also the fallback load() uses when a key is absent, because each
	 * getter is passed the field's current value.
	 */
	public double chartScale=30000000;//地图比例尺
	public double chartCenterX=122;//地图中心经度
	public double chartCenterY=31;//地图中心纬度
	public boolean northLocked=true;//是否锁定北望
	public float symbolScale=0.6f;//海图符号缩放
	public float fontScale=0.7f;//海图字体缩放
	public float screenSize=0f;//屏幕尺寸
	/**
	 * Derived in load() and setScreenSize(), never stored. For example, a 6-inch 1080x1920 screen
	 * has a diagonal of about 2202.9 px, so 6*25.4/2202.9 gives about 0.0692 mm per pixel.
	 */
	public float mmPerPixel=0.1f;//每像素mm数
	public boolean checkDeviation=true;//是否开启航线偏离警报
	public boolean checkCollision=true;//是否开启碰撞警报
	public float maxXTD=100;//最大偏航距离
	public float DCPA=800;//最近会遇距离
	public int TCPA=600;//最近会遇时间
	/**
	 * Holds one of the POS_* constants declared further down. Static finals can be referenced
	 * before their declaration.
	 */
	public int posDev=POS_DEVICE_NONE;//定位设备：0表示无设备指定，1表示内部GPS，2表示蓝牙插件，3表示Wifi连接，4表示内部腾讯定位
	public String btPlugAddr;//蓝牙设备的MAC地址
	public String btPlugName;//蓝牙设备名称
	public String wifiHost="192.168.2.1";//Wifi连接时主机地址或域名
	public int wifiPort=8888;//Wifi连接时主机端口
	public boolean aisEnabled=true;//是否启用AIS目标
	/**
	 * Neither replayDb nor replayHDBs has a key, so load() never restores them.
	 */
	public String replayDb;//回放用SQLITE地址
	public String[] replayHDBs;//回放用海图
	public int length;//船长
	public int width;//船宽
	public int left;//船首到GPS距离
	public int draught;//吃水
	public int trail;//船尾到GPS距离
	public boolean manual=false;//是否人工录入动态模式
	/**
	 * Restored in load() from the "Own."-prefixed keys for headLine, vecLine, VECPER, pastTrack
	 * and trackRecordTime.
	 */
	public ShipDraw ownShipDraw=new ShipDraw();//本船绘制设置
	public boolean beamLine=true;//是否绘制船宽线
	public int  VECMRK=1;//矢量标志：0:不显示，1显示刻度线和数字，2:只显示数字
	public boolean showFRM=false;//是否显示资料范围
	public int frmRadius=10;//资料范围半径
	public boolean ownDockMode=true;//本船是否自动码头模式
	public boolean ownSoundingAlert=false;//本船浅水警报开启
	public float ownSoundingDepth=80;//本船浅水安全深度
	public float ownSoundingRange=200;//本船浅水检测范围
	/**
	 * Restored from the matching "Other."-prefixed keys. Together with ownShipDraw, these are the
	 * only settings stored under literal key strings rather than Key_ constants.
	 */
	public ShipDraw otherShipDraw=new ShipDraw();//他船绘制设置
	public int deleteTime=1200;//我船和其他船消失时间
	public int labelType=1;//标签文本类型：0表示MMSI，1表示ID，2表示船名
	public boolean aisDockMode=true;//AIS船是否自动码头模式
	public boolean aisSoundingAlert=false;//AIS船浅水警报开启
	public float aisSoundingDepth=80;//AIS船浅水安全深度
	public float aisSoundingRange=200;//AIS船浅水检测范围
	public boolean depthUseRed=false;//红色表示浅区
	public boolean twoShades=false;//是否两度等深线(否则使用四度等深线)
	public float shallowContour=5;//浅等深线
	public float safetyContour=8;//安全等深线
	public float deepContour=20;//深等深线
	public boolean simplified=true;//是否海图简化显示
	public boolean symbolized=true;//是否简单符号显示
	public boolean importantText=true;//是否重要本文显示
	public boolean otherText=true;//是否显示其他本文
	public boolean lightDescs=true;//是否显示灯塔描述
	public boolean showNotice=true;//是否显示航警
	public boolean showBorder=true;//是否显示外边框
	public int mapType =0;//当前地图类型
	public String routeName;//航线名
	public boolean routeReverse=false;//航线是否反序
	/**
	 * The fields from naviMode through replayMinute have no preference key, so they reset to these
	 * values on each new instance.
	 */
	public int naviMode=0;//导航状态：0表示未导航，1表示从航点或航线导航中，2表示从抬头指示导航中
	public int prevNaviMode=0;//导航状态：0表示未导航，1表示从航点或航线导航中，2表示从抬头指示导航中
	public boolean replayMode=false;//是否回放模式
	public boolean replayManualPause=false;//是否因为通知点而暂停回放
	public int replayHour=0;//回放开始时间-小时
	public int replayMinute=0;//回放开始时间-分钟
	public static final int POS_DEVICE_NONE=0;
	public static final int POS_INTERNAL_GPS=1;
	public static final int POS_BT_DEVICE=2;
	public static final int POS_WIFI_DEVICE=3;
	public static final int POS_TENCENT_LOC=4;
	public int downMode=POS_INTERNAL_GPS;//后台模式
	/**
	 * aisHost and aisPort are final and never read from preferences.
	 */
	public final String aisHost="lbs.example";//AIS服务器
	public final int aisPort=6801;
	public SearchHistory searchHistory=new SearchHistory();//海图搜索历史纪录
	/**
	 * Has no key and is not loaded.
	 */
	public boolean meetingEnabled=false;
	public int portraitDeputyScreenSize=0;//竖屏副屏设置
	public int landscapeDeputyScreenSize=0;//横屏副屏设置
	public boolean curveVecLine=false;//是否弯曲显示矢量线
	public boolean deadReckoning=false;//是否显示航位推算
	public OurConfig(){
	}
	/**
	 * Each Save method opens "CONFIG", writes a single key and calls apply(), which commits
	 * asynchronously. Any exception is discarded. The matching field is not updated, so a caller
	 * has to assign it separately.
	 */
	public void SaveFloat(String key,float value){
		try {
			SharedPreferences sharedPreferences=OurApp.app().getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
			sharedPreferences.edit().putFloat(key,value).apply();
		}
		catch(Exception e) {}
	}
	/**
	 * SharedPreferences has no double type, so the raw IEEE bits are stored as a long. load()
	 * reverses this with longBitsToDouble, keeping full precision, for example for a center
	 * longitude such as 122.123456789.
	 */
	public void SaveDouble(String key,double value){
		try {
			SharedPreferences sharedPreferences=OurApp.app().getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
			sharedPreferences.edit().putLong(key,Double.doubleToLongBits(value)).apply();
		}
		catch(Exception e) {}
	}
	public void SaveInt(String key,int value){
		try {
			SharedPreferences sharedPreferences=OurApp.app().getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
			sharedPreferences.edit().putInt(key,value).apply();
		}
		catch(Exception e) {}
	}
	public void SaveString(String key,String value){
		try {
			SharedPreferences sharedPreferences=OurApp.app().getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
			// A null becomes "". load() then returns "" for that key rather than the field's
			// default, because the fallback only applies when a key is absent.
			if(value==null)
				value="";
			sharedPreferences.edit().putString(key,value).apply();
		}
		catch(Exception e) {}
	}
	public void SaveBoolean(String key,boolean value){
		try {
			SharedPreferences sharedPreferences=OurApp.app().getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
			sharedPreferences.edit().putBoolean(key,value).apply();
		}
		catch(Exception e) {}
	}
	
	/**
	 * Reads every persisted setting into the fields. If the preferences object is null, the method
	 * returns and all fields keep their current values.
	 */
	public void load(){
		SharedPreferences sharedPreferences=OurApp.app().getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
		if(sharedPreferences==null)
			return;
		// The chart scale and center each get their own try block. A bad value for one then leaves
		// only that field at its current value, and the other two still load.
		try{
			chartScale=Double.longBitsToDouble(sharedPreferences.getLong(Key_ChartScale,Double.doubleToLongBits(chartScale)));
		}
		catch(Exception e){}
		try{
			chartCenterX=Double.longBitsToDouble(sharedPreferences.getLong(Key_ChartCenterX,Double.doubleToLongBits(chartCenterX)));
		}
		catch(Exception e){}
		try{
			chartCenterY=Double.longBitsToDouble(sharedPreferences.getLong(Key_ChartCenterY,Double.doubleToLongBits(chartCenterY)));
		}
		catch(Exception e){}
		// Runs even if the reads above failed, in which case OurJni receives the current field
		// values.
		OurJni.n_setCenter(chartCenterX,chartCenterY);
		OurJni.n_setScale(chartScale);
		try{
			northLocked=sharedPreferences.getBoolean(Key_NorthLocked,northLocked);
		}
		catch(Exception e){}
		try{
			symbolScale=sharedPreferences.getFloat(Key_SymbolScale,symbolScale);
		}
		catch(Exception e){}
		try{
			fontScale=sharedPreferences.getFloat(Key_FontScale,fontScale);
		}
		catch(Exception e){}
		try{
			screenSize=sharedPreferences.getFloat(Key_ScreenSize,screenSize);
		}
		catch(Exception e){}
		// A stored size in inches takes priority. Otherwise the system density is used: at 440
		// dpi, 25.4/440 gives about 0.0577 mm per pixel.
		final DisplayMetrics dm = OurApp.app().getResources().getDisplayMetrics();
		//屏幕尺寸单位为英寸
		if(screenSize>0)
			mmPerPixel=screenSize*25.4f/(float)Math.hypot(dm.widthPixels, dm.heightPixels);
		else
			mmPerPixel = (float)25.4/dm.densityDpi;
		// Any result outside 0.01 to 0.8 mm per pixel is replaced with 0.1. This covers, for
		// example, a stored size so small that the first formula falls below 0.01.
		if(mmPerPixel<0.01f||mmPerPixel>0.8f)
			mmPerPixel =0.1f;
		// A single try block covers all the remaining keys. The first exception stops the reads
		// after it, leaving those fields at their current values. It also skips n_setMapType if
		// the exception comes before that call.
		try{
			checkDeviation=sharedPreferences.getBoolean(Key_CheckDeviation,checkDeviation);
			checkCollision=sharedPreferences.getBoolean(Key_CheckCollision,checkCollision);
			maxXTD=sharedPreferences.getFloat(Key_MaxXTD, maxXTD);
			DCPA=sharedPreferences.getFloat(Key_DCPA, DCPA);
			TCPA=sharedPreferences.getInt(Key_TCPA, TCPA);
			posDev=sharedPreferences.getInt(Key_PosDev, posDev);
			btPlugAddr=sharedPreferences.getString(Key_BtPlugAddr, btPlugAddr);
			btPlugName=sharedPreferences.getString(Key_BtPlugName, btPlugName);
			wifiHost=sharedPreferences.getString(Key_WifiHost, wifiHost);
			wifiPort=sharedPreferences.getInt(Key_WifiPort, wifiPort);
			aisEnabled=sharedPreferences.getBoolean(Key_AisEnabled, aisEnabled);
			length=sharedPreferences.getInt(Key_Length, length);
			width=sharedPreferences.getInt(Key_Width, width);
			left=sharedPreferences.getInt(Key_Left, left);
			trail=sharedPreferences.getInt(Key_Trail, trail);
			draught=sharedPreferences.getInt(Key_Draught, draught);
			manual=sharedPreferences.getBoolean(Key_Manual, manual);
			ownShipDraw.headLine=sharedPreferences.getBoolean("Own.HeadLine",ownShipDraw.headLine);
			ownShipDraw.vecLine=sharedPreferences.getBoolean("Own.VecLine",ownShipDraw.vecLine);
			ownShipDraw.VECPER=sharedPreferences.getInt("Own.VECPER",ownShipDraw.VECPER);
			ownShipDraw.pastTrack=sharedPreferences.getBoolean("Own.PastTrack",ownShipDraw.pastTrack);
			ownShipDraw.trackRecordTime=sharedPreferences.getInt("Own.TrackRecordTime",ownShipDraw.trackRecordTime);
			beamLine=sharedPreferences.getBoolean(Key_BeamLine, beamLine);
			VECMRK=sharedPreferences.getInt(Key_VECMRK, VECMRK);
			showFRM=sharedPreferences.getBoolean(Key_ShowFRM, showFRM);
			frmRadius=sharedPreferences.getInt(Key_FRMRadius, frmRadius);
			ownDockMode=sharedPreferences.getBoolean(Key_OwnDockMode, ownDockMode);
			ownSoundingAlert=sharedPreferences.getBoolean(Key_OwnSoundingAlert, ownSoundingAlert);
			ownSoundingDepth=sharedPreferences.getFloat(Key_OwnSoundingDepth, ownSoundingDepth);
			ownSoundingRange=sharedPreferences.getFloat(Key_OwnSoundingRange, ownSoundingRange);
			otherShipDraw.headLine=sharedPreferences.getBoolean("Other.HeadLine",otherShipDraw.headLine);
			otherShipDraw.vecLine=sharedPreferences.getBoolean("Other.VecLine",otherShipDraw.vecLine);
			otherShipDraw.VECPER=sharedPreferences.getInt("Other.VECPER",otherShipDraw.VECPER);
			otherShipDraw.pastTrack=sharedPreferences.getBoolean("Other.PastTrack",otherShipDraw.pastTrack);
			otherShipDraw.trackRecordTime=sharedPreferences.getInt("Other.TrackRecordTime",otherShipDraw.trackRecordTime);
			deleteTime=sharedPreferences.getInt(Key_DeleteTime, deleteTime);
			labelType=sharedPreferences.getInt(Key_LabelType, labelType);
			aisDockMode=sharedPreferences.getBoolean(Key_AisDockMode, aisDockMode);
			aisSoundingAlert=sharedPreferences.getBoolean(Key_AisSoundingAlert, aisSoundingAlert);
			aisSoundingDepth=sharedPreferences.getFloat(Key_AisSoundingDepth, aisSoundingDepth);
			aisSoundingRange=sharedPreferences.getFloat(Key_AisSoundingRange, aisSoundingRange);
			depthUseRed=sharedPreferences.getBoolean(Key_DepthUseRed, depthUseRed);
			twoShades=sharedPreferences.getBoolean(Key_TwoShades, twoShades);
			shallowContour=sharedPreferences.getFloat(Key_ShallowContour, shallowContour);
			safetyContour=sharedPreferences.getFloat(Key_SafetyContour, safetyContour);
			deepContour=sharedPreferences.getFloat(Key_DeepContour, deepContour);
			simplified=sharedPreferences.getBoolean(Key_Simplified, simplified);
			symbolized=sharedPreferences.getBoolean(Key_Symbolized, symbolized);
			importantText=sharedPreferences.getBoolean(Key_ImportantText, importantText);
			otherText=sharedPreferences.getBoolean(Key_OtherText, otherText);
			lightDescs=sharedPreferences.getBoolean(Key_LightDescs, lightDescs);
			showNotice=sharedPreferences.getBoolean(Key_ShowNotice, showNotice);
			showBorder=sharedPreferences.getBoolean(Key_ShowBorder, showBorder);
			mapType=sharedPreferences.getInt(Key_MapType , mapType);
			// Sent to OurJni here rather than in init(), immediately after mapType is read.
			OurJni.n_setMapType(mapType,false);
			routeName=sharedPreferences.getString(Key_RouteName, routeName);
			routeReverse=sharedPreferences.getBoolean(Key_RouteReverse, routeReverse);
			downMode=sharedPreferences.getInt(Key_DownMode, downMode);
			// The fallback is null rather than a field value, so parse receives null when no
			// history has been saved.
			searchHistory.parse(sharedPreferences.getString(Key_SearchHistory, null));
			portraitDeputyScreenSize=sharedPreferences.getInt(Key_PortraitDeputyScreenSize, portraitDeputyScreenSize);
			landscapeDeputyScreenSize=sharedPreferences.getInt(Key_LandscapeDeputyScreenSize, landscapeDeputyScreenSize);
			curveVecLine=sharedPreferences.getBoolean(Key_CurveVecLine, curveVecLine);
			deadReckoning=sharedPreferences.getBoolean(Key_DeadReckoning,deadReckoning);
		}
		catch(Exception e){}
	}
	/**
	 * Sends the current field values to OurJni without reading preferences, so it pushes whatever
	 * load() or later code left in the fields. Chart center, scale and map type are not sent here,
	 * because load() sends them.
	 */
	public void init(){
		OurJni.n_setSymbolScale(symbolScale);
		OurJni.n_setFontScale(fontScale);
		OurJni.n_setAlarm(checkDeviation,checkCollision,maxXTD,DCPA,TCPA);
		OurJni.n_setOwnshipParams(length,width,left,trail);
		OurJni.n_setOwnDraught(draught);
		OurJni.n_setOwnManual(manual);
		OurJni.n_setOwnShipDraw(ownShipDraw.headLine,ownShipDraw.vecLine,ownShipDraw.VECPER,ownShipDraw.pastTrack,ownShipDraw.trackRecordTime);
		OurJni.n_setBeamLine(beamLine);
		OurJni.n_setVECMRK(VECMRK);
		OurJni.n_setFRM(showFRM,frmRadius);
		OurJni.n_setOwnDockMode(ownDockMode);
		OurJni.n_setOwnSoundingAlert(ownSoundingAlert,ownSoundingDepth,ownSoundingRange);
		OurJni.n_setOtherShipDraw(otherShipDraw.headLine,otherShipDraw.vecLine,otherShipDraw.VECPER,otherShipDraw.pastTrack,otherShipDraw.trackRecordTime);
		OurJni.n_setDeleteTime(deleteTime);
		OurJni.n_setLabelType(labelType);
		OurJni.n_setAisDockMode(aisDockMode);
		OurJni.n_setAisSoundingAlert(aisSoundingAlert,aisSoundingDepth,aisSoundingRange);
		OurJni.n_setDepthUseRed(depthUseRed);
		OurJni.n_setChartDepth(twoShades,safetyContour,shallowContour,safetyContour,deepContour);
		OurJni.n_setChartSimple(simplified,symbolized);
		OurJni.n_setChartText(importantText,otherText,lightDescs);
		// OurJni takes hide flags, so the show settings are negated.
		OurJni.n_setNoticeHide(!showNotice);
		OurJni.n_setBorderHide(!showBorder);
        OurJni.n_setDownMode(downMode);
		OurJni.n_setCurveVecLine(curveVecLine);
		OurJni.n_setDeadReckoning(deadReckoning);
	}
	//传入单位英寸,返回单位英寸
	public float getScreenSize(){
		final DisplayMetrics dm = OurApp.app().getResources().getDisplayMetrics();
		return mmPerPixel*(float)Math.hypot(dm.widthPixels, dm.heightPixels)/25.4f;
	}
	/**
	 * Sets only mmPerPixel. It neither assigns screenSize nor writes preferences.
	 */
	public float setScreenSize(float v){
		final DisplayMetrics dm = OurApp.app().getResources().getDisplayMetrics();
		mmPerPixel=v*25.4f/(float)Math.hypot(dm.widthPixels, dm.heightPixels);
		// An out-of-range result, such as the 0 produced by v=0, falls back to the density-based
		// value. If that is also outside 0.01 to 0.8, 0.1 is used.
		if(mmPerPixel<0.01f||mmPerPixel>0.8f)
			mmPerPixel = (float)25.4/dm.densityDpi;
		if(mmPerPixel<0.01f||mmPerPixel>0.8f)
			mmPerPixel =0.1f;
		// Returns the size implied by the final mmPerPixel, which differs from v whenever a
		// fallback was taken.
		return getScreenSize();
	}
	/**
	 * Uses the same checks as updateScaleAndCenter() without changing anything. It returns true as
	 * soon as OurJni's center or scale differs from the fields by more than 1E-6 according to
	 * OurUtils.DEQ.
	 */
	public boolean willUpdateScaleAndCenter(){
		double[]centers=OurJni.n_getCenter();
		// If the center array is null or not exactly two values, the center comparison is skipped
		// and only the scale is checked.
		if(centers!=null&&centers.length==2){
			if(!OurUtils.DEQ(centers[0], chartCenterX,1E-6))
				return true;
			if(!OurUtils.DEQ(centers[1], chartCenterY,1E-6))
				return true;
		}
		// This local shadows the field, which is why the comparison uses this.chartScale.
		double chartScale=OurJni.n_getScale();
		if(!OurUtils.DEQ(chartScale, this.chartScale,1E-6))
			return true;
		return false;
	}
	/**
	 * Copies OurJni's current center and scale into the fields and saves only the values that
	 * differ beyond 1E-6. Unchanged values cause no preference writes.
	 */
	public void updateScaleAndCenter(){
		double[]centers=OurJni.n_getCenter();
		if(centers!=null&&centers.length==2){
			// Each coordinate is compared and saved independently, so moving only the longitude
			// writes only Key_ChartCenterX.
			if(!OurUtils.DEQ(centers[0], chartCenterX,1E-6)){
				chartCenterX=centers[0];
				SaveDouble(Key_ChartCenterX,centers[0]);
			}
			if(!OurUtils.DEQ(centers[1], chartCenterY,1E-6)){
				chartCenterY=centers[1];
				SaveDouble(Key_ChartCenterY,centers[1]);
			}
		}
		double chartScale=OurJni.n_getScale();
		// The field and the stored value are both updated from the native scale, which matches
		// what load() hands back to n_setScale on the next start.
		if(!OurUtils.DEQ(chartScale, this.chartScale,1E-6)){
			this.chartScale=chartScale;
			SaveDouble(Key_ChartScale,chartScale);
		}
	}
}
