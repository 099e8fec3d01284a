/*
 * Lists Bluetooth devices keyed by address. addr_items maps each address to its index in items, so
 * duplicates are found without scanning. Items are only appended, or cleared together with the
 * map, which keeps those indexes valid. The selection is stored as an address and turned into a
 * row position in notifyDataSetChanged, and that position drives the highlight colours.
 */
package com.evsabex.OurPilot;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

class BtListAdapter extends OneAdapter {
    private ArrayList<BtItem> items;
    private HashMap<String, Integer> addr_items;
    private String selected_addr;
    private int selected_pos;

    @Override
    public int getBackColor(int pos) {
        if (selected_pos == pos)
            return Color.argb(0xdd, 0x33, 0x99, 0xff);
        else
            return Color.TRANSPARENT;
    }

    @Override
    public int getTextColor(int pos) {
        if (selected_pos == pos)
            return Color.WHITE;
        else
            return Color.BLACK;
    }

    @Override
    public float getTextSize(int pos) {
        return 18;
    }

    public BtListAdapter(Context context) {
        super(context);

        items = new ArrayList<BtItem>();
        addr_items = new HashMap<String, Integer>();

        selected_pos = -1;
    }

    /**
     * selected_pos keeps its old value until the next notifyDataSetChanged resolves it again.
     */
    public void clear() {
        items.clear();
        addr_items.clear();
    }

    /**
     * Returns true only when the list changed, either through a new address or a renamed entry, so
     * callers can skip refreshing. A null address is rejected, while a null name is stored as is.
     */
    public boolean add(String name, String addr) {
        if (addr == null)
            return false;

        Integer pos = addr_items.get(addr);
        if (pos != null) {
            BtItem item = (BtItem)getItem(pos);
            if (item != null) {
                if (!TextUtils.equals(item.name, name)) {
                    item.name = name;
                } else {
                    // 如果存在，则不必特别通知界面刷新
                    return false;
                }
            }
        } else {
            BtItem item = new BtItem();
            item.name = name;
            item.addr = addr;

            addr_items.put(addr, items.size());
            items.add(item);
        }

        return true;
    }

    public void setSelected(String addr) {
        selected_addr = addr;
    }

    /**
     * An address not in the list, including null, clears the highlight by setting -1.
     */
    private void updateSelected() {
        Integer pos = addr_items.get(selected_addr);
        if (pos != null)
            selected_pos = pos;
        else
            selected_pos = -1;
    }

    @Override
    public void notifyDataSetChanged() {
        updateSelected();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        if (position < 0 || position >= items.size())
            return null;

        return items.get(position);
    }

    @Override
    public String getTextItem(int position) {
        BtItem item = (BtItem)getItem(position);
        if (item != null)
            return item.getTitle();
        else
            return "";
    }
}
