/*
 * Routes named calls between native code and activities. N2J finds the registered uiActivity by id
 * and calls its public method of that name by reflection, with or without a byte[] argument, while
 * J2N passes named calls to native code through uiJni.
 */
package com.evsabex.OurUI;

public class uiChannel {
    public static byte[] N2J(int uiId,final String func,byte[] msg) {
        com.evsabex.OurUI.uiActivity act = com.evsabex.OurUI.uiActMgr.getInstance().getUIAct(uiId);
        if (act==null) return null;
        try {
            // getMethod finds only public methods, so private helpers such as addOrUpdateEditor
            // cannot be reached from here.
            java.lang.reflect.Method m = act.getClass().getMethod(func, byte[].class);
            Object resu = m.invoke(act, (Object)msg);
            // A missing method, a thrown exception or a result that is not a byte[] all yield
            // null.
            if (resu!=null && (resu instanceof byte[])) return (byte[])resu; else return null;
        } catch (Exception e) { return null; }
    }
    public static void N2J(int uiId,final String func) {
        com.evsabex.OurUI.uiActivity act = com.evsabex.OurUI.uiActMgr.getInstance().getUIAct(uiId);
        if (act==null) return;
        try {
            java.lang.reflect.Method m = act.getClass().getMethod(func);
            m.invoke(act);
        } catch (Exception ignored) { }
    }
    public static void J2N(int uiId,final String func) {
        com.evsabex.OurUI.uiJni.ui_J2N(uiId,func);
    }
    public static byte[] J2N(int uiId,final String func,byte[] msg) {
        return com.evsabex.OurUI.uiJni.ui_J2N(uiId,func,msg);
    }
}
