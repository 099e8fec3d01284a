/*
 * One search row, holding an MMSI and a name, parsed from a single "digits;name" string;
 * Integer.MAX_VALUE marks an unset MMSI.
 */
package com.evsabex.OurPilot;

import android.text.TextUtils;

public class SearchItem {

    public long mmsi = Integer.MAX_VALUE;
    public String name;

    public boolean isValid() {
        return (mmsi != Integer.MAX_VALUE && !TextUtils.isEmpty(name));
    }

    public boolean parse(String s) {
        // Reset first so that a failed parse leaves an item that isValid rejects.
        mmsi = Integer.MAX_VALUE;
        name = null;
        try {
            String[] array = s.split(";");
            if (array != null && array.length == 2 &&
                    TextUtils.isDigitsOnly(array[0]) && !TextUtils.isEmpty(array[1])) {
                mmsi = Long.parseLong(array[0]);
                name = array[1];
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }
}
