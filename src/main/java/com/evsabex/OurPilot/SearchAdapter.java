/*
 * List adapter that shows either the saved search history, backed by the same Vector the config
 * holds, or rows parsed from native search strings. In history mode with at least one entry, an
 * extra trailing row, clearHis, is added. getCount, getItem and getTextColor all find that row at
 * the position equal to items.size().
 */
package com.evsabex.OurPilot;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import java.util.Vector;

class SearchAdapter extends OneAdapter {

    // 此adapter是用来显示1、历史结果；2目标搜索结果。
    // 根据不同的用途来显示不同的内容。
    public boolean history = false;
    // 列表数据，为空时不显示任何项；历史列表时最后一项是“清空历史搜索”
    public Vector<SearchItem> items = null;

    // “清空历史搜索”项目，仅在历史搜索的最后一项显示
    public SearchItem clearHis;

    SearchAdapter(Context context) {
        super(context);
        clearHis = new SearchItem();
        clearHis.name = "清空历史搜索";
    }

    // 设置此为历史列表
    public void setHistory() {
        // Shares the config's history Vector rather than copying it, so later changes to the
        // history show after notifyDataSetChanged.
        history = true;
        OurConfig config = OurApp.config();
        items = config.searchHistory.items;
    }

    // 设置列表为ship查询解析结果
    // 查询结果为空时，列表为空
    public void setResult(String[] ss) {
        // Strings that are empty or fail SearchItem.parse are skipped. A null input, or one with
        // no usable entry, leaves items null, so the count is 0 and the list shows its empty view.
        items = null;
        history = false;
        if (ss == null)
            return;
        items = new Vector<SearchItem>();
        for (String s : ss) {
            if (TextUtils.isEmpty(s))
                continue;
            SearchItem item = new SearchItem();
            if (!item.parse(s))
                continue;
            items.add(item);
        }
        if (items.isEmpty())
            items = null;
    }

    @Override
    public int getCount() {
        if (items != null) {
            // For example, three history entries give four rows, the fourth being clearHis. Search
            // results never get the extra row.
            int count = items.size();
            // 历史列表且至少有一项时，显示的最后一项是“清空历史搜索”
            if (history && count > 0)
                count++;
            return count;
        } else
            return 0;
    }

    @Override
    public Object getItem(int position) {
        if (items != null) {
            int count = items.size();
            if (position >= 0 && position < count)
                return items.elementAt(position);
            // 历史列表且至少有一项时，显示的最后一项是“清空历史搜索”
            if (history && count > 0 && position == count)
                return clearHis;
            // 其他情况不应该有命中
            else
                return null;
        } else
            return null;
    }

    @Override
    public String getTextItem(int position) {
        Object o = getItem(position);
        if (o instanceof SearchItem) {
            SearchItem item = (SearchItem) o;
            return item.name;
        } else
            return null;
    }

    @Override
    public float getTextSize(int position) {
        return 18;
    }

    @Override
    public int getTextColor(int position) {
        // 非搜索历史列表，结果所有项都为深蓝色
        if (!history)
            return Color.rgb(10, 50, 128);
        // 此时为历史搜索列表
        if (items != null) {
            int count = items.size();
            // “清空历史搜索”项为深橙色
            if (count > 0 && position == count)
                return Color.rgb(128, 50, 10);
        }
        // 其它项均为深灰色
        return Color.DKGRAY;
    }
}
