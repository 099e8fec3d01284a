/*
 * Builds the settings screen and reacts to taps on its rows. onClick switches the position source,
 * flips option flags, opens sub-screens, or runs data actions. Each change writes a field on the
 * shared config object, saves it under a key with SaveInt or SaveBoolean, and often passes it to a
 * native OurJni call; the matching row is then redrawn by updateDevice, updateBool or
 * updateDownMode. The chart download mode uses a two-step dialog: onSingleSelect records the
 * picked index and onSingleValue commits it. importHisDB and exportHisDB copy track files between
 * the app files folder and external storage, skipping names the target folder already holds.
 */
package com.evsabex.OurPilot;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.evsabex.OurUI.uiActMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashSet;

/**
 * Registers itself as the click listener for every row in the layout, so all row taps go through
 * the one onClick switch.
 */
public class SettingsActivity extends OurActSts implements View.OnClickListener {
	/**
	 * View handles are looked up in onCreate and stay null until then, so the update methods must
	 * not run before onCreate has found them.
	 */
	TextView txtBtPlug, txtWifiPlug, txtSpaceName, txtDownMode;
	ImageView imgDeviceNone, imgTLoc, imgIGps, imgBtPlug, imgWifiPlug;
	ImageView imgCurveVecLine, imgDeadReckoning, imgAisEnabled;
	
	/**
	 * Picks the Bluetooth label. The name wins over the address, and a fixed not-set text is
	 * returned when both are null or empty. For example, an empty name with an address set gives
	 * the address.
	 */
	public static String getBtTitle(String addr, String name) {
		if (!TextUtils.isEmpty(name)) {
			return name;
		} else if (!TextUtils.isEmpty(addr)) {
			return addr;
		} else {
			return "未设置";
		}
	}
	
	/**
	 * Redraws the device rows from config. All five markers are first reset to unselected and then
	 * only the one for posDev is marked, so exactly one row shows as selected. A posDev value that
	 * matches no case falls back to marking the none row.
	 */
	public void updateDevice() {
		// BT
		txtBtPlug.setText(getBtTitle(config.btPlugAddr, config.btPlugName));
		// Wifi
		if (!TextUtils.isEmpty(config.wifiHost)) {
			// Host and port are joined with " : ". The port is shown only together with a
			// non-empty host.
			txtWifiPlug.setText(config.wifiHost + " : " + config.wifiPort);
		} else {
			txtWifiPlug.setText("未设置");
		}
		// Device
		imgDeviceNone.setImageResource(R.drawable.unselected);
		imgTLoc.setImageResource(R.drawable.unselected);
		imgIGps.setImageResource(R.drawable.unselected);
		imgBtPlug.setImageResource(R.drawable.unselected);
		imgWifiPlug.setImageResource(R.drawable.unselected);
		switch (config.posDev) {
		case OurConfig.POS_DEVICE_NONE:
			imgDeviceNone.setImageResource(R.drawable.selected);
			break;
		case OurConfig.POS_INTERNAL_GPS:
			imgIGps.setImageResource(R.drawable.selected);
			break;
		case OurConfig.POS_BT_DEVICE:
			imgBtPlug.setImageResource(R.drawable.selected);
			break;
		case OurConfig.POS_WIFI_DEVICE:
			imgWifiPlug.setImageResource(R.drawable.selected);
			break;
		case OurConfig.POS_TENCENT_LOC:
			imgTLoc.setImageResource(R.drawable.selected);
			break;
		default:
			imgDeviceNone.setImageResource(R.drawable.selected);
			break;
		}
	}
	
