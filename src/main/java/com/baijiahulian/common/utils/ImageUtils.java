package com.baijiahulian.common.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    /**
     * The file path behind a file Uri, or MediaStore's _data column of a content Uri; null when
     * there is none.
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            return index >= 0 && cursor.moveToFirst() ? cursor.getString(index) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The picture decoded with the smallest power-of-two sample size that brings its width within
     * maxWidth and, when maxHeight is above 0, its height within maxHeight; null when the file holds
     * no picture.
     */
    public static Bitmap getThumbnail(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options, maxWidth, maxHeight);
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The same as getThumbnail(String, int, int), read through the content resolver.
     */
    public static Bitmap getThumbnail(Context context, Uri uri, int maxWidth, int maxHeight) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            IOUtils.copyStream(in, out);
        } finally {
            in.close();
        }
        byte[] data = out.toByteArray();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = sampleSize(options, maxWidth, maxHeight);
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Also ends the bounds-only pass of options.
     */
    private static int sampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight) {
        options.inJustDecodeBounds = false;
        int sample = 1;
        while (options.outWidth / sample > maxWidth || (maxHeight > 0 && options.outHeight / sample > maxHeight)) {
            sample *= 2;
        }
        return sample;
    }
}
