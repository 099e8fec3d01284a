/*
 * Robolectric tests of the app update flow and the HTTP helpers under it. Srv runs a JDK
 * HttpsServer on a free local port with a key store loaded from the classpath, starts a CONNECT
 * proxy thread, then points the process-wide HTTPS socket factory and the https proxy properties
 * at them; every request to SITE then reaches a handler looked up by path in routes. up builds a
 * new Srv for each test and down undoes all of it. await polls a condition while idling the main
 * looper, because results from background threads reach the test through main-thread messages.
 * hits records each requested path in order, so tests can count requests.
 */
package com.evsabex.OurPilot;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The update check, download and install, with the update server played on 127.0.0.1. The JDK's
 * own TLS serves both ends (Conscrypt as first provider breaks its start).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppUpdateTest {
	/**
	 * VERSION and APK are the paths Srv serves; prefixed with SITE they give the URLs the app
	 * fetches.
	 */
	static final String VERSION = "/app/version.txt", APK = "/app/OurPilot.apk", SITE = "https://updates.example";
	/**
	 * The toasts the download shows on success and on failure, as the download tests assert them.
	 */
	static final String OK = "更新包下载成功！", FAILED = "更新包下载失败！";

	/**
	 * Plays the update server over TLS on 127.0.0.1 (a test certificate for updates.example, which
	 * the client trusts), reached through a CONNECT proxy named in the https proxy properties.
	 * Plain http reaches nothing.
	 */
	static final class Srv {
		final HttpsServer s;
		final ServerSocket proxy;
		/**
		 * Saved at construction so stop can restore the factory that was in place before.
		 */
		final SSLSocketFactory systemTls = HttpsURLConnection.getDefaultSSLSocketFactory();
		/**
		 * Written from server threads and read from the test thread, hence a copy-on-write list.
		 */
		final List<String> hits = new CopyOnWriteArrayList<>();
		/**
		 * Tests add and remove routes while the server is running, so the map must be concurrent.
		 */
		final Map<String, HttpHandler> routes = new ConcurrentHashMap<>();

		Srv() throws Exception {
			char[] pass = "updates".toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			// One key store gives both the server's key (kmf) and the trust anchors (tmf), so the
			// client accepts the server's own certificate.
			try (InputStream in = AppUpdateTest.class.getResourceAsStream("/updates.example.p12")) { keys.load(in, pass); }
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			kmf.init(keys, pass);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
			tmf.init(keys);
			SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
			tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			// Port 0 lets the system pick a free port; a backlog of 0 means the system default.
			s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			s.setHttpsConfigurator(new HttpsConfigurator(tls));
			// A single context at "/" catches every path, so unknown paths still get recorded and
			// answered with 404.
			s.createContext("/", ex -> {
				// The path is recorded before dispatch, so requests that end in 404 count in hits
				// too.
				hits.add(ex.getRequestURI().getPath());
				HttpHandler h = routes.get(ex.getRequestURI().getPath());
				if (h == null) reply(ex, 404, -1, null);
				else h.handle(ex);
				// The exchange is closed after every handler, so routes need not close it
				// themselves.
				ex.close();
			});
			s.start();
			// Bound to loopback with a free port and a backlog of 50.
			proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
			// A daemon thread does not keep the JVM alive after the tests end.
			Thread t = new Thread(this::tunnel);
			t.setDaemon(true);
			t.start();
			// HttpsURLConnection now trusts the key store above; together with the proxy
			// properties below, any https host name ends up at s without DNS.
			HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
			System.setProperty("https.proxyHost", "127.0.0.1");
			System.setProperty("https.proxyPort", "" + proxy.getLocalPort());
		}

		/** Answers each CONNECT, whatever host it names, with a tunnel to the TLS server. */
		void tunnel() {
			// stop closes the proxy socket, accept then throws, the exception is swallowed, and
			// this check ends the loop.
			while (!proxy.isClosed()) {
				try {
					Socket client = proxy.accept();
					InputStream in = client.getInputStream();
					// crlf counts bytes matching \r, \n, \r, \n in turn and drops to 0 on any
					// other byte. For example "Host: x\r\n\r\n" reaches 4 on its last \n, so the
					// loop stops right where the header ends. End of stream also stops it.
					for (int crlf = 0, b; crlf < 4 && (b = in.read()) >= 0; )	// the request head ends in a blank line
						crlf = b == (crlf % 2 == 0 ? '\r' : '\n') ? crlf + 1 : 0;
					// A new connection to the TLS server for each client; the handshake runs end
					// to end between the client and s, and the proxy only copies bytes.
					Socket server = new Socket("127.0.0.1", s.getAddress().getPort());
					// The 200 reply has to come before any piping, because the client only starts
					// TLS once it reads it.
					client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					// One thread for each direction, so both sides can send at once.
					pipe(client, server);
					pipe(server, client);
				} catch (IOException e) { }
			}
		}

		static void pipe(Socket from, Socket to) {
			Thread t = new Thread(() -> {
				// transferTo copies until end of stream; closing both sockets afterwards also ends
				// the thread copying the other way.
				try { from.getInputStream().transferTo(to.getOutputStream()); } catch (IOException e) { }
				try { from.close(); to.close(); } catch (IOException e) { }
			});
			t.setDaemon(true);
			t.start();
		}

		/** declared: the Content-Length sent (0 = none, chunked; -1 = no body). */
		static void reply(HttpExchange ex, int status, long declared, byte[] body) throws java.io.IOException {
			ex.sendResponseHeaders(status, declared);
			// A null body pairs with declared -1; otherwise the bytes written can differ from
			// declared, which is how the tests build short bodies.
			if (body != null) ex.getResponseBody().write(body);
		}

		void put(String path, int status, long declared, byte[] body) {
			routes.put(path, ex -> reply(ex, status, declared, body));
		}

		void put(String path, int status, String body) {
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			// The declared length is the UTF-8 byte count, not the character count; the two differ
			// for the Chinese notes.
			put(path, status, b.length, b);
		}

		void stop() {
			s.stop(0);
			try { proxy.close(); } catch (IOException e) { }
			// Restores the saved factory so later tests in the same JVM use the system TLS again.
			HttpsURLConnection.setDefaultSSLSocketFactory(systemTls);
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
	}

	/** Waits until cond holds, for at most 20 s, idling the main looper between looks when idle is set. */
	static <T> T await(boolean idle, Supplier<T> cond) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			// Idling runs the messages that background threads have posted to the main looper,
			// which is how their results reach the UI.
			if (idle) shadowOf(getMainLooper()).idle();
			T v = cond.get();
			// Any non-null value other than Boolean.FALSE counts as success and is returned, so a
			// supplier can yield either a boolean or the object it waited for, such as a dialog or
			// an intent.
			if (v != null && !Boolean.FALSE.equals(v)) return v;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * By default the main looper is idled between looks.
	 */
	static <T> T await(Supplier<T> cond) throws InterruptedException { return await(true, cond); }

	static String version(int code, String url) {
		// The name comes from the code: 84 gives "8." + (84 - 80) = "8.4", and 83 gives "8.3".
		return "{\"name\":\"8." + (code - 80) + "\",\"code\":" + code + ",\"url\":\"" + url + "\",\"note\":\"修复若干问题\"}";
	}

	/**
	 * Returns the text or null, in the shape await expects.
	 */
	static Object toastIs(String text) {
		return text.equals(ShadowToast.getTextOfLatestToast()) ? text : null;
	}

	/**
	 * shown is the toast count taken before the action, so this waits for a toast that came after
	 * it.
	 */
	static String nextToast(int shown) throws InterruptedException {
		await(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	static byte[] bytes(int n) {
		byte[] b = new byte[n];
		// Each byte is its index wrapped at 256, so a shifted or truncated copy fails
		// assertArrayEquals.
		for (int i = 0; i < n; i++) b[i] = (byte) i;
		return b;
	}

	static HttpTask task(int type, String path) {
		HttpTask t = new HttpTask();
		t.type = type;
		t.url = SITE + path;
		// Each path gets its own folder under the native root: "/q/a" saves to root +
		// "dl/q/a/x.apk".
		t.setDownloadFile(OurJni.n_getRoot() + "dl" + path + "/", "x.apk");
		return t;
	}

	/**
	 * Where the tests expect the app to store the downloaded version 8.4.
	 */
	static File apkFile() { return new File(OurJni.n_getRoot() + "newapk/OurPilot_v8.4.apk"); }

	Srv srv;

	@Before
	public void up() throws Exception {
		srv = new Srv();
	}

	@After
	public void down() {
		srv.stop();
	}

	/** Logs in and lets the chart screen's first focus find version 8.4 and offer it. */
	AlertDialog offer(byte[] apk) throws Exception {
		// Version code 84 is offered, while the settings test shows 83 reported as already the
		// latest.
		srv.put(VERSION, 200, version(84, SITE + APK));
		srv.put(APK, 200, apk.length, apk);
		// Gaining window focus on the chart screen starts the check.
		TestApp.login().onWindowFocusChanged(true);
		return await(ShadowAlertDialog::getLatestAlertDialog);
	}

	// ---- job 1: check ----

	@Test
	public void settingsCheckToastsLatestOrFailure() throws Exception {
		MainActivity main = TestApp.login();
		main.findViewById(R.id.btnSettings).performClick();
		SettingsActivity settings = TestApp.next(main, SettingsActivity.class);

		srv.put(VERSION, 200, version(83, SITE + APK));
		settings.findViewById(R.id.llAppUpdate).performClick();
		// The waiting toast shows at once on the click, before any reply arrives.
		assertEquals("检测新版本,请稍候", ShadowToast.getTextOfLatestToast());
		await(() -> toastIs("已经是最新版本"));

		srv.put(VERSION, 200, "not json");
		settings.findViewById(R.id.llAppUpdate).performClick();
		await(() -> toastIs("获取版本信息失败"));

		// With the route gone the server answers 404, which gives the same failure toast as a body
		// that does not parse.
		srv.routes.remove(VERSION);
		settings.findViewById(R.id.llAppUpdate).performClick();
		await(() -> toastIs("获取版本信息失败"));
		// Three clicks, three requests: every manual check fetches once, and none of the three
		// offered a dialog.
		assertEquals(3, srv.hits.size());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void chartScreenChecksOnceSilentlyAndOffersNewerVersion() throws Exception {
		srv.put(VERSION, 200, version(84, SITE + APK));
		MainActivity main = TestApp.login();
		main.onWindowFocusChanged(true);
		AlertDialog d = await(ShadowAlertDialog::getLatestAlertDialog);
		assertEquals("修复若干问题", shadowOf(d).getMessage().toString());
		assertEquals("后台更新", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// A second focus must not trigger a second check.
		main.onWindowFocusChanged(true);
		// Leaves a second check time to reach the server if one had started.
		Thread.sleep(300);
		shadowOf(getMainLooper()).idle();
		// Only one request in total, and no toast at any point, because the chart screen's check
		// runs silently.
		assertEquals(Arrays.asList(VERSION), srv.hits);
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	// ---- job 2: download; job 3: install ----

	@Test
	public void backgroundUpdateDownloadsTheApkIntoNewapk() throws Exception {
		byte[] apk = bytes(3000);
		AlertDialog d = offer(apk);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> toastIs(OK));
		// The saved file must hold exactly the served bytes.
		assertArrayEquals(apk, Files.readAllBytes(apkFile().toPath()));
	}

	@Test
	public void finishedDownloadStartsTheInstallerWithTheContentUri() throws Exception {
		byte[] apk = bytes(5000);
		offer(apk).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent i = await(() -> shadowOf(OurApp.app()).getNextStartedActivity());
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("application/vnd.android.package-archive", i.getType());
		// The installer gets a FileProvider content URI for the file under newapk, not a file
		// path.
		assertEquals(Uri.parse("content://com.evsabex.OurPilot.fileprovider/files/newapk/OurPilot_v8.4.apk"), i.getData());
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION;
		// The mask checks only that these two flags are set and ignores any others.
		assertEquals(flags, i.getFlags() & flags);
	}

	@Test
	public void withoutAnInstallerTheDownloadUrlOpensInTheBrowser() throws Exception {
		AlertDialog d = offer(bytes(2000));
		Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + APK));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.android.browser";
		browser.activityInfo.name = "com.android.browser.BrowserActivity";
		// Only the browse intent for the APK URL resolves to an activity.
		shadowOf(OurApp.app().getPackageManager()).addResolveInfoForIntent(browse, browser);
		// With activity checking on, starting an intent that nothing resolves fails, so the
		// installer intent fails here and the app falls back to opening the URL.
		shadowOf(OurApp.app()).checkActivities(true);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent i = await(() -> shadowOf(OurApp.app()).getNextStartedActivity());
		assertTrue(i.filterEquals(browse));
		// The success toast still shows, because the download itself succeeded.
		assertEquals(OK, ShadowToast.getTextOfLatestToast());
	}

	// ---- the rules they rest on ----

	@Test
	public void versionInfoParsesTheFirstObjectWithAllFourKeys() {
		VersionInfo v = VersionInfo.parse(version(84, SITE + APK));
		assertEquals(Arrays.asList("8.4", 84, SITE + APK, "修复若干问题"), Arrays.asList(v.getName(), v.getVersionCode(), v.getUrl(), v.getReleaseNote()));
		// A leading "[1] " is skipped and a numeric string code is accepted: "85" gives 85.
		assertEquals(85, VersionInfo.parse("[1] {\"name\":\"8.5\",\"code\":\"85\",\"url\":\"u\",\"note\":\"\"}").getVersionCode());
		// Rejected: a missing note, a code that is not numeric, no object at all, empty input and
		// null.
		for (String bad : new String[] { "{\"name\":\"8.4\",\"code\":84,\"url\":\"u\"}", "{\"name\":\"8.4\",\"code\":\"new\",\"url\":\"u\",\"note\":\"\"}",
				"[1,2]", "", null })
			assertNull(bad, VersionInfo.parse(bad));
	}

	String fetch(String path) throws Exception {
		AtomicReference<Object[]> got = new AtomicReference<>();
		// The handler runs on the main looper, so await's idling delivers its message; it records
		// what and obj.
		HttpThread t = new HttpThread(new Handler(Looper.getMainLooper()) {
			@Override public void handleMessage(Message m) { got.set(new Object[] { m.what, m.obj }); }
		}, 7);
		// open must accept the URL before start; the thread then posts its result with what 7 and
		// the body or null as obj.
		assertTrue(t.open(SITE + path));
		t.start();
		Object[] m = await(got::get);
		assertEquals(7, m[0]);
		return (String) m[1];
	}

	@Test
	public void httpThreadNeedsStatus200AndACompleteBodyUnder5MiB() throws Exception {
		// Multi-byte UTF-8 text, declared by its byte count, has to come back intact as a string.
		byte[] b = "版本 8.4".getBytes(StandardCharsets.UTF_8);
		srv.put("/ok", 200, b.length, b);
		assertEquals("版本 8.4", fetch("/ok"));
		// Each case below returns null: no length given, no body, a body shorter than declared,
		// status 201, status 500, and a 404 path.
		srv.put("/chunked", 200, 0, b);
		srv.put("/empty", 200, -1, null);
		srv.put("/short", 200, b.length + 5, b);
		srv.put("/created", 201, b.length, b);
		srv.put("/error", 500, b.length, b);
		for (String p : new String[] { "/chunked", "/empty", "/short", "/created", "/error", "/missing" })
			assertNull(p, fetch(p));
		// A body of exactly MAX_CONTENT_LENGTH bytes is refused while one byte less passes, so the
		// limit is exclusive. ASCII 'a' keeps the string length equal to the byte count.
		byte[] big = new byte[HttpThread.MAX_CONTENT_LENGTH];
		Arrays.fill(big, (byte) 'a');
		srv.put("/max", 200, big.length, big);
		srv.put("/under", 200, big.length - 1, Arrays.copyOf(big, big.length - 1));
		assertEquals(big.length - 1, fetch("/under").length());
		assertNull(fetch("/max"));
		// open fails on a string that is not a URL; the null handler is never used because the
		// thread is never started.
		assertFalse(new HttpThread(null, 0).open("no url"));
	}

	@Test
	public void downloadFailsWithoutLengthOnAShortBodyOrABadStatus() throws Exception {
		byte[] b = bytes(3000);
		srv.put("/f/chunked", 200, 0, b);
		srv.put("/f/short", 200, b.length, Arrays.copyOf(b, 1000));
		srv.put("/f/status", 500, b.length, b);
		for (String p : new String[] { "/f/chunked", "/f/short", "/f/status", "/f/missing" }) {
			HttpDownload dl = new HttpDownload();
			dl.start();
			// The count is taken before posting, so nextToast waits for this task's toast rather
			// than an earlier one.
			int shown = ShadowToast.shownToastCount();
			dl.post(task(0, p));
			assertEquals(p, FAILED, nextToast(shown));
			// Each path gets its own downloader, which is stopped afterwards.
			dl.requestStop();
		}
		// A failed download leaves no task with the app and starts no installer.
		assertFalse(OurApp.hasHttpTask());
		assertNull(shadowOf(OurApp.app()).getNextStartedActivity());
	}

	@Test
	public void downloadQueueRunsOneAtATimeOldestFirstAndWaitsForTheApp() throws Exception {
		CountDownLatch gate = new CountDownLatch(1);
		byte[] b = bytes(100);
		for (String p : new String[] { "/q/a", "/q/b", "/q/c", "/q/d", "/q/e", "/q/f" })
			srv.routes.put(p, ex -> {
				// Holds back /q/a's reply, for at most 5 s, so the downloader stays busy while
				// more tasks are posted.
				try { if (p.equals("/q/a")) gate.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
				Srv.reply(ex, 200, b.length, b);
			});
		HttpDownload dl = new HttpDownload();
		dl.start();
		try {
			dl.post(task(1, "/q/a"));
			// Waits until /q/a has reached the server, so every later post queues behind it.
			await(() -> srv.hits.contains("/q/a"));
			dl.post(task(2, "/q/b"));
			dl.post(task(1, "/q/c")); // same type as a queued task: dropped
			dl.post(task(0, "/q/d"));
			dl.post(task(3, "/q/e")); // an update is queued: dropped
			gate.countDown();
			// Only three requests arrive; the sleep leaves a dropped task time to show up if it
			// had run.
			await(() -> srv.hits.size() == 3);
			Thread.sleep(300);
			// Kept tasks run in the order they were posted.
			assertEquals(Arrays.asList("/q/a", "/q/b", "/q/d"), srv.hits);
		} finally {
			dl.requestStop();
		}
		// while the app still has a finished task to hand over (as onDownload posts it), the queue waits
		dl = new HttpDownload();
		dl.start();
		try {
			// A finished task left with the app, as onDownload leaves one.
			OurApp.postHttpTask(task(1, "/q/x"));
			dl.post(task(1, "/q/f"));
			Thread.sleep(500);
			// Half a second later the queued task has still not been fetched.
			assertFalse(srv.hits.contains("/q/f"));
			// await idles the main looper, and only then is /q/f fetched.
			await(() -> srv.hits.contains("/q/f"));
		} finally {
			dl.requestStop();
		}
	}

	@Test
	public void taskFileClearsItsFolderAndRefusesWhatItCannotCreate() throws Exception {
		String root = OurJni.n_getRoot();
		HttpTask t = new HttpTask();
		// No file set, or an empty file name, gives no stream.
		assertNull(t.getOut());
		t.setDownloadFile(root + "newapk/", "");
		assertNull(t.getOut());

		File dir = new File(root + "a/b/newapk");
		t.setDownloadFile(dir + "/", "OurPilot_v8.3.apk");
		// getOut creates the missing folders a/b/newapk.
		try (OutputStream o = t.getOut()) { o.write(1); }
		assertEquals(1, new File(dir, "OurPilot_v8.3.apk").length());
		assertTrue(new File(dir, "sub").mkdir());
		t.setDownloadFile(dir + "/", "OurPilot_v8.4.apk");
		try (OutputStream o = t.getOut()) { o.write(new byte[] { 1, 2 }); }
		// A new file in the same folder deletes the older file but keeps the subfolder.
		assertEquals(new HashSet<>(Arrays.asList("OurPilot_v8.4.apk", "sub")), new HashSet<>(Arrays.asList(dir.list())));
		assertEquals(2, new File(t.getDownloadFile()).length());

		t.setDownloadFile(dir + "/", "sub");
		// A name taken by an existing folder gives no stream.
		assertNull(t.getOut());

		File plain = new File(root + "plain");
		Files.write(plain.toPath(), new byte[] { 9 });
		// A plain file stands where the folder should be.
		t.setDownloadFile(plain + "/", "x.apk");
		try (OutputStream o = t.getOut()) { assertNotNull(o); }
		// getOut still succeeds, and x.apk now lives in a folder of that name.
		assertTrue(new File(plain, "x.apk").isFile());
	}
}
