package com.galvonex.qinzaina.tools;

import android.content.Context;
import android.content.Intent;

import com.galvonex.qinzaina.act.ChooserActivity;

/**
 * Shares text through the app's own chooser (act.ChooserActivity), which lists the apps that take
 * a plain-text ACTION_SEND.
 */
public class ShareUtil {

	/**
	 * Public and not final, so any caller can change the default share text for later shares.
	 */
	public static String shareStr = "我在用“亲在哪”儿童手表App，随时查看孩子的位置，和孩子语音聊天，推荐给你！";

	public static void share(Context context, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The chooser lists only apps that accept this type with ACTION_SEND.
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(ChooserActivity.createChooser(context, intent, "分享"));
	}
}
