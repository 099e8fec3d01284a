/*
 * Stands in for the native chart engine library libOurPilot (the static natives of OurJni), which
 * is not in the repo and is served nowhere. A Robolectric shadow registered in
 * robolectric.properties, so the app's own OurJni runs unchanged. It is a plain stand-in, not a
 * chart engine: no charts, no licence server, no AIS service. Every answer is computed from what
 * it was given (settings, positions, NMEA lines, the feed methods below, history files, tapped
 * points). Only the natives that Java code calls are implemented; the rest answer null/0.
 *
 * Units as the callers read them: positions in millionths of a degree, speed in mm/s, courses
 * and headings in hundredths of a degree, ship sizes and draughts in tenths of a metre, distances
 * in metres, bearings in degrees, times in seconds. Unknown codes: speed 65535, course 36000,
 * heading 51100, rate of turn -32768, navigation status -1. Rate of turn is the engine's code that
 * OurUtils.newROTToDPM reads: an AIS ROT indicator x (-126..126, ±127 turning fast, -128 unknown)
 * is x ± 1200 beyond zero.
 *
 * View: one equirectangular projection about the centre, which sits mid-screen (size from the
 * last n_render); scale is ground mm per screen pixel; screen mm per pixel from n_setMMPerPixel
 * (uiActivity.getDefaultMMPX() until set); rotation is the true bearing that points screen-up.
 *
 * History: files <files dir>/EvsaBex.Pilot/hisdb/yyyyMMdd, one own-ship fix a line:
 * "epochSeconds,lat,lon,sogKnots,cogDeg,hdgDeg,ais(0|1),name" (empty field = unknown).
 */
package com.evsabex.OurPilot;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;

import com.evsabex.OurSDK.NativeHelpers;
import com.evsabex.OurUI.uiActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@Implements(OurJni.class)
public class ShadowOurJni {
	static final int SOG_NA = 65535, COG_NA = 36000, HDG_NA = 51100, ROT_NA = -32768;
	static final double M_PER_DEG = 111319.49;	// metres per degree of latitude (and of longitude at the equator)
	static final double KN = 1852.0 / 3600.0;	// metres per second in one knot

	/** A position report: degrees, m/s, degrees (NaN unknown), epoch ms. */
	static final class Fix {
		double lat, lon, sog = Double.NaN, cog = Double.NaN, hdg = Double.NaN;
		int rot = ROT_NA;
		long time;
		boolean ais;
		String name = "";
	}

	static final class Target {
		long mmsi;
		String name;
		double length, width, draught;	// metres
		int imo = Integer.MAX_VALUE;	// unknown
		int navStatus = -1;	// unknown
		String type = "", callSign = "", destination = "";
		Fix fix = new Fix();
	}

	// settings
	static final Map<String, Object[]> settings = new HashMap<>();
	static int colorScheme, dispCat = 2, ownDraught, naviMode, prevNaviMode, replaySpeed = 1, deleteTime;
	static int[] ownDim = new int[4];
	static boolean noticeHide, deviationAlarm;
	static float xteLimit, symbolScale = 1f;
	static String spaceName = "";

	// view
	static double centerLon, centerLat, scale = 1000, rotation;
	static float mmpp, arrowX = 8, arrowY = 12;
	static int width, height;
	static boolean dirty = true;

	// own ship
	static Fix device;
	static int sats = -1;
	static String equipment = "";
	static boolean hisQueue;

	// AIS
	static boolean aisOn, aisPaused;
	static final Map<Long, Target> targets = new LinkedHashMap<>();
	static long selected = Integer.MAX_VALUE, boarded = Integer.MAX_VALUE;
	static boolean merge;
	static String[] searchResult = new String[0];
	static String searchKey;	// last n_searchAIS keyword: later matches are its late results

	// routes, notices, pilot task
	static final Map<String, double[]> routes = new LinkedHashMap<>();
	static String route = "";
	static boolean reversed;
	static final List<Object[]> notices = new ArrayList<>();	// {lat, lon, text}
	static int noticeIdx = -1;
	static String[] pilotTask = new String[0];
	static boolean luaTask;
	static int dataVersion, listedVersion;

	// target point and ruler, {lat, lon}
	static double[] targetPoint;
	static final List<double[]> ruler = new ArrayList<>();

	// replay
	static boolean rpMode, rpRunning, rpPaused, rpFinished;
	static String rpHdb = "";
	static long rpClock, rpDayEnd, rpTick;
	static List<Fix> rpFixes = new ArrayList<>();
	static Fix rpFix;

	// WiFi device
	static WifiClient wifi;
	static boolean wifiPaused;
	static int wifiConn, wifiLines;
	static long wifiNetId;	// the WiFi network the client is to connect over (n_setWifiNetId)

	@Resetter
	public static synchronized void reset() {
		if (wifi != null) wifi.shutdown();
		wifi = null; wifiPaused = false; wifiConn = 0; wifiLines = 0; wifiNetId = 0;
		settings.clear();
		colorScheme = 0; dispCat = 2; ownDraught = 0; naviMode = 0; prevNaviMode = 0; replaySpeed = 1; deleteTime = 0;
		ownDim = new int[4]; noticeHide = false; deviationAlarm = false; xteLimit = 0; symbolScale = 1f; spaceName = "";
		centerLon = 0; centerLat = 0; scale = 1000; rotation = 0; mmpp = 0; arrowX = 8; arrowY = 12;
		width = 0; height = 0; dirty = true;
		device = null; sats = -1; equipment = ""; hisQueue = false;
		aisOn = false; aisPaused = false; targets.clear();
		selected = Integer.MAX_VALUE; boarded = Integer.MAX_VALUE; merge = false; searchResult = new String[0]; searchKey = null;
		routes.clear(); route = ""; reversed = false; notices.clear(); noticeIdx = -1;
		pilotTask = new String[0]; luaTask = false; dataVersion = 0; listedVersion = 0;
		targetPoint = null; ruler.clear();
		rpMode = false; rpRunning = false; rpPaused = false; rpFinished = false; rpHdb = "";
		rpClock = 0; rpDayEnd = 0; rpTick = 0; rpFixes = new ArrayList<>(); rpFix = null;
	}

	// ---- feed methods: what the services behind the library would deliver (tests and tries) ----

	/** One report from the AIS service whose rate of turn and navigation status are unknown. */
	public static boolean feedAIS(long mmsi, String name, double lat, double lon, double sogKnots,
			double cogDeg, double headingDeg, double lengthM, double widthM, double draughtM, long timeMillis) {
		return feedAIS(mmsi, name, lat, lon, sogKnots, cogDeg, headingDeg, lengthM, widthM, draughtM, timeMillis, -128, -1);
	}

