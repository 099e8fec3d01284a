/*
 * Tests the helpers native code calls to find the app's files and to lay out and draw text in the
 * box X, Y, W, H. ink() draws with fillText and scans the bitmap for changed pixels, bounds() asks
 * getTextBounds, and the tests check that one contains the other within 1 px for every alignment.
 * Horizontal code 0, 1, 2 means left, centre, right. Vertical code 0, 1, 2 means top, bottom,
 * middle, as the expected positions in the alignment test show.
 */
package com.evsabex.OurSDK;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;

import static org.junit.Assert.*;

/** Text helpers native code calls to find the app's files and to lay out and draw text. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeHelpersTest {
	static final float X = 40, Y = 30, W = 200, H = 120;

	static TextPaint paint() {
		TextPaint p = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		p.setColor(Color.BLACK);
		p.setTextSize(24);
		return p;
	}

	/** Draws with fillText on a white bitmap and answers the box of what was drawn (empty when nothing). */
	static Rect ink(String text, float h, int horz, int vert, boolean ellipsized) {
		Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.WHITE);
		NativeHelpers.fillText(new Canvas(b), X, Y, W, h, text, paint(), horz, vert, ellipsized);
		Rect r = new Rect();
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				if (b.getPixel(x, y) != Color.WHITE) r.union(x, y, x + 1, y + 1);
		return r;
	}

	static RectF bounds(String text, float h, int horz, int vert, boolean ellipsized, boolean tight) {
		// Starts as a non-empty rectangle so the tests can tell that getTextBounds wrote its own
		// answer, including an empty one.
		RectF r = new RectF(1, 1, 5, 5);
		NativeHelpers.getTextBounds(X, Y, W, h, text, paint(), horz, vert, ellipsized, tight, r);
		return r;
	}

	static void assertInside(Rect ink, RectF b) {
		assertFalse(ink.isEmpty());
		// 1 px of slack allows for antialiased edge pixels falling just outside the computed
		// bounds.
		assertTrue(ink + " in " + b, ink.left >= b.left - 1 && ink.right <= b.right + 1 && ink.top >= b.top - 1 && ink.bottom <= b.bottom + 1);
	}

	@Test
	public void rootAndAssetsComeFromTheApp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(app.getFilesDir().getPath(), NativeHelpers.getRoot());
		try (InputStream in = NativeHelpers.getAssets().open("agreement.html")) { assertTrue(in.read() >= 0); }
		NativeHelpers.setContext(null);
		assertNull(NativeHelpers.getRoot());
		assertNull(NativeHelpers.getAssets());
		NativeHelpers.setContext(app);
	}

	@Test
	public void fillTextDrawsWhereGetTextBoundsSaysForEachAlignment() {
		for (int horz = 0; horz < 3; horz++)
			for (int vert = 0; vert < 3; vert++) {
				// Tight bounds fit the text itself. Loose bounds keep the same top and bottom but
				// span the box's full width.
				RectF t = bounds("Wave", H, horz, vert, false, true), loose = bounds("Wave", H, horz, vert, false, false);
				assertInside(ink("Wave", H, horz, vert, false), t);
				assertTrue(t.width() > 24 && t.width() < W);
				// For example, horz 1 puts the text's left edge at X + (W − width) / 2, and vert 2
				// puts its top at Y + (H − height) / 2.
				float[] left = { X, X + (W - t.width()) / 2, X + W - t.width() }, top = { Y, Y + H - t.height(), Y + (H - t.height()) / 2 };
				assertEquals(left[horz], t.left, 0.01);
				assertEquals(top[vert], t.top, 0.01);
				assertEquals(new RectF(X, t.top, X + W, t.bottom), loose);
			}
		// a negative height counts as none: bottom and middle alignment move the text above rcY
		assertEquals(Y, bounds("Wave", -50, 0, 1, false, true).bottom, 0.01);
		assertEquals(Y, bounds("Wave", -50, 0, 2, false, true).centerY(), 0.01);
	}

	@Test
	public void longTextWrapsOrIsEllipsizedToOneLine() {
		String one = "Wave", lng = "HAI XUN 06 leaving the anchorage at dawn";
		// Height of one tight line, used as the unit for the wrap checks.
		float line = bounds(one, H, 0, 0, false, true).height();
		RectF wrapped = bounds(lng, H, 0, 0, false, true), cut = bounds(lng, H, 0, 0, true, true);
		assertTrue(wrapped.height() > 1.5f * line);
		// Ellipsized text keeps to exactly one line but still fills more than half the width.
		assertEquals(line, cut.height(), 0.01);
		assertTrue(cut.width() <= W && cut.width() > W / 2);
		Rect drawn = ink(lng, H, 0, 0, true);
		assertInside(drawn, cut);
		assertTrue(drawn.height() < line + 1);
		assertInside(ink(lng, H, 0, 0, false), wrapped);
	}

	@Test
	public void nothingForEmptyTextOrNoWidth() {
		// Empty text, or a box of zero width, yields empty bounds in place of the starting
		// rectangle.
		assertTrue(bounds("", H, 0, 0, false, true).isEmpty());
		RectF r = new RectF(1, 1, 5, 5);
		NativeHelpers.getTextBounds(X, Y, 0, H, "Wave", paint(), 0, 0, false, true, r);
		assertTrue(r.isEmpty());
		assertTrue(ink("", H, 0, 0, false).isEmpty());
		Bitmap b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		NativeHelpers.fillText(new Canvas(b), 0, 0, -5, 10, "Wave", paint(), 0, 0, false);
		// The bitmap is never erased, so 0 (fully transparent) shows that a negative width drew
		// nothing at all.
		assertEquals(0, b.getPixel(5, 5));
	}
}
