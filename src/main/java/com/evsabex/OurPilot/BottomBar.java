/*
 * Draws a horizontally scrollable strip of two-line columns describing the AIS target currently
 * selected in native code, and lets the user drag, double-tap or tap it. On every frame onDraw
 * pulls dynamic values, static strings and distance figures through OurJni and lays them out left
 * to right with DrawPart. It then records the total width in mLength. onTouchEvent and the gesture
 * listener read mLength and move mBegin, the horizontal offset, which updateBegin clamps so the
 * content never scrolls past either end. Touches are only consumed once a frame has measured
 * content wider than the view.
 */
package com.evsabex.OurPilot;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

public class BottomBar extends View {
    /**
     * Handles taps passed on by mGestureDetector; it only sees events when onTouchEvent has not
     * returned early because the content fits.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        public boolean onDoubleTap(MotionEvent e) {
            // Toggles between the left end (offset 0) and the right end; with a 1000 px view and
            // 1500 px of content the right end is offset -500.
            if (mBegin != 0) {
                mBegin = 0;
            } else {
                mBegin = getWidth() - mLength;
            }
            invalidate();
            return super.onDoubleTap(e);
        }

        public boolean onSingleTapConfirmed(MotionEvent e) {
            // When the foreground activity is MainActivity the request goes through its J2N bridge
            // by name; otherwise the native locate call is made directly, and with no activity
            // nothing happens.
            Activity act = OurApp.app().getAct();
            if (act != null) {
                if (act instanceof MainActivity) {
                    MainActivity main = (MainActivity)act;
                    main.J2N("locateAISSelected");
                } else {
                    OurJni.n_locateAISSelected();
                }
            }
            return super.onSingleTapConfirmed(e);
        }
    }

    private GestureDetector mGestureDetector;

    private Paint mFill1;
    private Paint mFill2;
    private Paint mLine;

    private int mTopH;
    private int mBottomH;
    private int mPad;

    /**
     * Scratch rectangles reused by DrawPart to measure the upper and lower text, so drawing
     * allocates no new Rect per column.
     */
    private Rect mBounds1, mBounds2;
    /**
     * mBegin is the x offset of the content, 0 or negative once clamped; mLength is the content
     * width measured by the last onDraw, and its starting -1 keeps touches ignored until something
     * has been drawn.
     */
    private int mBegin = 0;
    private int mLength = -1;
    /**
     * mStartx is the raw x of the last accepted drag position, and bMoveFlag says whether the
     * current gesture has passed the drag threshold.
     */
    int mStartx = 0;
    boolean bMoveFlag = false;
    /**
     * Set while the no-ship message is shown, so that the first frame with a selected target
     * triggers exactly one locate call.
     */
    private boolean noShipFlag = false;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        mFill1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFill2 = new Paint(Paint.ANTI_ALIAS_FLAG);

        mLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLine.setStyle(Paint.Style.STROKE);

        mBounds1 = new Rect();
        mBounds2 = new Rect();