	/**
	 * One report from the AIS service: degrees, knots, degrees (NaN or 360 and above: heading
	 * unknown), metres, epoch ms, the AIS ROT indicator (-128 unknown) and navigation status (0..15;
	 * another value: unknown). Dropped (false) unless the AIS client is started and not paused.
	 */
	public static synchronized boolean feedAIS(long mmsi, String name, double lat, double lon, double sogKnots,
			double cogDeg, double headingDeg, double lengthM, double widthM, double draughtM, long timeMillis,
			int rotIndicator, int navStatus) {
		if (aisState() != 2) return false;
		Target t = targets.get(mmsi);
		if (t == null) targets.put(mmsi, t = new Target());
		t.mmsi = mmsi;
		t.name = name == null ? "" : name.trim();
		t.length = lengthM; t.width = widthM; t.draught = draughtM;
		Fix f = new Fix();
		f.lat = lat; f.lon = lon; f.time = timeMillis; f.ais = true; f.name = t.name;
		f.sog = sogKnots >= 0 ? sogKnots * KN : Double.NaN;
		f.cog = cogDeg >= 0 && cogDeg < 360 ? cogDeg : Double.NaN;
		f.hdg = headingDeg >= 0 && headingDeg < 360 ? headingDeg : Double.NaN;
		if (rotIndicator > -128 && rotIndicator <= 127)
			f.rot = rotIndicator + Integer.signum(rotIndicator) * 1200;
		t.navStatus = navStatus >= 0 && navStatus <= 15 ? navStatus : -1;
		t.fix = f;
		if (mmsi == boarded) ownMoved(f);
		dirty = true;
		return true;
	}

	/** The static part of a target's AIS reports (IMO, ship type, call sign, destination). */
	public static synchronized boolean feedAISStatic(long mmsi, int imo, String type, String callSign, String destination) {
		Target t = targets.get(mmsi);
		if (aisState() != 2 || t == null) return false;
		t.imo = imo;
		t.type = type == null ? "" : type;
		t.callSign = callSign == null ? "" : callSign;
		t.destination = destination == null ? "" : destination;
		return true;
	}

	/** A route from the route service: a name and its points as lat, lon pairs in degrees. */
	public static synchronized void feedRoute(String name, double... latLon) {
		routes.put(name, latLon.clone());
		dataVersion++;
		dirty = true;
	}

	/** The route service withdraws a route. */
	public static synchronized void dropRoute(String name) {
		routes.remove(name);
		dataVersion++;
		dirty = true;
	}

	/** A navigation notice at a position (degrees) with its text. */
	public static synchronized void feedNotice(double lat, double lon, String text) {
		notices.add(new Object[] { lat, lon, text });
		dataVersion++;
		dirty = true;
	}

	/** Pilot task items, upper and lower text in pairs, as PilotTaskBar draws them. */
	public static synchronized void feedPilotTask(boolean lua, String... items) {
		pilotTask = items == null ? new String[0] : items.clone();
		luaTask = lua;
		dataVersion++;
	}

	/** The account's workspace name, as the login would set it. */
	public static synchronized void feedSpaceName(String name) { spaceName = name == null ? "" : name; }

	/** Screen point (pixels) of a position, through the same projection the natives use. */
	public static synchronized float[] toScreen(double lat, double lon) {
		double[] s = geoToScreen(lat, lon);
		return new float[] { (float)s[0], (float)s[1] };
	}

	/** Position {lat, lon} under a screen point. */
	public static synchronized double[] toGeo(float x, float y) { return screenToGeo(x, y); }

	/** Arguments last given to a setter with no getter, e.g. "n_setAlarm"; null if never called. */
	public static synchronized Object[] getSetting(String nativeName) {
		Object[] v = settings.get(nativeName);
		return v == null ? null : v.clone();
	}

	/** The history folder the natives write and read. */
	public static File hisDbDir() {
		String root = NativeHelpers.getRoot();
		return root == null ? null : new File(new File(root, "EvsaBex.Pilot"), "hisdb");
	}

	// ---- projection and geometry ----

	static float mmpp() { return mmpp > 0 ? mmpp : uiActivity.getDefaultMMPX(); }

	static double[] geoToScreen(double lat, double lon) {
		double e = norm180(lon - centerLon) * Math.cos(Math.toRadians(centerLat)) * M_PER_DEG;
		double n = (lat - centerLat) * M_PER_DEG;
		double r = Math.toRadians(rotation);
		double up = n * Math.cos(r) + e * Math.sin(r), right = e * Math.cos(r) - n * Math.sin(r);
		return new double[] { width / 2.0 + right * 1000 / scale, height / 2.0 - up * 1000 / scale };
	}

	static double[] screenToGeo(double x, double y) {
		double right = (x - width / 2.0) * scale / 1000, up = (height / 2.0 - y) * scale / 1000;
		double r = Math.toRadians(rotation);
		double e = right * Math.cos(r) + up * Math.sin(r), n = up * Math.cos(r) - right * Math.sin(r);
		double lat = centerLat + n / M_PER_DEG;
		double lon = norm180(centerLon + e / (M_PER_DEG * Math.cos(Math.toRadians(centerLat))));
		return new double[] { lat, lon };
	}

	static double norm180(double d) {
		d = ((d % 360) + 360) % 360;
		return d > 180 ? d - 360 : d;
	}

	static double norm360(double d) { return ((d % 360) + 360) % 360; }

	/** East and north metres from (lat0, lon0) to (lat, lon), flat about the mean latitude. */
	static double[] metres(double lat0, double lon0, double lat, double lon) {
		double c = Math.cos(Math.toRadians((lat0 + lat) / 2));
		return new double[] { norm180(lon - lon0) * c * M_PER_DEG, (lat - lat0) * M_PER_DEG };
	}

	static double dist(double lat0, double lon0, double lat, double lon) {
		double[] m = metres(lat0, lon0, lat, lon);
		return Math.hypot(m[0], m[1]);
	}

	static double bearing(double lat0, double lon0, double lat, double lon) {
		double[] m = metres(lat0, lon0, lat, lon);
		return norm360(Math.toDegrees(Math.atan2(m[0], m[1])));
	}

	static void centre(double lat, double lon) {
		centerLat = lat;
		centerLon = lon;
		dirty = true;
	}

	/** Scales by factor and turns by degrees while the geo point under (x, y) stays put. */
	static void zoomAbout(double factor, double turn, double x, double y) {
		if (!(factor > 0)) return;
		double[] g = screenToGeo(x, y);
		scale = Math.max(1e-3, Math.min(1e12, scale / factor));
		rotation = norm360(rotation + turn);
		double[] g2 = screenToGeo(x, y);
		centre(centerLat + g[0] - g2[0], norm180(centerLon + g[1] - g2[1]));
	}

	static void record(String name, Object... args) {
		settings.put(name, args);
		dirty = true;
	}

	// ---- view ----

	@Implementation
	protected static void n_render(Canvas canvas, int w, int h) {
		int[] sea, own, ais;
		List<double[]> dots = new ArrayList<>();
		double[] ownDot = null;
		float r;
		synchronized (ShadowOurJni.class) {
			width = w;
			height = h;
			advanceReplay();
			purge();
			sea = color(colorScheme, "DEPDW");
			own = color(colorScheme, "SHIPS");
			ais = color(colorScheme, "ARPAT");
			for (Target t : targets.values()) dots.add(geoToScreen(t.fix.lat, t.fix.lon));
			Fix o = own();
			if (o != null) ownDot = geoToScreen(o.lat, o.lon);
			r = 1.5f / mmpp();
		}
		if (canvas == null) return;
		canvas.drawRGB(sea[0], sea[1], sea[2]);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setARGB(255, ais[0], ais[1], ais[2]);
		for (double[] d : dots) canvas.drawCircle((float)d[0], (float)d[1], r, p);
		if (ownDot != null) {
			p.setARGB(255, own[0], own[1], own[2]);
			canvas.drawCircle((float)ownDot[0], (float)ownDot[1], r * 1.5f, p);
		}
	}