	/**
	 * Maps each of the three boolean settings onto an on or off switch image. It is called after
	 * every toggle in onClick so the switches match config.
	 */
	public void updateBool() {
		if (config.aisEnabled) {
			imgAisEnabled.setImageResource(R.drawable.setting_btn_on);
		} else {
			imgAisEnabled.setImageResource(R.drawable.setting_btn_off);
		}
		if (config.curveVecLine) {
			imgCurveVecLine.setImageResource(R.drawable.setting_btn_on);
		} else {
			imgCurveVecLine.setImageResource(R.drawable.setting_btn_off);
		}
		if (config.deadReckoning) {
			imgDeadReckoning.setImageResource(R.drawable.setting_btn_on);
		} else {
			imgDeadReckoning.setImageResource(R.drawable.setting_btn_off);
		}
	}
	
	/**
	 * Labels for the download-mode dialog, kept in the same order as DownMode_items_val so that
	 * index i in one array pairs with index i in the other.
	 */
	String[] DownMode_items = { "关闭", "区域", "全部" };
	int[] DownMode_items_val = { 0, 1, 2 };
	/**
	 * Index picked in the dialog. -1 means no pick, which onSingleValue's range check ignores. The
	 * llChartDown case seeds it with the current mode's index when the dialog opens.
	 */
	int DownMode_selected = -1;

	/**
	 * Shows the label for config.downMode. Any value other than 1 or 2, including 0 and unknown
	 * values, shows the first label.
	 */
	void updateDownMode() {
		try {
			if (config.downMode == 1) {
				txtDownMode.setText("区域");
			} else if (config.downMode == 2) {
				txtDownMode.setText("全部");
			} else {
				txtDownMode.setText("关闭");
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Looks up every row and attaches this activity as its listener, stores the views the update
	 * methods need, and then fills them from config.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		OurButton btnBack = (OurButton) findViewById(R.id.btnBack);
		btnBack.setText("\uFF1C");
		btnBack.setBorder(false);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { finish(); }
		});

		findViewById(R.id.llDeviceNone).setOnClickListener(this);
		imgDeviceNone = (ImageView) findViewById(R.id.imgDeviceNone);
		
		findViewById(R.id.llTLoc).setOnClickListener(this);
		imgTLoc = (ImageView) findViewById(R.id.imgTLoc);

		findViewById(R.id.llIGps).setOnClickListener(this);
		imgIGps = (ImageView) findViewById(R.id.imgIGps);
		
		findViewById(R.id.llBtPlug).setOnClickListener(this);
		imgBtPlug = (ImageView) findViewById(R.id.imgBtPlug);
		txtBtPlug = (TextView) findViewById(R.id.txtBtPlug);

		findViewById(R.id.llWifiPlug).setOnClickListener(this);
		imgWifiPlug = (ImageView) findViewById(R.id.imgWifiPlug);
		txtWifiPlug = (TextView) findViewById(R.id.txtWifiPlug);

		findViewById(R.id.llCurveVecLine).setOnClickListener(this);
		imgCurveVecLine = (ImageView) findViewById(R.id.imgCurveVecLine);
		
		findViewById(R.id.llDeadReckoning).setOnClickListener(this);
		imgDeadReckoning = (ImageView) findViewById(R.id.imgDeadReckoning);
		
		findViewById(R.id.llAisEnabled).setOnClickListener(this);
		imgAisEnabled = (ImageView) findViewById(R.id.imgAISEnabled);
		
		findViewById(R.id.llClearAis).setOnClickListener(this);
		
		findViewById(R.id.llOwnShip).setOnClickListener(this);
		findViewById(R.id.llOtherShip).setOnClickListener(this);
		findViewById(R.id.llAlarm).setOnClickListener(this);
		findViewById(R.id.llDisplaySetting).setOnClickListener(this);
		findViewById(R.id.llChartSetting).setOnClickListener(this);
		
		findViewById(R.id.llDataUpdate).setOnClickListener(this);
		findViewById(R.id.llDataReset).setOnClickListener(this);
		findViewById(R.id.llChangeWksp).setOnClickListener(this);
		findViewById(R.id.llExitLogin).setOnClickListener(this);

		findViewById(R.id.llReplay).setOnClickListener(this);
		findViewById(R.id.llImportHisDb).setOnClickListener(this);
		findViewById(R.id.llExportHisDb).setOnClickListener(this);

		findViewById(R.id.llAppUpdate).setOnClickListener(this);
		findViewById(R.id.llAbout).setOnClickListener(this);

		findViewById(R.id.llChartDown).setOnClickListener(this);
		txtDownMode = (TextView) findViewById(R.id.txtDownMode);
		
		txtSpaceName = (TextView) findViewById(R.id.txtSpaceName);
		// The space name is read from native code once, when the screen is created, and is not
		// refreshed while the screen stays open.
		txtSpaceName.setText(OurJni.n_getSpaceName());

		// These three calls need every view above to be found first; calling them earlier would
		// dereference null fields.
		updateDevice();
		updateBool();
		updateDownMode();

		// In replay mode the own-device, AIS and replay sections are hidden, so their rows cannot
		// be tapped during a replay.
		if (config.replayMode) {
			findViewById(R.id.llOwnDevice).setVisibility(View.GONE);
			findViewById(R.id.llAisData).setVisibility(View.GONE);
			findViewById(R.id.llReplayUI).setVisibility(View.GONE);
		}
	}
	
