/*
 * A distance-measuring screen over a chart. Points go to the native ruler through addPoint, and
 * the result read back from n_getRulerInfo is shown in the title text. The undo and clear buttons
 * edit the ruler and refresh the readout. Both the back button and the system back action clear
 * the native ruler before leaving. The chart runs in free navigation mode, and the scale bar sits
 * lower than on the route screen.
 */
package com.evsabex.OurPilot;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * 测距
 *
 */

public class RulerActivity extends OurActChart {

	View titleBar;
	TextView txtResult;

	// 添加测距点
	public void addPoint(int x, int y) {
		// x and y are passed unchanged to the native ruler, and the readout is refreshed
		// immediately.
		OurJni.n_addRulerPoint(x, y);
		updateInfo();
	}
	
	private void updateInfo() {
		double[] drs = OurJni.n_getRulerInfo();
		// Only a result of exactly three values is shown. Null or any other length falls back to
		// the zero text.
		if (drs != null && drs.length == 3) {
			StringBuilder s = new StringBuilder();
			// The first two values are shown in metres below 1000 and in nautical miles (divided
			// by 1852) from 1000 up. Example: 2778 becomes 1.5 before formatting, with the suffix
			// "M". The "m" suffix is dropped when the formatted value is "0".
			if (drs[0] < 1000) {
				String sDst = OurUtils.formatDblDot1(drs[0]);
				s.append(sDst);
				if (!sDst.equals("0")) s.append("m");
			} else {
				s.append(OurUtils.formatDblDot1(drs[0] / 1852.0) + "M");
			}
			s.append(", ");

			if (drs[1] < 1000) {
				String sDst = OurUtils.formatDblDot1(drs[1]);
				s.append(sDst);
				if (!sDst.equals("0")) s.append("m");
			} else {
				s.append(OurUtils.formatDblDot1(drs[1] / 1852.0) + "M");
			}
			// The third value is appended formatted but without a unit.
			s.append(", " + OurUtils.formatDblDot1(drs[2]));
			txtResult.setText(s.toString());
		} else {
			txtResult.setText("0, 0, 0");
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ruler);

    	chartView = (ChartView) findViewById(R.id.chartview);
		titleBar = findViewById(R.id.titleBar);
		txtResult = (TextView) findViewById(R.id.txtTitle);
		
		OurButton btnBack = (OurButton) findViewById(R.id.btnBack);
		btnBack.setText("＜");
        btnBack.setBorder(false);
        btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The ruler is cleared before finishing, so no measurement is left in native state
				// after this screen closes.
				OurJni.n_clearRuler();
				RulerActivity.this.finish();
			}});

		OurButton btnUndo = (OurButton) findViewById(R.id.btnUndo);
		btnUndo.setText("撤销");
		btnUndo.setTextScale(0.43f);
		btnUndo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OurJni.n_undoRuler();
				updateInfo();
			}});

		OurButton btnClear = (OurButton) findViewById(R.id.btnClear);
		btnClear.setText("清空");
		btnClear.setTextScale(0.43f);
		btnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OurJni.n_clearRuler();
				updateInfo();
			}});
	}
    
    @Override
    protected void initChart() {
    	OurJni.n_setNaviMode(OurJni.Navi_FreeMode, OurJni.Navi_FreeMode);
    }

	// 标尺和按钮位置
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (!hasFocus) return;
		
		// 标尺位置
		OurJni.n_setScalebarPos(DensityUtil.dip2px(app, 16f) * config.mmPerPixel / 2f,
				DensityUtil.dip2px(app, 6f) * config.mmPerPixel);
		OurJni.n_setNorthArrowPos(8f,
				titleBar.getHeight() * config.mmPerPixel + 12f);
		
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	public void onBackPressed() {
		// Same clearing as the on-screen back button, so leaving the screen either way gives the
		// same result.
		OurJni.n_clearRuler();
		super.onBackPressed();
	}
}
