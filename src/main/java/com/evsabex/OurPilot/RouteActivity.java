/*
 * A route picker shown over a chart view. It lists native routes in a grid whose row 0 means "no
 * route". On creation it syncs the persisted routeName and routeReverse with the native selection,
 * highlights that route and locates it on the chart. Tapping a row cancels or selects a route
 * natively, and only on success updates the highlight, the title and the saved config. The reverse
 * button flips the active route, the ruler button opens RulerActivity, and gaining focus places
 * the scale bar and north arrow in millimetres.
 */
package com.evsabex.OurPilot;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

public class RouteActivity extends OurActChart {

	View titleBar;
	TextView txtSelected;
	RtsAdapter rtsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route);

    	// chartView, config and app are inherited fields, not declared in this class.
    	chartView = (ChartView) findViewById(R.id.chartview);
		titleBar = findViewById(R.id.titleBar);
		
		txtSelected = (TextView) findViewById(R.id.txtTitle);
		
		GridView lstRoute = (GridView) findViewById(R.id.lstRoute);
		TextView txtEmpty = (TextView) findViewById(R.id.txtEmpty);
		lstRoute.setEmptyView(txtEmpty);
		rtsAdapter = new RtsAdapter(this);
		int m1 = DensityUtil.dip2px(this, 1f);
		rtsAdapter.setPadding(m1*6, m1*4, m1*6, m1*4);	// 左右6，上下4
		rtsAdapter.routes = OurJni.n_getRoutes();
		
        String sSelRoute = OurJni.n_getRouteSelected();
        // The native selection is treated as authoritative: when it differs from the saved name,
        // both name and direction are overwritten and saved. TextUtils.equals also copes with null
        // on either side.
        if (!TextUtils.equals(sSelRoute, config.routeName)) {
            config.routeName = sSelRoute;
            config.routeReverse = OurJni.n_isRouteReversed();
            config.SaveString("RouteName", config.routeName);
            config.SaveBoolean("RouteReverse", config.routeReverse);
        }
		if (TextUtils.isEmpty(sSelRoute)) {
			txtSelected.setText("无航线");
			rtsAdapter.selected = 0;
		} else {
			txtSelected.setText(sSelRoute);
			int idx = OurUtils.getIndex(rtsAdapter.routes, sSelRoute);
			// The adapter's rows are shifted by one because of the leading no-route row. If the
			// name is not in the list, the highlight stays on its default row 0.
			if (idx >= 0) rtsAdapter.selected = idx + 1;
			OurJni.n_locateRoute();
		}
		lstRoute.setAdapter(rtsAdapter);

		OurButton btnBack = (OurButton) findViewById(R.id.btnBack);
		btnBack.setText("＜");
        btnBack.setBorder(false);
        btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}});

		OurButton btnReverse = (OurButton) findViewById(R.id.btnReverse);
		btnReverse.setText("反转");
		btnReverse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reversing needs a route recorded in config; the new direction is read back from
				// native code rather than toggled locally.
				if (TextUtils.isEmpty(config.routeName)) {
					app.showToast("还没有选择航线");
				} else {
					OurJni.n_reverseRoute();
					config.routeReverse = OurJni.n_isRouteReversed();
					config.SaveBoolean("RouteReverse", config.routeReverse);
					app.showToast("航线已经反转");
				}
			}});

		ImageButton btnRuler = (ImageButton) findViewById(R.id.btnRuler);
		btnRuler.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
            	Intent intent = new Intent(RouteActivity.this, RulerActivity.class);
            	startActivity(intent);
			}});

		lstRoute.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Guards against positions outside the adapter, including the case where the list
				// is empty.
				if (position >= 0 && position < rtsAdapter.getCount()) {
					String sRoute = "";
					// Row 0 leaves sRoute empty, which takes the cancel branch. That branch clears
					// both the native route and the saved name and direction.
					if (position > 0) sRoute = rtsAdapter.getTextItem(position);
					if (TextUtils.isEmpty(sRoute)) {
						rtsAdapter.selected = 0;
						rtsAdapter.notifyDataSetChanged();
						txtSelected.setText("无航线");
						OurJni.n_cancelRoute();
			            config.routeName = "";
			            config.routeReverse = false;
			            config.SaveString("RouteName", config.routeName);
			            config.SaveBoolean("RouteReverse", config.routeReverse);
						app.showToast("当前航线已取消");
					} else {
						// If native selection fails, the previous highlight, title and config are
						// left unchanged.
						if (OurJni.n_selectRoute(sRoute)) {
							app.cancelToast();
							rtsAdapter.selected = position;
							rtsAdapter.notifyDataSetChanged();
							txtSelected.setText(rtsAdapter.getTextItem(position));
				            config.routeName = sRoute;
				            config.routeReverse = OurJni.n_isRouteReversed();
				            config.SaveString("RouteName", config.routeName);
				            config.SaveBoolean("RouteReverse", config.routeReverse);
							OurJni.n_locateRoute();
						} else {
							app.showToast("选择航线失败");
						}
					}
				}
			}
		});
		
        // 色彩模式
        int cs = OurJni.n_getColorScheme();
        if (cs == OurJni.CS_DAY) {
			txtEmpty.setBackgroundColor(Color.argb(221, 250, 250, 250));
			lstRoute.setBackgroundColor(Color.argb(221, 250, 250, 250));
		} else if (cs == OurJni.CS_DUSK) {
			txtEmpty.setBackgroundColor(Color.argb(221, 80, 80, 80));
			lstRoute.setBackgroundColor(Color.argb(221, 80, 80, 80));
        } else {
			txtEmpty.setBackgroundColor(Color.argb(221, 48, 48, 48));
			lstRoute.setBackgroundColor(Color.argb(221, 48, 48, 48));
        }
        // The adapter uses this scheme value to choose row colours.
        rtsAdapter.cs = cs;
    }
    
    @Override
    protected void initChart() {
    	// Both navigation mode arguments are set to free mode, so the chart does not follow the
    	// vessel on this screen.
    	OurJni.n_setNaviMode(OurJni.Navi_FreeMode, OurJni.Navi_FreeMode);
    }

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Positions are only set when the window gains focus, since titleBar has its real height
		// by then. Pixel sizes are converted to millimetres through mmPerPixel.
		if (!hasFocus) return;
		
		// 标尺位置
		OurJni.n_setScalebarPos(DensityUtil.dip2px(app, 16f) * config.mmPerPixel / 2f,
				DensityUtil.dip2px(app, 106f) * config.mmPerPixel);
		OurJni.n_setNorthArrowPos(8f,
				titleBar.getHeight() * config.mmPerPixel + 12f);
		
		super.onWindowFocusChanged(hasFocus);
	}
}
