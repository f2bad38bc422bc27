/*
 * Runs an update check on a background task, then on the main thread either offers an upgrade
 * dialog that opens UpgradeActivity or shows the server's description as a toast. The caller's
 * OnFinish is kept in a static field and called when the flow ends without an upgrade. When the
 * update is marked mandatory (mustbe of 1), declining or cancelling exits the process instead.
 */
package com.galvonex.qinzaina.update;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.dialog.RemindDialog;

/**
 * 程序升级模块
 */
public class UpdateUtil {

	public interface OnFinish{
		public void finish();
	}
	/**
	 * Every task shares this field, and each call to check replaces it, so only the latest caller
	 * is notified.
	 */
	static OnFinish mOnFinish = null;
	/**
	 * 检查app是否更新
	 */
	public static void check(Activity context,OnFinish finish) {
		mOnFinish = 	finish;
		// check always passes false, so no loading dialog is shown on this path.
		new CheckVersionTask(context, false).execute();
	}

	/**
	 * 检测版本
	 */
	static class CheckVersionTask extends AsyncTask<Void, Void, UpdateResult> {

		Activity mContext;
		private LoadingDialog dialog;
		private boolean isManual = false;

		private CheckVersionTask(Activity context, boolean isManual) {
			this.mContext = context;
			this.isManual = isManual;
		}

		@Override
		protected void onPreExecute() {
			if (isManual && (dialog == null || !dialog.isShowing())) {
				dialog = LoadingDialog.show(mContext, "", "加载中", true, 1000);
				dialog.setCancelable(true);
			}
		}

		@Override
		protected UpdateResult doInBackground(Void... params) {
			// Runs the blocking HTTP request off the main thread; a null result means no update
			// data was returned.
			return UpdateAccessor.getAppUpdate(mContext);
		}

		@Override
		protected void onPostExecute(final UpdateResult result) {
			super.onPostExecute(result);

			if (isManual && dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			if (result != null) {
				if (result.getResult().equals("00")) {
					final UpdateInfo info = result.getInfo();
					// With a "00" code but no info, nothing is shown and OnFinish is not called;
					// results from UpdateAccessor always carry info when non-null.
					if (info != null) {
							new RemindDialog.Builder(mContext)
									.setPositiveButton("升级",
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
													// The flag travels as a string, e.g. mustbe 1
													// becomes "1", which UpgradeActivity compares
													// against its mandatory marker.
													intent.putExtra("IsOptional",
															info.mustbe + "");
													mContext.startActivity(intent);
												}
											})
									.setNegativeButton("取消",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													if (info.mustbe == 1) {
														System.exit(0);
													} else if(mOnFinish != null){
														mOnFinish.finish();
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
													} else if(mOnFinish != null){
														mOnFinish.finish();
													}
												}
											}).setTitle("检测到新版本,现在升级吗?")
									.setMessage(info.description).show();
					}
				} else {
					Toast.makeText(mContext, result.getDescription(), Toast.LENGTH_SHORT).show();
					if(mOnFinish != null){
						mOnFinish.finish();
					}
				}
			} else if(mOnFinish != null){
				mOnFinish.finish();
			}
		}
	}

}
