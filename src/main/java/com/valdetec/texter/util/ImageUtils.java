/*
 * Image helpers that rotate bitmaps, shrink an image behind a content uri toward a byte budget,
 * encode bitmaps as JPEG bytes or a temp file, mask rounded corners and cut rotated thumbnails.
 * downsampleImageUriVersion3 runs a fixed chain: a size check, a bounds-only decode, a sample size
 * from the pixel-to-budget ratio, a subsampled decode, rotation from
 * ValdetecTexterUtil.GetPhotoOrientation, and then one JPEG encode. Both scaleImage overloads end
 * in the Bitmap one, which crops before it rotates.
 */
package com.valdetec.texter.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valdetec.util.FileUtil;
import com.valdetec.util.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtils {
    public ImageUtils() {
        super();
    }

    private static final String TAG = ImageUtils.class.getSimpleName();

    /**
     * createBitmap sizes the result to the rotated bounds with filtering on, so at 90 degrees a
     * 400x300 source comes back 300x400. The source bitmap is not recycled.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0 ,0 , source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Returns JPEG bytes for the uri. Files already within maxFileSize come back byte for byte, so
     * they are neither re-encoded nor rotated.
     */
    public static byte[] downsampleImageUriVersion3(Context context, Uri imageUri, long maxFileSize) throws FileNotFoundException {
        /*
         * FIRST CHECK IF THE BITMAP IS ALREADY LESS THAN THE MAX FILE SIZE
         */
        long fileSize = FileUtil.getFileSizeFromURI(context.getContentResolver(), imageUri);
        if (fileSize <= maxFileSize) {
            System.out.println("COMPRESSION RESULTS: Compressed " + imageUri.getPath() + ": No compression needed.");
            return FileUtil.getByteArrayForUri(context.getContentResolver(), imageUri);
        }

        /*
         * GET THE TOTAL BITMAP SIZE
         */
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Fills outWidth and outHeight without allocating pixels, so the subsampling can be chosen
        // before the real decode.
        o.inJustDecodeBounds = true;
        InputStream inputStream = context.getContentResolver().openInputStream(imageUri);
        try {
            BitmapFactory.decodeStream(inputStream, null, o);
        } finally {
            StreamUtil.closeQuietly(inputStream);
        }

        // Estimates the decoded size at 3 bytes per pixel. For example, 4000x3000 gives
        // 36,000,000, and with a maxFileSize of 1,000,000 the ratio below is 36.
        long bitmapSize = o.outHeight * o.outWidth * 3;

        float sampleSize = (float) bitmapSize / (float) maxFileSize;
        long size;
        /*
         * USE THE SAMPLE SIZE TO LOAD THE BITMAP INTO MEMORY
         */
        BitmapFactory.Options options2 = new BitmapFactory.Options();
        System.out.println("Sample Size: " + sampleSize + ", " + (int) Math.ceil(Math.sqrt((double) sampleSize)));
        // Subsampling divides both sides, so the area falls by the square of inSampleSize. The
        // square root of 36 asks for 6, which the decoder rounds down to a power of two, 4. Ratios
        // under 1 floor to 0, which decodes at full size.
        options2.inSampleSize = (int) Math.floor(Math.sqrt((double) sampleSize));
        InputStream inputStream2 = context.getContentResolver().openInputStream(imageUri);
        Bitmap unscaled;
        try {
            unscaled = BitmapFactory.decodeStream(inputStream2, null, options2);
        } finally {
            StreamUtil.closeQuietly(inputStream2);
        }

        // The rotation goes into the pixels because Bitmap.compress writes no orientation tag.
        int photoRotation = ValdetecTexterUtil.GetPhotoOrientation(context, imageUri, ValdetecTexterUtil.GetRealPathFromURI(context, imageUri));
        if (photoRotation != 0){
            unscaled = RotateBitmap(unscaled, photoRotation);
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Encoded once at quality 99. The resulting size is only logged and is not checked against
        // maxFileSize again.
        unscaled.compress(Bitmap.CompressFormat.JPEG, 99, baos);
        size = baos.size();
        System.out.println("COMPRESSION RESULTS: Compressed " + imageUri.getPath() + " from " + fileSize + " to " + size + " MAX(" + maxFileSize + ")");
        return baos.toByteArray();
    }

    /**
     * Recycles bm after encoding, so callers must not reuse that bitmap. makeUploadableBitmap
     * encodes the same way but leaves the bitmap alive.
     */
    public static byte[] getBytesFromBitmap(Bitmap bm) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        byte[] byteArray = stream.toByteArray();
        bm.recycle();
        return byteArray;
    }

    /**
     * Returns null after logging when the temp file cannot be created, opened or closed, so
     * callers must check the result.
     */
    public static File saveCompressedFile(Context context, Bitmap bitmap, int quality) {
        File tempFile;
        OutputStream os;
        try {
            tempFile = ValdetecTexterUtil.createTempJpegFile(context);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return null;
        }

        try {
            os = new FileOutputStream(tempFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
            os.close();
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage());
            return null;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return null;
        }

        return tempFile;
    }

    /**
     * Decodes through the file path that ValdetecTexterUtil resolves, not through the content
     * resolver. decodeFile gives null for a file it cannot decode.
     */
    public static Bitmap decodeBitmapByUri(Context context, Uri uri) {
        String realPathFromURI = ValdetecTexterUtil.GetRealPathFromURI(context, uri);
        return BitmapFactory.decodeFile(realPathFromURI);
    }

    public static byte[] makeUploadableBitmap(Bitmap bitmap){
        return makeUploadableBitmap(bitmap, 90);
    }

    public static byte[] makeUploadableBitmap(Bitmap bitmap, int quality){
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        return bos.toByteArray();
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int cornerRadiusPx) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = (float) cornerRadiusPx;

        paint.setAntiAlias(true);
        // The output starts transparent, and the rounded rectangle is painted opaque as a mask.
        // Only the mask's alpha matters, not its grey.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps source pixels only where the mask is opaque, so the corners of the new
        // bitmap stay transparent and the input bitmap is unchanged.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Decodes at full size and closes the stream before scaling. Any exception, including a failed
     * open, is reported to Crashlytics and yields null.
     */
    public static Bitmap scaleImage(Context context, Uri uri, int width, int height, int photoRotation) {
        Bitmap bm;
        try {
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                bm = BitmapFactory.decodeStream(in);
            }
          return scaleImage(bm, width, height, photoRotation);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    public static Bitmap scaleImage(Bitmap bm, int width, int height, int photoRotation) {
        // extractThumbnail scales and center-crops to exactly width by height before the rotation,
        // so a 200x100 request rotated by 90 returns 100x200.
        Bitmap bitmap = ThumbnailUtils.extractThumbnail(bm, width, height);

        if (photoRotation != 0){
          bitmap = RotateBitmap(bitmap, photoRotation);
        }
        return bitmap;
      }
}
