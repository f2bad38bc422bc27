package com.galvonex.qinzaina.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Image download helpers. Call from a background thread.
 */
public class ImageUtils {

	private static final String TAG = "ImageUtils";

	/**
	 * Downloads and decodes the image at url; null when the request or decoding fails.
	 */
	public static Bitmap downloadBmp(Context context, String url) {
		Bitmap bmp = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Up to 30 s to connect plus 40 s per read before the download gives up and returns
			// null.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(40000);
			// Any status other than 200, including redirects that are not followed, gives null
			// without an exception.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = conn.getInputStream();
				// decodeStream returns null for data it cannot decode.
				bmp = BitmapFactory.decodeStream(is);
				is.close();
			}
			conn.disconnect();
		} catch (Exception e) {
			Log.e(TAG, "download failed: " + url);
			e.printStackTrace();
		}
		return bmp;
	}
}
