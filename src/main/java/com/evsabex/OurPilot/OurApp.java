/*
 * Process-wide application object that holds the loaded OurConfig, the activity currently in
 * front, and lazily created position readers, an update helper and a download worker. On creation
 * it starts a main-looper handler that polls the native layer every 10 ms, loads the config and
 * requests a Wi-Fi network whose handle is passed to native code. onUpdateDevice and onUpdateAIS
 * open or close sources to match the config, and a delayed PAUSE_DEVICE message stops them 20
 * minutes after the chart screens leave the front. The replay methods switch the native layer
 * between live tracking and playback of stored history, keeping config's replay fields in step.
 */
package com.evsabex.OurPilot;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.evsabex.OurSDK.NativeHelpers;
import com.evsabex.OurUI.uiActMgr;

public class OurApp extends Application {
    /**
     * Set in onCreate. app() returns null before then.
     */
    private static OurApp singleton = null;
    public static OurApp app() {
        return singleton;
    }
    public OurConfig getConfig() {
        return config;
    }
    /**
     * Dereferences singleton directly, so it throws NullPointerException if called before onCreate
     * has run.
     */
    public static OurConfig config() {return singleton.config; }

    /**
     * Only the latest pushed activity is kept, with no stack. popAct clears it only when called by
     * that same activity, so a late pop from an older activity cannot erase a newer one.
     */
    private Activity topAct = null;
    public synchronized void pushAct(Activity act) {
        topAct = act;
    }
    public synchronized void popAct(Activity act) {
        if (act != topAct) return;
        topAct = null;
    }
    public synchronized Activity getAct() {
        return topAct;
    }

    private TencentLoc tencentLoc = null;
    /**
     * The has* checks let callers close a source without creating it just to close it. The get*
     * methods create the source on first use.
     */
    public boolean hasTencentLoc() {
        return tencentLoc != null;
    }
    public TencentLoc getTencentLoc() {
        if (tencentLoc == null) tencentLoc = new TencentLoc();
        return tencentLoc;
    }

    private GpsReader gpsReader = null;
    public boolean hasGpsReader() {
        return gpsReader != null;
    }
    public GpsReader getGpsReader() {
        if (gpsReader == null) gpsReader = new GpsReader();
        return gpsReader;
    }

    private BtReader btReader = null;
    public boolean hasBtReader() {
        return btReader != null;
    }
    public BtReader getBtReader() {
        if (btReader == null) btReader = new BtReader();
        return btReader;
    }

    private OurConfig config = null;
    private AppUpdate appUpdate = null;
    public boolean hasAppUpdate() {
        return appUpdate != null;
    }
    public AppUpdate getAppUpdate() {
        if (appUpdate == null) appUpdate = new AppUpdate();
        return appUpdate;
    }

    private OurNotices notices = null;
    public OurNotices getNotices() {
        return notices;
    }

    private HttpDownload httpDownload = null;
    public HttpDownload getHttpDownload() {
        // Created and started only on the first request. Later calls return the same worker until
        // onTerminate asks it to stop.
        if (httpDownload == null) {
            httpDownload = new HttpDownload();
            httpDownload.start();
        }
        return httpDownload;
    }

    private Toast mToast = null;
    public void showToast(String msg) {
        // Cancelling first makes rapid calls replace the visible toast instead of queueing behind
        // it.
        cancelToast();
        try {
            mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
            mToast.show();
        } catch (Exception e) {

        }
    }
    public void showToast(int id) {
        showToast(getResources().getString(id));
    }
    public void cancelToast() {
        try {
            if (mToast != null) {
                mToast.cancel();
                mToast = null;
            }
        } catch (Exception e) {

        }
    }

    /**
     * When AIS is enabled in config, connects the native AIS feed to a fixed server and port and
     * unpauses it; otherwise stops it. config must already be loaded.
     */
    public void onUpdateAIS() {
        if (config.aisEnabled) {
            String host = "lbs.marine-service.example";
            int port = 6801;
            OurJni.n_startAIS(host, port);
            OurJni.n_pauseAIS(false);
        }
        else {
            OurJni.n_stopAIS();
        }
    }
    public void pauseAIS() {
        OurJni.n_pauseAIS(true);
    }