	/**
	 * One request code serves both the Bluetooth and the Wi-Fi screens. On return the device rows
	 * are redrawn whatever the result code is.
	 */
	static final int REQUEST_CODE_DEVICE = 0;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_DEVICE:
			updateDevice();
			break;
		default:
			break;
		}
	}

	/**
	 * Only records which row was picked in the download dialog. Nothing is saved until
	 * onSingleValue runs for the same dialog id.
	 */
	@Override
	void onSingleSelect(int index, int dlgId) {
		switch (dlgId) {
		case R.id.llChartDown:
			DownMode_selected = index;
			break;
		default:
			break;
		}
	}

	/**
	 * Commits the recorded pick: the index is mapped to its value, saved as DownMode, passed to
	 * native code, and the label is redrawn. The range check skips the -1 no-pick state and any
	 * out-of-range index. For example, index 2 saves mode 2 and shows the third label.
	 */
	@Override
	void onSingleValue(int dlgId) {
		switch (dlgId) {
		case R.id.llChartDown:
			if (DownMode_selected >= 0 && DownMode_selected < DownMode_items_val.length) {
				config.downMode = DownMode_items_val[DownMode_selected];
				config.SaveInt("DownMode", config.downMode);
				OurJni.n_setDownMode(config.downMode);
				updateDownMode();
			}
			break;
		}
	}

	/**
	 * Dispatches on the id of the tapped row. Every case works directly on the shared config and
	 * the native layer on the calling thread.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llDeviceNone: {
			// Does nothing when this source is already chosen, and is refused while boarded.
			// Otherwise the current device is paused and the native own-ship state reset before
			// the new posDev is saved and the rows redrawn.
			if (config.posDev != OurConfig.POS_DEVICE_NONE) {
				if (OurJni.n_isOnBoard()) { // 登船
					app.showToast("请先退出虚拟登船");
				} else {
					app.pauseDeviceNow();
					OurJni.n_resetOwnShip();
					config.posDev = OurConfig.POS_DEVICE_NONE;
					config.SaveInt("PosDev", config.posDev);
					updateDevice();
				}
			}
			break;
		}

		case R.id.llTLoc: {
			if (config.posDev != OurConfig.POS_TENCENT_LOC) {
				if (OurJni.n_isOnBoard()) { // 登船
					app.showToast("请先退出虚拟登船");
				} else {
					app.pauseDeviceNow();
					OurJni.n_resetOwnShip();
					app.getTencentLoc().resetOpenGPS();
					config.posDev = OurConfig.POS_TENCENT_LOC;
					config.SaveInt("PosDev", config.posDev);
					updateDevice();
				}
			}
			break;
		}

		case R.id.llIGps: {
			if (config.posDev != OurConfig.POS_INTERNAL_GPS) {
				if (OurJni.n_isOnBoard()) { // 登船
					app.showToast("请先退出虚拟登船");
				} else {
					app.pauseDeviceNow();
					OurJni.n_resetOwnShip();
					app.getGpsReader().resetOpenGPS();
					config.posDev = OurConfig.POS_INTERNAL_GPS;
					config.SaveInt("PosDev", config.posDev);
					updateDevice();
				}
			}
			break;
		}

		// Unlike the three options above, this runs even when Bluetooth is already the source, so
		// another device can be picked. posDev is saved before the picker opens, and the rows are
		// redrawn only in onActivityResult.
		case R.id.llBtPlug: {
			if (OurJni.n_isOnBoard()) { // 登船
					app.showToast("请先退出虚拟登船");
			} else {
				app.pauseDeviceNow();
				OurJni.n_resetOwnShip();
				config.posDev = OurConfig.POS_BT_DEVICE;
				config.SaveInt("PosDev", config.posDev);
				app.getBtReader().resetOpenBt();
				startActivityForResult(new Intent(this, BluetoothActivity.class), REQUEST_CODE_DEVICE);
			}
			break;
		}
		
		// Same flow as the Bluetooth case: posDev is saved first, and the rows refresh when
		// WifiPlugActivity returns through onActivityResult.
		case R.id.llWifiPlug: {
			if (OurJni.n_isOnBoard()) { // 登船
					app.showToast("请先退出虚拟登船");
			} else {
				app.pauseDeviceNow();
				OurJni.n_resetOwnShip();
				config.posDev = OurConfig.POS_WIFI_DEVICE;
				config.SaveInt("PosDev", config.posDev);
				startActivityForResult(new Intent(this, WifiPlugActivity.class), REQUEST_CODE_DEVICE);
			}
			break;
		}
		
		// Each toggle flips its flag, saves it under its key, pushes it to native code where a
		// setter exists, and then redraws all switches. AisEnabled has no native call in this
		// class.
		case R.id.llCurveVecLine: {
			config.curveVecLine = !config.curveVecLine;
			config.SaveBoolean("CurveVecLine", config.curveVecLine);
			OurJni.n_setCurveVecLine(config.curveVecLine);
			updateBool();
			break;
		}
		
		case R.id.llDeadReckoning: {
			config.deadReckoning = !config.deadReckoning;
			config.SaveBoolean("DeadReckoning", config.deadReckoning);
			OurJni.n_setDeadReckoning(config.deadReckoning);
			updateBool();
			break;
		}
		
		case R.id.llAisEnabled: {
			config.aisEnabled = !config.aisEnabled;
			config.SaveBoolean("AisEnabled", config.aisEnabled);
			updateBool();
			break;
		}
		
		// Clears AIS data in native code straight away, with no confirmation and no view change.
		case R.id.llClearAis: {
			OurJni.n_clearAIS();
			break;
		}
		
		case R.id.llOwnShip: {
			startActivity(new Intent(this, OwnShipActivity.class));
			break;
		}
		
		case R.id.llOtherShip: {
			startActivity(new Intent(this, OtherShipActivity.class));
			break;
		}
		
		case R.id.llAlarm: {
			startActivity(new Intent(this, AlarmActivity.class));
			break;
		}
		
		case R.id.llDisplaySetting: {
			startActivity(new Intent(this, DisplaySettingsActivity.class));
			break;
		}
		
		case R.id.llChartSetting: {
			startActivity(new Intent(this, ChartSettingsActivity.class));
			break;
		}
		
		// Asks native code for the data list; this class does nothing with the result.
		case R.id.llDataUpdate: {
			OurJni.n_requestList();
			break;
		}
		
		// Only the positive button acts. It calls n_resetData with false, while the workspace
		// change below passes true.
		case R.id.llDataReset: {
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(SettingsActivity.this);
			alt_bld.setIcon(R.drawable.ic_launcher).setTitle("重置数据").setMessage("将要删除全部本地数据，要继续吗？").
					setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							OurJni.n_resetData(false);
						}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,	int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = alt_bld.create();
			alert.show();
			break;
		}
		
		case R.id.llChangeWksp: {
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(SettingsActivity.this);
			alt_bld.setIcon(R.drawable.ic_launcher).setTitle("更换空间").setMessage("将要删除全部本地数据，要继续吗？").
					setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							OurJni.n_resetData(true);
							// After the native reset, every tracked activity is closed and
							// LoginActivity is started with appStarted cleared, which sends the
							// app back to login.
							uiActMgr.getInstance().finishAllActivity();
							LoginActivity.appStarted = false;
							Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
							startActivity(intent);
						}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,	int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = alt_bld.create();
			alert.show();
			break;
		}
		
		case R.id.llExitLogin: {
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(SettingsActivity.this);
			alt_bld.setIcon(R.drawable.ic_launcher).setTitle("注销账号").setMessage("将要重置数据并注销账号，要继续吗？").
					setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Clears the PrivacyAggrement flag in the CONFIG preferences. Any
							// failure there is swallowed so that logout still goes ahead.
							try {
								SharedPreferences sharedPref = OurApp.app().getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = sharedPref.edit();
								editor.putBoolean("PrivacyAggrement", false);
								editor.apply();
							} catch (Exception e) { }
							OurJni.n_exitLogin();
							uiActMgr.getInstance().finishAllActivity();
							LoginActivity.appStarted = false;
							Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
							startActivity(intent);
						}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,	int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = alt_bld.create();
			alert.show();
			break;
		}
		
		// Starts replay through the app object and closes settings. It is refused while boarded.
		case R.id.llReplay: {
			if (OurJni.n_isOnBoard()) {
				app.showToast("请先退出虚拟登船");
			} else {
				app.replayBegin();
				finish();
			}
			break;
		}
		
		// Does nothing in replay mode. The native history queue is stopped around importHisDB, and
		// importHisDB catches its own exceptions, so the restart after it still runs. Without
		// permission the system permission page opens, and the user must tap the row again after
		// granting.
		case R.id.llImportHisDb: {
			try {
				if (config.replayMode) {
					return;
				}
				if (XXPermissions.isGranted(this, Permission.MANAGE_EXTERNAL_STORAGE)) {
					OurJni.n_hisQueueStop();
					importHisDB();
					OurJni.n_hisQueueStart();
				} else {
					OurApp.postShowToast("当前没有外部存储权限，请开启权限后重新导入");
					XXPermissions.startPermissionActivity(this, new String[] { Permission.MANAGE_EXTERNAL_STORAGE });
				}
			} catch (Exception e) {
				OurApp.postShowToast("从外部存储导入轨迹文件失败");
			}
			break;
		}
		
		// Mirrors the import case with the same replay check, queue stop and restart, and
		// permission fallback.
		case R.id.llExportHisDb: {
			try {
				if (config.replayMode) {
					return;
				}
				if (XXPermissions.isGranted(this, Permission.MANAGE_EXTERNAL_STORAGE)) {
					OurJni.n_hisQueueStop();
					exportHisDB();
					OurJni.n_hisQueueStart();
				} else {
					OurApp.postShowToast("当前没有外部存储权限，请开启权限后重新导出");
					XXPermissions.startPermissionActivity(this, new String[] { Permission.MANAGE_EXTERNAL_STORAGE });
				}
			} catch (Exception e) {
				OurApp.postShowToast("导出轨迹文件到外部存储失败");
			}
			break;
		}
		
		case R.id.llAppUpdate: {
			app.getAppUpdate().check(true);
			break;
		}
		
		case R.id.llAbout: {
			startActivity(new Intent(this, AboutActivity.class));
			break;
		}
		
		// Opens the single-choice dialog with the current mode preselected. DownMode_selected is
		// seeded with that index, so confirming without a change keeps the same mode.
		case R.id.llChartDown: {
			int idx = OurUtils.getIndex(DownMode_items_val, config.downMode);
			DownMode_selected = idx;
			getSingleValue("海图下载", DownMode_items, idx, R.id.llChartDown);
			break;
		}
		}
	}
	
	/**
	 * 返回 root/EvsaBex.Pilot/hisdb 目录里的文件列表
	 */
	private File[] getHisDbFiles(File root) {
		// Returns null when root, its EvsaBex.Pilot folder or the hisdb folder is missing or is
		// not a folder. listFiles may also return null, and callers treat null as no files.
		if (root!=null && root.isDirectory()) {
			File evsaBex = new File(root, "EvsaBex.Pilot");
			if (evsaBex.isDirectory()) {
				File path = new File(evsaBex, "hisdb");
				if (path.isDirectory()) {
					return path.listFiles();
				}
			}
		}
		return null;
	}

	/**
	 * 返回应用目录下的hisdb目录，不存在时创建
	 */
	private String getCurHisDbDir() {
		// Unlike getHisDbFiles, this creates EvsaBex.Pilot and hisdb under the app files folder
		// when they are missing. The final isDirectory check returns null if mkdir of hisdb failed
		// or a plain file holds that name.
		File fileDir = getFilesDir();
		if (fileDir!=null && fileDir.isDirectory()) {
			File evsaBex = new File(fileDir, "EvsaBex.Pilot");
			if (!evsaBex.isDirectory()) {
				// Returns null if a plain file already holds the EvsaBex.Pilot name, or if the
				// folder cannot be created.
				if (evsaBex.exists() || !evsaBex.mkdir()) {
					return null;
				}
			}
			File path = new File(evsaBex, "hisdb");
			if (!path.exists()) {
				path.mkdir();
			}
			if (path.isDirectory()) {
				return path.getPath();
			}
		}
		return null;
	}
	
	/**
	 * 外部存储上的hisdb目录（旧版本），不存在时创建
	 */
	private String getOldHisDbDir() {
		// Same steps as getCurHisDbDir but rooted at external storage, the folder that import
		// reads from.
		File root = Environment.getExternalStorageDirectory();
		if (root!=null && root.isDirectory()) {
			File evsaBex = new File(root, "EvsaBex.Pilot");
			if (!evsaBex.isDirectory()) {
				// Returns null if a plain file already holds the EvsaBex.Pilot name, or if the
				// folder cannot be created.
				if (evsaBex.exists() || !evsaBex.mkdir()) {
					return null;
				}
			}
			File path = new File(evsaBex, "hisdb");
			if (!path.exists()) {
				path.mkdir();
			}
			if (path.isDirectory()) {
				return path.getPath();
			}
		}
		return null;
	}

	/**
	 * 文件复制
	 */
	private static void copyFileUsingFileChannels(File sourceFile, File destFile) throws IOException {
		// Copies the whole source in one transferFrom starting at position 0; FileOutputStream
		// truncates any existing destination. Both channels are closed in finally even when the
		// copy throws, and the exception is passed on to the caller.
		FileChannel source = null;
		FileChannel destination = null;
		try {
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			destination.transferFrom(source, 0, source.size());
		} finally {
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
		}
	}

	/**
	 * 从外部存储导入轨迹文件到应用目录
	 */
	private void importHisDB() {
		try {
			// Permission is checked again here, so external storage is read only when access is
			// granted.
			if (XXPermissions.isGranted(this, Permission.MANAGE_EXTERNAL_STORAGE)) {
				// cnt counts copied files and dup counts names skipped because the app folder
				// already has them.
				int cnt = 0;
				int dup = 0;
				
				// 外部存储里要导入的文件列表
				File[] srcList = getHisDbFiles(Environment.getExternalStorageDirectory());
				String dstPath;
				// When the external hisdb folder is missing or the app folder cannot be made,
				// nothing is copied but a count of 0 is still reported.
				if (srcList!=null && !TextUtils.isEmpty(dstPath = getCurHisDbDir())) {
					// 先从当前应用路径里获取已存在的文件列表
					HashSet<String> set = new HashSet<String>();
					// Matching is by file name only, so a file with the same name but different
					// content is still skipped as a duplicate.
					File[] dstList = getHisDbFiles(getFilesDir());
					if (dstList != null) {
						for (int i=0; i < dstList.length; i++) {
							if (dstList[i] == null) {
								continue;
							}
							String name = dstList[i].getName();
							set.add(name);
						}
					}
					// 遍历要导入的文件
					for (int i=0; i < srcList.length; i++) {
						if (srcList[i] == null) {
							continue;
						}
						String name = srcList[i].getName();
						// 判断是否重复了
						if (set.contains(name)) {
							dup++;
							continue;
						}
						
						try {
							copyFileUsingFileChannels(srcList[i], new File(dstPath, name));
							cnt++;
						} catch (Exception e) {
							// A part-copied file would be taken as a duplicate next time.
							new File(dstPath, name).delete();
						}
					}
				}

				// For example, 5 source files with 2 names already present give cnt 3 and dup 2,
				// so the message that includes the duplicate count is shown.
				if (dup > 0) {
					OurApp.postShowToast("共计导入" + cnt + "个文件\n重名文件有" + dup + "个");
				} else {
					OurApp.postShowToast("共计导入" + cnt + "个文件");
				}
			} else {
				OurApp.postShowToast("没有外部存储访问权限");
			}
		} catch (Exception e) {
			OurApp.postShowToast("从外部存储导入轨迹文件失败");
		}
	}
	
	/**
	 * 导出轨迹文件到外部存储
	 */
	private void exportHisDB() {
		// Mirror of importHisDB with source and target swapped: files go from the app files folder
		// to external storage.
		try {
			if (XXPermissions.isGranted(this, Permission.MANAGE_EXTERNAL_STORAGE)) {
				int cnt = 0;
				int dup = 0;
				
				// 当前应用目录里要导出的文件列表
				File[] srcList = getHisDbFiles(getFilesDir());
				String dstPath;
				// Export goes to EvsaBex.Pilot/hisdb on external storage, created if missing, which
				// is the same folder import reads from.
				if (srcList!=null && !TextUtils.isEmpty(dstPath = getOldHisDbDir())) {
					// 先从外部存储路径里获取已存在的文件列表，放到Set里便于比较
					HashSet<String> set = new HashSet<String>();
					// Reads the external folder that getOldHisDbDir has just made sure exists.
					File[] dstList = getHisDbFiles(Environment.getExternalStorageDirectory());
					if (dstList != null) {
						for (int i=0; i < dstList.length; i++) {
							if (dstList[i] == null) {
								continue;
							}
							String name = dstList[i].getName();
							set.add(name);
						}
					}
					// 遍历要导出的文件
					for (int i=0; i < srcList.length; i++) {
						if (srcList[i] == null) {
							continue;
						}
						String name = srcList[i].getName();
						// 判断是否重复了
						if (set.contains(name)) {
							dup++;
							continue;
						}
						
						try {
							copyFileUsingFileChannels(srcList[i], new File(dstPath, name));
							cnt++;
						} catch (Exception e) {
							// A part-copied file would be taken as a duplicate next time.
							new File(dstPath, name).delete();
						}
					}
				}

				// Same counts as import. A failed copy adds to neither cnt nor dup, so cnt plus
				// dup can be less than the number of source files.
				if (dup > 0) {
					OurApp.postShowToast("共计导出" + cnt + "个文件\n重名文件有" + dup + "个");
				} else {
					OurApp.postShowToast("共计导出" + cnt + "个文件");
				}
			} else {
				OurApp.postShowToast("没有外部存储访问权限");
			}
		} catch (Exception e) {
			OurApp.postShowToast("导出轨迹文件到外部存储失败");
		}
	}
	
}
