/*
 * Binds the main screen's top bar, toolbar buttons, target panel and replay panel from
 * MainActivity's layout, then refreshes them from state read through OurJni and the app config.
 * The constructor looks up every view once and routes all clicks to the activity. onColor,
 * onDispCat and onNaviMode repaint icons and colors from the matching native setting, while
 * updateTarget and updateReplay rewrite panel text and show or hide each panel. State kept between
 * calls lives in fields: the free-mode start time, and a date and formatter reused by
 * updateReplay.
 */
package com.evsabex.OurPilot;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UIManager {
	public TopBar topbar;
	
	public View toolbar;
	
	//Toolbar
	public ImageButton btnNaviMode;
	public ImageButton btnRoute;
	public ImageButton btnAIS;
	public ImageButton btnColor;
	public ImageButton btnDispCat;
	public ImageButton btnSettings;
	public ImageButton btnLocate;
	public ImageButton btnMeeting;
	public ImageButton btnLua;
	public ImageButton btnLayers;
	public ImageButton btnRuler;
	public ImageButton btnNotice;
	
	public OurButton btnTPGoto;
	public OurButton btnTPCancel;
	public TextView txtTPContent;
	public View wndTarget;
	
	public OurButton btnRPTime;
	public OurButton btnRPDate;
	public OurReplayButton btnRPStart;
	public OurButton btnRPSpeed;
	public OurButton btnRPClose;
	public View wndReplay;
	
	/**
	 * Wall-clock millis at which onNaviMode first saw free mode with a different previous mode; 0
	 * means no timer is running.
	 */
	public long freeModeStart=0l;
	
	/**
	 * Must run after MainActivity has set its content view, because findViewById returns null
	 * before that and the first setOnClickListener would throw. Each cast assumes the layout
	 * declares that view class; any other class raises ClassCastException. Passing activity as the
	 * listener requires MainActivity to implement View.OnClickListener, so one handler there
	 * receives every button's clicks.
	 */
	public UIManager(MainActivity activity){
		topbar=(TopBar) activity.findViewById(R.id.topbar);
		
		//Toolbar
		toolbar=(View) activity.findViewById(R.id.toolbar);
		btnNaviMode=(ImageButton) activity.findViewById(R.id.btnNaviMode);
		btnNaviMode.setOnClickListener(activity);
		
		btnRoute=(ImageButton) activity.findViewById(R.id.btnRoute);
		btnRoute.setOnClickListener(activity);
		
		btnAIS=(ImageButton) activity.findViewById(R.id.btnAIS);
		btnAIS.setOnClickListener(activity);
		
		btnColor=(ImageButton) activity.findViewById(R.id.btnColor);
		btnColor.setOnClickListener(activity);
		
		btnDispCat=(ImageButton) activity.findViewById(R.id.btnDispCat);
		btnDispCat.setOnClickListener(activity);
		
		btnSettings=(ImageButton) activity.findViewById(R.id.btnSettings);
		btnSettings.setOnClickListener(activity);
		
		btnLocate=(ImageButton) activity.findViewById(R.id.btnLocate);
		btnLocate.setOnClickListener(activity);
		
		btnMeeting=(ImageButton) activity.findViewById(R.id.btnMetting);
		btnMeeting.setOnClickListener(activity);
		
		btnLua=(ImageButton) activity.findViewById(R.id.btnLua);
		btnLua.setOnClickListener(activity);
		
		btnLayers=(ImageButton) activity.findViewById(R.id.btnLayers);
		btnLayers.setOnClickListener(activity);
		
		btnRuler=(ImageButton) activity.findViewById(R.id.btnRuler);
		btnRuler.setOnClickListener(activity);

		btnNotice=(ImageButton) activity.findViewById(R.id.btnNotice);
		btnNotice.setOnClickListener(activity);
		
		//View Target
		btnTPGoto=(OurButton) activity.findViewById(R.id.btnTPGoto);
		btnTPGoto.setText("定位");
		btnTPGoto.setOnClickListener(activity);
		
		btnTPCancel=(OurButton) activity.findViewById(R.id.btnTPCancel);
		btnTPCancel.setText("取消");
		btnTPCancel.setOnClickListener(activity);

		txtTPContent=(TextView) activity.findViewById(R.id.txtTPContent);
		wndTarget=(View) activity.findViewById(R.id.wndTarget);
		
		//View Replay
		
		btnRPTime=(OurButton) activity.findViewById(R.id.btnRPTime);
		// The replay time and date buttons start white with placeholder text; updateReplay later
		// overwrites that text with real values.
		btnRPTime.setNormal(Color.WHITE);
		btnRPTime.setText("00:00");
		btnRPTime.setOnClickListener(activity);

		btnRPDate=(OurButton) activity.findViewById(R.id.btnRPDate);
		btnRPDate.setNormal(Color.WHITE);
		btnRPDate.setText("未设置");
		btnRPDate.setOnClickListener(activity);

		btnRPStart=(OurReplayButton) activity.findViewById(R.id.btnRPStart);
		btnRPStart.setOnClickListener(activity);

		btnRPSpeed=(OurButton) activity.findViewById(R.id.btnRPSpeed);
		btnRPSpeed.setText("1x");
		btnRPSpeed.setOnClickListener(activity);

		btnRPClose=(OurButton) activity.findViewById(R.id.btnRPClose);
		btnRPClose.setText("✘");
		btnRPClose.setOnClickListener(activity);

		wndReplay=(View) activity.findViewById(R.id.wndReplay);
	}
	
	/**
	 * Reads the current scheme from native code and restyles the toolbar, the color, locate,
	 * meeting and layers buttons, and both panels. Day gives most panel buttons a light
	 * yellow-green fill. Dusk and night share gray fills and the dark meeting and layers icons,
	 * and differ only in toolbar color and button backgrounds. A scheme matching none of the three
	 * leaves every color untouched.
	 */
	public void onColor(){
		int iColor=OurJni.n_getColorScheme();
		if(iColor==OurJni.CS_DAY){
			toolbar.setBackgroundResource(R.color.day);
			btnColor.setImageResource(R.drawable.day);
			btnLocate.setBackgroundResource(R.drawable.corners_day_button);
			btnMeeting.setImageResource(R.drawable.meeting);
			btnMeeting.setBackgroundResource(R.drawable.corners_day_button);
			
			btnTPGoto.setNormal(Color.rgb(239, 255, 144));
			btnTPGoto.setPressed(Color.DKGRAY);
			btnTPCancel.setNormal(Color.rgb(239, 255, 144));
			btnTPCancel.setPressed(Color.DKGRAY);
			txtTPContent.setTextColor(Color.WHITE);

			btnRPTime.setNormal(Color.WHITE);
			btnRPTime.setPressed(Color.DKGRAY);
			btnRPDate.setNormal(Color.WHITE);
			btnRPDate.setPressed(Color.DKGRAY);
			btnRPStart.setNormal(Color.rgb(239, 255, 144));
			btnRPStart.setPressed(Color.DKGRAY);
			btnRPSpeed.setNormal(Color.rgb(239, 255, 144));
			btnRPSpeed.setPressed(Color.DKGRAY);
			btnRPClose.setNormal(Color.rgb(239, 255, 144));
			btnRPClose.setPressed(Color.DKGRAY);
			
			btnLayers.setImageResource(R.drawable.layers);
		}else if(iColor==OurJni.CS_DUSK){
			toolbar.setBackgroundResource(R.color.dusk);
			btnColor.setImageResource(R.drawable.dusk);
			btnLocate.setBackgroundResource(R.drawable.corners_dusk_button);
			btnMeeting.setImageResource(R.drawable.meeting_dark);
			btnMeeting.setBackgroundResource(R.drawable.corners_dusk_button);
			
			btnTPGoto.setNormal(Color.GRAY);
			btnTPGoto.setPressed(Color.DKGRAY);
			btnTPCancel.setNormal(Color.GRAY);
			btnTPCancel.setPressed(Color.DKGRAY);
			txtTPContent.setTextColor(Color.GRAY);

			btnRPTime.setNormal(Color.GRAY);
			btnRPTime.setPressed(Color.DKGRAY);
			btnRPDate.setNormal(Color.GRAY);
			btnRPDate.setPressed(Color.DKGRAY);
			btnRPStart.setNormal(Color.GRAY);
			btnRPStart.setPressed(Color.DKGRAY);
			btnRPSpeed.setNormal(Color.GRAY);
			btnRPSpeed.setPressed(Color.DKGRAY);
			btnRPClose.setNormal(Color.GRAY);
			btnRPClose.setPressed(Color.DKGRAY);
			
			btnLayers.setImageResource(R.drawable.layers_dark);
		}else if(iColor==OurJni.CS_NIGHT){
			toolbar.setBackgroundResource(R.color.night);
			btnColor.setImageResource(R.drawable.night);
			btnLocate.setBackgroundResource(R.drawable.corners_night_button);
			btnMeeting.setImageResource(R.drawable.meeting_dark);
			btnMeeting.setBackgroundResource(R.drawable.corners_night_button);
			
			btnTPGoto.setNormal(Color.GRAY);
			btnTPGoto.setPressed(Color.DKGRAY);
			btnTPCancel.setNormal(Color.GRAY);
			btnTPCancel.setPressed(Color.DKGRAY);
			txtTPContent.setTextColor(Color.GRAY);

			btnRPTime.setNormal(Color.GRAY);
			btnRPTime.setPressed(Color.DKGRAY);
			btnRPDate.setNormal(Color.GRAY);
			btnRPDate.setPressed(Color.DKGRAY);
			btnRPStart.setNormal(Color.GRAY);
			btnRPStart.setPressed(Color.DKGRAY);
			btnRPSpeed.setNormal(Color.GRAY);
			btnRPSpeed.setPressed(Color.DKGRAY);
			btnRPClose.setNormal(Color.GRAY);
			btnRPClose.setPressed(Color.DKGRAY);
			
			btnLayers.setImageResource(R.drawable.layers_dark);
		}
		
		// These invalidate calls run even when no branch matched, asking the custom buttons and
		// top bar to redraw with whatever colors they now hold.
		btnTPGoto.invalidate();
		btnTPCancel.invalidate();
		btnRPTime.invalidate();
		btnRPDate.invalidate();
		btnRPStart.invalidate();
		btnRPSpeed.invalidate();
		btnRPClose.invalidate();
		
		topbar.invalidate();
	}
	
	/**
	 * Any value other than the three listed leaves the current icon in place.
	 */
	public void onDispCat(){
		int iDispCat=OurJni.n_getDispCat();
		// 1 = base, 2 = standard, 3 = full
		if(iDispCat==1){
			btnDispCat.setImageResource(R.drawable.base);
		}else if(iDispCat==2){
			btnDispCat.setImageResource(R.drawable.standard);
		}else if(iDispCat==3){
			btnDispCat.setImageResource(R.drawable.full);
		}
	}
	
	/**
	 * Picks the toolbar icon from the native navigation mode. In free mode the icon keeps showing
	 * the mode that came before it, and the free_mode icon appears only when the previous and
	 * current modes are both free.
	 */
	public void onNaviMode(){
        int naviMode=OurJni.n_getNaviMode();
        int prevNaviMode=OurJni.n_getPrevNaviMode();

		if(naviMode==OurJni.Navi_FreeMode){
			if(naviMode!=prevNaviMode){
				if(prevNaviMode==OurJni.Navi_NorthUp){
					btnNaviMode.setImageResource(R.drawable.north_up);
				}else if(prevNaviMode==OurJni.Navi_HeadUp){
					btnNaviMode.setImageResource(R.drawable.head_up);
				}else if(prevNaviMode==OurJni.Navi_CourseUp){
					btnNaviMode.setImageResource(R.drawable.course_up);
				}
			}else{
				btnNaviMode.setImageResource(R.drawable.free_mode);
			}
		}else if(naviMode==OurJni.Navi_NorthUp){
			btnNaviMode.setImageResource(R.drawable.north_up);
		}else if(naviMode==OurJni.Navi_HeadUp){
			btnNaviMode.setImageResource(R.drawable.head_up);
		}else if(naviMode==OurJni.Navi_CourseUp){
			btnNaviMode.setImageResource(R.drawable.course_up);
		}
		
		// return to the previous mode after 5 seconds in free mode
		if(naviMode==OurJni.Navi_FreeMode && naviMode!=prevNaviMode){
			// The five seconds are measured between calls, not by a timer. The first call in free
			// mode records the start, and the revert happens on the first later call more than
			// 5000 ms after it. For example, calls at t=0 and t=6000 ms revert on the second call.
			if(freeModeStart>0l){
				long pass=System.currentTimeMillis()-freeModeStart;
				if(pass>5000l){
					// After the previous mode is restored, the recursive call redraws the icon. If
					// native code now reports that mode, the recursive call takes the else branch
					// and clears freeModeStart.
					OurJni.n_setNaviMode(prevNaviMode, prevNaviMode);
					onNaviMode();
				}
			}else{
				freeModeStart=System.currentTimeMillis();
			}
		}else{
			// Leaving free mode, or being in free mode with no distinct previous mode, resets the
			// timer so the next entry starts a fresh five seconds.
			freeModeStart=0l;
		}
	}
	
	/**
	 * Fills the target panel from a six-value native array and shows the panel; a null or
	 * wrong-length array hides it instead. Indexes 0 and 1 feed the longitude and latitude
	 * formatters, 2 is a distance, 3 is printed as is, 4 is a signed value and 5 is a duration in
	 * seconds.
	 */
	public void updateTarget(){
		double[] dis = OurJni.n_getTargetPoint();
        if (dis != null && dis.length == 6) {
        	StringBuilder buffer=new StringBuilder();
        	// Degrees are scaled to integer millionths before formatting, e.g. 121.5 becomes
        	// 121500000; rounding rather than casting keeps 121.4999999 from dropping to
        	// 121499999.
        	buffer.append(OurUtils.formatLon((int)Math.round(dis[0]*1000000)));
        	buffer.append("\n");
        	buffer.append(OurUtils.formatLat((int)Math.round(dis[1]*1000000)));
        	buffer.append("\n距离:");
        	// Below 1000 the distance gets an m suffix, which is dropped when the formatted text
        	// is exactly 0. From 1000 up it is divided by 1852 and suffixed M, so 2500 is printed
        	// from 2500/1852 ≈ 1.35.
        	if(dis[2]<1000){
        		String m=OurUtils.formatDblDot1(dis[2]);
        		buffer.append(m);
        		if(!m.equals("0")){
        			buffer.append("m");
        		}
        	}else{
        		double nm=dis[2]/1852d;
        		buffer.append(OurUtils.formatDblDot1(nm)+"M");
        	}
        	buffer.append("\n方位:");
        	buffer.append(OurUtils.formatDblDot1(dis[3]));
        	// The sign only chooses the label and the number is printed without it, so -12.5 and
        	// 12.5 show the same 12.5 under different labels.
        	if (dis[4] < 0) {
        		buffer.append("\n左舷");
        		buffer.append(OurUtils.formatDblDot1(-dis[4]));
            } else {
            	buffer.append("\n右舷");
            	buffer.append(OurUtils.formatDblDot1(dis[4]));
            }
        	buffer.append("\n用时:");
        	// Negative durations are clamped to zero, and anything over 30 days prints a
        	// placeholder instead of a time.
        	double seconds=dis[5]<0d ? 0d : dis[5];
        	if(seconds>86400d*30d){
        		buffer.append("---");
        	}else if(seconds>=86400d){
        		String time="";
        		int days=(int)(seconds/86400d);
        		time+=days;
        		time+="d";
        		int hours=(int)((seconds-days*86400)/3600d);
        		if(hours>0){
        			time+=" ";
        			time+=hours;
        			time+="h";
        		}
        		buffer.append(time);
        	}else if(seconds>=3600){
        		String time="";
        		int hours=(int)(seconds/3600d);
        		time+=hours;
        		time+="h";
        		int minutes=(int)((seconds-hours*3600)/60d);
        		if(minutes>0){
        			time+=" ";
        			time+=minutes;
        			time+="m";
        		}
        		buffer.append(time);
        	}else{
        		String time="";
        		int minutes=(int)(seconds/60d);
        		if(minutes>0){
        			time+=minutes;
        			time+="m";
        		}
        		int seconds1=(int)(seconds-minutes*60);
        		if(seconds1>0){
        			time+=" ";
        			time+=seconds1;
        			time+="s";
        		}
        		if(minutes==0 && seconds1==0){
            		time="0s";
            	}
        		buffer.append(time);
        	}
            
            txtTPContent.setText(buffer.toString());
            // Visibility is changed only when it differs from the wanted state.
            if(wndTarget.getVisibility()!=View.VISIBLE){
            	wndTarget.setVisibility(View.VISIBLE);
            }
        }else{
        	if(wndTarget.getVisibility()==View.VISIBLE){
        		wndTarget.setVisibility(View.GONE);
        	}
        }
	}
	
	/**
	 * Both are created lazily on the first update while a replay is running, then reused by later
	 * calls.
	 */
	Date hisDate=null;
	SimpleDateFormat hisTimeFormat=null;
	/**
	 * Unless replay mode is on in the config, this only hides the replay panel. Otherwise it
	 * refreshes the time, date, start/stop state and speed, then shows the panel.
	 */
	public void updateReplay(){
		OurConfig config=OurApp.config();
		if(config.replayMode){
			// Any exception while building the time text is swallowed, so the date, button and
			// speed updates below still run.
			try{
				if(OurJni.n_isReplayRunning()){
					if(hisDate==null){
						hisDate=new Date();
					}
					if(hisTimeFormat==null){
						hisTimeFormat=new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
					}
					// Native time is in seconds while Date takes milliseconds, hence the factor of
					// 1000; SimpleDateFormat renders it in the device's default time zone.
					long hisNow=OurJni.n_getNow();
					hisDate.setTime(hisNow*1000l);
					btnRPTime.setText(hisTimeFormat.format(hisDate));
				}else{
					// When no replay is running, the configured start time is shown zero-padded,
					// so hour 7 and minute 5 give 07:05.
					String hourString=config.replayHour+"";
					if(hourString.length()<2){
						hourString="0"+hourString;
					}
					String minuteString=config.replayMinute+"";
					if(minuteString.length()<2){
						minuteString="0"+minuteString;
					}
					btnRPTime.setText(hourString+":"+minuteString);
				}
				btnRPTime.invalidate();
			}catch(Exception e){}
			
			// The date comes from the running replay's database name, or from the configured one
			// when stopped; an empty conversion result shows the placeholder label again.
			String hdb=OurJni.n_isReplayRunning() ? OurJni.n_getReplayHDB() : config.replayDb;
			String dateStr=OurUtils.hdbToDate(hdb);
			if(TextUtils.isEmpty(dateStr)){
				btnRPDate.setText("未设置");
			}else{
				btnRPDate.setText(dateStr);
			}
			btnRPDate.invalidate();
			
			// REPLAY_STOP while playing, REPLAY_START otherwise
			if(!OurJni.n_isReplayRunning()){
				btnRPStart.setType(OurReplayButton.REPLAY_START);
			}else{
				if(OurJni.n_isReplayFinished()){
					btnRPStart.setType(OurReplayButton.REPLAY_START);
				}else if(OurJni.n_isReplayPaused()){
					btnRPStart.setType(OurReplayButton.REPLAY_START);
				}else{
					// REPLAY_STOP applies only while running and neither finished nor paused.
					btnRPStart.setType(OurReplayButton.REPLAY_STOP);
				}
			}
			btnRPStart.invalidate();

			// The native speed gets an x suffix, so a speed of 2 shows as 2x.
			btnRPSpeed.setText(OurJni.n_getReplaySpeed()+"x");
			btnRPSpeed.invalidate();
			
			if(wndReplay.getVisibility()!=View.VISIBLE){
            	wndReplay.setVisibility(View.VISIBLE);
            }
		}else{
			if(wndReplay.getVisibility()==View.VISIBLE){
        		wndReplay.setVisibility(View.GONE);
        	}
		}
	}
}
