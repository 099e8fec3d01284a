/*
 * A chart screen for the ship view that lets the user board a tracked ship virtually and leave it
 * again. onCreate wires the buttons, applies the dusk or night colour styling and sends the user
 * to login if the app was not started. Each resume starts replay or the live history queue, resets
 * the chart mode and runs updateInfo once a second. cleanUp undoes this on pause and on destroy.
 * Boarding goes through setShipParams, then the setBoardShipVal dialog, then onBoardShip, which
 * checks the values, stores them in config and passes them to OurJni.
 */
package com.evsabex.OurPilot;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.TextView;

import com.evsabex.OurUI.uiActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

//本船界面类
public class ShipActivity extends uiActivity {
	/**
	 * Set before super.onCreate runs, and later used by the click handlers, updateInfo and
	 * cleanUp.
	 */
	OurApp app;
	OurConfig config;

	TextView txtHisNow;
	/**
	 * Created on the first replay tick in updateInfo and reused on every later tick, so the
	 * once-a-second update does not build new objects.
	 */
	private SimpleDateFormat hisNowFormat = null;
	private Date hisDate = null;

	ChartView chartView;
	PilotTaskBar taskBar;
	BottomBar bottomBar;
	ImageButton btnOnboard;

	@Override
	public void onUICreate() {
		// m_hostRoot is the view whose height showHost and hideHost switch between 63dp and 0.
		setContentView(R.layout.activity_ship);
		m_hostRoot = (RelativeLayout) findViewById(R.id.uiHostRoot);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		app = OurApp.app();
		config = OurApp.config();

		super.onCreate(savedInstanceState);

		chartView = (ChartView) findViewById(R.id.chartview);
		taskBar = (PilotTaskBar) findViewById(R.id.taskBar);
		btnOnboard = (ImageButton) findViewById(R.id.btnOnBoard);
		// When not aboard, a ready code of 0 opens the boarding dialog, 1 and 2 show a toast that
		// the ship was deleted or not updated for over a minute, and any other code does nothing.
		// When aboard, the click opens the exit dialog.
		btnOnboard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!OurJni.n_isOnBoard()) {
					int result = OurJni.n_isBoardReady();
					if (result == 0) {
						setShipParams();
						return;
					}

					if (1 == result)
						app.showToast("该船已删除，无法虚拟登船");
					else if (2 == result)
						app.showToast("该船超过1分钟未更新，无法虚拟登船");
				} else {
					saveShipParams();
				}
			}
		});
		// INVISIBLE hides the button but keeps its space in the layout.
		if (config.replayMode)
			btnOnboard.setVisibility(View.INVISIBLE);

		// The icon shows the native boarding state when the screen is created; the dialogs change
		// it after that.
		if (!OurJni.n_isOnBoard()) {
			btnOnboard.setImageResource(R.drawable.onboard);
		} else {
			btnOnboard.setImageResource(R.drawable.offboard);
		}

		OurButton btnBack = (OurButton) findViewById(R.id.btnBack);
		btnBack.setText("＜");
		btnBack.setBorder(false);
		btnBack.showBottomline(true);
		btnBack.setTextScale(0.3f);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 视距
		ImageButton btnRuler = (ImageButton) findViewById(R.id.btnRuler);
		btnRuler.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShipActivity.this,
						RulerActivity.class);
				ShipActivity.this.startActivity(intent);
			}
		});

		// 搜索
		ImageButton btnSearch = (ImageButton) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShipActivity.this,
						SearchActivity.class);
				// Tells SearchActivity which screen opened it.
				intent.putExtra("fromActivity", "ShipActivity");
				ShipActivity.this.startActivity(intent);
			}
		});

		bottomBar = (BottomBar) findViewById(R.id.bottomBar);
		txtHisNow = (TextView) findViewById(R.id.txtHisNow);

		// Only the dusk and night schemes restyle these views; any other value keeps the layout defaults.
		int nColorScheme = OurJni.n_getColorScheme();
		if (nColorScheme == OurJni.CS_DUSK) {
			txtHisNow.setBackgroundResource(R.drawable.corners_dusk_3dp);
			txtHisNow.setTextColor(0xFF888888);
			btnSearch.setBackgroundResource(R.drawable.corners_dusk_button);
		} else if (nColorScheme == OurJni.CS_NIGHT) {
			txtHisNow.setBackgroundResource(R.drawable.corners_night_3dp);
			txtHisNow.setTextColor(0xFF444444);
			btnSearch.setBackgroundResource(R.drawable.corners_night_button);
		}

		// onCreate has already wired every view by this point, so the redirect only ends this
		// screen after setup.
		if (!LoginActivity.appStarted) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Called once per second by the doUpdate runnable. The replay clock is shown only while replay
	 * mode is on and replay is running, and is hidden otherwise. Exceptions are swallowed, so the
	 * runnable still schedules the next tick.
	 */
	public void updateInfo() {
		try {
			bottomBar.invalidate();
			taskBar.invalidate();

			if (config.replayMode) {
				if (OurJni.n_isReplayRunning()) {
					if (this.hisDate == null) {
						this.hisDate = new Date();
					}
					if (this.hisNowFormat == null) {
						this.hisNowFormat = new SimpleDateFormat(
								"HH:mm:ss\nyyyy-MM-dd", Locale.getDefault());
					}
					// The native time is scaled by 1000 to get Date milliseconds. The long literal
					// keeps this from overflowing int: a value of 1,700,000,000 times 1000 does
					// not fit in 32 bits.
					this.hisDate.setTime(OurJni.n_getNow() * 1000L);
					this.txtHisNow.setText(this.hisNowFormat.format(this.hisDate));

					// Visibility is set only when it changes, which avoids a relayout every
					// second.
					if (this.txtHisNow.getVisibility() != View.VISIBLE)
						this.txtHisNow.setVisibility(View.VISIBLE);
				} else {
					if (this.txtHisNow.getVisibility() == View.VISIBLE)
						this.txtHisNow.setVisibility(View.GONE);
				}
			} else {
				if (this.txtHisNow.getVisibility() == View.VISIBLE)
					this.txtHisNow.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Runs on every resume, so free mode is set again whenever the screen comes back.
	 */
	protected void initChart() {
		// 模式调整
		OurJni.n_setNaviMode(OurJni.Navi_FreeMode, OurJni.Navi_FreeMode);
	}

	private Handler handler = null;
	private Runnable doUpdate = null;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Positions are converted from dp to mm with mmPerPixel. For example, with 16dp equal to
		// 32px and 0.1 mm per pixel, the scalebar x becomes 32 × 0.1 / 2 = 1.6.
		if (!hasFocus)
			return;
		// 调整比例尺
		OurJni.n_setScalebarPos(DensityUtil.dip2px(app, 16)
				* config.mmPerPixel / 2, DensityUtil.dip2px(app, 66)
				* config.mmPerPixel);
		// 调整指北针
		OurJni.n_setNorthArrowPos(8, DensityUtil.dip2px(app, 60)
				* config.mmPerPixel + 12);
		super.onWindowFocusChanged(hasFocus);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	protected void onResume() {
		super.onResume();
		// Paired with popAct in cleanUp.
		app.pushAct(this);

		// Replay resumes only if the user did not pause it by hand. Live mode restarts the history
		// queue and removes the pause message that cleanUp posted.
		if (config.replayMode) {
			if (!config.replayManualPause)
				OurJni.n_replayResume();
		} else {
			OurJni.n_hisQueueStart(); // 启动历史队列
			app.removePauseMsg();
			app.onUpdateAIS();
			app.onUpdateDevice();
		}

		initChart();
		updateInfo();

		// The null check stops a second loop from starting. cleanUp sets handler back to null, so
		// the next resume builds a new loop.
		if (handler == null) {
			handler = new Handler();
			doUpdate = new Runnable() {
				public void run() {
					updateInfo();
					handler.postDelayed(this, 1000);
				}
			};
			handler.postDelayed(doUpdate, 1000);
		}
	}

	/**
	 * Runs from both onPause and onDestroy. On the second call handler is already null, but the
	 * pause call and popAct still run again.
	 */
	protected void cleanUp() {
		if (handler != null) {
			handler.removeCallbacks(doUpdate);
			this.doUpdate = null;
			this.handler = null;
		}
		if (config.replayMode) {
			app.replayPause(this);
		} else {
			app.postPauseMsg(this);
		}
		app.popAct(this);
	}

	/**
	 * Builds the boarding dialog with five fields that share one input type. A positive length
	 * caps each field at that many characters. Each field is pre-filled only when its text is not
	 * empty.
	 */
	void setBoardShipVal(String title, int inputType, int length,
			String txtLength, String txtWidth, String txtLeft, String txtTrail,
			String txtDraught) {
		try {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);

			View v = LayoutInflater.from(this).inflate(R.layout.alertdlg_board,
					null);
			final EditText txtValL = (EditText) v.findViewById(R.id.lengthVal);
			txtValL.setSingleLine();
			txtValL.setInputType(inputType);
			final EditText txtValW = (EditText) v.findViewById(R.id.widthVal);
			txtValW.setSingleLine();
			txtValW.setInputType(inputType);
			final EditText txtValLeft = (EditText) v.findViewById(R.id.leftVal);
			txtValLeft.setSingleLine();
			txtValLeft.setInputType(inputType);
			final EditText txtValTrail = (EditText) v
					.findViewById(R.id.trailVal);
			txtValTrail.setSingleLine();
			txtValTrail.setInputType(inputType);
			final EditText txtValDraught = (EditText) v
					.findViewById(R.id.draughtVal);
			txtValDraught.setSingleLine();
			txtValDraught.setInputType(inputType);
			final CheckBox chkMerge = (CheckBox) v.findViewById(R.id.chkMerge);

			if (length > 0) {
				txtValL.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
						length) });
				txtValW.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
						length) });
				txtValLeft.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
						length) });
				txtValTrail.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
						length) });
				txtValDraught.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
						length) });
			}

			// The pre-filled text is fully selected, so typing replaces it.
			if (!TextUtils.isEmpty(txtLength)) {
				txtValL.setText(txtLength);

				String val = txtValL.getText().toString();
				if (!TextUtils.isEmpty(val))
					txtValL.setSelection(0, val.length());

			}

			if (!TextUtils.isEmpty(txtWidth)) {
				txtValW.setText(txtWidth);

				String val = txtValW.getText().toString();
				if (!TextUtils.isEmpty(val))
					txtValW.setSelection(0, val.length());
			}
			
			if (!TextUtils.isEmpty(txtLeft)) {
				txtValLeft.setText(txtLeft);

				String val = txtValLeft.getText().toString();
				if (!TextUtils.isEmpty(val))
					txtValLeft.setSelection(0, val.length());
			}

			if (!TextUtils.isEmpty(txtTrail)) {
				txtValTrail.setText(txtTrail);

				String val = txtValTrail.getText().toString();
				if (!TextUtils.isEmpty(val))
					txtValTrail.setSelection(0, val.length());
			}
			if (!TextUtils.isEmpty(txtDraught)) {
				txtValDraught.setText(txtDraught);

				String val = txtValDraught.getText().toString();
				if (!TextUtils.isEmpty(val))
					txtValDraught.setSelection(0, val.length());
			}

			builder.setView(v);
			
			// The merge option is offered only when a position device is set.
			if (config.posDev == OurConfig.POS_DEVICE_NONE)
				chkMerge.setVisibility(View.GONE);
			
			// The real OK listener is attached after show(), because getButton only returns the
			// button once the dialog is showing. This also keeps the dialog open when validation
			// fails, since a builder listener would always dismiss it.
			builder.setPositiveButton("确定", null);
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					app.showToast("取消虚拟登船");
					return;
				}
			});

			final AlertDialog alertDlg = builder.create();
			Window alertWindow = alertDlg.getWindow();
			if (alertWindow != null) {
				alertWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			}
			alertDlg.show();

			Button btnOK = alertDlg.getButton(AlertDialog.BUTTON_POSITIVE);
			btnOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Codes 1 and 2 only show a toast and leave the dialog open. A code of 0
					// updates the icon, dismisses the dialog and closes the screen.
					if (onBoardShip(txtValL, txtValW, 
									txtValLeft, txtValTrail, 
									txtValDraught)) {
						// 置虚拟 登船 成功
						int nResult = OurJni.n_setBoardShip(true,
								chkMerge.isChecked());
						if (nResult == 0) {
							app.showToast("虚拟登船成功");

							if (OurJni.n_isOnBoard()) {
								btnOnboard.setImageResource(R.drawable.offboard);
							} else {
								btnOnboard.setImageResource(R.drawable.onboard);
							}

							alertDlg.dismiss();
							finish();
						} else if (1 == nResult) {
							app.showToast("虚拟登船失败，该船已删除");
						} else if (2 == nResult) {
							app.showToast("虚拟登船失败，该船已超过1分钟未更新");
						}
					}
				}
			});

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// 登船
	boolean onBoardShip(EditText txtL, 		EditText txtW,
						EditText txtLeft, 	EditText txtTrail,
						EditText txtDraught) {
		// Each field is parsed as a float, multiplied by 10 and rounded to whole tenths. An empty
		// field counts as 0. A parse error returns false with no toast. Each value must be at
		// least 0 and below its bound: length 10220, width 1260, left 630, trail 5110, draught
		// 25500. For example, "122.45" becomes 1224.5, which rounds to 1225 and passes the length
		// check.
		String valStr = "";
		int len = 0;
		int wid = 0;
		int left = 0;
		int trail = 0;
		int draught = 0;

		valStr = txtL.getText().toString();
		if (TextUtils.isEmpty(valStr)) {
			len = 0;
		} else {
			try {
				len = Math.round(Float.parseFloat(valStr) * 10);
			} catch (Exception ex) {
				return false;
			}
		}

		if (len < 0) {
			app.showToast("输入船长非法");
			return false;
		}

		if (len >= 10220) {
			app.showToast("输入船长非法");
			return false;
		}

		valStr = txtW.getText().toString();
		if (TextUtils.isEmpty(valStr)) {
			wid = 0;
		} else {
			try {
				wid = Math.round(Float.parseFloat(valStr) * 10);
			} catch (Exception ex) {
				return false;
			}
		}

		if (wid < 0) {
			app.showToast("输入船宽非法");
			return false;
		}

		if (wid >= 1260) {
			app.showToast("输入船宽非法");
			return false;
		}

		valStr = txtLeft.getText().toString();
		if (TextUtils.isEmpty(valStr)) {
			left = 0;
		} else {
			try {
				left = Math.round(Float.parseFloat(valStr) * 10);
			} catch (Exception ex) {
				return false;
			}
		}

		if (left < 0) {
			app.showToast("输入左舷距非法");
			return false;
		}

		if (left >= 630) {
			app.showToast("输入左舷距非法");
			return false;
		}

		valStr = txtTrail.getText().toString();
		if (TextUtils.isEmpty(valStr)) {
			trail = 0;
		} else {
			try {
				trail = Math.round(Float.parseFloat(valStr) * 10);
			} catch (Exception ex) {
				return false;
			}
		}

		if (trail < 0) {
			app.showToast("输入船尾距非法");
			return false;
		}

		if (trail >= 5110) {
			app.showToast("输入船尾距非法");
			return false;
		}

		valStr = txtDraught.getText().toString();
		if (TextUtils.isEmpty(valStr)) {
			draught = 0;
		} else {
			try {
				draught = Math.round(Float.parseFloat(valStr) * 10);
			} catch (Exception ex) {
				return false;
			}
		}

		if (draught < 0) {
			app.showToast("输入吃水非法");
			return false;
		}

		if (draught >= 25500) {
			app.showToast("输入吃水非法");
			return false;
		}

		// Nothing is saved or sent until all five values pass, so a rejected entry leaves config
		// unchanged.
		config.SaveInt("Length", len);
		config.SaveInt("Width", wid);
		
		config.SaveInt("Left", left);
		config.SaveInt("Trail", trail);
		
		config.length = len;
		config.width = wid;
		
		config.left = left;
		config.trail = trail;

		config.draught = draught;
		config.SaveInt("Draught", config.draught);
		
		OurJni.n_setOwnDraught(config.draught);

		// A successful entry always turns the manual flag on.
		config.manual = true;
		config.SaveBoolean("Manual", config.manual);
		OurJni.n_setOwnManual(config.manual);

		OurJni.n_setOwnshipParams(len, wid, left, trail);
		return true;
	}
	
	/**
	 * The exit dialog's checkbox decides whether the manual flag stays on after leaving. Cancel
	 * does nothing.
	 */
	void saveShipParams() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("退出虚拟登船");

			View v = LayoutInflater.from(this).inflate(R.layout.alertdlg_exit,
					null);
			final CheckBox chkSave = (CheckBox) v.findViewById(R.id.chkSave);

			builder.setView(v);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (chkSave.isChecked())
								config.manual = true;
							else
								config.manual = false;

							// 退出虚拟登船
							OurJni.n_setBoardShip(false, false);

							// The icon is reset without checking n_isOnBoard, unlike the boarding
							// path.
							btnOnboard.setImageResource(R.drawable.onboard);

							config.SaveBoolean("Manual", config.manual);
							OurJni.n_setOwnManual(config.manual);
							app.showToast("已退出虚拟登船");
						}
					});

			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.create().show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Uses the selected ship's dimensions only when the array has exactly four entries, otherwise
	 * all are 0. Each 0 falls back to the stored config value. Values are in tenths, so 1225 is
	 * shown as 122.5. The 5-character limit fits that text.
	 */
	void setShipParams() {
		int[] selDim = OurJni.n_getSelDim();
		int selLength = 0;
		int selWidth = 0;
		int selLeft = 0;
		int selTrail = 0;
		if (selDim != null && selDim.length == 4) {
			selLength = selDim[0];
			selWidth = selDim[1];
			selLeft = selDim[2];
			selTrail = selDim[3];
		}

		int len = 0;
		int wid = 0;
		int left = 0;
		int trail = 0;

		if (selLength == 0) {
			len = config.length;
		} else {
			len = selLength;
		}

		if (selWidth == 0) {
			wid = config.width;
		} else {
			wid = selWidth;
		}
		
		if (selLeft == 0) {
			left = config.left;
		} else {
			left = selLeft;
		}

		if (selTrail == 0) {
			trail = config.trail;
		} else {
			trail = selTrail;
		}
		
		String sLen, sWid, sLeft, sTrail;
		sLen = OurUtils.formatDblDot1(len / 10.0);
		sWid = OurUtils.formatDblDot1(wid / 10.0);
		sLeft = OurUtils.formatDblDot1(left / 10.0);
		sTrail = OurUtils.formatDblDot1(trail / 10.0);

		int selDraught = OurJni.n_getSelDraught();
		// A draught of 0 from the selected ship also falls back to config.
		int draught = selDraught == 0 ? config.draught : selDraught;
		String sDraught = OurUtils.formatDblDot1(draught / 10.0);

		setBoardShipVal("", InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_DECIMAL, 5, sLen, sWid,
				sLeft, sTrail, sDraught);
	}

	@Override
	protected void onPause() {
		cleanUp();
		super.onPause();
	}

	public void onDestroy() {
		cleanUp();

		super.onDestroy();
	}

	@Override
	public void onUITimer() {
		if (chartView != null) {
			chartView.check();
		}
	}

	/**
	 * Returning true consumes the volume keys, so they zoom the chart instead of changing the
	 * volume.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			OurJni.n_zoomIn(2);
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			OurJni.n_zoomOut(2);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	//显示host
	public void showHost() {
		// A height above 0 means the host is already shown, so nothing is done.
		try {
			ViewGroup.LayoutParams params = m_hostRoot.getLayoutParams();
			if (params.height > 0)
				return;

			params.height = DensityUtil.dip2px(this, 63);
			m_hostRoot.setLayoutParams(params);
		} catch (Exception ex) {
		}
	}

	//隐藏host
	public void hideHost() {
		try {
			ViewGroup.LayoutParams params = m_hostRoot.getLayoutParams();
			// A height of 0 means the host is already hidden.
			if (params.height == 0)
				return;

			params.height = 0;
			m_hostRoot.setLayoutParams(params);
		} catch (Exception ex) {
		}
	}

	@Override
	public String getUIClass() {
		return "ShipActivity";
	}

}
