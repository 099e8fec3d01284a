/*
 * A View that hands its drawing and touch input to native code through uiJni, keyed by the owning
 * uiActivity's UI id. Each constructor keeps the activity only when the context is a uiActivity.
 * Without one, nothing is drawn and touches are swallowed.
 */
package com.evsabex.OurUI;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 显示用的View，派生于android.view.view
 */
public class uiView extends View
{
    // 事件状态值
    public static final int UNKNOWN_PHASE = 0;
    public static final int TOUCH_BEGIN = 1;
    public static final int TOUCH_MOVE = 2;
    public static final int TOUCH_END = 3;
    public static final int TOUCH_CANCEL = 4;
	// 所属uiActivity
	private uiActivity m_activity = null;
    
	// 以下为三个构造函数
    public uiView(Context context)
 	{
 		super(context);
 		if (context instanceof uiActivity)
 			m_activity = (uiActivity)context;
 	}

 	public uiView(Context context, AttributeSet attrs)
 	{
 		super(context, attrs);
 		if (context instanceof uiActivity)
 			m_activity = (uiActivity)context;
 	}

 	public uiView(Context context, AttributeSet attrs, int defStyle)
 	{
 		super(context, attrs, defStyle);
 		if (context instanceof uiActivity)
 			m_activity = (uiActivity)context;
 	}

    @Override
 	public boolean onTouchEvent(MotionEvent event)
 	{
 		// Returning true here still consumes the gesture, so later events of it keep coming to
 		// this view.
 		if (m_activity == null)
 			return true;
 		
 		// Actions not listed in the switch, such as hover events, stay UNKNOWN_PHASE and are not
 		// forwarded.
 		int touchState = UNKNOWN_PHASE;
 		float[] pxHold = null;
 		int[] pidHold = null;
        //得到动作
 		final int action = event.getActionMasked();
        //根据动作状态作分类
 		switch (action)
 		{
 			case MotionEvent.ACTION_CANCEL:
 				touchState = TOUCH_CANCEL;
 				break;
 			// A further finger going down also reports TOUCH_BEGIN, and that new pointer is the
 			// one placed first.
 			case MotionEvent.ACTION_POINTER_DOWN:
 			case MotionEvent.ACTION_DOWN:
            {
 				touchState = TOUCH_BEGIN;
 				break;
            }
 			case MotionEvent.ACTION_UP:
 			case MotionEvent.ACTION_POINTER_UP:
            {
 				touchState = TOUCH_END;
 				break;
            }
 			// For moves getActionIndex gives 0, so pointer index 0 is placed first.
 			case MotionEvent.ACTION_MOVE:
 				touchState = TOUCH_MOVE;
 				break;
 		}
        //只处理已识别的动作
 		if (touchState != UNKNOWN_PHASE)
 		{
             //得到指针
 			final int pointerIndex = event.getActionIndex();
  			//得到指针数
 			final int cnt = event.getPointerCount();
 			if (pointerIndex >= 0 && pointerIndex < cnt)
 			{
 				pidHold = new int[cnt];
 				pxHold = new float[cnt * 2];
                //获取当前指针坐标
 				final float x = event.getX(pointerIndex);
                final float y = event.getY(pointerIndex);
                //得到id
 				final int pointerID = event.getPointerId(pointerIndex);
 				// The acting pointer takes slot 0 and the rest follow in index order. For example,
 				// cnt 3 and pointerIndex 1 gives ids of pointers 1, 0, 2 and pxHold
 				// [x1,y1,x0,y0,x2,y2].
 				int next = 1;
 				pidHold[0] = pointerID;
 				pxHold[0] = x;
 				pxHold[1] = y;
 				for (int i = 0; i < cnt; i++)
 					if (i != pointerIndex)
 					{
 						final float px = event.getX(i);
 						final float py = event.getY(i);
 						pidHold[next] = event.getPointerId(i);
 						pxHold[next * 2] = px;
 						pxHold[next * 2 + 1] = py;
 						next++;
 					}
 				// The last two arguments are the reference size of this view, as ui_render gets it.
 				uiJni.ui_onTouch(m_activity.getUIId(), touchState, pxHold, pidHold, getWidth(), getHeight());
 			}
 		}
 		// Every event is reported as handled, whether or not it was forwarded.
 		return true;
 	}

    /**
    @brief 绘制函数
    @param canvas 画布来自onDraw回调传入参数
   */
 	@Override
  	protected void onDraw(Canvas canvas)
  	{
        //判断是否有效
  		if (m_activity == null)
  			return;
        //发出渲染指令
		uiJni.ui_render(m_activity.getUIId(), canvas, getWidth(), getHeight());
  	}
}
