/*
 * Plays a caller-supplied list of drawables as a looping frame animation behind the view's
 * content. setPics decodes every frame up front and starts a Timer that posts a message every 250
 * ms. The Handler then shows the next decoded bitmap as the background. Nothing animates until
 * setPics receives a non-null array, and clear() stops the timer.
 */
package com.galvonex.qinzaina.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class GuidePicView extends ImageView{
	private Timer mRollTimer;
	
	private long mCycleTime = 250;
	
	private int mPicCount;
	private int [] mPicList;
	
	/**
	 * Decoded once in setPics and reused on every frame so the animation does no decoding.
	 */
	private Bitmap mBitmap[];
	
	private final int UPDATE_VIEW=1001;
	
	/**
	 * mCount is kept across setPics calls, so a new array picks up from the current count. The
	 * modulo keeps the index in range even when the new array is shorter.
	 */
	private int mCount=1;
	
	Handler myHandler = new Handler() {
		 public void handleMessage(Message msg) {   
		     switch (msg.what) {   
		     case UPDATE_VIEW:
		    	 // Divides by mPicCount, so an empty array passed to setPics makes the first tick
		    	 // throw.
		    	 int iNum=mCount % mPicCount;
		    	 BitmapDrawable bd =new BitmapDrawable(getResources(), mBitmap[iNum]);  
		    	 setBackgroundDrawable(bd);
		    	 // With three pictures the ticks show frames 1, 2, 0, 1, 2, 0 and so on, because
		    	 // mCount cycles 1, 2, 3 and 3 % 3 = 0.
		    	 mCount=iNum+1;
		    	 invalidate();
		    	 break;  
		     }   
		     super.handleMessage(msg);   
		 }   
	};
	
	public GuidePicView(Context context) {
        this(context,null);
    }

    public GuidePicView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    }
    
    public void setPics(int [] pics){
    	if(pics!=null){
    		mPicList=pics;
    		mPicCount=pics.length;
    		mBitmap=new Bitmap[pics.length];
    		for(int i=0;i<pics.length;i++){
    			BitmapFactory.Options opt = new BitmapFactory.Options();    
    			// RGB_565 stores two bytes per pixel and has no alpha channel. It uses half the
    			// memory of ARGB_8888 but drops any transparency in the frames.
    			opt.inPreferredConfig = Bitmap.Config.RGB_565;   
    			opt.inPurgeable = true;    
    			opt.inInputShareable = true;    
    			///获取资源图片    
    			InputStream is = getResources().openRawResource(mPicList[i]);
    			mBitmap[i]=BitmapFactory.decodeStream(is,null,opt);  
    			try {
    				is.close();
    			} catch (IOException e) {
    			}
    		}
    		
    		// Each call cancels the previous timer before starting a new one, so the frame rate
    		// stays the same.
    		initGif();
    	}
    }
    
    private void initGif(){
    	TimerTask task = new TimerTask(){ 
            public void run() {
           	 	Message msg = new Message();   
                    msg.what = UPDATE_VIEW;   
                    myHandler.sendMessage(msg);  
            }
        }; 
        
    	if(mRollTimer!=null)
    		mRollTimer.cancel();
    	mRollTimer = new Timer(); 
        mRollTimer.schedule(task, 0, mCycleTime);
        
        // Shows the first frame at once from its resource. The first timer tick then replaces it
        // with the decoded bitmap at index mCount % mPicCount.
        setBackgroundResource(mPicList[0]);	
    }
    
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
