/*
 * Runs the main chart screen. It ties Android lifecycle, button and dialog events to the OurJni
 * chart engine and to the shared OurApp/OurConfig state. onCreate wires views, onResume restores
 * or resumes chart and replay state, and cleanUp (from onPause and onDestroy) saves the navigation
 * modes that initChart reads back on the next resume. Meeting mode sizes the host panel through
 * relocHostRoot and resizeHostRoot. Virtual boarding runs from the off-board button through
 * setShipParams, setBoardShipVal and onBoardShip. Replay dialogs pause playback, and onDismiss
 * resumes it. The byte[] methods take and return MessagePack maps.
 */
package com.evsabex.OurPilot;

import android.Manifest;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.evsabex.OurPilot.IIMP.LayerActivity;
import com.evsabex.OurUI.uiActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.msgpack.jackson.dataformat.MessagePackFactory;

public class MainActivity extends uiActivity implements View.OnClickListener, DialogInterface.OnDismissListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Size in pixels of m_hostRoot along the axis that changes with orientation: height in
     * portrait, width in landscape. It is 0 while meeting mode is off. relocHostRoot sets it and
     * resizeHostRoot adjusts it, and resizing only happens while it is above 0.
     */
    public int hostSize = 0;

    OurApp app;
    OurConfig config;
    public UIManager ui;
    ChartView chartView;
    ImageButton btnOffBoard;


    /**
     * Shows or collapses the host panel from config.meetingEnabled. It changes only the height in
     * portrait or only the width in landscape. A saved size above 0 is used as is. Otherwise 60 mm
     * is converted to pixels and capped at 43% of the screen height in portrait or 50% of the
     * width in landscape. J2N is called even when the layout params or screen size were
     * unavailable and the size was left unchanged.
     */
    public void relocHostRoot(){
        final View  mettingMask = findViewById(R.id.btnMetting);//会议片区锁定标志
        boolean isPort = isPortrait(this);
        // While meeting mode is on, the btnMetting view is invisible and so cannot be tapped to
        // toggle it off. Back press and closeMeeting are the ways out.
        if( config.meetingEnabled ){
            mettingMask.setVisibility(View.INVISIBLE);
            int[] screen = getScreenResolution();
            ViewGroup.LayoutParams layParams = m_hostRoot.getLayoutParams();
            if( null != layParams && screen != null && screen.length == 3 ){
                if( isPort ){
                    int h = config.portraitDeputyScreenSize;
                    if( h <= 0 ) {
                        // Example: with mmPerPixel 0.1, 60 mm gives 600 px. On a 1200 px tall
                        // screen the cap is 516, so h becomes 516.
                        h = (int) (60 / config.mmPerPixel);
                        if (h > screen[1] * 0.43){
                            h = (int) (screen[1] * 0.43);
                        }
                    }
                    layParams.height = h;
                    hostSize = h;
                }else{
                    int w = config.landscapeDeputyScreenSize;
                    if( w <= 0 ) {
                        w = (int) (60 / config.mmPerPixel);
                        if (w > screen[0] * 0.5){
                            w = (int) (screen[0] * 0.5);
                        }
                    }
                    layParams.width = w;
                    hostSize = w;
                }
                m_hostRoot.setLayoutParams(layParams);
            }
            J2N("showDeputyScreen");
        }else{
            mettingMask.setVisibility(View.VISIBLE);
            // Only the axis for the current orientation is zeroed. The other dimension keeps
            // whatever the layout gave it.
            ViewGroup.LayoutParams layParams = m_hostRoot.getLayoutParams();
            if( layParams != null ){
                if( isPort ){
                    layParams.height = 0;
                }else{
                    layParams.width = 0;
                }
                hostSize = 0;
                m_hostRoot.setLayoutParams(layParams);
            }
            J2N("hideDeputyScreen");
        }
    }
    @Override
    public void onUICreate() {
        setContentView(R.layout.activity_main);
        m_hostRoot = (RelativeLayout) findViewById(R.id.uiHostRoot);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // app and config are assigned before super.onCreate, so they are already in place if the
        // base class calls back into this activity during creation.
        app = OurApp.app();
        config = OurApp.config();
        super.onCreate(savedInstanceState);
        chartView = (ChartView) findViewById(R.id.chartview);
        btnOffBoard = (ImageButton) findViewById(R.id.btnOffboard);
        btnOffBoard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When not on board, replay mode ignores the tap. Otherwise n_isBoardReady
                // decides: 0 opens the boarding dialog, and 1 and 2 only show a toast. Any other
                // code does nothing. When already on board, the tap opens the exit dialog.
                if (!OurJni.n_isOnBoard()) {
                    if (config.replayMode) {
                        return;
                    }
                    int boardCheck = OurJni.n_isBoardReady();
                    if (0 == boardCheck) {
                        setShipParams();
                    } else if (1 == boardCheck) {
                        app.showToast("该船不存在或已是本船，无法虚拟登船");
                    } else if (2 == boardCheck) {
                        app.showToast("该船超过1分钟未更新，无法虚拟登船");
                    }
                }else{
                    saveShipParams();
                }
            }
        });

        ui = new UIManager(this);

        // Without a started app session the screen hands over to LoginActivity and finishes. The
        // early return skips route restore and the bottomBar lookup, so bottomBar stays null,
        // while ui is already built.
        if( !LoginActivity.appStarted ){
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        // Restores the saved route. If the engine's reversed state differs from
        // config.routeReverse, one reverse call makes them match. It is never applied twice.
        if( OurJni.n_selectRoute(config.routeName) ){
            if( OurJni.n_isRouteReversed() != config.routeReverse ){
                OurJni.n_reverseRoute();
            }
        }

        // updateBottomBar checks bottomBar for null because it stays null until this line runs.
        bottomBar = (BottomBar) findViewById(R.id.bottomBar);
    }
    public BottomBar bottomBar;

    /**
     * Index chosen in the replay date list; -1 means nothing is chosen. onSingleSelect updates it
     * and onSingleValue bounds-checks it before use.
     */
    int RPDate_selected = -1;
    int RPSpeed_selected = -1;
    /**
     * Parallel arrays: the label at index i shows the speed value at the same index in
     * RPSpeed_items_val. Both must keep the same length and order.
     */
    String RPSpeed_items[] = { "1x", "2x", "4x", "8x", "16x", "32x", "64x", "128x" };
    int RPSpeed_items_val[] = { 1, 2, 4, 8, 16, 32, 64, 128 };
    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen with the app. cleanUp calls popAct to undo it.
        app.pushAct(this);
        ui.onColor();
        ui.onDispCat();
        // Location permission is requested only for the internal GPS and Tencent location sources.
        // A granted result needs no action, and exceptions from the request are swallowed.
        if( config.posDev == OurConfig.POS_INTERNAL_GPS || config.posDev == OurConfig.POS_TENCENT_LOC) {
            try {
                XXPermissions.with(this).permission(Manifest.permission.ACCESS_FINE_LOCATION).request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {

                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        // Denied location permission switches the position source to none and
                        // saves it, so the request is not repeated on every resume.
                        config.posDev = OurConfig.POS_DEVICE_NONE;
                        config.SaveInt("PosDev", config.posDev);
                    }
                });
            }catch(Exception e){
            }
        }
        // In replay mode playback resumes unless the user paused it by hand. In live mode history
        // queueing, AIS and device updates restart, and the GPS reader connects only for the
        // internal GPS source.
        if( config.replayMode ){
            if( !config.replayManualPause ){
                OurJni.n_replayResume();
            }
        } else{
            OurJni.n_hisQueueStart();
            app.removePauseMsg();
            app.onUpdateAIS();
            app.onUpdateDevice();
            if( config.posDev == OurConfig.POS_INTERNAL_GPS ){
                app.getGpsReader().connect(true);
            }
        }
        // initChart must run here because it reapplies the navigation modes that cleanUp stored in
        // config on the last pause.
        initChart();
        relocHostRoot();
        //定位选中的AIS船
        long targetShipId = OurJni.n_getAISSelected();
        // The values 0 and Integer.MAX_VALUE are not located. updateBottomBar tests the same
        // value, so keep the two in step.
        if (targetShipId != 0 && targetShipId!= Integer.MAX_VALUE) {
            J2N("locateAISSelected");
        }
    }
  /**
   * Shows the exit dialog for virtual boarding. Confirming stores the checkbox as the manual flag,
   * both in config and in the engine, and then leaves the boarded ship. Cancel leaves everything
   * unchanged.
   */
  void saveShipParams() {
    try {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle("退出虚拟登船");
        View mExitingDialog = LayoutInflater.from(this).inflate(R.layout.alertdlg_exit, null);
        final CheckBox save = (CheckBox) mExitingDialog.findViewById(R.id.chkSave);
        dlg.setView(mExitingDialog);

        dlg.setPositiveButton("确定", (dialog, which) -> {
                config.manual = save.isChecked();
                config.SaveBoolean("Manual", config.manual);
                OurJni.n_setOwnManual(config.manual);
                OurJni.n_setBoardShip(false, false);
                app.showToast("已退出虚拟登船");
        });

        dlg.setNegativeButton("取消", (dialog, which) -> {  });
        dlg.create().show();
    }catch( Exception e ){
        e.printStackTrace();
    }
  }

    @Override
    public void onClick(View v) {
        switch( v.getId() ){
            case R.id.btnNotice://航行通告
                if( OurJni.n_isNoticeHide() ){
                    app.showToast("航行通告已隐藏");
                }else if( OurJni.n_nextNotice() ){
                    chartView.lockFree();
                }else{
                    app.showToast("没有航行通告");
                }
                break;
            case R.id.btnAIS://AIS对象设置
                startActivity(new Intent(MainActivity.this,SearchActivity.class));
                break;
            case R.id.btnTPGoto://定位查询点
                if( !OurJni.n_locateTargetPoint() ){
                    app.showToast("目标点定位失败");
                }
                break;
            case R.id.btnTPCancel://取消查询点
                OurJni.n_cancelTargetPoint();
                break;
            case R.id.btnLayers://图层管理
                startActivity(new Intent(MainActivity.this,LayerActivity.class));
                break;
            case R.id.btnMetting://会议模式
                config.meetingEnabled = !config.meetingEnabled;
                relocHostRoot();
                break;
            case R.id.btnRuler://测距测向
                startActivity(new Intent(MainActivity.this,RulerActivity.class));
                break;
            case R.id.btnSettings://系统设置
                startActivity(new Intent(MainActivity.this,SettingsActivity.class));
                break;
            case R.id.btnLua://脚本设置
                startActivity(new Intent(MainActivity.this,LuaActivity.class));
                break;
            case R.id.btnRoute://航线设置
                startActivity(new Intent(MainActivity.this,RouteActivity.class));
                break;
            case R.id.btnColor:
                int idx = OurJni.n_getColorScheme();
                // Cycles the colour scheme through 0, 1 and 2. For example, 2 becomes 3 % 3 = 0.
                idx = ++idx %3;
                OurJni.n_setColorScheme(idx);
                ui.onColor();
                break;
            case R.id.btnDispCat://显示模式
                // Cycles the display category through 1, 2 and 3. Both 3 and any larger value wrap
                // to 1.
                int cat = OurJni.n_getDispCat() + 1;
                if( cat > 3 ){
                    cat = 1;
                }
                OurJni.n_setDispCat(cat);
                ui.onDispCat();
                break;
            case R.id.btnLocate://本船定位
                // Outside free mode, or in free mode when the previous mode is also free, this
                // centres on the own ship. Only when free mode was entered from another mode does
                // it restore that mode instead and show a toast naming it.
                int prevNaviMode = OurJni.n_getPrevNaviMode();
                int naviMode = OurJni.n_getNaviMode();
                if( naviMode != OurJni.Navi_FreeMode || naviMode == prevNaviMode ) {
                    if (!OurJni.n_locateOwnShip()) {
                        app.showToast("本船未定位");
                    }
                }else {
                    OurJni.n_setNaviMode(prevNaviMode, prevNaviMode);
                    ui.onNaviMode();
                    if( prevNaviMode == OurJni.Navi_NorthUp ){
                        app.showToast("真北向上");
                    }else if( prevNaviMode == OurJni.Navi_HeadUp ){
                        app.showToast("船首向上");
                    }else if( prevNaviMode == OurJni.Navi_CourseUp ){
                        app.showToast("航线向上");
                    }
                }
                break;
            case R.id.btnNaviMode://航向模式
                // naviMode and prevNaviMode were declared in the btnLocate case and share the
                // switch block's scope, so this case only assigns them. Moving either case out of
                // the switch needs new declarations. In free mode the cycle continues from the
                // mode used before free mode.
                naviMode = OurJni.n_getNaviMode();
                if( naviMode == OurJni.Navi_FreeMode ){
                    prevNaviMode = OurJni.n_getPrevNaviMode();
                    if( prevNaviMode != naviMode ) {
                        naviMode = prevNaviMode;
                    }
                }
                // Advances to the next mode number and wraps 3 back to 0. For example, mode 3
                // becomes 4 % 4 = 0.
                naviMode = ++naviMode%4;
                OurJni.n_setNaviMode(naviMode,naviMode);
                ui.onNaviMode();
                if( naviMode == OurJni.Navi_FreeMode ){
                    app.showToast("自由模式");
                    // With north locked, entering free mode also turns the chart back to north up.
                    if( config.northLocked ){
                        //锁定真北时复位为真北向上
                        OurJni.n_northUp();
                    }
                }else if( naviMode == OurJni.Navi_NorthUp ){
                    app.showToast("真北向上");
                }else if( naviMode == OurJni.Navi_HeadUp ){
                    app.showToast("船首向上");
                }else if( naviMode == OurJni.Navi_CourseUp ){
                    app.showToast("航线向上");
                }
                break;
            case R.id.btnRPStart:
                if( !config.replayMode ){
                    break;
                }
                app.replayStart();
                break;
            case R.id.btnRPClose:
                app.replayEnd();
                break;
            case R.id.btnRPTime:
                if( !config.replayMode ){
                    break;
                }
                // Playback pauses while the picker is open. onDismiss resumes it unless
                // replayManualPause is set, and onTimeSet applies a chosen time.
                OurJni.n_replayPause();
                TimePickerDialog tpd = new TimePickerDialog(MainActivity.this,MainActivity.this,config.replayHour,config.replayMinute,true);
                tpd.setOnDismissListener(MainActivity.this);
                tpd.show();
                break;
            case R.id.btnRPDate:
                if( !config.replayMode ){
                    break;
                }
                // Each list entry is the date derived from the history database name, followed by
                // the own ship name from that database when it has one. The current database is
                // preselected.
                if( config.replayHDBs == null || config.replayHDBs.length <= 0 ){
                    app.showToast("还没有历史轨迹");
                }else{
                    String items[] = new String[config.replayHDBs.length];
                    for( int i=0;i<config.replayHDBs.length;++i ){
                        items[i] =  OurUtils.hdbToDate(config.replayHDBs[i]);
                        String shipName = OurJni.n_getHisOwnName(config.replayHDBs[i]);
                        if( !TextUtils.isEmpty(shipName) ) {
                            items[i] += " " + shipName;
                        }
                    }
                    RPDate_selected = OurUtils.getIndex(config.replayHDBs,config.replayDb);
                    getSingleValue("选择日期",items,RPDate_selected, R.id.btnRPDate);
                }
                break;
            case R.id.btnRPSpeed:
                if( !config.replayMode ){
                    break;
                }
                // The current engine speed is looked up in the value array to preselect its label.
                RPSpeed_selected = OurUtils.getIndex(RPSpeed_items_val,OurJni.n_getReplaySpeed());
                getSingleValue("选择倍速",RPSpeed_items,RPSpeed_selected,R.id.btnRPSpeed);
                break;
        }
    }

    /**
     * Reapplies the navigation modes saved in config, then starts top-bar refreshing and calls
     * getHttpDownload. cleanUp stops the top-bar refresh again.
     */
    protected void initChart(){
        OurJni.n_setNaviMode(config.naviMode,config.prevNaviMode);
        ui.onNaviMode();
        ui.topbar.startUpdate();
        app.getHttpDownload();
    }

    /**
     * Runs from both onPause and onDestroy, so it can run twice for one screen. It pauses replay
     * or posts the live pause message, stops top-bar updates and copies the engine's navigation
     * modes into config for initChart.
     */
    protected void cleanUp(){
        if( config.replayMode ){
            app.replayPause(this);
        }else{
            app.postPauseMsg(this);
        }
        if( null != ui && ui.topbar != null ) ui.topbar.stopUpdate();
        config.naviMode = OurJni.n_getNaviMode();
        config.prevNaviMode = OurJni.n_getPrevNaviMode();
        app.popAct(this);
    }

    @Override
    protected void onPause(){
        cleanUp();
        super.onPause();
    }

    @Override
    public void onDestroy(){
        cleanUp();
        super.onDestroy();
    }

    /**
     * With meeting mode on, the first back press only closes the meeting panel. A later press then
     * goes to the default back handling.
     */
    public void onBackPressed(){
        if( config.meetingEnabled ){//退出会议状态
            config.meetingEnabled = false;
            relocHostRoot();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Only records the tapped row for the dialog named by act. Nothing is applied until the
     * positive button calls onSingleValue.
     */
    void onSingleSelect(int which,int act) {
        if( act == R.id.btnRPDate ){
            RPDate_selected = which;
        }else if( act == R.id.btnRPSpeed ){
            RPSpeed_selected = which;
        }
    }
    /**
     * Applies the recorded choice after range checks. Changing the date stops replay before
     * switching config.replayDb. Changing the speed sets the engine speed from the parallel value
     * array.
     */
    void onSingleValue(int act){
        if( !config.replayMode ) return;
        if( act == R.id.btnRPDate ){
            if( config.replayHDBs == null ) return;
            if( RPDate_selected < 0 || RPDate_selected >= config.replayHDBs.length ) return;
            app.replayStop();
            config.replayDb = config.replayHDBs[RPDate_selected];
        }else if( act == R.id.btnRPSpeed ){
            if( RPSpeed_selected < 0 || RPSpeed_selected >= RPSpeed_items_val.length ) return;
            OurJni.n_setReplaySpeed(RPSpeed_items_val[RPSpeed_selected]);
        }
    }
    /**
     * Shared by the date and speed pickers. act is the button id that later tells onSingleSelect
     * and onSingleValue which selection to use. Playback is paused first, and the dismiss listener
     * resumes it however the dialog closes.
     */
    void getSingleValue(String title, String items[],int def, final int act) {
        if( !config.replayMode ) return;
        OurJni.n_replayPause();
        AlertDialog ad = new AlertDialog.Builder(this)
                .setTitle(title)
                .setSingleChoiceItems(items, def, (dialog, which) -> onSingleSelect(which, act))
                .setPositiveButton("确认", (dialog, which) -> onSingleValue(act))
                .setNegativeButton("取消",null)
                .create();
        ad.setOnDismissListener(MainActivity.this);
        ad.show();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if( config.replayMode ){
            if( !config.replayManualPause ){
                OurJni.n_replayResume();
            }
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        if( !config.replayMode ) return;
        app.replayStop();
        config.replayHour = hour;
        config.replayMinute = minute;
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if( hasFocus ) {
            //检查应用更新
            if (!app.hasAppUpdate()) {
                app.getAppUpdate().check(false);
            }
            //设置比例尺与指北针位置
            int barHeight = DensityUtil.dip2px(app, 49);
            int startpos = DensityUtil.dip2px(app, 16);
            int npos = DensityUtil.dip2px(app, 60);
            if( isPortrait(this) ) {
                // In portrait the scale bar's vertical offset also includes 3 dp.
                int navigatorHeight = DensityUtil.dip2px(app, 3);
                OurJni.n_setScalebarPos(startpos * config.mmPerPixel / 2, (barHeight + navigatorHeight) * config.mmPerPixel);
            }else{
                OurJni.n_setScalebarPos(startpos * config.mmPerPixel / 2, barHeight * config.mmPerPixel);
            }
            OurJni.n_setNorthArrowPos(8, npos * config.mmPerPixel + 12);
            super.onWindowFocusChanged(true);
        }
    }
    @Override
    public void onUITimer(){
        if( null != chartView ) {
            chartView.check();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_UP://按下音量加键
                OurJni.n_zoomIn(1);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN://按下音量减键
                OurJni.n_zoomOut(1);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Leaves meeting mode like the back button does, but does nothing when meeting mode is already
     * off.
     */
    public void closeMeeting() {
        if (config.meetingEnabled) {//退出会议状态
            config.meetingEnabled = false;
            relocHostRoot();
        }
    }
    /**
     * Expects a MessagePack map with an integer "delta" in pixels. Without it, or with a delta of
     * 0, nothing changes. A value that Integer.valueOf cannot parse throws, and the exception is
     * swallowed. It always returns null.
     */
    public byte[] resizeHostRoot(byte[] args){//重置会议窗口大小
        if( hostSize > 0 && config.meetingEnabled ){
            try{
                int delta = 0;
                ObjectMapper mapper = new ObjectMapper(new MessagePackFactory());
                Map<String, Object> params = mapper.readValue(args, new TypeReference<Map<String, Object>>() {});
                if (params.containsKey("delta")) {
                    delta = Integer.valueOf(params.get("delta").toString());
                }
                if( delta == 0 ){
                    return null;
                }

                boolean isPort = isPortrait(this);
                int[] screen = getScreenResolution();
                ViewGroup.LayoutParams layParams = m_hostRoot.getLayoutParams();
                if( layParams != null && screen != null && screen.length == 3 ){
                    // The new size is clamped and then saved, so relocHostRoot uses it next time.
                    // The minimum is 36 mm in pixels, capped at 30% of the screen, and the maximum
                    // is 70%. Example in portrait: mmPerPixel 0.1 and height 1000 give a minimum
                    // of min(360, 300) = 300 and a maximum of 700. A size of 650 with delta 100
                    // becomes 700.
                    hostSize += delta;
                    if( isPort ){
                        //高度
                        int h1 = (int)(36/config.mmPerPixel);
                        if( h1 > (int)(screen[1]*0.3) ){
                            h1 = (int)(screen[1]*0.3);
                        }
                        int h2 = (int)(screen[1]*0.7);
                        if( hostSize < h1 ) hostSize = h1;
                        if( hostSize > h2 ) hostSize = h2;
                        layParams.height = hostSize;
                        config.portraitDeputyScreenSize = hostSize;
                        config.SaveInt("PortraitDeputyScreenSize",hostSize);
                    }else{
                        int w1 = (int)(36/config.mmPerPixel);
                        if( w1 > (int)(screen[0]*0.3) ){
                            w1 = (int)(screen[0]*0.3);
                        }
                        int w2 = (int)(screen[0]*0.7);
                        if( hostSize < w1 ) hostSize = w1;
                        if( hostSize > w2 ) hostSize = w2;
                        layParams.width = hostSize;
                        config.landscapeDeputyScreenSize = hostSize;
                        config.SaveInt("LandscapeDeputyScreenSize",hostSize);
                    }
                    m_hostRoot.setLayoutParams(layParams);
                }
            }catch (Exception e) {
            }
        }
        return null;
    }
    /**
     * The args are ignored. It returns a MessagePack map {"portrait": true|false} from the
     * inherited isPortrait check, or null if encoding fails.
     */
    public byte[] isPortrait(byte[] args) {//判断横屏竖屏
        try {
            ObjectMapper mapper = new ObjectMapper(new MessagePackFactory());
            Map<String, Object> params = new HashMap<String, Object>();//返回信息
            params.put("portrait", isPortrait(this));
            return mapper.writeValueAsBytes(params);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 修改本船信息
     */
    void setBoardShipVal( String title, int type, int len, String txtLength, String txtWidth, String txtLeft, String txtTrail, String txtDraught) {
        // Builds the boarding dialog with five fields that share the given input type and maximum
        // length. Prefilled text is fully selected so typing replaces it. The chkMerge choice is
        // passed to n_setBoardShip.
        try {
            final AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setTitle(title);
            View boardView = LayoutInflater.from(this).inflate(R.layout.alertdlg_board, null);
            final EditText lenghVal = (EditText) boardView.findViewById(R.id.lengthVal);
            lenghVal.setSingleLine();
            lenghVal.setInputType(type);
            final EditText widthVal = (EditText) boardView.findViewById(R.id.widthVal);
            widthVal.setSingleLine();
            widthVal.setInputType(type);
            final EditText leftVal = (EditText) boardView.findViewById(R.id.leftVal);
            leftVal.setSingleLine();
            leftVal.setInputType(type);
            final EditText trailVal = (EditText) boardView.findViewById(R.id.trailVal);
            trailVal.setSingleLine();
            trailVal.setInputType(type);
            final EditText draughtlVal = (EditText) boardView.findViewById(R.id.draughtVal);
            draughtlVal.setSingleLine();
            draughtlVal.setInputType(type);
            final CheckBox chkMerge = (CheckBox) boardView.findViewById(R.id.chkMerge);
            if( len > 0 ){
                lenghVal.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(len) });
                widthVal.setFilters(new InputFilter[] { new InputFilter.LengthFilter(len) });
                leftVal.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(len) });
                trailVal.setFilters(new InputFilter[] { new InputFilter.LengthFilter(len) });
                draughtlVal.setFilters(new InputFilter[] { new InputFilter.LengthFilter(len) });
            }
            if( !TextUtils.isEmpty(txtLength) ){
                lenghVal.setText(txtLength);
                String str = lenghVal.getText().toString();
                if( !TextUtils.isEmpty(str) ) lenghVal.setSelection(0, str.length());
            }
            if( !TextUtils.isEmpty(txtWidth) ){
                widthVal.setText(txtWidth);
                String str = widthVal.getText().toString();
                if( !TextUtils.isEmpty(str) ) widthVal.setSelection(0, str.length());
            }
            if( !TextUtils.isEmpty(txtLeft) ){
                leftVal.setText(txtLeft);
                String str = leftVal.getText().toString();
                if( !TextUtils.isEmpty(str) ) leftVal.setSelection(0, str.length());
            }
            if( !TextUtils.isEmpty(txtTrail) ){
                trailVal.setText(txtTrail);
                String str = trailVal.getText().toString();
                if( !TextUtils.isEmpty(str) ) trailVal.setSelection(0, str.length());
            }
            if( !TextUtils.isEmpty(txtDraught) ){
                draughtlVal.setText(txtDraught);
                String str = draughtlVal.getText().toString();
                if( !TextUtils.isEmpty(str) ) draughtlVal.setSelection(0, str.length());
            }
            dlg.setView(boardView);
            // The merge option is hidden when there is no position source.
            if (config.posDev == OurConfig.POS_DEVICE_NONE) {
                chkMerge.setVisibility(View.GONE);
            }
            // The positive button is given no listener here. Its listener is set after show, so
            // the dialog stays open when validation fails. getButton returns the button only after
            // show.
            dlg.setPositiveButton("确定", null);
            dlg.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            final AlertDialog dialog = dlg.create();
            Window window = dialog.getWindow();
            if (null != window) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
            dialog.show();
            Button button = dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onBoardShip(lenghVal, widthVal, leftVal, trailVal, draughtlVal)) {
                        // Return codes: 0 means boarded, and then the button icon is refreshed and
                        // the dialog closed. 1 and 2 show a toast and keep the dialog open. Any
                        // other value does nothing.
                        int ret = OurJni.n_setBoardShip(true, chkMerge.isChecked());
                        if (0 == ret) {
                            app.showToast("虚拟登船成功");
                            if( OurJni.n_isOnBoard() ){
                                btnOffBoard.setImageResource(R.drawable.offboard);
                            }else{
                                btnOffBoard.setImageResource(R.drawable.onboard);
                            }
                            dialog.dismiss();
                        } else if (1 == ret) {
                            app.showToast("虚拟登船失败，该船已删除");
                        } else if (2 == ret) {
                            app.showToast("虚拟登船失败，该船已超过1分钟未更新");
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Parses each field to tenths of a unit, rounded. For example, "12.34" gives 123.4, which
     * rounds to 123. An empty field counts as 0. Text that does not parse returns false without a
     * toast. Every check must pass before anything is saved, so a rejected entry leaves config and
     * the engine unchanged.
     */
    boolean onBoardShip(EditText edtLength0, EditText edtWidth0, EditText edtLeft0, EditText edtTrail0, EditText edtDraught0) {
        String strLength = edtLength0.getText().toString();
        int nLength;
        try {
            if (TextUtils.isEmpty(strLength)) {
                nLength = 0;
            } else {
                nLength = Math.round(Float.parseFloat(strLength) * 10);
            }
        } catch (Exception e) {
            return false;
        }
        // Upper limits in tenths: length below 10220, width below 1260, left below 630, trail
        // below 5110 and draught below 25500.
        if (nLength < 0) {
            app.showToast("输入船长非法");
            return false;
        } else if (nLength >= 10220) {
            app.showToast("输入船长非法");
            return false;
        }
        String strWidth = edtWidth0.getText().toString();
        int nWidth;
        try {
            if (TextUtils.isEmpty(strWidth)) {
                nWidth = 0;
            } else {
                nWidth = Math.round(Float.parseFloat(strWidth) * 10);
            }
        } catch (Exception e) {
            return false;
        }
        if (nWidth < 0) {
            app.showToast("输入船宽非法");
            return false;
        } else if (nWidth >= 1260) {
            app.showToast("输入船宽非法");
            return false;
        }
        String strLeft = edtLeft0.getText().toString();
        int nLeft;
        try {
            if (TextUtils.isEmpty(strLeft)) {
                nLeft = 0;
            } else {
                nLeft = Math.round(Float.parseFloat(strLeft) * 10);
            }
        } catch (Exception e) {
            return false;
        }
        if (nLeft < 0) {
            app.showToast("输入左舷距非法");
            return false;
        } else if (nLeft >= 630) {
            app.showToast("输入左舷距非法");
            return false;
        }
        String strTrail = edtTrail0.getText().toString();
        int nTrail;
        try {
            if (TextUtils.isEmpty(strTrail)) {
                nTrail = 0;
            } else {
                nTrail = Math.round(Float.parseFloat(strTrail) * 10);
            }
        } catch (Exception e) {
            return false;
        }
        if (nTrail < 0) {
            app.showToast("输入船尾距非法");
            return false;
        } else if (nTrail >= 5110) {
            app.showToast("输入船尾距非法");
            return false;
        }
        String strDraught = edtDraught0.getText().toString();
        int nDraught;
        try {
            if (TextUtils.isEmpty(strDraught)) {
                nDraught = 0;
            } else {
                nDraught = Math.round(Float.parseFloat(strDraught) * 10);
            }
        } catch (Exception e) {
            return false;
        }
        if (nDraught < 0) {
            app.showToast("输入吃水非法");
            return false;
        } else if (nDraught >= 25500) {
            app.showToast("输入吃水非法");
            return false;
        }
        // On success the values are saved to config and storage, the ship is marked manual, and
        // the draught, manual flag and dimensions are sent to the engine.
        config.SaveInt("Length", nLength);
        config.SaveInt("Width", nWidth);
        config.SaveInt("Left", nLeft);
        config.SaveInt("Trail", nTrail);
        config.length = nLength;
        config.width = nWidth;
        config.left = nLeft;
        config.trail = nTrail;
        config.draught = nDraught;
        config.SaveInt("Draught", config.draught);
        OurJni.n_setOwnDraught(config.draught);
        config.manual = true;
        config.SaveBoolean("Manual", config.manual);
        OurJni.n_setOwnManual(config.manual);
        OurJni.n_setOwnshipParams(nLength, nWidth, nLeft, nTrail);
        return true;
    }
    /**
     * Prefills the boarding dialog from the selected ship's dimensions. A null array, or one not
     * exactly 4 long, leaves all four dimensions at 0. Any dimension or draught that is 0 falls
     * back to config. Values are tenths shown with one decimal, so 1234 becomes "123.4".
     */
    void setShipParams() {
        int length = 0, width = 0, left = 0, trail = 0;
        int[] dim = OurJni.n_getSelDim();
        if (null != dim && dim.length == 4) {
            length = dim[0];
            width = dim[1];
            left = dim[2];
            trail = dim[3];
        }
        if (0 == length) length = config.length;
        if (0 == width) width = config.width;
        if (0 == left) left = config.left;
        if (0 == trail) trail = config.trail;
        String strLength0 = OurUtils.formatDblDot1(length / 10.0);
        String strWidth0 = OurUtils.formatDblDot1(width / 10.0);
        String strLeft0 = OurUtils.formatDblDot1(left / 10.0);
        String strTrail0 = OurUtils.formatDblDot1(trail / 10.0);
        int draught = OurJni.n_getSelDraught();
        if (0 == draught) draught = config.draught;
        String strDraught0 = OurUtils.formatDblDot1(draught / 10.0);
        // The 5-character limit allows text such as "123.4" but not "1000.5", even though
        // onBoardShip accepts lengths up to 1021.9.
        setBoardShipVal("", InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER, 5, strLength0, strWidth0, strLeft0, strTrail0, strDraught0);
    }
    //更新我的船舶按钮
    public void updateOffBoardButton() {
        // On board, the button always shows the off-board icon. Off board, it is hidden in replay
        // mode and shown with the on-board icon only when n_isBoardReady returns 0.
        if (!OurJni.n_isOnBoard()) {
            if( config.replayMode ){
                btnOffBoard.setVisibility(View.INVISIBLE);
                return;
            }
            int nBoardReady = OurJni.n_isBoardReady();
            if (0 == nBoardReady) {
                btnOffBoard.setVisibility(View.VISIBLE);
                btnOffBoard.setImageResource(R.drawable.onboard);
            } else {
                btnOffBoard.setVisibility(View.INVISIBLE);
            }
        } else {
            btnOffBoard.setVisibility(View.VISIBLE);
            btnOffBoard.setImageResource(R.drawable.offboard);
        }
    }
    //更新底部栏的按钮
    public void updateBottomBar(){
        if( bottomBar ==null ) return;
        if( config.meetingEnabled ){
            if( OurJni.n_getAISSelected()== Integer.MAX_VALUE ){
                if( bottomBar.getVisibility() == View.VISIBLE ){
                    bottomBar.setVisibility(View.INVISIBLE);
                    J2N("removeOthLst");
                }
            }else{
                if( bottomBar.getVisibility() != View.VISIBLE ){
                    bottomBar.setVisibility(View.VISIBLE);
                    J2N("addOthLst");
                }
                bottomBar.invalidate();
            }
        }else{
            if( bottomBar.getVisibility() == View.VISIBLE ){
                bottomBar.setVisibility(View.INVISIBLE);
                J2N("removeOthLst");
            }
        }
    }

    //底部栏的按钮的高度
    public byte[] getBottomBarHeight(byte[] args) {
        try {
            ObjectMapper mapper = new ObjectMapper(new MessagePackFactory());
            Map<String,Object> params = new HashMap<String, Object>();//返回信息
            params.put("h", DensityUtil.dip2px(app, 63));
            return mapper.writeValueAsBytes(params);
        } catch (Exception e) {
            return null;
        }
    }

    public void gotoShipActivity(){
        Intent intent = new Intent(MainActivity.this, ShipActivity.class);
        startActivity(intent);
    }

    @Override
    public String getUIClass() {
        return "MainActivity";
    }


}
