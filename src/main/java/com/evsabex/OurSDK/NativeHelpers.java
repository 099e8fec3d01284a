/*
 * Holds the process-wide Context and gives native code the files directory, the asset manager and
 * two text helpers. fillText and getTextBounds lay text out the same way with a StaticLayout
 * fitted to a rectangle. One draws the text and the other reports the box it would occupy. Both
 * return nothing useful until setContext has been called.
 */
package com.evsabex.OurSDK;

import android.content.res.AssetManager;
import android.graphics.RectF;

public class NativeHelpers {
    /**
     * Static and shared by every caller; while null, getRoot and getAssets return null.
     */
    private static android.content.Context context = null;
    public static void setContext(android.content.Context ctx) { context = ctx; }
    public static android.content.Context getContext() { return context; }
    public static String getRoot() {
        String RootPath;
        try { RootPath = context!=null ? context.getFilesDir().getPath() : null; }
        catch(Exception e) { RootPath = null; }
        return RootPath;
    }
    public static AssetManager getAssets() { return context!=null ? context.getAssets() : null; }
    /**
     * horzAlign 1 centres and 2 aligns to the opposite edge; any other value aligns normally.
     * vertAlign 1 places the text at the bottom of the box and 2 centres it; any other value
     * leaves it at the top. Empty text, a null canvas or paint, or a width of zero or less draws
     * nothing.
     */
    public static void fillText(android.graphics.Canvas canvas, float rcX,float rcY,float rcW,float rcH,
                                String text,android.text.TextPaint paint,int horzAlign,int vertAlign,boolean ellipsized) {
        if(canvas==null || paint==null || rcW<=0 || android.text.TextUtils.isEmpty(text)) return;
        if (ellipsized) {
            // Cuts the text to fit one line of width rcW with a trailing ellipsis. The recursive
            // call passes false so the ellipsis is applied only once.
            String TmpText = android.text.TextUtils.ellipsize(text, paint, rcW, android.text.TextUtils.TruncateAt.END).toString();
            fillText(canvas,rcX,rcY,rcW,rcH, TmpText,paint,horzAlign,vertAlign,false);
            return;
        }

        // A negative height counts as zero, so bottom alignment moves the text up by its full
        // height and centring moves it up by half.
        rcH = rcH>0 ? rcH : 0;
        android.text.Layout.Alignment la = android.text.Layout.Alignment.ALIGN_NORMAL;
        if (horzAlign==1) la = android.text.Layout.Alignment.ALIGN_CENTER;
        else if (horzAlign==2) la = android.text.Layout.Alignment.ALIGN_OPPOSITE;
        try {
            android.text.StaticLayout stl = new android.text.StaticLayout(text,paint,(int)rcW,la,1.0f,0.0f,false);
            float txtH = stl.getHeight();
            // Example: rcH 100 and txtH 40 move rcY down 60 for bottom alignment, or 30 for
            // centred.
            if (vertAlign==1) { rcY += rcH - txtH; }
            else if (vertAlign==2) { rcY += (rcH/2.0f - txtH/2.0f); }

            // save and restore keep the translation from leaking into later drawing on the same
            // canvas.
            canvas.save();
            canvas.translate(rcX,rcY);
            stl.draw(canvas);
            canvas.restore();
        } catch (Exception ignored) { }
    }
    /**
     * Mirrors the layout of fillText and writes the result into rcBounds. When the input cannot be
     * laid out, rcBounds is emptied.
     */
    public static void getTextBounds(float rcX, float rcY, float rcW, float rcH,String text, android.text.TextPaint paint, int horzAlign, int vertAlign, boolean ellipsized,boolean needTight, RectF rcBounds) {
        if (rcBounds==null) return;
        if(paint==null || rcW<=0 || android.text.TextUtils.isEmpty(text)) { rcBounds.setEmpty(); return; }

        if (ellipsized) {
            String TmpText = android.text.TextUtils.ellipsize(text, paint, rcW, android.text.TextUtils.TruncateAt.END).toString();
            getTextBounds(rcX,rcY,rcW,rcH, TmpText,paint,horzAlign,vertAlign,false,needTight,rcBounds);
            return;
        }

        rcH = rcH>0 ? rcH : 0;
        android.text.Layout.Alignment la = android.text.Layout.Alignment.ALIGN_NORMAL;
        if (horzAlign==1) la = android.text.Layout.Alignment.ALIGN_CENTER;
        else if (horzAlign==2) la = android.text.Layout.Alignment.ALIGN_OPPOSITE;
        try {
            android.text.StaticLayout stl = new android.text.StaticLayout(text,paint,(int)rcW,la,1.0f,0.0f,false);
            float txtH = stl.getHeight();
            if (vertAlign==1) { rcY += rcH - txtH; }
            else if (vertAlign==2) { rcY += (rcH/2.0f - txtH/2.0f); }

            // The loose box spans the full rectangle width, whatever the line lengths.
            if (!needTight) {
                rcBounds.set(rcX,rcY,rcX+rcW,rcY+txtH);
                return;
            }

            // The tight width is that of the widest laid-out line.
            float w=0;
            for (int i=0,sz=stl.getLineCount();i<sz;++i) {
                float m = stl.getLineMax(i);
                if (m>w) w=m;
            }
            if (horzAlign==1) { rcX += (rcW/2.0f - w/2.0f); }
            else if (horzAlign==2) { rcX += (rcW-w); }
            rcBounds.set(rcX,rcY,rcX+w,rcY+txtH);
        } catch (Exception e) { rcBounds.setEmpty(); }
    }

}
