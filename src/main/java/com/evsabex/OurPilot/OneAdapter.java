/*
 * A ListView adapter that draws each row as a single TextView, styled entirely by overridable
 * per-position getters: text, size in sp, text colour, background colour, plus one padding shared
 * by all rows. getView inflates resId only when the list passes no view to reuse, and keeps the
 * TextView in a ViewHolder stored as the view's tag. Every getter is called again on each bind, so
 * a recycled row is fully restyled for its new position. The base getCount returns 0, so a
 * subclass must override it together with getTextItem before any row appears.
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

/**
 * One-line list adapter whose defaults give an empty list. Text, size and colours come only from
 * the per-position getters, which subclasses replace.
 */
public class OneAdapter extends BaseAdapter {
    /**
     * Used only by getView, to get the LayoutInflater.
     */
    Context context;
    /**
     * Stays null until setPadding is first called, and getView tests it for null before each use.
     */
    Rect padding;
    /**
     * Row layout, inflated in getView. It must hold a TextView with the id txtFirst.
     */
    int resId = R.layout.one_item_sl;
    
    public OneAdapter(Context context) {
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
        // The id is the position itself, so ids change when rows move.
        return pos;
    }
    
    /**
     * Size is in sp, as applied in getView.
     */
    public float getTextSize(int pos) {
    	return 16f;
    }
    
    public int getTextColor(int pos) {
    	return Color.BLACK;
    }

    public String getTextItem(int pos) {
    	return null;
    }
    
    /**
     * Padding is applied only once set. Until then the layout's own padding stays.
     */
    public void setPadding(int left, int top, int right, int bottom) {
    	if (padding == null)
    		padding = new Rect();
    	
    	padding.set(left, top, right, bottom);
    }
    
    /**
     * 0 is a fully transparent background.
     */
    public int getBackColor(int pos) {
    	return 0;
    }
    
    /**
     * Caches the TextView so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView text;
    }
    
    @Override
    public View getView(int pos, View v, ViewGroup parent) {
        View view = v;
        ViewHolder holder;
        if (view == null) {
            // With a null parent the row is inflated detached; the list attaches it once getView
            // returns it.
            view = LayoutInflater.from(context).inflate(resId, null);
            holder = new ViewHolder();
            holder.text = (TextView)view.findViewById(R.id.txtFirst);
            view.setTag(holder);

        } else
            holder = (ViewHolder)view.getTag();
        
        // The sp unit makes the size follow the user's font scale as well as the density.
        holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, getTextSize(pos));
        holder.text.setTextColor(getTextColor(pos));
        // Once set, the padding is applied on every bind, so a later setPadding reaches all rows
        // as they are next bound.
        if (padding != null)
        	holder.text.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        String s = getTextItem(pos);
        // Null or empty text is set to "", so a recycled row never keeps the previous row's text.
        if (TextUtils.isEmpty(s))
        	holder.text.setText("");
        else
            holder.text.setText(s);

        // The background is set on every bind so a recycled row never keeps the colour of its
        // previous position.
        view.setBackgroundColor(getBackColor(pos));
        
        return view;
    }

}
