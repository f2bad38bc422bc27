/*
 * Plays a six-frame looping animation by swapping the view's background image. A Timer started in
 * the constructor posts a message every 200 ms. The Handler, which runs on the thread that built
 * the view, then advances the frame and redraws. The animation runs until clear() cancels the
 * timer.
 */
package com.galvonex.qinzaina.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.galvonex.qinzaina.R;

import java.util.Timer;
import java.util.TimerTask;

public class GifPicView extends ImageView{

	/**
	 * Each instance has its own timer, so clear() on one cancels only that one's.
	 */
	private Timer mRollTimer;
	
	private long mCycleTime = 200;
	
	private final int PIC_NUM=6;
	
	private int [] mPicList=new int[]{
			R.drawable.qzn_loading1,R.drawable.qzn_loading2,R.drawable.qzn_loading3,
			R.drawable.qzn_loading4,R.drawable.qzn_loading5,R.drawable.qzn_loading6,
	};
	
	private final int UPDATE_VIEW=1001;
	
	private int mCount=1;
	
	/**
	 * Timer tasks run on a background thread, so each frame change goes through this Handler and
	 * touches the view on its own thread.
	 */
	Handler myHandler = new Handler() {
		 public void handleMessage(Message msg) {   
		     switch (msg.what) {   
		     case UPDATE_VIEW:
		    	 // mCount starts at 1, so the ticks show frames 1, 2, 3, 4, 5 and then 6 % 6 = 0,
		    	 // over and over. The constructor sets frame 0 before the first tick is handled.
		    	 int iNum=mCount % PIC_NUM;
		    	 setBackgroundResource(mPicList[iNum]);
		    	 mCount=iNum+1;
		    	 invalidate();
		    	 break;  
		     }   
		     super.handleMessage(msg);   
		 }   
	};
	
	public GifPicView(Context context) {
        this(context,null);
    }

    public GifPicView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	
    	
    	TimerTask task = new TimerTask(){ 
            public void run() {
           	 	Message msg = new Message();   
                    msg.what = UPDATE_VIEW;   
                    myHandler.sendMessage(msg);  
            }
        }; 
    	mRollTimer = new Timer(); 
        mRollTimer.schedule(task, 0, mCycleTime);
        
        setBackgroundResource(mPicList[0]);
    }
    
    /**
     * A second call does nothing, because the timer is set to null after the first call.
     */
    public void clear(){
    	if(mRollTimer!=null)
    		mRollTimer.cancel();
    	mRollTimer=null;
    }
	
	
	@Override
	public void destroyDrawingCache() {
		super.destroyDrawingCache();
	}
}
