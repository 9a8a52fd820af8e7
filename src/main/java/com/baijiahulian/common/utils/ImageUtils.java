package com.baijiahulian.common.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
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

    public static Bitmap getThumbnail(String path, int maxWidth, int maxHeight) throws IOException {
        return getThumbnail(new FileInputStream(path), maxWidth, maxHeight);
    }

    public static Bitmap getThumbnail(Context context, Uri uri, int maxWidth, int maxHeight) throws IOException {
        return getThumbnail(context.getContentResolver().openInputStream(uri), maxWidth, maxHeight);
    }

    /**
     * The picture decoded with the smallest power-of-two sample size that brings its width within
     * maxWidth and, when maxHeight is above 0, its height within maxHeight; null when the stream
     * holds no picture.
     */
    private static Bitmap getThumbnail(InputStream in, int maxWidth, int maxHeight) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            IOUtils.copyStream(in, out);
        } finally {
            in.close();
        }
        byte[] data = out.toByteArray();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (options.outWidth / options.inSampleSize > maxWidth
                || (maxHeight > 0 && options.outHeight / options.inSampleSize > maxHeight)) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
