/*
 * Paints a rounded outline holding a play triangle or a filled circle, in the pressed color while
 * a finger is down. onTouchEvent feeds a GestureDetector whose single-tap callback calls
 * performClick, and flips downFlag so the next onDraw picks the other color.
 */
package com.evsabex.OurPilot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OurReplayButton extends View{

	public static final int REPLAY_START = 0;	
	public static final int REPLAY_STOP = 1;
	
	/**
	 * Shared by all instances and created by the first constructor; onDraw sets every property it
	 * uses before drawing, so no instance sees another's leftovers.
	 */
	static private RectF bounds;
	static private Paint paint;
	static private Path path;

	// 一般與點中用的顏色
	private int normal;	
	private int pressed;

	// 類型, START/STOP
	private int type;
		
	// 點中用旗標
	private boolean downFlag;

	// 手勢偵測器
	private GestureDetector gestureDetector;
	
	public OurReplayButton(Context context, AttributeSet attrs) {

		super(context, attrs);
		
		normal = Color.rgb(0xEF, 0xFF, 0x90);
		pressed = Color.DKGRAY;
		type = REPLAY_START;
		downFlag = false;
		
		// 點擊支援
		gestureDetector = new GestureDetector(context, new OurButtonGestureListener());
		
		// 共用Paint/Rect
		if (paint == null)
		    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if (bounds == null)
			bounds = new RectF();
		if (path == null)
			path = new Path();
	}

	public int getNormal() {
		return normal;
	}


	public void setNormal(int normal) {
		this.normal = normal;
	}


	public int getPressed() {
		return pressed;
	}


	public void setPressed(int pressed) {
		this.pressed = pressed;
	}


	public int getType() {
		return type;
	}


	public void setType(int type) {
		this.type = type;
	}


	// 觸模事件, 更新點中狀態
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
	    switch (event.getActionMasked()){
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
	    // Returning true claims the whole gesture, so UP and CANCEL arrive and clear the pressed
	    // state; super.onTouchEvent is never called, which is why clicks come only from the
	    // gesture listener.
	    return true;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int w = this.getWidth();
		int h = this.getHeight();

		paint.setStrokeWidth(1);
		if (!downFlag)
			paint.setColor(normal);
		else
			paint.setColor(pressed);
		bounds.set(1, 1, w-1, h-1);
		// Corner radius is an eighth of the height with a floor of 3: h = 48 gives 6, h = 16 gives
		// 2, raised to 3.
		float radius = h / 8f;
		if (radius < 3)
			radius = 3;
		
		// 繪製邊框
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRoundRect(bounds, radius, radius, paint);
		paint.setStyle(Paint.Style.FILL);
	
		// 按鈕中心
		float pc_x = w / 2.0f;
		float pc_y = h / 2.0f;
		
		// Start
		if (type == REPLAY_START){
			// Any type other than REPLAY_START draws the circle. The triangle points right,
			// spanning w/5 on each side of the centre horizontally and h/5 vertically.
			path.rewind();
			path.moveTo(pc_x + w / 5.0f, pc_y);
			path.lineTo(pc_x - w / 5.0f, pc_y - h / 5.0f);
			path.lineTo(pc_x - w / 5.0f, pc_y + h / 5.0f);
			path.close();
			canvas.drawPath(path, paint);
		}
		// Stop
		else {
			float size = Math.min(w / 5.0f, h / 5.0f);
			canvas.drawCircle(pc_x, pc_y, size, paint);
		}
		
	}
	
	// 僅捕捉點擊, 將其轉為performClick
	class OurButtonGestureListener extends GestureDetector.SimpleOnGestureListener {
	    @Override
	    public boolean onSingleTapUp(MotionEvent e) {
            performClick();
            return super.onSingleTapUp(e);
	    }
	}	
	
}
