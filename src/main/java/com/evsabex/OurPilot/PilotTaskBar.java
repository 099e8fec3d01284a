/*
 * A horizontally scrollable strip that draws the current pilot task as text read from
 * OurJni.n_getPilotTask. onDraw either draws the items in pairs, an upper and a lower line per
 * column with dividers between columns, or draws one centred line. It then records the total
 * content width in mLength, and updateBegin clamps the scroll offset mBegin against it. Drags past
 * a 3 mm threshold shift mBegin and redraw. The GestureDetector turns a single tap into opening
 * LuaActivity or locating the selected AIS target, and a double tap into a jump between the two
 * ends of the strip.
 */
package com.evsabex.OurPilot;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class PilotTaskBar extends View {
	private int mTopH;
	private int mBottomH;
	private int mPad;
    private int mBegin = 0;
    private int mLength = -1;
	private Paint mFill1 = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mFill2 = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mLine = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Rect mBounds1;
	private Rect mBounds2;

	private GestureDetector mGestureDetector;

	public PilotTaskBar(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		mLine.setStyle(Paint.Style.STROKE);
		mBounds1 = new Rect();
		mBounds2 = new Rect();
		mGestureDetector = new GestureDetector(context, new MyGestureListener());
	}

	/**
	 * Keeps mBegin in the range [nWidth - mLength, 0] when the content is wider than the view, and
	 * otherwise pins it to 0. Example: with nWidth 800 and mLength 1200 the range is [-400, 0], so
	 * an offset of -500 becomes -400 and an offset of 30 becomes 0.
	 */
	private void updateBegin(int nWidth) {
		if (mLength > nWidth) {  // 包括第一次刚执行 mLength = -1时的处理
			if (mBegin > 0) {
				mBegin = 0;
			} else if (mBegin < nWidth - mLength) {
				mBegin = nWidth - mLength;
			}
		} else {
			mBegin = 0;
		}
	}

    int mStartx = 0;
    boolean bMoveFlag = false;
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev) {
    	int x1;

    	// The detector sees every event first, so taps and double taps are recognised alongside
    	// the manual drag handling below.
    	mGestureDetector.onTouchEvent(ev);

    	int nWidth = getWidth();

        switch (ev.getAction()) {
	        case MotionEvent.ACTION_DOWN: {
			    bMoveFlag = false;
			    // Raw screen X is used, so the delta does not depend on where the view sits on
			    // screen.
			    mStartx = (int) ev.getRawX();
			    break;
	        }
	
	        case MotionEvent.ACTION_MOVE:{
	        	x1 = (int) ev.getRawX();
	        	int x = x1 - mStartx;
	        	// A drag only starts once the finger has moved at least 3 mm (pixels times
	        	// mmPerPixel). If the config is null, no drag ever starts.
	        	if (!bMoveFlag) {
	        		OurConfig config = OurApp.config();
	        		if (config != null) {
		    			double dx = Math.abs(x * config.mmPerPixel);
	        			if (dx >= 3.0f) {
	        				bMoveFlag = true;
	        			}
	        		}
	        	}
	        	if (bMoveFlag) {
	        		// Resetting the anchor on each move makes x an incremental delta rather than
	        		// the distance from the touch-down point.
	        		mStartx = x1;
	        		mBegin += x;
	        		updateBegin(nWidth);
	        		invalidate();
	        	}
	            break;
	        }
	
	        case MotionEvent.ACTION_UP:{
	        	bMoveFlag = false;
	        	break;
	        }
        }

        // Always consuming the event keeps the DOWN/MOVE/UP sequence coming to this view.
        return true;
        
    }

    // 画一组字符串
    protected int DrawPart(Canvas canvas, String sUp, String sDown, int begin, boolean bLine, boolean leftalign) {
        // Each column is as wide as the wider of its two strings plus 9 pads: 3 pads sit before
        // the text. The returned value is the x where the next column starts.
        int x = begin;
		
		mFill1.getTextBounds(sUp, 0, sUp.length(), mBounds1);
		mFill2.getTextBounds(sDown, 0, sDown.length(), mBounds2);
		int width = Math.max(mBounds1.width(), mBounds2.width());
		
		// 书写
		if (leftalign) {
			x += mPad * 3;
			// Puts the text's vertical centre at 3/5 of the top band; subtracting bounds.top,
			// which is negative, turns that centre into a baseline. Example: mTopH 50, text height
			// 20, top -16 gives y = 30 - 10 + 16 = 36.
			canvas.drawText(sUp, x, mTopH * 3 / 5 - mBounds1.height() / 2 - mBounds1.top, mFill1);
			canvas.drawText(sDown, x, mTopH + mBottomH * 2 / 5 - mBounds2.height() / 2 - mBounds2.top, mFill2);
		} else {
			// Centres each string within the column width. Example: width 100 and an upper text 60
			// wide puts it 20 px further right than a left-aligned string.
			x += mPad * 3 + width / 2 - mBounds1.width() / 2;
			canvas.drawText(sUp, x, mTopH * 3 / 5 - mBounds1.height() / 2 - mBounds1.top, mFill1);
			x = begin + mPad * 3 + width / 2 - mBounds2.width() / 2;
			canvas.drawText(sDown, x, mTopH + mBottomH * 2 / 5 - mBounds2.height() / 2 - mBounds2.top, mFill2);
		}
		// 分割线
		if (bLine) {
			// The divider sits at the column's right edge, inset 6 pads from the top and bottom of
			// the view.
			canvas.drawLine(begin + width + mPad * 9, mPad * 6, begin + width + mPad * 9, mTopH + mBottomH - mPad * 6, mLine);
		}
		// 调整begin位置
		begin += width + mPad * 9;
		return begin;
    }
    
    // 仅画一个字符串
    protected int DrawPart(Canvas canvas, String str, int begin) {
        int x = begin;
		
		mFill1.getTextBounds(str, 0, str.length(), mBounds1);
		int width = mBounds1.width();
		
		// 书写
		x += mPad * 3 + width / 2 - mBounds1.width() / 2;
		// InitOne sets mTopH to 0.6 of the height, so 5/6 of it is the vertical middle of the
		// view. Example: h 100 gives mTopH 60 and a centre at 50.
		canvas.drawText(str, x, mTopH * 5 / 6 - mBounds1.height() / 2 - mBounds1.top, mFill1);
		// 调整begin位置
		begin += width + mPad * 9;
		return begin;
    }
    

    // 初始化绘图参数，单行模式
    protected void InitOne(int h) {
        // 初始化绘图参数
    	mTopH = Math.round(h * 0.6f);
    	// Single-line mode draws only with mFill1, so mFill2 and mBottomH are left as they are.
    	mFill1.setTextSize(h * 0.3f);
    	mFill1.setTypeface(Typeface.DEFAULT);
     }

    // 初始化绘图参数，双行模式
    protected void InitSame(int h) {
        // 初始化绘图参数
    	mTopH = Math.round(h * 0.5f);
    	// The bottom band takes the remainder so the two bands always add up to h. Example: h 101
    	// gives top round(50.5) = 51 and bottom 50.
    	mBottomH = h - mTopH;
    	mFill1.setTextSize(h * 0.3f);
    	mFill1.setTypeface(Typeface.DEFAULT);
    	mFill2.setTextSize(h * 0.3f);
    	mFill2.setTypeface(Typeface.DEFAULT);
    }
    
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int cs = OurJni.n_getColorScheme();
        int nBackColor;
        int nLineColor;
        // Any scheme other than dusk or night falls through to the lighter background with white
        // lines.
        if (cs == OurJni.CS_DUSK) {
        	nBackColor = Color.argb(221, 47, 47 , 47); 
            nLineColor = Color.GRAY;
        } else if (cs == OurJni.CS_NIGHT) {
        	nBackColor = Color.argb(221, 33, 33 , 33); 
            nLineColor = Color.GRAY;
        } else {
        	nBackColor = Color.argb(221, 81, 89 , 91); 
            nLineColor = Color.WHITE;
        }
        int nWidth = getWidth();
        int nHeight = getHeight();
		// mFill1 paints the background first and is recoloured for text afterwards, so this order
		// must hold.
		mFill1.setColor(nBackColor);
        canvas.drawRect(0, 0, nWidth, nHeight, mFill1); // 画背景
        mLine.setColor(nLineColor);
        canvas.drawLine(0, nHeight-1, nWidth, nHeight-1, mLine); // 画横线
        
        try {
			mFill1.setColor(nLineColor);  // 上行文字颜色
			mFill2.setColor(nLineColor);  // 下行文字颜色
	
	        // The pad scales with the view height, at 1/50 of it, with a floor of 1 px so that
	        // short views still get spacing.
	        mPad = nHeight / 50;
	        if (mPad<= 0) mPad = 1;
	        
	        int beginpos = mBegin + mPad * 3;
	        
	        String[] sItems = OurJni.n_getPilotTask();
	        // Items are consumed two at a time as upper/lower strings. A divider follows every
	        // pair except the last, and pairs whose upper string starts with 起： are left-aligned.
	        if (sItems.length > 1) {
	        	InitSame(nHeight);
	        	// 画航线字符
	        	for (int i=0; i<sItems.length; i+=2) {
	    			String s1 =  sItems[i];
	    			String s2 =  sItems[i+1];
	    			
	    			// 绘制字符
	    			if (0 == s1.indexOf("起：", 0)) {
		    			beginpos = DrawPart(canvas, s1, s2, beginpos, i<sItems.length-2, true);
	    			} else {
		    			beginpos = DrawPart(canvas, s1, s2, beginpos, i<sItems.length-2, false);
	    			}
	    		}
	        } else {
	        	// With no items, the placeholder "---" is drawn in the single-line slot.
	        	InitOne(nHeight);
	        	// 画AIS
		        if (sItems.length == 1) {
		        	beginpos = DrawPart(canvas, sItems[0], beginpos);
		        } else {
		        	beginpos = DrawPart(canvas, "---", beginpos);
		        }
	        }
	        // mLength excludes the scroll offset. The clamped mBegin only takes effect on the next
	        // redraw, because this frame is already drawn.
	        mLength = beginpos - mBegin;
	        updateBegin(nWidth);
        } catch (Exception e) {
		}
    }

    /**
     * Single tap is reported only after the double-tap window has passed, so it does not fire on
     * the first tap of a double tap.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (OurJni.n_isLuaPilotTask()) {
            	Context context = getContext();
				if (context != null) {
	            	Intent intent = new Intent(context, LuaActivity.class);
	            	// The selected AIS id is passed as a decimal string under the key "mmsi".
	            	intent.putExtra("mmsi", Long.toString(OurJni.n_getAISSelected()));
		        	context.startActivity(intent);
	            }
            } else {
                if (!OurJni.n_locateAISSelected()) {
                    OurApp app = OurApp.app();
                    app.showToast("定位失败");
                }
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Toggles between the start of the strip and the offset that right-aligns its end.
            // Example: width 800 and mLength 1200 give -400.
            if (mBegin != 0) {
                mBegin = 0;
            } else {
                mBegin = getWidth() - mLength;
            }
            invalidate();
            return super.onDoubleTap(e);
        }
    }
}
