/*
 * Drives the ship search screen under Robolectric, seeding AIS targets through the native shadow
 * and the stored history through the config, then reading what the result list shows. The helpers
 * open the screen with an optional caller name, read each row's first text, click rows and drain
 * the main looper, and read the saved history string from the CONFIG preferences. The tests cover
 * the switch between history and matches, the delayed service check after typing, what a pick
 * selects, saves and opens, the clear-history row, and results that arrive from another thread.
 * They also cover the parsing, capacity and colour rules of history items and the adapter.
 */
package com.evsabex.OurPilot;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/**
	 * Position, motion and size are fixed and the time is now, so only MMSI and name differ
	 * between targets; the feed must succeed or the test stops.
	 */
	static void feed(long mmsi, String name) {
		assertTrue(ShadowOurJni.feedAIS(mmsi, name, 30, 122, 10, 90, 45, 100, 20, 6.5, System.currentTimeMillis()));
	}

	/**
	 * Runs the full create/start/resume cycle; a null caller leaves out the "fromActivity" extra,
	 * which is the case where a pick goes on to the ship screen.
	 */
	static SearchActivity open(String from) {
		Intent i = new Intent(OurApp.app(), SearchActivity.class);
		if (from != null) i.putExtra("fromActivity", from);
		return Robolectric.buildActivity(SearchActivity.class, i).setup().get();
	}

	/**
	 * Each row is inflated fresh with no recycled view and read through txtFirst, giving the list
	 * in display order.
	 */
	static List<String> rows(SearchActivity a) {
		List<String> r = new ArrayList<>();
		for (int i = 0; i < a.lstResult.getAdapter().getCount(); i++)
			r.add(((TextView)a.lstResult.getAdapter().getView(i, null, a.lstResult).findViewById(R.id.txtFirst)).getText().toString());
		return r;
	}

	/**
	 * The row is passed as both position and id; idling lets posted work such as finishing or
	 * starting the next screen run before any assertion.
	 */
	static void click(SearchActivity a, int row) {
		a.lstResult.performItemClick(null, row, row);
		shadowOf(getMainLooper()).idle();
	}

	static String saved() {
		return OurApp.app().getSharedPreferences("CONFIG", Context.MODE_PRIVATE).getString("SearchHistory", null);
	}

	@Test
	public void searchShowsHistoryThenMatchesAndClearingReturnsToHistory() {
		TestApp.login();
		feed(412000001, "HAI XING");
		feed(412000002, "DONG FANG");
		OurApp.config().searchHistory.parse("412000009;OLD ONE");
		SearchActivity a = open(null);
		View empty = a.findViewById(R.id.txtEmpty);
		// An empty query shows the stored history followed by a trailing clear-history row, and
		// the empty hint stays hidden.
		assertEquals(Arrays.asList("OLD ONE", "清空历史搜索"), rows(a));
		assertEquals(View.GONE, empty.getVisibility());

		a.edtName.setText("hai");
		assertEquals(Arrays.asList("HAI XING"), rows(a));
		assertEquals(View.VISIBLE, a.btnClear.getVisibility());
		// A digit query matches by MMSI prefix: both fed targets start with these digits, while
		// the history-only entry is not offered.
		a.edtName.setText("4120000");
		assertEquals(Arrays.asList("HAI XING", "DONG FANG"), rows(a));
		a.edtName.setText("nothing");
		assertEquals(0, a.lstResult.getAdapter().getCount());
		assertEquals(View.VISIBLE, empty.getVisibility());

		a.btnClear.performClick();
		assertEquals("", a.edtName.getText().toString());
		assertEquals(View.GONE, a.btnClear.getVisibility());
		assertEquals(Arrays.asList("OLD ONE", "清空历史搜索"), rows(a));
		assertEquals(View.GONE, empty.getVisibility());
	}

	@Test
	public void typingChecksTheAisServiceTwoSecondsLaterOutsideReplay() {
		TestApp.login();
		SearchActivity a = open(null);
		int shown = ShadowToast.shownToastCount();
		a.edtName.setText("a");
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals("connected: no toast", shown, ShadowToast.shownToastCount());

		OurApp.app().pauseAIS();
		a.edtName.setText("ab");
		// The check runs two seconds after the last edit: at 1900 ms no toast has appeared, and
		// after 100 ms more the paused-service toast shows.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertEquals(shown, ShadowToast.shownToastCount());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("船位服务已暂停", ShadowToast.getTextOfLatestToast());

		// Disabling AIS counts only once onUpdateAIS has run; after that the check reports the
		// not-enabled toast instead.
		OurApp.config().aisEnabled = false;
		OurApp.app().onUpdateAIS();
		a.edtName.setText("abc");
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals("船位服务未开启", ShadowToast.getTextOfLatestToast());

		shown = ShadowToast.shownToastCount();
		OurApp.app().replayBegin();
		a.edtName.setText("abcd");
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals("no check in replay", shown, ShadowToast.shownToastCount());
	}

	@Test
	public void pickingAResultSelectsSavesAndOpensTheShip() {
		TestApp.login();
		feed(412000001, "HAI XING");
		feed(412000002, "DONG FANG");
		OurApp.config().searchHistory.parse("412000001;HAI XING");
		SearchActivity a = open(null);
		a.edtName.setText("dong");
		click(a, 0);
		assertEquals(412000002L, OurJni.n_getAISSelected());
		// The new pick goes in front of the existing entry, and the whole list is written to
		// preferences as alternating MMSI and name.
		assertEquals("412000002;DONG FANG;412000001;HAI XING", saved());
		assertTrue(a.isFinishing());
		TestApp.next(a, ShipActivity.class);

		// picked from history: selected, not saved again (it would move to the top)
		a = open(null);
		// Row 1 is the older entry, because the previous pick now sits at row 0.
		click(a, 1);
		assertEquals(412000001L, OurJni.n_getAISSelected());
		assertEquals("412000002;DONG FANG;412000001;HAI XING", OurApp.config().searchHistory.toString());
		TestApp.next(a, ShipActivity.class);

		// opened from the ship screen: returns there
		a = open("ShipActivity");
		a.edtName.setText("dong");
		click(a, 0);
		assertEquals(412000002L, OurJni.n_getAISSelected());
		assertTrue(a.isFinishing());
		// Finishing without starting another activity hands control back to the calling ship
		// screen.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void clearHistoryRowEmptiesAndSavesTheHistory() {
		TestApp.login();
		OurApp.config().searchHistory.parse("1;A;2;B");
		SearchActivity a = open(null);
		// With two entries, row 2 is the clear-history row; clicking it empties the list, saves an
		// empty string rather than dropping the key, and keeps the screen open.
		click(a, 2);
		assertEquals(0, a.lstResult.getAdapter().getCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.txtEmpty).getVisibility());
		assertEquals("", saved());
		assertFalse(a.isFinishing());
	}

	@Test
	public void lateResultsRefreshTheListAndErrorsToast() throws Exception {
		TestApp.login();
		SearchActivity a = open(null);
		a.edtName.setText("zhen");
		assertEquals(0, a.lstResult.getAdapter().getCount());
		feed(413000001, "ZHEN HUA 8");
		// Code 0 means results are ready, so the list refreshes with the target fed after typing;
		// codes 1 and -1 each give their own error toast.
		fromNative(0);
		assertEquals(Arrays.asList("ZHEN HUA 8"), rows(a));
		fromNative(1);
		assertEquals("船位服务出现未知错误", ShadowToast.getTextOfLatestToast());
		fromNative(-1);
		assertEquals("船位服务出现网络错误", ShadowToast.getTextOfLatestToast());
	}

	/** JniCB.onSearch as the native library calls it, from its own thread. */
	static void fromNative(int code) throws InterruptedException {
		// Joining before idling makes sure the callback has posted its work to the main looper
		// before the looper is drained.
		Thread t = new Thread(() -> JniCB.onSearch(code));
		t.start();
		t.join();
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void historyItemAndAdapterRules() {
		SearchItem it = new SearchItem();
		assertTrue(it.parse("412000001;HAI XING"));
		assertEquals(412000001L, it.mmsi);
		// The bad inputs are a non-numeric MMSI, an empty MMSI, an empty name, a missing separator
		// and an extra field; each failed parse also leaves the item invalid after the earlier
		// success.
		for (String bad : new String[] { "41200A;X", ";X", "123;", "123", "1;2;3" }) {
			assertFalse(bad, it.parse(bad));
			assertFalse(bad, it.isValid());
		}

		SearchHistory h = new SearchHistory();
		// Adding 21 items to a 20-slot history drops the oldest, so S21 comes first, S2 last, and
		// S1 is gone.
		for (int i = 1; i <= 21; i++) assertTrue(h.add(item(i, "S" + i)));
		assertEquals(20, h.items.size());
		assertEquals("S21", h.items.get(0).name);
		assertEquals("S2", h.items.get(19).name);
		// Re-adding MMSI 10 moves it to the front without a duplicate and without changing the
		// size.
		assertTrue(h.add(item(10, "S10")));
		assertEquals(20, h.items.size());
		assertEquals("S10", h.items.get(0).name);
		assertEquals(1, h.items.stream().filter(x -> x.mmsi == 10).count());
		assertFalse(h.add(new SearchItem()));
		String s = h.toString();
		SearchHistory back = new SearchHistory();
		assertTrue(back.parse(s));
		assertEquals(s, back.toString());
		// A 21st pair makes the string too long, and a failed parse leaves the history empty
		// rather than partly filled.
		assertFalse(back.parse(s + ";21;S21"));	// 21 pairs
		assertEquals(0, back.items.size());
		assertFalse(back.parse("1;A;2"));
		assertFalse(back.parse("1;A;x2;B"));
		assertEquals(0, back.items.size());
		assertFalse(back.parse(null));

		TestApp.login();
		OurApp.config().searchHistory.parse("1;A");
		SearchActivity a = open(null);
		SearchAdapter ad = a.searchAdapter;
		// History rows use dark gray, the clear-history row uses brown, and search results use
		// blue.
		assertEquals(Color.DKGRAY, ad.getTextColor(0));
		assertEquals(Color.rgb(128, 50, 10), ad.getTextColor(1));
		// Empty and malformed strings are skipped, so four inputs give two rows; getItem past the
		// end returns null rather than throwing.
		ad.setResult(new String[] { "5;E", "", "bad", "6;F" });
		assertEquals(2, ad.getCount());
		assertEquals("F", ad.getTextItem(1));
		assertNull(ad.getItem(2));
		assertEquals(Color.rgb(10, 50, 128), ad.getTextColor(0));
		ad.setResult(new String[] { "bad" });
		assertEquals(0, ad.getCount());
	}

	static SearchItem item(long mmsi, String name) {
		SearchItem i = new SearchItem();
		i.mmsi = mmsi;
		i.name = name;
		return i;
	}
}
