package com.evsabex.OurPilot;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
	static final String VERSION = "/app/version.txt";

	/** Plays the update server on 127.0.0.1, reached through the http proxy properties. */
	static final class Srv {
		final HttpServer s;
		final List<String> hits = new CopyOnWriteArrayList<>();
		final Map<String, HttpHandler> routes = new ConcurrentHashMap<>();

		Srv() throws Exception {
			s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			s.createContext("/", ex -> {
				hits.add(ex.getRequestURI().getPath());
				HttpHandler h = routes.get(ex.getRequestURI().getPath());
				if (h == null) reply(ex, 404, -1, null);
				else h.handle(ex);
				ex.close();
			});
			s.start();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "" + s.getAddress().getPort());
		}

		/** declared: the Content-Length sent (0 = none, chunked; -1 = no body). */
		static void reply(HttpExchange ex, int status, long declared, byte[] body) throws java.io.IOException {
			ex.sendResponseHeaders(status, declared);
			if (body != null) ex.getResponseBody().write(body);
		}

		void put(String path, int status, String body) {
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			routes.put(path, ex -> reply(ex, status, b.length, b));
		}

		void stop() {
			s.stop(0);
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	/** Idles the main looper until cond holds, for at most 5 s. */
	static <T> T await(Supplier<T> cond) throws InterruptedException {
		for (int i = 0; i < 250; i++) {
			shadowOf(getMainLooper()).idle();
			T v = cond.get();
			if (v != null && !Boolean.FALSE.equals(v)) return v;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	static String version(int code, String url) {
		return "{\"name\":\"8." + (code - 80) + "\",\"code\":" + code + ",\"url\":\"" + url + "\",\"note\":\"修复若干问题\"}";
	}

	Srv srv;

	@Before
	public void up() throws Exception {
		srv = new Srv();
	}

	@After
	public void down() {
		srv.stop();
	}

	static Object toastIs(String text) {
		return text.equals(ShadowToast.getTextOfLatestToast()) ? text : null;
	}

	@Test
	public void settingsCheckToastsLatestOrFailure() throws Exception {
		MainActivity main = TestApp.login();
		main.findViewById(R.id.btnSettings).performClick();
		SettingsActivity settings = TestApp.next(main, SettingsActivity.class);

		srv.put(VERSION, 200, version(83, "http://updates.example/app/OurPilot.apk"));
		settings.findViewById(R.id.llAppUpdate).performClick();
		assertEquals("检测新版本,请稍候", ShadowToast.getTextOfLatestToast());
		await(() -> toastIs("已经是最新版本"));

		srv.put(VERSION, 200, "not json");
		settings.findViewById(R.id.llAppUpdate).performClick();
		await(() -> toastIs("获取版本信息失败"));

		srv.routes.remove(VERSION);
		settings.findViewById(R.id.llAppUpdate).performClick();
		await(() -> toastIs("获取版本信息失败"));
		assertEquals(3, srv.hits.size());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void probe() throws Exception {
		srv.put(VERSION, 200, version(84, "http://updates.example/app/OurPilot.apk"));
		MainActivity main = TestApp.login();
		for (int i = 0; i < 20; i++) { shadowOf(getMainLooper()).idle(); Thread.sleep(20); }
		System.out.println("HITS0 " + srv.hits + " " + OurApp.app().hasAppUpdate());
		HttpTask t = new HttpTask();
		t.url = "http://updates.example/app/OurPilot.apk";
		t.setDownloadFile(OurJni.n_getRoot() + "newapk/", "none.apk");
		t.onDownload();
		shadowOf(getMainLooper()).idle();
		System.out.println("HITS1 " + shadowOf(OurApp.app()).getNextStartedActivity());
		try { OurApp.app().startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(t.url))); } catch (Throwable e) { System.out.println("HITS2 " + e); }
		System.out.println("HITS3 " + shadowOf(OurApp.app()).getNextStartedActivity());
	}

	@Test
	public void chartScreenChecksOnceSilentlyAndOffersNewerVersion() throws Exception {
		srv.put(VERSION, 200, version(84, "http://updates.example/app/OurPilot.apk"));
		MainActivity main = TestApp.login();
		main.onWindowFocusChanged(true);
		AlertDialog d = await(ShadowAlertDialog::getLatestAlertDialog);
		assertEquals("修复若干问题", shadowOf(d).getMessage().toString());
		System.out.println("HITS " + srv.hits + " toast " + ShadowToast.getTextOfLatestToast());
		main.onWindowFocusChanged(true);
		byte[] apk = new byte[3000];
		for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
		srv.routes.put("/app/OurPilot.apk", ex -> Srv.reply(ex, 200, apk.length, apk));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent install = await(() -> shadowOf(OurApp.app()).getNextStartedActivity());
		System.out.println("HITS " + srv.hits + " toast " + ShadowToast.getTextOfLatestToast() + " " + install + " " + install.getData() + " " + install.getType() + " " + install.getFlags());
		File f = new File(OurJni.n_getRoot() + "newapk/OurPilot_v8.4.apk");
		assertArrayEquals(apk, Files.readAllBytes(f.toPath()));
	}
}
