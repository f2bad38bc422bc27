/*
 * Checks the server for a newer app version and acts on the answer on the UI thread: it offers the
 * upgrade, shows a message, or reports that it is done. check stores the callback in a static
 * field and starts the task. doInBackground fetches an UpdateResult off the main thread, and
 * onPostExecute chooses the outcome. Every path that neither opens the upgrade screen nor exits
 * the process ends by calling the stored callback, if there is one. Because the callback is
 * static, a second check started before the first finishes replaces it for both.
 */
package com.galvonex.qinzaina.tools;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.galvonex.qinzaina.act.UpgradeActivity;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.dialog.RemindDialog;
import com.galvonex.qinzaina.http.UpdateAccessor;
import com.galvonex.qinzaina.model.UpdateInfo;
import com.galvonex.qinzaina.model.UpdateResult;

public class UpdateUtil {
	
	/**
	 * Passes false for isManual, so this check shows no loading dialog.
	 */
	public static void check(Activity context,OnFinish onFinish){
		mOnFinish=onFinish;
		new CheckVersionTask(context,false).execute();
	}
	
	private static class CheckVersionTask extends
	AsyncTask<Void, Void, UpdateResult> {
    	
    	private Activity mContext;
    	private LoadingDialog dialog;
    	private boolean isManual=false;
    	
    	private CheckVersionTask(Activity context,boolean isManual){
    		this.mContext=context;
    		this.isManual=isManual;
    	}
    	
		@Override
		protected void onPreExecute() {
			if (isManual&&(dialog == null || !dialog.isShowing())) {
				dialog = LoadingDialog.show(mContext, "", "加载中", true,
						1000);
				dialog.setCancelable(true);

			}
		}

    	@Override
    	protected UpdateResult doInBackground(Void... arg0) {
    		// Runs on a worker thread so the network request does not block the UI, and the result
    		// is handed to onPostExecute on the main thread.
    		return UpdateAccessor.getAppUpdate(mContext);
    	}
		protected void onPostExecute(final UpdateResult result) {
			super.onPostExecute(result);
			if (isManual&&dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			if (result != null) {
				// Only result code "00" can lead to the update dialog; any other code shows the
				// description as a toast and finishes. A null result (no update, or a failed
				// request) only finishes.
				if (result.getResult().equals("00")) {

					final UpdateInfo info = result.getInfo();
					// When the code is "00" but info is null, neither a dialog nor the callback
					// runs.
					if (info != null) {
						new RemindDialog.Builder(mContext)
								.setPositiveButton(
										"升级",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												Intent intent = new Intent(
														mContext,
														UpgradeActivity.class);
												intent.putExtra(
														"AppNewVersionAddress",
														info.downloadUrl);
												// Passes mustbe as text, so a value of 1 arrives as
												// "1". This button does not call the finish
												// callback.
												intent.putExtra("IsOptional",
														"" + info.mustbe);
												mContext.startActivity(intent);
											}
										})
								.setNegativeButton(
										"取消",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// A mustbe of 1 ends the whole process when the
												// update is declined. Any other value lets the
												// caller continue through the callback.
												if (info.mustbe == 1) {
													System.exit(0);
												} else {
													if (null != mOnFinish) {
														mOnFinish.finish();
													}
												}
											}
										})
								.setCancelable(true)
								.setOnCancelListener(
										new DialogInterface.OnCancelListener() {
											public void onCancel(
													DialogInterface dialog) {
												if (info.mustbe == 1) {
													System.exit(0);
												} else {
													if (null != mOnFinish) {
														mOnFinish.finish();
													}
												}
											}
										}).setTitle("检测到新版本").setMessage(info.description)
								.show();
					}
				} else {
					Toast.makeText(mContext,
							 result.getDescription(),
						 Toast.LENGTH_SHORT).show();
					if (null != mOnFinish) {
						mOnFinish.finish();
					}
				}
			} else if (null != mOnFinish) {
				mOnFinish.finish();
			}
			
		}//end onPostExecute
		
		
	}//end CheckVersionTask class
	
	 private static OnFinish mOnFinish = null;
	    public interface OnFinish {
	    	public void finish();
	    }

}
