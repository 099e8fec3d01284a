/*
 * Tests uiActivity, the bridge between native-drawn screens and Android. It covers uiChannel.N2J
 * dispatch by screen id and method name, id numbering, lifecycle codes, timer ticks, per-screen
 * invalidation, the floating EditText editor, touch forwarding and display metrics. Calls into
 * native code are recorded by ShadowUiJni, and the tests read those logs back. Editor commands
 * arrive as MessagePack maps built by pack(), the same shape the native side sends.
 */
package com.evsabex.OurUI;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.text.InputType;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.evsabex.OurPilot.LoginActivity;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.jackson.dataformat.MessagePackFactory;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UiActivityTest {
	/** A native-UI screen with methods that answer bytes, throw, and answer a non-byte[]. */
	public static class Probe extends uiActivity {
		public byte[] echo(byte[] m) { return m; }
		public byte[] boom(byte[] m) { throw new IllegalStateException("boom"); }
		public String word(byte[] m) { return "word"; }
	}

	/**
	 * Jackson backed by MessagePack, so pack() and the selection read-back use the binary format
	 * N2J carries.
	 */
	static final ObjectMapper MP = new ObjectMapper(new MessagePackFactory());

	public static byte[] pack(Object... kv) throws Exception {
		Map<String, Object> m = new HashMap<>();
		// Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException,
		// and a repeated key keeps its last value.
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return MP.writeValueAsBytes(m);
	}

	static LoginActivity screen() {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		shadowOf(getMainLooper()).idle();
		return a;
	}

	static EditText editor(uiActivity a) {
		RelativeLayout root = a.m_hostRoot;
		// Answers the first EditText child of the host root, or null if there is none.
		for (int i = 0; i < root.getChildCount(); i++)
			if (root.getChildAt(i) instanceof EditText) return (EditText) root.getChildAt(i);
		return null;
	}

	@Test
	public void n2jAnswersNullForUnknownScreenMethodThrowAndNonBytes() {
		ActivityController<Probe> c = Robolectric.buildActivity(Probe.class).setup();
		int id = c.get().getUIId();
		byte[] msg = { 1, 2 };
		assertArrayEquals(msg, uiChannel.N2J(id, "echo", msg));
		// null covers an unknown screen id, an unknown method, a method that throws, a result that
		// is not a byte[], and a destroyed screen.
		assertNull(uiChannel.N2J(id + 1000, "echo", msg));
		assertNull(uiChannel.N2J(id, "nosuch", msg));
		assertNull(uiChannel.N2J(id, "boom", msg));
		assertNull(uiChannel.N2J(id, "word", msg));
		c.pause().stop().destroy();
		assertNull(uiChannel.N2J(id, "echo", msg));
	}

	@Test
	public void screensGetUniqueIdsAndReportLifecycleCodesInOrder() {
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
		int id = c.get().getUIId(), other = screen().getUIId();
		// Ids start at 1 and grow, so a screen built later always has a larger id than one built
		// earlier.
		assertTrue(id >= 1 && other > id);
		c.pause().stop().restart().resume();
		c.get().onLowMemory();
		c.pause().stop().destroy();
		StringBuilder codes = new StringBuilder();
		for (String line : ShadowUiJni.getLog())
			if (line.startsWith(id + " LoginActivity ")) codes.append(line.substring(line.lastIndexOf(' ') + 1));
		assertEquals("013452137456", codes.toString());
	}

	@Test
	public void timerTicksToNativeCodeOnlyWhileStarted() {
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
		int id = c.get().getUIId();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(30));
		int ticks = ShadowUiJni.getTimerCount(id);
		// At least five ticks must reach native code within 30 ms of looper time.
		assertTrue("ticks " + ticks, ticks >= 5);
		c.pause().stop();
		ticks = ShadowUiJni.getTimerCount(id);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(30));
		// After stop, the tick count stays frozen however long the looper runs.
		assertEquals(ticks, ShadowUiJni.getTimerCount(id));
	}

	@Test
	public void invalidateRedrawsThatScreen() {
		LoginActivity a = screen(), b = screen();
		shadowOf(a.m_hostView).clearWasInvalidated();
		shadowOf(b.m_hostView).clearWasInvalidated();
		// Only the host view of the screen whose id is given is invalidated.
		uiActivity.invalidate(b.getUIId());
		assertTrue(shadowOf(b.m_hostView).wasInvalidated());
		assertFalse(shadowOf(a.m_hostView).wasInvalidated());
	}

	@Test
	public void editorShowsEditsAndEnds() throws Exception {
		LoginActivity a = screen();
		int id = a.getUIId();
		InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
		// showEditor answers nothing; it positions, styles and fills the floating editor from the
		// map's fields.
		assertNull(uiChannel.N2J(id, "showEditor", pack("minx", 10, "miny", 20, "w", 200, "h", 40, "editorFontSize", 18,
				"horzPad", 6, "inputMode", InputType.TYPE_CLASS_NUMBER, "imeActType", EditorInfo.IME_ACTION_DONE, "text", "abc")));
		EditText ed = editor(a);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ed.getLayoutParams();
		assertEquals(Arrays.asList(10, 20, 200, 40), Arrays.asList(lp.leftMargin, lp.topMargin, lp.width, lp.height));
		assertEquals(View.VISIBLE, ed.getVisibility());
		assertEquals(18f, ed.getTextSize(), 0.01);
		assertEquals(6, ed.getPaddingLeft());
		assertEquals(InputType.TYPE_CLASS_NUMBER, ed.getInputType());
		assertEquals(EditorInfo.IME_ACTION_DONE, ed.getImeOptions());
		assertEquals(1, ed.getMaxLines());
		assertEquals("abc", ed.getText().toString());
		// The caret is placed at the end of the text, and "abc" has length 3.
		assertEquals(3, ed.getSelectionStart());
		assertTrue(ed.hasFocus());
		assertTrue(shadowOf(imm).isSoftInputVisible());
		assertEquals("abc", ShadowUiJni.getEditText());
		ed.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Each IME action on the editor is reported to native code once.
		assertEquals(1, ShadowUiJni.getImeActionCount());

		uiChannel.N2J(id, "setEditorText", pack("text", "hello"));
		assertEquals("hello", ShadowUiJni.getEditText());
		// Setting the text also moves the caret to its end, and "hello" has length 5.
		assertEquals(5, ed.getSelectionStart());
		uiChannel.N2J(id, "setEditorSelection", pack("start", 1, "stop", 3));
		// The selection comes back as a MessagePack map with start and stop keys.
		Map<String, Integer> sel = MP.readValue(uiChannel.N2J(id, "getEditorSelection", null), new TypeReference<Map<String, Integer>>() {});
		assertEquals(Integer.valueOf(1), sel.get("start"));
		assertEquals(Integer.valueOf(3), sel.get("stop"));
		uiChannel.N2J(id, "relocEditor", pack("minx", 30, "miny", 5, "w", 120, "h", 60));
		lp = (RelativeLayout.LayoutParams) ed.getLayoutParams();
		assertEquals(Arrays.asList(30, 5, 120, 60), Arrays.asList(lp.leftMargin, lp.topMargin, lp.width, lp.height));

		uiChannel.N2J(id, "showEditor", pack("minx", 0, "miny", 0, "w", 200, "h", 90, "editorFontSize", 0, "horzPad", 0,
				"multiline", true, "maxLines", 4, "text", "one two", "selectAllOnFocus", true));
		assertEquals(4, ed.getMaxLines());
		// A font size of 0 leaves the earlier 18 unchanged.
		assertEquals(18f, ed.getTextSize(), 0.01);
		// selectAllOnFocus selects all of "one two", positions 0 to 7.
		assertEquals(Arrays.asList(0, 7), Arrays.asList(ed.getSelectionStart(), ed.getSelectionEnd()));

		uiChannel.N2J(id, "endEditor");
		assertEquals(View.INVISIBLE, ed.getVisibility());
		assertFalse(ed.hasFocus());
		assertFalse(shadowOf(imm).isSoftInputVisible());
		// Once the editor has ended, selection queries answer null and text updates are ignored.
		assertNull(uiChannel.N2J(id, "getEditorSelection", null));
		uiChannel.N2J(id, "setEditorText", pack("text", "ignored"));
		assertEquals("one two", ed.getText().toString());
	}

	@Test
	public void editorIsClampedInsideTheHostView() throws Exception {
		LoginActivity a = screen();
		int id = a.getUIId(), w = a.m_hostView.getWidth(), h = a.m_hostView.getHeight();
		assertTrue(w > 100 && h > 40);
		uiChannel.N2J(id, "showEditor", pack("minx", -50, "miny", -9, "w", 100, "h", 40, "editorFontSize", 0, "horzPad", 0));
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) editor(a).getLayoutParams();
		// A negative position is clamped to 0.
		assertEquals(Arrays.asList(0, 0), Arrays.asList(lp.leftMargin, lp.topMargin));
		uiChannel.N2J(id, "relocEditor", pack("minx", w, "miny", h, "w", 100, "h", 40));
		lp = (RelativeLayout.LayoutParams) editor(a).getLayoutParams();
		// A box past the right or bottom edge is moved back so it ends at the edge: left w − 100,
		// top h − 40.
		assertEquals(Arrays.asList(w - 100, h - 40), Arrays.asList(lp.leftMargin, lp.topMargin));
		uiChannel.N2J(id, "relocEditor", pack("minx", 0, "miny", 0, "w", w + 20, "h", 40));
		// A box wider than the host keeps its right edge on the host's right edge, so left = w −
		// (w + 20) = −20.
		assertEquals(-20, ((RelativeLayout.LayoutParams) editor(a).getLayoutParams()).leftMargin);
	}

	static MotionEvent touch(int action, int index, float... idXY) {
		// Arguments come in (pointer id, x, y) triples, so n is the pointer count; index is
		// shifted into the action so pointer actions name the acting pointer.
		int n = idXY.length / 3;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = (int) idXY[i * 3];
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = idXY[i * 3 + 1];
			pc[i].y = idXY[i * 3 + 2];
		}
		return MotionEvent.obtain(0, 0, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT), n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesReachNativeCodeActingPointerFirstWithTheirPhase() {
		LoginActivity a = screen();
		int id = a.getUIId();
		View v = a.m_hostView;
		assertTrue(v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 0, 10, 20)));
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 1, 0, 10, 20, 5, 30, 40));
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 1, 0, 11, 21, 7, 50, 60, 5, 31, 41));
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 0, 12, 22, 7, 52, 62, 5, 32, 42));
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 2, 0, 12, 22, 7, 52, 62, 5, 32, 42));
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 0, 0, 12, 22, 7, 52, 62));
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 3, 1, 2));
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0, 3, 1, 2));
		// The phase code is 1 for both kinds of down, 2 for move, 3 for both kinds of up and 4 for
		// cancel. The acting pointer comes first: the POINTER_UP at index 2 lists pointer 5 at
		// (32, 42) ahead of the others.
		assertEquals(Arrays.asList(id + " 1 10.0,20.0", id + " 1 30.0,40.0 10.0,20.0", id + " 1 50.0,60.0 11.0,21.0 31.0,41.0",
				id + " 2 12.0,22.0 52.0,62.0 32.0,42.0", id + " 3 32.0,42.0 12.0,22.0 52.0,62.0", id + " 4 12.0,22.0 52.0,62.0",
				id + " 1 1.0,2.0", id + " 3 1.0,2.0"), ShadowUiJni.getTouches());
		assertEquals(Arrays.asList("0", "5 0", "7 0 5", "0 7 5", "5 0 7", "0 7", "3", "3"), ShadowUiJni.getTouchIds());
		// native code gets the touched view's size as the reference, whichever pointers act
		assertEquals(v.getWidth() + ".0," + v.getHeight() + ".0", ShadowUiJni.getTouchRef());
		assertTrue(v.getWidth() > 0 && v.getHeight() > 0);
	}

	@Test
	public void screenResolutionAndDefaultMmpxComeFromTheDisplay() {
		DisplayMetrics dm = screen().getResources().getDisplayMetrics();
		assertArrayEquals(new int[] { dm.widthPixels, dm.heightPixels, dm.densityDpi }, uiActivity.getScreenResolution());
		// mmpx is 25.4 mm per inch divided by the dots per inch, so 160 dpi gives 0.15875 mm per
		// pixel.
		assertEquals(25.4f / dm.densityDpi, uiActivity.getDefaultMMPX(), 1e-6);
	}
}
