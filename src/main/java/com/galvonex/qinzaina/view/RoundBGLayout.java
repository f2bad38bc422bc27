/*
 * A RelativeLayout that paints a translucent filled circle with an outline, centred in its bounds,
 * beneath its children. dispatchDraw reads the current size, draws both circles and only then lets
 * the children draw on top.
 */
package com.galvonex.qinzaina.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RoundBGLayout  extends RelativeLayout{

    private Paint mPaint;
    private Paint mPaintBk;
    private int mWidth=0;
    private int mHeight=0;
    private int mDrawSize=2;
    private float mRadius=200;
    
    public RoundBGLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Reads the size attributes as plain integers and falls back to 180 when they are absent.
        // dispatchDraw replaces both values with the real size before every draw.
        mWidth=attrs.getAttributeIntValue("android", "layout_width", 180);
        mHeight=attrs.getAttributeIntValue("android", "layout_height", 180);
        
        mPaint=new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(2);
        mPaint.setColor(-13647887);
        
        
        mPaintBk=new Paint();
        mPaintBk.setStyle(Paint.Style.FILL);
        mPaintBk.setAntiAlias(true);
        mPaintBk.setStrokeWidth(10);
        mPaintBk.setColor(2867184);
        // setAlpha must come after setColor, because setColor also sets the alpha from the
        // colour's top byte.
        mPaintBk.setAlpha(17);

    }
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
        mWidth=getWidth();
        mHeight=getHeight();
        drawBackground(canvas);
       
        super.dispatchDraw(canvas);
    }
    
    
    
    private void drawBackground(Canvas canvas){
        // The radius stays at 200 until setRadius changes it and ignores the view's size, so the
        // circle can reach past the view's edges.
        float radius=mRadius;
        // The integer division runs before the conversion to float, so a 301-pixel width gives a
        // centre of 150, not 150.5.
        float cx=mWidth/2;
        float cy=mHeight/2;
        canvas.drawCircle(cx, cy, radius, mPaintBk);
        canvas.drawCircle(cx, cy, radius, mPaint);
    }
    
    
    public void init( int width, int height){
        this.mWidth= width;
        this.mHeight=height;
    }
    
    public void setRadius(float r) {
        mRadius = r;
        invalidate();
    }
    
    public void setColor(int color){
        // The new paint keeps the outline's STROKE style, drawn 10 wide.
        mPaint=new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(10);
        mPaint.setColor(color);
        invalidate();
    }
    
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