	@Implementation
	protected static synchronized boolean n_isDirty() {
		boolean d = dirty;
		dirty = false;
		return d;
	}

	@Implementation
	protected static synchronized double[] n_getCenter() {
		return new double[] { centerLon, centerLat };
	}

	@Implementation
	protected static synchronized void n_setCenter(double longitude, double latitude) {
		centre(latitude, norm180(longitude));
	}

	@Implementation protected static synchronized double n_getScale() { return scale; }

	@Implementation
	protected static synchronized void n_setScale(double mm_per_pixel) {
		if (mm_per_pixel > 0) scale = mm_per_pixel;
		dirty = true;
	}

	@Implementation
	protected static synchronized void n_setMMPerPixel(float value) {
		if (value > 0) mmpp = value;
		dirty = true;
	}

	@Implementation
	protected static synchronized void n_pan(int x, int y) {
		double[] g = screenToGeo(width / 2.0 - x, height / 2.0 - y);
		centre(g[0], g[1]);
	}

	/** ChartView passes the spread factor and the two finger points. */
	@Implementation
	protected static synchronized void n_zoom(float value, int x0, int y0, int x1, int y1) {
		zoomAbout(value, 0, (x0 + x1) / 2.0, (y0 + y1) / 2.0);
	}

	/** ChartView passes the spread factor, the turn in hundredths of a degree, then the two points. */
	@Implementation
	protected static synchronized void n_zoomAndRotate(float value, int rot, int x0, int y0, int x1, int y1) {
		zoomAbout(value, rot / 100.0, (x0 + x1) / 2.0, (y0 + y1) / 2.0);
	}

	/** The argument is the calling screen (0 other, 1 main, 2 ship), not a step count. */
	@Implementation
	protected static synchronized void n_zoomIn(int level) {
		zoomAbout(2, 0, width / 2.0, height / 2.0);
	}

	@Implementation
	protected static synchronized void n_zoomOut(int level) {
		zoomAbout(0.5, 0, width / 2.0, height / 2.0);
	}

	@Implementation
	protected static synchronized void n_northUp() {
		rotation = 0;
		dirty = true;
	}

	@Implementation protected static synchronized int n_getNaviMode() { return naviMode; }
	@Implementation protected static synchronized int n_getPrevNaviMode() { return prevNaviMode; }

	/** Callers pass the new mode and the previous one (n_setNaviMode(0, mode) leaves mode for free). */
	@Implementation
	protected static synchronized void n_setNaviMode(int value, int tuningValue) {
		naviMode = value;
		prevNaviMode = tuningValue;
		follow();
		dirty = true;
	}

	/** Modes other than free keep own ship centred: north up, head up or course up. */
	static void follow() {
		Fix o = own();
		if (naviMode == 0 || o == null) return;
		centre(o.lat, o.lon);
		double up = naviMode == 2 ? (Double.isNaN(o.hdg) ? o.cog : o.hdg) : naviMode == 3 ? o.cog : 0;
		rotation = Double.isNaN(up) ? 0 : up;
	}

	@Implementation
	protected static synchronized void n_setNorthArrowPos(float x, float y) {
		arrowX = x;
		arrowY = y;
		dirty = true;
	}

	@Implementation
	protected static synchronized int[] n_getNorthArrowPos() {
		return new int[] { Math.round(arrowX / mmpp()), Math.round(arrowY / mmpp()) };
	}

	/** Within the ring ChartView draws around the arrow (3.6 mm times the symbol scale). */
	@Implementation
	protected static synchronized boolean n_hitTestNorthArrow(int x, int y) {
		int[] p = n_getNorthArrowPos();
		return Math.hypot(x - p[0], y - p[1]) <= 3.6 * symbolScale / mmpp();
	}

	@Implementation
	protected static synchronized void n_setScalebarPos(float x, float y) {
		record("n_setScalebarPos", x, y);
	}

	/** Per-scheme colours (r, g, b) of the tokens the code and this stand-in use. */
	static final Map<String, int[][]> COLORS = new HashMap<>();
	static {
		COLORS.put("DEPDW", new int[][] { { 201, 237, 252 }, { 33, 48, 64 }, { 10, 14, 20 } });
		COLORS.put("SHIPS", new int[][] { { 0, 0, 0 }, { 200, 200, 200 }, { 110, 110, 110 } });
		COLORS.put("ARPAT", new int[][] { { 0, 140, 60 }, { 70, 150, 90 }, { 30, 80, 45 } });
		COLORS.put("UIBCK", new int[][] { { 255, 255, 255 }, { 0, 0, 0 }, { 0, 0, 0 } });
		COLORS.put("UINFF", new int[][] { { 125, 137, 140 }, { 65, 70, 72 }, { 25, 27, 28 } });
		COLORS.put("UINFD", new int[][] { { 0, 0, 0 }, { 150, 150, 150 }, { 80, 80, 80 } });
		COLORS.put("UINFR", new int[][] { { 241, 84, 105 }, { 120, 40, 52 }, { 60, 20, 26 } });
	}

	static int[] color(int sheet, String token) {
		int[][] c = COLORS.get(token);
		return c == null || sheet < 0 || sheet > 2 ? null : c[sheet].clone();
	}

	@Implementation
	protected static synchronized int[] n_getColorByName(int sheet, String token) {
		return color(sheet, token);
	}

	// ---- settings ----

	@Implementation
	protected static synchronized void n_setColorScheme(int cs) {
		if (cs >= 0 && cs <= 2) colorScheme = cs;
		dirty = true;
	}

	@Implementation protected static synchronized int n_getColorScheme() { return colorScheme; }

	@Implementation
	protected static synchronized void n_setDispCat(int cat) {
		dispCat = cat;
		dirty = true;
	}

	@Implementation protected static synchronized int n_getDispCat() { return dispCat; }

	@Implementation
	protected static synchronized void n_setNoticeHide(boolean value) {
		noticeHide = value;
		dirty = true;
	}

	@Implementation protected static synchronized boolean n_isNoticeHide() { return noticeHide; }

	/** Callers pass (length, width, left, trail), in tenths of a metre. */
	@Implementation
	protected static synchronized void n_setOwnshipParams(int bowLen, int sternLen, int portLen, int starLen) {
		ownDim = new int[] { bowLen, sternLen, portLen, starLen };
	}

	@Implementation protected static synchronized int[] n_getOwnDim() { return ownDim.clone(); }
	@Implementation protected static synchronized void n_setOwnDraught(int value) { ownDraught = value; }
	@Implementation protected static synchronized int n_getOwnDraught() { return ownDraught; }

	/** Callers pass (deviation alarm, collision alarm, max XTD m, DCPA m, TCPA s). */
	@Implementation
	protected static synchronized void n_setAlarm(boolean danger, boolean sound, float limit1, float limit2, int time) {
		deviationAlarm = danger;
		xteLimit = limit1;
		record("n_setAlarm", danger, sound, limit1, limit2, time);
	}

