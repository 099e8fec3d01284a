/*
 * Custom-drawn text button that turns taps into clicks and repaints while pressed. Touches go to a
 * GestureDetector whose single-tap callback calls performClick, while DOWN, UP and CANCEL flip
 * downFlag and invalidate. onDraw then paints either a rounded outline or, with the border off and
 * bottomLine on, a colour-scheme background with an underline. It then centres the text, sized
 * from the view height, in the normal or pressed colour.
 */
package com.evsabex.OurPilot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OurButton extends View {
    class OurButtonGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The click fires on tap-up only, so a long press or a drag produces no click.
            performClick();
            return super.onSingleTapUp(e);
        }
    }

    private GestureDetector gestureDetector;
    public OurButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        gestureDetector = new GestureDetector(context,new OurButtonGestureListener());

        // paint, bounds and textBounds are static and shared by every instance. The first
        // constructor creates them, and onDraw resets colour, style and text size on each draw, so
        // sharing them on the UI thread is consistent.
        if (paint == null) paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (bounds == null) bounds = new RectF();
        if (textBounds == null) textBounds = new Rect();
    }

    private String text;
    public String getText() {
        return text;
    }
    public void setText(String text) {
        this.text = text;
    }
    /**
     * Text size is this fraction of the view height; for example, height 80 px gives 40 px text.
     */
    private float textScale = 0.50f;
    public float getTextScale() {
        return textScale;
    }
    public void setTextScale(float scale) {
        textScale = scale;
    }

    private int normal = Color.rgb(239,255,144);
    public int getNormal() {
        return normal;
    }
    public void setNormal(int normal) {
        this.normal = normal;
    }

    private int pressed = Color.DKGRAY;
    public int getPressed() {
        return pressed;
    }
    /**
     * Takes a colour; it overloads View.setPressed(boolean) rather than overriding it.
     */
    public void setPressed(int pressed) {
        this.pressed = pressed;
    }

    private boolean border = true;
    public boolean hasBorder() {
        return border;
    }
    public void setBorder(boolean enable) {
        border = enable;
    }
    /**
     * Only takes effect when border is false.
     */
    private boolean bottomLine = false;
    public void showBottomline(boolean show) {
        bottomLine = show;
    }


    private static Paint paint = null;
    private static RectF bounds = null;
    private static Rect textBounds = null;

    private boolean downFlag = false;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downFlag = true;
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                downFlag = false;
                invalidate();
                break;
        }

        // Always returns true, so the view keeps receiving the rest of each gesture after
        // ACTION_DOWN.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        paint.setColor(normal);
        paint.setStrokeWidth(1);

        if (border) {
            float r;
            // The 1 px inset keeps the 1 px stroke from being clipped at the view edges.
            bounds.set(1, 1, width - 1, height - 1);
            // The radius is height/8 with a floor of 3: height 40 gives 5, and height 16 gives 2,
            // raised to 3.
            r = height / 8.0f;
            if (r < 3) r = 3;
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(bounds, r, r, paint);
        }
        else if (bottomLine) {
            int backColor,lineColor;
            int colorScheme = OurJni.n_getColorScheme();
            if (colorScheme == OurJni.CS_DUSK) {
                backColor = Color.argb(0xdd,0x2f,0x2f,0x2f);
                lineColor = Color.GRAY;
            }
            else if (colorScheme == OurJni.CS_NIGHT) {
                backColor = Color.argb(0xdd,0x21,0x21,0x21);
                lineColor = Color.DKGRAY;
            }
            else {
                // Alpha 0 makes this fill invisible, so in the default scheme only the white line
                // shows.
                backColor = Color.argb(0x00,0x51,0x59,0x5B);
                lineColor = Color.WHITE;
            }

            paint.setColor(backColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, width, height, paint);
            paint.setColor(lineColor);
            canvas.drawLine(0,height-1,width,height-1,paint);
        }

        // The text colour is chosen after the background branches, which changed the paint colour.
        if (!downFlag) paint.setColor(normal);
        else paint.setColor(pressed);

        if (text != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(height * textScale);
            paint.getTextBounds(text, 0, text.length(), textBounds);
            // textBounds.top is the negative offset from the baseline to the glyph tops, so
            // subtracting it vertically centres the glyphs. For example, height 100, bounds height
            // 40 and top -30 give baseline 30 + 30 = 60, with the glyphs spanning 30 to 70.
            canvas.drawText(text, (width - textBounds.width() - 1) / 2.0f, (height - textBounds.height()) / 2.0f - textBounds.top, paint);
        }
    }
}
