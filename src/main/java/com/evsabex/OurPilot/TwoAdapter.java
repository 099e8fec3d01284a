/*
 * Base list adapter that binds two text lines per row from the two_items layout. Size, colour,
 * text and row background come from per-position hooks, and each line can have optional shared
 * padding. As shown it reports no rows and null texts, so content comes only from overrides of
 * getCount and the item hooks. getView inflates or recycles the row, then applies the first line's
 * settings, the second line's, and the background in turn.
 */
package com.evsabex.OurPilot;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class TwoAdapter extends BaseAdapter {
    Context context;
    /**
     * Created on first use by the setters and applied to every row; while null, the layout's own
     * padding is left alone.
     */
    Rect firstPadding, secondPadding;
    
    public TwoAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int pos) {
        return null;
    }
    
    @Override
    public long getItemId(int pos) {
        return pos;
    }
    
    /**
     * Sizes are in sp because getView applies them with COMPLEX_UNIT_SP; the defaults are 12 for
     * the first line and 16 for the second.
     */
    public float getFirstSize(int pos) {
    	return 12f;
    }
    
    public int getFirstColor(int pos) {
    	return Color.BLACK;
    }

    public String getFirstItem(int pos) {
    	return null;
    }
    
    public void setFirstPadding(int left, int top, int right, int bottom) {
    	if (firstPadding == null)
    		firstPadding = new Rect();
    	
    	firstPadding.set(left, top, right, bottom);
    }
    
    public float getSecondSize(int pos) {
    	return 16f;
    }

    public int getSecondColor(int pos) {
    	return Color.BLACK;
    }
    
    public String getSecondItem(int pos) {
    	return null;
    }
    
    public void setSecondPadding(int left, int top, int right, int bottom) {
    	if (secondPadding == null)
    		secondPadding = new Rect();
    	
    	secondPadding.set(left, top, right, bottom);
    }
    
    /**
     * 0 is a fully transparent colour, so by default rows show whatever is behind them.
     */
    public int getBackColor(int pos) {
    	return 0;
    }
    
    class ViewHolder {
        TextView first;
        TextView second;
    }
    
    @Override
    public View getView(int pos, View v, ViewGroup parent) {
        View view = v;
        ViewHolder holder;
        // New rows are inflated without a parent and tagged with a holder; recycled rows reuse
        // that holder instead of looking the views up again.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.two_items, null);
            holder = new ViewHolder();
            holder.first = (TextView)view.findViewById(R.id.txtFirst);
            holder.second = (TextView)view.findViewById(R.id.txtSecond);
            view.setTag(holder);

        } else
            holder = (ViewHolder)view.getTag();
        
        // Size and colour are set on every bind because a recycled view keeps the previous row's
        // values.
        holder.first.setTextSize(TypedValue.COMPLEX_UNIT_SP, getFirstSize(pos));
        holder.first.setTextColor(getFirstColor(pos));
        if (firstPadding != null)
        	holder.first.setPadding(firstPadding.left, firstPadding.top, firstPadding.right, firstPadding.bottom);
        String s = getFirstItem(pos);
        // Null or empty text is written as an empty string, so a recycled row never shows stale
        // text.
        if (TextUtils.isEmpty(s))
        	holder.first.setText("");
        else
            holder.first.setText(s);
        
        holder.second.setTextSize(TypedValue.COMPLEX_UNIT_SP, getSecondSize(pos));
        holder.second.setTextColor(getSecondColor(pos));
        if (secondPadding != null)
        	holder.second.setPadding(secondPadding.left, secondPadding.top, secondPadding.right, secondPadding.bottom);
        s = getSecondItem(pos);
        if (TextUtils.isEmpty(s))
        	holder.second.setText("");
        else
            holder.second.setText(s);

        view.setBackgroundColor(getBackColor(pos));
        
        return view;
    }

}
