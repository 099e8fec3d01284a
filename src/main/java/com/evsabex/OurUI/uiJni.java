/*
 * Declares the native entry points that carry drawing, touch, lifecycle, timer and text-editing
 * events to native code, most of them keyed by an integer UI id, and the integer codes for
 * activity lifecycle states. The two ui_J2N overloads differ in that one also passes a byte array
 * and returns one.
 */
package com.evsabex.OurUI;

import android.graphics.Canvas;

public class uiJni
{
	// Activity状态回调的初始状态值
	public static final int ACTIVITY_CREATE = 0;
	public static final int ACTIVITY_START = 1;
	public static final int ACTIVITY_RESTART = 2;
	public static final int ACTIVITY_RESUME = 3;
	public static final int ACTIVITY_PAUSE = 4;
	public static final int ACTIVITY_STOP = 5;
	public static final int ACTIVITY_DESTROY = 6;
	public static final int ACTIVITY_LOW_MEMORY = 7;
	
	// 通用的部件Jni回调
	public static native void ui_render(int ui_id, Canvas canvas, int width, int height);
	/**
	 * points holds x,y pairs, two floats per entry of ids, with the acting pointer first, as
	 * uiView builds them.
	 */
	public static native void ui_onTouch(int ui_id, int touch_state, float[] points, int[] ids, float w_ref, float h_ref);
	public static native void ui_onActivityCB(int ui_id, String text, int state);
	public static native void ui_J2N(int ui_id, String text);
	public static native byte[] ui_J2N(int ui_id, String text, byte[] data);	

	public static native void ui_onTimer(int ui_id);

	// 文本编辑相关
	public static native void n_setEditText(String str);
	public static native boolean n_imeAction(int actionID);
}
