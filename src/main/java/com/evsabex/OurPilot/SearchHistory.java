/*
 * Keeps the most recent ship picks, newest first and at most 20. It converts them to and from a
 * flat string of alternating MMSI and name fields joined by semicolons, which is saved in the
 * config.
 */
package com.evsabex.OurPilot;

import android.text.TextUtils;

import java.util.Vector;

// 本地保存最新查询记录，显示在最上层
public class SearchHistory {
    public Vector<SearchItem> items = new Vector<SearchItem>();

    // 插入目标到搜索历史
    public boolean add(SearchItem ship) {
        // An entry with the same MMSI and name is moved to the front rather than duplicated. Only
        // one match is removed, and the loop stops right after it.
        if (ship == null || !ship.isValid())
            return false;
        // 如果已有相同MMSI和名称的项则先删除
        for (SearchItem item : items) {
            if (item.mmsi == ship.mmsi && TextUtils.equals(item.name, ship.name)) {
                items.remove(item);
                break;
            }
        }
        // 历史条目上限时删除尾部项
        if (items.size() >= 20) {
            items.removeElementAt(items.size() - 1);
        }
        // 将当前项插入到首部，该项成为最新历史
        items.insertElementAt(ship, 0);
        return true;
    }

    // 拼接历史记录项到字符串格式
    public String toString() {
        boolean first = true;
        StringBuilder sb = new StringBuilder();
        for (SearchItem oi : items) {
            if (first) {
                first = false;
            } else
                sb.append(";");
            // For example, two items give text like 111;A;222;B, which parse reads back in the
            // same order.
            sb.append(oi.mmsi);
            sb.append(";");
            sb.append(oi.name);
        }
        return sb.toString();
    }

    // 解析历史搜索数据
    public boolean parse(String ss) {
        items.clear();
        if (TextUtils.isEmpty(ss))
            return false;
        try {
            String[] s = ss.split(";");
            // At most 40 fields, which is 20 pairs and matches the cap in add. An odd count, any
            // pair with a non-digit MMSI or empty name, or a number too large for long clears
            // everything and fails.
            if (s == null || (s.length % 2) != 0 || s.length > 40)
                return false;

            for (int i = 0; i < s.length / 2; i++) {
                if (!TextUtils.isDigitsOnly(s[2 * i]) || TextUtils.isEmpty(s[2 * i + 1])) {
                    items.clear();
                    return false;
                }
                SearchItem item = new SearchItem();
                item.mmsi = Long.parseLong(s[2 * i]);
                item.name = s[2 * i + 1];
                items.add(item);
            }
            return true;
        } catch (Exception e) {
            items.clear();
            return false;
        }
    }

}
