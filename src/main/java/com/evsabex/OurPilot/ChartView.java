/*
 * Turns touches on a chart view into native map actions and draws the view by handing its canvas
 * to the native renderer. onTouchEvent feeds each event to a GestureDetector, which handles taps,
 * double taps and long presses, and then to TouchManager, which handles one-finger pans and
 * two-finger zoom and rotation. PanParams and ZoomParams hold the gesture state between events,
 * and each gesture is reset when fingers are added or lifted. lockFree is called as a drag, zoom
 * or rotation starts, so manual moves put the main screen in free mode. check() throttles redraws
 * and periodic saves of scale and center.
 */
package com.evsabex.OurPilot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * 海图显示
 *
 */
public class ChartView extends View {

    public ChartView(Context context) {
        super(context);
        init(context);
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees the event before the touch manager, so taps and drags are both tracked
        // from the same event stream. Any Throwable from either is swallowed.
        try {
            this.mGestureDetector.onTouchEvent(event);
            touchManager.onEvent(event);
        }
        catch (Throwable e) {
        }

        // Returning true for every action, ACTION_DOWN included, keeps the rest of the gesture
        // coming to this view.
        return true;
    }

    /**
     *  初始化
     */
    private void init(Context context) {
        mGestureDetector = new GestureDetector(context, new MyGestureListener());
    }

