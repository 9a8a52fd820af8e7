package com.baijiahulian.common.cropper;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.baijiahulian.common.cropper.CropImageActivity.ChooseImageType;
import com.baijiahulian.common.cropper.CropImageActivity.CropImageType;
import com.baijiahulian.common.cropperv2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import static com.baijiahulian.common.cropper.CropImageActivity.ChooseImageType.TYPE_CHOOSE_FROM_ALBUM;
import static com.baijiahulian.common.cropper.CropImageActivity.ChooseImageType.TYPE_CHOOSE_FROM_CAMERA;
import static com.baijiahulian.common.cropper.CropImageActivity.CropImageType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CropImageActivityTest {

    @Before
    public void mountStorageAndForgetFileProviderRoots() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider keeps its roots in a static field, but every test has a new data folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void cropFromActivityStartsForResultWithExtras() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CropImageActivity.crop(host, TYPE_CHOOSE_FROM_ALBUM, TYPE_CROP_IMAGE_FIX, 4, 3);
        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(9999, started.requestCode);
        assertEquals(CropImageActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.intent.getIntExtra("chooseType", -1));
        assertEquals(3, started.intent.getIntExtra("cropType", -1));
        assertEquals(4, started.intent.getIntExtra("width", -1));
        assertEquals(3, started.intent.getIntExtra("height", -1));

        CropImageActivity.crop(host, TYPE_CHOOSE_FROM_CAMERA, TYPE_CROP_IMAGE_SQUARE);
        started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(9999, started.requestCode);
        assertEquals(0, started.intent.getIntExtra("chooseType", -1));
        assertEquals(2, started.intent.getIntExtra("cropType", -1));
        assertThrows(IllegalArgumentException.class,
                () -> CropImageActivity.crop(host, TYPE_CHOOSE_FROM_ALBUM, TYPE_CROP_IMAGE_FIX));
    }

    public static class HostFragment extends Fragment {
        int requestCode;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
        }
    }

    @Test
    public void cropFromFragmentReturnsToTheFragment() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        HostFragment fragment = new HostFragment();
        host.getSupportFragmentManager().beginTransaction().add(fragment, "crop").commitNow();
        CropImageActivity.crop(fragment, TYPE_CHOOSE_FROM_ALBUM, TYPE_CROP_IMAGE_FIX, 4, 3);
        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(4, started.intent.getIntExtra("width", -1));
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        assertEquals(9999, fragment.requestCode);
        assertThrows(IllegalArgumentException.class,
                () -> CropImageActivity.crop(fragment, TYPE_CHOOSE_FROM_ALBUM, TYPE_CROP_IMAGE_FIX));
    }

    @Test
    public void albumPictureIsLoadedByPathOrStreamWithinTheScreenWidth() throws Exception {
        // the screen is 320 pixels wide
        CropImageActivity activity = start(TYPE_CHOOSE_FROM_ALBUM, TYPE_CROP_IMAGE_NONE, 0, 0);
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/jpeg", picker.intent.getType());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(jpeg(640, 320))));
        CropItem item = submit(activity);
        assertEquals(320, item.width);
        assertEquals(160, item.height);
        assertTrue(item.file.contains("/image/"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(item.file, bounds);
        assertEquals("image/jpeg", bounds.outMimeType);
        assertEquals(320, bounds.outWidth);

        activity = start(TYPE_CHOOSE_FROM_ALBUM, TYPE_CROP_IMAGE_NONE, 0, 0);
        Uri streamOnly = Uri.parse("content://gallery/pictures/1");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        picture(640, 320).compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        shadowOf(activity.getContentResolver()).registerInputStream(streamOnly, new java.io.ByteArrayInputStream(bytes.toByteArray()));
        pick(activity, new Intent().setData(streamOnly));
        item = submit(activity);
        assertEquals(320, item.width);
        assertEquals(160, item.height);
    }

    @Test
    public void cameraPictureIsReadFromTheFileItWasToldToWrite() throws Exception {
        assertEquals(300, takePhoto(controller(TYPE_CHOOSE_FROM_CAMERA, TYPE_CROP_IMAGE_NONE, 0, 0), false).width);
    }

    @Test
    public void eachCropTypeGivesItsWindow() throws Exception {
        assertSize(240, 240, crop(TYPE_CROP_IMAGE_SQUARE, 0, 0));
        assertSize(160, 240, crop(TYPE_CROP_IMAGE_FIX, 2, 3));
        assertSize(320, 180, crop(TYPE_CROP_IMAGE_RECT, 0, 0));
        assertSize(320, 240, crop(TYPE_CROP_IMAGE_NONE, 0, 0));
        assertSize(320, 240, crop(TYPE_CROP_IMAGE_FREE, 0, 0));
    }

    @Test
    public void dragsResizeByCornersAndMoveWithinThePicture() throws Exception {
        // A free window is the whole 320 x 240 picture: its bottom right corner goes up, and right
        // past the picture's edge.
        CropImageActivity activity = loaded(TYPE_CROP_IMAGE_FREE, 0, 0);
        drag(activity, 320, 240, 1000, 120);
        assertSize(320, 120, submit(activity));

        // A square window (40, 0, 280, 240) keeps its ratio, then is dragged past the picture's edge.
        activity = loaded(TYPE_CROP_IMAGE_SQUARE, 0, 0);
        drag(activity, 280, 240, 160, 200);
        drag(activity, 100, 100, 1000, 1000);
        CropItem item = submit(activity);
        assertSize(120, 120, item);
        // now in the blue bottom right of the picture, not the red top left
        assertEquals(Color.BLUE, nearest(BitmapFactory.decodeFile(item.file).getPixel(60, 60)));
    }

    @Test
    public void exifOrientationIsTurnedUpright() throws Exception {
        File file = jpeg(320, 160);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        CropImageActivity activity = start(TYPE_CHOOSE_FROM_ALBUM, TYPE_CROP_IMAGE_NONE, 0, 0);
        pick(activity, new Intent().setData(Uri.fromFile(file)));
        CropItem item = submit(activity);
        assertSize(160, 320, item);
        // turned clockwise, the red top left quarter is now the top right one
        Bitmap result = BitmapFactory.decodeFile(item.file);
        assertEquals(Color.RED, nearest(result.getPixel(120, 40)));
        assertEquals(Color.BLUE, nearest(result.getPixel(40, 40)));
    }

    @Test
    public void rotateTurnsAFurtherQuarterEachTap() throws Exception {
        CropImageActivity activity = loaded(TYPE_CROP_IMAGE_NONE, 0, 0);
        activity.findViewById(R.id.btn_rotate).performClick();
        assertSize(240, 320, submit(activity));
    }

    @Test
    public void failedCropDisablesRotateAndStays() throws Exception {
        CropImageActivity activity = start(TYPE_CHOOSE_FROM_ALBUM, TYPE_CROP_IMAGE_FREE, 0, 0);
        assertNull(submit(activity));
        assertFalse(activity.findViewById(R.id.btn_rotate).isEnabled());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancelReopensTheSamePicker() {
        CropImageActivity activity = start(TYPE_CHOOSE_FROM_ALBUM, TYPE_CROP_IMAGE_FREE, 0, 0);
        shadowOf(activity).getNextStartedActivityForResult();
        activity.findViewById(R.id.btn_cancel).performClick();
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void pickerWithoutPictureCancelsTheCrop() {
        CropImageActivity activity = start(TYPE_CHOOSE_FROM_ALBUM, TYPE_CROP_IMAGE_FREE, 0, 0);
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        assertNull(ShadowToast.getTextOfLatestToast());

        activity = start(TYPE_CHOOSE_FROM_CAMERA, TYPE_CROP_IMAGE_FREE, 0, 0);
        shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_FIRST_USER, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        assertEquals("加载图片失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unavailableStorageCancelsTheCrop() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        CropImageActivity activity = start(TYPE_CHOOSE_FROM_ALBUM, TYPE_CROP_IMAGE_FREE, 0, 0);
        assertEquals("手机存储不可用", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void recreationKeepsThePictureAndTheCropType() throws Exception {
        ActivityController<CropImageActivity> controller = controller(TYPE_CHOOSE_FROM_ALBUM, TYPE_CROP_IMAGE_SQUARE, 0, 0);
        pick(controller.get(), new Intent().setData(Uri.fromFile(jpeg(320, 240))));
        shadowOf(controller.get()).clearNextStartedActivities();
        CropImageActivity activity = controller.recreate().get();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertSize(240, 240, submit(activity));

        // recreated while the camera app is out
        assertEquals(300, takePhoto(controller(TYPE_CHOOSE_FROM_CAMERA, TYPE_CROP_IMAGE_NONE, 0, 0), true).width);
    }

    @Test
    public void imageContentUriOfAKnownPictureOrNullForAMissingFile() {
        Activity context = Robolectric.buildActivity(Activity.class).setup().get();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "known.jpeg");
        Uri known = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Cursor cursor = context.getContentResolver().query(known, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        assertTrue(cursor.moveToFirst());
        File file = new File(cursor.getString(0));
        cursor.close();
        assertEquals("content://media/external/images/media/" + known.getLastPathSegment(),
                CropImageActivity.getImageContentUri(context, file).toString());
        assertNull(CropImageActivity.getImageContentUri(context, new File("/no/such/picture.jpeg")));
    }

    /**
     * Plays the camera, with the activity recreated while it is out when asked: writes a 300 x 200
     * picture through the Uri that the camera was given, then submits.
     */
    private static CropItem takePhoto(ActivityController<CropImageActivity> controller, boolean recreate) throws Exception {
        CropImageActivity activity = controller.get();
        IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals(activity.getPackageName() + ".fileprovider", output.getAuthority());
        if (recreate) {
            activity = controller.recreate().get();
        }
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            picture(300, 200).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        shadowOf(activity).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        return submit(activity);
    }

    private static ActivityController<CropImageActivity> controller(ChooseImageType choose, CropImageType crop, int w, int h) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CropImageActivity.crop(host, choose, crop, w, h);
        return Robolectric.buildActivity(CropImageActivity.class, shadowOf(host).getNextStartedActivity()).setup();
    }

    /**
     * CropImageActivity started with the intent that crop() makes.
     */
    private static CropImageActivity start(ChooseImageType choose, CropImageType crop, int w, int h) {
        return controller(choose, crop, w, h).get();
    }

    /**
     * Started for the album and showing a 320 x 240 picture, red in its top left quarter.
     */
    private static CropImageActivity loaded(CropImageType crop, int w, int h) throws IOException {
        CropImageActivity activity = start(TYPE_CHOOSE_FROM_ALBUM, crop, w, h);
        pick(activity, new Intent().setData(Uri.fromFile(jpeg(320, 240))));
        return activity;
    }

    private static CropItem crop(CropImageType crop, int w, int h) throws Exception {
        return submit(loaded(crop, w, h));
    }

    private static void pick(CropImageActivity activity, Intent data) {
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
    }

    /**
     * Taps submit and waits for the crop; the CropItem, or null when none came back.
     */
    private static CropItem submit(CropImageActivity activity) throws InterruptedException {
        View rotate = activity.findViewById(R.id.btn_rotate);
        activity.findViewById(R.id.btn_submit).performClick();
        for (int i = 0; i < 500 && !activity.isFinishing() && rotate.isEnabled(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent result = shadowOf(activity).getResultIntent();
        return result == null ? null : (CropItem) result.getSerializableExtra(CropImageActivity.KEY_CROP_ITEM);
    }

    /**
     * Drags on the crop view from one point of the 320 x 240 picture to another.
     */
    private static void drag(CropImageActivity activity, float fromX, float fromY, float toX, float toY) {
        View view = activity.findViewById(R.id.crop_image);
        float scale = Math.min(view.getWidth() / 320f, view.getHeight() / 240f);
        float left = (view.getWidth() - 320 * scale) / 2;
        float top = (view.getHeight() - 240 * scale) / 2;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int action : actions) {
            float x = action == MotionEvent.ACTION_DOWN ? fromX : toX;
            float y = action == MotionEvent.ACTION_DOWN ? fromY : toY;
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, left + x * scale, top + y * scale, 0));
        }
    }

    private static void assertSize(int width, int height, CropItem item) {
        assertEquals(width + " x " + height, item.width + " x " + item.height);
    }

    /**
     * The JPEG's colour with each channel rounded to 0 or 255.
     */
    private static int nearest(int color) {
        return Color.rgb(Color.red(color) / 128 * 255, Color.green(color) / 128 * 255, Color.blue(color) / 128 * 255);
    }

    /**
     * Blue, with a red top left quarter.
     */
    private static Bitmap picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(bitmap).drawRect(0, 0, width / 2f, height / 2f, red);
        return bitmap;
    }

    private static File jpeg(int width, int height) throws IOException {
        File file = File.createTempFile("picture", ".jpeg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture(width, height).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }
}
