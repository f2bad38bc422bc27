/*
 * Shows the device's QR code image. onCreate closes the screen when mBaby is null; otherwise it
 * starts DownloadQrPicTask with the QR code URL. That task fetches the bitmap off the main thread
 * through ImageUtils.downloadBmp and puts it into the image view. CreateQrPicTask renders the code
 * locally instead: string2bmp encodes a string into a black-on-transparent bitmap, and
 * saveMyBitmap writes it as a PNG. Both tasks show the mLoadingDlg field from BaseActivity before
 * their work and dismiss it afterward, and cancelling that dialog finishes the activity.
 */
package com.galvonex.qinzaina.act;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.galvonex.qinzaina.R;
import com.galvonex.qinzaina.act.base.BaseActivity;
import com.galvonex.qinzaina.dialog.LoadingDialog;
import com.galvonex.qinzaina.tools.ImageUtils;
import com.galvonex.qinzaina.tools.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public class MyQrActivity extends BaseActivity {

    private ImageView mQrPic;
    private File mFileDir;
    private File mPicFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_deviceinfo_qr);

        mQrPic = (ImageView) findViewById(R.id.qr_pic);
        // Without a device there is no URL to load, so the screen closes at once.
        if (mBaby == null) {
            finish();
        } else {
            new DownloadQrPicTask().execute(mBaby.getQrCodeUrl());
        }
    }

    private Bitmap string2bmp(String qr) {
        BitMatrix bitMatrix = null;
        try {
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            hints.put(EncodeHintType.CHARACTER_SET, "UNICODE");
            bitMatrix = new QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, 400, 400, hints);
        } catch (WriterException e) {
            e.printStackTrace();
            Log.d("QrTest", e.getMessage());
            return null;
        }

        // Width and height are read from the matrix itself, so the pixel array matches whatever
        // size the writer returned.
        int w = bitMatrix.getWidth();
        int h = bitMatrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Pixels are stored row by row at index y*w+x. Set modules become opaque black
                // (0xff000000), and unset ones keep the array's default 0, which is fully
                // transparent in ARGB_8888. For w = 400, module (3, 2) lands at index 2*400+3 =
                // 803.
                if (bitMatrix.get(x, y)) {
                    pixels[y * w + x] = 0xff000000;
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);

        return bitmap;
    }

    // 保存bitmap
    public void saveMyBitmap(String bitName, Bitmap mBitmap) throws IOException {
        File f = new File(bitName);
        f.createNewFile();
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // Quality 100 is passed, but PNG is lossless and ignores the quality value.
        mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 生成二维码图片
     *
     */
    private class CreateQrPicTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoadingDlg = LoadingDialog.show(mContext, "", "正在生成二维码");
            mLoadingDlg.setCancelable(true);
            // Cancelling the dialog closes the whole screen rather than leaving an empty image
            // view behind it.
            mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String qr = params[0];
            return string2bmp(qr);
        }

        @Override
        protected void onPostExecute(Bitmap ret) {
            super.onPostExecute(ret);
            // A null bitmap means encoding failed. The image then stays empty, but the dialog
            // below is still dismissed.
            if (ret != null) {
                try {
                    mQrPic.setImageBitmap(ret);
                    // The file is written on the main thread after the image is shown; an
                    // IOException here is only printed.
                    saveMyBitmap(mPicFile.getPath(), ret);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (mLoadingDlg != null) {
                mLoadingDlg.dismiss();
            }
        }
    }

    /**
     * 下载二维码图片
     *
     */
    private class DownloadQrPicTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoadingDlg = LoadingDialog.show(mContext, "", "正在加载二维码");
            mLoadingDlg.setCancelable(true);
            // As in CreateQrPicTask, cancelling the loading dialog finishes the activity.
            mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String url = params[0];
            return ImageUtils.downloadBmp(mContext, url);
        }

        @Override
        protected void onPostExecute(Bitmap ret) {
            super.onPostExecute(ret);
            // The dialog is dismissed before the null check so that a failed download still clears
            // it. A null bitmap leaves the image view unchanged.
            if (mLoadingDlg != null) {
                mLoadingDlg.dismiss();
            }
            if (ret != null) {
                mQrPic.setImageBitmap(ret);
            }
        }
    }

}