	@Implementation
	protected static synchronized void n_setDeleteTime(int time) {
		deleteTime = time;
		record("n_setDeleteTime", time);
	}

	@Implementation
	protected static synchronized void n_setSymbolScale(float value) {
		if (value > 0) symbolScale = value;
		record("n_setSymbolScale", value);
	}

	@Implementation
	protected static synchronized void n_setReplaySpeed(int speed) {
		advanceReplay();
		if (speed > 0) replaySpeed = speed;
	}

	@Implementation protected static synchronized int n_getReplaySpeed() { return replaySpeed; }

	@Implementation
	protected static synchronized void n_initStyleSheet(String appHomePathStr, String fileName, String styleName) {
		record("n_initStyleSheet", appHomePathStr, fileName, styleName);
	}

	@Implementation
	protected static synchronized void n_setMapType(int maptype, boolean usePBS) {
		record("n_setMapType", maptype, usePBS);
	}

	@Implementation
	protected static synchronized void n_setBeamLine(boolean value) {
		record("n_setBeamLine", value);
	}

	@Implementation
	protected static synchronized void n_setFontScale(float scale) {
		record("n_setFontScale", scale);
	}

	@Implementation
	protected static synchronized void n_setChartText(boolean showShipName, boolean showWaterLine, boolean showLightLabel) {
		record("n_setChartText", showShipName, showWaterLine, showLightLabel);
	}

	@Implementation
	protected static synchronized void n_setFRM(boolean full, int days) {
		record("n_setFRM", full, days);
	}

	@Implementation
	protected static synchronized void n_setChartSimple(boolean value, boolean LKH) {
		record("n_setChartSimple", value, LKH);
	}

	@Implementation
	protected static synchronized void n_setCurveVecLine(boolean boolValue) {
		record("n_setCurveVecLine", boolValue);
	}

	@Implementation
	protected static synchronized void n_setChartDepth(boolean value, float offset1, float offset2, float contour, float deeper) {
		record("n_setChartDepth", value, offset1, offset2, contour, deeper);
	}

	@Implementation
	protected static synchronized void n_setBorderHide(boolean value) {
		record("n_setBorderHide", value);
	}

	@Implementation
	protected static synchronized void n_setDepthUseRed(boolean value) {
		record("n_setDepthUseRed", value);
	}

	@Implementation
	protected static synchronized void n_setLabelType(int value) {
		record("n_setLabelType", value);
	}

	@Implementation
	protected static synchronized void n_setOwnDockMode(boolean value) {
		record("n_setOwnDockMode", value);
	}

	@Implementation
	protected static synchronized void n_setAisDockMode(boolean value) {
		record("n_setAisDockMode", value);
	}

	@Implementation
	protected static synchronized void n_setOwnSoundingAlert(boolean alertOn, float contour2, float alertOffset) {
		record("n_setOwnSoundingAlert", alertOn, contour2, alertOffset);
	}

	@Implementation
	protected static synchronized void n_setAisSoundingAlert(boolean alertOn, float contour2, float alertOffset) {
		record("n_setAisSoundingAlert", alertOn, contour2, alertOffset);
	}

	@Implementation
	protected static synchronized void n_setOwnManual(boolean value) {
		record("n_setOwnManual", value);
	}

	@Implementation
	protected static synchronized void n_setOtherShipDraw(boolean value1, boolean value2, int orientation, boolean value3, int labelType) {
		record("n_setOtherShipDraw", value1, value2, orientation, value3, labelType);
	}

	@Implementation
	protected static synchronized void n_setOwnShipDraw(boolean value1, boolean value2, int orientation, boolean value3, int labelType) {
		record("n_setOwnShipDraw", value1, value2, orientation, value3, labelType);
	}

	@Implementation
	protected static synchronized void n_setDownMode(int value) {
		record("n_setDownMode", value);
	}

	@Implementation
	protected static synchronized void n_setVECMRK(int pType) {
		record("n_setVECMRK", pType);
	}

	@Implementation
	protected static synchronized void n_setDeadReckoning(boolean value) {
		record("n_setDeadReckoning", value);
	}

	@Implementation
	protected static synchronized void n_setWifiNetId(long netId) {
		record("n_setWifiNetId", netId);
		wifiNetId = netId;
	}

	// ---- licence, account, data ----

	/** The licence server refuses: always OurJni.NoPermit. */
	@Implementation protected static int n_getPermitStatus() { return OurJni.NoPermit; }
	@Implementation protected static void n_checkOnMainThread() { }
	@Implementation protected static String n_getSDKVersion() { return "stand-in"; }

	@Implementation
	protected static String n_getRoot() {
		String root = NativeHelpers.getRoot();
		return root == null ? "" : root + "/";
	}

	@Implementation protected static synchronized String n_getSpaceName() { return spaceName; }
	@Implementation protected static String n_getS63UserPermit() { return ""; }
	@Implementation protected static String n_getS63CellsInfo() { return ""; }
	@Implementation protected static String n_getLuaDebug() { return ""; }

	/** Reports through JniCB whether routes, notices or pilot tasks were fed since the last request. */
	@Implementation
	protected static void n_requestList() {
		boolean updated;
		synchronized (ShadowOurJni.class) {
			updated = dataVersion != listedVersion;
			listedVersion = dataVersion;
		}
		JniCB.onUpdateList(updated);
	}

	/** Drops fed data, targets, selection, boarding, target point and ruler; settings too when asked. */
	@Implementation
	protected static synchronized boolean n_resetData(boolean clearMySetting) {
		targets.clear();
		selected = Integer.MAX_VALUE;
		boarded = Integer.MAX_VALUE;
		merge = false;
		searchResult = new String[0];
		routes.clear();
		route = "";
		reversed = false;
		notices.clear();
		noticeIdx = -1;
		pilotTask = new String[0];
		luaTask = false;
		targetPoint = null;
		ruler.clear();
		if (clearMySetting) {
			settings.clear();
			colorScheme = 0; dispCat = 2; ownDraught = 0; ownDim = new int[4]; replaySpeed = 1; deleteTime = 0;
			noticeHide = false; deviationAlarm = false; xteLimit = 0; symbolScale = 1f;
		}
		dirty = true;
		return true;
	}

	@Implementation
	protected static synchronized void n_exitLogin() {
		n_resetData(false);
		spaceName = "";
	}

	// ---- own ship ----

	/** Own ship: the boarded target, else the replayed fix in replay, else the device's fix. */
	static Fix own() {
		if (boarded != Integer.MAX_VALUE) {
			Target t = targets.get(boarded);
			if (t != null) return t.fix;
		}
		return rpMode ? rpFix : device;
	}

	static long nowMs() { return rpMode ? rpClock : System.currentTimeMillis(); }

	static int sogCode(double ms) { return Double.isNaN(ms) ? SOG_NA : (int)Math.round(ms * 1000); }

	static int cogCode(double deg) { return Double.isNaN(deg) ? COG_NA : (int)Math.round(norm360(deg) * 100); }

	static int hdgCode(double deg) { return Double.isNaN(deg) ? HDG_NA : (int)Math.round(norm360(deg) * 100); }

	static int e6(double deg) { return (int)Math.round(deg * 1e6); }

