/*
 * Animates a loading picture by showing its top part at a changing height. startLoadingImage
 * decodes the image and starts a Timer that advances height every 10 ms on a background thread.
 * Each tick posts to the Handler, which crops and shows a new bitmap. startLoadingImage must run
 * before any tick, because it sets the image, its sizes and the Handler.
 */
package com.galvonex.qinzaina.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

public class LoadingImage extends ImageView {

	/*设置为类的静态变量，只有一个handler来处理，与Timer建立关联*/
	private static Handler mHandler;
	
	/*Timer的时间间隔*/
	private static final long CYCLE_TIME = 10;
	
	private Timer mTimer;
	
	/*进度图片*/
	private Bitmap mLoading;
	
	/*可变化的高度*/
	private int height=1;
	
	/*原始图片的高度*/
	private int allHeight;
	
	/*原始图片的宽度*/
	private int allWidth;
	
	/*当前显示的裁剪图片*/
	private Bitmap mBitmap;
	
	private Context mContext;

	public LoadingImage(Context context) {
		super(context);
		mContext=context;
	}

	public LoadingImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext=context;
	}
	
	public LoadingImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext=context;
	}
	
	/**启动加载图片过程*/
	public void startLoadingImage(int resource_id_loading){
		/*从资源文件中读取图片*/
		mLoading=BitmapFactory.decodeResource(mContext.getResources(), resource_id_loading);
		/*获取原始图片的长和宽*/
		allHeight=mLoading.getHeight();
		allWidth=mLoading.getWidth();
		mHandler=new Handler();
		mTimer = new Timer();
		// timeTask is a single field instance and a TimerTask can only be scheduled once, so each
		// start schedules a new task that runs it.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				timeTask.run();
			}
		}, 0, CYCLE_TIME);
	}
	
	/**停止加载图片过程*/
	public void stopLoadingImage(){
		if(mTimer!=null){
			mTimer.cancel();
			mTimer.purge();
			mTimer=null;
		}
	}
	
	/*采用定时任务和异步任务来完成这个加载过程*/
	private TimerTask timeTask=new TimerTask() {
		
		@Override
		public void run() {
			// height climbs by one per tick and resets to 1 when it reaches allHeight - 1. With a
			// 100-pixel image, the crop height allHeight - height therefore runs from 98 down to 1
			// and then starts over.
			if(height<allHeight){
				height++;
			}
			mHandler.post(refreshView);
			if(height==allHeight-1){
				height=1;
			}
		}
	};
	
	/*实时更新图片*/
	private Runnable refreshView=new Runnable() {
		
		@Override
		public void run() {
			// Recycles the previous crop before making the next one, so only one cropped bitmap is
			// held at a time.
			if(mBitmap!=null){
				mBitmap.recycle();
			}
			mBitmap=Bitmap.createBitmap(mLoading, 0, 0, allWidth, allHeight-height);
			LoadingImage.this.setImageBitmap(mBitmap);
		}
	};
	
}
