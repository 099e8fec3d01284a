/*
 * Draws a horizontally scrollable status strip for the own ship. onDraw pulls position, heading,
 * course, speed, rate of turn, navigation and position-device state from OurJni and the app's
 * readers. It lays them out left to right as two-line columns through DrawPart, which advances a
 * shared x cursor. The total drawn width becomes mLength, and mBegin holds the scroll offset:
 * onTouchEvent drags it, the double-tap listener jumps it, and updateBegin clamps it. startUpdate
 * must be called to get periodic redraws; its 200 ms loop also refreshes parts of MainActivity,
 * and stopUpdate ends it.
 */
package com.evsabex.OurPilot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.evsabex.OurUI.uiActMgr;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TopBar extends View{
	/**
	 * mFill1 paints the background and the large top line of each column, mFill2 the small bottom
	 * line, and mLine the separators and bottom edge; the two Rects are reused to measure text on
	 * every draw.
	 */
	private Paint mFill1, mFill2, mLine;
	private Rect mBounds1, mBounds2;
	/**
	 * Padding unit set in onDraw from the view height; DrawPart uses multiples of it for margins
	 * and separator insets.
	 */
	private int mPad;
	/**
	 * Split of the height into top and bottom text rows, set by InitTopBig or InitSame before each
	 * group of columns.
	 */
	private int mTopH, mBottomH;
	private GestureDetector mGestureDetector;
	/**
	 * Horizontal scroll offset in pixels, kept between width minus mLength and 0 by updateBegin.
	 */
	private int mBegin = 0;
	/**
	 * Unscrolled width of all drawn columns; it stays -1 until the first onDraw finishes, so
	 * onTouchEvent ignores touches until then.
	 */
	private int mLength = -1;
	/**
	 * Raw x of the last point that moved the strip, the reference for the next drag delta.
	 */
	int mStartx = 0;
	/**
	 * Becomes true once a drag passes the 3 mm threshold, so small finger jitter does not scroll
	 * the strip.
	 */
	boolean bMoveFlag = false;
	/**
	 * Warning colour used for XTE during deviation and for positions older than 30 in t_since.
	 */
	int clrDanger = Color.argb(255, 255, 242, 0);
	private Date mDate;
	/**
	 * Formats the computed arrival clock time as 24-hour hours and minutes; mDate is reused each
	 * frame as its input.
	 */
	private SimpleDateFormat mDateFormat;
    /**
     * Both are created by startUpdate and cleared by stopUpdate; a non-null handler marks the loop
     * as running.
     */
    private Handler handler = null;
    private Runnable doUpdate = null;
    private OurConfig config = OurApp.config();
    
    public TopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFill1 = new Paint(Paint.ANTI_ALIAS_FLAG);
		mFill2 = new Paint(Paint.ANTI_ALIAS_FLAG);
		mLine = new Paint(Paint.ANTI_ALIAS_FLAG);
	    mLine.setStyle(Paint.Style.STROKE);
	    mBounds1 = new Rect();
	    mBounds2 = new Rect();
        mDate = new Date();
        mDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault()); 
        // The detector only receives events that onTouchEvent forwards, that is, when the content
        // is wider than the view.
        mGestureDetector = new GestureDetector(context, new MyGestureListener());
    }

    /**
     * Clamps mBegin so the strip never scrolls past either end. With mLength 1200 and nWidth 800,
     * the allowed range is -400..0; if everything fits, the offset is reset to 0.
     */
    private void updateBegin(int nWidth) {
        if (mLength > nWidth) {
            if (mBegin > 0)
                mBegin = 0;
            else if (mBegin < nWidth - mLength)
                mBegin = nWidth - mLength;
        } else
            mBegin = 0;   
    }

   @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns false when the columns fit, so the event passes on and neither scrolling nor
        // double tap happens.
        int nWidth = getWidth();
        if (mLength <= nWidth)
            return false;
        mGestureDetector.onTouchEvent(event);
        int action = event.getAction();  
        switch (action) {
    	case MotionEvent.ACTION_DOWN:  
    		bMoveFlag = false;
            // Raw screen x is stored as the drag origin for the following moves.
            mStartx = (int)event.getRawX();	
    		break;
    	case MotionEvent.ACTION_UP:
    		bMoveFlag = false;
    		break;
    	case MotionEvent.ACTION_MOVE:
            int nCurrx = (int)event.getRawX();
            int deltx = nCurrx - mStartx;
            if (!bMoveFlag) {
            	// The pixel delta is converted to millimetres with mmPerPixel; at 0.1 mm per pixel
            	// the finger must move 30 px before the strip follows. Without a config the drag
            	// never starts.
            	OurConfig C = OurApp.config();
            	if (C != null)
            		if (Math.abs(deltx * C.mmPerPixel) >= 3f)
            			bMoveFlag = true;
            }
            if(bMoveFlag) {
            	// Resetting the origin makes each later move apply only its own increment, so
            	// mBegin follows the finger one-to-one.
            	mStartx = nCurrx;
                mBegin += deltx;
                updateBegin(nWidth);
                invalidate();
            }
    		break;
    	}
        return true;
    }
    
	/**
	 * Draws one two-line column starting at x, with both strings centred on the wider of the two.
	 * s1 is vertically centred at 3/5 of the top row and s2 at 2/5 into the bottom row. The column
	 * spans its text width plus 9 * mPad; with bLeft a separator is drawn at its right edge. The
	 * returned x is where the next column starts.
	 */
	protected int DrawPart(Canvas canvas, String s1, String s2, int x, boolean bLeft) {
		int width;
		mFill1.getTextBounds(s1, 0, s1.length(), mBounds1);
	    mFill2.getTextBounds(s2, 0, s2.length(), mBounds2);
	    width = Math.max(mBounds1.width(), mBounds2.width());
	    canvas.drawText(s1,
	               	    3 * mPad + x + width / 2 - mBounds1.width() / 2,
	        	        3 * mTopH / 5 - mBounds1.height() / 2 - mBounds1.top,
	        	        mFill1);
	    canvas.drawText(s2,
	               	    3 * mPad + x + width / 2 - mBounds2.width() / 2,
	            	    mTopH + 2 * mBottomH / 5 - mBounds2.height() / 2 - mBounds2.top,
	            	    mFill2);
		
		// Example: texts 40 px and 60 px wide with mPad 2 give a column of 60 + 18 = 78 px, text
		// starting 6 px in.
		width += 9 * mPad;
		if (bLeft) {
			// The separator is inset 6 * mPad from the top and from the bottom.
			canvas.drawLine(x + width, 2 * 3 * mPad,
        					x + width, mTopH + mBottomH - 2 * 3 * mPad, mLine);
		 }
		return (x + width);
	}
    
    /**
     * Example h = 100: rows of 60 and 40, bold top text of size 36, regular bottom text of 18.
     */
    protected void InitTopBig(int nHeight) {
    	float factor1 = 0.6f, factor2 = 0.36f, factor3 = 0.18f;
    	mTopH = Math.round(nHeight * factor1);
    	mBottomH = nHeight - mTopH;
    	mFill1.setTextSize(nHeight * factor2);
    	mFill1.setTypeface(Typeface.DEFAULT_BOLD);
    	mFill2.setTextSize(nHeight * factor3);
    	mFill2.setTypeface(Typeface.DEFAULT);
    }
    
    /**
     * Gives both lines regular text at 20% of the height. Example h = 100: rows of 56 and 44, both
     * sizes 20.
     */
    protected void InitSame(int nHeight) {
    	float factor1 = 0.56f, factor2 = 0.2f;
    	mTopH = Math.round(nHeight * factor1);
    	mBottomH = nHeight - mTopH;
    	mFill1.setTextSize(nHeight * factor2);
    	mFill1.setTypeface(Typeface.DEFAULT);
    	mFill2.setTextSize(nHeight * factor2);
    	mFill2.setTypeface(Typeface.DEFAULT);
    }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        int x, clrBack = 0, clrTxt = 0;
        // Any scheme other than dusk or night gets the day palette; all backgrounds are drawn
        // semi-transparent with alpha 0xdd.
        int mode = OurJni.n_getColorScheme();
	    if (mode == OurJni.CS_DUSK) {
	        clrBack = Color.argb(0xdd, 47, 47, 47);
	        clrTxt = Color.GRAY;
	    } else if (mode == OurJni.CS_NIGHT) {
	        clrBack = Color.argb(0xdd, 16, 16, 16);
	        clrTxt = Color.GRAY;
	    } else {
            clrBack = Color.argb(0xdd, 81, 89, 91);
            clrTxt = Color.WHITE;
	    }
	    
        mFill1.setColor(clrBack);
        // mFill1 paints the background here and is recoloured to the text colour just below.
        canvas.drawRect(0, 0, w, h, mFill1);
        mLine.setColor(clrTxt);
        canvas.drawLine(0, h - 1, w, h - 1, mLine);
        
        try {
        	mFill1.setColor(clrTxt);
        	mFill2.setColor(clrTxt);
        	
            // Example h = 120 gives mPad 2; heights under 50 give 0, which falls back to 1 so
            // margins never vanish.
            mPad = h / 50;
    		if (mPad <= 0)
    			mPad = 1;
    		// The cursor starts at the scroll offset, so every column shifts with mBegin.
    		x = mPad * 3 + mBegin;
    		InitTopBig(h);
    	    
    		// The array must hold exactly 8 values, read in the order below; any other shape draws
    		// an error column and skips all own-ship columns.
    		int[] info = OurJni.n_getOwnShipInfo();
    		
    		int t_since = -1, lon = 0, lat = 0, sogh = 0, cogh = 0, hdgh = 0, rot = 0;
    		boolean bOwnShip = false;
    		int aisf = 0;
    		if (info != null && info.length == 8) { 
    			t_since = info[0];
    			lon = info[1];
    			lat = info[2];
    			sogh = info[3];
    			cogh = info[4];
    			hdgh = info[5];
    			rot = info[6];
    			aisf = info[7];
    			// A negative t_since draws only a placeholder column and leaves bOwnShip false.
    			if (t_since < 0) {
                    x = DrawPart(canvas, "未定位", "本船位置", x, true);	
    			} else
    				bOwnShip = true;
    		} else
                x = DrawPart(canvas, "未知错误", "本船位置", x, true);
    		
    		if (bOwnShip) {
				// Values are hundredths of a degree, and above 36000 dashes are shown. Otherwise
				// the text is left-padded with zeros to five characters: hdgh 500 gives 5.0 then
				// 005.0, while 12345 gives 123.5 unchanged.
				if (hdgh > 36000) {
		            x = DrawPart(canvas, "---", "HDG", x, true);
				} else {
					double vHdg = hdgh / 100.0;
					String strHdg = String.format(Locale.getDefault(), "%3.1f", vHdg);
					for (int i = 0; i < 2; i++) {
						if (strHdg.length() < 5)
							strHdg = "0" + strHdg;
					}
		            x = DrawPart(canvas, strHdg, "HDG", x, true);
				}
			 			
				// COG uses the same hundredths scale and zero padding, with its own upper limit of
				// 35990.
				if (cogh > 35990) {
		            x = DrawPart(canvas, "---", "COG", x, true);
				} else {
					double vCog = cogh / 100.0;
					String strCog = String.format(Locale.getDefault(), "%3.1f", vCog);
					for (int i = 0; i < 2; i++) {
						if (strCog.length() < 5)
							strCog = "0" + strCog;
					}
		            x = DrawPart(canvas, strCog, "COG", x, true);
				}
				
				// Values above 52576 show dashes. Otherwise sogh * 3600 / 1.852e6 is shown as
				// knots: 5144 gives 9.999, printed 10.0.
				if (sogh > 52576) {
		            x = DrawPart(canvas, "---", "SOG", x, true);
				} else {
					double vKn = (double)sogh * 3600. / 1.852e6;
					String strKn = String.format(Locale.getDefault(), "%3.1f", vKn);
		            x = DrawPart(canvas, strKn, "SOG", x, true);
				}
				
				// The ROT column is drawn only when the AIS flag is 1; its label suffix depends on
				// replay mode.
				if (aisf == 1) {
					String strRot;
					if (config.replayMode)
						strRot = new StringBuilder().append("ROT").append("历史").toString();
					else
					    strRot = new StringBuilder().append("ROT").append(" AIS").toString();
					// Values outside ±1327 show dashes. Inside that range, the converted value is
					// formatted without its sign, with one decimal from 100 up and two below, and
					// the minus sign is added back.
					if (rot < -1327 || rot > 1327)
						x = DrawPart(canvas, "---", strRot, x, true);
					else {
						double vRot = OurUtils.newROTToDPM(rot);
						String val = "";
                        int sign = 1;
						if (vRot < 0) {
							vRot = -vRot;
                            sign = 0;
						}
						
						if (vRot >= 100)
							val = OurUtils.formatDblDot1(vRot);
						else
							val = OurUtils.formatDblDot2(vRot);
						
						if (sign == 0)
							val = "-" + val;
						
				        x = DrawPart(canvas, val, strRot, x, true);

					}
				}
				
				boolean bNavi = false;
				int sign = 0;
				double xte = 0, dtg = 0, ttg = 0;
				double[] dinfo = OurJni.n_getNaviInfo();
				// Navigation columns need exactly three values and a non-negative third value,
				// from which TTG is derived.
				if (dinfo != null && dinfo.length == 3 && dinfo[2] >= 0)
					bNavi = true;
			
				if (bNavi) {
					// xte keeps the magnitude and sign records the side: 1 for zero or positive, 0
					// for negative.
					if (dinfo[0] < 0) {
						xte = -dinfo[0];
					} else {
						xte = dinfo[0];
						sign = 1;
					}
					
					// Deviation overrides the side colour. Otherwise a non-negative XTE is green
					// and a negative one is red, with darker shades outside the day scheme.
					if (OurJni.n_isDeviation())
			            mFill1.setColor(clrDanger);
					else {
						if (sign != 0) {
							if (mode == OurJni.CS_DAY)
								mFill1.setColor(Color.rgb(56, 255, 56));
							else
								mFill1.setColor(Color.rgb(0, 128, 0));
						} else {
							if (mode == OurJni.CS_DAY)
								mFill1.setColor(Color.rgb(255, 56, 56));
							else
								mFill1.setColor(Color.rgb(128, 0, 0));
						}
					}
					
					// XTE is rounded to an integer and capped in text at >999. mFill1 is reset
					// right after so later columns are not tinted.
					if (xte > 999)
					    x = DrawPart(canvas, ">999", "XTE", x, true);
					else
						x = DrawPart(canvas, "" + Math.round(xte), "XTE", x, true);
					mFill1.setColor(clrTxt);
					
					// DTG is formatted by OurUtils.formatDis and still uses the big top-line
					// layout.
					dtg = dinfo[1];
					x = DrawPart(canvas, OurUtils.formatDis(dtg), "DTG", x, true);
	
					InitSame(h);
					// ttg is the third value minus t_since, floored at 0; from 24 h on, both lines
					// show placeholders.
					ttg = dinfo[2] - t_since;
					if (ttg < 0)
						ttg = 0;
					if (ttg >= 24 * 3600) {
						x = DrawPart(canvas, "ETA:---", "TTG:---", x, true);
					} else {
						// Example: ttg 3725 gives hrs 1 and mins 2, printed 1h 2m; ttg 125 gives
						// mins 2 and secs 5, printed 2m 5s; under one second the text becomes 0s.
						int hrs = (int)(ttg / 3600.);
						String strTTG = "";
						if (hrs >= 1) {
							strTTG = "" + hrs + "h";
							int mins = (int)((ttg - hrs * 3600) / 60.);
							if (mins > 0)
								strTTG += (" " + mins + "m");
						} else {
							int mins = (int)(ttg/60.);
							if (mins > 0)
								strTTG = "" + mins + "m";
							
							int secs = (int)(ttg-mins*60);
							if (secs > 0)
								strTTG += (" " + secs + "s");
							
							if (mins == 0 && secs == 0)
								strTTG = "0s";
						}
						// The top line is the clock time ttg seconds ahead. Replay adds ttg to
						// n_getNow(), which is scaled by 1000 as seconds; live mode adds it to the
						// system clock.
						if (config.replayMode)
							mDate.setTime(Math.round((OurJni.n_getNow() + ttg) * 1000));
						else
							mDate.setTime(Math.round(System.currentTimeMillis()+ttg*1000));
				        x=DrawPart(canvas, mDateFormat.format(mDate), strTTG, x, true);
			        }
	    		}
				
				InitSame(h);
				// A fix older than 30 draws the position column in the warning colour, and both
				// paints are restored right after.
				if (t_since>30) {
					mFill1.setColor(clrDanger);
					mFill2.setColor(clrDanger);
				}
				x = DrawPart(canvas, OurUtils.formatLat(lat), OurUtils.formatLon(lon), x, true);
				if (t_since>30) {
					mFill1.setColor(clrTxt);
					mFill2.setColor(clrTxt);
				}
    		}
     
    		String s1, s2;
    		
    		// The device columns always use the equal-size layout.
    		InitSame(h);
    	    if (!config.replayMode) {
    	    	// A satellite column comes first: always for the internal GPS, and for Bluetooth
    	    	// or Wi-Fi only when either value from n_getSatAndPower is non-negative.
    	    	if (config.posDev == OurConfig.POS_INTERNAL_GPS) { // GPS device
	            	GpsReader gps = OurApp.app().getGpsReader();
	        	    if (gps.isActive()) {
	        	       	x = DrawPart(canvas, "" + gps.getSatNum(), "星数", x, true);	    	    			
		            } else
		            	x = DrawPart(canvas, "---", "星数", x, true);
    	    	} else if (config.posDev == OurConfig.POS_BT_DEVICE || config.posDev == OurConfig.POS_WIFI_DEVICE) { // BT or WIFI device
	    	    	info = OurJni.n_getSatAndPower();
	    	    	boolean bSat = false, bPer = false;
	    	    	if (info != null && info.length == 2) {
	    	    		if (info[0] >= 0)
	    	    			bSat = true;
	    	    		if (info[1] >= 0)
	    	    			bPer = true;
	        	    }
	        	    if (bSat || bPer) {
	        	    	if (bSat)
	        	    		s1 = "星数:" + info[0];
			    	    else
			    	    	s1 = "星数:---";
		        	    			        	    			
			    	    if (bPer)
			    	    	s2 = "电量:%" + OurUtils.formatDblDot1(info[1] / 10.0);
			    	    else
			    	    	s2 = "电量:---";
			    	    
	    	    		x = DrawPart(canvas, s1, s2, x, true);	    	    				
	    	    	}
    	    	}

    	    	// The last column shows connection state on top and source below, with the fix age
    	    	// appended when a position exists. It is drawn with bLeft false, so no separator
    	    	// follows it.
    	    	if (config.posDev == OurConfig.POS_BT_DEVICE) {   // BT device
    	    		BtReader reader = OurApp.app().getBtReader();	
    	        	if (reader.isActive()) {
	     		    	// Each known reader state maps to a fixed label; unknown states show
	     		    	// dashes, and an inactive reader gets its own label.
	     		    	switch (reader.getState()) {
	    		    	case BtReader.BT_NOT_AVAILABLE:
	    	            	s1 = "没有蓝牙";
	    	            	break;
	    		    	case BtReader.BT_DISABLED:
	    		            s1="禁用";
	    		            break;
	    		    	case BtReader.BT_DISCONNECT:
	    		    		s1="未连接";
	    		    		break;
	    		    	case BtReader.BT_CONNECTING:
	    	            	s1="正连接";
	    		            break;
	    		    	case BtReader.BT_CONNECTED:
	    		    		s1="已连接";
	    		            break;
	     		    	default:
	     		    		s1= "---";
	     		    		break;
	    		    	}
    		    	} else
    		    		s1="未启动";
    		    
    	    		// The source line prefers the on-board status, then the AIS flag, then the
    	    		// native equipment name.
    	    		if (bOwnShip) {
    				 	if (OurJni.n_isOnBoard())
    				 		s2 = getBoardStatus();
    				 	else if (aisf == 1)
    				 		s2 = "蓝牙AIS";
    				 	else
    				 		s2= "蓝牙" + OurJni.n_getOwnShipEq();
    		    	} else
    		    		s2= "蓝牙设备";
    		    	
    	    		if (t_since >= 0)
    	    			x=DrawPart(canvas, s1, s2 + "(" + OurUtils.formatTime(t_since) + ")", x, false);
    	    		else
    	    			x=DrawPart(canvas, s1, s2, x, false);

    	    	} else if (config.posDev == OurConfig.POS_INTERNAL_GPS) {  //GPS device
    	        	GpsReader gps = OurApp.app().getGpsReader();
    	        	
    	        	if (gps.isActive()) {
	    		    	switch (gps.getState()) {
	    		    	case GpsReader.GPS_NOT_AVAILABLE:
	    	            	s1 = "没有GPS";
	    	            	break;
	    		    	case GpsReader.GPS_DISABLED:
	    		            s1="禁用";
	    		            break;
	    		    	case GpsReader.GPS_DISCONNECT:
	    		    		s1="未连接";
	    		    		break;
	    		    	case GpsReader.GPS_CONNECTED:
	    		    		s1="已连接";
	    		            break;
	    		    	default:
	    		    		s1= "---";
	    		    		break;
	    		    	}
		    	    } else {
		    	    	s1 = "未启动";
		    	    }

	    		    if (OurJni.n_isOnBoard())
	    		    	s2 = getBoardStatus();
	    		    else
	    		    	s2 = "本机GPS";

    	    		if (t_since >= 0)
    	    			x=DrawPart(canvas, s1, s2 + "(" + OurUtils.formatTime(t_since) + ")", x, false);
    	    		else
    	    			x=DrawPart(canvas, s1, s2, x, false);
    	    	} else if (config.posDev == OurConfig.POS_TENCENT_LOC) { //Tencent device 	
    	    		TencentLoc tencent =  OurApp.app().getTencentLoc();
    	    		s2 = "已连接";
    	    		if (tencent.isActive()) {
    	    		    // Provider 0 gets a fixed pair of labels. Other providers show accuracy in
    	    		    // metres on one line; when on board without merge mode, that line keeps
    	    		    // its initial label.
    	    		    int src = tencent.getProvider();
    	    			if (src == 0) {
	    	    			s1 = "网络和卫星";
	    	    			s2 = "正连接";
    	    			} else {	
			    	    	if (OurJni.n_isOnBoard()) {
			    	    		s1 = getBoardStatus();	
	    	    				if (OurJni.n_isMergeMode())
	    	    					s2 = OurUtils.formatDblDot1(tencent.getAccuracy()) + "m";
			    	    	} else {
	    	    				s2 = OurUtils.formatDblDot1(tencent.getAccuracy()) + "m";
			    	    		if (src == 1)
			    	    			s1 = "网络定位";
			    	    		else if (src == 2)
			    	    			s1 = "卫星定位";	
			    	    		else
			    	    			s1 = "其他定位";	
			    	    	}
			    	    	if (t_since >= 0)
			    	    		s1 = s1 + "(" + OurUtils.formatTime(t_since) + ")";
    	    			}   	    		   	    		    
    	    		} else {
    	    			s1 = "网络和卫星";
    	    			s2 = "未启动";
    	    		}
    	    		
    	    		// The arguments are swapped here, so s2 is the top line and s1, with the fix
    	    		// age, is the bottom line.
    	    		x=DrawPart(canvas, s2, s1, x, false);
    	    	} else if (config.posDev == OurConfig.POS_WIFI_DEVICE) { // WIFI device
    	    	    // Client state codes 0 to 3 map to fixed labels; a missing or wrongly sized
    	    	    // result shows dashes.
    	    	    info = OurJni.n_getClientState(0);
		    		if (info != null && info.length == 2) {
     		    		if (info[0] == 0)
    		    			s1="未连接";
     		    		else if (info[0] == 1)
    		    			s1="正连接";
     		    		else if (info[0] == 3)
    		    			s1="暂停";
    		    		else if (info[0] == 2)
     		    			s1="已连接";
     		    		else
    		    			s1= "---";
    		    	} else
    		    		s1 = "---";

    	    		if (bOwnShip) {
    				 	if (OurJni.n_isOnBoard())
    				 		s2 = getBoardStatus();
    				 	else if (aisf == 1)
    				 		s2 = "WIFI AIS";
    				 	else
    				 		s2= "WIFI " + OurJni.n_getOwnShipEq();
    		    	} else
    		    		s2= "WIFI设备";
    		    			
    	    		if (t_since >= 0)
    	    			x=DrawPart(canvas, s1, s2 + "(" + OurUtils.formatTime(t_since) + ")", x, false);
    	    		else
    	    			x=DrawPart(canvas, s1, s2, x, false);	    	    	  	    		
    	    	} else {    // else device
    	    		if (OurJni.n_isOnBoard())
    	    			x=DrawPart(canvas, "已连接", getBoardStatus() + "(" + OurUtils.formatTime(t_since) + ")", x, false);
    	    		else
    	    			x=DrawPart(canvas, "---", "定位设备", x, false);
    	    	}
  
    	    } else {    //replay mode
				// Playback state is checked in order: not running, finished, paused. A finished
				// replay therefore never reads as paused.
				String s;
				if (!OurJni.n_isReplayRunning())
					s = "未开始";
				else if (OurJni.n_isReplayFinished())
					s = "已放完";
				else if (OurJni.n_isReplayPaused())
					s = "已暂停";
				else
					s = "正回放";
					
    			if (bOwnShip) {
    				if (aisf == 1)
    					s2 = "历史AIS";
    				else
    					s2 = "历史GPS";
    			} else
    				s2 = "历史轨迹";
    			
                x=DrawPart(canvas, s, s2, x, false);
    		}
    	    
    	    // Subtracting mBegin makes mLength the unscrolled content width; clamping afterwards
    	    // keeps the offset valid if the content shrank.
    	    mLength = x - mBegin;
    	    updateBegin(w);
    	} catch(Exception e) {
        }
	}

	
	/**
	 * Guarded by handler being null, so repeated calls start only one loop, on the main thread.
	 */
	public void startUpdate() { 
        if (handler == null) { 
            handler = new Handler(Looper.getMainLooper()); 
            doUpdate = new Runnable() { 
                @Override 
                public void run() {
                	// Each tick redraws the bar; the rest of the tick runs only while MainActivity
                	// is the current activity.
                	invalidate();
                	OurApp app = OurApp.app();
                	Activity act = app.getAct();
                	if (act != null && (act instanceof MainActivity)) {	                
                	    // Live AIS and device updates are skipped in replay mode.
                	    if (!config.replayMode) {
                	    	app.onUpdateAIS();
                	    	app.onUpdateDevice();
                	    }
                	
                	    MainActivity ui = (MainActivity)act;
                	    ui.updateOffBoardButton();
                	    ui.updateBottomBar();
                		if (ui.ui != null) {
                			ui.ui.onNaviMode();
                			ui.ui.updateTarget();
         			        ui.ui.updateReplay();
                		}
                		
    	    	     	// Any permit status other than 2 closes all tracked activities and opens
    	    	     	// the login screen; this tick still reposts itself.
    	    	     	if (OurJni.n_getPermitStatus() != 2) {
    		         		uiActMgr.getInstance().finishAllActivity();
                    	 	LoginActivity.appStarted = false;
                            Intent intent = new Intent(ui, LoginActivity.class);
                            ui.startActivity(intent);
                        }
    	        	}                    
                    // repeat every 200ms
                    handler.postDelayed(this, 200); 
                } 
            }; 
            // The first tick runs 200 ms after the call, and each tick then reposts itself.
            handler.postDelayed(doUpdate, 200); 
        } 
    } 

    /**
     * Removing the pending callback and clearing both fields lets a later startUpdate build a
     * fresh loop.
     */
    public void stopUpdate() { 
        if (handler != null) { 
                handler.removeCallbacks(doUpdate); 
                doUpdate = null; 
                handler = null; 
        } 
    } 
    
    /**
     * Returns an empty string when not on board; otherwise it returns the on-board label, with the
     * equipment name added in merge mode.
     */
    private String getBoardStatus() {
        String board = "";
    	
        if (OurJni.n_isOnBoard()) {	
        	if (!OurJni.n_isMergeMode())
        		board = "虚拟登船";    
		    else
        	    board="虚拟登船+" + OurJni.n_getOwnShipEq();
        } else
			board = "";
        
        return board;
    }
    
    /**
     * Double tap jumps between the start and the far end. The end offset, width minus mLength, is
     * clamped by updateBegin at the end of the next onDraw.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
    	@Override
    	public boolean onDoubleTap(MotionEvent e) {
            if (mBegin != 0)
                mBegin = 0;
    	    else
                mBegin = getWidth() - mLength;

            invalidate();
    		return super.onDoubleTap(e);
    	}

    }
}
