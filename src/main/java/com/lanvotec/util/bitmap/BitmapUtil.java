/*
 * Loads bitmaps from files, byte arrays, content URIs and URLs, and reshapes them into circles,
 * rounded rectangles or JPEG bytes. The three optimizeBitmap overloads share one two-pass scheme:
 * read only the image bounds, pick a power-of-two sample size with sampleSize, then decode for
 * real. In all three, each failure, including running out of memory, is logged and returns null.
 * The shape methods draw onto a new ARGB_8888 bitmap of their own.
 */
package com.lanvotec.util.bitmap;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import com.lanvotec.util.HashUtils;
import com.lanvotec.util.KTLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Decoding, downloading and shaping of bitmaps. A max size of 0 or less means no limit.
 */
public class BitmapUtil {

    /** Memory-cache key and disk-cache file name of a url. */
    public static String generateKey(String url) {
        // The same url always gives the same 32-hex-digit key.
        return HashUtils.hash(url);
    }

    /** Decodes a file within the size limit; null when it cannot be decoded. */
    public static Bitmap optimizeBitmap(String path, int maxW, int maxH) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The bounds pass fills outWidth and outHeight without allocating pixels, so
            // sampleSize can be chosen before any large allocation.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            opts.inSampleSize = sampleSize(opts, maxW, maxH);
            opts.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(path, opts);
        } catch (Throwable e) {
            KTLog.d("BitmapUtil", "optimizeBitmap " + path + ": " + e);
            return null;
        }
    }

    public static Bitmap optimizeBitmap(byte[] data, int maxW, int maxH) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            opts.inSampleSize = sampleSize(opts, maxW, maxH);
            opts.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        } catch (Throwable e) {
            KTLog.d("BitmapUtil", "optimizeBitmap: " + e);
            return null;
        }
    }

    public static Bitmap optimizeBitmap(ContentResolver resolver, Uri uri, int maxW, int maxH) {
        InputStream in = null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            in = resolver.openInputStream(uri);
            BitmapFactory.decodeStream(in, null, opts);
            in.close();
            opts.inSampleSize = sampleSize(opts, maxW, maxH);
            opts.inJustDecodeBounds = false;
            in = resolver.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
            in.close();
            return bitmap;
        } catch (Throwable e) {
            KTLog.d("BitmapUtil", "optimizeBitmap " + uri + ": " + e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** The power of two that brings the decoded size within maxW x maxH. */
    private static int sampleSize(BitmapFactory.Options opts, int maxW, int maxH) {
        int sample = 1;
        // The sample doubles until both limits hold; a limit of 0 or less is ignored. A 4000x3000
        // image with 1000x1000 limits goes 1, 2, 4 and returns 4, giving 1000x750. If the bounds
        // pass failed, outWidth and outHeight are -1 and the result is 1.
        while ((maxW > 0 && opts.outWidth / sample > maxW)
                || (maxH > 0 && opts.outHeight / sample > maxH)) {
            sample *= 2;
        }
        return sample;
    }

    /** Downloads and decodes an http(s) image; null on any failure. Call off the main thread. */
    public static Bitmap getBitmapFromUrl(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Both the connect wait and the read wait stop after 30 seconds; any status other than
            // 200 gives null without reading the body.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Throwable e) {
            KTLog.d("BitmapUtil", "getBitmapFromUrl " + url + ": " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** The centre square of the bitmap cut to a circle. */
    public static Bitmap createCircleBitmap(Bitmap bitmap) {
        return createCircleBitmapWithBorder(bitmap, 0, 0);
    }

    /** The centre square cut to a circle, with a ring of borderPx in the given colour. */
    public static Bitmap createCircleBitmapWithBorder(Bitmap bitmap, int borderPx, int argb) {
        // The square's side is the shorter edge, and left and top centre it: a 300x200 bitmap
        // gives size 200, left 50, top 0.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float r = size / 2f;
        // The opaque circle is drawn first so that SRC_IN then keeps the bitmap's pixels only
        // where the circle is.
        canvas.drawCircle(r, r, r, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size),
                new Rect(0, 0, size, size), paint);
        if (borderPx > 0) {
            Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(borderPx);
            border.setColor(argb);
            // The stroke is centred on its radius, so r - borderPx/2 keeps it inside the square:
            // size 200 with border 10 draws radius 95, covering 90 to 100.
            canvas.drawCircle(r, r, r - borderPx / 2f, border);
        }
        return output;
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // This uses the same mask approach as the circle: the rounded rectangle is drawn first and
        // SRC_IN keeps the bitmap only inside it.
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    public static byte[] bitmapToJpeg(Bitmap bitmap) {
        // Quality 100 is the least JPEG compression.
        return bitmapToJpeg(bitmap, 100);
    }

    public static byte[] bitmapToJpeg(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }
}
