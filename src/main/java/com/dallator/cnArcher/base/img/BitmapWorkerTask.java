package com.dallator.cnArcher.base.img;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import com.dallator.cnArcher.utils.InstallerLog;

/**
 * Decodes an image file off the UI thread, as a micro thumbnail or scaled down to fit the screen,
 * and hands the bitmap (null when the file can't be decoded) to the callback on the UI thread.
 */
public class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {

    private static final String TAG = BitmapWorkerTask.class.getSimpleName();
    /**
     * Edge of a micro thumbnail in pixels, as MediaStore's MICRO_KIND.
     */
    private static final int MICRO_SIZE = 96;

    public enum BitmapType {
        BITMAP_TYPE_THUMBNAIL_MICRO, BITMAP_TYPE_OPTIMIZED
    }

    /**
     * What to load: the file, the id handed back to the callback, the result's kind and whether a
     * progress dialog shows meanwhile.
     */
    public static class BitmapTask {
        public String imageSDCardLocation;
        public int requestID;
        public boolean showProgress;
        public BitmapType resultBitmapType = BitmapType.BITMAP_TYPE_OPTIMIZED;
    }

    public interface BitmapWorkerTaskCallback {
        void onTaskComplete(int requestID, Bitmap bitmap);
    }

    private final Activity activity;
    private final BitmapTask task;
    private final BitmapWorkerTaskCallback callback;
    private final int maxWidth;
    private final int maxHeight;
    private ProgressDialog progressDialog;

    public BitmapWorkerTask(Activity activity, BitmapTask task, BitmapWorkerTaskCallback callback) {
        this.activity = activity;
        this.task = task;
        this.callback = callback;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        maxWidth = metrics.widthPixels;
        maxHeight = metrics.heightPixels;
    }

    @Override
    protected void onPreExecute() {
        if (task.showProgress && !activity.isFinishing()) {
            progressDialog = ProgressDialog.show(activity, null, null, true);
        }
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        try {
            if (task.resultBitmapType == BitmapType.BITMAP_TYPE_THUMBNAIL_MICRO) {
                Bitmap bitmap = decode(MICRO_SIZE, MICRO_SIZE);
                return bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, MICRO_SIZE, MICRO_SIZE,
                        ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            }
            return decode(maxWidth, maxHeight);
        } catch (Exception | OutOfMemoryError e) {
            InstallerLog.e(TAG, "Unable to decode " + task.imageSDCardLocation + ": " + e);
            return null;
        }
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps both edges at least the given
     * size, so no more memory is used than the result needs.
     */
    private Bitmap decode(int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(task.imageSDCardLocation, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(task.imageSDCardLocation, options);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (progressDialog != null && progressDialog.isShowing() && !activity.isFinishing()) {
            progressDialog.dismiss();
        }
        callback.onTaskComplete(task.requestID, bitmap);
    }
}
