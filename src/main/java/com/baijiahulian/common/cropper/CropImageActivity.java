/*
 * Runs a pick-or-shoot, crop and save flow for one picture and hands the result back to the
 * caller. The static crop helpers start it for a result with the source type, crop mode and
 * optional ratio as extras. onCreate reserves the output JPEG path and launches the album picker
 * or the camera through doPickPhoto. onActivityResult decodes a screen-sized thumbnail and passes
 * it to setBitmap, which applies the crop mode to CropImageView. Submit runs CropTask, which
 * writes the crop to picResultPath and returns a CropItem under KEY_CROP_ITEM. picUri,
 * outFilePath, picResultPath and mBitmapPath are saved and restored so that a recreated activity
 * can rebuild the same image.
 */
package com.baijiahulian.common.cropper;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.baijiahulian.common.cropperv2.BJCropFileProvider;
import com.baijiahulian.common.cropperv2.R;
import com.baijiahulian.common.tools.filemanager.BJFileManager;
import com.baijiahulian.common.utils.IOUtils;
import com.baijiahulian.common.utils.ImageUtils;
import com.baijiahulian.common.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropImageActivity extends Activity implements View.OnClickListener {

    private CropImageView mImageView;

    public static final String KEY_CROP_ITEM = "KEY_CROP_ITEM";

    private static final String TAG = "CropImageActivity";

    /**
     * Request code every crop helper passes to startActivityForResult, so callers match their
     * onActivityResult against it.
     */
    public static final int REQUEST_CODE_CROP_IMAGE = 9999;

    //裁剪图片大小
    public int width = 0;
    /**
     * Read from the "width" and "height" extras, 0 when absent; setBitmap uses them only in
     * TYPE_CROP_IMAGE_FIX, as the ratio width:height.
     */
    public int height = 0;

    /**
     * Camera output file. From Android N the camera gets a content URI, so this path is kept to
     * decode the shot from afterwards.
     */
    private String outFilePath;

    private CropImageType mCropType;
    private ChooseImageType mChooseType;

    /**
     * 裁剪图片类型
     */
    public enum CropImageType {
        TYPE_CROP_IMAGE_FREE(0),    //宽高比自由
        TYPE_CROP_IMAGE_RECT(1),    //裁剪宽高比为16:9
        TYPE_CROP_IMAGE_SQUARE(2),  //裁剪为正方形
        TYPE_CROP_IMAGE_FIX(3),     //固定为用户传入的宽高比
        TYPE_CROP_IMAGE_NONE(4);    //无须裁剪

        private int tag = 0;

        CropImageType(int tag) {
            this.tag = tag;
        }

        public int value() {
            return this.tag;
        }

        /**
         * Overloads the enum's built-in valueOf(String) for the int extras; any unknown tag, such
         * as 7 or -1, falls back to TYPE_CROP_IMAGE_FREE.
         */
        public static CropImageType valueOf(int tag) {
            if (tag == 0) {
                return TYPE_CROP_IMAGE_FREE;
            } else if (tag == 1) {
                return TYPE_CROP_IMAGE_RECT;
            } else if (tag == 2) {
                return TYPE_CROP_IMAGE_SQUARE;
            } else if (tag == 3) {
                return TYPE_CROP_IMAGE_FIX;
            } else if (tag == 4) {
                return TYPE_CROP_IMAGE_NONE;
            } else {
                return TYPE_CROP_IMAGE_FREE;
            }
        }
    }

    /**
     * 选择图片类型
     */
    public enum ChooseImageType {
        TYPE_CHOOSE_FROM_CAMERA(0),    //从相机中
        TYPE_CHOOSE_FROM_ALBUM(1);    //从相册中选取

        private int tag = 0;

        ChooseImageType(int tag) {
            this.tag = tag;
        }

        public int value() {
            return this.tag;
        }

        /**
         * Only 0 maps to the camera; every other tag, such as 5 or -1, means the album.
         */
        public static ChooseImageType valueOf(int tag) {
            if (tag == 0) {
                return TYPE_CHOOSE_FROM_CAMERA;
            } else {
                return TYPE_CHOOSE_FROM_ALBUM;
            }
        }
    }

    /**
     * Used for the 10:10 ratio set in initViews before any image is loaded; setBitmap replaces it
     * for the fixed-ratio modes.
     */
    private static final int DEFAULT_ASPECT_RATIO_VALUES = 10;

    private Uri picUri;
    private String picResultPath;

    private static final int CODE_PICK_PIC = 10004;
    private static final int CODE_TAKE_PIC = 10003;
    /**
     * Set on submit and cleared in onPostExecute, so a second tap while a CropTask runs starts no
     * second task.
     */
    private boolean isCropping = false;

    /**
     * mBitmap is the decoded thumbnail shown for cropping and is recycled in finish; mBitmapPath
     * is its source file, empty when a picked URI resolved to no path.
     */
    private Bitmap mBitmap;
    private String mBitmapPath;

    public static void crop(Fragment fragment, ChooseImageType chooseType, CropImageType cropType) {
        // FIX needs a ratio, so the overloads without width and height reject it; the
        // five-argument overloads accept every mode.
        if (cropType == CropImageType.TYPE_CROP_IMAGE_FIX) {
            throw new IllegalArgumentException("please use fuction add width and height");
        }
        Intent intent = new Intent(fragment.getActivity(), CropImageActivity.class);
        intent.putExtra("chooseType", chooseType.value());
        intent.putExtra("cropType", cropType.value());
        fragment.startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
    }

    public static void crop(Activity activity, ChooseImageType chooseType, CropImageType cropType) {
        if (cropType == CropImageType.TYPE_CROP_IMAGE_FIX) {
            throw new IllegalArgumentException("please use fuction add width and height");
        }
        Intent intent = new Intent(activity, CropImageActivity.class);
        intent.putExtra("chooseType", chooseType.value());
        intent.putExtra("cropType", cropType.value());
        activity.startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
    }

    /**
     * Width and height only take effect in TYPE_CROP_IMAGE_FIX, where they form the fixed aspect
     * ratio.
     */
    public static void crop(Fragment fragment, ChooseImageType chooseType, CropImageType cropType, int iWidth, int iHeight) {
        Intent intent = new Intent(fragment.getActivity(), CropImageActivity.class);
        intent.putExtra("chooseType", chooseType.value());
        intent.putExtra("cropType", cropType.value());
        intent.putExtra("width", iWidth);
        intent.putExtra("height", iHeight);
        fragment.startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
    }

    public static void crop(Activity activity,  ChooseImageType chooseType, CropImageType cropType, int iWidth, int iHeight) {
        Intent intent = new Intent(activity, CropImageActivity.class);
        intent.putExtra("chooseType", chooseType.value());
        intent.putExtra("cropType", cropType.value());
        intent.putExtra("width", iWidth);
        intent.putExtra("height", iHeight);
        activity.startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_activity_crop_image);
        try {
            // Reserves the result file under "image/" with a millisecond timestamp name; an
            // IOException from the file manager means no usable storage, so the activity cancels
            // before any view is set up.
            if (picResultPath == null)
                picResultPath = BJFileManager.getInstance(this).getFile("image/" + System.currentTimeMillis() + ".jpeg").getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "手机存储不可用", Toast.LENGTH_SHORT).show();
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        initViews();

        mChooseType = ChooseImageType.valueOf(getIntent().getIntExtra("chooseType", 0));
        mCropType = CropImageType.valueOf(getIntent().getIntExtra("cropType", 0));
        width = getIntent().getIntExtra("width", 0);
        height = getIntent().getIntExtra("height", 0);

        // After recreation the picker or camera is not launched again. Calling
        // onRestoreInstanceState here rebuilds the image early; the framework calls it again after
        // onStart, and the mBitmap null check there keeps the second call from decoding again.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
            return;
        }

        doPickPhoto(mChooseType);
    }

    /**
     * 选择图片
     * @param type 选择类型
     */
    private void doPickPhoto(ChooseImageType type) {
        // The album route asks any app handling ACTION_GET_CONTENT for a JPEG; the chosen URI
        // comes back through onActivityResult with CODE_PICK_PIC.
        if (type == ChooseImageType.TYPE_CHOOSE_FROM_ALBUM) {
            Intent pickIntent = new Intent();
            pickIntent.setType("image/jpeg");
            pickIntent.setAction(Intent.ACTION_GET_CONTENT);
            pickIntent.putExtra("return-data", false);
            startActivityForResult(pickIntent, CODE_PICK_PIC);
        } else {
            try {
                // The camera writes its photo to IMG_<millis>.jpeg inside the file manager's media
                // directory.
                outFilePath = BJFileManager.getInstance(this).getOutputMediaFile().getAbsolutePath() + File.separator + "IMG_" + System.currentTimeMillis() + ".jpeg";

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    picUri = BJCropFileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", new File(outFilePath));
                } else {
                    picUri = Uri.fromFile(new File(outFilePath));
                }
                // When no camera app exists or the media directory cannot be created, an exception
                // reaches the catch below.
                Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, picUri);
                startActivityForResult(takePhotoIntent, CODE_TAKE_PIC);
            } catch (Exception e) {
                // Without a camera or a file for it the crop is cancelled.
                e.printStackTrace();
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    }

    @Deprecated
    public static Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null)
                cursor.close();
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }


    @Override
    public void finish() {
        // The view is cleared before recycling, because drawing a recycled bitmap throws.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mImageView.setImageBitmap(null);
            mBitmap.recycle();
            mBitmap = null;
        }
        super.finish();
    }

    private void initViews() {
        mImageView = findViewById(R.id.crop_image);
        mImageView.setAspectRatio(DEFAULT_ASPECT_RATIO_VALUES, DEFAULT_ASPECT_RATIO_VALUES);

        View rotateBtn = findViewById(R.id.btn_rotate);
        rotateBtn.setOnClickListener(this);
        View submitBtn = findViewById(R.id.btn_submit);
        submitBtn.setOnClickListener(this);
        View cancelBtn = findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(this);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        // picUri and outFilePath matter when the camera has not returned yet and the activity is
        // recreated, because onActivityResult then needs them to find the shot.
        outState.putParcelable("picUri", picUri);
        outState.putString("outFilePath", outFilePath);
        outState.putString("picResultPath", picResultPath);
        // The picture's source path is kept, not its bitmap, which would pass the binder's limit;
        // a recreated activity decodes it again, from picUri when it has no path.
        if (StringUtils.isNotEmpty(mBitmapPath)) {
            outState.putString("BitmapPath", mBitmapPath);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(TAG, "onRestoreInstanceState");
        picUri = savedInstanceState.getParcelable("picUri");
        outFilePath = savedInstanceState.getString("outFilePath");
        picResultPath = savedInstanceState.getString("picResultPath");
        mBitmapPath = savedInstanceState.getString("BitmapPath");
        if (mBitmap == null)
            try {
                // With a file path, the thumbnail is decoded from the file at screen width.
                // Without one, it is decoded from picUri through the content resolver, bounded by
                // the screen's width and height. If both are missing, no bitmap is set.
                mBitmap = StringUtils.isNotEmpty(mBitmapPath) ? ImageUtils.getThumbnail(mBitmapPath, getResources().getDisplayMetrics().widthPixels, 0)
                        : picUri == null ? null : ImageUtils.getThumbnail(this, picUri, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
            } catch (IOException e) {
                e.printStackTrace();
            }
        if (mBitmap != null) {
            Log.d(TAG, "has bitmap result, will set to image view");
            ExifInterface exifInterface = null;
            // Exif data can only be read from a file path, so an image restored from a URI alone
            // gets a null ExifInterface.
            if (StringUtils.isNotEmpty(mBitmapPath))
                try {
                    exifInterface = new ExifInterface(mBitmapPath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            setBitmap(mBitmap, exifInterface);
        }
    }

    /**
     * The image goes in first, then the mode sets the ratio. For example, FIX with width 4 and
     * height 3 locks 4:3, RECT locks 16:9 and SQUARE locks 1:1. FREE unlocks the ratio. NONE turns
     * cropping off.
     */
    private void setBitmap(Bitmap bt, ExifInterface exifInterface) {
        mImageView.setImageBitmap(bt, exifInterface);

        //设置裁剪比例类型
        if (mCropType == CropImageType.TYPE_CROP_IMAGE_FIX) {
            mImageView.setAspectRatio(width, height);
            mImageView.setFixedAspectRatio(true);
        }else if(mCropType == CropImageType.TYPE_CROP_IMAGE_RECT) {
            mImageView.setAspectRatio(16, 9);
            mImageView.setFixedAspectRatio(true);
        } else if (mCropType == CropImageType.TYPE_CROP_IMAGE_FREE) {
            mImageView.setFixedAspectRatio(false);
        } else if (mCropType == CropImageType.TYPE_CROP_IMAGE_SQUARE) {
            mImageView.setAspectRatio(1, 1);
            mImageView.setFixedAspectRatio(true);
        } else if (mCropType == CropImageType.TYPE_CROP_IMAGE_NONE) {
            mImageView.setNeedCrop(false);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling the picker or the camera cancels the whole crop, also when the cancel button
        // reopened the picker over an image already loaded.
        if (resultCode == Activity.RESULT_CANCELED) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        } else if (resultCode != Activity.RESULT_OK) {
            Toast.makeText(getApplicationContext(), "加载图片失败", Toast.LENGTH_SHORT).show();
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        switch (requestCode) {
            case CODE_PICK_PIC:
            case CODE_TAKE_PIC:
                try {
                    ExifInterface exifInterface = null;
                    String picPath;
                    // A result carrying a URI, as the picker returns, is decoded from that URI.
                    // Otherwise the shot is read from the file the camera wrote to through
                    // EXTRA_OUTPUT.
                    if (data != null && data.getData() != null) {

                        picUri = data.getData();
                        // When the URI resolves to no file path, the bitmap is decoded through the
                        // resolver and no Exif data is read.
                        String path = ImageUtils.getRealPathFromURI(this, picUri);
                        mBitmapPath = path;
                        if (!TextUtils.isEmpty(path)) {
                            exifInterface = new ExifInterface(path);
                            mBitmap = ImageUtils.getThumbnail(path, getApplicationContext().getResources().getDisplayMetrics().widthPixels, 0);
                        } else {
                            mBitmap = ImageUtils.getThumbnail(this, picUri, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
                        }

                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            picPath = outFilePath;
                        } else {
                            // Before Android N, picUri is a file URI made from outFilePath, so its
                            // path is that same file.
                            picPath = picUri.getPath();
                        }
                        mBitmap = ImageUtils.getThumbnail(picPath, getApplicationContext().getResources().getDisplayMetrics().widthPixels, 0);
                        exifInterface = new ExifInterface(picPath);
                        mBitmapPath = picPath;
                    }
                    setBitmap(mBitmap, exifInterface);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "手机内存不足，无法加载图片", Toast.LENGTH_SHORT).show();
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "加载图片失败", Toast.LENGTH_SHORT).show();
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Submitting only starts a background crop; the result is returned in
        // CropTask.onPostExecute.
        if (view.getId() == R.id.btn_submit) {
            if (isCropping)
                return;
            isCropping = true;
            new CropTask().execute();
        } else if (view.getId() == R.id.btn_rotate) {
            // Each press turns the image a further 90 degrees.
            mImageView.rotateImage(90);
        } else if (view.getId() == R.id.btn_cancel) {
            // Cancel does not close the activity; it reopens the same source so that the user can
            // choose again.
            doPickPhoto(mChooseType);
        }
    }

    /**
     * Crops off the UI thread and saves the result as a JPEG. It returns null when cropping,
     * compressing or writing fails.
     */
    private class CropTask extends AsyncTask<Object, Integer, CropItem> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected CropItem doInBackground(Object... objs) {
            byte[] data = null;
            CropItem cropItem;
            try {
                // Cropping runs on the background thread. The CropItem keeps the cropped bitmap's
                // pixel size, taken before compression, and the reserved picResultPath.
                Bitmap result = mImageView.getCroppedImage();
                cropItem = new CropItem(picResultPath, result.getWidth(), result.getHeight());

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Compresses to JPEG at quality 60 in memory first, so the bitmap can be recycled
                // before the file is written.
                result.compress(Bitmap.CompressFormat.JPEG, 60, baos);
                if (result != null && !result.isRecycled()) {
                    result.recycle();
                }
                data = baos.toByteArray();
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "crop image error, out of memory ", e);
                return null;
            } catch (Exception e) {
                Log.e(TAG, "crop image error ", e);
                return null;
            }
            // A failed write returns null, as a failed crop does.
            if (data != null) {
                // try-with-resources closes the output stream also when the copy fails, and the
                // failure returns null.
                try (FileOutputStream fos = new FileOutputStream(picResultPath)) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    IOUtils.copyStream(bais, fos);
                    bais.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return cropItem;
        }

        @Override
        protected void onPostExecute(CropItem cropItem) {
            // isCropping is reset on both outcomes, so a failed crop can be submitted again. Only
            // the rotate button is disabled.
            isCropping = false;
            if (cropItem == null) {
                findViewById(R.id.btn_rotate).setEnabled(false);
                return;
            }
            Intent intent = new Intent();
            // CropItem is Serializable, so it travels in the result Intent; callers read it under
            // KEY_CROP_ITEM when the result is RESULT_OK.
            intent.putExtra(KEY_CROP_ITEM, cropItem);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
