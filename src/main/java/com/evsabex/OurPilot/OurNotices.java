/*
 * Draws the native library's notice points as icons and maps a screen tap back to notice text.
 * Both draw and hitTest fetch the flat x,y list from OurJni.n_getNoticePoints on every call and
 * move one shared NoticeIcon to each point in turn, reading its rect right after setPos.
 */
package com.evsabex.OurPilot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.Vector;

public class OurNotices {
	private NoticeIcon noticeIcon = null;

	// 簡易碰撞測試記錄
	private Vector<RectF> plane = new Vector<RectF>();

	// 前次選取編號
	private int prevSelIdx = -1; 

	public OurNotices(Context context){
		noticeIcon = new NoticeIcon(context);
	}

	// 繪製
	public void draw(Canvas canvas) {
		// 隱藏?
		if (OurJni.n_isNoticeHide()) return;
		
		// 取得Config
		OurConfig config = OurApp.config();
		if (config == null) return;
		
		// 取得所有號誌
		double points[] = OurJni.n_getNoticePoints();
		if (points == null) return;
		
		// 清除碰撞測試區
		plane.clear();
		
		// 逐一處理
		for (int i=0; i<points.length/2; i++){
			
			// 設定Icon位置, 同時計算Icon的四邊界 (有使用到螢幕比例尺)
			float x = (float) points[2*i];
			float y = (float) points[2*i+1];
			noticeIcon.setPos(x, y, config.mmPerPixel);

			// 碰撞測試, 如有碰撞就不繪製
			boolean willDraw = true;
			for (int j=0; j<plane.size(); j++){
				if (RectF.intersects(plane.elementAt(j), noticeIcon.rect)){
					willDraw = false;
					break;
				}
			}

			// 繪製
			if (willDraw){
				// Copied because the shared icon's rect changes on the next setPos; earlier points
				// win, so a later overlapping notice is skipped for this frame.
				plane.add(new RectF(noticeIcon.rect));
				noticeIcon.draw(canvas);
			}
		}
	}

	// 碰撞測試, 輸入為螢幕座標, 有碰撞傳回文字, 無碰撞傳回null
	public String hitTest(float x, float y){

		// 隱藏?
		if (OurJni.n_isNoticeHide()) return null;

		// 取得Config
		OurConfig config = OurApp.config();
		if (config == null) return null;

		// 取得所有號誌
		double points[] = OurJni.n_getNoticePoints();
		if (points == null) return null;

		// 逐一碰撞測試
		Vector<Integer> hitSet = new Vector<Integer>();
		for (int i=0; i<points.length/2; i++){

			// 設定Icon位置, 同時計算Icon的四邊界 (有使用到螢幕比例尺)
			float x1 = (float) points[2*i];
			float y1 = (float) points[2*i+1];			
			noticeIcon.setPos(x1, y1, config.mmPerPixel);

			// 碰撞測試
			if (noticeIcon.hitTest(x, y))
				hitSet.add(new Integer(i));
		}

		// 無集合
		if (hitSet.isEmpty()) return null;
		
		// 找出之前選中的Index, 取下一個
		if (prevSelIdx >=0){
			// Taps on stacked notices cycle: with hits 2, 5, 7 and prevSelIdx 5 the result is 7;
			// with prevSelIdx 7 there is no next, so control falls through to the first hit, 2.
			// Unlike draw, every point is tested, including icons skipped for overlap.
			for (int i=0; i<hitSet.size(); i++){
				if (hitSet.elementAt(i) == prevSelIdx){
					if (i+1 < hitSet.size()){
						prevSelIdx = hitSet.elementAt(i+1);
						return OurJni.n_getNoticeText(prevSelIdx);
					}
				}
			}
		}			
		
		// 第一筆
		prevSelIdx = hitSet.elementAt(0);
		return OurJni.n_getNoticeText(prevSelIdx);
	}

}
