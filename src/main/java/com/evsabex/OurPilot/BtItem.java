/*
 * A Bluetooth device entry whose title is its name, or its address when the name is empty.
 */
package com.evsabex.OurPilot;

import android.text.TextUtils;

class BtItem {
    public String name;
    public String addr;

    public String getTitle() {
        if (!TextUtils.isEmpty(name))
            return name;
        return addr;
    }
}
