/*
 * Draws a notice bitmap inside a scale-dependent rectangle and tests points against it; the
 * rectangle starts empty, so draw and hitTest do nothing until setPos runs.
 */
package com.evsabex.OurPilot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;

public class NoticeIcon {

    public Bitmap bmp=null;
    public int width,height;

    RectF rect=new RectF();

    NoticeIcon(Context ctx){
        try{
            // A failed decode is caught, leaving width and height at 0 so setPos empties the
            // rectangle.
            bmp= BitmapFactory.decodeResource(ctx.getResources(),R.drawable.notice);
            width=bmp.getWidth();
            height=bmp.getHeight();
        }catch(Exception e){
        }
    }

    public void setPos(float x, float y, float scale){
        if(width<=0||height<=0){
            rect.setEmpty();
            return;
        }

        // Height shrinks as scale grows and width keeps the bitmap's aspect ratio; e.g. a 40x20
        // bitmap at scale 2 gives h=2.5 and w=5, bottom-centred on (x,y).
        float h=5.0f/scale;
        float w=h*width/height;

        rect.left=x-w/2;
        rect.right=x+w/2;
        rect.bottom=y;
        rect.top=y-h;
    }

    public void draw(Canvas canvas){
        try{
            if(bmp==null||rect.isEmpty()){
                return;
            }
            canvas.drawBitmap(bmp,null,rect,null);
        }catch (Exception e){

        }
    }

    public boolean hitTest(float x,float y){
        if(rect!=null){
            return rect.contains(x,y);
        }else{
            return false;
        }
    }
}
