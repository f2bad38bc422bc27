/*
 * Draws a circular progress indicator behind its children in three layers. A background disc comes
 * first, then a pie wedge for mPercent that starts at the top and sweeps clockwise, then a white
 * disc inset 15 pixels that hides the wedge's centre so only a ring shows. Progress is set
 * directly with setProcess or driven by beginTask. beginTask's Timer thread raises mPercent and
 * messages the Handler, so invalidate runs on the view's thread. endTask stops the timer and
 * redraws at zero.
 */
package com.galvonex.qinzaina.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.galvonex.qinzaina.R;

import java.util.Timer;
import java.util.TimerTask;

public class RoundProcessbarLayout extends RelativeLayout{
	
	private static final long CYCLE_TIME = 100;	
	private Timer mTimer;
	private RectF mRoundOval;
	private Paint mDisPaint;
    private Paint mPaint;
    private Paint mPaintBk;
    private int mPercent=0;
    private int mWidth=0;
    private int mHeight=0;
    private int mDrawSize=15;
    
    private int dPercent=1;
    
    private Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
        	invalidate();
        }
    };
    
    public RoundProcessbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        mWidth=attrs.getAttributeIntValue("android", "layout_width", 180);
        mHeight=attrs.getAttributeIntValue("android", "layout_height", 180);
        mPaint=new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(10);
        mPaint.setColor(getResources().getColor(R.color.purple));
        
       
        mPaintBk=new Paint();
        mPaintBk.setAntiAlias(true);
        mPaintBk.setStrokeWidth(10);
        mPaintBk.setColor(getResources().getColor(R.color.title_bar_bk));
        
        mDisPaint=new Paint();
        mDisPaint.setAntiAlias(true);
        mDisPaint.setStrokeWidth(10);
        mDisPaint.setColor(Color.WHITE);
    }
    
    /**开始任务*/
    public void beginTask(){
    	// Progress resets to 0 only when an earlier timer exists. A first start begins from
    	// whatever mPercent already holds.
    	if(mTimer!=null){
    		mTimer.cancel();
    		mPercent=0;
    	}
    	
    	mTimer = new Timer(); 
        mTimer.schedule(new TimerTask(){ 
            public void run() {
            	// The wrap check runs before the increment, so the values go 1 to 100 and then 1
            	// again. At 100 ms per step, a full turn takes 10 seconds.
            	if(mPercent>=100){
            		mPercent=0;
            	}
            	mPercent+=dPercent;
            	mHandler.sendEmptyMessage(0);
            }
        }, CYCLE_TIME, CYCLE_TIME);
    }
    
    /**结束任务*/
    public void endTask(){
    	if(mTimer!=null){
    		mTimer.cancel();
    		mPercent=0;
    		invalidate();
    	}
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
        mWidth=getWidth();
        mHeight=getHeight();
        // The order matters: background, then wedge, then the white disc on top, and the children
        // last so they sit above all three.
        drawBackground(canvas);
        drawProcess(canvas);
        drawDisProcess(canvas);
        super.dispatchDraw(canvas);
    }
    
    
    
    private void drawBackground(Canvas canvas){
    	RectF rect=new RectF(0, 0, mWidth, mHeight);
    	canvas.drawArc(rect, 0, 360, true, mPaintBk);
    }
    
    private void drawProcess(Canvas canvas){
    	// Clamps the stored field itself, so an out-of-range value from setProcess, such as 150,
    	// becomes 100 after the first draw.
    	if(mPercent>=100){
    		mPercent=100;
    	}else if(mPercent<=0){
    		mPercent=0;
    	}
    	
    	// Each percent is 3.6 degrees, so 25 gives a 90° sweep from 270° (the top) to 360° (the
    	// right), a quarter circle.
    	float sweepAngle=(float)(mPercent*3.6);
    	
    	RectF rect=new RectF(0, 0, mWidth, mHeight);
    	canvas.drawArc(rect, 270, sweepAngle, true, mPaint);
    	
    }
    
    private void drawDisProcess(Canvas canvas){
    	RectF rect=new RectF(mDrawSize, mDrawSize, mWidth-mDrawSize, mHeight-mDrawSize);
    	canvas.drawArc(rect, 0, 360, true, mDisPaint);
    }
    
    
    public void init( int width, int height){
        this.mWidth= width;
        this.mHeight=height;
    }
    
    public void setProcess(int percent) {
        mPercent = percent;
        invalidate();
    }
    
    public void setColor(int color){
        mPaint=new Paint();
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
