/*
 * Singleton that tracks live activities in creation order, fed by lifecycle callbacks once
 * register has run. It also keeps a map from uiActivity ids to instances so native-driven calls
 * can find their screen. The last tracked activity serves as the top one for screen queries.
 */
package com.evsabex.OurUI;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

public class uiActMgr {
    private static uiActMgr s_inst = new uiActMgr();
    /**
     * In creation order, so the last entry is the newest activity; stays empty until register is
     * called.
     */
    private final ArrayList<Activity> m_acts = new ArrayList<>();
    /**
     * Keyed by getUIId, so an activity must have its id before it is added.
     */
    private final HashMap<Integer, com.evsabex.OurUI.uiActivity> m_uiActs = new HashMap<>();
    class Cbs implements android.app.Application.ActivityLifecycleCallbacks {
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) { uiActMgr.getInstance().addActivity(activity); }
        public void onActivityStarted(Activity activity) { }
        public void onActivityResumed(Activity activity) { }
        public void onActivityPaused(Activity activity) { }
        public void onActivityStopped(Activity activity) { }
        public void onActivitySaveInstanceState(Activity activity,Bundle outState) { }
        public void onActivityDestroyed(Activity activity) { uiActMgr.getInstance().removeActivity(activity); }
    }

    private uiActMgr() { }
    public static uiActMgr getInstance() { return s_inst; }
    public void register(android.app.Application app) { app.registerActivityLifecycleCallbacks(new Cbs()); }

    public void addActivity(Activity a) { m_acts.add(a); }
    public void removeActivity(Activity a) { m_acts.remove(a); }
    public void finishAllActivity() {
        // Walks backwards because finishActivity removes entries, which would shift later indexes
        // in a forward loop.
        for (int i=m_acts.size()-1; i>=0; i--) finishActivity(m_acts.get(i));
    }
    /**
     * Activities already finishing are left in the list; onActivityDestroyed removes them later.
     */
    private void finishActivity(Activity a) { if (a!=null && !a.isFinishing()) { a.finish(); m_acts.remove(a); } }
    /**
     * Returns the live list itself, so callers' changes affect the tracking.
     */
    public ArrayList<Activity> getAllActivity() { return m_acts; }
    public Activity getTopActivity() {
        int sz=m_acts.size(); return sz<=0 ? null : m_acts.get(sz-1);
    }
    public int getActivityCount() { return m_acts.size(); }

    public void addUIAct(final com.evsabex.OurUI.uiActivity act) {
        if (act==null) return; m_uiActs.put(act.getUIId(),act);
    }
    public void removeUIAct(final com.evsabex.OurUI.uiActivity act) {
        if (act==null) return; m_uiActs.remove(act.getUIId());
    }
    public com.evsabex.OurUI.uiActivity getUIAct(int id) { return m_uiActs.get(id); }
}