	/** A new own-ship fix: follow it in the navigation modes and log it while the history queue runs. */
	static void ownMoved(Fix f) {
		follow();
		dirty = true;
		if (!hisQueue || rpMode) return;
		File dir = hisDbDir();
		if (dir == null || !(dir.isDirectory() || dir.mkdirs())) return;
		String day = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date(f.time));
		try (FileWriter w = new FileWriter(new File(dir, day), true)) {
			w.write(String.format(Locale.ROOT, "%d,%.7f,%.7f,%s,%s,%s,%d,%s\n", f.time / 1000, f.lat, f.lon,
					num(f.sog / KN), num(f.cog), num(f.hdg), f.ais ? 1 : 0, f.name.replace(',', ' ')));
		} catch (IOException ignored) {
		}
	}

	static String num(double v) { return Double.isNaN(v) ? "" : String.format(Locale.ROOT, "%.2f", v); }

	static void deviceFix(Fix f) {
		if (rpMode) return;
		device = f;
		if (boarded == Integer.MAX_VALUE) ownMoved(f);
	}

	/** GpsReader and TencentLoc pass speed (m/s) before bearing (degrees): followed here. */
	@Implementation
	protected static synchronized void n_postLocation(double latitude, double longitude, boolean hasAltitude, double altitude,
			boolean hasSpeed, float speed, boolean hasBearing, float bearing, boolean hasAccuracy, float accuracy) {
		Fix f = new Fix();
		f.lat = latitude;
		f.lon = longitude;
		f.sog = hasSpeed ? speed : Double.NaN;
		f.cog = hasBearing ? bearing : Double.NaN;
		f.time = System.currentTimeMillis();
		equipment = "GPS";
		deviceFix(f);
	}

	@Implementation
	protected static synchronized void n_postData(byte[] data) {
		if (data == null) return;
		for (String line : new String(data, StandardCharsets.ISO_8859_1).split("[\r\n]+")) nmea(line);
	}

	/** $--RMC gives position, speed and course; $--GGA gives the satellites in use. */
	static void nmea(String line) {
		line = line.trim();
		if (!line.startsWith("$")) return;
		int star = line.indexOf('*');
		String body = line.substring(1, star < 0 ? line.length() : star);
		if (star >= 0) {
			int sum = 0;
			for (int i = 0; i < body.length(); i++) sum ^= body.charAt(i);
			try {
				if (Integer.parseInt(line.substring(star + 1).trim(), 16) != sum) return;
			} catch (NumberFormatException e) {
				return;
			}
		}
		String[] f = body.split(",", -1);
		if (f[0].length() != 5) return;
		String type = f[0].substring(2);
		try {
			if (type.equals("RMC") && f.length > 8 && f[2].equals("A")) {
				Fix x = new Fix();
				x.lat = nmeaDeg(f[3], f[4], 2);
				x.lon = nmeaDeg(f[5], f[6], 3);
				x.sog = f[7].isEmpty() ? Double.NaN : Double.parseDouble(f[7]) * KN;
				x.cog = f[8].isEmpty() ? Double.NaN : Double.parseDouble(f[8]);
				x.time = System.currentTimeMillis();
				equipment = talker(f[0].substring(0, 2));
				deviceFix(x);
			} else if (type.equals("GGA") && f.length > 7 && !f[7].isEmpty()) {
				sats = Integer.parseInt(f[7]);
				equipment = talker(f[0].substring(0, 2));
				dirty = true;
			}
		} catch (RuntimeException ignored) {
		}
	}

	static double nmeaDeg(String v, String hemi, int degDigits) {
		double d = Double.parseDouble(v.substring(0, degDigits)) + Double.parseDouble(v.substring(degDigits)) / 60;
		return hemi.equals("S") || hemi.equals("W") ? -d : d;
	}

	static String talker(String id) {
		switch (id) {
		case "GP": return "GPS";
		case "GL": return "GLONASS";
		case "GA": return "Galileo";
		case "BD": case "GB": return "BDS";
		case "GN": return "GNSS";
		default: return id;
		}
	}

	/** {age s (-1 no fix), lon, lat, sog, cog, hdg, rot, 1 when from AIS}. */
	@Implementation
	protected static synchronized int[] n_getOwnShipInfo() {
		advanceReplay();
		Fix o = own();
		if (o == null) return new int[] { -1, 0, 0, SOG_NA, COG_NA, HDG_NA, ROT_NA, 0 };
		int age = (int)Math.max(0, (nowMs() - o.time) / 1000);
		return new int[] { age, e6(o.lon), e6(o.lat), sogCode(o.sog), cogCode(o.cog), hdgCode(o.hdg), o.rot, o.ais ? 1 : 0 };
	}

	/** {satellites from GGA, battery in tenths of a percent}; -1 unknown. */
	@Implementation
	protected static synchronized int[] n_getSatAndPower() {
		return new int[] { sats, -1 };
	}

	@Implementation protected static synchronized String n_getOwnShipEq() { return equipment; }

	@Implementation
	protected static synchronized boolean n_locateOwnShip() {
		Fix o = own();
		if (o == null) return false;
		centre(o.lat, o.lon);
		return true;
	}

	@Implementation
	protected static synchronized void n_resetOwnShip() {
		device = null;
		rpFix = null;
		sats = -1;
		equipment = "";
		dirty = true;
	}

	// ---- WiFi device and AIS client ----

	static final class WifiClient extends Thread {
		final String host;
		final int port;
		final long netId = wifiNetId;
		volatile boolean stop;
		volatile Socket socket;

		WifiClient(String host, int port) {
			super("OurPilot-wifi");
			this.host = host;
			this.port = port;
			setDaemon(true);
		}

		@Override
		public void run() {
			while (!stop) {
				wifiState(this, 1);
				try (Socket s = new Socket()) {
					socket = s;
					if (stop) break;
					s.connect(new InetSocketAddress(host, port), 3000);
					wifiState(this, 2);
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
					String line;
					while (!stop && (line = in.readLine()) != null) wifiLine(this, line);
				} catch (IOException | RuntimeException ignored) {
				}
				if (stop) break;
				wifiState(this, 0);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					break;
				}
			}
		}

		void shutdown() {
			stop = true;
			interrupt();
			try {
				Socket s = socket;
				if (s != null) s.close();
			} catch (IOException ignored) {
			}
		}
	}

	static synchronized void wifiState(WifiClient c, int state) { if (c == wifi) wifiConn = state; }

	static synchronized void wifiLine(WifiClient c, String line) {
		if (c != wifi || wifiPaused) return;
		wifiLines++;
		nmea(line);
	}

	/** Connects (again only when host, port or network changed) and keeps reconnecting every second. */
	@Implementation
	protected static synchronized void n_startWIFI(String server, int port) {
		if (wifi != null && wifi.isAlive() && wifi.host.equals(server) && wifi.port == port && wifi.netId == wifiNetId) return;
		if (wifi != null) wifi.shutdown();
		wifi = null;
		wifiConn = 0;
		wifiLines = 0;
		if (server == null || server.isEmpty()) return;
		wifi = new WifiClient(server, port);
		wifi.start();
	}

	@Implementation
	protected static synchronized void n_stopWIFI() {
		if (wifi != null) wifi.shutdown();
		wifi = null;
		wifiConn = 0;
		wifiPaused = false;
	}

	@Implementation protected static synchronized void n_pauseWIFI(boolean value) { wifiPaused = value; }

	@Implementation
	protected static synchronized void n_startAIS(String server, int port) {
		aisOn = true;
		record("n_startAIS", server, port);
	}

	@Implementation
	protected static synchronized void n_stopAIS() {
		aisOn = false;
		aisPaused = false;
	}

	@Implementation protected static synchronized void n_pauseAIS(boolean value) { aisPaused = value; }

	static int aisState() { return !aisOn ? -1 : aisPaused ? 3 : 2; }

	/**
	 * 0: WiFi {0 not connected, 1 connecting, 2 connected, 3 paused; lines received}.
	 * 1: AIS {-1 off, 2 connected, 3 paused; targets held}.
	 */
	@Implementation
	protected static synchronized int[] n_getClientState(int value) {
		if (value == 0) return new int[] { wifi == null ? 0 : wifiPaused ? 3 : wifiConn, wifiLines };
		if (value == 1) {
			purge();
			return new int[] { aisState(), targets.size() };
		}
		return null;
	}

	// ---- AIS targets ----

	/** Drops targets older than the delete time (the boarded one stays). */
	static void purge() {
		if (deleteTime <= 0) return;
		long now = nowMs();
		for (Iterator<Target> it = targets.values().iterator(); it.hasNext();) {
			Target t = it.next();
			if (t.mmsi != boarded && now - t.fix.time > deleteTime * 1000L) {
				it.remove();
				if (t.mmsi == selected) selected = Integer.MAX_VALUE;
				dirty = true;
			}
		}
	}

	static Target sel() {
		purge();
		return targets.get(selected);
	}

	@Implementation
	protected static synchronized void n_clearAIS() {
		targets.clear();
		selected = Integer.MAX_VALUE;
		boarded = Integer.MAX_VALUE;
		merge = false;
		dirty = true;
	}

	/** The nearest target dot within 4 mm of the tap, or none (Integer.MAX_VALUE). */
	@Implementation
	protected static synchronized long n_selectAISByPos(int x, int y) {
		purge();
		double best = 4 / mmpp();
		selected = Integer.MAX_VALUE;
		for (Target t : targets.values()) {
			double[] s = geoToScreen(t.fix.lat, t.fix.lon);
			double d = Math.hypot(s[0] - x, s[1] - y);
			if (d <= best) {
				best = d;
				selected = t.mmsi;
			}
		}
		dirty = true;
		return selected;
	}

	@Implementation
	protected static synchronized void n_selectAISByMMSI(long mmsi) {
		purge();
		selected = targets.containsKey(mmsi) ? mmsi : Integer.MAX_VALUE;
		dirty = true;
	}

	@Implementation
	protected static synchronized long n_getAISSelected() {
		purge();
		return selected;
	}

	@Implementation
	protected static synchronized boolean n_locateAISSelected() {
		Target t = sel();
		if (t == null) return false;
		centre(t.fix.lat, t.fix.lon);
		return true;
	}

	/** {age s, lon, lat, sog, cog, hdg, rot, navigation status}. */
	@Implementation
	protected static synchronized int[] n_getAISSelDyn() {
		Target t = sel();
		if (t == null) return null;
		Fix f = t.fix;
		return new int[] { (int)Math.max(0, (nowMs() - f.time) / 1000), e6(f.lon), e6(f.lat), sogCode(f.sog),
				cogCode(f.cog), hdgCode(f.hdg), f.rot, t.navStatus };
	}

	/** {mmsi, length m, width m, draught m, IMO, type, name, destination, ETA, call sign}. */
	@Implementation
	protected static synchronized String[] n_getAISSelSta() {
		Target t = sel();
		if (t == null) return null;
		return new String[] { Long.toString(t.mmsi), metre(t.length), metre(t.width), metre(t.draught),
				Integer.toString(t.imo), t.type, t.name, t.destination, "", t.callSign };
	}

	static String metre(double m) {
		long tenths = Math.round(m * 10);
		return tenths % 10 == 0 ? Long.toString(tenths / 10) : String.format(Locale.ROOT, "%.1f", tenths / 10.0);
	}

	/** {distance m, DCPA m, TCPA s, bearing deg} from own ship; -1 where unknown or already passed. */
	@Implementation
	protected static synchronized double[] n_getAISSelDis() {
		Target t = sel();
		if (t == null) return null;
		Fix o = own();
		if (o == null || t.fix == o) return new double[] { -1, -1, -1, -1 };
		double[] p = metres(o.lat, o.lon, t.fix.lat, t.fix.lon);
		double range = Math.hypot(p[0], p[1]), brg = norm360(Math.toDegrees(Math.atan2(p[0], p[1])));
		double dcpa = -1, tcpa = -1;
		if (!Double.isNaN(o.sog) && !Double.isNaN(o.cog) && !Double.isNaN(t.fix.sog) && !Double.isNaN(t.fix.cog)) {
			double vx = t.fix.sog * Math.sin(Math.toRadians(t.fix.cog)) - o.sog * Math.sin(Math.toRadians(o.cog));
			double vy = t.fix.sog * Math.cos(Math.toRadians(t.fix.cog)) - o.sog * Math.cos(Math.toRadians(o.cog));
			double v2 = vx * vx + vy * vy;
			double tc = v2 < 1e-9 ? -1 : -(p[0] * vx + p[1] * vy) / v2;
			if (tc >= 0) {
				tcpa = tc;
				dcpa = Math.hypot(p[0] + vx * tc, p[1] + vy * tc);
			} else
				dcpa = range;
		}
		return new double[] { range, dcpa, tcpa, brg };
	}

	/** {length, width, left, trail} in tenths of a metre; AIS gives no antenna place, so it is the middle. */
	@Implementation
	protected static synchronized int[] n_getSelDim() {
		Target t = sel();
		if (t == null) return null;
		int l = (int)Math.round(t.length * 10), w = (int)Math.round(t.width * 10);
		return new int[] { l, w, w / 2, l / 2 };
	}

	@Implementation
	protected static synchronized int n_getSelDraught() {
		Target t = sel();
		return t == null ? 0 : (int)Math.round(t.draught * 10);
	}

	/** Name or MMSI containing the keyword (any case); rows "mmsi;name". */
	@Implementation
	protected static synchronized String[] n_searchAIS(String keyword) {
		purge();
		List<String> rows = new ArrayList<>();
		String k = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
		searchKey = keyword;
		for (Target t : targets.values()) {
			String mmsi = Long.toString(t.mmsi);
			if (!k.isEmpty() && (mmsi.contains(k) || t.name.toLowerCase(Locale.ROOT).contains(k)))
				rows.add(mmsi + ";" + (t.name.isEmpty() ? mmsi : t.name.replace(';', ',')));
		}
		searchResult = rows.toArray(new String[0]);
		return searchResult.clone();
	}

	@Implementation
	protected static synchronized String[] n_getSearchResult() {
		if (searchKey != null) n_searchAIS(searchKey);	// the search goes on over targets fed since
		return searchResult.clone();
	}

	/** 0 ready, 1 no such target (or already own ship), 2 not updated for over a minute. */
	@Implementation
	protected static synchronized int n_isBoardReady() {
		Target t = sel();
		if (t == null || t.mmsi == boarded) return 1;
		return nowMs() - t.fix.time > 60000 ? 2 : 0;
	}

	@Implementation
	protected static synchronized int n_setBoardShip(boolean berth, boolean kind) {
		if (!berth) {
			boarded = Integer.MAX_VALUE;
			merge = false;
			dirty = true;
			return 0;
		}
		int r = n_isBoardReady();
		if (r == 0) {
			boarded = selected;
			merge = kind;
			ownMoved(targets.get(boarded).fix);
		}
		return r;
	}

	@Implementation
	protected static synchronized boolean n_isOnBoard() {
		return boarded != Integer.MAX_VALUE && targets.containsKey(boarded);
	}

	@Implementation
	protected static synchronized boolean n_isMergeMode() {
		return merge && boarded != Integer.MAX_VALUE;
	}

	// ---- routes ----

	@Implementation
	protected static synchronized String[] n_getRoutes() {
		return routes.keySet().toArray(new String[0]);
	}

	@Implementation protected static synchronized String n_getRouteSelected() { return route; }

	@Implementation
	protected static synchronized boolean n_selectRoute(String routeName) {
		if (routeName == null || !routes.containsKey(routeName)) return false;
		if (!routeName.equals(route)) reversed = false;
		route = routeName;
		dirty = true;
		return true;
	}

	@Implementation
	protected static synchronized void n_cancelRoute() {
		route = "";
		reversed = false;
		dirty = true;
	}

	@Implementation
	protected static synchronized void n_reverseRoute() {
		if (!route.isEmpty()) reversed = !reversed;
		dirty = true;
	}

	@Implementation protected static synchronized boolean n_isRouteReversed() { return reversed; }

	/** The selected route's points as {lat, lon}, in sailing order. */
	static List<double[]> routePoints() {
		List<double[]> pts = new ArrayList<>();
		double[] r = routes.get(route);
		if (r == null) return pts;
		for (int i = 0; i + 1 < r.length; i += 2) pts.add(new double[] { r[i], r[i + 1] });
		if (reversed) Collections.reverse(pts);
		return pts;
	}

	/** Centres on the route and fits it in 80% of the view once its size is known. */
	@Implementation
	protected static synchronized void n_locateRoute() {
		List<double[]> pts = routePoints();
		if (pts.isEmpty()) return;
		double s = 90, n = -90, w = 180, e = -180;
		for (double[] p : pts) {
			s = Math.min(s, p[0]); n = Math.max(n, p[0]);
			w = Math.min(w, p[1]); e = Math.max(e, p[1]);
		}
		centre((s + n) / 2, (w + e) / 2);
		rotation = 0;
		double[] ext = metres(s, w, n, e);
		if (width > 0 && height > 0 && (ext[0] > 0 || ext[1] > 0))
			scale = Math.max(ext[0] / (width * 0.8), ext[1] / (height * 0.8)) * 1000;
	}

	/** {cross-track m (+ starboard of the leg), distance to go m, time to go s (-1 without speed)}. */
	@Implementation
	protected static synchronized double[] n_getNaviInfo() {
		advanceReplay();
		return naviInfo();
	}

	static double[] naviInfo() {
		List<double[]> pts = routePoints();
		Fix o = own();
		if (pts.isEmpty() || o == null) return null;
		double best = Double.MAX_VALUE, xte = 0, togo = 0;
		for (int i = 0; i < pts.size(); i++) {
			double[] a = metres(o.lat, o.lon, pts.get(i)[0], pts.get(i)[1]);
			double[] b = i + 1 < pts.size() ? metres(o.lat, o.lon, pts.get(i + 1)[0], pts.get(i + 1)[1]) : a;
			double dx = b[0] - a[0], dy = b[1] - a[1], len2 = dx * dx + dy * dy;
			double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, -(a[0] * dx + a[1] * dy) / len2));
			double px = a[0] + dx * t, py = a[1] + dy * t, d = Math.hypot(px, py);
			if (d < best) {
				best = d;
				xte = len2 == 0 ? 0 : (a[1] * dx - a[0] * dy) / Math.sqrt(len2);
				togo = Math.sqrt(len2) * (1 - t);
				for (int j = i + 1; j + 1 < pts.size(); j++)
					togo += dist(pts.get(j)[0], pts.get(j)[1], pts.get(j + 1)[0], pts.get(j + 1)[1]);
			}
		}
		double ttg = !Double.isNaN(o.sog) && o.sog > 0.05 ? togo / o.sog : -1;
		return new double[] { xte, togo, ttg };
	}

	@Implementation
	protected static synchronized boolean n_isDeviation() {
		double[] n = naviInfo();
		return deviationAlarm && n != null && Math.abs(n[0]) > xteLimit;
	}

	// ---- notices ----

	/** Screen x, y pairs of every notice; null when there are none. */
	@Implementation
	protected static synchronized double[] n_getNoticePoints() {
		if (notices.isEmpty()) return null;
		double[] pts = new double[notices.size() * 2];
		for (int i = 0; i < notices.size(); i++) {
			double[] s = geoToScreen((Double)notices.get(i)[0], (Double)notices.get(i)[1]);
			pts[2 * i] = s[0];
			pts[2 * i + 1] = s[1];
		}
		return pts;
	}

	@Implementation
	protected static synchronized String n_getNoticeText(int idx) {
		return idx >= 0 && idx < notices.size() ? (String)notices.get(idx)[2] : null;
	}

	/** Centres on the next notice in feed order, wrapping round. */
	@Implementation
	protected static synchronized boolean n_nextNotice() {
		if (notices.isEmpty()) return false;
		noticeIdx = (noticeIdx + 1) % notices.size();
		centre((Double)notices.get(noticeIdx)[0], (Double)notices.get(noticeIdx)[1]);
		return true;
	}

	// ---- pilot task ----

	@Implementation protected static synchronized String[] n_getPilotTask() { return pilotTask.clone(); }
	@Implementation protected static synchronized boolean n_isLuaPilotTask() { return luaTask; }

	// ---- target point and ruler ----

	/** Needs a drawn view (its size places the centre). */
	@Implementation
	protected static synchronized boolean n_setTargetPoint(int x, int y) {
		if (width <= 0 || height <= 0) return false;
		targetPoint = screenToGeo(x, y);
		dirty = true;
		return true;
	}

	@Implementation
	protected static synchronized void n_cancelTargetPoint() {
		targetPoint = null;
		dirty = true;
	}

	@Implementation
	protected static synchronized boolean n_locateTargetPoint() {
		if (targetPoint == null) return false;
		centre(targetPoint[0], targetPoint[1]);
		return true;
	}

	/**
	 * {lon, lat, distance m, bearing deg, relative to heading (else course) with port negative,
	 * time to go s (-1 without speed)}; null without a target point or own ship.
	 */
	@Implementation
	protected static synchronized double[] n_getTargetPoint() {
		advanceReplay();
		Fix o = own();
		if (targetPoint == null || o == null) return null;
		double d = dist(o.lat, o.lon, targetPoint[0], targetPoint[1]);
		double b = bearing(o.lat, o.lon, targetPoint[0], targetPoint[1]);
		double ref = !Double.isNaN(o.hdg) ? o.hdg : !Double.isNaN(o.cog) ? o.cog : 0;
		double ttg = !Double.isNaN(o.sog) && o.sog > 0.05 ? d / o.sog : -1;
		return new double[] { targetPoint[1], targetPoint[0], d, b, norm180(b - ref), ttg };
	}

	@Implementation
	protected static synchronized void n_addRulerPoint(int x, int y) {
		ruler.add(screenToGeo(x, y));
		dirty = true;
	}

	@Implementation
	protected static synchronized void n_undoRuler() {
		if (!ruler.isEmpty()) ruler.remove(ruler.size() - 1);
		dirty = true;
	}

	@Implementation
	protected static synchronized void n_clearRuler() {
		ruler.clear();
		dirty = true;
	}

	/** {last leg m, total m, last leg bearing deg}; zeros for one point, null for none. */
	@Implementation
	protected static synchronized double[] n_getRulerInfo() {
		if (ruler.isEmpty()) return null;
		double total = 0, leg = 0, brg = 0;
		for (int i = 1; i < ruler.size(); i++) {
			double[] a = ruler.get(i - 1), b = ruler.get(i);
			leg = dist(a[0], a[1], b[0], b[1]);
			brg = bearing(a[0], a[1], b[0], b[1]);
			total += leg;
		}
		return new double[] { leg, total, brg };
	}

	// ---- history and replay ----

	@Implementation protected static synchronized void n_hisQueueStart() { hisQueue = true; }
	@Implementation protected static synchronized void n_hisQueueStop() { hisQueue = false; }

	/** History file names (yyyyMMdd), oldest first. */
	@Implementation
	protected static String[] n_getAllHDBs() {
		File dir = hisDbDir();
		String[] names = dir == null ? null : dir.list((d, name) -> name.matches("\\d{8}") && new File(d, name).isFile());
		if (names == null) return new String[0];
		Arrays.sort(names);
		return names;
	}

	static List<Fix> readHdb(String hdb) {
		File dir = hisDbDir();
		if (dir == null || hdb == null || !hdb.matches("\\d{8}")) return null;
		List<Fix> fixes = new ArrayList<>();
		try (BufferedReader in = new BufferedReader(new FileReader(new File(dir, hdb)))) {
			String line;
			while ((line = in.readLine()) != null) {
				String[] f = line.split(",", -1);
				if (line.startsWith("#") || f.length < 7) continue;
				try {
					Fix x = new Fix();
					x.time = Long.parseLong(f[0].trim()) * 1000;
					x.lat = Double.parseDouble(f[1]);
					x.lon = Double.parseDouble(f[2]);
					x.sog = f[3].isEmpty() ? Double.NaN : Double.parseDouble(f[3]) * KN;
					x.cog = f[4].isEmpty() ? Double.NaN : Double.parseDouble(f[4]);
					x.hdg = f[5].isEmpty() ? Double.NaN : Double.parseDouble(f[5]);
					x.ais = f[6].trim().equals("1");
					x.name = f.length > 7 ? f[7].trim() : "";
					fixes.add(x);
				} catch (NumberFormatException ignored) {
				}
			}
		} catch (IOException e) {
			return null;
		}
		fixes.sort((a, b) -> Long.compare(a.time, b.time));
		return fixes;
	}

	/** The last own-ship name recorded in that history file, or "". */
	@Implementation
	protected static String n_getHisOwnName(String name) {
		List<Fix> fixes = readHdb(name);
		String own = "";
		if (fixes != null) for (Fix f : fixes) if (!f.name.isEmpty()) own = f.name;
		return own;
	}

	@Implementation
	protected static synchronized void n_replayBegin() {
		rpMode = true;
		rpRunning = false;
		rpPaused = false;
		rpFinished = false;
		rpFix = null;
		dirty = true;
	}

	@Implementation
	protected static synchronized void n_replayEnd() {
		rpMode = false;
		rpRunning = false;
		rpPaused = false;
		rpFinished = false;
		rpFixes = new ArrayList<>();
		rpFix = null;
		rpHdb = "";
		dirty = true;
	}

	/** Opens a history file and sets the replay clock to that day at hour:minute (local time). */
	@Implementation
	protected static synchronized boolean n_setReplayHDB(String startHdb, int hour, int minute) {
		List<Fix> fixes = readHdb(startHdb);
		if (fixes == null || fixes.isEmpty()) return false;
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(new SimpleDateFormat("yyyyMMdd", Locale.ROOT).parse(startHdb));
		} catch (java.text.ParseException e) {
			return false;
		}
		c.add(Calendar.DAY_OF_MONTH, 1);
		rpDayEnd = c.getTimeInMillis();
		c.add(Calendar.DAY_OF_MONTH, -1);
		c.add(Calendar.HOUR_OF_DAY, hour);
		c.add(Calendar.MINUTE, minute);
		rpClock = Math.min(c.getTimeInMillis(), rpDayEnd);
		rpFixes = fixes;
		rpHdb = startHdb;
		rpRunning = false;
		rpFinished = false;
		rpFix = null;
		rpTick = SystemClock.elapsedRealtime();
		dirty = true;
		return true;
	}

	@Implementation protected static synchronized String n_getReplayHDB() { return rpHdb; }

	/** Moves the replay clock on by the elapsed (SystemClock) time times the speed. */
	static void advanceReplay() {
		long now = SystemClock.elapsedRealtime();
		if (rpMode && rpRunning && !rpPaused && !rpFinished) {
			rpClock += (now - rpTick) * replaySpeed;
			if (rpClock >= rpDayEnd) {
				rpClock = rpDayEnd;
				rpFinished = true;
			}
			Fix last = null;
			for (Fix f : rpFixes) if (f.time <= rpClock) last = f;
			if (last != rpFix) {
				rpFix = last;
				if (last != null) ownMoved(last);
			}
		}
		rpTick = now;
	}

	@Implementation
	protected static synchronized void n_replayStart() {
		if (!rpMode || rpHdb.isEmpty()) return;
		advanceReplay();
		rpRunning = true;
		rpFinished = false;
		advanceReplay();
	}

	@Implementation
	protected static synchronized void n_replayStop() {
		advanceReplay();
		rpRunning = false;
		rpPaused = false;
		rpFinished = false;
		rpFix = null;
		dirty = true;
	}

	@Implementation
	protected static synchronized void n_replayPause() {
		advanceReplay();
		rpPaused = true;
	}

	@Implementation
	protected static synchronized void n_replayResume() {
		advanceReplay();
		rpPaused = false;
	}

	@Implementation
	protected static synchronized boolean n_isReplayRunning() {
		advanceReplay();
		return rpRunning;
	}

	@Implementation
	protected static synchronized boolean n_isReplayPaused() {
		advanceReplay();
		return rpPaused;
	}

	@Implementation
	protected static synchronized boolean n_isReplayFinished() {
		advanceReplay();
		return rpFinished;
	}

	/** The replay clock in epoch seconds. */
	@Implementation
	protected static synchronized long n_getNow() {
		advanceReplay();
		return rpClock / 1000;
	}
}