    /**
     * 计算两点距离
     *
     */
    private float Distance(int x0, int y0, int x1, int y1) {
        // Widened to float before subtracting, so the result is a plain Euclidean distance in
        // pixels.
        float dx = (float)x0 - (float)x1;
        float dy = (float)y0 - (float)y1;

        return (float)Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * 计算两点连线角度
     *
     */
    private int Angle(int x0, int y0, int x1, int y1) {
        // Result is in hundredths of a degree, from -18000 to 18000. For example, (0,0) to (10,10)
        // gives atan2(10,10) = 45 degrees, stored as 4500. Screen y grows downward, so positive
        // angles turn clockwise on screen.
        double lRat = Math.atan2((float)y1 - (float)y0, (float)x1 - (float)x0) * 180 / Math.PI * 100;
        return (int) (Math.round(lRat));
    }

    /**
     * 平移
     *
     */
    class PanParams {
        /**
         * True once a single finger is down and tracked; bMove turns on only after the drag passes
         * the start threshold.
         */
        public boolean bDown;
        public boolean bMove;
        public Point ptPrev;
        public Point ptCur;

        public PanParams() {
            bDown = false;
            bMove = false;
            ptPrev = new Point();
            ptCur = new Point();
        }

        /**
         * ptPrev stays at the touch-down point until the drag starts, so before that the delta
         * grows with the whole movement from the start.
         */
        public int dx() {
            return (ptCur.x - ptPrev.x);
        }

        public int dy() {
            return (ptCur.y - ptPrev.y);
        }

        public void init(int x0, int y0) {
            bDown = true;
            bMove = false;
            ptPrev.set(x0, y0);
            ptCur.set(x0, y0);
        }

        public void reset() {
            bDown = false;
            bMove = false;
            ptPrev.set(0, 0);
            ptCur.set(0, 0);
        }
    }

    /**
     * 缩放
     *
     */
    class ZoomParams {
        public float newDist;
        public float oldDist;

        public int newAngle;
        public int oldAngle;

        public boolean zoomFlag;
        public boolean rotateFlag;

        public boolean haveDone;
        /**
         * Set from System.currentTimeMillis() at init, and used on release to spot a quick
         * two-finger tap.
         */
        public long initTime;

        public ZoomParams() {
            newDist = 0;
            oldDist = 0;
            newAngle = 0;
            oldAngle = 0;

            zoomFlag = false;
            rotateFlag = false;
            haveDone = false;
            initTime = 0;
        }

        /**
         * Returns false and clears everything when both fingers are at the same pixel, because a
         * zero start distance would make the later newDist / oldDist ratio divide by zero.
         */
        public boolean init(int x0, int y0, int x1, int y1) {
            newDist = Distance(x0, y0, x1, y1);
            if (newDist > 0) {
                oldDist = newDist;
                newAngle = Angle(x0, y0, x1, y1);
                oldAngle = newAngle;
                zoomFlag = true;
                rotateFlag = false;
                haveDone = false;
                initTime = System.currentTimeMillis();
                return true;
            }

            reset();
            return false;
        }

        public void reset() {
            newDist = 0;
            oldDist = 0;
            newAngle = 0;
            oldAngle = 0;

            zoomFlag = false;
            rotateFlag = false;
            haveDone = false;
            initTime = 0;
        }
    }

    /**
     * 手指按下拖动抬起事件处理
     *
     */
    class TouchManager {

        private PanParams p;
        private ZoomParams z;
        /**
         * Last sampled positions of pointer 0 and pointer 1, refreshed on each down or move event
         * before use.
         */
        private int x0;
        private int y0;
        private int x1;
        private int y1;

        public TouchManager() {
            p = new PanParams();
            z = new ZoomParams();
        }

        public boolean onEvent(MotionEvent event) {
            boolean ret = true;
            int action = event.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    // On ACTION_POINTER_DOWN the count already includes the new finger, so a
                    // second finger gives 2 and switches from pan to zoom. A third finger clears
                    // both gestures.
                    if (event.getPointerCount() == 1) {
                        x0 = (int)event.getX(0);
                        y0 = (int)event.getY(0);
                        p.init(x0, y0);
                        z.reset();
                    } else if (event.getPointerCount() == 2) {
                        x0 = (int)event.getX(0);
                        y0 = (int)event.getY(0);
                        x1 = (int)event.getX(1);
                        y1 = (int)event.getY(1);
                        z.init(x0, y0, x1, y1);
                        p.reset();
                    } else {
                        p.reset();
                        z.reset();
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP: {
                    // A two-finger touch lifted within 200 ms, before any zoom or rotation ran,
                    // counts as a tap and zooms out. Mode is 2 in ShipActivity, 1 in MainActivity
                    // and 0 otherwise, or when no activity is current.
                    if (z.zoomFlag && !z.haveDone && System.currentTimeMillis() - z.initTime < 200) {
                        Activity _act = OurApp.app().getAct();
                        int mode = 0;
                        if (_act != null) {
                            if (_act instanceof ShipActivity) {
                                mode = 2;
                            } else if (_act instanceof MainActivity) {
                                mode = 1;
                            } else {
                                mode = 0;
                            }
                        }
                        OurJni.n_zoomOut(mode);
                    }
                    // Lifting any finger clears both gestures. A finger left on the screen
                    // restarts a pan from its own position at the next move, so the chart does not
                    // jump.
                    p.reset();
                    z.reset();
                }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (event.getPointerCount() == 1) {
                        x0 = (int)event.getX(0);
                        y0 = (int)event.getY(0);
                        // A move with no tracked down, such as after a second finger lifts, just
                        // starts a new pan here.
                        if (!p.bDown) {
                            p.init(x0, y0);
                        } else {
                            p.ptCur.set(x0, y0);
                            int dx = p.dx();
                            int dy = p.dy();

                            // Once moving, each event pans by the delta since the last event and
                            // moves ptPrev up to the current point.
                            if (p.bMove) {
                                p.ptPrev.set(x0, y0);
                                OurJni.n_pan(dx, dy);
                            } else {
                                OurConfig cfg = OurApp.config();
                                // The drag must pass 1 / mmPerPixel pixels on either axis before
                                // panning starts. With mmPerPixel 0.1 that is 10 px, and the first
                                // pan then carries the whole movement so far, say dx 12.
                                if (Math.abs(dx) > (1.0f / cfg.mmPerPixel) || Math.abs(dy) > (1.0f / cfg.mmPerPixel)) {
                                    p.bMove = true;
                                    lockFree();
                                    p.ptPrev.set(x0, y0);
                                    OurJni.n_pan(dx, dy);
                                }
                            }
                        }
                        z.reset();
                    } else if (event.getPointerCount() == 2) {
                        x0 = (int)event.getX(0);
                        y0 = (int)event.getY(0);
                        x1 = (int)event.getX(1);
                        y1 = (int)event.getY(1);
                        p.reset();
                        if (z.zoomFlag) {
                            z.newDist = Distance(x0, y0, x1, y1);
                            if (z.newDist > 0) {
                                z.newAngle = Angle(x0, y0, x1, y1);
                                // The direction is taken within half a turn of the last one, so
                                // crossing ±180 degrees counts as the small turn it is.
                                if (z.newAngle - z.oldAngle > 18000) z.newAngle -= 36000;
                                else if (z.newAngle - z.oldAngle < -18000) z.newAngle += 36000;
                                // Rotation starts once the turn since the last applied angle
                                // passes 2000, that is 20 degrees. It stays on until the gesture
                                // resets.
                                if (!z.rotateFlag) {
                                    if (Math.abs(z.newAngle - z.oldAngle) > 2000) {
                                        z.rotateFlag = true;
                                        lockFree();
                                    }
                                }

                                if (z.rotateFlag) {
                                    // Hundredths of a degree, old minus new. When the north lock
                                    // is on it is forced to 0, so zoom still applies but the chart
                                    // never turns.
                                    int rot = z.oldAngle - z.newAngle;
                                    OurConfig cfg = OurApp.config();
                                    if (cfg != null && cfg.northLocked) {
                                        rot = 0;
                                    }
                                    // oldDist and oldAngle move up after each call, so each call
                                    // passes only the step since the last event. Fingers going
                                    // from 100 px to 110 px apart give a ratio of 1.1.
                                    OurJni.n_zoomAndRotate(z.newDist / z.oldDist, rot, x0, y0, x1, y1);
                                    z.oldDist = z.newDist;
                                    z.oldAngle = z.newAngle;
                                    // Marking work as done here also stops the quick-tap zoom-out
                                    // when the fingers lift.
                                    z.haveDone = true;
                                } else {
                                    if (!z.haveDone) {
                                        OurConfig cfg = OurApp.config();
                                        // Pure zoom waits until the spread changes by more than 1
                                        // / mmPerPixel pixels from the start. After that, every
                                        // move zooms by the step ratio.
                                        if (Math.abs(z.newDist - z.oldDist) > (1.0f / cfg.mmPerPixel)) {
                                            z.haveDone = true;
                                            lockFree();
                                        }
                                    }
                                    if (z.haveDone) {
                                        OurJni.n_zoom(z.newDist / z.oldDist, x0, y0, x1, y1);
                                        z.oldDist = z.newDist;
                                    }
                                }
                            }
                        } else {
                            // Two fingers seen without a live zoom, such as after a reset, start a
                            // new one here, and its tap timer starts from this moment.
                            z.init(x0, y0, x1, y1);
                        }
                    }
                    else {
                        p.reset();
                        z.reset();
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                    break;

                default:
                    ret = false;
                    break;
            }
            return ret;
        }
    }
    TouchManager touchManager = new TouchManager();

    /**
     * 手势处理回调（单击、双击、长按）
     *
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // onSingleTapConfirmed fires only after the detector rules out a double tap. The order
            // is notices first, then the north arrow, then the ruler or AIS target selection, and
            // the first match ends the handling.
            final float x = e.getX(), y = e.getY();
            final int ix = (int)x, iy = (int)y;
            Activity _act = OurApp.app().getAct();
            if (_act != null) {
                boolean bTapHandled = false;

                OurApp app = OurApp.app();
                if (app != null) {
                    OurNotices notices = app.getNotices();
                    if (notices != null) {
                        // A non-empty tip means the tap hit a notice. Its text is shown in a
                        // dialog and nothing else handles the tap.
                        String tip = notices.hitTest(x, y);
                        if (!TextUtils.isEmpty(tip)) {
                            new AlertDialog.Builder(_act)
                                    .setTitle("航行通告")
                                    .setMessage(tip)
                                    .setNegativeButton("知道了！", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    })
                                    .create()
                                    .show();
                            bTapHandled = true;
                        }
                    }
                }

                if (!bTapHandled) {
                    // Tapping the north arrow turns the chart north up, except in north-up mode.
                    if (OurJni.n_hitTestNorthArrow(ix, iy)) {
                        if (OurJni.n_getNaviMode() != OurJni.Navi_NorthUp) {
                            lockFree();
                            OurJni.n_northUp();
                        }
                        return super.onSingleTapConfirmed(e);
                    }

                    if (_act instanceof RulerActivity) {
                        ((RulerActivity)_act).addPoint(ix, iy);
                    } else {
                        // A result of 0 or Integer.MAX_VALUE is treated as no target hit in each
                        // branch below.
                        long lhit = OurJni.n_selectAISByPos(ix, iy);
                        if (_act instanceof MainActivity) {
                            if (lhit == 0 || lhit == Integer.MAX_VALUE) {
                            } else {
                                MainActivity host = (MainActivity) _act;
                                if (app != null) {
                                    OurConfig cfg = app.getConfig();
                                    if (cfg != null) {
                                        // With meetingEnabled, a hit target is located on the main
                                        // screen. Otherwise the ship detail screen opens.
                                        if (cfg.meetingEnabled) {
                                            host.relocHostRoot();
                                            host.J2N("locateAISSelected");
                                        } else {
                                            Intent intent = new Intent(_act, ShipActivity.class);
                                            _act.startActivity(intent);
                                        }
                                    }
                                }
                            }
                        } else if (_act instanceof ShipActivity) {
                            ShipActivity host = (ShipActivity) _act;
                            // On the ship screen, tapping empty chart closes it, and tapping
                            // another target refreshes the shown details.
                            if (lhit == 0 || lhit == Integer.MAX_VALUE) {
                                host.finish();
                            } else {
                                host.updateInfo();
                            }
                        } else {
                            if (lhit == 0 || lhit == Integer.MAX_VALUE) {
                            } else {
                                Intent intent = new Intent(_act, ShipActivity.class);
                                _act.startActivity(intent);
                            }
                        }
                    }
                }
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Activity _act = OurApp.app().getAct();
            if (_act != null) {
                // Only the main screen sets a target point by long press, and a toast reports it
                // when the native call returns false.
                if (_act instanceof MainActivity) {
                    int x = (int) e.getX(), y = (int) e.getY();
                    boolean ret = OurJni.n_setTargetPoint(x, y);
                    if (!ret) {
                        OurApp.app().showToast("设置目标点失败");
                    }
                }
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double-tapping the north arrow toggles and saves the north lock, except in
            // north-up mode. A double tap anywhere else zooms in.
            if (OurJni.n_hitTestNorthArrow((int)e.getX(), (int)e.getY())) {
                if (OurJni.n_getNaviMode() != OurJni.Navi_NorthUp) {
                    OurConfig cfg = OurApp.app().getConfig();
                    if (cfg != null) {
                        cfg.northLocked = !cfg.northLocked;
                        cfg.SaveBoolean("NorthLocked", cfg.northLocked);
                    }
                }
            }
            else {
                // Same mode mapping as the two-finger tap zoom-out: 1 for MainActivity, 2 for
                // ShipActivity, 0 otherwise.
                int mode = 0;
                Activity _act = OurApp.app().getAct();
                if (_act != null) {
                    if (_act instanceof MainActivity) {
                        mode = 1;
                    } else if (_act instanceof ShipActivity) {
                        mode = 2;
                    }
                }
                OurJni.n_zoomIn(mode);
            }

            return super.onDoubleTap(e);
        }
    }

    /**
     * 切换到自由模式
     *
     */
    public void lockFree() {
        // Acts only on MainActivity. If that screen is not yet in free mode, it switches to free
        // mode, passes the previous mode, and tells the UI. If it is already in free mode, it
        // refreshes freeModeStart instead.
        Activity _act = OurApp.app().getAct();
        if (_act != null) {
            if (_act instanceof MainActivity) {
                MainActivity host = (MainActivity)_act;
                int naviMode = OurJni.n_getNaviMode();
                if (naviMode != OurJni.Navi_FreeMode) {
                    OurJni.n_setNaviMode(OurJni.Navi_FreeMode, naviMode);
                    host.ui.onNaviMode();
                } else {
                    host.ui.freeModeStart = System.currentTimeMillis();
                }
            }
        }
    }

    private GestureDetector mGestureDetector;

    /**
     * Created on first use and reused on every later draw.
     */
    private Paint naPaint = null;

    /**
     * 北向锁定时在指北针处画圈
     *
     */
    private void drawNorthLocked(OurApp app, Canvas c) {
        OurConfig cfg = app.getConfig();
        if (cfg != null && cfg.northLocked) {
            int[] pos = OurJni.n_getNorthArrowPos();
            if (pos != null && pos.length == 2) {
                if (naPaint == null) {
                    naPaint = new Paint();
                    naPaint.setStyle(Paint.Style.STROKE);
                }
                if (naPaint != null) {
                    // Stroke is 0.3 / mmPerPixel pixels and radius is 3.6 / mmPerPixel ×
                    // symbolScale. With mmPerPixel 0.1 and symbolScale 1, that is a 3 px ring of
                    // radius 36 px around the arrow.
                    naPaint.setStrokeWidth(0.3f / cfg.mmPerPixel);
                    // Color comes from the native scheme entry "UINFR" with alpha 0xDD. If that
                    // lookup fails, the paint keeps its earlier color.
                    int[] rgb = OurJni.n_getColorByName(OurJni.n_getColorScheme(), "UINFR");
                    if (rgb != null && rgb.length == 3) {
                        naPaint.setColor(Color.argb(0xDD, rgb[0], rgb[1], rgb[2]));
                    }
                    float r = 3.6f / cfg.mmPerPixel * cfg.symbolScale;
                    RectF rc = new RectF(pos[0] - r, pos[1] - r, pos[0] + r, pos[1] + r);
                    c.drawOval(rc, naPaint);
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        // The native chart is drawn first, so the north-lock ring and the notices land on top of
        // it.
        OurJni.n_render(c, this.getWidth(), this.getHeight());
        OurApp app = OurApp.app();
        if (app != null) {
            drawNorthLocked(app, c);
            OurNotices notices = app.getNotices();
            if (notices != null) {
                notices.draw(c);
            }
        }
    }

    private boolean firstDraw = true;
    private long prevRender = 0;
    private long prevSaveScaleAndCenter = 0;

    /**
     * 检查是否需要重绘（首次、数据变化或距上次超过200ms），并定期保存比例尺和中心点
     *
     */
    public void check() {
        long newRender = System.currentTimeMillis();
        // Each call redraws on the first call, when the native side reports dirty, or when more
        // than 200 ms have passed, so the view refreshes at least about five times a second.
        if (firstDraw || OurJni.n_isDirty() || newRender - prevRender > 200) {
            firstDraw = false;
            invalidate();
            prevRender = newRender;
        }

        // The scale-and-center update runs at most once per 200 ms. The timestamp moves on even
        // when config is null or no update is pending.
        if (newRender - prevSaveScaleAndCenter > 200) {
            OurConfig cfg = OurApp.config();
            if (cfg != null) {
                if (cfg.willUpdateScaleAndCenter()) {
                    OurApp.postUpdateCenterAndScale();
                }
            }
            prevSaveScaleAndCenter = newRender;
        }
    }
}
