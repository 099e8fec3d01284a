/*
 * Stands in for the native UI half of the native chart engine library libOurPilot (the static
 * natives of uiJni) under Robolectric; registered in robolectric.properties. It is a plain
 * stand-in, not a chart engine: it keeps each screen's last lifecycle state, reads the login
 * screen's mm per pixel (getMMPX) when it is created, as native login does, draws the host view
 * as a filled panel carrying the screen's class name, and records touches, timer ticks and J2N
 * calls so tests can read them. Native-driven screens are driven by tests through uiChannel.N2J.
 */
package com.evsabex.OurUI;

import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextPaint;

import com.evsabex.OurPilot.OurJni;
import com.evsabex.OurSDK.NativeHelpers;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.msgpack.jackson.dataformat.MessagePackFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All recorded state lives in static collections guarded by the class lock and cleared by reset
 * between tests, and each list reader returns a copy, so a test can keep a result while later
 * callbacks go on appending. Calls out to OurJni and uiChannel run outside that lock, and any
 * failure while fetching or parsing the mm-per-pixel answer is swallowed, so the create callback
 * still returns normally.
 */
@Implements(uiJni.class)
public class ShadowUiJni {
	static final Map<Integer, Integer> states = new HashMap<>();
	static final Map<Integer, String> classes = new HashMap<>();
	static final Map<Integer, Integer> timers = new HashMap<>();
	static final List<String> log = new ArrayList<>();
	static final List<String> touches = new ArrayList<>();
	static final List<String> touchIds = new ArrayList<>();
	static final List<String> calls = new ArrayList<>();
	static String editText;
	static String touchRef;
	static int imeActions;

	@Resetter
	public static synchronized void reset() {
		states.clear();
		classes.clear();
		timers.clear();
		log.clear();
		touches.clear();
		touchIds.clear();
		calls.clear();
		editText = null;
		touchRef = null;
		imeActions = 0;
	}

	// ---- what tests read ----

	/** Last lifecycle state (uiJni.ACTIVITY_*) reported for the screen, or -1. */
	public static synchronized int getState(int uiId) {
		Integer s = states.get(uiId);
		return s == null ? -1 : s;
	}

	/** Class name the screen reported (its getUIClass()), or null. */
	public static synchronized String getClassName(int uiId) {
		return classes.get(uiId);
	}

	/** Every ui_onActivityCB in order, as "id class state". */
	public static synchronized List<String> getLog() {
		return new ArrayList<>(log);
	}

	/** Every ui_onTouch in order, as "id state x,y x,y ..." (pointer that acted first). */
	public static synchronized List<String> getTouches() {
		return new ArrayList<>(touches);
	}

	/** The pointer ids of each ui_onTouch in order, space-separated, in the order they came. */
	public static synchronized List<String> getTouchIds() {
		return new ArrayList<>(touchIds);
	}

	/** The reference size (w_ref,h_ref) of the last ui_onTouch, or null. */
	public static synchronized String getTouchRef() {
		return touchRef;
	}

	/** Every ui_J2N in order, as "id name", or "id name [n bytes]" for the byte[] form. */
	public static synchronized List<String> getCalls() {
		return new ArrayList<>(calls);
	}

	public static synchronized int getTimerCount(int uiId) {
		Integer n = timers.get(uiId);
		return n == null ? 0 : n;
	}

	public static synchronized String getEditText() {
		return editText;
	}

	public static synchronized int getImeActionCount() {
		return imeActions;
	}

	// ---- natives ----

	/** Native login reads the screen's mm per pixel from the login screen when it is created. */
	@Implementation
	protected static void ui_onActivityCB(int ui_id, String text, int state) {
		synchronized (ShadowUiJni.class) {
			states.put(ui_id, state);
			if (text != null) classes.put(ui_id, text);
			log.add(ui_id + " " + text + " " + state);
		}
		if (state != uiJni.ACTIVITY_CREATE || !"LoginActivity".equals(text)) return;
		try {
			byte[] answer = uiChannel.N2J(ui_id, "getMMPX", null);
			Map<?, ?> m = new ObjectMapper(new MessagePackFactory()).readValue(answer, Map.class);
			OurJni.n_setMMPerPixel(((Number) m.get("mmpx")).floatValue());
		} catch (Exception ignored) {
		}
	}

	/** Fills with the colour scheme's UI background and writes the class name in the middle. */
	@Implementation
	protected static void ui_render(int ui_id, Canvas canvas, int width, int height) {
		String name;
		synchronized (ShadowUiJni.class) {
			name = classes.get(ui_id);
		}
		if (canvas == null) return;
		int scheme = OurJni.n_getColorScheme();
		int[] back = OurJni.n_getColorByName(scheme, "UIBCK");
		int[] text = OurJni.n_getColorByName(scheme, "UINFD");
		canvas.drawColor(back == null ? Color.WHITE : Color.rgb(back[0], back[1], back[2]));
		TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		paint.setColor(text == null ? Color.BLACK : Color.rgb(text[0], text[1], text[2]));
		paint.setTextSize(4f / uiActivity.getDefaultMMPX());
		NativeHelpers.fillText(canvas, 0, 0, width, height, name, paint, 1, 2, true);
	}

	@Implementation
	protected static synchronized void ui_onTouch(int ui_id, int touch_state, float[] points, int[] ids, float w_ref, float h_ref) {
		StringBuilder s = new StringBuilder().append(ui_id).append(' ').append(touch_state);
		for (int i = 0; points != null && i + 1 < points.length; i += 2)
			s.append(' ').append(points[i]).append(',').append(points[i + 1]);
		touches.add(s.toString());
		StringBuilder t = new StringBuilder();
		for (int i = 0; ids != null && i < ids.length; i++) t.append(i > 0 ? " " : "").append(ids[i]);
		touchIds.add(t.toString());
		touchRef = w_ref + "," + h_ref;
	}

	@Implementation
	protected static synchronized void ui_onTimer(int ui_id) {
		timers.put(ui_id, getTimerCount(ui_id) + 1);
	}

	/** "locateAISSelected" locates the selected AIS target; other names are only recorded. */
	@Implementation
	protected static void ui_J2N(int ui_id, String text) {
		synchronized (ShadowUiJni.class) {
			calls.add(ui_id + " " + text);
		}
		if ("locateAISSelected".equals(text)) OurJni.n_locateAISSelected();
	}

	@Implementation
	protected static synchronized byte[] ui_J2N(int ui_id, String text, byte[] data) {
		calls.add(ui_id + " " + text + " [" + (data == null ? 0 : data.length) + " bytes]");
		return null;
	}

	@Implementation
	protected static synchronized void n_setEditText(String str) {
		editText = str;
	}

	@Implementation
	protected static synchronized boolean n_imeAction(int actionID) {
		imeActions++;
		return false;
	}
}
