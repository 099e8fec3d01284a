/*
 * Backs the route grid. It puts a synthetic "no route" entry at position 0 ahead of the route
 * names, and colours the selected row according to the colour scheme value cs (0, 1 or other).
 */
package com.evsabex.OurPilot;

import android.content.Context;
import android.graphics.Color;

/**
 * 航线列表的Adapter
 *
 */

class RtsAdapter extends OneAdapter {
	public int cs = 0;  		// 色彩模式
	public int selected;
	public String[] routes = null;
	
	public RtsAdapter(Context context) {
		super(context);
		resId = R.layout.one_item_sl;
	}
	
	@Override
	public int getCount() {
		// A null or empty route array yields zero rows, so the no-route row is hidden and the
		// empty view shows. Example: 3 routes give 4 rows.
		return (routes != null && routes.length > 0) ? routes.length + 1 : 0;
	}

	@Override
	public Object getItem(int position) {
		if (position < 0 || position >= getCount()) return null;
		// Position n above 0 maps to routes[n-1], so position 2 returns routes[1].
		return position == 0 ? "无航线" : routes[position-1];
	}
	
	@Override
	public String getTextItem(int position) {
		return (String) getItem(position);
	}

	@Override
	public int getBackColor(int position) {
        if (position == selected) {
            if (cs == 0)
            	return Color.argb(221, 51, 153 , 255);
            else if (cs == 1)
            	return Color.argb(221, 25, 70 , 128);
            else 
            	return Color.argb(221, 10, 30 , 60);
        } else {
        	// Rows that are not selected get the same translucent grey in every scheme.
        	return Color.argb(48, 128, 128 , 128);
        }
	}

	@Override
	public int getTextColor(int position) {
        if (position == selected) {
            if (cs == 0)
            	return Color.WHITE;
            else if (cs == 1)
            	return Color.GRAY;
            else 
            	return Color.DKGRAY;
        } else {
	    	if (position == 0) 
	        	return Color.rgb(255, 97 , 3);	// 橘红色
	        else {
	            if (cs == 0)
	            	return Color.BLACK;
	            else 
	            	return Color.GRAY;
	        }
        }
	}

	@Override
	public float getTextSize(int position) {
    	return 18;
	}

}
