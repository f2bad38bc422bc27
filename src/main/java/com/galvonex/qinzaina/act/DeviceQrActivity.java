/*
 * Shows the current device's QR code by downloading the image from the device's QR code URL, and
 * closes at once when there is no device. CreateQrPicTask offers a second path that builds the
 * code locally: string2bmp encodes text into a bitmap, and saveMyBitmap writes it as a PNG to
 * mPicFile. Each task opens the shared mLoadingDlg before its work and dismisses it when the
 * result arrives. Cancelling that dialog finishes the activity.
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

public class DeviceQrActivity extends BaseActivity {

    private ImageView mQrPic;
    private File mFileDir;
    /**
     * Destination for the PNG written by CreateQrPicTask. It must hold a writable path by the time
     * that task finishes, because its path is read there.
     */
    private File mPicFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_qr);
        mQrPic = (ImageView) findViewById(R.id.qr_pic);
        // Without a device there is no URL to load, so the screen closes instead of starting the
        // download.
        if (mBaby == null) {
            finish();
        } else {
            new DownloadQrPicTask().execute(mBaby.getQrCodeUrl());
        }
    }

    private class CreateQrPicTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoadingDlg = LoadingDialog.show(mContext, "", "正在生成二维码");
            mLoadingDlg.setCancelable(true);
            mLoadingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String content = params[0];
            return string2bmp(content);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // Only a non-null bitmap is displayed and saved. An IOException from saving is
            // printed, and the image stays on screen. The dialog is dismissed on every path.
            if (result != null) {
                try {
                    mQrPic.setImageBitmap(result);
                    saveMyBitmap(mPicFile.getPath(), result);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (mLoadingDlg != null) {
                mLoadingDlg.dismiss();
            }
        }
    }

    private Bitmap string2bmp(String content) {
        BitMatrix matrix;
        try {
            Hashtable<EncodeHintType, String> hints = new Hashtable<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UNICODE");
            // The loops below read the matrix's own width and height rather than assuming the
            // requested 400.
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 400, 400,
                    hints);
        } catch (WriterException e) {
            e.printStackTrace();
            Log.d("QrTest", e.getMessage());
            // An encoding failure returns null, which CreateQrPicTask treats as nothing to show or
            // save.
            return null;
        }
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // A new int array starts at 0, which is fully transparent in ARGB, so only set modules are
        // painted opaque black and the background stays transparent. Indexing is row-major: with
        // width 400, the module at x 3, y 2 lands at 2 * 400 + 3 = 803.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (matrix.get(x, y)) {
                    pixels[y * width + x] = 0xff000000;
                }
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Creates the file if it is missing, then compresses the bitmap into it as PNG. PNG is
     * lossless, so the quality value 100 has no effect.
     */
    public void saveMyBitmap(String bitName, Bitmap bmp) throws IOException {
        File f = new File(bitName);
        f.createNewFile();
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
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

    private class DownloadQrPicTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoadingDlg = LoadingDialog.show(mContext, "", "正在加载二维码");
            mLoadingDlg.setCancelable(true);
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
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // The dialog is dismissed before the result is checked, so a failed download leaves
            // the layout's default image and shows no message.
            if (mLoadingDlg != null) {
                mLoadingDlg.dismiss();
            }
            if (result != null) {
                mQrPic.setImageBitmap(result);
            }
        }
    }
}
