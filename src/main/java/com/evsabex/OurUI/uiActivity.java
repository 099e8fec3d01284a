/*
 * Base activity whose content is one host view drawn and driven by native code. Each instance gets
 * a process-unique id, registers under it with uiActMgr, and reports each lifecycle step to native
 * code with that id and its getUIClass name. Between onStart and onStop a main-thread timer calls
 * onUITimer and the native tick. Native code also drives a hidden text editor laid over the host
 * view through byte[] methods that take MessagePack maps. Typing and IME actions go back through
 * uiJni.
 */
package com.evsabex.OurUI;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.msgpack.jackson.dataformat.MessagePackFactory;

public class uiActivity extends AppCompatActivity {
    public static boolean isPortrait(android.content.Context ctx) {
        return ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static String getLanguageCode() {
        try { Locale l=Locale.getDefault(); return l==null ? null : l.getLanguage(); } catch (Exception e) { return null; }
    }
    /**
     * Gives for example "en-US"; when the locale has no country the result ends in a bare dash.
     */
    public static String getLocale() {
        try { Locale l=Locale.getDefault(); return l==null ? null : (l.getLanguage()+"-"+l.getCountry()); } catch (Exception e) { return null; }
    }

    /**
     * Measures through the newest tracked activity and returns null when there is none. The array
     * holds width and height in pixels, then density in dpi.
     */
    public static int[] getScreenResolution() {
        Activity act = com.evsabex.OurUI.uiActMgr.getInstance().getTopActivity();
        if (act==null) return null;
        try {
            int[] resu = new int[3];
            android.util.DisplayMetrics dm = act.getResources().getDisplayMetrics();
            resu[0]=dm.widthPixels;
            resu[1]=dm.heightPixels;
            resu[2]=dm.densityDpi;
            return resu;
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Millimetres per pixel are 25.4 mm per inch divided by dpi, so 160 dpi gives about 0.159. It
     * falls back to 0.12 when there is no activity, no positive density, or reading fails.
     */
    public static float getDefaultMMPX() {
        Activity act = com.evsabex.OurUI.uiActMgr.getInstance().getTopActivity();
        if (act==null) return 0.12f;
        try {
            android.util.DisplayMetrics dm = act.getResources().getDisplayMetrics();
            return dm.densityDpi>0 ? 25.4f/dm.densityDpi : 0.12f;
        } catch (Exception e) {
            return 0.12f;
        }
    }

    /**
     * Static so it can be reached by id alone; it does nothing if the id is unregistered or the
     * host view is not built yet.
     */
    public static void invalidate(int uiId) {
        com.evsabex.OurUI.uiActivity act = com.evsabex.OurUI.uiActMgr.getInstance().getUIAct(uiId);
        if (act == null) return;
        com.evsabex.OurUI.uiView uiv = act.m_hostView;
        if (uiv != null) uiv.invalidate();
    }

    public int getUIId() { return m_uiId; }
    public String getUIClass() { return "uiActivity"; }
    public void onUICreate() { } // Override to initialize UI
    public void onUITimer() { } // Override to update on each timer tick

    /**
     * A subclass may assign this in onUICreate to supply its own root; otherwise onCreate creates
     * one.
     */
    public RelativeLayout m_hostRoot;
    public com.evsabex.OurUI.uiView m_hostView = null;
    /**
     * Zero until onCreate assigns it; the first assigned id is 1.
     */
    private int m_uiId = 0;
    private static final java.util.concurrent.atomic.AtomicInteger s_atomicInt = new java.util.concurrent.atomic.AtomicInteger(0);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The id must exist before addUIAct, because the registry key comes from getUIId.
        m_uiId = s_atomicInt.incrementAndGet();
        com.evsabex.OurUI.uiActMgr.getInstance().addUIAct(this);
        uiJni.ui_onActivityCB(m_uiId,getUIClass(),uiJni.ACTIVITY_CREATE);

        onUICreate();

        // A root set by the subclass is not passed to setContentView here, so the subclass must
        // attach it itself. The host view is added on top of whatever that root already holds.
        boolean bSetRoot=true;
        if (m_hostRoot == null) {
            m_hostRoot = new RelativeLayout(this);
            bSetRoot=false;
        }
        m_hostView = new com.evsabex.OurUI.uiView(this);
        m_hostRoot.addView(m_hostView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        if (!bSetRoot) setContentView(m_hostRoot);
    }

    @Override
    protected void onStart() {
        super.onStart();
        startTimer();
        uiJni.ui_onActivityCB(m_uiId,getUIClass(),uiJni.ACTIVITY_START);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        uiJni.ui_onActivityCB(m_uiId,getUIClass(),uiJni.ACTIVITY_RESTART);
    }

    @Override
    protected void onResume() {
        super.onResume();
        uiJni.ui_onActivityCB(m_uiId,getUIClass(),uiJni.ACTIVITY_RESUME);
    }

    @Override
    protected void onPause() {
        // Native code hears of the pause before the framework's own pause handling runs.
        uiJni.ui_onActivityCB(m_uiId,getUIClass(),uiJni.ACTIVITY_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // The timer stops first, so no tick reaches native code after it has been told of the
        // stop.
        stopTimer();
        uiJni.ui_onActivityCB(m_uiId,getUIClass(),uiJni.ACTIVITY_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        uiJni.ui_onActivityCB(m_uiId,getUIClass(),uiJni.ACTIVITY_DESTROY);
        // Unregistering comes after the destroy report, so native code can still reach this
        // activity by id while handling it.
        com.evsabex.OurUI.uiActMgr.getInstance().removeUIAct(this);
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        uiJni.ui_onActivityCB(m_uiId,getUIClass(),uiJni.ACTIVITY_LOW_MEMORY);
        super.onLowMemory();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    /**
     * Both fields are non-null only while the timer runs, and together they mark its state.
     */
    private android.os.Handler handler = null;
    private Runnable doUpdate = null;
    public void startTimer() {
        // The null check makes a repeated startTimer a no-op instead of starting a second chain.
        if (handler == null) {
            handler = new android.os.Handler(Looper.getMainLooper());
            doUpdate = new Runnable() {
                public void run() {
                    onUITimer();
                    uiJni.ui_onTimer(m_uiId);
                    // The runnable re-posts itself every 3 ms, so ticks continue until stopTimer
                    // removes the pending post.
                    handler.postDelayed(this, 3);
                }
            };
            handler.postDelayed(doUpdate, 3);
        }
    }
    public void stopTimer() {
        if (handler != null) {
            handler.removeCallbacks(doUpdate);
            doUpdate = null;
            handler = null;
        }
    }

    /**
     * Forwards the call under this activity's id.
     */
    public void J2N(final String func) { uiChannel.J2N(m_uiId,func); }
    public byte[] J2N(final String func,final byte[] msg) { return uiChannel.J2N(m_uiId,func,msg); }

    /**
     * Created on the first showEditor; the other editor calls do nothing until it is visible.
     */
    private androidx.appcompat.widget.AppCompatEditText m_hostEditor = null;
    /**
     * Clamps the box into the host view. Example: host width 1000, editor width 300 and absX 800
     * give absX 700. The upper clamp runs last, so an editor wider than the host gets a negative
     * offset.
     */
    private void addOrUpdateEditor(int width, int height, int absX, int absY) {
        absX = Math.max(m_hostView.getLeft(),absX);
        absX = Math.min(m_hostView.getWidth()-width,absX);
        absY = Math.max(m_hostView.getTop(),absY);
        absY = Math.min(m_hostView.getHeight()-height,absY);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,height);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
        params.leftMargin = absX;
        params.topMargin = absY;
        if (m_hostEditor==null) {
            m_hostEditor = new androidx.appcompat.widget.AppCompatEditText(this);
            // Stays hidden until showEditor makes it visible.
            m_hostEditor.setVisibility(View.INVISIBLE);
            m_hostEditor.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every change, including text set from native requests, sends the whole
                    // current text to native code.
                    uiJni.n_setEditText(m_hostEditor.getText().toString());
                }
                @Override
                public void afterTextChanged(Editable s) { }
            });
            m_hostEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Native code decides whether the IME action counts as handled.
                    return uiJni.n_imeAction(actionId);
                }
            });
            m_hostEditor.setFocusable(true);
            m_hostEditor.setFocusableInTouchMode(true);
            m_hostRoot.addView(m_hostEditor,params);
        } else m_hostEditor.setLayoutParams(params);
    }
    /**
     * Reads an optional "text" entry; a missing or null value clears the editor. The cursor is put
     * at the end, and the method always returns null.
     */
    public byte[] setEditorText(byte[] buf) {
        if (m_hostEditor==null || m_hostEditor.getVisibility()!=View.VISIBLE) return null;
        try {
            Map<String,Object> map = new ObjectMapper(new MessagePackFactory()).readValue(buf, new TypeReference<Map<String, Object>>() {});
            String newTxt = null;
            if (map.containsKey("text")) {
                Object txt = map.get("text");
                if (txt!=null) newTxt = txt.toString();
            }
            if (newTxt!=null) { m_hostEditor.setText(newTxt); m_hostEditor.setSelection(m_hostEditor.length()); }
            else m_hostEditor.getText().clear();
        } catch (Exception ignored) { }
        return null;
    }
    /**
     * Needs minx, miny, w and h. A missing or non-numeric value throws inside the try, so the
     * editor stays where it is.
     */
    public byte[] relocEditor(byte[] buf) {
        if (m_hostEditor==null || m_hostEditor.getVisibility()!=View.VISIBLE) return null;
        try {
            Map<String,Object> map = new ObjectMapper(new MessagePackFactory()).readValue(buf, new TypeReference<Map<String, Object>>() {});
            int minx = Integer.valueOf(map.get("minx").toString());
            int miny = Integer.valueOf(map.get("miny").toString());
            int w = Integer.valueOf(map.get("w").toString());
            int h = Integer.valueOf(map.get("h").toString());
            addOrUpdateEditor(w,h,minx,miny);
            invalidate(m_uiId);
        } catch (Exception ignored) { }
        return null;
    }
    /**
     * minx, miny, w, h, editorFontSize and horzPad are required. If any is missing or unparsable,
     * the exception is swallowed and every later step is skipped, including visibility, text and
     * keyboard. Optional keys fall back to the defaults set below.
     */
    public byte[] showEditor(byte[] buf) {
        try {
            Map<String,Object> map = new ObjectMapper(new MessagePackFactory()).readValue(buf, new TypeReference<Map<String, Object>>() {});
            int minx = Integer.valueOf(map.get("minx").toString());
            int miny = Integer.valueOf(map.get("miny").toString());
            int w = Integer.valueOf(map.get("w").toString());
            int h = Integer.valueOf(map.get("h").toString());
            addOrUpdateEditor(w,h,minx,miny);

            float fv = Float.valueOf(map.get("editorFontSize").toString());
            // The size is in pixels; zero or less keeps the previous size.
            if (fv>0) m_hostEditor.setTextSize(TypedValue.COMPLEX_UNIT_PX,fv);
            int horzPad = Integer.valueOf(map.get("horzPad").toString());
            m_hostEditor.setPadding(horzPad,0,horzPad,0);
            m_hostEditor.setVisibility(View.VISIBLE);

            int inputType = 0;
            if (map.containsKey("inputMode")) inputType = Integer.valueOf(map.get("inputMode").toString());
            // The raw input type comes from native code, defaulting to 0.
            m_hostEditor.setInputType(inputType);
            int limitText = 0;
            if (map.containsKey("limitText")) limitText = Integer.valueOf(map.get("limitText").toString());
            if (limitText>0) m_hostEditor.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limitText)});
            else m_hostEditor.setFilters(new InputFilter[]{});
            if (map.containsKey("editorTextColor")) {
                String strCr = map.get("editorTextColor").toString();
                // Color.parseColor throws on an unknown string, which skips the rest of the setup.
                m_hostEditor.setTextColor(Color.parseColor(strCr));
            }
            else m_hostEditor.setTextColor(Color.BLACK);
            m_hostEditor.setBackgroundColor(Color.TRANSPARENT);

            boolean multiline = false;
            if (map.containsKey("multiline")) multiline = Boolean.parseBoolean(map.get("multiline").toString());
            if (multiline) {
                // Multiline editors show 3 lines unless maxLines is given.
                int maxLines = 3;
                if (map.containsKey("maxLines")) maxLines = Integer.valueOf(map.get("maxLines").toString());
                m_hostEditor.setSingleLine(false);
                m_hostEditor.setMaxLines(maxLines);
            } else {
                m_hostEditor.setSingleLine(false);
                int imeOpt = 0;
                // The IME action type defaults to 0.
                if (map.containsKey("imeActType")) {
                    imeOpt = Integer.valueOf(map.get("imeActType").toString());
                }
                m_hostEditor.setImeOptions(imeOpt);
                m_hostEditor.setSingleLine(true);
                m_hostEditor.setMaxLines(1);
            }

            String newTxt = null;
            if (map.containsKey("text")) {
                Object txt = map.get("text");
                if (txt!=null) newTxt = txt.toString();
            }
            if (newTxt!=null) m_hostEditor.setText(newTxt);
            else m_hostEditor.getText().clear();
            m_hostEditor.requestFocus();
            boolean selectAll = false;
            if (map.containsKey("selectAllOnFocus")) selectAll=Boolean.valueOf(map.get("selectAllOnFocus").toString());
            // Selecting all takes precedence over putting the cursor at the end.
            if (selectAll) m_hostEditor.selectAll();
            else if (!TextUtils.isEmpty(newTxt)) m_hostEditor.setSelection(m_hostEditor.length());

            android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            // Requested after requestFocus so the keyboard opens for the editor that now has
            // focus.
            if (imm!=null) imm.showSoftInput(m_hostEditor,0);
            invalidate(m_uiId);
        } catch (Exception ignored) { }
        return null;
    }
    /**
     * Only hides the keyboard; the editor stays visible and focused.
     */
    public void hideKeyboard() {
        if (m_hostEditor==null) return;
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm!=null) imm.hideSoftInputFromWindow(m_hostEditor.getWindowToken(),android.view.inputmethod.InputMethodManager.HIDE_NOT_ALWAYS);
    }
    /**
     * Invalidates the host view even when no editor was ever created.
     */
    public void endEditor() {
        hideKeyboard();
        if (m_hostEditor!=null) { m_hostEditor.clearFocus(); m_hostEditor.setVisibility(View.INVISIBLE); }
        invalidate(m_uiId);
    }
    /**
     * start and stop each default to 0. An index beyond the text length throws and is ignored.
     */
    public byte[] setEditorSelection(byte[] buf) {
        if (m_hostEditor==null || m_hostEditor.getVisibility()!=View.VISIBLE) return null;
        try {
            Map<String,Object> map = new ObjectMapper(new MessagePackFactory()).readValue(buf, new TypeReference<Map<String, Object>>() {});
            int startIndex = 0;
            int stopIndex = 0;
            if (map.containsKey("start")) startIndex = Integer.valueOf(map.get("start").toString());
            if (map.containsKey("stop")) stopIndex = Integer.valueOf(map.get("stop").toString());
            m_hostEditor.setSelection(startIndex,stopIndex);
        } catch (Exception ignored) { }
        return null;
    }
    /**
     * The argument is ignored. The result is a MessagePack map with start and stop, or null while
     * the editor is hidden or encoding fails.
     */
    public byte[] getEditorSelection(byte[] buf) {
        if (m_hostEditor==null || m_hostEditor.getVisibility()!=View.VISIBLE) return null;
        try {
            int start = m_hostEditor.getSelectionStart();
            int stop = m_hostEditor.getSelectionEnd();
            ObjectMapper mapper = new ObjectMapper(new MessagePackFactory());
            Map<String,Integer> map = new HashMap<>();
            map.put("start",start); map.put("stop",stop);
            return mapper.writeValueAsBytes(map);
        } catch (Exception ignored) { return null; }
    }
}
