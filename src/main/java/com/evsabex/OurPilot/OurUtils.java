/*
 * Static helpers for display formatting, list and keyboard handling, network checks, file and
 * asset access, and unit conversion. formatTime and formatDis build on formatDblDot1, and
 * formatLat, formatLon and isLonLatValid all work in millionths of a degree. Methods share no
 * state; several swallow failures and return a fallback such as false, -1 or an empty string.
 */
package com.evsabex.OurPilot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import com.steven.fileprovider.FileProvider8;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class OurUtils {

	// format XXX.X
	public static String formatDblDot1(double value) {
		// Rounds to tenths and drops the decimal when that lands on a whole number: 2.96 gives 30
		// tenths and prints "3", 2.34 prints "2.3". The decimal separator follows the default
		// locale.
		int tenths = (int)Math.round(value * 10);
		
		if (tenths % 10 == 0)
			return "" + tenths / 10;
		else
			return String.format(Locale.getDefault(), "%3.1f", tenths / 10.0);
	}

	// format X.XX
	public static String formatDblDot2(double value) {
		// Whole tenths print as an integer; otherwise hundredths choose one or two decimals: 1.996
		// prints "2", 1.304 rounds to 130 hundredths and prints "1.3", 1.25 prints "1.25".
		int tenths = (int)Math.round(value * 10);
		
		if (tenths % 10 == 0)
			return "" + tenths / 10;
		
		int hundredths = (int)Math.round(value * 100);
		double value2 = hundredths / 100.0;
		if (hundredths % 10 == 0)
			return String.format(Locale.getDefault(), "%3.1f", value2);
		else
			return String.format(Locale.getDefault(), "%3.2f", value2);
	}	

	// 將時間轉換文字
	public static String formatTime(double second) {
		
		// 秒
		if(second < 60)
			return Math.round(second) + "s";
		
		// 分
		if(second < 3600)
			return formatDblDot1(second/60) + "m";
		
		// Under 60 seconds are rounded whole with "s", under an hour become minutes (90 gives
		// "1.5m"), otherwise hours (5400 gives "1.5h"); above 999 hours a fixed text is returned.
		if (second / 3600 > 999)
			return ">999h";
		else
			return formatDblDot1(second/3600) +"h";
	}
	
	// 將距離轉換文字
	public static String formatDis(double meter) {
		// Metres below 1000 get an "m" suffix, except a rounded zero stays "0"; from 1000 up the
		// value becomes nautical miles at 1852 m each with no unit, so 2778 gives "1.5". The
		// branch is chosen before rounding, so 999.96 prints "1000m".
		if(meter <1000){
			String tmpStr = formatDblDot1(meter);
			if(!tmpStr.equals("0"))
				tmpStr += "m";
			return tmpStr;
		}
		
		double nautical = meter/1852.0;
		if(nautical > 999)
		   return ">999";
	    else
		   return formatDblDot1(nautical);
	}


	public static String formatLat(int latitude) {

		// 度/分/南北
		// Rounded to the thousandth of a minute first, so 59.9996' carries into the degrees.
		double value = Math.round(Math.abs(latitude) * 0.06) / 60000.0;
		// 25500000 times 0.06 is 1530000 thousandths of a minute; divided by 60000 that is 25.5,
		// so deg is 25 and min 30.000, printed as 25°30.000N. Zero counts as north.
		int deg = (int)value;
		double min = (value - deg) * 60.0; 
		int ns = (latitude < 0) ? 'S' : 'N';
		
		// 度°分 + N/S
		return String.format(Locale.getDefault(), "%2d\u00B0%5.3f%c", deg, min, ns);
	}
	

	public static String formatLon(int longitude) {
		
		// 度/分/東西
		double value = Math.round(Math.abs(longitude) * 0.06) / 60000.0;
		// Same scaling as formatLat, with a three-wide degree field for values up to 180; zero
		// counts as east.
		int deg = (int)value;
		double min = (value - deg) * 60.0; 
		int ew = (longitude < 0) ? 'W' : 'E';

		// 度°分 + E/W
		return String.format(Locale.getDefault(), "%3d\u00B0%5.3f%c", deg, min, ew);
	}

	// 空文字以 --- 取代
	public static String noEmpty(String text){
		if (TextUtils.isEmpty(text))
			return "---";
		else
			return text;
	}

	// 確認呈現
	public static void ensureVisible(ListView lv, int position){

		// Scrolls only when the row is outside the visible range, so a visible row does not jump;
		// negative positions are ignored.
		if (position < 0) return;

		int first = lv.getFirstVisiblePosition();
		int last = lv.getLastVisiblePosition();

		if (position < first || position > last)
			lv.setSelection(position);
	}

	// 隱藏輸入法
	public static void hideSoftInput(Activity activity){

		// 找出焦點
		View focusedView = activity.getCurrentFocus();
		// Without a focused view there is no window token to pass, so nothing is hidden.
		if (focusedView == null) return;

		// 如果開著輸入法, 關閉它
		InputMethodManager imm =
				(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && imm.isActive())
			imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0); 

	}

	// 取回數字陣列的索引
	public static int getIndex(int[] list, int selkey){
		// Linear search for the first match; a null array or no match gives -1.
		if (list == null) return -1;
		for(int i=0; i<list.length; i++)
			if (list[i] == selkey)
				return i;
		return -1;
	}
	
	// 取回字串陣列的索引
	public static int getIndex(String[] list, String selkey){
		// TextUtils.equals treats two nulls as equal, so a null key matches the first null
		// element.
		if (list == null) return -1;
		for(int i=0; i<list.length; i++)
			if (TextUtils.equals(list[i], selkey))
				return i;
		return -1;
	}
	
	
	// 連通測試(有接上wifi or 3G網路)
	public static boolean isNetworkConnected(Context context) {
		// Only the active network is checked; a null context, service or active network gives
		// false.
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (mConnectivityManager != null) {
				NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
				if (mNetworkInfo != null) {
					// 傳回真正的連線狀態
					return mNetworkInfo.isConnected();
				}
			}
		}
		return false;
	}

	// yyyyMMdd -> yyyy-MM-dd
	public static String hdbToDate(String hdb){
		// Only an eight-character string is split 4-2-2 with dashes; anything else, including
		// null, is returned unchanged.
		if (!TextUtils.isEmpty(hdb) && hdb.length() == 8)
			hdb = hdb.substring(0,4) + "-" + hdb.substring(4,6) + "-" + hdb.substring(6);
		return hdb;
	}
	
	// 安裝App(間接透過android)
	public static boolean install(Context context, String path){

		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
	
			File file = new File(path);
			// A missing file also has length 0, so the first test already rejects it; any
			// exception, including from startActivity, yields false.
			if (file.length() <= 0 || !file.exists() || !file.isFile())
				return false;
			
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			FileProvider8.setIntentDataAndType(context, intent, "application/vnd.android.package-archive", file, true);
			context.startActivity(intent);
			return true;
			
		}catch (Exception ex){
			return false;
		}
	
	}	
	
	// 確認目錄存在且可使用
	public static boolean ensureDirValid(String pathName) {
		
		// 路徑檢查
		if (TextUtils.isEmpty(pathName)) return false;

		try {

			// 不存在
			File file = new File(pathName);
			// mkdir creates only the last path element, so a missing parent gives false; a plain
			// file at the path is deleted and replaced by a directory.
			if (!file.exists()){

				// 建立
				if (!file.mkdir())
					return false;
				return true;
			}

			// 存在但不是目錄
			if (!file.isDirectory()){

				// 刪除
				if (!file.delete())
					return false;

				// 建立
				if (!file.mkdir())
					return false;

				return true;
			}

			// 存在且是目錄 (無論是否為空)
			return true;

		} catch (Exception e){
		}

		// 路徑失效
		return false;

	}	
	
	// 自assets目錄讀入文字
    public static String readAssertResource(Context context, String strFileName){  
        AssetManager am = context.getAssets(); 
        String content = "";
        InputStream is;
		// An asset that cannot be opened yields an empty string.
		try {
			is = am.open(strFileName);
			content = getStringFromInputStream(is);
		} catch (IOException e) {
			e.printStackTrace();
		}
          
        return content;  
    }   
      
    private static String getStringFromInputStream(InputStream is) {   
    	
        BufferedReader reader = null;  
        StringBuilder builder = new StringBuilder();
          
        try {  
            reader = new BufferedReader(new InputStreamReader(is));  
            String line;  
            // readLine strips line terminators and nothing is put between lines, so a multi-line
            // asset comes back as one line; bytes are decoded with the platform default charset.
            while ((line = reader.readLine()) != null) {  
                builder.append(line);  
            }  
        } catch (IOException e) {  
        } finally {  
            if (reader != null) {  
                try {  
                    // Closing the reader also closes the asset stream it wraps.
                    reader.close();  
                } catch (IOException e) {  
                }  
            }  
        }  
        return builder.toString();  
    }
    
    // 透過瀏覽器開啟網頁
    public static void openUrl(Context ctx, String url){
    	
    	// Failures such as having no app to handle the URL are swallowed.
    	try {
    		Intent intent = new Intent();        
    		intent.setAction(Intent.ACTION_VIEW);    
    		intent.setData(Uri.parse(url));    
    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		ctx.startActivity(intent);
    	} catch (Exception ex){
    	}

    }

    // 是否在範圍內(+/-)
    public static boolean DEQ(double a, double b, double diff){
    	// Inclusive on both sides: DEQ(10, 10.5, 0.5) is true, DEQ(10, 10.6, 0.5) is false.
    	return (a + diff >= b && a - diff <= b);
    }
    
    // 經緯度是否合理(面向用)
    public static boolean isLonLatValid(int lon, int lat){
		// Bounds are inclusive, on the same millionths-of-a-degree scale that formatLat and
		// formatLon read.
		if(lat < -90000000 || lat > 90000000 || lon < -180000000 || lon > 180000000)
			return false;
		return true;
    }
    
    // R --> DPM
    public static double newROTToDPM(int newROTIndicator) {
    	double dpm = 0.0;
    	// Zero returns at once; within ±1200 the value scales linearly (500 gives 300.0); from
    	// 1201 to 1327 it is the squared excess over 1200 divided by 22.401289, so 1327 gives
    	// about 720, negated on the negative side; beyond ±1327 it stays 0.0.
    	if (newROTIndicator == 0) {
    		return 0;
    	} else if (newROTIndicator >= -1200.0 && newROTIndicator <= 1200.0) { 
    		dpm = newROTIndicator / 100.0 * 60.0;
    	} else if (newROTIndicator >= -1327.0 && newROTIndicator < -1200.0) { 
    		dpm = (newROTIndicator + 1200.0) * (newROTIndicator + 1200.0) / 22.401289 * (-1.0); 
    	} else if (newROTIndicator > 1200.0 && newROTIndicator <= 1327.0) {
    		dpm = (newROTIndicator - 1200.0) * (newROTIndicator - 1200.0) / 22.401289;  
    	}
    	return dpm;
    }

}
