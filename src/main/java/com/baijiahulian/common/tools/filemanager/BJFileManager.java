package com.baijiahulian.common.tools.filemanager;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * Files of the app under its own folder on external storage, which needs no permission.
 */
public class BJFileManager {

    private static BJFileManager sInstance;

    private final Context mContext;

    private BJFileManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized BJFileManager getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new BJFileManager(context);
        }
        return sInstance;
    }

    /**
     * The file at relativePath, with its parent folders made.
     *
     * @throws IOException when external storage is not available
     */
    public File getFile(String relativePath) throws IOException {
        File root = mContext.getExternalFilesDir(null);
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || root == null) {
            throw new IOException("external storage is not available");
        }
        File file = new File(root, relativePath);
        makeFolder(file.getParentFile());
        return file;
    }

    /**
     * The folder that the camera writes its pictures to, made when missing.
     */
    public File getOutputMediaFile() throws IOException {
        return makeFolder(getFile("camera"));
    }

    private static File makeFolder(File folder) throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("can not make " + folder);
        }
        return folder;
    }
}
