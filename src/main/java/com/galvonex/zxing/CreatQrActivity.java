/*
 * Shows a QR code image for the text typed into the edit field and redraws it on each edit. The
 * text watcher hands the whole field text to createQr, which asks the zxing writer for a 400 by
 * 400 matrix and paints it into a black and white bitmap. An optional int extra becomes the
 * starting text and, through the watcher, the first image.
 */
package com.galvonex.zxing;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;

/**
 * 生成二维码：输入的文字编码成二维码图片显示。
 * 调用者可带 int 型 "QR_TEXT" 作为初始文字。
 */
public class CreatQrActivity extends BaseActivity {

	private EditText mText;
	private ImageView mImg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zxing_creat_qr);

		mText = (EditText) findViewById(R.id.text);
		mImg = (ImageView) findViewById(R.id.img);
		mText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// createQr returns null for an empty field, so clearing the text also clears the
				// image.
				mImg.setImageBitmap(createQr(s.toString()));
			}
		});

		// setText fires afterTextChanged, so the watcher has to be attached first for the starting
		// number to be drawn; for example, extra 42 becomes the text "42".
		if (getIntent().hasExtra("QR_TEXT")) {
			mText.setText(String.valueOf(getIntent().getIntExtra("QR_TEXT", 0)));
		}
	}

	/**
	 * 黑白二维码，文字为空或编码失败时为 null
	 */
	private Bitmap createQr(String text) {
		if (text.length() == 0) {
			return null;
		}
		BitMatrix matrix;
		try {
			matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
		} catch (WriterException e) {
			e.printStackTrace();
			return null;
		}
		int w = matrix.getWidth();
		int h = matrix.getHeight();
		// The pixels are row-major: cell (x, y) goes to index y*w+x, so with w of 400 the cell (3,
		// 2) lands at 803.
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}
}