    /**
     * For each of the four source kinds, the selected kind is connected and opened, and the others
     * are closed only if they were ever created. For example, switching from POS_BT_DEVICE to
     * POS_INTERNAL_GPS closes the BT reader and opens the GPS reader in one call. The Wi-Fi link
     * has no has-check, so n_stopWIFI is called whenever Wi-Fi is not selected.
     */
    public void onUpdateDevice() {
        if (config.posDev == OurConfig.POS_BT_DEVICE) {
            getBtReader().connect(config.btPlugAddr);
            getBtReader().openBt();
        }
        else if (hasBtReader()) {
            getBtReader().close();
        }

        if (config.posDev == OurConfig.POS_TENCENT_LOC) {
            getTencentLoc().connect();
            getTencentLoc().openGPS();
        }
        else if (hasTencentLoc()) {
            getTencentLoc().close();
        }

        if (config.posDev == OurConfig.POS_INTERNAL_GPS) {
            getGpsReader().connect(false);
            getGpsReader().openGPS();
        }
        else if (hasGpsReader()) {
            getGpsReader().close();
        }

        if (config.posDev == OurConfig.POS_WIFI_DEVICE) {
            OurJni.n_startWIFI(config.wifiHost, config.wifiPort);
            OurJni.n_pauseWIFI(false);
        }
        else {
            OurJni.n_stopWIFI();
        }
    }