        mGestureDetector = new GestureDetector(context, new MyGestureListener());
    }

    /**
     * Clamps mBegin to the range from wd-mLength up to 0 when the content is wider than wd, and
     * pins it to 0 otherwise; for example wd 1000, mLength 1500 and mBegin -700 becomes -500.
     */
    private void updateBegin(int wd)
    {
        if (mLength > wd) {
            if (mBegin > 0)
                mBegin = 0;
            else if (mBegin < wd-mLength)
                mBegin = wd-mLength;
        } else {
            mBegin = 0;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int wd = getWidth();

        // Returning false here declines the whole gesture, so no taps, double taps or drags reach
        // this view while everything fits.
        if (mLength <= wd)
            return false;

        mGestureDetector.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                bMoveFlag = false;
                break;
            case MotionEvent.ACTION_DOWN:
            {
                bMoveFlag = false;

                mStartx = (int)event.getRawX();
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                int new_x = (int)event.getRawX();
                int dx = new_x-mStartx;

                // Until the threshold is met mStartx is not updated, so the move that crosses it
                // applies the whole distance travelled since ACTION_DOWN. Without a config the
                // threshold is never met and dragging stays off.
                if (!bMoveFlag) {
                    OurConfig config = OurApp.config();
                    if (config != null) {
                        // 手指移动3mm后才进入拖动状态，以避免点按抖动。
                        if (Math.abs(config.mmPerPixel*dx) >= 3.0f)
                            bMoveFlag = true;
                    }
                }

                if (bMoveFlag) {
                    // Once dragging, each move applies only the change since the previous move.
                    mStartx = new_x;
                    mBegin += dx;

                    updateBegin(wd);
                    invalidate();
                }

                break;
            }
        }

        return true;
    }

    /**
     * Draws one column: text1 in the upper band and text2 in the lower band, each centred within
     * the wider of the two widths, then an optional vertical separator. Returns the x where the
     * next column starts, begin + width + 9*mPad; with mPad 2 and a 100 px wide text that is begin
     * + 118. Text sizes and band heights must already be set by InitTopBig or InitSame.
     */
    protected int DrawPart(Canvas canvas,
                          String text1, String text2, int begin, boolean bLine)
    {
        mFill1.getTextBounds(text1, 0, text1.length(), mBounds1);
        mFill2.getTextBounds(text2, 0, text2.length(), mBounds2);

        int wd = Math.max(mBounds1.width(), mBounds2.width());
        // Subtracting the bounds' top converts from glyph box to baseline, centring the upper text
        // at 3/5 of the upper band; the lower text is centred at 2/5 of the lower band.
        canvas.drawText(text1,
                begin+mPad*3+wd/2-mBounds1.width()/2,
                mTopH*3/5-mBounds1.height()/2-mBounds1.top,
                mFill1);
        canvas.drawText(text2,
                begin+mPad*3+wd/2-mBounds2.width()/2,
                mTopH+mBottomH*2/5-mBounds2.height()/2-mBounds2.top,
                mFill2);

        if (bLine) {
            canvas.drawLine(begin+wd+mPad*9,
                    mPad*6,
                    begin+wd+mPad*9,
                    mTopH+mBottomH-mPad*6,
                    mLine);
        }
        return begin+wd+mPad*9;
    }

    /**
     * Layout for the first four navigation columns: 60% of the height holds a big bold value and
     * the rest a small label; h 100 gives bands of 60 and 40 and text sizes of 36 and 18.
     */
    protected void InitTopBig(int h)
    {
        mTopH = Math.round(h*0.6f);
        mBottomH = h-mTopH;

        mFill1.setTextSize(h*0.36f);
        mFill1.setTypeface(Typeface.DEFAULT_BOLD);

        mFill2.setTextSize(h*0.18f);
        mFill2.setTypeface(Typeface.DEFAULT);
    }

    /**
     * Layout for the remaining columns: bands of 56% and 44%, with both lines in the same regular
     * size of 20% of the height.
     */
    protected void InitSame(int h)
    {
        mTopH = Math.round(h*0.56f);
        mBottomH = h-mTopH;

        mFill1.setTextSize(h*0.2f);
        mFill1.setTypeface(Typeface.DEFAULT);

        mFill2.setTextSize(h*0.2f);
        mFill2.setTypeface(Typeface.DEFAULT);
    }

    /**
     * Maps the status code from dyn[7] to a label by array index; any code outside 0 to 8 returns
     * an empty string, which onDraw replaces with its unknown-status text.
     */
    private static String getNaviStatus(int code)
    {
        String[] names = {
            "用主机航行",
            "锚泊",
            "失控",
            "操纵性受限",
            "吃水限制",
            "系泊",
            "搁浅",
            "从事捕捞",
            "驶风航行",
        };

        if (code < 0 || code >= names.length)
            return "";

        return names[code];
    }

    /**
     * Runs the whole layout on every draw and is also what measures mLength, so the scroll limits
     * follow the latest data.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int scheme = OurJni.n_getColorScheme();
        int[] cs;
        int clrNmlFg, clrNmlBk, clrNmlBg;

        // Each scheme colour comes from native code as an RGB triple, and a missing entry falls
        // back to transparent; only the UINFF colour gets alpha 0xdd.
        cs = OurJni.n_getColorByName(scheme, "UINFF");
        if (cs != null) {
            clrNmlFg = Color.argb(0xdd, cs[0], cs[1], cs[2]);
        } else {
            clrNmlFg = Color.TRANSPARENT;
        }
        cs = OurJni.n_getColorByName(scheme, "UINFD");
        if (cs != null) {
            clrNmlBk = Color.rgb(cs[0], cs[1], cs[2]);
        } else {
            clrNmlBk = Color.TRANSPARENT;
        }
        cs = OurJni.n_getColorByName(scheme, "UIBCK");
        if (cs != null) {
            clrNmlBg = Color.rgb(cs[0], cs[1], cs[2]);
        } else {
            clrNmlBg = Color.TRANSPARENT;
        }

        int wd = getWidth();
        int h = getHeight();

        mFill1.setColor(clrNmlFg);
        // UINFF fills the background, UIBCK draws the top border line and UINFD is used for all
        // text.
        canvas.drawRect(0, 0, wd, h, mFill1);

        mLine.setColor(clrNmlBg);
        canvas.drawLine(0, 0, wd, 0, mLine);

        try {
            mFill1.setColor(clrNmlBk);
            mFill2.setColor(clrNmlBk);

            // Padding scales with height (2 px at h 100) and is forced to at least 1, so margins
            // and separators never collapse on a very short view.
            mPad = h / 50;
            if (mPad <= 0) mPad = 1;
            // Columns start 3*mPad past the scroll offset; mLength later subtracts only mBegin, so
            // it includes this margin.
            int begin = mBegin + mPad*3;

            int[] dyn = OurJni.n_getAISSelDyn();
            String[] sta = OurJni.n_getAISSelSta();
            double[] dis = OurJni.n_getAISSelDis();

            // The column layout only runs when both arrays have exactly the sizes indexed below;
            // any other shape shows the no-ship message.
            if (dyn != null && dyn.length == 8 && sta != null && sta.length == 10) {
                // Null entries become empty strings so the isEmpty checks and concatenations below
                // cannot throw.
                for (int i = 0; i < sta.length; i++) {
                    if (sta[i] == null)
                        sta[i] = "";
                }

                InitTopBig(h);

                {
                    String s = "";
                    // Values above the limit show "---". Otherwise the value is divided by 100 and
                    // zero-padded on the left to five characters: 500 formats as "5.0" and becomes
                    // "005.0", and 1234 gives "12.3" and then "012.3".
                    if (dyn[5] > 35900) {
                        s = "---";
                    } else {
                        s = String.format(Locale.getDefault(),"%3.1f", dyn[5]/100.0);
                        for (int i = 0; i < 2; i++) {
                            if (s.length() < 5) {
                                s = "0"+s;
                            }
                        }
                    }
                    begin = DrawPart(canvas, s, "HDG", begin, true);
                }

                {
                    String s = "";
                    if (dyn[4] > 35990) {
                        s = "---";
                    } else {
                        s = String.format(Locale.getDefault(),"%3.1f", dyn[4]/100.0);
                        for (int i = 0; i < 2; i++) {
                            if (s.length() < 5) {
                                s = "0"+s;
                            }
                        }
                    }
                    begin = DrawPart(canvas, s, "COG", begin, true);
                }

                {
                    String s = "";
                    // Values above the limit show "---"; otherwise the value is scaled by
                    // 3600/1852000 into kn, so 5144 gives about 10.0.
                    if (dyn[3] > 52576) {
                        s = "---";
                    } else {
                        double kn = dyn[3] * 3600.0 / 1852000.0;
                        s = OurUtils.formatDblDot1(kn);
                    }
                    begin = DrawPart(canvas, s, "SOG", begin, true);
                }
                {
                    String sign = "";
                    String sROT = "";
                    // Values outside ±1327 show "---". The converted magnitude gets two decimals
                    // below 100 and one decimal from 100 upward, and any minus sign is added
                    // separately.
                    if (dyn[6] < -1327 || dyn[6] > 1327) {
                        sROT = "---";
                    } else {
                        double v = OurUtils.newROTToDPM(dyn[6]);
                        double a = v < 0 ? -v : v;
                        if (v < 0)
                            sign = "-";
                        if (a >= 100) {
                            sROT = OurUtils.formatDblDot1(a);
                        } else {
                            sROT = OurUtils.formatDblDot2(a);
                        }
                    }
                    begin = DrawPart(canvas, sign+sROT, "ROT", begin, true);
                }

                // Every column after ROT uses equal-size text.
                InitSame(h);

                // Each of the first three figures is drawn only when it is non-negative; dis[3] is
                // shown only beside dis[0].
                if (dis != null && dis.length == 4) {
                    if (dis[0] >= 0) {
                        begin = DrawPart(canvas,
                                "距离:"+OurUtils.formatDis(dis[0]),
                                "方位:"+OurUtils.formatDblDot1(dis[3]),
                                begin,
                                true);
                    }
                    if (dis[1] >= 0) {
                        begin = DrawPart(canvas,
                                OurUtils.formatDis(dis[1]),
                                "DCPA",
                                begin,
                                true);
                    }
                    if (dis[2] >= 0) {
                        begin = DrawPart(canvas,
                                OurUtils.formatTime(dis[2]),
                                "TCPA",
                                begin,
                                true);
                    }
                }

                {
                    String s = getNaviStatus(dyn[7]);
                    if (TextUtils.isEmpty(s))
                        s = "未知状态";

                    // The upper line joins sta[1], sta[2] and sta[3] with "×" and "/"; the lower
                    // line is the status label.
                    begin = DrawPart(canvas, sta[1]+"×"+sta[2]+"/"+sta[3], s, begin, true);
                }

                // Optional columns appear only when their value is present, so the total width and
                // the scroll range change from one target to another.
                if (dyn[0] >= 0) {
                    begin = DrawPart(canvas, OurUtils.formatTime(dyn[0]), "更新", begin, true);
                }
                if (!sta[5].isEmpty()) {
                    begin = DrawPart(canvas, sta[5], "类型", begin, true);
                }
                if (OurUtils.isLonLatValid(dyn[1], dyn[2])) {
                    begin = DrawPart(canvas, OurUtils.formatLat(dyn[2]), OurUtils.formatLon(dyn[1]), begin, true);
                }
                if (!sta[6].isEmpty() || !sta[7].isEmpty()) {
                    begin =  DrawPart(canvas, sta[6], sta[7], begin, true);
                }
                if (!sta[9].isEmpty()) {
                    begin =  DrawPart(canvas, sta[9], "呼号", begin, true);
                }
                if (!sta[4].equals("2147483647")) { // Integer.MAX value
                    begin =  DrawPart(canvas, sta[4], "IMO", begin, true);
                }

                // The last column has no separator; begin after it marks the right end of the
                // content.
                begin = DrawPart(canvas, sta[0], "MMSI", begin, false);

                // 之前显示的是“没有船舶”，现在有了选中船舶，定位到该船
                if (noShipFlag) {
                    OurJni.n_locateAISSelected();
                    noShipFlag = false;
                }
            } else {
                // Without valid data a centred message replaces all columns; mLength then covers
                // only the start margin, which normally keeps touches ignored.
                mFill1.setTextSize(h * 0.3f);
                mFill1.setTypeface(Typeface.DEFAULT);
                String s = "没有船舶";
                mFill1.getTextBounds(s, 0, s.length(), mBounds1);

                canvas.drawText(s,
                        (wd-mBounds1.width()-1)/2.0f,
                        (h-mBounds1.height())/2.0f-mBounds1.top,
                        mFill1);

                noShipFlag = true;
            }

            // An exception anywhere in the try skips these lines, leaving mLength and mBegin as
            // the previous frame set them.
            mLength = begin-mBegin;
            updateBegin(wd);
        } catch (Exception e) {
        }
    }
}