    ConnectivityManager connManager = null;
    ConnectivityManager.NetworkCallback netCallback = null;
    void registerNetworkCB() {
        // Network.getNetworkHandle needs API 23. On older systems nothing is registered and the
        // native Wi-Fi network id is never set.
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                // Only Wi-Fi transport is requested, so the callbacks report Wi-Fi networks rather
                // than whatever network is the default.
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                NetworkRequest networkRequest = builder.build();

                netCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        super.onAvailable(network);
                        // The network handle goes to native code, and on loss 0 is passed instead.
                        // In both cases the Wi-Fi device connection is restarted if it is the
                        // selected source, so it picks up the change.
                        OurJni.n_setWifiNetId(network.getNetworkHandle());
                        if (config.posDev == OurConfig.POS_WIFI_DEVICE) {
                            OurJni.n_startWIFI(config.wifiHost, config.wifiPort);
                            OurJni.n_pauseWIFI(false);
                        }
                    }
                    @Override
                    public void onLost(Network network) {
                        super.onLost(network);
                        OurJni.n_setWifiNetId(0L);
                        if (config.posDev == OurConfig.POS_WIFI_DEVICE) {
                            OurJni.n_startWIFI(config.wifiHost, config.wifiPort);
                            OurJni.n_pauseWIFI(false);
                        }
                    }
                };
                // The request stays active until unregisterNetworkCB. If anything fails, both
                // fields are reset to null so unregistering later does nothing.
                connManager.requestNetwork(networkRequest, netCallback);
            } catch (Exception e) {
                connManager = null;
                netCallback = null;
            }
        }
    }

    void unregisterNetworkCB() {
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                if (connManager != null && netCallback != null) {
                    connManager.unregisterNetworkCallback(netCallback);
                }
            } catch (Exception e) {

            }
            // Cleared even if unregistering threw, so a repeated call is harmless.
            connManager = null;
            netCallback = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs on the main thread, so the CHECK_ON_MAINTHREAD message posted below is
        // handled only after onCreate returns, when singleton and config are set.
        uiActMgr.getInstance().register(this);

        createGlobalHandler();
        if (globalHandler != null) {
            globalHandler.sendEmptyMessage(CHECK_ON_MAINTHREAD);
        }

        NativeHelpers.setContext(this);

        singleton = this;

        // Loaded before registerNetworkCB because the network callbacks read config.posDev.
        config = new OurConfig();
        config.load();

        notices = new OurNotices(this);

        registerNetworkCB();
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated processes, so on devices this cleanup cannot
        // be relied on.
        unregisterNetworkCB();

        if (globalHandler != null) {
            // Setting the field to null also ends the 10 ms polling loop, because the
            // CHECK_ON_MAINTHREAD handler reschedules only while the field is set.
            globalHandler.removeCallbacksAndMessages(null);
            globalHandler = null;
        }

        if (appUpdate != null) {
            appUpdate.cleanUp();
            appUpdate = null;
        }

        if (tencentLoc != null) {
            tencentLoc.close();
            tencentLoc = null;
        }

        if (gpsReader != null) {
            gpsReader.close();
            gpsReader = null;
        }

        if (btReader != null) {
            btReader.close();
            btReader = null;
        }

        if (httpDownload != null) {
            // Only asks the worker to stop; it does not wait for it.
            httpDownload.requestStop();
            httpDownload = null;
        }

        super.onTerminate();
    }

    private static final int PAUSE_DEVICE = 0;
    private static final int UPDATE_CENTER_AND_SCALE = 3;
    private static final int SHOW_TOAST = 4;
    private static final int FINISH_HTTP_TASK = 5;
    private static final int CHECK_ON_MAINTHREAD = 10;
    private Handler globalHandler = null;
    public
    static void postUpdateCenterAndScale() {
        OurApp app = app();
        if (app == null || app.globalHandler == null) return;
        if (!app.globalHandler.hasMessages(UPDATE_CENTER_AND_SCALE)) {
            app.globalHandler.sendEmptyMessage(UPDATE_CENTER_AND_SCALE);
        }
    }
    /**
     * Can be called from any thread, because Handler.sendMessage queues to the main looper. The
     * message is silently dropped if the app or handler is not ready.
     */
    public static void postShowToast(String text) {
        Message message = new Message();
        message.what = SHOW_TOAST;
        message.obj = text;
        final OurApp app = app();
        if (app != null && app.globalHandler != null) {
            app.globalHandler.sendMessage(message);
        }
    }
    public static void postHttpTask(HttpTask task) {
        Message message = new Message();
        message.what = FINISH_HTTP_TASK;
        message.obj = task;
        final OurApp app = app();
        if (app != null && app.globalHandler != null) {
            app.globalHandler.sendMessage(message);
        }
    }
    /**
     * Guarded by the handler object's monitor. If the app or handler is missing, the getter
     * reports false and the setter does nothing.
     */
    private static boolean doingHttpTask = false;
    private static boolean isDoingHttpTask() {
        final OurApp app = app();
        if (app != null && app.globalHandler != null) {
            synchronized (app.globalHandler) {
                if (doingHttpTask) return true;
            }
        }
        return false;
    }
    private static void setDoingHttpTask(boolean doing) {
        final OurApp app = app();
        if (app != null && app.globalHandler != null) {
            synchronized (app.globalHandler) {
                doingHttpTask = doing;
            }
        }
    }
    /**
     * True while a finished task is being handled or one is still queued.
     */
    public static boolean hasHttpTask() {
        if (isDoingHttpTask()) return true;
        final OurApp app = app();
        if (app != null && app.globalHandler != null) {
            if (app.globalHandler.hasMessages(FINISH_HTTP_TASK)) return true;
        }
        return false;
    }
    void createGlobalHandler() {
        if (globalHandler != null) return;
        // Bound to the main looper, so every case runs on the UI thread whatever thread posted the
        // message.
        globalHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case PAUSE_DEVICE:
                    {
                        OurApp app = OurApp.app();
                        if (app != null) {
                            // Stops all position sources, pauses AIS and stops the native history
                            // queue.
                            app.pauseDeviceNow();
                            app.pauseAIS();
                        }
                        OurJni.n_hisQueueStop();
                    }
                    break;
                    case UPDATE_CENTER_AND_SCALE:
                    {
                        OurConfig config = OurApp.config();
                        if (config != null) {
                            config.updateScaleAndCenter();
                        }
                    }
                    break;
                    case SHOW_TOAST:
                    {
                        String text = (String)msg.obj;
                        if (!TextUtils.isEmpty(text)) {
                            OurApp app = OurApp.app();
                            if (app != null) {
                                app.showToast(text);
                            }
                        }
                    }
                    break;
                    case FINISH_HTTP_TASK:
                    {
                        // Once handleMessage runs, the message is no longer queued. This flag
                        // keeps hasHttpTask true while the install or URL open is in progress.
                        setDoingHttpTask(true);

                        // Only APP_UPDATE tasks are acted on, and the task URL is opened if
                        // installing the downloaded file fails.
                        HttpTask task = (HttpTask)msg.obj;
                        // Only APP_UPDATE tasks are acted on. If installing the downloaded file fails,
                        // the task URL is opened instead.
                        if (task != null && task.type == HttpTask.APP_UPDATE) {
                            OurApp app = OurApp.app();
                            if (app != null) {
                                if (!OurUtils.install(app,task.getDownloadFile())) {
                                    OurUtils.openUrl(app, task.url);
                                }
                            }
                        }

                        setDoingHttpTask(false);
                    }
                    break;
                    case CHECK_ON_MAINTHREAD:
                    {
                        OurJni.n_checkOnMainThread();

                        if (OurApp.this.globalHandler != null) {
                            // Reschedules itself 10 ms later, which forms a polling loop that
                            // lasts as long as the handler field is set.
                            OurApp.this.globalHandler.sendEmptyMessageDelayed(CHECK_ON_MAINTHREAD, 10);
                        }
                    }
                    break;
                }
            }
        };
    }
    /**
     * Removes every pending pause, including duplicates queued by repeated postPauseMsg calls.
     */
    public void removePauseMsg() {
        if (globalHandler == null) return;
        globalHandler.removeMessages(PAUSE_DEVICE);
    }
    /**
     * The delay is 20 * 60 * 1000 = 1,200,000 ms, or 20 minutes. A pause is scheduled when the
     * leaving activity is the top one, or when the top is neither OurActChart nor SearchActivity.
     * Leaving a secondary screen while the chart stays on top schedules nothing.
     */
    public void postPauseMsg(Activity act) {
        if (globalHandler == null) return;
        if (act == topAct) {
            globalHandler.sendEmptyMessageDelayed(PAUSE_DEVICE, 20 * 60 * 1000);
        }
        else if (topAct == null || !(topAct instanceof OurActChart || topAct instanceof SearchActivity)) {
            globalHandler.sendEmptyMessageDelayed(PAUSE_DEVICE, 20 * 60 * 1000);
        }
    }
    /**
     * Closes only readers that already exist. The Wi-Fi device is paused rather than stopped.
     */
    public void pauseDeviceNow() {
        if (hasBtReader()) {
            getBtReader().close();
        }
        if (hasTencentLoc()) {
            getTencentLoc().close();
        }
        if (hasGpsReader()) {
            getGpsReader().close();
        }
        OurJni.n_pauseWIFI(true);
    }

    /**
     * Returns 0 when the package lookup fails; getVersionName returns "" in that case.
     */
    public int getVersionCode() {
        int ver = 0;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo("com.evsabex.OurPilot", 0);
            ver = pInfo.versionCode;
        } catch (Exception e){
        }
        return ver;
    }
    public String getVersionName() {
        String name = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo("com.evsabex.OurPilot", 0);
            name = pInfo.versionName;
        } catch (Exception e){
        }
        return name;
    }

    /**
     * No-op if replay is already active. Live input, AIS and own-ship state are stopped and
     * cleared before native replay begins. The last entry of n_getAllHDBs becomes the default
     * choice (with three entries, index 2), and the start time is reset to 00:00.
     */
    public void replayBegin() {
        if (config.replayMode) return;

        OurJni.n_cancelTargetPoint();
        pauseAIS();
        pauseDeviceNow();
        OurJni.n_hisQueueStop();
        OurJni.n_clearAIS();
        OurJni.n_resetOwnShip();
        OurJni.n_replayBegin();
        config.replayMode = true;
        config.replayManualPause = false;
        config.replayHDBs = OurJni.n_getAllHDBs();
        if (config.replayHDBs != null && config.replayHDBs.length > 0) {
            config.replayDb = config.replayHDBs[config.replayHDBs.length - 1];
        }
        else {
            config.replayDb = null;
        }
        config.replayHour = 0;
        config.replayMinute = 0;
    }

    /**
     * After leaving replay, live sources are restarted and the pending pause cancelled only when
     * OurActChart or SearchActivity is in front; otherwise they stay stopped.
     */
    public void replayEnd() {
        if (!config.replayMode) return;
        OurJni.n_cancelTargetPoint();
        OurJni.n_replayEnd();
        OurJni.n_clearAIS();
        OurJni.n_resetOwnShip();
        config.replayMode = false;
        config.replayManualPause=false;
        config.replayHDBs = null;
        config.replayDb = null;
        config.replayHour = 0;
        config.replayMinute = 0;

        if (topAct != null && (topAct instanceof OurActChart || topAct instanceof SearchActivity)) {
            OurJni.n_hisQueueStart();
            removePauseMsg();
            onUpdateAIS();
            onUpdateDevice();
        }
    }

    /**
     * Acts as a toggle. If native replay is running, it reports a finished run, resumes a paused
     * one, or pauses a running one and records the pause as manual. Otherwise it needs replayDb
     * chosen, opens it at replayHour:replayMinute, then resumes and starts playback.
     */
    public void replayStart() {
        if (OurJni.n_isReplayRunning()) {
            if (OurJni.n_isReplayFinished()) {
                showToast("回放已完毕");
            }
            else if (OurJni.n_isReplayPaused()) {
                OurJni.n_replayResume();
                config.replayManualPause = false;
            }
            else {
                OurJni.n_replayPause();
                config.replayManualPause = true;
            }
        }
        else {
            if (TextUtils.isEmpty(config.replayDb)) {
                showToast("请选择日期");
                return;
            }

            if (!OurJni.n_setReplayHDB(config.replayDb,config.replayHour,config.replayMinute)) {
                showToast("打开历史轨迹文件失败");
                return;
            }

            OurJni.n_replayResume();
            config.replayManualPause = false;
            OurJni.n_replayStart();
        }
    }

    /**
     * Stops playback and clears AIS and own-ship state, but config.replayMode stays true.
     */
    public void replayStop() {
        if (!config.replayMode) return;
        OurJni.n_cancelTargetPoint();
        OurJni.n_replayStop();
        OurJni.n_clearAIS();
        OurJni.n_resetOwnShip();
    }

    /**
     * Uses the same top-activity rule as postPauseMsg.
     */
    public void replayPause(Activity act) {
        if (!config.replayMode) return;
        if (act == topAct) {
            OurJni.n_replayPause();
        }
        else if (topAct == null || !(topAct instanceof OurActChart || topAct instanceof SearchActivity)) {
            OurJni.n_replayPause();
        }
    }
}
